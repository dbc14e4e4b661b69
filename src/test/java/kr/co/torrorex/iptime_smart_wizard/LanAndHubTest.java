/*
 * Robolectric tests for changing the router's LAN address and for hub mode behind another router.
 * They reuse InternetTest's walking helpers against RouterStandIn. The neighbours list,
 * lanDhcpServer, wanYields and dhcpManualRange fields decide which change page appears. Each test
 * checks the address the page proposes, the popups for bad entries, and the LAN, WAN and DHCP
 * values the router ends with.
 */
package kr.co.torrorex.iptime_smart_wizard;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import router.RouterStandIn;

/** Change the router's LAN IP (27, 31), AP/hub mode behind another router (21, 33, 38, 39, 40). */
@RunWith(RobolectricTestRunner.class)
public class LanAndHubTest {
    final RouterStandIn router = new RouterStandIn().start(Phone.HOST, 80);
    final Phone phone = new Phone(router);

    @After
    public void stop() {
        router.stop();
        // Phone.internet is set on the class, so it is reset after each test.
        Phone.internet(false);
    }

    private String desc() {
        return phone.activity.titleDesc.getText().toString();
    }

    /** Types the address (automatic address unticked), presses next and returns the popup it gets. */
    private String tryAddress(String ip) {
        // The address field must already be unticked from automatic mode, or typing into it has no
        // effect on the check.
        phone.enter(R.id.ipaddr, ip);
        return phone.nextPopup();
    }

    @Test
    public void changeLanIpAfterAddressConflict() {
        router.neighbours.addAll(List.of(router.lanIp, "192.168.0.250"));
        InternetTest.toNetInfo(phone);
        phone.next(ChangeIPAddress.class, 10);
        assertEquals("내부 네트워크 IP주소 변경", desc());
        assertEquals("192.168.0.1", phone.text(R.id.currentip));
        assertEquals("192.168.0.249", phone.text(R.id.ipaddr));
        // Unticks the automatic address so typed values are checked: empty, unchanged from the
        // current IP, three parts only, and an address already in neighbours.
        phone.tap(R.id.auto_set_layout);
        assertEquals("변경할 IP주소를 입력하세요.", tryAddress(""));
        assertEquals("IP주소를 변경해야 합니다.", tryAddress("192.168.0.1"));
        assertEquals("잘못된 범위의 IP주소 입니다.", tryAddress("192.168.0"));
        assertEquals("사용 중인 IP주소 입니다. 다른 IP주소를 입력하세요.", tryAddress("192.168.0.250"));
        phone.tap(R.id.auto_set_layout); // the recommended address again
        phone.next(ChangeIPAddress_Result.class, 20);
        assertEquals(List.of("192.168.0.249", "255.255.255.0", "192.168.0.1"), List.of(router.lanIp, router.lanMask, router.dhcpMinIp));
        assertEquals("192.168.0.249", phone.text(R.id.changed_ip));
        assertEquals("255.255.255.0", phone.text(R.id.subnet_mask));
        assertTrue(phone.text(R.id.next_instruction).endsWith("인터넷 연결 상태를 확인합니다."));
        // The WAN is up without internet, so after the change the flow goes to internet setup.
        phone.next(ConnectionTypeFragment.class, 20); // WAN up but no internet: set the internet up
    }

    @Test
    public void lanOnWanNetworkChangedFromAutomaticSetup() {
        // wanYields "samenet" makes the detected WAN fall in the LAN's network, so automatic setup
        // ends on ChangeIPAddress and proposes 192.168.1.1.
        router.wanYields = "samenet";
        router.dhcpManualRange = true;
        Phone.internet(true);
        InternetTest.toWanPort(phone);
        InternetTest.choose(phone, true);
        phone.next(ChangeIPAddress.class, 30);
        assertEquals("공유기 모드 IP주소 변경", desc());
        assertEquals("192.168.1.1", phone.text(R.id.ipaddr));
        phone.tap(R.id.auto_set_layout);
        // A typed address inside the WAN's network is refused with advice to use the automatic
        // option.
        assertEquals("WAN과 동일한 네트워크 입니다.\n'IP주소 자동설정' 옵션사용을 권장합니다.", tryAddress("192.168.0.7"));
        phone.tap(R.id.auto_set_layout);
        // wanType is set to static just before next, so the router reporting dhcp afterwards shows
        // that the change step wrote the WAN type.
        router.wanType = "static";
        phone.next(ChangeIPAddress_Result.class, 20);
        assertEquals(List.of("192.168.1.1", "dhcp", "192.168.0.2", "192.168.1.1"),
                List.of(router.lanIp, router.wanType, router.dhcpMinIp, router.dhcpGateway));
        assertEquals("변경된 IP주소 확인 (공유기 모드)", desc());
        phone.next(InternetConnectionResult.class, 20);
        assertEquals("인터넷 연결 성공", phone.activity.title.getText().toString());
    }

