package kr.co.torrorex.iptime_smart_wizard;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.GroupCipher;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiConfiguration.PairwiseCipher;
import android.net.wifi.WifiConfiguration.Protocol;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class WiFiManager
{
    /**
     * Connection state for the Q-and-later path of connectToSSID. It is written by the
     * NetworkCallback on the ConnectivityManager thread and polled by the thread that called
     * connectToSSID. -1 means pending or lost, 1 means bound to the requested network, and -2
     * means the system reported it unavailable. It is volatile so that the polling loop sees each
     * write from the callback thread without further locking.
     */
    static volatile int wifi_con_status = -1;
    /**
     * Kept static together with callback so that a later connectToSSID or releaseNetworkCallback
     * can reach the request made by an earlier call.
     */
    public static NetworkRequest request = null;
    /**
     * The last registered callback. It stays registered after a successful connection and is
     * unregistered before a new request is made, when connecting fails, or in
     * releaseNetworkCallback.
     */
    public static ConnectivityManager.NetworkCallback callback = null;

    /**
     * Resolves one of three fixed hostnames, chosen by order, and stores the textual address in
     * results[order]. Each thread writes only its own slot of the shared array, so queryDNS can
     * run three of them at once without locking and read the array after joining them.
     */
    public static class DnsThread extends Thread {
        private String[] results;
        private int order = -1;     // 0 == www.iptime.com, 1 == www.naver.com, 2 == www.google.com
        DnsThread(String[] results, int order)
        {
            this.order = order;
            this.results = results;
        }

        /**
         * InetAddress.getByName has no timeout of its own, so the lookup runs in a single-thread
         * executor and the Future bounds the wait to 7000 ms. On timeout or any other failure, ret
         * stays null and the slot is left untouched.
         */
        @Override
        public void run() {
            InetAddress ret = null;
            try {
                ExecutorService executor = Executors.newSingleThreadExecutor();
                Future<InetAddress> future = executor.submit(new Callable<InetAddress>() {
                    @Override
                    public InetAddress call() {
                        InetAddress addr = null;
                        try {
                            String query = "";
                            switch (order) {
                                case 0:
                                    query = "www.iptime.com";
                                    break;
                                case 1:
                                    query = "www.naver.com";
                                    break;
                                case 2:
                                    query = "www.google.com";
                                    break;
                            }
                            addr = InetAddress.getByName(query);
                        }
                        catch(Exception e)
                        {
                            addr = null;
                        }
                        return addr;
                    }
                });
                executor.shutdown(); // its thread ends once the look-up is done
                // A TimeoutException here jumps to the catch below, so a lookup that takes longer
                // than 7 seconds counts the same as a failed one.
                ret = future.get(7000L, TimeUnit.MILLISECONDS);
                future.cancel(true);
            }
            catch(Exception e)
            {
                ret = null;
            }
            // The slot is written only on success, so a null entry means that name did not resolve
            // in time; queryDNS relies on this.
            if(ret != null)
                results[order] = ret.getHostAddress();
        }
    }

    /**
     * Checks whether the device can resolve names on the current network. It resolves three
     * hostnames in parallel and sets activity.g.bInternetConnectionOK when at least one of them
     * resolves. Because each thread waits at most 7000 ms and all three run at once, the joins
     * return after about 7 seconds in the worst case rather than 21.
     */
    public static void queryDNS(MainActivity activity)
    {
        String[] results = new String[3];
        final int PARAM_IPTIME = 0;
        final int PARAM_NAVER = 1;
        final int PARAM_GOOGLE = 2;

        // Cleared first, so that a caller reading the flag while this method runs never sees a
        // stale true.
        activity.g.bInternetConnectionOK = false;

        // When connected through the setup SSID with the raw-socket route, the router's net_info
        // page is requested before the lookups. The response is never read; only the request
        // itself is made.
        if(activity.g.item.isSetupSSID == true && activity.g.useServiceCgi != 1)
        {
            ResponseData resp = new ResponseData();
            WiFiManager.getCommonQueryPlaintext(activity, "info.cgi?act=net_info&iptime_setup=1", resp);
        }

        DnsThread thread0 = new WiFiManager.DnsThread(results, PARAM_IPTIME);
        DnsThread thread1 = new WiFiManager.DnsThread(results, PARAM_NAVER);
        DnsThread thread2 = new WiFiManager.DnsThread(results, PARAM_GOOGLE);

        long start_ms = System.currentTimeMillis();
        thread0.start();
        thread1.start();
        thread2.start();

        try { thread0.join(); } catch (Exception e) {}
        try { thread1.join(); } catch (Exception e) {}
        try { thread2.join(); } catch (Exception e) {}

        long stop_ms = System.currentTimeMillis();

        // Enforces a short minimum duration. If all three lookups finish in 300 ms, the method
        // sleeps a full extra 1000 ms (not the 700 ms remainder), so the call takes about 1.3 s.
        // Lookups taking 1.2 s add no sleep at all.
        if((stop_ms - start_ms) <= 1000) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
        }
        // Any one answer is enough. For example, results {null, null, "addr"} sets the flag to
        // true, while three nulls set it to false.
        activity.g.bInternetConnectionOK = (results[0] != null || results[1] != null || results[2] != null) ? true : false;
    }

    /**
     * Runs a Wi-Fi scan and returns the system's scan results unfiltered, or null if Wi-Fi could
     * not be switched on; callers pick out the SSIDs they need. Below Android Q it first enables
     * Wi-Fi when it is off, polling every 500 ms for up to 5 s. The fixed sleep after startScan
     * gives the scan time to produce results before getScanResults is read: 3 s normally, 5 s when
     * Wi-Fi was just switched on.
     */
    public static List<ScanResult> scanipTIMERouter(Context context)
    {
        WifiManager wifi = (WifiManager)(context.getSystemService(Context.WIFI_SERVICE));
        boolean bPrepareScan = false;

        // From Q onward the enabling step is skipped and the scan is requested with Wi-Fi in
        // whatever state it is already in.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (wifi.isWifiEnabled() == false) {
                if(wifi.setWifiEnabled(true) == false)
                {
                    return null;
                }

                long start_ms = System.currentTimeMillis();
                while(System.currentTimeMillis()-start_ms <= 5000) {
                    try { Thread.sleep(500); } catch(Exception e) { }
                    if(wifi.isWifiEnabled() == true) break;
                }
                bPrepareScan = true;
            }
        }

        wifi.startScan();
        try {
            // getScanResults returns whatever list the system holds at that moment, so cutting
            // this sleep may return stale or empty results.
            Thread.sleep((bPrepareScan == false) ? 3000 : 5000);
        }
        catch(Exception e) {}

        return wifi.getScanResults();
    }

    /**
     * Asks the router for its product details over the raw socket (GET /login/hostinfo2.cgi) and
     * parses the key=value lines of the body. product_name sets modelName, iux=1 sets
     * bIsSupportIUX, and system_type maps as follows: wire→0, wireless→1, wireless_concurrent→2,
     * wireless5g→3, wireless_triband→5, wireless_triband_6e→6, anything else→-1. It returns
     * router_type, which stays -1 on any failure or when system_type is absent.
     */
    public static int getRouterType(MainActivity activity) {
        ResponseData resp = new ResponseData();
        int returnCode = -1;

        // Reset before the request, so that each early return reports -1 instead of a value left
        // over from an earlier router.
        activity.g.item.router_type = -1;

        String header = String.format("Referer: http://%s:%d", activity.g.gateway, Integer.valueOf(80));
        String sFunc = "hostinfo2.cgi";
        String httpRequest = String.format("GET /login/%s HTTP/1.1\r\n%s\r\n\r\n", sFunc, header);

        WiFiManager.sendViaSocket(activity.g.gateway, 80, httpRequest, resp);
        returnCode = resp.http_code;
        if(returnCode != 200) return activity.g.item.router_type;
        if(resp.bodyData == null) return activity.g.item.router_type;

        String[] lines = resp.bodyData.split("\n");
        if(lines == null || lines.length <= 0) return activity.g.item.router_type;

        for(String l : lines)
        {
            // Lines that do not split into exactly two parts are skipped. For example,
            // "product_name=" becomes a single token because String.split drops trailing empty
            // strings, and a value that contains '=' gives three tokens; both cases are ignored.
            String[] params = l.split("=");
            if(params == null || params.length != 2) continue;
            if(params[0].equalsIgnoreCase("product_name")) {
                activity.g.item.modelName = params[1];
            }

            if(params[0].equalsIgnoreCase("system_type")) {
                if(params[1].equalsIgnoreCase("wire"))
                    activity.g.item.router_type = 0;
                else if(params[1].equalsIgnoreCase("wireless"))
                    activity.g.item.router_type = 1;
                else if(params[1].equalsIgnoreCase("wireless_concurrent"))
                    activity.g.item.router_type = 2;
                else if(params[1].equalsIgnoreCase("wireless5g"))
                    activity.g.item.router_type = 3;
                else if(params[1].equalsIgnoreCase("wireless_triband"))
                    activity.g.item.router_type = 5;
                else if(params[1].equalsIgnoreCase("wireless_triband_6e"))
                    activity.g.item.router_type = 6;
                else
                    activity.g.item.router_type = -1;
            }

            if(params[0].equalsIgnoreCase("iux")) {
                if(params[1].equalsIgnoreCase("1"))
                    activity.g.item.bIsSupportIUX = true;
            }
        }

        return activity.g.item.router_type;
    }

    /**
     * Reads the router's login type without storing it in activity.g.loginType. With service.cgi
     * it delegates to getServiceLoginType (1 on HTTP 401, otherwise 2 or 3, or -1). Otherwise it
     * parses the body of /login/hostinfo.cgi?act=auth as an integer. It returns -1 when the
     * request fails or the body is not a number.
     */
    public static int getJustAuthType(MainActivity activity)
    {
        int auth = -1;
        if(activity.g.useServiceCgi == 1)
        {
            auth = getServiceLoginType(activity);
        }
        else
        {
            ResponseData resp = new ResponseData();
            String header = String.format("Referer: http://%s:%d", activity.g.gateway, Integer.valueOf(80));
            String sFunc = "hostinfo.cgi?act=auth";
            String httpRequest = String.format("GET /login/%s HTTP/1.1\r\n%s\r\n\r\n", sFunc, header);

            WiFiManager.sendViaSocket(activity.g.gateway, 80, httpRequest, resp);
            if(resp.http_code != 200) return auth;
            if(resp.bodyData == null) return auth;
            try { auth = Integer.parseInt(resp.bodyData); }
            catch (Exception e) { auth = -1; }
        }
        return auth;
    }

    /**
     * Sets activity.g.loginType from the raw-socket auth query and returns it. A body that is not
     * a number is taken as 0, and a failed request leaves -1. For types 0 and 1, the result is
     * then checked by requesting a settings page without credentials: a 200 forces 0 and a 401
     * forces 1, while any other outcome keeps the parsed value. For example, body "1" followed by
     * a 200 probe gives 0.
     */
    public static int getAuthType(MainActivity activity) {
        ResponseData resp = new ResponseData();
        int returnCode = -1;

        activity.g.loginType = -1;

        String header = String.format("Referer: http://%s:%d", activity.g.gateway, Integer.valueOf(80));
        String sFunc = "hostinfo.cgi?act=auth";
        String httpRequest = String.format("GET /login/%s HTTP/1.1\r\n%s\r\n\r\n", sFunc, header);

        WiFiManager.sendViaSocket(activity.g.gateway, 80, httpRequest, resp);
        returnCode = resp.http_code;
        if (returnCode == 200) {
            if (resp.bodyData != null) {
                try {
                    activity.g.loginType = Integer.parseInt(resp.bodyData);
                }
                catch(NumberFormatException e)
                {
                    activity.g.loginType = 0;
                }
            }
        }

        if(activity.g.loginType == 0 || activity.g.loginType == 1) {
            // The same ResponseData is reused for the second request, so the status and body of
            // the first one are cleared; otherwise a failed probe would still show the earlier
            // 200.
            resp.http_code = -1;
            resp.bodyData = null;
            header = String.format("Referer: http://%s:%d", activity.g.gateway, Integer.valueOf(80));
            String strKeyTimeProPage = "internet";
            String tmenu = "sysinfo";
            String timepro_page = String.format("?tmenu=%s&smenu=%s", tmenu, strKeyTimeProPage);
            String func = "timepro.cgi";
            httpRequest = String.format("GET /cgi-bin/%s%s HTTP/1.1\r\n%s\r\n\r\n", func, timepro_page, header);
            WiFiManager.sendViaSocket(activity.g.gateway, 80, httpRequest, resp);
            if(resp.http_code == 200) {
                activity.g.loginType = 0;
            }else if(resp.http_code == 401) {
                activity.g.loginType = 1;
            }
        }
        return activity.g.loginType;
    }

    /**
     * Fills activity.g.network_list with router-type devices found on the LAN and returns the
     * HTTP-style status. The list is cleared first, so any failure leaves it empty or partly
     * filled.
     */
    public static int apcpSearch(MainActivity activity) {
        activity.g.network_list.clear();
        ResponseData resp = new ResponseData();
        int returnCode = -1;

        if(activity.g.useServiceCgi == 1)
        {
            // The scan can take a long time on the router side, so the read timeout is raised to
            // 30000 ms. Non-200 codes such as -1 or -1027 are returned as they are.
            returnCode = callServiceRequest(activity, "network/interface/lan/scan/apcp", /* params */ null, resp, 30000);
            if(returnCode != 200) return returnCode;
            try {
                JSONObject json_respObj = new JSONObject(resp.bodyData);
                if(json_respObj.isNull("result") == false)
                {
                    JSONArray json_resultArray = json_respObj.getJSONArray("result");
                    for(int i = 0; i < json_resultArray.length(); i++) {
                        // Each entry needs info.ptype, info.product_name and info.ip. If any is
                        // missing, the inner catch skips that one entry and keeps the rest.
                        // mgmtport falls back to 80 when it is missing, 0 or below, or above
                        // 65535.
                        JSONObject json_singleData = json_resultArray.getJSONObject(i);
                        try {
                            JSONObject json_info = json_singleData.getJSONObject("info");
                            WizardData.NetworkElem elem = new WizardData.NetworkElem();
                            elem.type = json_info.getString("ptype");
                            elem.model = json_info.getString("product_name");
                            elem.ipaddr = json_info.getString("ip");
                            try {
                                elem.port = json_info.getInt("mgmtport");
                            } catch (Exception e) {
                                elem.port = 80;
                            }
                            if (elem.port <= 0 || elem.port > 65535)
                                elem.port = 80;
                            activity.g.network_list.add(elem);
                        } catch (Exception e) {
                            continue;
                        }
                    }
                    resp.http_code = 200;
                }
                else if(json_respObj.isNull("error") == false) {
                    resp.http_code = getSerivceErrorCode(json_respObj);
                }
            } catch (Exception e) {
                return resp.http_code;
            }
        }
        else
        {
            // Raw-socket variant. Each body line is
            // "model,hostName,ip[:port][,type[,supportIUX]]", and lines with fewer than three
            // fields are skipped. sendViaSocketImpl notices "act=apcpsearch" in the request and
            // uses a 30000 ms read timeout for it.
            String header = String.format("Referer: http://%s:%d", activity.g.gateway, Integer.valueOf(80));
            String sFunc = "hostinfo.cgi?act=apcpsearch";
            String httpRequest = String.format("GET /login/%s HTTP/1.1\r\n%s\r\n\r\n", sFunc, header);

            WiFiManager.sendViaSocket(activity.g.gateway, 80, httpRequest, resp);
            returnCode = resp.http_code;

            if(resp.http_code != 200) return returnCode;
            if(resp.bodyData == null) return returnCode;

            String[] lines = resp.bodyData.split("\n");
            if(lines == null || lines.length <= 0) return returnCode;

            for(String l : lines)
            {
                String[] params = l.split(",");
                if(params == null || params.length < 3) continue;

                WizardData.NetworkElem elem = new WizardData.NetworkElem();

                for(int i = 0; i < params.length; i++) {
                    switch (i) {
                        case 0:
                            elem.model = params[i];
                            break;
                        case 1:
                            elem.hostName = params[i];
                            break;
                        case 2:
                            elem.ipaddr = params[i];
                            // Splits an optional port off the address at the last colon.
                            // "a.b.c.d:8080" gives port 8080 and ipaddr "a.b.c.d". If the part
                            // after the colon is not a number, port becomes -1 and ipaddr keeps
                            // the colon. With no colon, port keeps whatever value NetworkElem
                            // starts with.
                            int portIdx = elem.ipaddr.lastIndexOf(':');
                            if(portIdx != -1) {

                                try {
                                    elem.port = Integer.parseInt(elem.ipaddr.substring(portIdx + 1));
                                    elem.ipaddr = elem.ipaddr.substring(0, portIdx);
                                } catch (Exception e) {
                                    elem.port = -1;
                                }
                            }
                            break;
                        case 3:
                            elem.type = params[i];
                            break;
                        case 4:
                            elem.supportIUX = params[i];
                            break;
                    }
                }

                activity.g.network_list.add(elem);
            }
        }
        return resp.http_code;
    }

    /**
     * Looks for another DHCP server on the LAN and records what it offers in
     * activity.g.dhcpInSameNetwork, which is reset with init() first. bDhcp is set to true only
     * when a usable lease was reported, so callers can test that flag instead of the individual
     * fields.
     */
    public static int dhcpdSearch(MainActivity activity)
    {
        activity.g.dhcpInSameNetwork.init();
        ResponseData resp = new ResponseData();
        int returnCode = -1;

        if(activity.g.useServiceCgi == 1)
        {
            // The service route uses a 20000 ms read timeout, because the router waits for DHCP
            // replies before it answers.
            returnCode = callServiceRequest(activity, "network/interface/lan/scan/dhcp", /* params */ null, resp, 20000);
            if(returnCode != 200) return returnCode;
            try {
                JSONObject json_respObj = new JSONObject(resp.bodyData);

                if(json_respObj.isNull("result") == false)
                {
                    JSONObject json_result = json_respObj.getJSONObject("result");
                    activity.g.dhcpInSameNetwork.ip = json_result.getString("ip");
                    activity.g.dhcpInSameNetwork.subnet = json_result.getString("mask");
                    activity.g.dhcpInSameNetwork.gateway = json_result.getString("gateway");
                    // Only the first two DNS entries are kept, as dns and sdns; any further
                    // entries are ignored, and an empty array leaves dns unset.
                    JSONArray json_dnsArray = json_result.getJSONArray("dns");

                    for(int i = 0; i < json_dnsArray.length(); i++) {
                        if(i == 0)
                        {
                            activity.g.dhcpInSameNetwork.dns = json_dnsArray.getString(i);
                        }
                        else if(i == 1)
                        {
                            activity.g.dhcpInSameNetwork.sdns = json_dnsArray.getString(i);
                        }
                    }
                    // getString throws when ip, mask or gateway is missing, which ends in the
                    // catch and returns the 200 with bDhcp still false. With all three present,
                    // bDhcp also needs a non-empty first DNS server. In that case internet is set
                    // to "1", because this route does not report it.
                    if(activity.g.dhcpInSameNetwork.ip.isEmpty() == false &&
                            activity.g.dhcpInSameNetwork.subnet.isEmpty() == false &&
                            activity.g.dhcpInSameNetwork.gateway.isEmpty() == false &&
                            activity.g.dhcpInSameNetwork.dns != null &&
                            activity.g.dhcpInSameNetwork.dns.isEmpty() == false)
                    {
                        activity.g.dhcpInSameNetwork.bDhcp = true;
                        activity.g.dhcpInSameNetwork.internet = "1";
                    }
                    resp.http_code = 200;
                }
                else if(json_respObj.isNull("error") == false) {
                    resp.http_code = getSerivceErrorCode(json_respObj);
                }
            } catch (Exception e) {
                return resp.http_code;
            }
        }
        else
        {
            // Raw-socket variant. The body holds key=value lines named ip, sm, gw, dns and
            // internet. sendViaSocketImpl sees "act=dhcpdsearch" in the request and raises its
            // read timeout to 20000 ms.
            String header = String.format("Referer: http://%s:%d", activity.g.gateway, Integer.valueOf(80));
            String sFunc = "hostinfo.cgi?act=dhcpdsearch";
            String httpRequest = String.format("GET /login/%s HTTP/1.1\r\n%s\r\n\r\n", sFunc, header);

            WiFiManager.sendViaSocket(activity.g.gateway, 80, httpRequest, resp);
            returnCode = resp.http_code;

            if(resp.http_code != 200) return returnCode;
            if(resp.bodyData == null) return returnCode;

            String[] lines = resp.bodyData.split("\n");
            HashMap<String, String> items = new HashMap<String, String>();

            if(lines == null || lines.length <= 0) return returnCode;

            for(String l : lines)
            {
                String[] tokens = l.split("=");
                if(tokens == null || tokens.length != 2) continue;
                items.put(tokens[0], tokens[1]);
            }

            activity.g.dhcpInSameNetwork.ip = items.get("ip");
            activity.g.dhcpInSameNetwork.subnet = items.get("sm");
            activity.g.dhcpInSameNetwork.gateway = items.get("gw");
            activity.g.dhcpInSameNetwork.dns = items.get("dns");
            activity.g.dhcpInSameNetwork.internet = items.get("internet");
            // Keys that are missing leave the matching field null; hasRequiredFields then decides
            // whether bDhcp is set.
            if(activity.g.dhcpInSameNetwork.hasRequiredFields() == true)
                activity.g.dhcpInSameNetwork.bDhcp = true;
        }
        return resp.http_code;
    }

    /**
     * Sends a GET for any cgi path and leaves the raw result in resp for the caller to parse. The
     * path prefix and auth header depend on activity.g.loginType: 7 uses /sess-bin and 0 uses
     * /cgi-bin, both without an auth header; 2 to 5 use /sess-bin with an efm_session_id cookie;
     * every other value, including 1, uses /cgi-bin with Basic auth from base64_auth.
     */
    public static void getCommonQueryPlaintext(MainActivity activity, String objectCgi, ResponseData resp) {
        String header = String.format("Referer: http://%s:%d", activity.g.gateway, Integer.valueOf(80));
        boolean bIsSessionType2or5 = ((activity.g.loginType >= 2 && activity.g.loginType <= 5) ? true : false);
        String cgi_bin = (bIsSessionType2or5 == true) ? "/sess-bin" : "/cgi-bin";
        String authHeader = (bIsSessionType2or5 == true) ? "cookie: efm_session_id=" + activity.g.cookie : "Authorization: Basic " + activity.g.base64_auth;
        String httpRequest = "";
        if (activity.g.loginType == 7) {
            httpRequest = String.format("GET /sess-bin/%s HTTP/1.1\r\n%s\r\n\r\n", objectCgi, header);
        } else {
            if (activity.g.loginType == 0) {
                httpRequest = String.format("GET /cgi-bin/%s HTTP/1.1\r\n%s\r\n\r\n", objectCgi, header);
            } else {
                httpRequest = String.format("GET %s/%s HTTP/1.1\r\n%s\r\n%s\r\n\r\n", cgi_bin, objectCgi, authHeader, header);
            }
        }

        WiFiManager.sendViaSocket(activity.g.gateway, 80, httpRequest, resp);
        // A 502 from a session-type-2 or type-5 router is treated as an expired session. The
        // method logs in again through sessionType_2_5_refresh and repeats the request once with
        // the new cookie. If the login fails, resp is marked as failed with http_code -1. Types 3
        // and 4 are not retried.
        if((resp.http_code == 502) && (activity.g.loginType == 2 || activity.g.loginType == 5)) {
            if(WiFiManager.sessionType_2_5_refresh(activity) == 0) {
                resp.http_code = -1;
                resp.bodyData = null;
                resp.bSendOK = false;
                authHeader = "cookie: efm_session_id=" + activity.g.cookie;
                httpRequest = String.format("GET /sess-bin/%s HTTP/1.1\r\n%s\r\n%s\r\n\r\n", objectCgi, authHeader, header);
                WiFiManager.sendViaSocket(activity.g.gateway, 80, httpRequest, resp);
            }
            else
            {
                resp.http_code = -1;
                resp.bSendOK = false;
            }
        }
    }

    /**
     * Builds the same request as getCommonQueryPlaintext, with the same 502 re-login and single
     * retry. It then copies each key=value line of a 200 body into the caller's map and returns
     * the final status. The map is left untouched on any non-200 result.
     */
    public static int getCommonQuery(MainActivity activity, String objectCgi, HashMap<String, String> eachItems) {
        ResponseData resp = new ResponseData();
        int returnCode = -1;
        String header = String.format("Referer: http://%s:%d", activity.g.gateway, Integer.valueOf(80));
        boolean bIsSessionType2or5 = ((activity.g.loginType >= 2 && activity.g.loginType <= 5) ? true : false);
        String cgi_bin = (bIsSessionType2or5 == true) ? "/sess-bin" : "/cgi-bin";
        String authHeader = (bIsSessionType2or5 == true) ? "cookie: efm_session_id=" + activity.g.cookie : "Authorization: Basic " + activity.g.base64_auth;
        String httpRequest = "";
        if (activity.g.loginType == 7) {
            httpRequest = String.format("GET /sess-bin/%s HTTP/1.1\r\n%s\r\n\r\n", objectCgi, header);
        } else {
            if (activity.g.loginType == 0) {
                httpRequest = String.format("GET /cgi-bin/%s HTTP/1.1\r\n%s\r\n\r\n", objectCgi, header);
            } else {
                httpRequest = String.format("GET %s/%s HTTP/1.1\r\n%s\r\n%s\r\n\r\n", cgi_bin, objectCgi, authHeader, header);
            }
        }

        WiFiManager.sendViaSocket(activity.g.gateway, 80, httpRequest, resp);
        returnCode = resp.http_code;
        if((returnCode == 502) && (activity.g.loginType == 2 || activity.g.loginType == 5)) {
            if(WiFiManager.sessionType_2_5_refresh(activity) == 0) {
                resp.http_code = -1;
                resp.bodyData = null;
                resp.bSendOK = false;
                authHeader = "cookie: efm_session_id=" + activity.g.cookie;
                httpRequest = String.format("GET /sess-bin/%s HTTP/1.1\r\n%s\r\n%s\r\n\r\n", objectCgi, authHeader, header);
                WiFiManager.sendViaSocket(activity.g.gateway, 80, httpRequest, resp);
                returnCode = resp.http_code;
            }
            else
            {
                returnCode = -1;
                resp.bSendOK = false;
            }
        }

        if(returnCode != 200) return returnCode;
        if(resp.bodyData == null) return returnCode;

        String[] lines = resp.bodyData.split("\n");
        if(lines == null || lines.length <= 0) return returnCode;

        for(String l : lines)
        {
            String[] tokens = l.split("=");
            if(tokens == null || tokens.length != 2) continue;
            // Entries already in eachItems are kept unless the body has the same key. If the body
            // repeats a key, the last line wins.
            eachItems.put(tokens[0], tokens[1]);
        }
        return returnCode;
    }

    /**
     * Reads the router's LAN address, mask and DHCP-server state from info.cgi?act=net_info into
     * activity.g. Auth is chosen from loginType as in getCommonQuery, and type 7 adds the setup
     * query parameter. Unlike getCommonQuery, a 502 is returned as it is, with no re-login.
     */
    public static int getNetInfo(MainActivity activity) {
        ResponseData resp = new ResponseData();
        int returnCode = -1;
        String header = String.format("Referer: http://%s:%d", activity.g.gateway, Integer.valueOf(80));
        boolean bIsSessionType2or5 = ((activity.g.loginType >= 2 && activity.g.loginType <= 5) ? true : false);
        String cgi_bin = (bIsSessionType2or5 == true) ? "/sess-bin" : "/cgi-bin";
        String authHeader = (bIsSessionType2or5 == true) ? "cookie: efm_session_id=" + activity.g.cookie : "Authorization: Basic " + activity.g.base64_auth;
        String httpRequest = "";

        if (activity.g.loginType == 7) {
            httpRequest = "GET /sess-bin/info.cgi?act=net_info&iptime_setup=1 HTTP/1.1\r\n" + header + "\r\n\r\n";
        } else {
            if (activity.g.loginType == 0) {
                httpRequest = "GET /cgi-bin/info.cgi?act=net_info HTTP/1.1\r\n" + header + "\r\n\r\n";
            } else {
                httpRequest = String.format("GET %s/info.cgi?act=net_info HTTP/1.1\r\n%s\r\n%s\r\n\r\n", cgi_bin, authHeader, header);
            }
        }

        WiFiManager.sendViaSocket(activity.g.gateway, 80, httpRequest, resp);
        returnCode = resp.http_code;
        if(returnCode != 200) return returnCode;
        if(resp.bodyData == null) return returnCode;

        String[] lines = resp.bodyData.split("\n");
        if(lines == null || lines.length <= 0) return returnCode;

        for(String l : lines)
        {
            String[] tokens = l.split("=");
            if(tokens == null || tokens.length != 2) continue;
            if(tokens[0].equalsIgnoreCase("lan_ip") == true)
                activity.g.iptime_ip = tokens[1];
            if(tokens[0].equalsIgnoreCase("lan_mask") == true)
                activity.g.iptime_subnet = tokens[1];
            if(tokens[0].equalsIgnoreCase("dhcpd_operation") == true)
                activity.g.iptime_dhcp = tokens[1];
        }

        return returnCode;
    }

    public static void disconnectFromSSID(MainActivity activity)
    {
        WifiManager wifi_manager = (WifiManager)(activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        wifi_manager.disconnect();
    }

    public static void releaseNetworkCallback(MainActivity activity)
    {
        // unregisterNetworkCallback throws for a callback that is not registered, for example one
        // already removed after a failed connect, so the exception is swallowed. The static field
        // is left set.
        ConnectivityManager connectivityManager = (ConnectivityManager)(activity).getSystemService(Context.CONNECTIVITY_SERVICE);
        if(callback != null)
            try { connectivityManager.unregisterNetworkCallback(callback); } catch(Exception e) {}
    }

    /**
     * Joins item's network and fills activity.g.gateway, ip, mask, dns1 and dns2 from DhcpInfo.
     * Returns 0 on success and -1 otherwise. It blocks with Thread.sleep for up to tens of
     * seconds, so it belongs on a worker thread. There are three routes: an early return when
     * already associated with item.BSSID; below Q, a saved WifiConfiguration followed by polling;
     * from Q, a WifiNetworkSpecifier request whose callback binds the whole process to the new
     * network.
     */
    public static int connectToSSID(MainActivity activity, ItemData item) {
        WifiManager wifi_manager = (WifiManager)(activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        int con_result = -1;
        // WifiInfo.getSSID reports the name in double quotes when it decodes as UTF-8, so the
        // quoted form is kept for comparison alongside the bare one.
        String ssid_quote = "\"" + item.SSID + "\"";

        if(item.BSSID != null) {
            // The early return applies only when the current BSSID already equals item.BSSID and
            // the network is the setup SSID or an open/OWE one. Networks that use a password go
            // through the full connect path even when already associated.
            if (WiFiManager.isConnectionSustain(activity, item) == true) {
                // connection types: 0 == open, 6 == enhanced open (OWE)
                if((activity.g.item.isSetupSSID == true || activity.g.item.connectionType == 0
                                || activity.g.item.connectionType == 6)) {
                    DhcpInfo dhcpInfo = wifi_manager.getDhcpInfo();
                    WifiInfo wifiInfo = wifi_manager.getConnectionInfo();

                    if(dhcpInfo != null) {
                        int gateway = dhcpInfo.gateway;
                        activity.g.gateway = String.format(
                                Locale.getDefault(), "%d.%d.%d.%d",
                                Integer.valueOf(gateway & 0xff),
                                Integer.valueOf(gateway >> 8 & 0xff),
                                Integer.valueOf(gateway >> 16 & 0xff),
                                Integer.valueOf(gateway >> 24 & 0xff));
                        int ipaddr = dhcpInfo.ipAddress;
                        activity.g.ip = String.format(
                                Locale.getDefault(), "%d.%d.%d.%d",
                                Integer.valueOf(ipaddr & 0xff),
                                Integer.valueOf(ipaddr >> 8 & 0xff),
                                Integer.valueOf(ipaddr >> 16 & 0xff),
                                Integer.valueOf(ipaddr >> 24 & 0xff));
                        int subnet = dhcpInfo.netmask;
                        activity.g.mask = String.format(
                                Locale.getDefault(), "%d.%d.%d.%d",
                                Integer.valueOf(subnet & 0xff),
                                Integer.valueOf(subnet >> 8 & 0xff),
                                Integer.valueOf(subnet >> 16 & 0xff),
                                Integer.valueOf(subnet >> 24 & 0xff));
                        int dns1 = dhcpInfo.dns1;
                        activity.g.dns1 = String.format(
                                Locale.getDefault(), "%d.%d.%d.%d",
                                Integer.valueOf(dns1 & 0xff),
                                Integer.valueOf(dns1 >> 8 & 0xff),
                                Integer.valueOf(dns1 >> 16 & 0xff),
                                Integer.valueOf(dns1 >> 24 & 0xff));
                        int dns2 = dhcpInfo.dns2;
                        activity.g.dns2 = String.format(
                                Locale.getDefault(), "%d.%d.%d.%d",
                                Integer.valueOf(dns2 & 0xff),
                                Integer.valueOf(dns2 >> 8 & 0xff),
                                Integer.valueOf(dns2 >> 16 & 0xff),
                                Integer.valueOf(dns2 >> 24 & 0xff));

                        if (item.isSetupSSID == true && item.BSSID == null) {
                            item.BSSID = wifiInfo.getBSSID();

                            // Before Android R the static calculateSignalLevel is asked for 5
                            // levels, giving 0 to 4. From R, the instance method uses the
                            // platform's own level count.
                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                                item.signalQuality = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
                            else
                                item.signalQuality = wifi_manager.calculateSignalLevel(wifiInfo.getRssi());
                        }
                        return 0;
                    }
                }
            }
        }

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Pre-Q path. Wi-Fi is switched on if needed, and the method waits up to 10000 ms for
            // isWifiEnabled before adding the network configuration.
            if (wifi_manager.isWifiEnabled() == false) {
                wifi_manager.setWifiEnabled(true);
                long start_ms = System.currentTimeMillis();
                while (true) {
                    if (System.currentTimeMillis() - start_ms >= 10000) break;
                    if (wifi_manager.isWifiEnabled() == true) break;
                }
            }

            // prepareToConnection returns 0 only after enableNetwork accepted the network; polling
            // starts only then.
            con_result = WiFiManager.prepareToConnection(activity, item);
            if (con_result == 0) {
                ConnectivityManager connectivityManager = (ConnectivityManager) (activity.getSystemService(Context.CONNECTIVITY_SERVICE));
                long start_ms = System.currentTimeMillis();
                WifiInfo wifi_info;
                SupplicantState supp_state;
                NetworkInfo wifi_ninfo;
                DhcpInfo dhcpInfo;
                String ssid;
                String bssid;
                int ipaddr;
                int subnet;
                int gateway;
                int dns1;
                int dns2;

                // Checks once per second. The network counts as joined only when the SSID matches
                // (bare or quoted), the BSSID matches (any BSSID is accepted for the setup SSID),
                // the supplicant state is COMPLETED and the Wi-Fi NetworkInfo is connected. The
                // 20000 ms limit is checked after each attempt, which gives about 20 checks.
                while (true) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }

                    wifi_info = wifi_manager.getConnectionInfo();
                    ssid = wifi_info.getSSID();
                    bssid = wifi_info.getBSSID();
                    supp_state = wifi_info.getSupplicantState();

                    if (ssid != null && (ssid.compareTo(item.SSID) == 0 || ssid.compareTo(ssid_quote) == 0)) {
                        if (bssid != null && (item.isSetupSSID || bssid.compareTo(item.BSSID) == 0)) {
                            if (supp_state == SupplicantState.COMPLETED) {
                                wifi_ninfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                                if (wifi_ninfo.isConnected() == true) {
                                    dhcpInfo = wifi_manager.getDhcpInfo();

                                    gateway = dhcpInfo.gateway;

                                    activity.g.gateway = String.format("%d.%d.%d.%d",
                                            Integer.valueOf(gateway & 0xff),
                                            Integer.valueOf(gateway >> 8 & 0xff),
                                            Integer.valueOf(gateway >> 16 & 0xff),
                                            Integer.valueOf(gateway >> 24 & 0xff));

                                    ipaddr = dhcpInfo.ipAddress;
                                    activity.g.ip = String.format("%d.%d.%d.%d",
                                            Integer.valueOf(ipaddr & 0xff),
                                            Integer.valueOf(ipaddr >> 8 & 0xff),
                                            Integer.valueOf(ipaddr >> 16 & 0xff),
                                            Integer.valueOf(ipaddr >> 24 & 0xff));

                                    subnet = dhcpInfo.netmask;
                                    activity.g.mask = String.format("%d.%d.%d.%d",
                                            Integer.valueOf(subnet & 0xff),
                                            Integer.valueOf(subnet >> 8 & 0xff),
                                            Integer.valueOf(subnet >> 16 & 0xff),
                                            Integer.valueOf(subnet >> 24 & 0xff));

                                    dns1 = dhcpInfo.dns1;
                                    activity.g.dns1 = String.format("%d.%d.%d.%d",
                                            Integer.valueOf(dns1 & 0xff),
                                            Integer.valueOf(dns1 >> 8 & 0xff),
                                            Integer.valueOf(dns1 >> 16 & 0xff),
                                            Integer.valueOf(dns1 >> 24 & 0xff));

                                    dns2 = dhcpInfo.dns2;
                                    activity.g.dns2 = String.format("%d.%d.%d.%d",
                                            Integer.valueOf(dns2 & 0xff),
                                            Integer.valueOf(dns2 >> 8 & 0xff),
                                            Integer.valueOf(dns2 >> 16 & 0xff),
                                            Integer.valueOf(dns2 >> 24 & 0xff));

                                    // For the setup SSID the BSSID was not known beforehand, so
                                    // the BSSID actually joined is recorded together with its
                                    // signal level.
                                    if (item.BSSID == null && item.isSetupSSID == true) {
                                        item.BSSID = bssid;

                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                                            item.signalQuality = WifiManager.calculateSignalLevel(wifi_info.getRssi(), 5);
                                        else
                                            item.signalQuality = wifi_manager.calculateSignalLevel(wifi_info.getRssi());
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    if (System.currentTimeMillis() - start_ms >= 20000)
                    {
                        con_result = -1;
                        break;
                    }
                }
            }
        }
        else
        {
            // Q-and-later path. The status is reset and any earlier callback is removed before a
            // new request, so that the wait below only reacts to this request's callback.
            wifi_con_status = -1;
            ConnectivityManager connectivityManager = (ConnectivityManager)(activity).getSystemService(Context.CONNECTIVITY_SERVICE);
            if(callback != null)
                try { connectivityManager.unregisterNetworkCallback(callback); } catch(Exception e) {}

            WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();
            builder.setSsid(item.SSID);

            // Maps connectionType to security: 3, 4 and 5 use a WPA2 passphrase, 6 enhanced open,
            // 7 a WPA3 passphrase, and 0 none. Any other value, such as 1, adds no security
            // setting to the specifier.
            switch (item.connectionType) {
                case 3:
                case 4:
                case 5:
                    builder.setWpa2Passphrase(item.password);
                    break;
                case 0:
                    break;
                case 6:
                    builder.setIsEnhancedOpen(true);
                    break;
                case 7:
                    builder.setWpa3Passphrase(item.password);
                    break;
            }

            // Pinning the BSSID limits the request to that one access point. MacAddress.fromString
            // throws IllegalArgumentException for a malformed string, and that exception leaves
            // connectToSSID uncaught.
            if(item.BSSID != null && item.BSSID.isEmpty() == false)
            {
                builder.setBssid(MacAddress.fromString(item.BSSID));
            }

            WifiNetworkSpecifier spcf = builder.build();
            // A default NetworkRequest asks for NET_CAPABILITY_INTERNET. Removing it lets the
            // request match a network that the system does not treat as internet-capable.
            request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(spcf)
                    .build();
            // The callback runs on a ConnectivityManager thread. It talks to the waiting thread
            // only through wifi_con_status and the activity.g fields it fills before setting that
            // status.
            callback = new ConnectivityManager.NetworkCallback()
            {
                @Override
                public void onAvailable(Network network)
                {
                    super.onAvailable(network);
                    DhcpInfo dhcpInfo = wifi_manager.getDhcpInfo();
                    WifiInfo wifiInfo = wifi_manager.getConnectionInfo();

                    if(dhcpInfo != null) {
                        int gateway = dhcpInfo.gateway;
                        activity.g.gateway = String.format(
                                Locale.getDefault(), "%d.%d.%d.%d",
                                Integer.valueOf(gateway & 0xff),
                                Integer.valueOf(gateway >> 8 & 0xff),
                                Integer.valueOf(gateway >> 16 & 0xff),
                                Integer.valueOf(gateway >> 24 & 0xff));
                        int ipaddr = dhcpInfo.ipAddress;
                        activity.g.ip = String.format(
                                Locale.getDefault(), "%d.%d.%d.%d",
                                Integer.valueOf(ipaddr & 0xff),
                                Integer.valueOf(ipaddr >> 8 & 0xff),
                                Integer.valueOf(ipaddr >> 16 & 0xff),
                                Integer.valueOf(ipaddr >> 24 & 0xff));
                        int subnet = dhcpInfo.netmask;
                        activity.g.mask = String.format(
                                Locale.getDefault(), "%d.%d.%d.%d",
                                Integer.valueOf(subnet & 0xff),
                                Integer.valueOf(subnet >> 8 & 0xff),
                                Integer.valueOf(subnet >> 16 & 0xff),
                                Integer.valueOf(subnet >> 24 & 0xff));
                        int dns1 = dhcpInfo.dns1;
                        activity.g.dns1 = String.format(
                                Locale.getDefault(), "%d.%d.%d.%d",
                                Integer.valueOf(dns1 & 0xff),
                                Integer.valueOf(dns1 >> 8 & 0xff),
                                Integer.valueOf(dns1 >> 16 & 0xff),
                                Integer.valueOf(dns1 >> 24 & 0xff));
                        int dns2 = dhcpInfo.dns2;
                        activity.g.dns2 = String.format(
                                Locale.getDefault(), "%d.%d.%d.%d",
                                Integer.valueOf(dns2 & 0xff),
                                Integer.valueOf(dns2 >> 8 & 0xff),
                                Integer.valueOf(dns2 >> 16 & 0xff),
                                Integer.valueOf(dns2 >> 24 & 0xff));

                        if (item.isSetupSSID == true && item.BSSID == null) {
                            item.BSSID = wifiInfo.getBSSID();

                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                                item.signalQuality = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
                            else
                                item.signalQuality = wifi_manager.calculateSignalLevel(wifiInfo.getRssi());
                        }
                        // Process all requests on this network rather than the default network.
                        boolean bResult = connectivityManager.bindProcessToNetwork(network);
                        // The status becomes 1 only after the DHCP values are stored and the
                        // process is bound, so the waiting thread sees complete addressing. When
                        // getDhcpInfo returns null the status stays -1 and the wait runs until it
                        // times out.
                        wifi_con_status = (bResult == true ? 1 : -1);
                    }
                }

                @Override
                public void onUnavailable()
                {
                    // -2 ends the wait loop at once, because the loop runs only while the status
                    // is -1.
                    wifi_con_status = -2;
                }

                @Override
                public void onLost(Network network)
                {
                    // Unbinding sends later sockets back to the default network. Resetting to -1
                    // puts a waiting caller back into waiting.
                    connectivityManager.bindProcessToNetwork(null);
                    wifi_con_status = -1;
                }
            };

            connectivityManager.requestNetwork(request, callback);
            long start_ms = System.currentTimeMillis();
            int count = 0;
            // Waits while the status is -1. The loop stops only when more than 20000 ms have
            // passed and more than 20 one-second sleeps have run, so at about 21 s.
            while(wifi_con_status == -1)
            {
                if(System.currentTimeMillis()-start_ms > 20000 && count > 20) break;
                try { Thread.sleep(1000); } catch (Exception e) {}
                count++;
            }

            // If still pending, a scan is run. When the WizardData helper SSID is among the
            // results, the method waits a second period of about 21 s on the same callback. Only
            // the first matching scan result starts a wait.
            if(wifi_con_status == -1)
            {
                List<ScanResult> scanResults = scanipTIMERouter(activity);
                if(scanResults != null && scanResults.size() > 0) {
                    for(ScanResult result : scanResults)
                    {
                        if(result.SSID.equals(WizardData.WL_IPTIME_HELPER_SSID) == true) {
                            long start_ms_scan = System.currentTimeMillis();
                            count = 0;
                            while (wifi_con_status == -1) {
                                if (System.currentTimeMillis() - start_ms_scan > 20000 && count > 20)
                                    break;
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception e) {
                                }
                                count++;
                            }
                            break;
                        }
                    }
                }
            }

            // On success the callback stays registered, because unregistering it would release the
            // requested network and its process binding. On failure it is unregistered so the
            // request does not stay active.
            if(wifi_con_status == 1)
                con_result = 0;
            else
            {
                con_result = -1;
                connectivityManager.unregisterNetworkCallback(callback);
            }
        }
        return con_result;
    }

    /**
     * Reads the firmware version with a bare GET /version carrying no headers, and parses the body
     * as a float into activity.g.firm_version. Float.parseFloat trims surrounding whitespace, so a
     * body of "12.5\n" gives 12.5f. Returns 0 on success, 404 when the router reports it, and -1
     * for anything else, including a body that is not a number.
     */
    public static int getFirmwareVersion(MainActivity activity)
    {
        ResponseData resp = new ResponseData();
        String httpRequest = "GET /version HTTP/1.1\r\n\r\n";
        WiFiManager.sendViaSocket(activity.g.gateway, 80, httpRequest, resp);

        if(resp.http_code == 200 && resp.bodyData != null)
        {
            try {
                activity.g.firm_version = Float.parseFloat(resp.bodyData);
            }
            catch(Exception e)
            {
                return -1;
            }
            return 0;
        }
        else if(resp.http_code == 404) return resp.http_code;
        return -1;
    }

    /**
     * Asks the router whether activity.g.device_MAC_Address is one of its own wireless clients.
     * Without a MAC it returns 2 before making any request.
     */
    public static int isAP_AND_DHCP_SAME(MainActivity activity)
    {
        int returnCode = -1;
        int return_value = 2; // 0 == same, 1 == different, 2 == undetermined, -1 == request failed
        if(activity.g.device_MAC_Address == null) return return_value;
        if(activity.g.device_MAC_Address.isEmpty()) return return_value;
        ResponseData resp = new ResponseData();
        if(activity.g.useServiceCgi == 1)
        {
            // The path contains ".cgi", so __callService sends it as a plain GET to that path with
            // no auth header, not as a JSON POST.
            String objectStr = String.format("info/show.cgi?query=check_wlmac&mac=%s", activity.g.device_MAC_Address);
            returnCode = __callService(activity, objectStr, /* params */ null, resp, -1/* default timeout */);
            if(returnCode != 200) return -1;

            // Matching is a substring search checked in order: a body containing "true" gives 0
            // even if it also contains "false". A body with neither gives 2.
            if(resp.bodyData.contains("true")) return_value = 0;
            else if(resp.bodyData.contains("false")) return_value = 1;
        }
        else {
            String header = String.format("Referer: http://%s:%d", activity.g.gateway, Integer.valueOf(80));
            String sFunc = String.format("hostinfo.cgi?act=wl_macsearch&mac=%s", activity.g.device_MAC_Address);
            String httpRequest = String.format("GET /login/%s HTTP/1.1\r\n%s\r\n\r\n", sFunc, header);

            WiFiManager.sendViaSocket(activity.g.gateway, 80, httpRequest, resp);
            returnCode = resp.http_code;
            if (returnCode != 200) return -1;
            if (resp.bodyData == null) return -1;

            // The raw-socket body is lowercased first, so "YES" and "yes" are treated alike; "yes"
            // is checked before "no".
            String bodyLower = resp.bodyData.toLowerCase();

            if (bodyLower.contains("yes")) return_value = 0;
            else if (bodyLower.contains("no")) return_value = 1;
        }
        return return_value;
    }

    /**
     * Logs in again for session types 2 and 5 by POSTing form-encoded credentials to
     * /sess-bin/login_handler.cgi. On 200 the whole response body is stored as activity.g.cookie
     * and later sent as the efm_session_id cookie value. Returns 0 on success, -1 otherwise.
     */
    public static int sessionType_2_5_refresh(MainActivity activity)
    {
        String enc_uid = "", enc_upw = "";
        try
        {
            // URLEncoder turns the user name and password into ASCII, e.g. "a b&c" becomes
            // "a+b%26c", so they cannot break the form's field separators.
            enc_uid = URLEncoder.encode(activity.g.usrid, "UTF-8");
            enc_upw = URLEncoder.encode(activity.g.usrpw, "UTF-8");
        }
        catch(Exception e)
        {
            enc_uid = "";
        }
        String session_content = "username=%s&passwd=%s&act=session_id&captcha_on=0";
        String postBody = String.format(session_content, enc_uid, enc_upw);
        ResponseData resp = new ResponseData();

        // The body is ASCII after URL encoding, so its char count equals its byte count and can be
        // used as Content-Length directly.
        int length = postBody.length();
        String heads = String.format("Content-Length: %d", length);
        String header = String.format("Referer: http://%s:%d", activity.g.gateway, Integer.valueOf(80));
        String sFunc = "login_handler.cgi";
        String httpRequest = "POST /sess-bin/" + sFunc + " HTTP/1.1\r\n" + heads + "\r\n" + header
                + "\r\n\r\n" + postBody;

        WiFiManager.sendViaSocket(activity.g.gateway, 80, httpRequest, resp);
        if(resp.http_code == 200 && resp.bodyData != null) {
            activity.g.cookie = resp.bodyData;
            return 0;
        }
        return -1;
    }

    /**
     * Returns the hardware address of the interface named wlan0 as upper-case hex pairs joined by
     * colons. It returns "" when that interface reports no address, and null when no wlan0 exists
     * or the lookup throws.
     */
    public static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if(nif.getName().equalsIgnoreCase("wlan0") == false) continue;
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {
                    // %02X formats a negative byte in its 8-bit form, so (byte)0xAB becomes "AB",
                    // not a sign-extended value. Each pair gets a trailing colon; the last one is
                    // removed below, so six bytes give "02:00:11:22:33:44".
                    mac.append(String.format("%02X:", b));
                }

                if (mac.length() > 0) {
                    mac.deleteCharAt(mac.length() - 1);
                }
                return mac.toString();
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Pre-Q connect step: builds a WifiConfiguration for item, replaces any saved network with the
     * same SSID, and enables it with disableOthers=true. Returns 0 when enableNetwork accepts the
     * network, -1 otherwise. connectToSSID then polls to see whether the connection actually comes
     * up.
     */
    public static int prepareToConnection(Context context, ItemData item) {
        WifiConfiguration wifi_config = new WifiConfiguration();
        String ssid_quote = "\"" + item.SSID + "\"";
        String pass_quote = "\"" + item.password + "\"";
        int net_id = -1;

        // Only connectionType 0, 1, 3, 4 and 5 get security settings. Any other value leaves the
        // configuration with only the SSID, BSSID, priority and status set below.
        switch(item.connectionType)
        {
            case 0: // open
                wifi_config.allowedKeyManagement.set(KeyMgmt.NONE);
                wifi_config.allowedProtocols.set(Protocol.RSN);
                wifi_config.allowedProtocols.set(Protocol.WPA);
                wifi_config.allowedAuthAlgorithms.clear();
                wifi_config.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
                wifi_config.allowedGroupCiphers.set(GroupCipher.WEP40);
                wifi_config.allowedGroupCiphers.set(GroupCipher.WEP104);
                wifi_config.allowedGroupCiphers.set(GroupCipher.CCMP);
                wifi_config.allowedGroupCiphers.set(GroupCipher.TKIP);
                break;
            case 3: // WPA/WPA2 variants
            case 4:
            case 5:
                wifi_config.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
                wifi_config.allowedProtocols.set(Protocol.RSN);
                wifi_config.allowedProtocols.set(Protocol.WPA);
                wifi_config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifi_config.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
                wifi_config.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);
                wifi_config.allowedGroupCiphers.set(GroupCipher.CCMP);
                wifi_config.allowedGroupCiphers.set(GroupCipher.TKIP);
                wifi_config.preSharedKey = pass_quote;
                break;
            case 1: // WEP
                wifi_config.allowedKeyManagement.set(KeyMgmt.NONE);
                wifi_config.allowedProtocols.set(Protocol.RSN);
                wifi_config.allowedProtocols.set(Protocol.WPA);
                wifi_config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifi_config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                wifi_config.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
                wifi_config.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);
                wifi_config.allowedGroupCiphers.set(GroupCipher.WEP40);
                wifi_config.allowedGroupCiphers.set(GroupCipher.WEP104);
                int characterLen = item.password.length();
                // WEP keys of 5 or 13 characters are ASCII keys for 40- or 104-bit WEP and must be
                // given in double quotes. Any other length is passed as it is, for keys written as
                // 10 or 26 hex digits.
                if (characterLen == 5 || characterLen == 13)
                    wifi_config.wepKeys[0] = pass_quote;
                else
                    wifi_config.wepKeys[0] = item.password;
                wifi_config.wepTxKeyIndex = 0;
                break;
        }

        wifi_config.priority = 40;
        wifi_config.SSID = ssid_quote;
        // The network is stored disabled; it becomes active only through the enableNetwork calls
        // below.
        wifi_config.status = WifiConfiguration.Status.DISABLED;
        if(item.BSSID != null)
            wifi_config.BSSID = item.BSSID;

        WifiManager wifi_manager = (WifiManager)(context.getSystemService(Context.WIFI_SERVICE));
        if(wifi_manager == null) return -1;

        List<WifiConfiguration> configurations = wifi_manager.getConfiguredNetworks();
        int existingNetworkId = -1;
        if(configurations != null && configurations.size() > 0)
        {
            for (WifiConfiguration c : configurations) {
                if(c == null) continue;
                if(c.SSID == null) continue;
                // Saved entries are matched on both the bare and the quoted SSID, because saved
                // configurations can hold either form.
                if(c.SSID.compareTo(item.SSID) == 0 || c.SSID.compareTo(ssid_quote) == 0) {
                    boolean removeStatus = wifi_manager.removeNetwork(c.networkId);
                    // From O onward, an entry that cannot be removed is reused: its networkId is
                    // enabled instead of adding a new entry. If several such entries exist, the
                    // last one checked is used.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && removeStatus == false) {
                        existingNetworkId = c.networkId;
                    }
                }
            }
            // Saves the removals before adding the new configuration.
            wifi_manager.saveConfiguration();
        }

        if(existingNetworkId != -1)
        {
            boolean status =  wifi_manager.enableNetwork(existingNetworkId, true);
            if (status == false) return -1;
            else return 0;
        }
        else
        {
            // addNetwork returns -1 on failure. The quoted SSID is tried first, then the bare SSID
            // once, before giving up.
            net_id = wifi_manager.addNetwork(wifi_config);
            if(net_id == -1)
            {
                wifi_config.SSID = item.SSID;
                net_id = wifi_manager.addNetwork(wifi_config);
                if(net_id == -1) return -1;
                else
                {
                    boolean status =  wifi_manager.enableNetwork(net_id, true);
                    if (status == false) return -1;
                    else return 0;
                }
            }
            else
            {
                boolean status =  wifi_manager.enableNetwork(net_id, true);
                if (status == false) return -1;
                else return 0;
            }
        }
    }

    /**
     * Returns true only when the device is currently associated with exactly item.BSSID. It
     * returns false when there is no connection info or no current BSSID.
     */
    public static boolean isConnectionSustain(Context context, ItemData item) {
        WifiManager wifi_manager = (WifiManager)(context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        WifiInfo wifi_info = wifi_manager.getConnectionInfo();

        if(wifi_info == null) return false;

        String bssid = wifi_info.getBSSID();
        if(bssid == null) return false;
        if(bssid.compareTo(item.BSSID) != 0) return false;
        return true;
    }

    public static int reconnectSSID(MainActivity activity) {
        return WiFiManager.connectToSSID(activity, activity.g.item);
    }

    /**
     * Sends one HTTP request over a fresh socket and fills resp. The response is parsed only after
     * the router closes the connection. A read timeout or any other exception ends in the catch
     * with http_code unchanged, and bSendOK shows whether the request bytes were written.
     */
    public static void sendViaSocketImpl(String gateway, int portnum, String httpRequest, ResponseData resp) {
        Socket socket = new Socket();
        InetSocketAddress sockaddr = new InetSocketAddress(gateway, portnum);
        InputStream input = null;
        OutputStream output = null;
        {
            try {
                // searches on the router side take longer than a plain query
                int TIMEOUT_RW = 7000;
                // Search requests are matched by their query text. apcpsearch gets a 30000 ms read
                // timeout, dhcpdsearch 20000 ms, and everything else 7000 ms. The connect timeout
                // is always 7000 ms.
                if(httpRequest.contains("act=apcpsearch")) TIMEOUT_RW = 30000;
                else if(httpRequest.contains("act=dhcpdsearch")) TIMEOUT_RW = 20000;
                int TIMEOUT_CONNECT = 7000;

                socket.setSoTimeout(TIMEOUT_RW);
                socket.connect(sockaddr, TIMEOUT_CONNECT);
                input = socket.getInputStream();
                output = socket.getOutputStream();
                byte[] buffer = new byte[1024];
                try {
                    output.write(httpRequest.getBytes());
                    // Set only after the write succeeds. sendViaSocket uses it to tell a request
                    // that never went out from one that got no answer.
                    resp.bSendOK = true;
                }catch(Exception e){}
                ByteArrayOutputStream received = new ByteArrayOutputStream();

                // Reads until read() returns -1 at end of stream. The whole reply is collected
                // before any parsing.
                while(true) {
                    int readCount = input.read(buffer, 0, buffer.length);
                    if (readCount <= 0){
                        break;
                    }
                    received.write(buffer, 0, readCount);
                }
                // decoded once, so a character split across two reads stays whole
                String packet_string = received.toString("UTF-8");
                // Only the status line is checked, by case-insensitive substring. "200 ok", "401
                // unauthorized", "404 not found" and "502 bad" become 200, 401, 404 and 502. Any
                // other status leaves http_code as it was.
                int pos_firstnewline = packet_string.indexOf("\n");
                if(pos_firstnewline != -1)
                {
                    String first_line = packet_string.substring(0, pos_firstnewline).toLowerCase();
                    if(first_line.contains("200 ok"))
                    {
                        resp.http_code = 200;
                        int tailLength = 4;
                        // The body starts after the first blank line; a bare-LF reply, using
                        // "\n\n", is also accepted. Remaining carriage returns are removed, so
                        // callers can split on "\n" alone. For example, "HTTP/1.1 200
                        // OK\r\n\r\na=1\r\nb=2" gives the body "a=1\nb=2".
                        int body_pos = packet_string.indexOf("\r\n\r\n");
                        if (body_pos == -1) {
                            body_pos = packet_string.indexOf("\n\n");
                            tailLength = 2;
                        }

                        if(body_pos != -1)
                        {
                            resp.bodyData = packet_string.substring(body_pos + tailLength).replace("\r", "");
                        }
                    }
                    else if(first_line.contains("401 unauthorized")) resp.http_code = 401;
                    else if(first_line.contains("404 not found")) resp.http_code = 404;
                    else if(first_line.contains("502 bad")) resp.http_code = 502;
                }
            } catch (Exception e) {
            } finally {
                // Each close has its own try, so a null stream after a failed connect does not
                // stop the socket from being closed.
                try {input.close();} catch(Exception e) {}
                try {output.close();} catch(Exception e) {}
                try {socket.close();} catch(Exception e) {}
            }
        }
    }

    /**
     * Sends a raw request and makes one retry when the first attempt produced no status and never
     * wrote the request, as after a connect failure. A request that was written but got no parsed
     * reply is not sent again.
     */
    public static void sendViaSocket(String gateway, int portnum, String httpRequest, ResponseData resp)
    {
        boolean bRepeat = false;
        WiFiManager.sendViaSocketImpl(gateway, portnum, httpRequest, resp);
        if(resp.http_code == -1 && resp.bSendOK == false)
        {
            bRepeat = true;
        }
        if(bRepeat == true)
        {
            // resp is cleared so that the retry starts from empty fields instead of the first
            // attempt's.
            resp.clear();
            WiFiManager.sendViaSocketImpl(gateway, portnum, httpRequest, resp);
        }
    }

    /**
     * Wraps __callService for session types 2 to 5: when a cookie is held, serviceSessionUpdate
     * runs first so that an expired session is renewed before the request.
     */
    static int callServiceRequest(MainActivity activity, String objectStr, Object params, ResponseData resp, int read_timeout_ms)
    {
        if((activity.g.loginType >= 2 && activity.g.loginType <= 5)
                && (activity.g.cookie != null && activity.g.cookie.isEmpty() == false))
        {
            serviceSessionUpdate(activity);
        }
        return __callService(activity, objectStr, params, resp, read_timeout_ms);
    }

    /**
     * Retries once only when the first attempt returned -1, meaning it failed before the request
     * body was sent. -1027 and real HTTP codes are returned without a retry.
     */
    static int __callService(MainActivity activity, String objectStr, Object params, ResponseData resp, int read_timeout_ms)
    {
        int return_code = __callServiceImpl(activity, objectStr, params, resp, read_timeout_ms);
        if(return_code == -1){
            resp.clear();
            return_code =  __callServiceImpl(activity, objectStr, params, resp, read_timeout_ms);
        }
        return return_code;
    }

    /**
     * Performs one HttpURLConnection call to the router and stores the body in resp.bodyData. It
     * returns the HTTP status, -1 when an exception occurred before the JSON body was sent, or
     * -1027 when one occurred after it was sent. When the call is a session/login with params, it
     * also picks up the new session cookie.
     */
    static int __callServiceImpl(MainActivity activity, String objectStr, Object params, ResponseData resp, int read_timeout_ms)
    {
        HttpURLConnection serviceConnection = null;
        boolean connect_fail = false;
        boolean bRequestSent = false;
        StringBuilder out_sb = new StringBuilder();
        String _url = "http://" + activity.g.gateway;
        int return_code = -1;
        // Any object string containing ".cgi" is sent as a GET to that path under the gateway.
        // Everything else is a JSON POST to /cgi/service.cgi, with objectStr as the method name.
        boolean bUseFirmwarePath = objectStr.contains(".cgi");
        // session/login with params is a real login, so its Set-Cookie header is read; without
        // params it only probes the login requirements. Neither variant sends stored credentials.
        boolean bSessionLogin = (objectStr.equalsIgnoreCase("session/login") && params != null) ? true : false;
        boolean bSessionLoginToDeviceDefault = (objectStr.equalsIgnoreCase("session/login") && params == null) ? true : false;

        try
        {
            int _connnect_timeout = 7000;
            int _rw_timeout = 7000;
            // -1 means the caller wants the default read timeout of 7000 ms; any other value
            // replaces it.
            if(read_timeout_ms != -1)
            {
                _rw_timeout = read_timeout_ms;
            }
            URL url = (bUseFirmwarePath == false) ? new URL(_url + "/cgi/service.cgi") : new URL(_url + "/" + objectStr);

            serviceConnection = (HttpURLConnection)url.openConnection();
            serviceConnection.setConnectTimeout(_connnect_timeout);
            serviceConnection.setReadTimeout(_rw_timeout); // read_timeout_ms when given
            serviceConnection.setUseCaches(false);

            if(bUseFirmwarePath == false)
            {
                serviceConnection.setDoInput(true);
                serviceConnection.setDoOutput(true);
            }

            serviceConnection.setRequestMethod((bUseFirmwarePath == false) ? "POST" : "GET");
            serviceConnection.setRequestProperty("Referer", _url);
            serviceConnection.setRequestProperty("Connection", "close");
            if(bUseFirmwarePath == false) serviceConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");


            boolean bSessionAuth = (activity.g.loginType >= 2 && activity.g.loginType <= 5) ? true : false;
            // Session types 2 to 5 send the stored cookie string as the Cookie header. All other
            // types send base64_auth as Basic auth. No auth header is added for either login
            // variant, for ".cgi" GETs, or when the key is null or empty.
            String key = (bSessionAuth == false) ? activity.g.base64_auth : activity.g.cookie;
            if(bSessionLoginToDeviceDefault == false && bSessionLogin == false && bUseFirmwarePath == false &&
                    (key != null && key.isEmpty() == false)) {
                if (bSessionAuth == true) {
                    serviceConnection.setRequestProperty("Cookie", key);
                } else {
                    serviceConnection.setRequestProperty("Authorization", "Basic " + key);
                }
            }

            if(bUseFirmwarePath == false)
            {
                JSONObject reqPacket = new JSONObject();
                // The request body is {"method": objectStr} plus "params" when params is not null.
                // params can be a JSONObject or a plain string such as "lan".
                reqPacket.put("method", objectStr);
                if(params != null) reqPacket.put("params", params);

                String str_packet = reqPacket.toString();
                OutputStream os = serviceConnection.getOutputStream();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    os.write(str_packet.getBytes(StandardCharsets.UTF_8));
                }else{
                    os.write(str_packet.getBytes("utf-8"));
                }
                os.flush();
                os.close();
                // a failure after the request body went out is reported as a connection failure
                bRequestSent = true;
            }
            else{
                serviceConnection.connect();
            }

            return_code = serviceConnection.getResponseCode();

            if (bSessionLogin == true && return_code == 200) {
                // URLConnection.getHeaderField returns the last value of a repeated header. Only
                // the token starting with efm_session_id is kept: "efm_session_id=abc; Path=/" is
                // stored as "efm_session_id=abc". Tokens after the first begin with a space, so
                // only the first can match.
                String header = serviceConnection.getHeaderField("set-cookie");
                if(header != null)
                {
                    String[] header_tokens = header.split(";");
                    for (int i = 0; i < header_tokens.length; i++) {
                        if (header_tokens[i].startsWith("efm_session_id")) {
                            activity.g.cookie = header_tokens[i];
                            break;
                        }
                    }
                }
            }

            // Non-200 bodies are read from the error stream so that JSON error objects still reach
            // the caller. getErrorStream can return null when there is no error body, and the
            // resulting exception is handled by the catch below.
            BufferedReader in = new BufferedReader(
                    (return_code == 200) ? new InputStreamReader(serviceConnection.getInputStream())
                            : new InputStreamReader(serviceConnection.getErrorStream()));
            String strLine = null;
            while((strLine = in.readLine()) != null)
            {
                // readLine drops line breaks, so a multi-line body is joined into one string. JSON
                // parses the same either way.
                out_sb.append(strLine);
            }
            in.close();
            resp.bodyData = out_sb.toString();
        } catch (Exception e) {
            return_code = -1;
            // Only the POST route ever sets bRequestSent, so a GET through the firmware path
            // returns -1 on failure and never -1027.
            connect_fail = bRequestSent;
        } finally {
            if(serviceConnection != null) serviceConnection.disconnect();
        }
        if(connect_fail == true) return_code = -1027;
        return return_code;
    }

    /**
     * Asks the service whether the admin account has been changed. Returns 1 if it has, or if the
     * router still answers 401 after a retry, 0 if it has not, and -1 for other failures. On a
     * first 401 it sets activity.g.loginType to 1 and base64_auth to a fixed credential pair,
     * retries once, and leaves both values set.
     */
    static int getCheckAdminChanged(MainActivity activity)
    {
        ResponseData resp = new ResponseData();
        int returnCode = -1;
        String method = "admin/changed";

        returnCode = __callService(activity, method, /* params */ null, resp, -1);
        if(returnCode == 401)
        {
            resp.clear();
            activity.g.loginType = 1;
            String keyPair = "admin:admin";
            activity.g.base64_auth = Base64.encodeToString(keyPair.getBytes(), Base64.NO_WRAP);
            returnCode = __callService(activity, method, /* params */ null, resp, -1);
        }

        if(returnCode != 200)
        {

            if(returnCode == 401) return 1;
            return -1;
        }

        int adminChanged = -1;
        try {
            JSONObject json_respObj = new JSONObject(resp.bodyData);
            boolean result = json_respObj.getBoolean("result");
            adminChanged = ((result == true) ? 1 : 0);
        } catch (Exception e) {
            return -1;
        }
        return adminChanged;
    }

    /**
     * Probes session/login without params to find out what a login will need. A 401 gives 1. A 200
     * whose error.data array lists "captcha" gives 3, and any other array gives 2. A missing error
     * object or data array gives -1. For example, {"error":{"data":["captcha"]}} gives 3.
     */
    static int getServiceLoginType(MainActivity activity)
    {
        ResponseData resp = new ResponseData();
        int returnCode = -1;
        String method = "session/login";

        returnCode = __callService(activity, method, /* params */ null, resp, -1);
        if(returnCode != 200)
        {
            if(returnCode == 401) return 1;
            return -1;
        }

        int loginType = -1;
        try {
            JSONObject json_respObj = new JSONObject(resp.bodyData);
            JSONObject json_errorObj = json_respObj.getJSONObject("error");
            JSONArray json_dataArr = json_errorObj.getJSONArray("data");
            int dataItemCount = json_dataArr.length();
            loginType = 2;

            for(int i = 0; i < dataItemCount; i++)
            {
                String dataStr = json_dataArr.getString(i);
                if(dataStr.equalsIgnoreCase("captcha") == true)
                {
                    loginType = 3;
                    break;
                }
            }
        } catch (Exception e) {
            return -1;
        }
        return loginType;
    }

    /**
     * Checks session/info. Returns 0 when the response holds a result, 502 for the session-expired
     * error code, and -1 for other error codes, for failed calls, or for an unparsable body.
     */
    static int checkSessionActive(MainActivity activity)
    {
        ResponseData resp = new ResponseData();
        int returnCode = -1;
        int sessionState = -1;
        returnCode = __callService(activity, "session/info", /* params */null, resp, -1);
        if(returnCode != 200)
        {
            return -1;
        }

        try {
            JSONObject json_respObj = new JSONObject(resp.bodyData);
            if(json_respObj.isNull("result") == false)
            {
                sessionState = 0;
            }
            else if(json_respObj.isNull("error") == false)
            {
                JSONObject json_errorObj = json_respObj.getJSONObject("error");
                int error_code = json_errorObj.getInt("code");

                // session expired
                if(error_code == -31998) sessionState = 502;
            }
        } catch (Exception e) {
            return -1;
        }
        return sessionState;
    }

    /**
     * Logs in through the service route and returns a status: 200 on success, 401 for rejected
     * credentials, 502 when a captcha is needed, and -1 on failure. Session types 2 to 5 post the
     * id and password, plus the captcha text and image name for types 3 and 4. Other types build
     * base64_auth and check it with product/info, returning that call's HTTP code.
     */
    static int loginServiceCgi(MainActivity activity)
    {
        int resultCode = -1;
        boolean bIsSessionType2or5 = ((activity.g.loginType >= 2 &&
                activity.g.loginType <= 5) ? true : false);
        boolean bIsNeed2Captcha = (activity.g.loginType == 3 ||
                activity.g.loginType == 4) ? true : false;
        ResponseData resp = new ResponseData();

        if(bIsSessionType2or5)
        {
            String method = "session/login";
            try {
                JSONObject json_params = new JSONObject();
                json_params.put("id", activity.g.usrid);
                json_params.put("pw", activity.g.usrpw);
                if(bIsNeed2Captcha == true) {
                    JSONObject captcha = new JSONObject();
                    captcha.put("text", activity.g.captcha_code);
                    captcha.put("url", activity.g.captha_img_filename);
                    json_params.put("captcha", captcha);
                }
                // A session/login with params makes __callServiceImpl store the efm_session_id
                // cookie from a 200 reply, so the session is in place before the result is checked
                // here.
                resultCode = __callService(activity, method, json_params, resp, -1);
                if(resultCode != 200) return -1;

                JSONObject json_respObj = new JSONObject(resp.bodyData);
                String result_value = json_respObj.getString("result");
                if(result_value.equals("done"))
                    resultCode = 200;
                else
                    resultCode = (bIsNeed2Captcha == true || getServiceLoginType(activity) == 3) ? 502 : 401;

            } catch (Exception e) {
                return -1;
            }
        }
        else
        {
            String strToBase64 = activity.g.usrid + ":" + activity.g.usrpw;
            activity.g.base64_auth = Base64.encodeToString(strToBase64.getBytes(), Base64.NO_WRAP);

            // to check success 200 or fail 401
            String method = "product/info";
            resultCode = __callService(activity, method, /* params */null, resp, -1);
            if(resultCode == -1)
            {
                return -1;
            }
        }
        return resultCode;
    }

    /**
     * Detects whether the router answers on the service route by GETting a product info page.
     * Returns 1 for HTTP 200, 0 for any other HTTP status, and -1 when no response was received.
     */
    static int useServiceCgi(MainActivity activity)
    {
        int returnCode = -1;
        String method = "info/show.cgi?query=product";

        ResponseData resp = new ResponseData();
        returnCode = __callService(activity, method, /* params */ null, resp, -1);
        if(returnCode == -1) return returnCode;
        else {
            return (returnCode == 200 ? 1 : 0);
        }
    }

    /**
     * Reads the router type through the service route. product/info gives name, reboot period and
     * type: wired_router gives 0. wireless_router additionally reads wireless/bss/show to fill the
     * per-band SSIDs and derive the type, reads BSS MACs, and then reads wireless/info for the
     * 802.11be flags. Returns router_type only when every required step succeeded, otherwise -1.
     */
    static int getServiceRouterType(MainActivity activity)
    {
        int returnCode = -1;

        serviceSessionUpdate(activity);

        ResponseData resp = new ResponseData();
        activity.g.item.router_type = -1;
        String method = "product/info";

        returnCode = __callService(activity, method, /* params */ null, resp, -1);

        if(returnCode == 200)
        {
            try {
                JSONObject json_respObj = new JSONObject(resp.bodyData);
                JSONObject json_result = json_respObj.getJSONObject("result");
                String type = json_result.getString("type");
                activity.g.item.modelName = json_result.getString("name");
                activity.g.reboot_time = json_result.getInt("reboot_period");

                if(type.equalsIgnoreCase("wired_router"))
                {
                    activity.g.item.router_type = 0;
                }
                else if(type.equalsIgnoreCase("wireless_router"))
                {
                    resp.clear();
                    if(__callService(activity, "wireless/bss/show", /* params */ null, resp, -1) == 200)
                    {
                        json_respObj = new JSONObject(resp.bodyData);
                        JSONArray json_resultArray = json_respObj.getJSONArray("result");
                        int bandIndex = 0;
                        boolean b2g = false, b5g = false, b5g2 = false, b6g = false;
                        for(int i = 0; i < json_resultArray.length(); i++) {
                            JSONObject json_item = json_resultArray.getJSONObject(i);
                            String bss = json_item.getString("bss");
                            String ssid = json_item.getString("ssid");
                            // Only the first BSS of each band (".1") is mapped. Other entries get
                            // -1 and are skipped by the switch below.
                            switch(bss) {
                                case "2g.1":
                                    bandIndex = 0;
                                    break;
                                case "5g.1":
                                    bandIndex = 1;
                                    break;
                                case "5g2.1":
                                    bandIndex = 2;
                                    break;
                                case "6g.1":
                                    bandIndex = 3;
                                    break;
                                default:
                                    bandIndex = -1;
                                    break;
                            }

                            switch(bandIndex) {
                                case 0:
                                    activity.g.item.SSID_2GHz = ssid;
                                    b2g = true;
                                    break;
                                case 1:
                                    activity.g.item.SSID_5GHz = ssid;
                                    b5g = true;
                                    break;
                                case 2:
                                    activity.g.item.SSID_5GHz_2 = ssid;
                                    b5g2 = true;
                                    break;
                                case 3:
                                    activity.g.item.SSID_6GHz = ssid;
                                    b6g = true;
                                    break;
                            }
                        }

                        // Only 5 GHz gives 3. Otherwise the type starts at 1 and later checks
                        // override earlier ones: 2g plus 5g gives 2, any 5g2 gives 5, and any 6g
                        // gives 6. For example, 2g.1, 5g.1 and 6g.1 give 6, while 2g.1 alone gives
                        // 1.
                        if(b5g == true && (b2g == false && b5g2 == false && b6g == false))
                            activity.g.item.router_type = 3;
                        else {
                            activity.g.item.router_type = 1;
                            if(b5g == true) activity.g.item.router_type = 2;
                            if(b5g2 == true) activity.g.item.router_type = 5;
                            if(b6g == true) activity.g.item.router_type = 6;
                        }

                        WiFiManager.getServiceBssMac(activity);
                    }
                }
            } catch (Exception e) {
                returnCode = -1;
            }
        }

        // The product/info status is not used from here on. Wired routers report success directly,
        // and wireless types are confirmed only by the wireless/info step below; an unknown type
        // string leaves -1.
        returnCode = (activity.g.item.router_type == 0 ? 0 : -1);
        if(activity.g.item.router_type > 0)
        {
            if(__callService(activity, "wireless/info", /* params */ null, resp, -1) == 200)
            {
                try {
                    JSONObject json_respObj = new JSONObject(resp.bodyData);
                    if(json_respObj.isNull("result") == false)
                    {
                        JSONArray json_resultArray = json_respObj.getJSONArray("result");
                        // Each band's flag is true only when its mode list contains "11be". Bands
                        // other than 2g, 5g and 5g2 are ignored. setServiceWirelessSetting reads
                        // these flags to choose the auth mode.
                        for(int i = 0; i < json_resultArray.length(); i++) {
                            JSONObject json_item = json_resultArray.getJSONObject(i);
                            String band = json_item.getString("band");
                            JSONArray json_modeArray = json_item.getJSONArray("mode");
                            boolean current_11be = false;

                            for(int m = 0; m < json_modeArray.length(); m++)
                            {
                                String mode = json_modeArray.getString(m);
                                if(mode.equalsIgnoreCase("11be") == true)
                                {
                                    current_11be = true;
                                    break;
                                }
                            }

                            switch(band)
                            {
                                case "2g":
                                    activity.g.item.has11Be_mode_2g = current_11be;
                                    break;
                                case "5g":
                                    activity.g.item.has11Be_mode_5g = current_11be;
                                    break;
                                case "5g2":
                                    activity.g.item.has11Be_mode_5g2 = current_11be;
                                    break;
                            }
                        }
                        returnCode = 0;
                    }
                }catch(Exception e) {returnCode = -1;}
            }
        }
        return (returnCode == 0 ? activity.g.item.router_type : -1);
    }

    /**
     * Reads per-BSS MAC addresses and stores them for the first 2.4 GHz and 5 GHz BSS. 5g2 and 6g
     * entries are parsed but not stored. Returns 0 on success, -1 on a failed call or a missing
     * field.
     */
    static int getServiceBssMac(MainActivity activity)
    {
        int returnCode = -1;
        String method = "wireless/bss/info";

        serviceSessionUpdate(activity);

        ResponseData resp = new ResponseData();

        returnCode = __callService(activity, method, /* params */ null, resp, -1);

        if(returnCode == 200)
        {
            try {
                JSONObject json_respObj = new JSONObject(resp.bodyData);
                JSONArray json_resultArray = json_respObj.getJSONArray("result");
                for(int i = 0; i < json_resultArray.length(); i++)
                {
                    JSONObject json_item = json_resultArray.getJSONObject(i);
                    String bss = json_item.getString("bss");
                    String mac_addr = json_item.getString("mac");
                    int bandIndex = 0;

                    switch(bss) {
                        case "2g.1":
                            bandIndex = 0;
                            break;
                        case "5g.1":
                            bandIndex = 1;
                            break;
                        case "5g2.1":
                            bandIndex = 2;
                            break;
                        case "6g.1":
                            bandIndex = 3;
                            break;
                        default:
                            bandIndex = -1;
                            break;
                    }

                    switch(bandIndex) {
                        case 0:
                            activity.g.item.SSID_2GHz_MAC = mac_addr;
                            break;
                        case 1:
                            activity.g.item.SSID_5GHz_MAC = mac_addr;
                            break;
                    }
                }
                returnCode = 0;
            } catch (Exception e) {
                returnCode = -1;
            }
        }
        else
        {
            returnCode = -1;
        }
        return returnCode;
    }

    /**
     * Reads the router's LAN address and mask, then, only if that succeeded, the LAN DHCP server
     * state, stored as "on" or "off". Returns 0 when both steps succeed, the mapped service error
     * (such as 502 for an expired session), or -1.
     */
    static int getServiceNetInfo(MainActivity activity)
    {
        int returnCode = -1;
        String method = "network/interface/lan/info";

        // update session
        serviceSessionUpdate(activity);

        ResponseData resp = new ResponseData();
        returnCode = __callService(activity, method, /* params */null, resp, -1);
        if(returnCode == 200)
        {
            try {
                JSONObject json_respObj = new JSONObject(resp.bodyData);
                if(json_respObj.isNull("result") == false)
                {
                    JSONObject json_result = json_respObj.getJSONObject("result");
                    activity.g.iptime_ip = json_result.getString("ip");
                    activity.g.iptime_subnet = json_result.getString("mask");
                    returnCode = 0;
                }
                else {
                    returnCode = WiFiManager.getSerivceErrorCode(json_respObj);
                }
            }catch(Exception e) {returnCode = -1;}
        }
        else
        {
            returnCode = -1;
        }

        if(returnCode == 0)
        {
            resp.clear();
            method = "dhcpd/config/get";
            returnCode = -1;
            // The params value is the plain string "lan", sent as "params":"lan" in the JSON body,
            // not as an object.
            if(__callService(activity, method, /* params */"lan", resp, -1) == 200)
            {
                try {
                    JSONObject json_respObj = new JSONObject(resp.bodyData);
                    if(json_respObj.isNull("result") == false)
                    {
                        JSONObject json_result = json_respObj.getJSONObject("result");
                        boolean enable = json_result.getBoolean("enable");
                        activity.g.iptime_dhcp = enable ? "on" : "off";
                        returnCode = 0;
                    }
                    else {
                        returnCode = WiFiManager.getSerivceErrorCode(json_respObj);
                    }
                }catch(Exception e) {returnCode = -1;}
            }
        }
        return returnCode;
    }

    /**
     * Reports whether the first WAN port has a physical link: 1 for up, 0 for down, a mapped
     * service error, or -1.
     */
    static int getWanPortLink(MainActivity activity)
    {
        int returnCode = -1;
        String method = "network/interface/wan1/info";

        // update session
        serviceSessionUpdate(activity);

        ResponseData resp = new ResponseData();
        returnCode = __callService(activity, method, /* params */null, resp, -1);
        if(returnCode == 200)
        {
            try {
                JSONObject json_respObj = new JSONObject(resp.bodyData);
                if(json_respObj.isNull("result") == false)
                {
                    JSONObject json_result = json_respObj.getJSONObject("result");
                    returnCode = (json_result.getBoolean("link") == true ? 1 : 0);
                }
                else {
                    returnCode = WiFiManager.getSerivceErrorCode(json_respObj);
                }
            }catch(Exception e) {returnCode = -1;}
        }
        else
        {
            returnCode = -1;
        }
        return returnCode;
    }

    /**
     * Reports 1 only when WAN link is up, protocol_status equals "ok" ignoring case, and the WAN
     * IP string is not empty; otherwise 0, or an error code as in getWanPortLink.
     */
    static int getWanConnected(MainActivity activity)
    {
        int returnCode = -1;
        String method = "network/interface/wan1/info";

        // update session
        serviceSessionUpdate(activity);

        ResponseData resp = new ResponseData();
        returnCode = __callService(activity, method, /* params */null, resp, -1);
        if(returnCode == 200)
        {
            try {
                JSONObject json_respObj = new JSONObject(resp.bodyData);
                if(json_respObj.isNull("result") == false)
                {
                    JSONObject json_result = json_respObj.getJSONObject("result");
                    boolean link = json_result.getBoolean("link");
                    String protocol_status = json_result.getString("protocol_status");
                    String ip = json_result.getString("ip");
                    returnCode = (link == true && protocol_status.equalsIgnoreCase("ok") && !ip.isEmpty() ? 1 : 0);
                }
                else {
                    returnCode = WiFiManager.getSerivceErrorCode(json_respObj);
                }
            }catch(Exception e) {returnCode = -1;}
        }
        else
        {
            returnCode = -1;
        }
        return returnCode;
    }

    /**
     * Sets a static LAN address. The params take the form
     * {"commit":bCommit,"type":"static","static":{"ip":..,"mask":..,"gateway":..}}, and gateway is
     * left out when gw is null. Returns 0 when the reply has a result, the mapped service error
     * otherwise, or -1 when the call or parse fails.
     */
    static int serviceChangeIPAddress(MainActivity activity, String ipaddr, String mask, String gw, boolean bCommit)
    {
        int returnCode = -1;
        ResponseData resp = new ResponseData();
        String method = "network/interface/lan/config";

        serviceSessionUpdate(activity);
        try {
            JSONObject json_params = new JSONObject();
            json_params.put("commit", bCommit);
            json_params.put("type", "static");
            JSONObject json_static = new JSONObject();
            json_static.put("ip", ipaddr);
            json_static.put("mask", mask);
            if(gw != null) {
                json_static.put("gateway", gw);
            }
            json_params.put("static", json_static);
            returnCode = __callService(activity, method, json_params, resp, -1);
            if(returnCode != 200) return -1;

            JSONObject json_respObj = new JSONObject(resp.bodyData);
            returnCode = (!json_respObj.isNull("result")) ? 0 : WiFiManager.getSerivceErrorCode(json_respObj);
        } catch (Exception e) {
            returnCode = -1;
        }
        return returnCode;
    }

    /**
     * Switches off the LAN DHCP server with {"ntag":"lan","enable":false}. The return codes are
     * the same as in serviceChangeIPAddress.
     */
    static int stopServiceDhcpd(MainActivity activity)
    {
        int returnCode = -1;
        ResponseData resp = new ResponseData();
        String method = "dhcpd/config/set";


        serviceSessionUpdate(activity);
        try {
            JSONObject json_params = new JSONObject();
            json_params.put("ntag", "lan");
            json_params.put("enable", false);

            returnCode = __callService(activity, method, json_params, resp, -1);
            if(returnCode != 200) return -1;

            JSONObject json_respObj = new JSONObject(resp.bodyData);
            returnCode = (!json_respObj.isNull("result")) ? 0 : WiFiManager.getSerivceErrorCode(json_respObj);
        } catch (Exception e) {
            returnCode = -1;
        }
        return returnCode;
    }

    /**
     * Updates the LAN DHCP server so that it matches a new gateway and subnet, but only for the
     * parts the router reports as not set by hand: manual_range false means the address range is
     * recomputed, manual_mask false means the mask is replaced, and manual_gateway false means the
     * gateway is replaced. If reading the current config fails or throws, all flags stay false and
     * nothing is sent.
     */
    static void setServiceDhcpdRangeIfNotManual(MainActivity activity, String new_gateway, String subnet)
    {
        ResponseData resp = new ResponseData();
        String method = "dhcpd/config/get";
        boolean bRangeSet = false, bSubnetSet = false, bGatewaySet = false;
        int returnCode = 0;

        serviceSessionUpdate(activity);
        try {
            if(__callService(activity, method, /* params */"lan", resp, -1) != 200) return;

            JSONObject json_respObj = new JSONObject(resp.bodyData);
            if(json_respObj.isNull("result") == false)
            {
                JSONObject json_result = json_respObj.getJSONObject("result");
                bRangeSet = json_result.getBoolean("manual_range") == false ? true : false;
                bSubnetSet = json_result.getBoolean("manual_mask") == false ? true : false;
                bGatewaySet = json_result.getBoolean("manual_gateway") == false ? true : false;
            }
            else
            {
                return;
            }
        } catch (Exception e) {
        }

        // if("manual_range" is false) then set minimum address, maximum address
        // if("manual_mask" is false) then set mask address
        // if("manual_gateway" is false) then set gateway address

        if(bRangeSet == false && bSubnetSet == false && bGatewaySet == false) return;
        try {
            method = "dhcpd/config/set";
            JSONObject json_params = new JSONObject();
            json_params.put("ntag", "lan");

            if(bSubnetSet == true) json_params.put("mask", subnet);

            if(bGatewaySet == true) json_params.put("gateway", new_gateway);

            if(bRangeSet)
            {
                try
                {
                    String[] tokens_gw = new_gateway.split("\\.");
                    String[] tokens_sm = subnet.split("\\.");
                    int[] gwOctets = new int[4];
                    int[] maskOctets = new int[4];
                    int[] minOctets = new int[4];
                    int[] maxOctets = new int[4];

                    if(tokens_gw.length >= 4 && tokens_sm.length >= 4)
                    {
                        for(int i = 0; i < 4; i++)
                        {
                            gwOctets[i] = Integer.parseInt(tokens_gw[i]);
                            maskOctets[i] = Integer.parseInt(tokens_sm[i]);
                            minOctets[i] = (gwOctets[i] & maskOctets[i]);
                            maxOctets[i] = ((gwOctets[i] | ~maskOctets[i]) & 0xff);
                        }

                        // Skips the network and broadcast addresses, then moves whichever end
                        // equals the gateway so the gateway is not handed out. Gateway .1 gives a
                        // range from .2 to .254, and gateway .254 gives .1 to .253. Only the last
                        // octet is adjusted.
                        minOctets[3]++;
                        maxOctets[3]--;

                        if(gwOctets[3] == minOctets[3])
                            minOctets[3] = minOctets[3]+1;
                        else if(maxOctets[3] == gwOctets[3])
                            maxOctets[3] = maxOctets[3]-1;

                        String min_ip = String.format("%d.%d.%d.%d", minOctets[0], minOctets[1], minOctets[2], minOctets[3]);
                        String max_ip = String.format("%d.%d.%d.%d", maxOctets[0], maxOctets[1], maxOctets[2], maxOctets[3]);
                        json_params.put("min_ip", min_ip);
                        json_params.put("max_ip", max_ip);
                    }
                }
                catch(Exception e) {}
            }

            resp.clear();
            returnCode = __callService(activity, method, json_params, resp, -1);
            if(returnCode != 200) return;
        } catch (Exception e) {
        }
    }

    /**
     * Sets the SSID and password of one BSS without committing. band is 2, 5 or 6 for those bands
     * and 52 for the second 5 GHz radio; any other value sends an empty bss. A null password means
     * an open network. Returns 0 when the reply has a result, the mapped service error otherwise,
     * or -1.
     */
    static int setServiceWirelessSetting(MainActivity activity, int band, String ssid, String password)
    {
        int returnCode = -1;
        ResponseData resp = new ResponseData();
        String method = "wireless/bss/set";

        serviceSessionUpdate(activity);
        boolean bOpenNetwork = (password == null) ? true : false;
        password = (bOpenNetwork == true) ? "" : password;
        String authenc = "wpa2psk_aes", bss = "";
        // 6 GHz uses OWE when open and WPA3-SAE otherwise. Other bands with a password use
        // WPA2-PSK, or mixed WPA3/WPA2 when that band's 11be flag from getServiceRouterType is
        // set. For example, band 5 with a password and has11Be_mode_5g true sends bss "5g.1" with
        // "wpa3saewpa2psk_aes".
        if(band == 6)
        {
            authenc = (bOpenNetwork == true) ? "owe_aes" : "wpa3sae_aes";
        }
        else if(band == 2)
        {
            if(bOpenNetwork == false)
            {
                if(activity.g.item.has11Be_mode_2g == true) authenc = "wpa3saewpa2psk_aes";
            }
            else authenc = "open_none";
        }
        else if(band == 5)
        {
            if(bOpenNetwork == false)
            {
                if(activity.g.item.has11Be_mode_5g == true) authenc = "wpa3saewpa2psk_aes";
            }
            else authenc = "open_none";
        }
        else {
            // This branch covers 52 and any other unlisted band value, and uses the 5g2 11be flag.
            if(bOpenNetwork == false)
            {
                if(activity.g.item.has11Be_mode_5g2 == true) authenc = "wpa3saewpa2psk_aes";
            }
            else authenc = "open_none";
        }

        switch(band)
        {
            case 2:
                bss = "2g.1";
                break;
            case 5:
                bss = "5g.1";
                break;
            case 6:
                bss = "6g.1";
                break;
            case 52:
                bss = "5g2.1";
                break;
        }

        try {
            JSONObject json_params = new JSONObject();
            json_params.put("commit", false);
            json_params.put("bss", bss);
            json_params.put("ssid", ssid);
            json_params.put("authenc", authenc);
            json_params.put("password", password);
            returnCode = __callService(activity, method, json_params, resp, -1);
            if(returnCode != 200) return -1;

            JSONObject json_respObj = new JSONObject(resp.bodyData);
            returnCode = (json_respObj.isNull("result") == false) ? 0 : WiFiManager.getSerivceErrorCode(json_respObj);
        } catch (Exception e)
        {
            returnCode = -1;
        }
        return returnCode;
    }

    /**
     * Keeps the service session alive before a request. An active session gets session/update to
     * extend it. An expired one (502) is logged in again for types 2 and 5 only. Any other result
     * does nothing. The return value is the session check result, not the outcome of the re-login,
     * so a renewed session still returns 502.
     */
    static int serviceSessionUpdate(MainActivity activity)
    {
        int session_code = WiFiManager.checkSessionActive(activity);

        if(session_code != 0)
        {
            if(session_code == 502)
            {
                if(activity.g.loginType == 2 || activity.g.loginType == 5)
                {
                    WiFiManager.loginServiceCgi(activity);
                }
            }
        }
        else {
            String method = "session/update";
            ResponseData resp = new ResponseData();
            __callService(activity, method, /* params */null, resp, -1);
        }
        return session_code;
    }

    /**
     * Maps the code in a service error object to a local status: the session-expired code becomes
     * 502, -31996 becomes -101, and any other code, a missing error object, or a parse failure
     * gives -1.
     */
    static int getSerivceErrorCode(JSONObject json_respObj) {
        int errorCode = -1;
        try {
            if (json_respObj.isNull("error") == false) {
                JSONObject error = json_respObj.getJSONObject("error");
                int error_code = error.getInt("code");
                switch (error_code) {
                    case -31998: // session expired
                        errorCode = 502;
                        break;
                    case -31996:
                        errorCode = -101;
                        break;
                }
            }
        } catch(Exception e) { errorCode = -1; }
        return errorCode;
    }
}
