/*
 * Robolectric tests that drive the wizard through the admin-account and DDNS/remote-port pages
 * against a RouterStandIn server, checking both what the router stores and what the screens show.
 * Each test gets a fresh router and Phone from the fields and walks to its page through
 * toAccountPage, toSetupAccountResult or toDdnsPage. It then types entries, reads the popup text
 * from phone.nextPopup() and asserts on the router's fields. The DDNS success test also queries
 * IUX_Provider through the content resolver; its answer depends on the sortOrder string, and the
 * test expects it to answer only once.
 */
package kr.co.torrorex.iptime_smart_wizard;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import router.RouterStandIn;

/** Admin account (36, 37), DDNS and remote port (43, 44), the provider's query. */
@RunWith(RobolectricTestRunner.class)
public class AccountAndDdnsTest {
    final RouterStandIn router = new RouterStandIn().start(Phone.HOST, 80);
    final Phone phone = new Phone(router);
    /** The sortOrder IUX_Provider answers to. */
    static final String PROVIDER_NAME = MainActivity.WIZARD_PREF.replace("Wizard_Pref", "Mobile_Manager");

    @After
    public void stop() {
        router.stop();
    }

    /**
     * Waits, within a limit of 20, until next is enabled and the CAPTCHA ImageView holds a
     * drawable, so later steps see a loaded image and a current captchaAnswer.
     */
    private void waitCaptcha() {
        phone.waitUntil(() -> phone.activity.nextBtn.isEnabled()
                && ((ImageView) phone.activity.currentFragment.requireView().findViewById(R.id.captcha_image)).getDrawable() != null, 20);
    }

    /** A router with the default admin, from the start to page 36 (13 sends it there). */
    private void toAccountPage() {
        phone.toRouterList();
        phone.choose("router_2g");
        // An installed router with the default admin lands on NetInfoFragment, and next from there
        // leads to the account page.
        phone.waitFor(NetInfoFragment.class, 60);
        phone.click(R.id.nextBtn);
        phone.waitFor(AdminAccountSetting.class, 10);
        // This path shows a CAPTCHA, unlike the factory-reset path in toSetupAccountResult, where
        // captcha_layout is GONE.
        waitCaptcha();
    }

    @Test
    public void adminAccountIsSetWithCaptchaAndShown() {
        toAccountPage();
        phone.enter(R.id.usrid, "boss");
        phone.enter(R.id.usrpw, "s3cret!");
        // captchaAnswer belongs to the image currently served, so it is read only after
        // waitCaptcha has confirmed the image is loaded.
        phone.enter(R.id.captcha_code, router.captchaAnswer);
        phone.click(R.id.nextBtn);
        phone.waitFor(ChangeAccount_Result.class, 20);
        // The router must hold the new credentials, and the result page must show the same values.
        assertEquals("boss", router.adminId);
        assertEquals("s3cret!", router.adminPw);
        assertEquals("boss", phone.text(R.id.changed_id));
        assertEquals("s3cret!", phone.text(R.id.changed_pw));
        phone.click(R.id.nextBtn);
        phone.waitFor(InternetConnectionResult.class, 30);
    }

