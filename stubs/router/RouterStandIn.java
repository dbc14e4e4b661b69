/*
 * A plain stand-in for the home router (a device) that the wizard sets up: an HTTP server on
 * 127.0.0.1:80 that keeps the router's settings in memory and answers from them. Written from the
 * app's callers (WiFiManager, WiFiManger_NetApply and the pages): the JSON service interface
 * (POST /cgi/service.cgi, GET /info/show.cgi) in full, and of the older interface only what old
 * firmware needs (GET /version, GET /login/hostinfo2.cgi). Tests and the start set the public
 * scenario fields and read the state fields; the connection is closed after every reply.
 */
package router;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;

public class RouterStandIn {
    // ---- scenario: what tests and the start arrange (the app never sets these) ----
    /** Wireless BSSes: "2g.1", "5g.1", "5g2.1" (tri-band) or "6g.1"; empty = a wired router. */
    public List<String> bands = new ArrayList<>(List.of("2g.1", "5g.1"));
    /** Radios ("2g", "5g", "5g2") that report mode 11be; the app then sets wpa3saewpa2psk_aes. */
    public Set<String> wifi7Radios = new HashSet<>();
    /** Model name (product/info, product/name, hostinfo2). WiFiManger_NetApply.isEcosRouter's list changes waits. */
    public String modelName = "SR-100";
    /** Factory-reset: everything is answered without credentials or CAPTCHA (the app's setup mode, loginType 7). */
    public boolean factoryReset = false;
    /** Login kind: "session" (cookie), "captcha" (session login needing a CAPTCHA) or "basic" (HTTP Basic). */
    public String loginKind = "session";
    /** Old firmware: the service interface answers 404, so the app reads GET /version (page 34 below 8.54). */
    public boolean oldFirmware = false;
    /** Body of GET /version. */
    public String firmwareVersion = "8.00";
    /** Seconds product/info reports as reboot_period; the app waits that long after reboot/now. */
    public int rebootPeriod = 1;
    /** check_wlmac: whether the phone's MAC sits on this router's own AP (false: the app goes to page 35). */
    public boolean phoneOnSameAp = true;
    /** WAN cable linked. */
    public boolean wanLink = true;
    /** What the configured WAN yields: "connected", "samenet" (upstream on the LAN's network) or "none". */
    public String wanYields = "connected";
    /** Address a dynamic or PPPoE WAN gets from upstream when it yields "connected". */
    public String ispIp = "203.0.113.10", ispMask = "255.255.255.0", ispGateway = "203.0.113.1";
    /** Another DHCP server on the LAN (AP/hub mode), its lease offer to this router and the gateway/DNS it gives. */
    public boolean lanDhcpServer = false;
    public String lanDhcpIp = "192.168.1.100", lanDhcpMask = "255.255.255.0", lanDhcpGateway = "192.168.1.1";
    public List<String> lanDhcpDns = new ArrayList<>(List.of("192.168.1.1"));
    /** Whether that server gives internet; the service reply says so only through the DNS list (empty without). */
    public boolean lanDhcpInternet = true;
    /** Addresses of other devices that answer the LAN scan (apcp); one equal to lanIp is an IP conflict. */
    public List<String> neighbours = new ArrayList<>();
    /** DDNS status after the first TRYING: "SUCCESS" or a failure code such as "NOT_YOURS". */
    public String ddnsOutcome = "SUCCESS";
    /** Runs when the router restarts (reboot/now). */
    public Runnable onRestart = () -> {};
    /** Service methods that the router fails to carry out: it answers them 502 Bad Gateway. */
    public final Set<String> failing = Collections.synchronizedSet(new HashSet<>());
    /** The current CAPTCHA (5 lowercase letters) and its image path; null when none is pending. */
    public String captchaAnswer, captchaUrl;

