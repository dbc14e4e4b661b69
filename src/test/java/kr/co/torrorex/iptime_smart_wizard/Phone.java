package kr.co.torrorex.iptime_smart_wizard;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import router.RouterStandIn;

/**
 * The phone's side, the host's part that Robolectric's shadows play: location permissions, Wi-Fi and location on,
 * DHCP info whose gateway is this machine, scan results that list the router's networks, the connected network's
 * BSSID, and the answer to the app's network requests (onAvailable for a network in the air, else onUnavailable).
 */
class Phone {
    /** The router's address: this machine (another loopback address keeps parallel runs apart). */
    static final String HOST = System.getProperty("router.host", "127.0.0.1");
    static final String[] FREQ_BSS = {"2g.1", "5g.1", "5g2.1", "6g.1"};
    static final int[] FREQ_MHZ = {2412, 5180, 5745, 5955};

    final Application app = RuntimeEnvironment.getApplication();
    final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    final RouterStandIn router;
    /** Networks other than the router's that the scan lists (the app drops them by their BSSID). */
    final List<ScanResult> others = new ArrayList<>();
    /** When false, no network answers a connection request (the router is out of reach). */
    boolean inReach = true;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    private ConnectivityManager.NetworkCallback answered;

    Phone(RouterStandIn router) {
        this.router = router;
        WiFiManager.callback = null;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        DhcpInfo dhcp = new DhcpInfo();
        String[] host = HOST.split("\\.");
        dhcp.gateway = Integer.parseInt(host[0]) | Integer.parseInt(host[1]) << 8 | Integer.parseInt(host[2]) << 16 | Integer.parseInt(host[3]) << 24;
        dhcp.ipAddress = dhcp.gateway + (100 << 24);
        dhcp.netmask = 0x00FFFFFF;
        dhcp.dns1 = dhcp.gateway;
        shadowOf(wifi).setDhcpInfo(dhcp);
        if (router != null) router.onRestart = () -> joined("", null); // its Wi-Fi drops with it
        others.add(ShadowScanResult.newInstance("neighbour", "12:34:56:78:9a:bc", "[WPA2-PSK-CCMP][ESS]", -50, 2437));
        scan();
        internet(false);
    }

    /** Scan results: the router's networks as it holds them now, then the others. */
    void scan() {
        List<ScanResult> air = new ArrayList<>();
        if (router != null && !router.factoryReset) {
            for (int i = 0; i < FREQ_BSS.length; i++) {
                String bss = FREQ_BSS[i];
                if (!router.bands.contains(bss)) continue;
                String caps = router.password.get(bss).isEmpty() ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]";
                air.add(ShadowScanResult.newInstance(router.ssid.get(bss), router.mac.get(bss), caps, -40, FREQ_MHZ[i]));
            }
        }
        air.addAll(others);
        shadowOf(wifi).setScanResults(air);
    }

    /** Whether internet names resolve (the JVM reads target/hosts, see pom.xml). */
    static void internet(boolean up) {
        // java.security's 10-s cache of failed look-ups overrides -Dsun.net.inetaddr.negative.ttl
        java.security.Security.setProperty("networkaddress.cache.negative.ttl", "0");
        try {
            Files.writeString(new File("target/hosts").toPath(), up ? "127.0.0.1 www.iptime.com www.naver.com www.google.com\n" : "");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The phone is now on the network with this BSSID (null: on none). */
    void joined(String ssid, String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Launches MainActivity as the launcher would, and lets the two-second intro pass. */
    MainActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    /** From the start to the router list (page 12) after its scan. */
    WiFiListFragment toRouterList() {
        launch();
        for (int i = 0; i < 3; i++) click(R.id.nextBtn);
        return waitFor(WiFiListFragment.class, 60);
    }

    /** Selects the list row of this network (the setup row: WizardData.WL_IPTIME_HELPER_SSID) and presses next. */
    void choose(String ssid) {
        ListView list = activity.findViewById(R.id.scanListview);
        for (int i = 0; i < activity.g.mScanList.size(); i++) {
            if (activity.g.mScanList.get(i).SSID.equals(ssid)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                click(R.id.nextBtn);
                return;
            }
        }
        throw new AssertionError(ssid + " is not listed");
    }

    /** Answers the app's pending network request as the system would. */
    void answerNetworkRequest() {
        ConnectivityManager.NetworkCallback cb = WiFiManager.callback;
        if (cb == null || cb == answered || !shadowOf(cm).getNetworkCallbacks().contains(cb)) return;
        answered = cb;
        WifiNetworkSpecifier spec = (WifiNetworkSpecifier) WiFiManager.request.getNetworkSpecifier();
        String ssid = spec.ssidPatternMatcher.getPath();
        String key = spec.wifiConfiguration.preSharedKey;
        String bssid = null;
        if (inReach && router != null) {
            if (router.factoryReset && ssid.equals(WizardData.WL_IPTIME_HELPER_SSID)) bssid = router.mac.get("2g.1");
            for (String bss : router.bands) {
                String pw = router.password.get(bss);
                if (!router.factoryReset && router.ssid.get(bss).equals(ssid) && (pw.isEmpty() ? key == null : ("\"" + pw + "\"").equals(key)))
                    bssid = router.mac.get(bss);
            }
        }
        if (bssid == null) {
            cb.onUnavailable();
        } else {
            joined("\"" + ssid + "\"", bssid);
            cb.onAvailable(ShadowNetwork.newInstance(1));
        }
    }

    /** Runs the main looper and answers network requests until the condition holds. */
    void waitUntil(BooleanSupplier condition, int seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            answerNetworkRequest();
            try { Thread.sleep(100); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        throw new AssertionError("timed out on " + activity.currentFragment + ": " + activity.title.getText() + " / " + activity.message.getText());
    }

    /** Waits until the page is current and shows itself (no waiting or error screen over it). */
    <T extends PageFragment> T waitFor(Class<T> page, int seconds) {
        waitUntil(() -> page.isInstance(activity.currentFragment) && activity.currentFragment.isResumed() && !activity.isCommonUIMode, seconds);
        return page.cast(activity.currentFragment);
    }

    /** Presses next and waits for the page. */
    <T extends PageFragment> T next(Class<T> page, int seconds) {
        click(R.id.nextBtn);
        return waitFor(page, seconds);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a view of the current page. */
    void tap(int id) {
        activity.currentFragment.requireView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into a field of the current page. */
    void enter(int id, String text) {
        ((TextView) activity.currentFragment.requireView().findViewById(id)).setText(text);
    }

    /** The popup's message while it shows, else null. */
    String popup() {
        boolean shown = activity.findViewById(R.id.popupLayout).getVisibility() == View.VISIBLE;
        return shown ? ((TextView) activity.findViewById(R.id.popup_message)).getText().toString() : null;
    }

    /** Text of a view of the current page. */
    String text(int id) {
        return ((TextView) activity.currentFragment.requireView().findViewById(id)).getText().toString();
    }

    /** Presses next, waits for the popup it gets, closes it and returns its message. */
    String nextPopup() {
        click(R.id.nextBtn);
        waitUntil(() -> popup() != null && !activity.isCommonUIMode, 60);
        String message = popup();
        click(R.id.first_btn);
        return message;
    }

    /** Writes the window as the phone shows it to target/screens/<name>.png. */
    void screenshot(String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
