/*
 * Robolectric tests of the network check and internet setup pages, driven against RouterStandIn.
 * The router's fields (factoryReset, wanType, wanYields, wanLink, failing, neighbours,
 * lanDhcpServer) choose the branch each page takes, so tests set them before walking. The static
 * helpers toNetInfo, toNetInfoInstalled, toWanPort and choose walk to shared starting pages and
 * are also called from LanAndHubTest, so a change to them affects both classes. Each test asserts
 * the page reached, the texts shown and what the router stored.
 */
package kr.co.torrorex.iptime_smart_wizard;

import static org.junit.Assert.*;

import android.view.View;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import router.RouterStandIn;

/** Network check (13), internet result (32), internet setup: automatic, PPPoE, static (19 … 29). */
@RunWith(RobolectricTestRunner.class)
public class InternetTest {
    final RouterStandIn router = new RouterStandIn().start(Phone.HOST, 80);
    final Phone phone = new Phone(router);

    @After
    public void stop() {
        router.stop();
        // Phone.internet is set on the class, not the instance, so it is switched back off after
        // every test; otherwise the next test would start with internet.
        Phone.internet(false);
    }

    private String desc() {
        // Reads the activity's title description, which several pages use to report their outcome.
        return phone.activity.titleDesc.getText().toString();
    }

    /** From the start to page 13 on the factory-reset router, over its setup network. */
    static void toNetInfo(Phone phone) {
        // Sets factoryReset on the router before scanning and choosing
        // WizardData.WL_IPTIME_HELPER_SSID; next then leads from ConnectedSetupSSIDFragment to
        // NetInfoFragment.
        phone.router.factoryReset = true;
        phone.scan();
        phone.toRouterList();
        phone.choose(WizardData.WL_IPTIME_HELPER_SSID);
        phone.waitFor(ConnectedSetupSSIDFragment.class, 60);
        phone.next(NetInfoFragment.class, 5);
    }

    /** From the start to page 13 on an installed router whose admin password was changed (login on 14). */
    static void toNetInfoInstalled(Phone phone) {
        // A non-default admin password makes the installed router ask for a login. With the
        // default admin it goes straight to NetInfoFragment, as
        // installedRouterWithDefaultAdminGoesToAccountSetup shows.
        phone.router.adminPw = "secret1";
        phone.toRouterList();
        phone.choose(phone.router.ssid.get("2g.1"));
        phone.waitFor(LoginFragment.class, 60);
        phone.enter(R.id.usrid, "admin");
        phone.enter(R.id.usrpw, "secret1");
        phone.next(NetInfoFragment.class, 10);
    }

    /** Factory-reset router: from the start over 13 and 19 (router mode) to 20, then 22 (its WAN check done). */
    static void toWanPort(Phone phone) {
        toNetInfo(phone);
        phone.next(ConnectionTypeFragment.class, 10);
        // wan_check picks router mode on ConnectionTypeFragment. WanPortFragment gets the longer
        // limit of 15 because it runs its WAN check before the helper returns.
        phone.tap(R.id.wan_check);
        phone.next(ConnectionWanFragment.class, 5);
        phone.next(WanPortFragment.class, 15);
    }

    /** 22 → 23, automatic setup ticked; or manual setup → 26. */
    static void choose(Phone phone, boolean automatic) {
        phone.next(InternetSettingTypeFragment.class, 5);
        // Automatic setup stays on InternetSettingTypeFragment with the tick set, so the caller's
        // next starts the detection. Manual setup moves on to InternetSettingManual.
        phone.tap(automatic ? R.id.auto_check : R.id.manual_check);
        if (!automatic) phone.next(InternetSettingManual.class, 5);
    }

    @Test
    public void networkCheckOnFactoryResetRouter() {
        toNetInfo(phone);
        assertEquals("SR-100", phone.text(R.id.iptime_model));
        assertEquals("192.168.0.1", phone.text(R.id.iptime_IP));
        assertEquals("ON", phone.text(R.id.iptime_dhcponoff));
        phone.next(ConnectionTypeFragment.class, 10);
        phone.click(R.id.prevBtn);
        phone.waitFor(NetInfoFragment.class, 5);
        // Listing the router's own LAN IP as a neighbour creates an address conflict, so next
        // leads to ChangeIPAddress instead of ConnectionTypeFragment.
        router.neighbours.add(router.lanIp);
        phone.next(ChangeIPAddress.class, 10);
        phone.click(R.id.prevBtn);
        phone.waitFor(NetInfoFragment.class, 5);
        router.lanDhcpServer = true; // another DHCP server comes before the conflict
        phone.next(Noti_setting_to_lan_mode.class, 10);
    }