    @Test
    public void adminAccountRefusesBadEntriesAndWrongCaptcha() {
        toAccountPage();
        // Each row holds an id, a password, a CAPTCHA code and the expected popup. The rows cover
        // the default admin, an empty id, an id with "_", a 4-character password, a password with
        // a space, a 4-letter code and an upper-case code.
        String[][] refused = {
                {"admin", "admin", "abcde", "기본 관리자 계정 및 암호는 설정할 수 없습니다."},
                {"", "s3cret!", "abcde", "관리자 계정을 입력하세요."},
                {"bo_ss", "s3cret!", "abcde", "관리자 계정은 영문과 숫자로 입력합니다."},
                {"boss", "abcd", "abcde", "관리자 암호는 5글자 이상으로 입력하세요."},
                {"boss", "s3cret 1", "abcde", "관리자 암호는 영문/숫자 또는 기호로 입력합니다."},
                {"boss", "s3cret!", "abcd", "보안문자는 영문 소문자 5글자로 입력하세요."},
                {"boss", "s3cret!", "ABCDE", "보안문자는 영문 소문자 5글자로 입력하세요."}};
        // All three fields are overwritten on every round, so no row inherits a value from the row
        // before it.
        for (String[] r : refused) {
            phone.enter(R.id.usrid, r[0]);
            phone.enter(R.id.usrpw, r[1]);
            phone.enter(R.id.captcha_code, r[2]);
            assertEquals(r[3], phone.nextPopup());
        }
        // None of the refused entries may be sent: the router's log must contain no admin/account
        // request.
        assertFalse(router.log.contains("admin/account"));
        String image = router.captchaUrl;
        // Picks a well-formed five-lowercase code that is surely wrong: yyyyy if the answer
        // happens to be zzzzz, otherwise zzzzz.
        phone.enter(R.id.captcha_code, router.captchaAnswer.equals("zzzzz") ? "yyyyy" : "zzzzz");
        assertEquals("관리자 계정 설정에 실패 하였습니다. 계정/암호 및 보안 문자를 확인 후 다시 시도하세요.", phone.nextPopup());
        waitCaptcha();
        // After a wrong code the page must load a different image URL and empty the code field.
        // The admin stays default and the page stays put.
        assertNotEquals(image, router.captchaUrl);
        assertEquals("", phone.text(R.id.captcha_code));
        assertTrue(router.isDefaultAdmin());
        assertTrue(phone.activity.currentFragment instanceof AdminAccountSetting);
    }

    /**
     * A factory-reset router, from the start through 42, 13, 19, 20, 22, 23, then 24 (internet up) or 32 and its
     * "wireless anyway" row, and 36 (no CAPTCHA) to page 37.
     */
    private void toSetupAccountResult(boolean internet) {
        router.factoryReset = true;
        phone.scan();
        // Whether the phone sees internet decides the page before the account page:
        // InternetSettingSucFragment with internet, InternetConnectionResult without.
        Phone.internet(internet);
        phone.toRouterList();
        phone.choose(WizardData.WL_IPTIME_HELPER_SSID);
        Class<?>[] pages = {ConnectedSetupSSIDFragment.class, NetInfoFragment.class, ConnectionTypeFragment.class,
                ConnectionWanFragment.class, WanPortFragment.class, InternetSettingTypeFragment.class,
                internet ? InternetSettingSucFragment.class : InternetConnectionResult.class, AdminAccountSetting.class};
        for (Class<?> page : pages) {
            // Without internet, check_layout is tapped on InternetConnectionResult before next so
            // that the flow goes on to the account page.
            if (page == AdminAccountSetting.class && !internet) phone.tap(R.id.check_layout);
            // ConnectedSetupSSIDFragment is reached by choosing the network, not by next, so it
            // gets no click.
            if (page != ConnectedSetupSSIDFragment.class) phone.click(R.id.nextBtn);
            phone.waitFor(page.asSubclass(PageFragment.class), 70);
        }
        // On the factory-reset path the CAPTCHA section is hidden, so only the id and password are
        // entered.
        assertEquals(View.GONE, phone.activity.currentFragment.requireView().findViewById(R.id.captcha_layout).getVisibility());
        phone.enter(R.id.usrid, "boss");
        phone.enter(R.id.usrpw, "s3cret!");
        phone.click(R.id.nextBtn);
        phone.waitFor(ChangeAccount_Result.class, 20);
        assertEquals("boss", router.adminId);
        assertEquals("boss", phone.text(R.id.changed_id));
    }

    @Test
    public void setupRouterWithoutInternetGoesFromAccountToWireless() {
        toSetupAccountResult(false);
        // Without internet, next on the account result skips DDNS and goes straight to
        // WirelessSetting; toDdnsPage shows the internet case going to DDNS_RemotePort_Setting.
        phone.click(R.id.nextBtn);
        phone.waitFor(WirelessSetting.class, 5);
    }

    private void toDdnsPage() {
        toSetupAccountResult(true);
        phone.click(R.id.nextBtn);
        phone.waitFor(DDNS_RemotePort_Setting.class, 5);
    }

    private Cursor query(String sortOrder) {
        // The name is passed as sortOrder; the projection, selection and arguments are all null.
        return phone.app.getContentResolver().query(IUX_Provider.CONTENT_URI, null, null, null, sortOrder);
    }

