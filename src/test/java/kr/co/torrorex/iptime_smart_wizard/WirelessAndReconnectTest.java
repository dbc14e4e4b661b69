/*
 * Carries the app past login to the wireless pages and checks what each band's settings do to the
 * router. It then cuts the phone's Wi-Fi link to test how the app reconnects. toWirelessPage sets
 * a custom admin and makes internet names resolve before launch, so the login page and the
 * internet result come up. apply() checks that the router's last logged call was a reload.
 * dropLinkOnNetworkPage leaves the phone out of reach on the neighbour's network, and the two
 * reconnect tests watch WiFiManager.callback change as the app retries.
 */
package kr.co.torrorex.iptime_smart_wizard;

import static org.junit.Assert.*;

import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import router.RouterStandIn;

/** Wireless SSID/password per band (15, 16, 17), reconnect after the Wi-Fi link drops. */
@RunWith(RobolectricTestRunner.class)
public class WirelessAndReconnectTest {
    final RouterStandIn router = new RouterStandIn().start(Phone.HOST, 80);
    /**
     * Declared after router so that the Phone hooks onRestart onto a router that already exists.
     */
    final Phone phone = new Phone(router);

    @After
    public void stop() {
        router.stop();
    }

    private String title() {
        return phone.activity.title.getText().toString();
    }

    /** A router whose admin was set, from the start through login (14), 13 and the internet result (32) to page 15. */
    private void toWirelessPage(String ssid) {
        router.adminId = "boss";
        router.adminPw = "s3cret!";
        // Writes the three internet names into target/hosts, which the constructor had emptied.
        Phone.internet(true);
        phone.toRouterList();
        phone.choose(ssid);
        phone.waitFor(LoginFragment.class, 60);
        phone.enter(R.id.usrid, "boss");
        phone.enter(R.id.usrpw, "s3cret!");
        phone.click(R.id.nextBtn);
        phone.waitFor(NetInfoFragment.class, 20);
        phone.click(R.id.nextBtn);
        phone.waitFor(InternetConnectionResult.class, 30);
        phone.click(R.id.nextBtn);
        phone.waitFor(WirelessSetting.class, 5);
        assertEquals(router.modelName, phone.text(R.id.model_name));
    }

    /** Presses next on page 16 and waits for 17 (the app waits 10 s after applying). */
    private void apply() {
        phone.click(R.id.nextBtn);
        phone.waitFor(WIFISettingResultFragment.class, 40);
        List<String> log = router.log;
        // The reload must be the router's last logged call, coming after the settings it applies.
        assertEquals("wireless/reload", log.get(log.size() - 1));
    }

    @Test
    public void dualBandSettingsAreAppliedPerBand() {
        toWirelessPage("router_2g");
        assertEquals("2.4GHz 무선 네트워크 설정", title());
        assertEquals("router_2g", phone.text(R.id.ssid));
        phone.enter(R.id.ssid, "home");
        phone.enter(R.id.key, "password24");
        phone.click(R.id.nextBtn);
        phone.waitFor(WirelessSetting.class, 5);
        assertEquals("5GHz 무선 네트워크 설정", title());
        // The 5 GHz name follows the new 2.4 GHz name, with _5G added.
        assertEquals("home_5G", phone.text(R.id.ssid));
        // Ticking check_layout leaves 5 GHz without a key. This shows as 암호 없음 and reaches the
        // router as open_none with an empty password.
        phone.tap(R.id.check_layout);
        phone.click(R.id.nextBtn);
        phone.waitFor(WiFiConfirmFragment.class, 5);
        String[] shown = {"home", "password24", "home_5G", "암호 없음"};
        int[] ids = {R.id.ssid, R.id.key, R.id.ssid_5, R.id.key_5};
        for (int i = 0; i < ids.length; i++) assertEquals(shown[i], phone.text(ids[i]));
        apply();
        // The result page repeats the confirmed values.
        for (int i = 0; i < ids.length; i++) assertEquals(shown[i], phone.text(ids[i]));
        assertEquals("home", router.ssid.get("2g.1"));
        assertEquals("wpa2psk_aes", router.authenc.get("2g.1"));
        assertEquals("password24", router.password.get("2g.1"));
        assertEquals("home_5G", router.ssid.get("5g.1"));
        assertEquals("open_none", router.authenc.get("5g.1"));
        assertEquals("", router.password.get("5g.1"));
    }

    @Test
    public void fiveGhzOnlyRouterIsAskedAndSetAs5GHz() {
        // Only the 5g.1 band is kept, and the air is rescanned because the constructor scanned
        // with the default bands.
        router.bands = List.of("5g.1");
        phone.scan();
        toWirelessPage("router_5g");
        assertEquals("5GHz 무선 네트워크 설정", title());
        assertEquals("router_5g", phone.text(R.id.ssid));
        phone.enter(R.id.ssid, "home5");
        phone.enter(R.id.key, "password55");
        phone.click(R.id.nextBtn);
        phone.waitFor(WiFiConfirmFragment.class, 5);
        assertEquals("home5", phone.text(R.id.ssid_5));
        assertEquals("password55", phone.text(R.id.key_5));
        router.failing.add("wireless/reload"); // a failed reload is an error, not success
        phone.click(R.id.nextBtn);
        // The error screen is ready once next is enabled. After its next is pressed and the
        // failure is cleared, apply() presses next again and expects the result page.
        phone.waitUntil(() -> phone.activity.isCommonUIMode && phone.activity.nextBtn.isEnabled(), 10);
        assertEquals(phone.activity.getString(R.string.common_err_title), title());
        phone.click(R.id.nextBtn);
        router.failing.clear();
        apply();
        assertEquals("home5", router.ssid.get("5g.1"));
        assertEquals("wpa2psk_aes", router.authenc.get("5g.1"));
        assertEquals("password55", router.password.get("5g.1"));
    }