    // ---- state: what the app sets and reads back ----
    public String lanIp = "192.168.0.1", lanMask = "255.255.255.0", lanGateway = "";
    public boolean dhcpEnable = true, dhcpManualRange, dhcpManualMask, dhcpManualGateway;
    public String dhcpMinIp = "192.168.0.2", dhcpMaxIp = "192.168.0.254", dhcpMask = "255.255.255.0", dhcpGateway = "192.168.0.1";
    /** WAN type "dhcp", "pppoe" or "static", with the static address and the PPPoE account. */
    public String wanType = "dhcp", wanIp = "", wanMask = "", wanGateway = "", pppoeId = "", pppoePassword = "";
    public boolean dnsManual;
    public List<String> dns = new ArrayList<>();
    /** Per BSS name: SSID, authenc (e.g. "open_none", "wpa2psk_aes"), key, MAC. */
    public final Map<String, String> ssid = new HashMap<>(), authenc = new HashMap<>();
    public final Map<String, String> password = new HashMap<>(), mac = new HashMap<>();
    /** Admin account; admin/admin is the default one (admin/changed answers false). */
    public String adminId = "admin", adminPw = "admin";
    public String ddnsHost = "", ddnsId = "", ddnsStatus = "";
    public boolean remoteOpen;
    public int remotePort, reboots;
    /** Valid session ids (cookie efm_session_id). */
    public final Set<String> sessions = Collections.synchronizedSet(new HashSet<>());
    /** Service method names (trimmed) and "GET /path?query" lines, in arrival order. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    {
        String[] all = {"2g.1", "5g.1", "5g2.1", "6g.1"};
        for (int i = 0; i < all.length; i++) {
            ssid.put(all[i], "router_" + all[i].substring(0, all[i].indexOf('.')));
            authenc.put(all[i], "open_none");
            password.put(all[i], "");
            mac.put(all[i], "00:26:66:00:00:0" + (i + 1)); // a prefix the app keeps in its scan
        }
    }

    public boolean isDefaultAdmin() { return adminId.equals("admin") && adminPw.equals("admin"); }

    /** Ends every session: the next session/info answers -31998 (session expired). */
    public void expireSessions() { sessions.clear(); }

    private ServerSocket server;
    private final Random random = new Random();
    private int captchaCount;