    @Test
    public void installedRouterRestartsAndPhoneRejoinsBeforeResult() {
        InternetTest.toNetInfoInstalled(phone);
        phone.next(InternetConnectionResult.class, 20);
        router.wanYields = "samenet";
        // From the result page, next returns to WAN cabling; samenet then forces the address
        // change on the installed router.
        phone.next(ConnectionWanFragment.class, 5);
        phone.next(WanPortFragment.class, 15);
        InternetTest.choose(phone, true);
        phone.next(ChangeIPAddress.class, 30);
        // The longer limit covers the restart. The BSSID check shows the phone joined the router's
        // 2g.1 network again before the result page.
        phone.next(ChangeIPAddress_Result.class, 60);
        assertTrue(router.reboots > 0);
        assertEquals(List.of("192.168.1.1", "192.168.1.2"), List.of(router.lanIp, router.dhcpMinIp));
        assertEquals(router.mac.get("2g.1"), phone.wifi.getConnectionInfo().getBSSID()); // rejoined after the restart
        phone.next(InternetConnectionResult.class, 20);
    }

    @Test
    public void hubModeBehindAnotherRouter() {
        // A DHCP server on the LAN side sends the network check to the hub-mode notice instead of
        // router setup.
        router.lanDhcpServer = true;
        InternetTest.toNetInfo(phone);
        phone.next(Noti_setting_to_lan_mode.class, 10);
        phone.next(DHCPSearchResultFragment.class, 10);
        assertEquals("인터넷이 연결된 공유기가 검색됨", desc());
        phone.next(ChangeIPAddressHub.class, 5);
        assertEquals("192.168.1.100", phone.text(R.id.ipaddr));
        phone.next(ChangeIPAddressHub_Result.class, 10);
        assertFalse(router.dhcpEnable);
        assertEquals(List.of("192.168.1.100", "255.255.255.0", "192.168.1.1", List.of("192.168.1.1")),
                List.of(router.lanIp, router.lanMask, router.lanGateway, router.dns));
        assertEquals("192.168.1.100", phone.text(R.id.changed_ip));
        assertEquals("255.255.255.0", phone.text(R.id.subnet_mask));
        phone.next(InternetConnectionResult.class, 5);
        assertEquals("인터넷 연결 성공", phone.activity.title.getText().toString());
        phone.next(AdminAccountSetting.class, 10);
    }

    @Test
    public void hubModeSearchesAgainAndChecksTypedAddress() {
        router.neighbours.add("192.168.1.50");
        InternetTest.toNetInfo(phone);
        phone.next(ConnectionTypeFragment.class, 10);
        phone.tap(R.id.lan_check);
        phone.next(ConnectionLanFragment.class, 5);
        phone.next(DHCPSearchResultFragment.class, 10);
        // No DHCP server answers the first search; the second next repeats it on the same page.
        assertEquals("기설치된 공유기가 발견되지 않음", desc());
        router.lanDhcpServer = true; // the cable now reaches the other router
        phone.next(DHCPSearchResultFragment.class, 10);
        assertEquals("인터넷이 연결된 공유기가 검색됨", desc());
        phone.next(ChangeIPAddressHub.class, 5);
        phone.tap(R.id.auto_set_layout);
        assertEquals("변경할 IP주소를 입력하세요.", tryAddress(""));
        assertEquals("IP주소를 변경해야 합니다.", tryAddress("192.168.0.1"));
        assertEquals("잘못된 범위의 IP주소 입니다.", tryAddress("192.168.1.255"));
        assertEquals("사용 중인 IP주소 입니다. 다른 IP주소를 입력하세요.", tryAddress("192.168.1.50"));
        phone.enter(R.id.ipaddr, "192.168.1.60");
        phone.next(ChangeIPAddressHub_Result.class, 10);
        assertEquals("192.168.1.60", router.lanIp);
    }
}
