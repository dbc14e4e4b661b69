/*
 * Collects the Wi-Fi password for the selected network, checks its length against the item's
 * connection type, then runs connection and router probing on a background ActionThread. The
 * thread records its outcome in fields of this fragment (connectionResult, lastValidErrorCode,
 * bPreLoginSuccess) and shared WizardData, then posts showUI to the activity's handler, which
 * reads those fields on the UI thread and picks the next page or an error screen. mMain must be
 * set in onAttach before onActivityCreated or any button event, since every step goes through it.
 * prepareConnection resets the flags before each thread start, so each attempt begins from the
 * same state.
 */
package kr.co.torrorex.iptime_smart_wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

public class Wireless_auth_Fragment extends PageFragment implements View.OnClickListener {

    /**
     * Set only when the attached context is an Activity; the cast assumes that activity is a
     * MainActivity.
     */
    MainActivity mMain;
    /**
     * Outcome written by ActionThread and read by showUI: 0 means proceed, -1 means connection
     * failure, and other values reach the firmware warning or the generic error branch.
     */
    private int connectionResult = -1;
    /**
     * Set to CONNECTED_AP_AND_DHCP_NOT_SAME when the AP and DHCP checks disagree, which makes
     * showUI route to the intro notice page even on success.
     */
    int lastValidErrorCode = -1;
    boolean bPreLoginSuccess = false;

    ActionThread actionThread;
    EditText network_key;
    LinearLayout pw_show_layout;
    ImageView pw_show_img;
    private int resultMode;