    public RouterStandIn start(String host, int port) {
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(host, port));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ServerSocket ss = server;
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    Thread c = new Thread(() -> serve(s));
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) { /* closed by stop() */ }
            }
        }, "router-stand-in");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void stop() {
        try { server.close(); } catch (IOException ignored) {}
    }

    public static void main(String[] args) throws Exception {
        new RouterStandIn().start(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 80);
        Thread.currentThread().join();
    }

    // ---- HTTP ----
    private record Reply(int code, String type, byte[] body, String session) {}

    private void serve(Socket s) {
        try (s) {
            s.setSoTimeout(10000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            StringBuilder head = new StringBuilder();
            for (int c; (c = in.read()) != -1; ) {
                head.append((char) c);
                if (c == '\n' && (head.toString().endsWith("\n\n") || head.toString().endsWith("\r\n\r\n"))) break;
            }
            String[] lines = head.toString().split("\r?\n");
            String[] req = lines[0].split(" ");
            if (req.length < 2) return;
            Map<String, String> h = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int c = lines[i].indexOf(':');
                if (c > 0) h.put(lines[i].substring(0, c).trim().toLowerCase(), lines[i].substring(c + 1).trim());
            }
            int length = Integer.parseInt(h.getOrDefault("content-length", "0"));
            String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
            Reply r;
            try {
                synchronized (this) { r = answer(req[0], req[1], h, body); }
            } catch (Exception e) {
                r = text(502, "Bad Gateway: " + e);
            }
            if (r == null) return;
            String reason = r.code == 200 ? "OK" : r.code == 401 ? "Unauthorized" : r.code == 404 ? "Not Found" : "Bad Gateway";
            StringBuilder out = new StringBuilder("HTTP/1.1 " + r.code + " " + reason + "\r\nContent-Type: " + r.type
                    + "\r\nContent-Length: " + r.body.length + "\r\nConnection: close\r\n");
            if (r.code == 401) out.append("WWW-Authenticate: Basic realm=\"router\"\r\n");
            if (r.session != null) out.append("Set-Cookie: efm_session_id=").append(r.session).append("; Path=/\r\n");
            OutputStream os = s.getOutputStream();
            os.write(out.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            os.write(r.body);
            os.flush();
        } catch (IOException | RuntimeException ignored) {}
    }

    private static Reply text(int code, String body) {
        return new Reply(code, "text/plain", body.getBytes(StandardCharsets.UTF_8), null);
    }

    private static Reply json(JSONObject o) {
        return new Reply(200, "application/json", o.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    private static Reply result(Object v) throws Exception { return json(new JSONObject().put("result", v)); }

    private static Reply error(int code) throws Exception {
        return json(new JSONObject().put("error", new JSONObject().put("code", code)));
    }

    private static Reply done() throws Exception { return result("done"); }

    private Reply answer(String method, String target, Map<String, String> h, String body) throws Exception {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q), query = q < 0 ? "" : target.substring(q + 1);
        if (method.equals("POST") && path.equals("/cgi/service.cgi") && !oldFirmware) return service(h, body);
        log.add(method + " " + target);
        if (method.equals("GET") && path.equals("/info/show.cgi") && !oldFirmware) {
            if (query.equals("query=product")) return result(product());
            if (query.startsWith("query=check_wlmac&mac=")) return result(phoneOnSameAp);
        }
        if (method.equals("GET") && path.equals("/version")) return text(200, firmwareVersion);
        if (method.equals("GET") && path.equals("/login/hostinfo2.cgi"))
            return text(200, "product_name=" + modelName + "\nsystem_type=" + systemType());
        if (method.equals("GET") && captchaUrl != null && path.equals(captchaUrl))
            return new Reply(200, "image/png", png(captchaAnswer), null);
        return text(404, "Not Found");
    }

    // ---- service interface ----
    private Reply service(Map<String, String> h, String body) throws Exception {
        JSONObject req = new JSONObject(body);
        String m = req.getString("method").trim();
        Object p = req.opt("params");
        JSONObject po = p instanceof JSONObject ? (JSONObject) p : new JSONObject();
        log.add(m);
        if (failing.contains(m)) return text(502, "Bad Gateway");
        switch (m) { // answered without credentials
            case "session/login": return login(p == null ? null : po);
            case "admin/changed": return result(!isDefaultAdmin());
            case "captcha/new":
                StringBuilder a = new StringBuilder();
                for (int i = 0; i < 5; i++) a.append((char) ('a' + random.nextInt(26)));
                captchaAnswer = a.toString();
                captchaUrl = "/captcha/" + (++captchaCount) + ".png";
                return result(captchaUrl);
        }
        if (!factoryReset) {
            if (loginKind.equals("basic")) {
                String auth = Base64.getEncoder().encodeToString((adminId + ":" + adminPw).getBytes(StandardCharsets.UTF_8));
                if (!("Basic " + auth).equals(h.get("authorization"))) return text(401, "Unauthorized");
            } else if (!sessions.contains(cookie(h))) return error(-31998);
        }
        switch (m) {
            case "session/info": return result(new JSONObject().put("id", adminId));
            case "session/update": return done();
            case "product/name": return result(modelName);
            case "product/info": return result(product());
            case "wireless/bss/show":
            case "wireless/bss/info": {
                boolean show = m.endsWith("show");
                JSONArray r = new JSONArray();
                for (String b : bands) r.put(new JSONObject().put("bss", b).put(show ? "ssid" : "mac", (show ? ssid : mac).get(b)));
                return result(r);
            }
            case "wireless/info": {
                JSONArray r = new JSONArray();
                for (String b : bands) {
                    String radio = b.substring(0, b.indexOf('.'));
                    JSONArray mode = new JSONArray().put("11ax");
                    if (wifi7Radios.contains(radio)) mode.put("11be");
                    r.put(new JSONObject().put("band", radio).put("mode", mode));
                }
                return result(r);
            }
            case "wireless/bss/set": {
                String b = po.getString("bss");
                if (!bands.contains(b)) return error(-32602);
                ssid.put(b, po.getString("ssid"));
                authenc.put(b, po.getString("authenc"));
                password.put(b, po.optString("password"));
                return done();
            }
            case "wireless/reload":
            case "network/interface/wan1/reload":
                return done();
            case "network/interface/lan/info":
                return result(new JSONObject().put("ip", lanIp).put("mask", lanMask).put("gateway", lanGateway));
            case "network/interface/lan/config": {
                JSONObject st = po.getJSONObject("static");
                lanIp = st.getString("ip");
                lanMask = st.getString("mask");
                lanGateway = st.optString("gateway");
                return done();
            }
            case "network/interface/lan/scan/apcp": {
                JSONArray r = new JSONArray();
                for (String ip : neighbours)
                    r.put(new JSONObject().put("info", new JSONObject().put("ptype", "router").put("product_name", "neighbour")
                            .put("ip", ip).put("mgmtport", 80)));
                return result(r);
            }
            case "network/interface/lan/scan/dhcp": {
                boolean on = lanDhcpServer;
                JSONArray dnsList = new JSONArray(on && lanDhcpInternet ? lanDhcpDns : List.of());
                return result(new JSONObject().put("ip", on ? lanDhcpIp : "").put("mask", on ? lanDhcpMask : "")
                        .put("gateway", on ? lanDhcpGateway : "").put("dns", dnsList));
            }
            case "dhcpd/config/get":
                if (!"lan".equals(p)) return error(-32602);
                return result(new JSONObject().put("enable", dhcpEnable).put("manual_range", dhcpManualRange)
                        .put("manual_mask", dhcpManualMask).put("manual_gateway", dhcpManualGateway)
                        .put("min_ip", dhcpMinIp).put("max_ip", dhcpMaxIp).put("mask", dhcpMask).put("gateway", dhcpGateway));
            case "dhcpd/config/set":
                if (po.has("enable")) dhcpEnable = po.getBoolean("enable");
                dhcpMask = po.optString("mask", dhcpMask);
                dhcpGateway = po.optString("gateway", dhcpGateway);
                dhcpMinIp = po.optString("min_ip", dhcpMinIp);
                dhcpMaxIp = po.optString("max_ip", dhcpMaxIp);
                return done();
            case "network/interface/wan1/info": return result(wanInfo());
            case "network/interface/wan1/config": {
                String t = po.getString("type");
                if (t.equals("pppoe")) {
                    pppoeId = po.getJSONObject("pppoe").getString("id");
                    pppoePassword = po.getJSONObject("pppoe").getString("password");
                } else if (t.equals("static")) {
                    JSONObject st = po.getJSONObject("static");
                    wanIp = st.getString("ip");
                    wanMask = st.getString("mask");
                    wanGateway = st.getString("gateway");
                } else if (!t.equals("dhcp")) return error(-32602);
                wanType = t;
                return done();
            }
            case "network/dns/config": {
                dnsManual = po.optBoolean("manual");
                JSONArray ips = po.optJSONArray("manual_ip");
                dns = new ArrayList<>();
                for (int i = 0; ips != null && i < ips.length(); i++) dns.add(ips.getString(i));
                return done();
            }
            case "reboot/now": // restarts at once: the connection drops without a reply
                reboots++;
                onRestart.run();
                return null;
            case "admin/account": {
                if (!factoryReset && !captchaOk(po.optJSONObject("captcha"))) return error(-31996);
                String id = po.getString("id"), pw = po.getString("pw");
                boolean changed = !(id.equals(adminId) && pw.equals(adminPw));
                adminId = id;
                adminPw = pw;
                return result(new JSONObject().put("changed", changed));
            }
            case "ddns/config/add":
                ddnsHost = po.getString("host");
                ddnsId = po.getString("id");
                ddnsStatus = "TRYING";
                return done();
            case "ddns/status/get": {
                JSONObject r = new JSONObject();
                if (ddnsHost.equals(p) && !ddnsStatus.isEmpty()) {
                    r.put("status", ddnsStatus);
                    if (ddnsStatus.equals("TRYING")) ddnsStatus = ddnsOutcome;
                }
                return result(r);
            }
            case "acl/config": {
                JSONObject open = po.getJSONObject("open");
                remoteOpen = open.getBoolean("flag");
                remotePort = open.optInt("port");
                return done();
            }
            default: return error(-32601);
        }
    }

    /** session/login: without params says what a login needs; with params checks them and opens a session. */
    private Reply login(JSONObject p) throws Exception {
        if (loginKind.equals("basic")) return text(401, "Unauthorized");
        boolean captcha = loginKind.equals("captcha");
        if (p == null) {
            JSONArray need = new JSONArray().put("id").put("pw");
            if (captcha) need.put("captcha");
            return json(new JSONObject().put("error", new JSONObject().put("code", -32602).put("data", need)));
        }
        boolean ok = adminId.equals(p.optString("id")) && adminPw.equals(p.optString("pw"));
        if (captcha) ok = captchaOk(p.optJSONObject("captcha")) && ok;
        if (!ok) return result("fail");
        String id = String.format("%016x", random.nextLong());
        sessions.add(id);
        Reply r = done();
        return new Reply(r.code, r.type, r.body, id);
    }

    /** Checks a {text, url} answer against the pending CAPTCHA, which is then used up. */
    private boolean captchaOk(JSONObject c) {
        boolean ok = c != null && captchaAnswer != null && captchaAnswer.equals(c.optString("text"))
                && captchaUrl.equals(c.optString("url"));
        captchaAnswer = null;
        captchaUrl = null;
        return ok;
    }

    private static String cookie(Map<String, String> h) {
        for (String c : h.getOrDefault("cookie", "").split(";"))
            if (c.trim().startsWith("efm_session_id=")) return c.trim().substring("efm_session_id=".length());
        return null;
    }

    private JSONObject product() throws Exception {
        return new JSONObject().put("type", bands.isEmpty() ? "wired_router" : "wireless_router")
                .put("name", modelName).put("reboot_period", rebootPeriod);
    }

    private String systemType() {
        if (bands.isEmpty()) return "wire";
        if (bands.contains("6g.1")) return "wireless_triband_6e";
        if (bands.contains("5g2.1")) return "wireless_triband";
        if (bands.contains("5g.1")) return bands.contains("2g.1") ? "wireless_concurrent" : "wireless5g";
        return "wireless";
    }

    /** The configured WAN as the scenario has it: link, protocol_status ("ok" when up) and its address. */
    private JSONObject wanInfo() throws Exception {
        boolean up = wanLink && wanYields.equals("connected"), fixed = wanType.equals("static");
        String status = !wanLink ? "down" : up ? "ok" : wanYields.equals("samenet") ? "block_by_same_network" : "trying";
        return new JSONObject().put("type", wanType).put("link", wanLink).put("protocol_status", status)
                .put("ip", !up ? "" : fixed ? wanIp : ispIp).put("mask", !up ? "" : fixed ? wanMask : ispMask)
                .put("gateway", !up ? "" : fixed ? wanGateway : ispGateway);
    }

    // ---- CAPTCHA image: the answer drawn in a 3x5 font (octal rows per letter), as a grey PNG ----
    private static final String FONT = "25755656563444365556746477464434553557557222711152556554444757555"
            + "65555255526564425563656553421672222555575555255575552555522271247";

    private static byte[] png(String text) throws IOException {
        int s = 3, w = (text.length() * 4 + 1) * s, hgt = 7 * s;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < hgt; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int col = x / s - 1, row = y / s - 1, i = Math.max(col, 0) / 4;
                boolean ink = col >= 0 && col % 4 < 3 && i < text.length() && row >= 0 && row < 5
                        && ((FONT.charAt((text.charAt(i) - 'a') * 5 + row) - '0') >> (2 - col % 4) & 1) == 1;
                raw.write(ink ? 0 : 255);
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { raw.writeTo(d); }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(hgt).put(new byte[] {8, 0, 0, 0, 0}).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        d.writeInt(data.length);
        d.writeBytes(type);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