    @Test
    public void installedRouterWithDefaultAdminGoesToAccountSetup() {
        phone.toRouterList();
        phone.choose(router.ssid.get("2g.1"));
        phone.waitFor(NetInfoFragment.class, 60);
        // With the default admin the message ends on the account-setup step, and next goes to
        // AdminAccountSetting.
        assertTrue(phone.text(R.id.message).endsWith("관리자 계정을 설정합니다."));
        phone.next(AdminAccountSetting.class, 10);
    }

    @Test
    public void installedRouterWithInternetOffersExit() {
        Phone.internet(true);
        toNetInfoInstalled(phone);
        assertTrue(phone.text(R.id.message).endsWith("인터넷 연결 상태를 확인합니다."));
        phone.next(InternetConnectionResult.class, 20);
        assertEquals("인터넷 연결 성공", phone.activity.title.getText().toString());
        assertEquals(View.VISIBLE, phone.activity.findViewById(R.id.success_layout).getVisibility());
        // Tapping exit_layout before next makes the activity finish instead of moving on.
        phone.tap(R.id.exit_layout);
        phone.click(R.id.nextBtn);
        assertTrue(phone.activity.isFinishing());
    }

    @Test
    public void installedRouterWithoutInternetOffersWirelessSetup() {
        toNetInfoInstalled(phone);
        phone.next(InternetConnectionResult.class, 20);
        assertEquals("인터넷 연결 실패", phone.activity.title.getText().toString());
        assertTrue(desc().endsWith("인터넷을 사용할 수 없음"));
        phone.tap(R.id.check_layout);
        phone.next(WirelessSetting.class, 10);
    }

    @Test
    public void automaticSetupGetsTheWanAddress() {
        // wanType starts as static, so finding dhcp afterwards shows that automatic setup wrote
        // it.
        router.wanType = "static";
        Phone.internet(true);
        toWanPort(phone);
        choose(phone, true);
        phone.next(InternetSettingSucFragment.class, 30);
        assertEquals("dhcp", router.wanType);
        assertEquals("동적 IP 방식으로 인터넷 사용이 가능합니다.", phone.text(R.id.message));
        assertEquals(List.of(router.ispIp, router.ispMask, router.ispGateway),
                List.of(phone.text(R.id.wan_ip), phone.text(R.id.wan_mask), phone.text(R.id.wan_gateway)));
        phone.next(AdminAccountSetting.class, 10);
    }

    @Test
    public void unlinkedWanPortAndNoInternetLeadBackToCabling() {
        // With no WAN link, WanPortFragment reports failure and keeps next disabled.
        router.wanLink = false;
        toWanPort(phone);
        assertTrue(desc().endsWith("WAN포트 연결 실패"));
        assertFalse(phone.activity.nextBtn.isEnabled());
        router.failing.add("network/interface/wan1/info"); // the re-check's link query fails: error, not 'not linked'
        phone.click(R.id.common_extra_layout);
        // A failed link query switches the activity to common UI mode with the error title and
        // next enabled, a state distinct from "not linked".
        phone.waitUntil(() -> phone.activity.isCommonUIMode && phone.activity.nextBtn.isEnabled(), 5);
        assertEquals(phone.activity.getString(R.string.common_err_title), phone.activity.title.getText().toString());
        // Clearing the failure and restoring the link lets next repeat the port check, which now
        // reports success.
        router.failing.clear();
        router.wanLink = true;
        phone.click(R.id.nextBtn);
        phone.waitFor(WanPortFragment.class, 15);
        assertTrue(desc().endsWith("WAN포트 연결 성공"));
        choose(phone, true);
        // Internet is off here, so the detected dynamic WAN cannot reach the internet, and the
        // result page reports the dynamic-IP error.
        phone.next(InternetConnectionResult.class, 30);
        assertEquals("동적 IP 방식 인터넷 연결 오류", desc());
        assertTrue(phone.text(R.id.message).startsWith("동적 IP 방식이 검색 되었으나 인터넷 연결에 실패 하였습니다."));
        // From the error page, next returns to ConnectionWanFragment to redo the cabling.
        phone.next(ConnectionWanFragment.class, 5);
    }

