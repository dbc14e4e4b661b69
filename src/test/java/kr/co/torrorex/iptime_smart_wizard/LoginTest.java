/*
 * Robolectric tests for the admin login page under each router login kind (session, captcha,
 * basic) and for the CAPTCHA re-login panel that appears when the session expires mid-setup.
 * toLogin configures RouterStandIn before creating the Phone, then walks to LoginFragment,
 * entering the wireless key first when the 2g.1 network has one. Checks compare the activity's
 * stored cookie or base64_auth with what the router accepted, and follow the numbered CAPTCHA
 * images the router serves.
 */
package kr.co.torrorex.iptime_smart_wizard;

import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import router.RouterStandIn;

/** Admin login on page 14 (with CAPTCHA when the router asks), the session-expired CAPTCHA re-login panel. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    final RouterStandIn router = new RouterStandIn().start(Phone.HOST, 80);
    /**
     * Not created with the field: toLogin builds it after the router's fields are set, so each
     * test calls toLogin before touching phone.
     */
    Phone phone;

    @After
    public void stop() {
        router.stop();
    }

    /** A router whose admin password was changed, reached from the start through its 2.4 GHz network (key on 18 if set). */
    private void toLogin(String loginKind) {
        router.loginKind = loginKind;
        router.adminPw = "secret1";
        phone = new Phone(router);
        phone.toRouterList();
        phone.choose("router_2g");
        // An empty 2g.1 password means no key is asked; otherwise Wireless_auth_Fragment must get
        // the key before the login page.
        if (!router.password.get("2g.1").isEmpty()) {
            phone.waitFor(Wireless_auth_Fragment.class, 10);
            phone.enter(R.id.network_key, router.password.get("2g.1"));
            phone.click(R.id.nextBtn);
        }
        phone.waitFor(LoginFragment.class, 30);
    }

    private void refused(String message) {
        assertEquals(message, phone.nextPopup());
    }

    /** Waits until the view shows CAPTCHA image n from the stand-in. */
    private void captchaShown(ImageView image, int n) {
        // Image n counts as shown once the router has logged its GET, the drawable holds a bitmap
        // and next is enabled. Numbers rise with each fetch: 1 on load, 2 on refresh, 3 after a
        // wrong code.
        phone.waitUntil(() -> router.log.contains("GET /captcha/" + n + ".png")
                && ((BitmapDrawable) image.getDrawable()).getBitmap() != null
                && phone.activity.nextBtn.isEnabled(), 15);
        assertEquals("/captcha/" + n + ".png", router.captchaUrl);
    }

    private String wrongCode() {
        // A surely wrong five-lowercase code: edcba when the answer is abcde, otherwise abcde.
        return router.captchaAnswer.equals("abcde") ? "edcba" : "abcde";
    }

    private void assertSession() {
        // The cookie has the form efm_session_id=<id>; the part after the prefix must be one of
        // the router's live sessions.
        assertTrue(router.sessions.contains(phone.activity.g.cookie.substring("efm_session_id=".length())));
    }

    private int variation(EditText field) {
        // Masks off the input class so only the variation is compared: PASSWORD hides the text,
        // URI shows it.
        return field.getInputType() & InputType.TYPE_MASK_VARIATION;
    }

    @Test
    public void sessionLoginRefusesWrongPasswordThenShowsRouterNetwork() {
        toLogin("session");
        assertEquals(View.GONE, phone.activity.findViewById(R.id.captcha_layout).getVisibility());
        EditText pw = phone.activity.findViewById(R.id.usrpw);
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, variation(pw));
        // Each tap of pw_show_layout toggles between the two variations, so two taps restore
        // hiding.
        phone.tap(R.id.pw_show_layout);
        assertEquals(InputType.TYPE_TEXT_VARIATION_URI, variation(pw));
        phone.tap(R.id.pw_show_layout);
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, variation(pw));

        phone.enter(R.id.usrid, "admin");
        phone.enter(R.id.usrpw, "wrong");
        refused("관리자 계정 또는 암호가 틀립니다.");
        // A wrong password keeps LoginFragment, and the correct one then reaches NetInfoFragment.
        assertTrue(phone.activity.currentFragment instanceof LoginFragment);

        phone.enter(R.id.usrpw, "secret1");
        phone.click(R.id.nextBtn);
        phone.waitFor(NetInfoFragment.class, 30);
        assertSession();
        assertEquals("SR-100", phone.text(R.id.iptime_model));
        assertEquals("192.168.0.1", phone.text(R.id.iptime_IP));
        assertEquals("router_2g,router_5g", phone.text(R.id.wireless_network));
    }

    @Test
    public void captchaLoginLoadsRefreshesAndChecksTheImage() {
        toLogin("captcha");
        assertEquals(3, phone.activity.g.loginType);
        ImageView image = phone.activity.findViewById(R.id.captcha_image);
        captchaShown(image, 1);
        // Refresh loads image 2; a wrong code loads image 3 and empties the code field.
        phone.tap(R.id.captcha_refresh_btn);
        captchaShown(image, 2);

        phone.enter(R.id.usrid, "admin");
        phone.enter(R.id.usrpw, "secret1");
        phone.enter(R.id.captcha_code, wrongCode());
        refused("관리자 계정/암호 또는 보안문자가 틀립니다.");
        captchaShown(image, 3);
        assertEquals("", phone.text(R.id.captcha_code));

        phone.enter(R.id.captcha_code, router.captchaAnswer);
        phone.click(R.id.nextBtn);
        phone.waitFor(NetInfoFragment.class, 30);
        assertSession();
        assertEquals("router_2g,router_5g", phone.text(R.id.wireless_network));
    }

    @Test
    public void basicRouterBehindKeyLogsInWithBasicCredentials() {
        router.password.put("2g.1", "secret123");
        toLogin("basic");
        assertEquals(1, phone.activity.g.loginType);
        phone.enter(R.id.usrid, "admin");
        phone.enter(R.id.usrpw, "wrong");
        refused("관리자 계정 또는 암호가 틀립니다.");

        phone.enter(R.id.usrpw, "secret1");
        phone.click(R.id.nextBtn);
        phone.waitFor(NetInfoFragment.class, 30);
        // Basic login is checked through g.base64_auth, which must equal the Base64 of id:password
        // built here.
        assertEquals(Base64.getEncoder().encodeToString("admin:secret1".getBytes()), phone.activity.g.base64_auth);
        assertEquals("router_2g,router_5g", phone.text(R.id.wireless_network));
    }

    @Test
    public void expiredSessionShowsCaptchaPanelAndReloginHandsBackThePage() {
        router.bands.remove("5g.1");
        toLogin("captcha");
        Phone.internet(true);
        captchaShown(phone.activity.findViewById(R.id.captcha_image), 1);
        phone.enter(R.id.usrid, "admin");
        phone.enter(R.id.usrpw, "secret1");
        phone.enter(R.id.captcha_code, router.captchaAnswer);
        phone.click(R.id.nextBtn);
        phone.waitFor(NetInfoFragment.class, 30);
        phone.click(R.id.nextBtn);
        phone.waitFor(InternetConnectionResult.class, 30);
        phone.click(R.id.nextBtn);
        phone.waitFor(WirelessSetting.class, 10);
        phone.enter(R.id.key, "newkey123");
        phone.click(R.id.nextBtn);
        phone.waitFor(WiFiConfirmFragment.class, 10);

        // Expiring every session before next makes the confirm step show the captcha_resession
        // panel with image 2, with the id and password already filled in.
        router.expireSessions();
        phone.click(R.id.nextBtn);
        View panel = phone.activity.findViewById(R.id.captcha_resession);
        ImageView image = phone.activity.findViewById(R.id.refresh_captcha_image);
        phone.waitUntil(() -> panel.getVisibility() == View.VISIBLE, 15);
        captchaShown(image, 2);
        assertEquals("세션 만료", phone.activity.title.getText().toString());
        assertEquals("admin", ((EditText) phone.activity.findViewById(R.id.refresh_usrid)).getText().toString());
        EditText pw = phone.activity.findViewById(R.id.refresh_usrpw);
        assertEquals("secret1", pw.getText().toString());
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, variation(pw));
        phone.click(R.id.refresh_pw_show_layout);
        assertEquals(InputType.TYPE_TEXT_VARIATION_URI, variation(pw));

        EditText code = phone.activity.findViewById(R.id.refresh_captcha_code);
        code.setText("ab1");
        // A code that is not five lowercase letters is refused first. A wrong code is refused
        // next, loading image 3 while the panel stays.
        refused("보안문자는 영문 소문자 5글자로 입력하세요.");
        code.setText(wrongCode());
        refused("보안문자가 틀립니다.");
        captchaShown(image, 3);
        assertEquals(View.VISIBLE, panel.getVisibility());

        code.setText(router.captchaAnswer);
        phone.click(R.id.nextBtn);
        // Success hides the panel and hands back WiFiConfirmFragment with a new live session and
        // next enabled.
        phone.waitUntil(() -> panel.getVisibility() != View.VISIBLE, 15);
        phone.waitFor(WiFiConfirmFragment.class, 5);
        assertSession();
        assertEquals("설정 내용 확인", phone.activity.title.getText().toString());
        assertTrue(phone.activity.nextBtn.isEnabled());
    }
}