    @Test
    public void wirelessPageRefusesBadSsidAndKey() {
        toWirelessPage("router_2g");
        // The name case is 11 Hangul syllables at 3 each, which makes 33, over 32. The keys are 7
        // and 64 characters, outside 8 to 63. Eight Hangul characters pass the length check but
        // not the character rule.
        String[][] refused = {
                {"", "password24", "네트워크 이름을 입력하세요."},
                {"가나다라마바사아자차카", "password24", "무선 네트워크 이름 길이가 32자를 초과하였습니다. 한글의 경우 한 글자당 3자로 계산됩니다."},
                {"home", "passwor", "네트워크 암호는 8 ~ 63자의 영문/숫자/기호로 입력합니다."},
                {"home", "p".repeat(64), "네트워크 암호는 8 ~ 63자의 영문/숫자/기호로 입력합니다."},
                {"home", "비밀번호비밀번호", "네트워크 암호는 영문/숫자/기호로 입력합니다."}};
        for (String[] r : refused) {
            phone.enter(R.id.ssid, r[0]);
            phone.enter(R.id.key, r[1]);
            phone.click(R.id.nextBtn);
            assertEquals(View.VISIBLE, phone.activity.findViewById(R.id.popupLayout).getVisibility());
            assertEquals(r[2], ((TextView) phone.activity.findViewById(R.id.popup_message)).getText().toString());
            phone.click(R.id.first_btn);
            assertEquals("2.4GHz 무선 네트워크 설정", title());
        }
        // None of the refused entries reached the router.
        assertFalse(router.log.contains("wireless/bss/set"));
    }

    /**
     * Set by dropLinkOnNetworkPage and read by the reconnect tests that follow it.
     */
    private String pageTitle;
    private ConnectivityManager.NetworkCallback before;
    private long dropped;

    /** A router with the default admin, from the start to page 13; the phone leaves its network and next is pressed. */
    private void dropLinkOnNetworkPage() {
        phone.toRouterList();
        phone.choose("router_2g");
        phone.waitFor(NetInfoFragment.class, 60);
        pageTitle = title();
        // The current request callback, kept so the tests can spot a new request by identity.
        before = WiFiManager.callback;
        phone.inReach = false;
        // Out of reach and on the neighbour's BSSID, every reconnect request gets onUnavailable.
        phone.joined("\"neighbour\"", "12:34:56:78:9a:bc");
        dropped = System.currentTimeMillis();
        phone.click(R.id.nextBtn);
        assertEquals("WiFi 재접속", title());
        assertTrue(phone.activity.isCommonUIMode);
        assertFalse(phone.activity.nextBtn.isEnabled() || phone.activity.prevBtn.isEnabled());
    }

    @Test
    public void reconnectRetriesAndPageCarriesOn() {
        dropLinkOnNetworkPage();
        // Two new callbacks in turn show that the app issues a fresh request after each failure;
        // answerNetworkRequest answers each callback only once.
        phone.waitUntil(() -> WiFiManager.callback != before, 10);
        ConnectivityManager.NetworkCallback failed = WiFiManager.callback;
        phone.waitUntil(() -> WiFiManager.callback != failed, 10);
        // Back in reach, the next request joins router_2g, and the page under the overlay returns
        // unchanged.
        phone.inReach = true;
        phone.waitUntil(() -> !phone.activity.isCommonUIMode, 30);
        assertEquals(pageTitle, title());
        assertTrue(phone.activity.nextBtn.isEnabled() && phone.activity.prevBtn.isEnabled());
        assertEquals(router.mac.get("2g.1"), phone.wifi.getConnectionInfo().getBSSID());
        phone.click(R.id.nextBtn);
        phone.waitFor(AdminAccountSetting.class, 10);
    }

    @Test
    public void reconnectGivesUpAfterTwoMinutes() {
        dropLinkOnNetworkPage();
        // The 150-s wait outlasts two minutes, and the time since the drop must exceed 120 000 ms.
        phone.waitUntil(() -> title().equals("재접속 실패"), 150);
        assertTrue(System.currentTimeMillis() - dropped > 120_000);
        assertEquals("무선 재접속에 실패하여 더 이상 진행할 수 없습니다.\n공유기의 상태를 확인 후 설치도우미를 다시 실행하여 주시기 바랍니다.",
                phone.activity.message.getText().toString());
        assertFalse(phone.activity.nextBtn.isEnabled() || phone.activity.prevBtn.isEnabled());
        // The page beneath the failure screen stays the network-info page.
        assertTrue(phone.activity.currentFragment instanceof NetInfoFragment);
    }
}