    @Test
    public void ddnsAndRemotePortAreSetAndSavedForTheProvider() {
        toDdnsPage();
        phone.enter(R.id.ddns_addr, "myhome");
        phone.enter(R.id.email_id, "me@example.com");
        // Tapped before the port is entered, the same way the refusal test does before its port
        // rows.
        phone.tap(R.id.remote_port_layout);
        phone.enter(R.id.remote_port, "8080");
        phone.click(R.id.nextBtn);
        phone.waitFor(DDNS_RemotePort_Setting_Result.class, 70);
        // The router appends its own domain to the typed name, so only the "myhome." prefix is
        // checked, and the result page must show the full ddnsHost.
        assertTrue(router.ddnsHost.startsWith("myhome."));
        assertEquals("me@example.com", router.ddnsId);
        assertEquals("SUCCESS", router.ddnsStatus);
        assertTrue(router.remoteOpen);
        assertEquals(8080, router.remotePort);
        assertEquals(router.ddnsHost, phone.text(R.id.ddns_addr));
        assertEquals("me@example.com", phone.text(R.id.ddns_email));
        assertEquals("8080", phone.text(R.id.remote_port_view));
        phone.click(R.id.nextBtn);
        phone.waitFor(WirelessSetting.class, 5);

        // another app asks the provider by the name it checks
        assertNull(query("other"));
        // A wrong name gave null. The checked name yields exactly one row whose model, account,
        // ddns_addr and remote_port match what was set.
        try (Cursor c = query(PROVIDER_NAME)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(router.modelName, c.getString(c.getColumnIndexOrThrow("model")));
            assertEquals("Ym9zczpzM2NyZXQh", c.getString(c.getColumnIndexOrThrow("account"))); // base64 of boss:s3cret!
            assertEquals(router.ddnsHost, c.getString(c.getColumnIndexOrThrow("ddns_addr")));
            assertEquals("8080", c.getString(c.getColumnIndexOrThrow("remote_port")));
        }
        // The same query a second time returns null, so the saved row is handed out once.
        assertNull(query(PROVIDER_NAME));
    }

    @Test
    public void ddnsRefusesBadEntriesNamesFailureAndCanBeSkipped() {
        toDdnsPage();
        phone.tap(R.id.remote_port_layout);
        // Each row holds a DDNS name, an email and a port. The rows cover an empty name, a leading
        // "-", a "_", an empty email, an email without a dot in its domain, an empty port and port
        // 70000, which is above 65535.
        String[][] refused = {
                {"", "me@example.com", "8080", "DDNS 주소를 입력하세요."},
                {"-home", "me@example.com", "8080", "DDNS 주소는 영문 또는 숫자로 시작해야 합니다."},
                {"my_home", "me@example.com", "8080", "DDNS 주소는 영문/숫자 또는 '-' 기호로 입력합니다."},
                {"my-home", "", "8080", "사용자 ID를 이메일 형식으로 입력하세요."},
                {"my-home", "me@home", "8080", "사용자 ID를 이메일 형식으로 입력하세요."},
                {"my-home", "me@example.com", "", "외부포트를 입력하세요."},
                {"my-home", "me@example.com", "70000", "외부포트는 1 ~ 65535 범위 내에서 입력하세요."}};
        for (String[] r : refused) {
            phone.enter(R.id.ddns_addr, r[0]);
            phone.enter(R.id.email_id, r[1]);
            phone.enter(R.id.remote_port, r[2]);
            assertEquals(r[3], phone.nextPopup());
        }
        // No refused row may reach the router's ddns/config/add.
        assertFalse(router.log.contains("ddns/config/add"));
        // Makes the router answer the DDNS registration with NOT_YOURS; the popup must name that
        // cause, and the page must stay.
        router.ddnsOutcome = "NOT_YOURS";
        // The last refused row left "my-home", a valid email and 70000 in the fields; typing 8080
        // makes every entry valid, so the request is sent.
        phone.enter(R.id.remote_port, "8080");
        assertEquals("DDNS 등록에 실패 하였습니다.\n(다른 사용자의 호스트 이름)", phone.nextPopup());
        assertTrue(phone.activity.currentFragment instanceof DDNS_RemotePort_Setting);
        // Ticking check_setting_layout lets next skip DDNS. Nothing is saved, so the provider
        // query returns null.
        phone.tap(R.id.check_setting_layout);
        phone.click(R.id.nextBtn);
        phone.waitFor(WirelessSetting.class, 5);
        assertNull(query(PROVIDER_NAME));
    }
}