    /** Types the static address fields, presses next and returns the popup it gets. */
    private String tryStatic(String... values) {
        // Fields in order: IP, mask, gateway, first DNS. values needs at least four strings, or
        // values[i] throws.
        int[] ids = {R.id.wan_ip, R.id.wan_mask, R.id.wan_gateway, R.id.wan_fdns};
        for (int i = 0; i < ids.length; i++) phone.enter(ids[i], values[i]);
        return phone.nextPopup();
    }

    @Test
    public void nothingDetectedThenCheckedStaticAddress() {
        // With wanYields "none", automatic detection finds nothing and ends on
        // InternetSettingFailFragment; the limit of 90 covers that search.
        router.wanYields = "none";
        Phone.internet(true);
        toWanPort(phone);
        choose(phone, true);
        phone.next(InternetSettingFailFragment.class, 90);
        phone.tap(R.id.reconfigure_check);
        phone.next(ConnectionWanFragment.class, 5);
        phone.next(WanPortFragment.class, 15);
        choose(phone, false);
        phone.tap(R.id.static_check);
        phone.next(InternetStaticFragment.class, 5);
        assertEquals("IP주소를 입력하세요.", tryStatic("", "", "", ""));
        assertEquals("잘못된 범위의 IP주소 입니다.", tryStatic("198.51.100.255", "", "", ""));
        assertEquals("잘못된 범위의 서브넷 마스크 입니다.", tryStatic("198.51.100.7", "255.0.255.0", "", ""));
        assertEquals("게이트웨이 주소를 입력하세요.", tryStatic("198.51.100.7", "255.255.255.0", "", ""));
        assertEquals("잘못된 범위의 기본 DNS 주소 입니다.", tryStatic("198.51.100.7", "255.255.255.0", "198.51.100.1", "0.8.8.8"));
        phone.tap(R.id.sdns_check_layout); // a second DNS after all
        assertEquals("보조 DNS 주소를 입력하세요.", tryStatic("198.51.100.7", "255.255.255.0", "198.51.100.1", "8.8.8.8"));
        phone.enter(R.id.wan_sdns, "8.8.4.4");
        assertEquals("IP주소가 내부 네트워크와 같습니다.", tryStatic("192.168.0.7", "255.255.255.0", "198.51.100.1", "8.8.8.8"));
        phone.tap(R.id.sdns_check_layout); // no second DNS: the one typed is not sent
        // Only the IP was wrong, so replacing it leaves every field valid and next applies static
        // setup.
        phone.enter(R.id.wan_ip, "198.51.100.7");
        phone.next(InternetSettingSucFragment.class, 20);
        assertEquals(List.of("static", "198.51.100.7", "255.255.255.0", "198.51.100.1"),
                List.of(router.wanType, router.wanIp, router.wanMask, router.wanGateway));
        // Only the first DNS reached the router, because the second was unticked.
        assertEquals(List.of("8.8.8.8"), router.dns);
        assertEquals("고정 IP 방식으로 인터넷 사용이 가능합니다.", phone.text(R.id.message));
        assertEquals("198.51.100.7", phone.text(R.id.wan_ip));
    }

    @Test
    public void pppoeNeedsAccountAndPassword() {
        toWanPort(phone);
        choose(phone, false);
        phone.tap(R.id.pppoe_check);
        phone.next(InternetPPPoEFragment.class, 5);
        // An empty account is refused first, then an empty password once the account is filled.
        assertEquals("사용자 계정을 입력하세요.", phone.nextPopup());
        phone.enter(R.id.usrid, "user@isp");
        assertEquals("사용자 암호를 입력하세요.", phone.nextPopup());
        // The "&", "=", space and "%" check that the password reaches the router unaltered.
        phone.enter(R.id.usrpw, "p&w=1 %");
        phone.next(InternetConnectionResult.class, 30);
        assertEquals(List.of("pppoe", "user@isp", "p&w=1 %"), List.of(router.wanType, router.pppoeId, router.pppoePassword));
        // Internet is off, so the PPPoE settings are stored but the result page reports the PPPoE
        // error.
        assertEquals("PPPoE(ADSL) 방식 인터넷 연결 오류", desc());
    }
}
