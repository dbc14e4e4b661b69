/*
 * Drives the router list (WiFiListFragment) and the connection that follows it. A RouterStandIn
 * answers on Phone.HOST port 80, and a Phone plays the system's Wi-Fi side. Each test sets the
 * router's fields before building the Phone, whose constructor scans once, and calls scan() again
 * whenever the air should change. Because waitUntil answers the app's pending network request on
 * every pass, each wait both moves the app forward and decides whether it joins a network. The
 * helpers read list rows, texts, drawable resource ids and visibilities, and stop() shuts the
 * router after each test.
 */
package kr.co.torrorex.iptime_smart_wizard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;

import router.RouterStandIn;

/** Scan for routers (page 12), connect to the chosen one and probe it (12 → 18 → 42 / 13 / 34 / 35). */
@RunWith(RobolectricTestRunner.class)
public class ScanConnectTest {
    /**
     * Started as a field, so each test instance gets its own running router before its Phone is
     * built.
     */
    final RouterStandIn router = new RouterStandIn().start(Phone.HOST, 80);
    Phone phone;

    @After
    public void stop() {
        router.stop();
    }

    private View row(int i) {
        ListView list = phone.activity.findViewById(R.id.scanListview);
        // Builds a fresh row view for index i from the list's adapter, so a row can be checked
        // without touching the on-screen children.
        return list.getAdapter().getView(i, null, list);
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private int image(View v, int id) {
        // Robolectric's shadow records which resource a drawable was created from, so rows are
        // compared by that id.
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int visibility(int id) {
        return phone.activity.findViewById(id).getVisibility();
    }

    /** Presses the footer's extra button ("재검색") and waits for the new list. */
    private void rescan() {
        // The shadow's scan results are refreshed before the click; otherwise the app would read
        // the list set before the router was changed.
        phone.scan();
        phone.click(R.id.common_extra_layout);
        phone.waitFor(WiFiListFragment.class, 30);
    }

    /** Waits for the waiting/error screen showing this text. */
    private void overlay(String part) {
        // Fails with waitUntil's AssertionError if the screen with this text and an enabled next
        // button doesn't appear within 30 s.
        phone.waitUntil(() -> phone.activity.isCommonUIMode && phone.activity.nextBtn.isEnabled()
                && phone.activity.message.getText().toString().contains(part), 30);
    }


    @Test
    public void scanListsSetupRouterFirstThenVendorNetworksAndRescans() {
        // Set before the Phone exists, because its constructor scans, and a factory-reset router
        // puts none of its own networks in the air.
        router.factoryReset = true;
        phone = new Phone(router);
        // others already holds the neighbour at index 0, so office lands at index 1; the app keeps
        // office and drops the neighbour.
        phone.others.add(ShadowScanResult.newInstance("office", "88:36:6c:11:22:33", "[WPA2-PSK-CCMP][ESS]", -60, 5180));
        phone.scan();
        phone.toRouterList();
        assertEquals(2, phone.activity.g.mScanList.size()); // the neighbour's network is dropped
        View setup = row(0), office = row(1);
        assertEquals("설치가 필요함", text(setup, R.id.listtext));
        assertEquals("iptime_setup (SR-100)", text(setup, R.id.AuthText));
        assertEquals(R.mipmap.wireless_router_new, image(setup, R.id.listimg));
        assertEquals(R.drawable.signal01, image(setup, R.id.img_signal));
        assertEquals("설치됨", text(office, R.id.listtext));
        assertEquals("office", text(office, R.id.AuthText));
        assertEquals(R.mipmap.wireless_router_auth, image(office, R.id.listimg));
        assertEquals(View.GONE, visibility(R.id.setup_ssid_layout));
        // Pressing next with no row chosen gives this popup, which nextPopup closes.
        assertEquals("연결할 ipTIME을 선택하세요.", phone.nextPopup());

        router.factoryReset = false;
        rescan();
        assertEquals("router_2g", text(row(0), R.id.AuthText));
        assertEquals(R.mipmap.wireless_router, image(row(0), R.id.listimg));
        assertEquals(3, phone.activity.g.mScanList.size());
        assertEquals(View.VISIBLE, visibility(R.id.setup_ssid_layout));

        router.bands.clear();
        // Removes office (index 1), leaving only the neighbour, which the app drops; with no bands
        // either, the list is empty.
        phone.others.remove(1);
        rescan();
        assertEquals(View.VISIBLE, visibility(R.id.no_router_found));
        assertEquals(View.GONE, visibility(R.id.scanListview));
        assertFalse(phone.activity.nextBtn.isEnabled());
    }

    @Test
    public void factoryResetRouterGoesToNoticeThenShowsItsNetwork() {
        router.factoryReset = true;
        router.lanIp = "192.168.5.1";
        router.dhcpEnable = false;
        phone = new Phone(router);
        phone.toRouterList();
        // While the router is factory-reset, answerNetworkRequest joins the 2g.1 BSSID for the
        // helper SSID, so this request succeeds.
        phone.choose(WizardData.WL_IPTIME_HELPER_SSID);
        phone.waitFor(ConnectedSetupSSIDFragment.class, 30);
        phone.click(R.id.nextBtn);
        phone.waitFor(NetInfoFragment.class, 10);
        assertEquals("SR-100", phone.text(R.id.iptime_model));
        // The lanIp and dhcpEnable values set above come back as the page's IP and DHCP state.
        assertEquals("192.168.5.1", phone.text(R.id.iptime_IP));
        assertEquals("255.255.255.0", phone.text(R.id.iptime_subnet));
        assertEquals("OFF", phone.text(R.id.iptime_dhcponoff));
        assertEquals("iptime,iptime5G", phone.text(R.id.wireless_network)); // setup mode shows the defaults
        assertEquals(7, phone.activity.g.loginType);
    }

    @Test
    public void securedNetworkAsksKeyThenLogsInWithDefaultAdmin() {
        // A key on 2g.1 makes scan() list that network as WPA2, and answerNetworkRequest then
        // joins only when the request carries the key in quotes.
        router.password.put("2g.1", "secret123");
        phone = new Phone(router);
        phone.toRouterList();
        phone.choose("router_2g");
        phone.waitFor(Wireless_auth_Fragment.class, 10);
        assertEquals("router_2g", phone.text(R.id.network_name));
        assertEquals("네트워크 암호를 입력하세요.", phone.nextPopup());
        phone.enter(R.id.network_key, "short");
        assertEquals("네트워크 암호를 8 ~ 63자리로 입력하세요.", phone.nextPopup());

        // wrongkey1 passes the 8-character check but fails the quoted-key match, so the request
        // gets onUnavailable and the failure screen shows.
        phone.enter(R.id.network_key, "wrongkey1");
        phone.click(R.id.nextBtn);
        overlay("무선 네트워크 연결에 실패");
        assertEquals("연결 실패", phone.activity.title.getText().toString());
        phone.click(R.id.nextBtn);
        phone.waitFor(Wireless_auth_Fragment.class, 5);

        phone.enter(R.id.network_key, "secret123");
        phone.click(R.id.nextBtn);
        phone.waitFor(NetInfoFragment.class, 30);
        assertEquals(5, phone.activity.g.loginType);
        assertEquals("router_2g,router_5g", phone.text(R.id.wireless_network));
        assertEquals("192.168.0.1", phone.text(R.id.iptime_IP));
        // The cookie, stripped of its efm_session_id= prefix, must be a session the router issued.
        assertTrue(router.sessions.contains(phone.activity.g.cookie.substring("efm_session_id=".length())));
    }

    @Test
    public void oldFirmwareAndPhoneBehindAnotherRouterGetNotices() {
        router.oldFirmware = true;
        router.adminPw = "secret1";
        phone = new Phone(router);
        phone.toRouterList();
        phone.choose("router_2g");
        phone.waitFor(Noti_Low_Firm_Version.class, 30);
        // The firmware check shows up in the router's log as a GET of /version.
        assertTrue(router.log.contains("GET /version"));
        phone.click(R.id.nextBtn);
        phone.waitFor(WiFiListFragment.class, 10);

        router.oldFirmware = false;
        router.phoneOnSameAp = false;
        // With phoneOnSameAp off, the app asks the router about the phone's MAC, and the logged
        // query carries this value unchanged.
        phone.activity.g.device_MAC_Address = "02:00:00:00:00:aa";
        phone.choose("router_2g");
        phone.waitFor(Noti_Intro_Stage.class, 30);
        assertTrue(router.log.contains("GET /info/show.cgi?query=check_wlmac&mac=02:00:00:00:00:aa"));
        phone.click(R.id.nextBtn);
        phone.waitFor(WiFiListFragment.class, 10);
    }

    @Test
    public void failedConnectionsShowFailureScreensAndSetupRetryCycle() {
        router.factoryReset = true;
        phone = new Phone(router);
        phone.others.add(ShadowScanResult.newInstance("office", "00:08:9f:11:22:33", "[ESS]", -60, 2437));
        phone.scan();
        phone.toRouterList();
        // Out of reach and on no network, every request gets onUnavailable, so both the open
        // office network and the setup network fail.
        phone.inReach = false;
        phone.joined("", null);

        phone.choose("office");
        overlay("무선 네트워크 연결에 실패");
        phone.click(R.id.nextBtn);
        phone.waitFor(WiFiListFragment.class, 5);

        phone.choose(WizardData.WL_IPTIME_HELPER_SSID);
        // The setup failure screen steps through these five messages in order, one per press of
        // next, then starts over at the first.
        String[] steps = {"다시 접속 합니다", "전원을 껐다 켠 후", "전원을 끄신 후", "초기화 후", "리셋 버튼"};
        for (String step : steps) {
            overlay(step);
            assertEquals("ipTIME 접속 실패", phone.activity.title.getText().toString());
            phone.click(R.id.nextBtn);
        }
        overlay("다시 접속 합니다");
        assertEquals(View.VISIBLE, visibility(R.id.check_layout));
        // Ticking check_layout before pressing next leaves the retry cycle and returns to the
        // router list.
        phone.click(R.id.check_layout);
        phone.click(R.id.nextBtn);
        phone.waitFor(WiFiListFragment.class, 5);
    }
}
