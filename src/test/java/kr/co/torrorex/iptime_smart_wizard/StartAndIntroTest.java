/*
 * Checks what MainActivity does at start when the phone's preconditions hold or when one of them
 * fails, then walks the intro pages and the exit popup. The Phone is built without a router, so
 * its constructor only grants both location permissions, sets DHCP info and scans the neighbour.
 * Each test switches off one thing (a permission, Wi-Fi or GPS) before launch() and answers the
 * dialog that follows. dialog() asserts that a dialog is showing, and press() idles the main
 * looper after a click so the click's effect lands before the next assertion.
 */
package kr.co.torrorex.iptime_smart_wizard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start and permissions, intro pages, exit. */
@RunWith(RobolectricTestRunner.class)
public class StartAndIntroTest {
    /**
     * Built per test instance, so each test starts from the constructor's permission grants and
     * scan.
     */
    final Phone phone = new Phone(null);

    private AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The system's permission prompt (a started activity here), answered by the person. */
    private void answerPermissions(MainActivity activity, int fine, int coarse) {
        // Consumes the started activity that stands for the permission prompt, so that a later
        // getNextStartedActivityForResult returns the settings intent instead.
        shadowOf(activity).getNextStartedActivityForResult();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, asked);
        // Delivers the person's answer in the order the permissions were asked: fine first, then
        // coarse.
        activity.onRequestPermissionsResult(3, asked, new int[] {fine, coarse});
    }

    private String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void grantedStartShowsGreetingAfterIntro() {
        MainActivity activity = phone.launch();
        assertTrue(activity.currentFragment instanceof GreetingFragment);
        assertEquals(View.GONE, activity.introImage.getVisibility());
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void deniedPermissionAsksAndEndFinishes() {
        // Only coarse is denied, and the activity shows no page until the request is answered.
        shadowOf(phone.app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = phone.launch();
        assertNull(activity.currentFragment);
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = dialog();
        // Granting fine alone is not enough: the app shows the need message, and its negative
        // button finishes the activity.
        assertEquals(activity.getString(R.string.permission_need_msg), message(dialog));
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedForGoodOpensAppSettingsAndReturnGrantedStarts() {
        shadowOf(phone.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = phone.launch();
        answerPermissions(activity, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The positive button sends the person to this app's details page in the settings.
        android.content.Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Returning from settings after fine has been granted lets the start go on to the
        // greeting.
        shadowOf(activity).receiveResult(settings, 0, null);
        phone.waitFor(GreetingFragment.class, 5);
    }

    @Test
    public void wifiOffAsksToTurnItOnThenStarts() {
        phone.wifi.setWifiEnabled(false);
        MainActivity activity = phone.launch();
        AlertDialog dialog = dialog();
        assertEquals(activity.getString(R.string.noti_turn_on_wifi), message(dialog));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        android.content.Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
        phone.wifi.setWifiEnabled(true);
        // The return from Wi-Fi settings is fed in directly, with the app's own request code.
        activity.onActivityResult(MainActivity.ANDROID_API_29_WIFI_ENABLED_CHECK, 0, null);
        phone.waitFor(GreetingFragment.class, 5);
    }

    @Test
    public void locationOffAsksToTurnItOn() {
        LocationManager lm = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is switched off, and that alone brings up the location dialog.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = phone.launch();
        AlertDialog dialog = dialog();
        assertEquals(activity.getString(R.string.need_to_enable_location_service), message(dialog));
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void introPagesGoForwardAndBack() {
        MainActivity activity = phone.launch();
        // Titles are collected going forward, and each must be non-empty and differ from the one
        // before. They are checked again going back to the first page, where prev is disabled.
        String[] titles = new String[4];
        Class<?>[] pages = {GreetingFragment.class, MobileNetworkFragment.class, PowerFragment.class, WiFiListFragment.class};
        for (int i = 0; i < 4; i++) {
            if (i > 0) phone.click(R.id.nextBtn);
            phone.waitFor(pages[i].asSubclass(PageFragment.class), 30);
            titles[i] = activity.title.getText().toString();
            assertFalse(titles[i].isEmpty());
            if (i > 0) assertNotEquals(titles[i - 1], titles[i]);
        }
        for (int i = 2; i >= 0; i--) {
            phone.click(R.id.prevBtn);
            phone.waitFor(pages[i].asSubclass(PageFragment.class), 5);
            assertEquals(titles[i], activity.title.getText().toString());
        }
        assertFalse(activity.prevBtn.isEnabled());
    }

    @Test
    public void exitAsksAndOnlyFirstButtonFinishes() {
        MainActivity activity = phone.launch();
        View popup = activity.findViewById(R.id.popupLayout);
        // Both the exit text and the exit image open the same popup. second_btn closes it without
        // finishing, and only first_btn finishes the activity.
        phone.click(R.id.footer_exit_text);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals("종료", ((android.widget.TextView) activity.findViewById(R.id.popup_title)).getText().toString());
        phone.click(R.id.second_btn);
        assertNotEquals(View.VISIBLE, popup.getVisibility());
        assertFalse(activity.isFinishing());
        phone.click(R.id.footer_exit_image);
        phone.click(R.id.first_btn);
        assertTrue(activity.isFinishing());
    }
}