    TextView message;
    TextView network_name;
    String title, titleDesc;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity){
            mMain =(MainActivity) context;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wireless_auth_layout, container, false);
        network_key = view.findViewById(R.id.network_key);
        pw_show_layout = view.findViewById(R.id.pw_show_layout);

        message=view.findViewById(R.id.message);
        network_name=view.findViewById(R.id.network_name);

        pw_show_layout.setOnClickListener(this);
        pw_show_img = view.findViewById(R.id.pw_show_img);
        // The tag holds the visibility state (0 hidden, 1 shown); it must be set here because
        // onClick casts it straight to Integer.
        pw_show_img.setTag(0);

        // Cleared on each view creation so a result left from an earlier attempt is not reused.
        connectionResult = -1;
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        title = "무선 네트워크 암호 입력";
        titleDesc = "연결할 ipTIME의 네트워크 암호 입력";

        mMain.setTitle(title, titleDesc);
        mMain.setButtonStatus(true, true, false);
        // Relies on the item chosen on the previous list page already being stored in
        // mMain.g.item.
        network_name.setText(mMain.g.item.SSID);
        message.setText("선택한 무선 네트워크에 보안이 설정되어 있습니다.\n연결을 위해서는 네트워크 암호를 입력하고 \'다음\' 버튼을 클릭합니다.");

    }
    @Override
    public void fireButtonEvent(boolean bNextButton) {
        if(bNextButton){
            prepareConnection();
        } else {
            mMain.movePage(MainActivity.PAGE_IPTIME_LIST, false);
        }
    }

    @Override
    public void fireCommonUIButtonEvent(int checkState, int conf) {
        mMain.setTitle(title, titleDesc);
        mMain.setButtonStatus(true, true, false);
        mMain.showCommonUI(false, null, null, null, false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.pw_show_layout:
                // Toggles between a visible text input (URI variation) and a masked password
                // input, swapping the check image to match.
                int isChecked=(Integer)pw_show_img.getTag();
                if(isChecked == 0){
                    pw_show_img.setImageResource(R.drawable.btn_bcheck_check);
                    network_key.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);
                    pw_show_img.setTag(1);
                } else {
                    pw_show_img.setImageResource(R.drawable.btn_bcheck_uncheck);
                    network_key.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    pw_show_img.setTag(0);
                }
                break;
        }
    }

    public void prepareConnection(){
        String key = network_key.getText().toString();
        int keyLength = key.length();
        // An empty field shows a popup and returns before any thread is started.
        if(keyLength <= 0){
            mMain.showPopup("알림", "네트워크 암호를 입력하세요.", MainActivity.POPUP_OPTION_ERROR,null);
            return;
        }
        // Length rules by connection type: type 1 accepts only 5, 10, 13 or 26 characters (e.g. 10
        // passes, 7 is refused), types 3 to 5 accept 8 through 64, type 2 returns without a popup
        // or connection, and any other type skips validation.
        switch(mMain.g.item.connectionType){
            case 1:
                switch(keyLength){
                    case 5:
                    case 10:
                    case 13:
                    case 26:
                        break;
                    default:
                        mMain.showPopup("알림", "네트워크 암호를 5자리 혹은 13자리로 입력하세요. 10 또는 26자리인 경우, 16진수 형식을 가지는 암호로 입력하세요.", MainActivity.POPUP_OPTION_ERROR,null);
                        return;
                }
                break;
            case 2:
                return;
            case 3:
            case 4:
            case 5:
                if(keyLength < 8 || keyLength > 64) {
                    mMain.showPopup("알림", "네트워크 암호를 8 ~ 63자리로 입력하세요.", MainActivity.POPUP_OPTION_ERROR,null);
                    return;
                }
                break;
            default:
                break;
        }
        // Reset before starting the thread, since the thread only ever sets these values and never
        // clears them.
        lastValidErrorCode = -1;
        bPreLoginSuccess = false;

        // Stored on the item before the thread starts because connectToSSID reads the password
        // from the item it is given.
        mMain.g.item.password = key;

        actionThread = new ActionThread(resultMode);
        actionThread.start();
        // Called with all false while the thread works; showUI restores the values true, true,
        // false when it runs.
        mMain.setButtonStatus(false, false, false);


        mMain.setTitle("무선 연결 중", "선택한 ipTIME으로 무선 네트워크 구성");
        mMain.showCommonUI(true,String.format("선택한 %s(으)로 무선 네트워크 연결을 진행하고 있습니다.", mMain.g.item.SSID), AniFrame.waitingAuthIndex, AniFrame.waitingAuthDur, false);
    }

    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    class ActionThread extends Thread {
        public ActionThread(int nQueryMode) {
            this.nQueryMode=nQueryMode;

        }
        public int nQueryMode;

        /**
         * Probe path for devices reporting service CGI support. connectionResult starts at -1 so
         * any early return shows the connection failure screen. When adminChanged is 0, login
         * types 1 and 2 become 6 and 5 and a login with the default account is tried; pre-login
         * succeeds only if that login returns 200, net info returns 0 and a router type other than
         * -1 is recorded. Example: loginType 1 with adminChanged 0 becomes 6, then logs in with
         * the default account.
         */
        void handleServiceCgi() {
            mMain.g.firm_version = 15.0f;   // treat as recent firmware
            connectionResult = -1;

            if(!mMain.g.item.isSetupSSID) {
                // Result -1 aborts as a failure; result 1 is not an error here but is remembered
                // so showUI sends the user to the intro notice page.
                int equality = WiFiManager.isAP_AND_DHCP_SAME(mMain);
                if(equality == -1){
                    mMain.mHandler.post(showUI);
                    return;
                } else if(equality == 1)
                    lastValidErrorCode = MainActivity.CONNECTED_AP_AND_DHCP_NOT_SAME;
            }

            int loginType = WiFiManager.getServiceLoginType(mMain);
            if(loginType == -1){
                mMain.mHandler.post(showUI);
                return;
            }
            mMain.g.loginType = loginType;
            int adminChanged = WiFiManager.getCheckAdminChanged(mMain);
            if(adminChanged == -1){
                mMain.mHandler.post(showUI);
                return;
            }
            if(adminChanged == 0){
                switch(loginType){
                    case 1:
                        // When adminChanged is 0, login types 1, 2 and 3 are remapped to 6, 5 and 4; only
                        // 5 and 6 try the default account below.
                        mMain.g.loginType = 6;
                        break;
                    case 2:
                        mMain.g.loginType = 5;
                        break;
                    case 3:
                        mMain.g.loginType = 4;
                        break;
                    default:
                        break;
                }
                if(mMain.g.loginType == 5 || mMain.g.loginType == 6){
                    mMain.g.usrid = "admin";
                    mMain.g.usrpw = "admin";
                    int loginResult = WiFiManager.loginServiceCgi(mMain);
                    if(loginResult == 200){
                        if(WiFiManager.getServiceNetInfo(mMain) == 0){
                            WiFiManager.getServiceRouterType(mMain);
                            if(mMain.g.item.router_type != -1)
                                bPreLoginSuccess = true;
                        }
                    }
                }
            }
            // Reached even when the default login fails, so showUI then falls through to the admin
            // login page unless loginType is 0.
            connectionResult = 0;
            mMain.mHandler.post(showUI);
        }
        @Override
        public void run() {
            // A nonzero result from connectToSSID is passed unchanged to showUI, so its value
            // decides which failure branch is shown.
            connectionResult = WiFiManager.connectToSSID(mMain, mMain.g.item);
            if(connectionResult != 0) {
                mMain.mHandler.post(showUI);
                return;
            }
            /* 1. test if connected device is IUX support type or not. */
            mMain.g.item.bIsSupportIUX = false;
            // Returns -1 on query failure, 1 when the device uses service CGI (handled entirely by
            // handleServiceCgi), and any other value continues with the older firmware probing
            // below.
            mMain.g.useServiceCgi = WiFiManager.useServiceCgi(mMain);
            if(mMain.g.useServiceCgi == -1){
                connectionResult = -1;
                mMain.mHandler.post(showUI);
                return;
            } else if(mMain.g.useServiceCgi == 1){
                mMain.g.item.bIsSupportIUX = true;
                handleServiceCgi();
                return;
            }
            if(!mMain.g.item.isSetupSSID) {
                int versionQueryResult = WiFiManager.getFirmwareVersion(mMain);
                if(versionQueryResult != 0){
                    connectionResult = -1;
                    mMain.mHandler.post(showUI);
                    return;
                }
                // Firmware below 8.54 is refused; for example 8.50 sets
                // NOT_SUPPORTED_FIRMWARE_VERSION and shows the low firmware warning page.
                if(mMain.g.firm_version < 8.54f){
                    connectionResult = MainActivity.NOT_SUPPORTED_FIRMWARE_VERSION;
                    mMain.mHandler.post(showUI);
                    return;
                }
                int equality = WiFiManager.isAP_AND_DHCP_SAME(mMain);
                if(equality == -1){
                    connectionResult = -1;
                    mMain.mHandler.post(showUI);
                    return;
                } else if(equality == 1)
                    lastValidErrorCode = MainActivity.CONNECTED_AP_AND_DHCP_NOT_SAME;
            }

            /* 2. check router type and auth type. */
            connectionResult = -2;
            // connectionResult is -2 from here, so a failure in router type, auth type or net info
            // reaches showUI as -2 rather than 0 or -1.
            int router_type = WiFiManager.getRouterType(mMain);
            if(router_type == -1){
                mMain.mHandler.post(showUI);
                return;
            }
            if(WiFiManager.getAuthType(mMain) == -1){
                mMain.mHandler.post(showUI);
                return;
            }
            switch(mMain.g.loginType){
                case 5:
                    mMain.g.usrid = "admin";
                    mMain.g.usrpw = "admin";
                    // Pre-login counts as successful only when the session refresh returns 0.
                    int session_ret = WiFiManager.sessionType_2_5_refresh(mMain);
                    if(session_ret == 0)
                        bPreLoginSuccess = true;
                    break;
                case 6:
                    mMain.g.usrid = "admin";
                    mMain.g.usrpw = "admin";
                    {
                        String source = mMain.g.usrid + ":" + mMain.g.usrpw;
                        // Encodes the default account as id:pw in Base64 with NO_WRAP so the value
                        // has no line breaks; it is kept in base64_auth for challenge
                        // authentication.
                        mMain.g.base64_auth = Base64.encodeToString(source.getBytes(), Base64.NO_WRAP);
                    }
                    bPreLoginSuccess = true;
                    break;
                default:
                    break;
            }
            // A login type that needs credentials but had no successful pre-login still counts as
            // success (0), so showUI can route to the admin login page.
            if(mMain.g.loginType != 0 && !bPreLoginSuccess){
                connectionResult = 0;
                mMain.mHandler.post(showUI);
                return;
            }
            /* 3. do netinfo job. */
            int ret = WiFiManager.getNetInfo(mMain);
            // Only a 200 response from net info turns the result to success; anything else leaves
            // -2 and also skips the SSID queries below.
            if(ret == 200){
                connectionResult = 0;
            }

            /* 4. get SSID value from the active AP */
            if(mMain.g.item.router_type >= 1 && ret == 200) {
                HashMap<String, String> map = new HashMap<String, String>();
                switch (mMain.g.item.router_type) {
                    case 1:
                        WiFiManager.getCommonQuery(mMain, "info.cgi?act=wl_info&band=2", map);
                        mMain.g.item.SSID_2GHz = map.get("ssid");
                        mMain.g.item.SSID_2GHz_MAC = map.get("mac");
                        break;
                    case 2:
                        WiFiManager.getCommonQuery(mMain, "info.cgi?act=wl_info&band=2", map);
                        mMain.g.item.SSID_2GHz = map.get("ssid");
                        mMain.g.item.SSID_2GHz_MAC = map.get("mac");
                        // The map is cleared between queries so a key absent from one band's reply
                        // cannot keep the value from the previous band.
                        map.clear();
                        WiFiManager.getCommonQuery(mMain, "info.cgi?act=wl_info&band=5", map);
                        mMain.g.item.SSID_5GHz = map.get("ssid");
                        break;
                    case 3:
                        WiFiManager.getCommonQuery(mMain, "info.cgi?act=wl_info&band=5", map);
                        mMain.g.item.SSID_5GHz = map.get("ssid");
                        break;
                    case 5:
                        WiFiManager.getCommonQuery(mMain, "info.cgi?act=wl_info&band=2", map);
                        mMain.g.item.SSID_2GHz = map.get("ssid");
                        mMain.g.item.SSID_2GHz_MAC = map.get("mac");
                        map.clear();
                        WiFiManager.getCommonQuery(mMain, "info.cgi?act=wl_info&band=5", map);
                        mMain.g.item.SSID_5GHz = map.get("ssid");
                        mMain.g.item.SSID_5GHz_MAC = map.get("mac");
                        map.clear();
                        WiFiManager.getCommonQuery(mMain, "info.cgi?act=wl_info&band=52", map);
                        mMain.g.item.SSID_5GHz_2 = map.get("ssid");
                        break;
                    case 6:
                        WiFiManager.getCommonQuery(mMain, "info.cgi?act=wl_info&band=2", map);
                        mMain.g.item.SSID_2GHz = map.get("ssid");
                        mMain.g.item.SSID_2GHz_MAC = map.get("mac");
                        map.clear();
                        WiFiManager.getCommonQuery(mMain, "info.cgi?act=wl_info&band=5", map);
                        mMain.g.item.SSID_5GHz = map.get("ssid");
                        mMain.g.item.SSID_5GHz_MAC = map.get("mac");
                        map.clear();
                        WiFiManager.getCommonQuery(mMain, "info.cgi?act=wl_info&band=6", map);
                        mMain.g.item.SSID_6GHz = map.get("ssid");
                        break;
                }
            }
            mMain.mHandler.post(showUI);
        }
    }
    /**
     * Runs on the UI thread after every ActionThread exit path and restores the password page
     * before choosing a destination. On success, an AP/DHCP mismatch or router_type 0 goes to the
     * intro notice page, loginType 0 or a successful pre-login goes to network info, and anything
     * else goes to the admin login page.
     */
    final Runnable showUI = new Runnable() {
        @Override
        public void run() {
            mMain.setTitle(title, titleDesc);
            mMain.setButtonStatus(true, true, false);
            mMain.showCommonUI(false, null, null, null, false);
            if(connectionResult == 0){
                if(lastValidErrorCode == MainActivity.CONNECTED_AP_AND_DHCP_NOT_SAME || mMain.g.item.router_type == 0)
                    mMain.movePage(MainActivity.PAGE_NOTI_INTRO_STAGE, true);
                else if(mMain.g.loginType == 0 || bPreLoginSuccess)
                    mMain.movePage(MainActivity.PAGE_NETWORK_INFO, true);
                else
                    mMain.movePage(MainActivity.PAGE_ADMIN_LOGIN, true);
            } else if(connectionResult == -1){
                mMain.setTitle("연결 실패", "무선 네트워크 연결 실패");
                mMain.setButtonStatus(false, true, false);
                mMain.showCommonUI(true, "무선 네트워크 연결에 실패하였습니다.\n공유기의 상태 또는 무선 네트워크 암호를 확인 후 다시 시도하여 주시기 바랍니다.", AniFrame.failIndex, AniFrame.failDur, false);
            } else if(connectionResult == MainActivity.NOT_SUPPORTED_FIRMWARE_VERSION) {
                mMain.movePage(MainActivity.PAGE_WARNING_LOW_FIRMWARE_VERSION, true);
            } else {
                mMain.setTitle(mMain.getString(R.string.common_err_title), mMain.getString(R.string.common_err_sub_title));
                mMain.setButtonStatus(false, true, false);
                mMain.showCommonUI(true, mMain.getString(R.string.common_err_desc), AniFrame.failIndex, AniFrame.failDur, false);
            }
        }
    };
}
