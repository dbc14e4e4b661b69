/*
 * Lets the user pick a nearby router from a Wi-Fi scan, joins it on a background thread, probes it
 * for firmware, login and network details, and then moves the wizard to the next page.
 * ActionThread does the blocking scan or connect work and hands control back to the main thread by
 * posting showUI through mMain.mHandler. showUI reads the fields the thread wrote (resultMode,
 * connectionResult, lastValidErrorCode, bPreLoginSuccess) to pick the screen. Results live in
 * mMain.g: mScanList feeds SSIDListAdapter, and the chosen entry becomes mMain.g.item, which the
 * connect path fills in. resultMode must be set before a thread starts, because showUI branches on
 * it.
 */
package kr.co.torrorex.iptime_smart_wizard;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class WiFiListFragment extends PageFragment {
    /**
     * Runs one blocking operation chosen by mode: RESULT_SCAN fills mMain.g.mScanList, and
     * RESULT_CONNECT joins mMain.g.item and queries it. Every exit path posts showUI once, so the
     * UI is never left on the waiting overlay.
     */
    class ActionThread extends Thread {
        private int mode;

        ActionThread(int mode) {
            this.mode = mode;
        }

        // Service CGI 를 사용하는 공유기 처리
        void handleServiceCgi() {
            // Used for routers that answered useServiceCgi with 1. firm_version is fixed at 15.0
            // here instead of being queried. connectionResult starts at -1, so any early exit
            // below is reported as a generic failure.
            mMain.g.firm_version = 15.0F;
            connectionResult = -1;
            // Only installed routers compare AP and DHCP settings. A result of -1 aborts with
            // connectionResult still -1. A result of 1 is only recorded; the flow continues, and
            // showUI later sends the user to the notice page instead of the login or network
            // pages.
            if(!mMain.g.item.isSetupSSID) {
                int _result = WiFiManager.isAP_AND_DHCP_SAME(mMain);
                if(_result == -1) {
                    mMain.mHandler.post(showUI);
                    return;
                } else if(_result == 1) {
                    lastValidErrorCode = MainActivity.CONNECTED_AP_AND_DHCP_NOT_SAME;
                }
            }

            // A setup SSID uses loginType 7, meaning no login step. Success needs both a net-info
            // result of 0 and a router type other than -1.
            if(mMain.g.item.isSetupSSID) {
                mMain.g.loginType = 7;

                if (WiFiManager.getServiceNetInfo(mMain) == 0 && WiFiManager.getServiceRouterType(mMain) != -1) {
                    connectionResult = 0;
                }
            } else {
                // For an installed router, -1 from the login-type query leaves connectionResult at
                // -1. When the admin check returns 0, types 1, 2 and 3 are remapped to 6, 5 and 4;
                // other values pass through unchanged. Example: service type 2 with check 0
                // becomes 5, which triggers the automatic login below.
                int loginType = WiFiManager.getServiceLoginType(mMain);
                if (loginType != -1) {
                    mMain.g.loginType = loginType;
                    int check_admin = WiFiManager.getCheckAdminChanged(mMain);
                    if(check_admin != -1) {
                        if(check_admin == 0) {
                            switch (loginType) {
                                case 1: {
                                    mMain.g.loginType = 6;
                                    break;
                                }
                                case 2: {
                                    mMain.g.loginType = 5;
                                    break;
                                }
                                case 3: {
                                    mMain.g.loginType = 4;
                                    break;
                                }
                            }

                            // Types 5 and 6 try fixed default credentials. bPreLoginSuccess is set
                            // only if the login returns HTTP 200, net info returns 0, and
                            // item.router_type is no longer -1 after the router-type query.
                            if(mMain.g.loginType == 5 || mMain.g.loginType == 6) {
                                // 자동로그인
                                mMain.g.usrid = "admin";
                                mMain.g.usrpw = "admin";

                                if(WiFiManager.loginServiceCgi(mMain) == 200) {
                                    if(WiFiManager.getServiceNetInfo(mMain) == 0) {
                                        WiFiManager.getServiceRouterType(mMain);

                                        if(mMain.g.item.router_type != -1) {
                                            bPreLoginSuccess = true;
                                        }
                                    }
                                }
                            }
                        }
                        // connectionResult becomes 0 whenever the admin check did not fail, even
                        // if the automatic login did not succeed. In that case showUI sees
                        // bPreLoginSuccess false and, unless loginType is 0 or 7, opens the admin
                        // login page.
                        connectionResult = 0;
                    }
                }
            }

            mMain.mHandler.post(showUI);
        }

        @Override
        public void run() {
            // Scan mode only fills the list; the final post below makes showUI redraw it.
            if(mode == RESULT_SCAN) { // scan
                scanSSID();
            } else if(mode == RESULT_CONNECT) { // connect
                // 0 means the device joined the network. Any other value stays in
                // connectionResult, but resultMode is still RESULT_CONNECT, so showUI shows the
                // connection-failure screen whatever the value is.
                connectionResult = WiFiManager.connectToSSID(mMain, mMain.g.item);

                if(connectionResult == 0) {
                    // connectionResult is reset to -1 so that every later early return counts as
                    // failure unless a step sets 0. resultMode is switched so that showUI
                    // evaluates the probe results instead of the connect failure.
                    connectionResult = -1;
                    resultMode = RESULT_GET_BASIC_INFO;
                    // The IUX flag is set only when useServiceCgi returns 1, and that path hands
                    // off to handleServiceCgi. A result of -1 aborts. Any other value falls
                    // through to the firmware, router-type and login steps below.
                    mMain.g.item.bIsSupportIUX = false;

                    // 1. Service CGI 사용 여부 확인
                    if((mMain.g.useServiceCgi = WiFiManager.useServiceCgi(mMain)) == -1) {
                        connectionResult = -1;
                        mMain.mHandler.post(showUI);
                        return;
                    } else if(mMain.g.useServiceCgi == 1) {
                        mMain.g.item.bIsSupportIUX = true;
                        handleServiceCgi();
                        return;
                    }

                    // 2. Firmware Version 확인
                    if(!mMain.g.item.isSetupSSID) {
                        // Setup SSIDs skip both the firmware check and the AP/DHCP check. A
                        // non-zero result from the firmware query is treated as failure.
                        if(WiFiManager.getFirmwareVersion(mMain) != 0) {
                            connectionResult = -1;
                            mMain.mHandler.post(showUI);
                            return;
                        }

                        // Example: 8.52 stops here with NOT_SUPPORTED_FIRMWARE_VERSION, which
                        // showUI maps to the low-firmware warning page; 8.54 or higher continues.
                        if(mMain.g.firm_version < 8.54f) {
                            connectionResult = MainActivity.NOT_SUPPORTED_FIRMWARE_VERSION;
                            mMain.mHandler.post(showUI);
                            return;
                        }

                        // AP 와 DHCP 설정 비교
                        int _result = WiFiManager.isAP_AND_DHCP_SAME(mMain);
                        if(_result == -1) {
                            connectionResult = -1;
                            mMain.mHandler.post(showUI);
                            return;
                        } else if(_result == 1) {
                            lastValidErrorCode = MainActivity.CONNECTED_AP_AND_DHCP_NOT_SAME;
                        }
                    }

                    // 3. 라우터 타입 조회
                    if(WiFiManager.getRouterType(mMain) != -1) {
                        // This is reached only when the router-type query did not return -1;
                        // otherwise connectionResult stays -1. For installed routers the branch
                        // below reads mMain.g.loginType afterwards, so the value getAuthType
                        // leaves there decides which login path runs.
                        if(mMain.g.item.isSetupSSID) {
                            mMain.g.loginType = 7;
                        } else {
                            WiFiManager.getAuthType(mMain);
                        }

                        if(mMain.g.loginType != -1) {
                            switch (mMain.g.loginType) {
                                case 5: {
                                    mMain.g.usrid = "admin";
                                    mMain.g.usrpw = "admin";
                                    // Type 5 pre-logs in through a session refresh with the
                                    // default credentials and counts as success only when the
                                    // refresh returns 0.
                                    if(WiFiManager.sessionType_2_5_refresh(mMain) == 0) {
                                        bPreLoginSuccess = true;
                                    }
                                    break;
                                }
                                case 6: {
                                    mMain.g.usrid = "admin";
                                    mMain.g.usrpw = "admin";
                                    // Type 6 makes no request here. It builds an "id:password"
                                    // string encoded as Base64 with NO_WRAP, so no newline is
                                    // appended, and marks pre-login as succeeded.
                                    String authForm = mMain.g.usrid + ":" + mMain.g.usrpw;
                                    mMain.g.base64_auth = Base64.encodeToString(authForm.getBytes(),
                                            Base64.NO_WRAP);
                                    bPreLoginSuccess = true;
                                    break;
                                }
                            }
                            // Types 0 and 7 need no login, so they proceed straight to the network
                            // queries. Other types proceed only after a successful pre-login;
                            // otherwise the else branch reports success so that showUI opens the
                            // admin login page.
                            if(mMain.g.loginType == 0 || mMain.g.loginType == 7 || bPreLoginSuccess) {
                                // 네트워크 정보 조회
                                int returnStatusCode = WiFiManager.getNetInfo(mMain);
                                // Only HTTP 200 counts as success; any other status leaves
                                // connectionResult at -1.
                                if (returnStatusCode == 200) { // success
                                    connectionResult = 0;
                                }

                                // 타입별로 각 밴드 ssid 가져오기
                                if (mMain.g.item.router_type >= 1 && returnStatusCode == 200) {
                                    // The map is cleared between bands so that a key missing from
                                    // one response reads as null instead of carrying over the
                                    // previous band's value.
                                    HashMap<String, String> wl_info = new HashMap<String, String>();
                                    switch (mMain.g.item.router_type) {
                                        case 1: {
                                            returnStatusCode = WiFiManager.getCommonQuery(mMain, "info.cgi?act=wl_info&band=2", wl_info);
                                            mMain.g.item.SSID_2GHz = wl_info.get("ssid");
                                            mMain.g.item.SSID_2GHz_MAC = wl_info.get("mac");
                                            break;
                                        }
                                        case 2: {
                                            returnStatusCode = WiFiManager.getCommonQuery(mMain, "info.cgi?act=wl_info&band=2", wl_info);
                                            mMain.g.item.SSID_2GHz = wl_info.get("ssid");
                                            mMain.g.item.SSID_2GHz_MAC = wl_info.get("mac");

                                            wl_info.clear();
                                            returnStatusCode = WiFiManager.getCommonQuery(mMain, "info.cgi?act=wl_info&band=5", wl_info);
                                            mMain.g.item.SSID_5GHz = wl_info.get("ssid");
                                            break;
                                        }
                                        case 3: {
                                            returnStatusCode = WiFiManager.getCommonQuery(mMain, "info.cgi?act=wl_info&band=5", wl_info);
                                            mMain.g.item.SSID_5GHz = wl_info.get("ssid");
                                            break;
                                        }
                                        case 5: {
                                            returnStatusCode = WiFiManager.getCommonQuery(mMain, "info.cgi?act=wl_info&band=2", wl_info);
                                            mMain.g.item.SSID_2GHz = wl_info.get("ssid");
                                            mMain.g.item.SSID_2GHz_MAC = wl_info.get("mac");

                                            wl_info.clear();
                                            returnStatusCode = WiFiManager.getCommonQuery(mMain, "info.cgi?act=wl_info&band=5", wl_info);
                                            mMain.g.item.SSID_5GHz = wl_info.get("ssid");
                                            mMain.g.item.SSID_5GHz_MAC = wl_info.get("mac");

                                            wl_info.clear();
                                            returnStatusCode = WiFiManager.getCommonQuery(mMain, "info.cgi?act=wl_info&band=52", wl_info);
                                            mMain.g.item.SSID_5GHz_2 = wl_info.get("ssid");
                                            break;
                                        }
                                        case 6: {
                                            WiFiManager.getCommonQuery(mMain, "info.cgi?act=wl_info&band=2", wl_info);
                                            mMain.g.item.SSID_2GHz = wl_info.get("ssid");
                                            mMain.g.item.SSID_2GHz_MAC = wl_info.get("mac");

                                            wl_info.clear();
                                            WiFiManager.getCommonQuery(mMain, "info.cgi?act=wl_info&band=5", wl_info);
                                            mMain.g.item.SSID_5GHz = wl_info.get("ssid");
                                            mMain.g.item.SSID_5GHz_MAC = wl_info.get("mac");

                                            wl_info.clear();
                                            WiFiManager.getCommonQuery(mMain, "info.cgi?act=wl_info&band=6", wl_info);
                                            mMain.g.item.SSID_6GHz = wl_info.get("ssid");
                                            break;
                                        }
                                    }
                                    if (returnStatusCode != 200) {
                                        connectionResult = -1;
                                    }
                                }
                            } else {
                                // This branch is reached when a login is still required. Reporting
                                // success here sends showUI to the admin login page.
                                connectionResult = 0;
                            }
                        }
                    }
                }
            }

            // This final post covers scan mode and every connect-mode path that did not return
            // earlier.
            mMain.mHandler.post(showUI);
        }
    }

    /**
     * This layout holds the notice that no factory-default router was found; showUI shows it only
     * when the first scan entry is not a setup SSID.
     */
    private RelativeLayout setup_ssid_layout;
    private MainActivity mMain;
    private ListView scanListview;
    private SSIDListAdapter adapter;
    private TextView no_router_found;
    private TextView message;
    /**
     * These mode codes are shared by ActionThread.mode and resultMode. showUI and
     * fireCommonUIButtonEvent branch on resultMode, which connectSelectedSSID, prepareScanSSID and
     * the worker thread update.
     */
    final int RESULT_SCAN = 0;
    final int RESULT_CONNECT = 1;
    final int RESULT_GET_BASIC_INFO = 2;
    private int resultMode;
    private ActionThread actionThread;
    /**
     * Index of the highlighted row in mMain.g.mScanList, or -1 when none is selected. Each new
     * scan resets it to -1, and prepareConnection refuses to continue while it is -1.
     */
    private int lastSelectedItem = -1;
    /**
     * Written by the worker thread before it posts showUI, then read in showUI. The values used
     * are 0 for success, -1 for failure, or MainActivity.NOT_SUPPORTED_FIRMWARE_VERSION.
     */
    private int connectionResult = -1;
    /**
     * Counts steps in the retry cycle for a setup SSID. fireCommonUIButtonEvent advances it, and
     * showUI picks its failure message from it.
     */
    int nHiddeConnctAttemptCount = 0;
    /**
     * Holds -1, or CONNECTED_AP_AND_DHCP_NOT_SAME once a probe found that mismatch. Only
     * prepareConnection resets it.
     */
    int lastValidErrorCode = -1;
    /**
     * Set to true by the worker thread when a default-credential pre-login worked. Only
     * prepareConnection clears it.
     */
    boolean bPreLoginSuccess = false;

    final Runnable showUI = new Runnable() {
        @Override
        public void run() {
            // The overlay, title and buttons are reset first; the branches below then re-show the
            // overlay when a failure screen is needed.
            mMain.showCommonUI(false, null, null, null, false);
            mMain.setTitle("ipTIME 선택", "WiFi 무선으로 연결할 ipTIME 선택");
            mMain.setButtonStatus(true, true, true);

            if(resultMode == RESULT_SCAN) {
                boolean bIsScanedList = false;
                // checkHiddenSSID runs before the scan loop, so a found setup router is always at
                // index 0. That is why the first entry alone decides whether the "no setup router"
                // notice is shown.
                if(mMain.g.mScanList != null && mMain.g.mScanList.size() > 0) {
                    bIsScanedList = true;

                    if(mMain.g.mScanList.get(0).isSetupSSID) {
                        setup_ssid_layout.setVisibility(View.GONE);
                    } else {
                        setup_ssid_layout.setVisibility(View.VISIBLE);
                    }
                }

                adapter.notifyDataSetChanged();

                if(bIsScanedList == true) {
                    scanListview.setVisibility(View.VISIBLE);
                    no_router_found.setVisibility(View.GONE);
                    mMain.setButtonStatus(true, true, true);
                    scanListview.setSelection(0);
                } else {
                    scanListview.setVisibility(View.GONE);
                    no_router_found.setVisibility(View.VISIBLE);
                    mMain.setButtonStatus(true, false, true);
                }
            } else if(resultMode == RESULT_CONNECT) {
                // Trace of the setup-SSID cycle: failures reach showUI with counts 0, 1, 3 and 5.
                // A count of 5 wraps to 0 here and restarts the cycle. Counts 2 and 4 occur only
                // while the power and reset guides are on screen, so this switch has no text for
                // them.
                if(mMain.g.item.isSetupSSID) {
                    if(nHiddeConnctAttemptCount > 4) {
                        nHiddeConnctAttemptCount = 0;
                    }

                    String _conMsg = "";
                    mMain.setTitle("ipTIME 접속 실패", "설치할 ipTIME 접속 실패");

                    switch (nHiddeConnctAttemptCount) {
                        case 0 : {
                            _conMsg = "설치할 ipTIME 접속에 실패하였습니다.\n'다음' 버튼을 클릭하여 설치할 ipTIME으로 다시 접속 합니다.\n\n설정이 완료된 ipTIME을 사용하는 경우 하단의 체크박스를 선택 후 '다음' 버튼을 클릭하시기 바랍니다.";
                            break;
                        }
                        case 1: {
                            _conMsg ="설치할 ipTIME에 접속되지 않습니다.\n'다음' 버튼을 클릭하여 ipTIME의 전원을 껐다 켠 후 재접속을 실행 합니다.\n\n설정이 완료된 ipTIME을 사용하는 경우 하단의 체크박스를 선택 후 '다음' 버튼을 클릭하시기 바랍니다.";
                            break;
                        }
                        case 3: {
                            _conMsg ="설치할 ipTIME에 접속되지 않습니다.\n'다음' 버튼을 클릭하여 클릭하여 ipTIME을 초기화 후 재접속을 실행 합니다.\n\n설정이 완료된 ipTIME을 사용하는 경우 하단의 체크박스를 선택 후 '다음' 버튼을 클릭하시기 바랍니다.";
                            break;
                        }
                    }

                    mMain.setButtonStatus(false, true, false);
                    mMain.showCommonUI(true, _conMsg, AniFrame.failIndex, AniFrame.failDur, true);
                } else {
                    // An installed router gets a single failure message; the overlay button then
                    // returns to the list through setUI.
                    mMain.setTitle("연결 실패", "무선 네트워크 연결 실패");

                    mMain.setButtonStatus(false, true, false);
                    mMain.showCommonUI(true, "무선 네트워크 연결에 실패하였습니다.\n공유기의 상태를 확인 후 다시 시도하여 주시기 바랍니다.", AniFrame.failIndex, AniFrame.failDur, false);
                }
            } else if(resultMode == RESULT_GET_BASIC_INFO) {
                if(connectionResult == 0) {
                    // The AP/DHCP mismatch, or a router type of 0, goes to the notice page before
                    // any login decision is made.
                    if(lastValidErrorCode == MainActivity.CONNECTED_AP_AND_DHCP_NOT_SAME || mMain.g.item.router_type == 0) {
                        mMain.movePage(MainActivity.PAGE_NOTI_INTRO_STAGE, true);
                    } else {
                        if(mMain.g.loginType == 0 || mMain.g.loginType == 7 || bPreLoginSuccess) { // setup ssid 일 때는, loginType 값이 7로 들어감.
                            if(mMain.g.item.isSetupSSID) {
                                mMain.movePage(MainActivity.PAGE_SETUP_SSID_NETWORK, true);
                            } else {
                                mMain.movePage(MainActivity.PAGE_NETWORK_INFO, true);
                            }
                        } else { // 로그인 화면으로 이동
                            mMain.movePage(MainActivity.PAGE_ADMIN_LOGIN, true);
                        }
                    }
                } else {
                    // Any other non-zero result falls through to the generic error overlay, whose
                    // button returns to the list.
                    if(connectionResult == MainActivity.NOT_SUPPORTED_FIRMWARE_VERSION) { // old firmware
                        mMain.movePage(MainActivity.PAGE_WARNING_LOW_FIRMWARE_VERSION, true);
                    } else { // invalid value
                        mMain.setTitle(mMain.getString(R.string.common_err_title), mMain.getString(R.string.common_err_sub_title));
                        mMain.setButtonStatus(false, true, false);
                        mMain.showCommonUI(true, mMain.getString(R.string.common_err_desc), AniFrame.failIndex, AniFrame.failDur, false);
                    }
                }
            }
        }
    };

    /**
     * Shows the waiting overlay with all buttons disabled, then starts a connect thread for
     * mMain.g.item. It is called by prepareConnection and by the retry steps of the setup-SSID
     * cycle.
     */
    private void connectSelectedSSID() {
        String conMsg = null;
        if(mMain.g.item.isSetupSSID == true) {
            mMain.setTitle("ipTIME 접속", "공장 초기화된 ipTIME 접속");
            conMsg = "공장 초기화된 ipTIME으로 접속 중입니다.\n잠시만 기다려 주시기 바랍니다.";
        } else {
            mMain.setTitle("무선 연결 중", "선택한 ipTIME으로 무선 네트워크 구성");
            conMsg = "선택한 " + mMain.g.item.SSID + "(으)로 무선 네트워크 연결을 진행 중입니다.";
        }
        mMain.setButtonStatus(false, false, false);
        mMain.showCommonUI(true, conMsg, AniFrame.waitingIndex, AniFrame.waitingDur, false);

        resultMode = RESULT_CONNECT;
        actionThread = new ActionThread(resultMode);
        actionThread.start();
    }

    @Override
    public void fireButtonEvent(boolean isNext) {

        // The next button starts a connection to the selected row; the other button goes back to
        // the power page.
        if(isNext == true) {
            prepareConnection();
        } else {
            mMain.movePage(MainActivity.PAGE_IPTIME_POWER, false);
        }
    }

    @Override
    public void fireCommonUIButtonEvent(int checkState, int conf) {
        // Handles the overlay button, whose meaning depends on the last operation. After a connect
        // failure of a setup SSID it drives the retry cycle. In every other case it just returns
        // to the list.
        if(resultMode == RESULT_CONNECT) {
            if(mMain.g.item.isSetupSSID == true) {
                // A checkState of 1 is the checkbox for a router that is already set up: back to the
                // list and restart the failure cycle.
                if(checkState == 1) { //check
                    // A checkState of 1 is the checkbox for an already-configured router. It
                    // restores the list and restarts the cycle.
                    setUI();
                    nHiddeConnctAttemptCount = 0;
                } else {
                    // check nHiddeConnctAttemptCount
                    switch (nHiddeConnctAttemptCount) {
                        case 0: {
                            connectSelectedSSID();
                            break;
                        }
                        case 1: { // 전원 문제
                            mMain.setTitle("ipTIME 접속 실패", "설치할 ipTIME의 전원 재연결");
                            mMain.setButtonStatus(false, true, false);
                            mMain.showCommonUI(true, "설치할 ipTIME 공유기에 접속하지 못하였습니다.\n전원을 끄신 후 다시 켜 주시기 바랍니다.\n전원을 켠 뒤 CPU 또는 RUN LED가 1초 간격으로 깜박 거리는지 확인 후 '다음' 버튼을 클릭하여 설정을 계속 진행하시기 바랍니다.", AniFrame.powerInx, AniFrame.powerDur, false);
                            break;
                        }
                        case 2: {
                            connectSelectedSSID();
                            break;
                        }
                        case 3: { // 초기화 안내
                            mMain.setTitle("ipTIME 접속 실패", "설치할 ipTIME을 초기화 (Reset)");
                            mMain.setButtonStatus(false, true, false);
                            mMain.showCommonUI(true, "설치할 ipTIME 공유기에 접속하지 못하였습니다.\n리셋 버튼을 누른 상태에서 CPU 또는 RUN LED가 빠르게 깜빡거리면 리셋 버튼을 뗍니다.\nCPU 또는 RUN LED가 10초 이상 지속적으로 깜빡일 때까지 기다립니다.\nLED의 정상동작을 확인 후 '다음' 버튼을 클릭하여 설정을 진행하시기 바랍니다.", AniFrame.resetIndex, AniFrame.resetDur, false);
                            break;
                        }
                        case 4: { // 다시 접속
                            connectSelectedSSID();
                            break;
                        }
                    }

                    // The count is increased on the main thread right after the step is chosen. A
                    // thread started in the same step posts showUI to that same thread, so showUI
                    // always sees the new value. Example: tapping at 0 reconnects and sets 1; if
                    // that fails, showUI shows the power-cycle message.
                    nHiddeConnctAttemptCount++;
                }
            } else { // 연결 실패
                setUI();
            }
        } else if(resultMode == RESULT_GET_BASIC_INFO) {
            setUI();
        }
    }

    /**
     * Returns to the list view without rescanning; the current list and selection are kept.
     */
    private void setUI() {
        mMain.showCommonUI(false, null, null, null, false);
        mMain.setTitle("ipTIME 선택", "WiFi 무선으로 연결할 ipTIME 선택");
        mMain.setButtonStatus(true, true, true);
    }

    @Override
    public void fireExtraButtonEvent() {
        // The extra button is labelled as a rescan and always starts a fresh scan.
        prepareScanSSID();
    }

    @Override
    public void onAttach(Context context) {
        // mMain is set only for an Activity context, and the cast assumes that Activity is a
        // MainActivity.
        super.onAttach(context);

        if(context instanceof Activity) {
            mMain = (MainActivity)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstance) {
        View view = inflator.inflate(R.layout.wifi_list_layout, container, false);
        scanListview = view.findViewById(R.id.scanListview);
        adapter = new SSIDListAdapter();
        scanListview.setAdapter(adapter);
        no_router_found = view.findViewById(R.id.no_router_found);
        setup_ssid_layout = view.findViewById(R.id.setup_ssid_layout);
        message = view.findViewById(R.id.message);

        // A tap only records the position and redraws rows to move the highlight; connecting waits
        // for the next button.
        scanListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                lastSelectedItem = position;
                adapter.notifyDataSetChanged();
            }
        });

        // Each new view starts the setup-SSID retry cycle from the beginning.
        nHiddeConnctAttemptCount = 0;
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 화면 크기에 따라 목록 높이 조정
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Small and normal screens give the list 45% of the screen height, and larger ones 65%.
        // Example: 1920 px × 0.45 = 864 px.
        double scaleFactor;
        if(screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL || screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL ) {
            scaleFactor = 0.45;
        } else {
            scaleFactor = 0.65;
        }

        // Both the list and the empty-result text get the same height. The casts assume that their
        // parent is a LinearLayout.
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)scanListview.getLayoutParams();
        param.height = (int)(MainActivity.mScreenHeightInPixel * scaleFactor);
        scanListview.setLayoutParams(param);

        param = (LinearLayout.LayoutParams)no_router_found.getLayoutParams();
        param.height = (int)(MainActivity.mScreenHeightInPixel * scaleFactor);
        no_router_found.setLayoutParams(param);


        mMain.setTitle("ipTIME 선택", "WiFi 무선으로 연결할 ipTIME 선택");
        mMain.setButtonStatus(true, true, true);
        mMain.setExtraButtonText("재검색");
        no_router_found.setText("무선 네트워크가 검색되지 않았습니다.\n'재검색' 버튼을 클릭하여 다시 검색합니다.");
        no_router_found.setVisibility(View.GONE);
        // A non-null empty list from an earlier scan shows the empty text at once. A null list
        // means no scan has run yet, and onResume starts one.
        if(mMain.g.mScanList != null) {
            if(mMain.g.mScanList.size() <= 0) {
                scanListview.setVisibility(View.GONE);
                no_router_found.setVisibility(View.VISIBLE);
                mMain.setButtonStatus(true, false, true);
            }
        }

        // The notice stays hidden until showUI has a scan result whose first entry is not a setup
        // SSID.
        message.setText("설치가 필요한 공장 초기화 상태의 공유기가 검색되지 않았습니다. 공유기를 새로 설치하시려면 해당 공유기의 상태를 확인 후 '재검색' 버튼을 클릭하세요.");
        setup_ssid_layout.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // An existing list is just redrawn. A scan starts only when no list exists and no thread
        // has been started by this fragment.
        if(mMain.g.mScanList != null) {
            adapter.notifyDataSetChanged();
        } else {
            if(actionThread == null) {
                prepareScanSSID();
            }
        }
    }

    private void prepareScanSSID() {
        // The list is created on first use and cleared in place; the adapter is notified before
        // the thread starts so that old rows disappear. The selection is reset because the old
        // indices no longer apply.
        if(mMain.g.mScanList == null) {
            mMain.g.mScanList = new ArrayList<ItemData>();
        }

        lastSelectedItem = -1;
        mMain.g.mScanList.clear();
        adapter.notifyDataSetChanged();

        mMain.setTitle("ipTIME 무선검색", "WiFi 무선으로 연결할 ipTIME 검색");
        mMain.setButtonStatus(false, false, false);
        StringBuilder sb = new StringBuilder();
        sb.append("WiFi 무선으로 연결할 ipTIME을 검색하고 있습니다.\n검색된 무선AP의 수에 따라 1분 이상의 시간이 소요될 수 있습니다.");
        // Android 10 이상에서는 연결 요청 팝업 안내 추가
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 and later the message also tells the user to accept the system
            // connection-request popup.
            sb.append("\n\n*화면 하단에 연결 요청 팝업창이 표시되면 [연결] 버튼을 클릭하세요.");
        }

        mMain.showCommonUI(true, sb.toString(), AniFrame.waitingIndex, AniFrame.waitingDur, false);

        // resultMode is set before the thread starts because showUI reads it once the scan ends.
        resultMode = RESULT_SCAN;
        actionThread = new ActionThread(resultMode);
        actionThread.start();
    }

    private void checkHiddenSSID() {
        // Runs on the worker thread. It builds a setup entry for the fixed helper SSID (open, 2.4
        // GHz) and adds it to the list only if connectToSSID returns 0, trying along the way to
        // learn its model name.
        ItemData item = new ItemData();
        item.SSID = WizardData.WL_IPTIME_HELPER_SSID;
        item.password = "";
        item.BSSID = null;
        item.connectionType = 0;
        item.isSetupSSID = true;
        item.frequency = 2;
        item.bIsSupportIUX = false;

        if (WiFiManager.connectToSSID(mMain, item) == 0) {
            ResponseData responseData = new ResponseData();
            int status_code = WiFiManager.__callService(mMain, "product/name", null, responseData, -1);
            // A 200 with a non-null "result" field adds the entry with that model name. A JSON
            // error, or a null result, falls through to the socket query below.
            if (status_code == 200) {
                try {
                    JSONObject parentObj = new JSONObject(responseData.bodyData);
                    if (!parentObj.isNull("result")) {
                        item.modelName = parentObj.getString("result");
                        mMain.g.mScanList.add(item);
                        return;
                    }
                } catch (Exception ex) {
                    //ignore
                }
            } else if (status_code == -1) {
                // A status of -1 adds the entry without a model name and skips the socket query.
                mMain.g.mScanList.add(item);
                return;
            }

            // The response object is cleared so that the service call's body cannot be mistaken
            // for the socket reply.
            responseData.clear();
            // A minimal HTTP/1.1 request built by hand: the request line, a Referer header naming
            // the gateway on port 80, and the blank line that ends the headers.
            String headerData = String.format("GET /login/hostinfo2.cgi HTTP/1.1\r\n%s\r\n\r\n", String.format("Referer: http://%s:%d", mMain.g.gateway, 80));
            WiFiManager.sendViaSocket(mMain.g.gateway, 80, headerData, responseData);
            if (responseData.http_code == 200) {
                if(responseData.bodyData != null) {
                    String[] arrStr = responseData.bodyData.split("\n");
                    if(arrStr != null && arrStr.length > 0) {
                        for(String str: arrStr) {
                            // Lines are read as key=value, and only lines with exactly two parts
                            // count. Example: "product_name=X1" sets "X1", while
                            // "product_name=a=b" splits into three parts and is ignored. If
                            // several lines match, the last one wins.
                            String[] arrStrKeyValue = str.split("=");
                            if(arrStrKeyValue.length == 2 && arrStrKeyValue[0].equalsIgnoreCase("product_name")) {
                                item.modelName = arrStrKeyValue[1];
                            }
                        }
                    }
                }
            }

            // The entry is added whether or not a model name was found, as long as the connection
            // succeeded.
            mMain.g.mScanList.add(item);
        }
    }

    private void scanSSID() {
        // The setup-SSID probe runs first so that its entry, if any, lands at index 0.
        checkHiddenSSID();

        List<ScanResult> resultList = WiFiManager.scanipTIMERouter(mMain);
        // With no scan results only the setup entry, if one was found, remains in the list.
        if(resultList == null || resultList.size() <= 0) {
            return;
        }

        for(ScanResult res: resultList) {
            // Networks with an empty SSID are skipped.
            if(res.SSID.length() <= 0) {
                continue;
            }

            // The BSSID is lower-cased, then kept only if it starts with one of eight fixed
            // prefixes; all other networks are dropped.
            String bssidLower = res.BSSID.toLowerCase();
            if(!bssidLower.startsWith("00:26:66") && !bssidLower.startsWith("00:08:9f") && !bssidLower.startsWith("64:e5:99") && !bssidLower.startsWith("90:9f:33")
                    && !bssidLower.startsWith("88:36:6c") && !bssidLower.startsWith("70:5d:cc") && !bssidLower.startsWith("58:86:94") && !bssidLower.startsWith("b0:38:6c")) {
                continue;
            }

            ItemData item = new ItemData();
            item.signalQuality = res.level;


            // Example: 2437 MHz gives 2, 5180 MHz gives 5, and 5955 MHz (at or above 5925) gives
            // 6.
            if (res.frequency >= 5000) {  //주파수대역확인
                item.frequency = res.frequency >= 5925 ? 6 : 5;
            } else {
                item.frequency = 2;
            }

            item.SSID = res.SSID;
            item.BSSID = res.BSSID;

            // Checks run in order and the first match wins, so a string containing both "SAE" and
            // "WEP" becomes type 7. "EAP" is checked before the WPA tests, so "[WPA2-EAP-CCMP]"
            // becomes type 2.
            if(res.capabilities.contains("OWE")) {
                item.connectionType = 6;
            } else if(res.capabilities.contains("SAE")) {
                item.connectionType = 7;
            } else if(res.capabilities.contains("WEP")) {
                item.connectionType = 1;
                item.authdesc = "WEP - 보안이 설정됨";
            } else if(res.capabilities.contains("EAP")) {
                item.connectionType = 2;
                item.authdesc = "802.1x EAP - 보안이 설정됨";
            } else { // WPA
                boolean []opt = {false, false};

                // "WPA-" with the hyphen matches WPA1 only, because "WPA2-PSK" does not contain
                // it. Example: "[WPA-PSK-TKIP][WPA2-PSK-CCMP]" gives 3, "[WPA2-PSK-CCMP]" gives 5,
                // and "[ESS]" gives 0 (open).
                if(res.capabilities.contains("WPA-")) {
                    opt[0] = true;
                }
                if(res.capabilities.contains("WPA2")) {
                    opt[1] = true;
                }

                if(opt[0] && opt[1]) {
                    item.connectionType = 3;
                    item.authdesc = "WPA/WPA2-PSK - 보안이 설정됨";
                } else if(!opt[0] && !opt[1]){
                    item.connectionType = 0;
                    item.authdesc = "OPEN - 보안이 설정되지 않음";
                } else if(opt[0]) {
                    item.connectionType = 4;
                    item.authdesc = "WPA-PSK - 보안이 설정됨";
                } else {
                    item.connectionType = 5;
                    item.authdesc = "WPA2-PSK - 보안이 설정됨";
                }
            }
            WifiManager wifiManager = (WifiManager)mMain.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The raw dBm level is turned into a bar index: on API 30 and later by the system's
            // own scale, earlier into 5 levels, 0 to 4. The adapter draws 0 to 4 as signal01 to
            // signal05 and any other value as signal00.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                item.signalQuality = wifiManager.calculateSignalLevel(item.signalQuality);
            } else {
                item.signalQuality = WifiManager.calculateSignalLevel(item.signalQuality, 5);
            }
            // The router type is unknown (-1) until a connection probes it.
            item.router_type = -1;
            item.isSetupSSID = false;
            item.bIsSupportIUX = false;
            mMain.g.mScanList.add(item);
        }
    }

    private void prepareConnection() {
        // Without a selection a popup is shown and nothing else changes.
        if(lastSelectedItem == -1) {
            mMain.showPopup("알림", "연결할 ipTIME을 선택하세요.", MainActivity.POPUP_OPTION_ERROR, null);
            return;
        }
        // mMain.g is reset before the chosen entry is stored in it. lastValidErrorCode and
        // bPreLoginSuccess are cleared here because the worker thread only ever sets them.
        mMain.g.init();
        lastValidErrorCode = -1;
        bPreLoginSuccess = false;
        mMain.g.item = mMain.g.mScanList.get(lastSelectedItem);

        if(!mMain.g.item.isSetupSSID) {
            // Open (0) and OWE (6) networks need no password and connect at once. Every other
            // security type goes to the password page first.
            if(mMain.g.item.connectionType == 0 || mMain.g.item.connectionType == 6) { // 보안 설정이 없는 네트워크는 바로 접속
                connectSelectedSSID();
            } else {
                mMain.movePage(MainActivity.PAGE_WIRELESS_AUTH, true);
            }
        } else {
            connectSelectedSSID();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops a showUI still waiting in the handler so that it does not run against this
        // fragment's destroyed views.
        mMain.mHandler.removeCallbacks(showUI);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Rows are read by position straight from mMain.g.mScanList, so every change to that list must
     * be followed by notifyDataSetChanged.
     */
    private class SSIDListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mMain.g.mScanList != null ? mMain.g.mScanList.size(): 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int index, View v, ViewGroup parent) {
            // A recycled row is reused; a new one is inflated only when none is supplied.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) mMain.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.wifi_list_item, null);
            }

            // The selected row gets a solid highlight. Other rows alternate by 1-based position:
            // index 0 uses the odd drawable and index 1 the even one.
            if(lastSelectedItem == index) {
                v.setBackgroundColor(Color.parseColor("#E1EDB8"));
            } else {
                v.setBackgroundResource((index + 1) % 2 == 0 ? R.drawable.listitem_even : R.drawable.listitem_odd);
            }

            TextView label = v.findViewById(R.id.listtext);
            TextView ssidLabel = v.findViewById(R.id.AuthText);
            ImageView img_signal = v.findViewById(R.id.img_signal);
            ImageView listimg = v.findViewById(R.id.listimg);

            ItemData item = mMain.g.mScanList.get(index);

            int signal_resource = R.drawable.signal00;

            // Bar indices 0 to 4 map to signal01 to signal05; any other value keeps signal00.
            switch(item.signalQuality) {
                case 0: {
                    signal_resource = R.drawable.signal01;
                    break;
                }
                case 1: {
                    signal_resource = R.drawable.signal02;
                    break;
                }
                case 2: {
                    signal_resource = R.drawable.signal03;
                    break;
                }
                case 3: {
                    signal_resource = R.drawable.signal04;
                    break;
                }
                case 4: {
                    signal_resource = R.drawable.signal05;
                    break;
                }
            }

            if(item.isSetupSSID) {
                label.setTextColor(Color.parseColor("#000000"));
                label.setTypeface(null, Typeface.BOLD);
                label.setText("설치가 필요함");
                if(item.modelName != null) {
                    // A fixed prefix string is removed from the model name before it is shown in
                    // parentheses after the setup SSID label.
                    String postfixName = item.modelName.replace("ipTIME ", "");
                    ssidLabel.setText("iptime_setup (" + postfixName +")");
                } else {
                    ssidLabel.setText("iptime_setup");
                }

                listimg.setImageResource(R.mipmap.wireless_router_new);
            } else {
                label.setTextColor(Color.parseColor("#888888"));
                label.setTypeface(null, Typeface.NORMAL);
                label.setText("설치됨");
                ssidLabel.setText(item.SSID);
                // Open networks (type 0) get the plain router icon; every secured type gets the
                // icon with the lock.
                if(item.connectionType == 0) {
                    listimg.setImageResource(R.mipmap.wireless_router);
                } else {
                    listimg.setImageResource(R.mipmap.wireless_router_auth);
                }
            }

            img_signal.setImageResource(signal_resource);
            return v;
        }
    }
}
