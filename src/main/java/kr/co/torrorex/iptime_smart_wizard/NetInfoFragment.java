/*
 * Shows the router's model, address, subnet, DHCP state and wireless network names, all read from
 * the shared wizard state on the host MainActivity, and then picks the next wizard page. On Next,
 * after a Wi-Fi check passes, it either goes to account setup or starts a background check. For a
 * router in setup, the check searches the network for an address clash and for another DHCP
 * server, then asks the router whether its WAN port is connected. For any other router, the check
 * only runs a DNS query. The worker thread writes connectionResult and flags on mMain.g, then
 * posts showUI to the main handler, which restores the header and buttons and routes on those
 * values.
 */
package kr.co.torrorex.iptime_smart_wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

public class NetInfoFragment extends PageFragment {
    private TextView iptime_model;
    private TextView iptime_IP;
    private TextView iptime_subnet;
    private TextView iptime_dhcponoff;
    private TextView wireless_network;
    private TextView message;

    /**
     * Holds -1 until the worker sets it. 200 means success, 502 leads to the captcha case, and any
     * other value shows the common error screen. The worker thread writes it and showUI reads it
     * after the post.
     */
    private  int connectionResult = -1;

    /**
     * Set in onAttach only when the context is an Activity, and cast to MainActivity there. Every
     * other method dereferences it without a null check.
     */
    private MainActivity mMain = null;
    private ActionThread actionThread;

    /**
     * Kept so that showUI and fireCommonUIButtonEvent can restore the header after the progress
     * screen has replaced it.
     */
    String title;
    String titleDesc;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            mMain = (MainActivity)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.network_info, container, false);

        iptime_model = view.findViewById(R.id.iptime_model);
        iptime_IP = view.findViewById(R.id.iptime_IP);
        iptime_subnet = view.findViewById(R.id.iptime_subnet);
        iptime_dhcponoff = view.findViewById(R.id.iptime_dhcponoff);
        wireless_network = view.findViewById(R.id.wireless_network);
        message = view.findViewById(R.id.message);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        title = "ipTIME 정보";
        titleDesc = "ipTIME 정보";

        mMain.setTitle("ipTIME 정보", "ipTIME 정보");
        mMain.setButtonStatus(true, true, false);

        // Null values show as empty text. The DHCP value is upper-cased for display.
        iptime_model.setText((mMain.g.item.modelName != null) ?  mMain.g.item.modelName : "");
        iptime_IP.setText((mMain.g.iptime_ip != null) ?  mMain.g.iptime_ip : "");

        iptime_subnet.setText((mMain.g.iptime_subnet != null) ?  mMain.g.iptime_subnet : "");
        iptime_dhcponoff.setText((mMain.g.iptime_dhcp != null) ?  mMain.g.iptime_dhcp.toUpperCase() : "");

        // router_type picks which band names are listed, joined by commas. When isSetupSSID is
        // set, the names in item are first overwritten with fixed defaults, so later pages see
        // them too. For example, type 2 shows "iptime,iptime5G". Unknown types show empty text.
        switch(mMain.g.item.router_type) {
            case 1:{    // 2.4GHz
                if (mMain.g.item.isSetupSSID) {
                    mMain.g.item.SSID_2GHz = "iptime";
                    wireless_network.setText(mMain.g.item.SSID_2GHz);
                } else
                    wireless_network.setText((mMain.g.item.SSID_2GHz != null) ?  mMain.g.item.SSID_2GHz : "");
            }break;
            case 2: {   // 2.4GHz + 5GHz
                if (mMain.g.item.isSetupSSID) {
                    mMain.g.item.SSID_2GHz = "iptime";
                    mMain.g.item.SSID_5GHz = "iptime5G";

                    wireless_network.setText(mMain.g.item.SSID_2GHz+","+mMain.g.item.SSID_5GHz);
                } else
                    wireless_network.setText(((mMain.g.item.SSID_2GHz != null) ?  mMain.g.item.SSID_2GHz : "")+","+
                            ((mMain.g.item.SSID_5GHz != null ? mMain.g.item.SSID_5GHz : "")));
            }break;
            case 3: {   // 5GHz
                if (mMain.g.item.isSetupSSID) {
                    mMain.g.item.SSID_5GHz = "iptime5G";
                    wireless_network.setText(mMain.g.item.SSID_5GHz);
                } else
                    wireless_network.setText((mMain.g.item.SSID_5GHz != null) ?  mMain.g.item.SSID_5GHz : "");
            }break;
            // When isSetupSSID is not set, a missing name becomes empty between the commas; for
            // example, only the 2.4GHz name set gives "iptime,,".
            case 5: {   // 2.4GHz + 5GHz x2
                if (mMain.g.item.isSetupSSID) {
                    mMain.g.item.SSID_2GHz = "iptime";
                    mMain.g.item.SSID_5GHz = "iptime5G-1";
                    mMain.g.item.SSID_5GHz_2 = "iptime5G-2";

                    wireless_network.setText(mMain.g.item.SSID_2GHz+","+mMain.g.item.SSID_5GHz+","+
                            ((mMain.g.item.SSID_5GHz_2) != null ? mMain.g.item.SSID_5GHz_2 : ""));
                } else
                    wireless_network.setText(((mMain.g.item.SSID_2GHz != null) ?  mMain.g.item.SSID_2GHz : "")+","+
                            ((mMain.g.item.SSID_5GHz != null ? mMain.g.item.SSID_5GHz : ""))+","+
                            ((mMain.g.item.SSID_5GHz_2 != null ? mMain.g.item.SSID_5GHz_2 : "")));
            }break;
            case 6: {   // 2.4GHz + 5GHz + 6GHz
                if (mMain.g.item.isSetupSSID) {
                    mMain.g.item.SSID_2GHz = "iptime";
                    mMain.g.item.SSID_5GHz = "iptime5G";
                    mMain.g.item.SSID_6GHz = "iptime6G";

                    wireless_network.setText(mMain.g.item.SSID_2GHz+","+mMain.g.item.SSID_5GHz+","+
                            ((mMain.g.item.SSID_6GHz) != null ? mMain.g.item.SSID_6GHz : ""));
                } else
                    wireless_network.setText(((mMain.g.item.SSID_2GHz != null) ?  mMain.g.item.SSID_2GHz : "")+","+
                            ((mMain.g.item.SSID_5GHz != null ? mMain.g.item.SSID_5GHz : ""))+","+
                            ((mMain.g.item.SSID_6GHz != null ? mMain.g.item.SSID_6GHz : "")));
            }break;
            default:
                wireless_network.setText("");
                break;
        }

        // The text follows the same branch order as fireButtonEvent: setup first, then loginType 0
        // or 4 to 6 for account setup, and every other case for the internet check.
        if (mMain.g.item.isSetupSSID)
            message.setText("WiFi로 연결된 네트워크 정보입니다.\n" +
                    "'다음' 버튼을 클릭하여 네트워크 구성을 확인합니다.");
        else if (mMain.g.loginType == 0 || (mMain.g.loginType >= 4 && mMain.g.loginType <= 6)) {
            message.setText("WiFi로 연결된 네트워크 정보입니다.\n" +
                    "'다음' 버튼을 클릭하여 관리자 계정을 설정합니다.");
        } else {
            message.setText("WiFi로 연결된 네트워크 정보입니다.\n" +
                    "'다음' 버튼을 클릭하여 인터넷 연결 상태를 확인합니다.");
        }
    }

    @Override
    public void fireButtonEvent(boolean isNext) {
        if(isNext) {
            // If the Wi-Fi check fails, Next does nothing and no state changes.
            if (!mMain.checkWiFIConnection())
                return;
            // Set before branching, so the flag is true whichever page comes next.
            mMain.g.isRouterMode = true;

            if (mMain.g.item.isSetupSSID) {
                prepareExamineNetwork();
            } else if (mMain.g.loginType == 0 || (mMain.g.loginType >= 4 && mMain.g.loginType <= 6)) {
                mMain.movePage(MainActivity.PAGE_SETTING_ACCOUNT, true);
            } else
                prepareExamineNetwork();
        } else {
            // The Back path moves to page 12 without touching any wizard flags.
            mMain.movePage(MainActivity.PAGE_IPTIME_LIST, false);
        }
    }

    /**
     * Hides the common overlay and restores this page's header and buttons. checkState and conf
     * are not used.
     */
    @Override
    public void fireCommonUIButtonEvent(int checkState, int conf) {
        mMain.setTitle(title, titleDesc);
        mMain.setButtonStatus(true, true, false);

        mMain.showCommonUI(false, null, null, null, false);
    }

    /**
     * Disables all three buttons and shows the waiting animation. It then resets the result and
     * every flag that showUI reads, and clears network_list so that search results are not mixed
     * with older ones. Only after that does it start a fresh ActionThread.
     */
    private void prepareExamineNetwork() {
        mMain.setTitle((mMain.g.item.isSetupSSID) ?  "네트워크 구성 확인" : "인터넷 연결 확인",
                (mMain.g.item.isSetupSSID) ? "ipTIME의 네트워크 구성 확인" : "ipTIME의 인터넷 연결 확인");

        mMain.setButtonStatus(false, false, false);
        mMain.showCommonUI(true, (mMain.g.item.isSetupSSID) ? "설정할 ipTIME을 확인 중입니다." : "인터넷 연결 상태를 확인 중입니다.",
                AniFrame.waitingIndex, AniFrame.waitingDur, false);

        connectionResult = -1;
        mMain.g.bInternetConnectionOK = false;
        mMain.g.bInitial_IP_Conflict = false;
        mMain.g.bInitial_WANPort_Connected = false;
        mMain.g.dhcpInSameNetwork.bDhcp = false;
        mMain.g.network_list.clear();
        actionThread = new ActionThread();
        actionThread.start();
    }

    /**
     * Runs off the UI thread and touches no views itself; all UI changes go through the showUI
     * post at the end of run.
     */
    class ActionThread extends Thread {
        public void run() {
            if(mMain.g.item.isSetupSSID) {
                connectionResult = WiFiManager.apcpSearch(mMain);
                // The conflict check runs only after a successful search. The dhcpdSearch result
                // then replaces connectionResult, so a failed DHCP search also skips the WAN check
                // below.
                if(connectionResult == 200) {
                    // 검색된 장비 중 ipTIME과 같은 IP를 쓰는 장비가 있으면 IP 충돌
                    if (mMain.g.network_list.size() > 0) {
                        for (int i = 0; i < mMain.g.network_list.size(); i++) {
                            WizardData.NetworkElem ne = mMain.g.network_list.get(i);
                            // The first device whose ipaddr equals the router's address sets the
                            // conflict flag and ends the loop.
                            if ((ne.ipaddr != null && mMain.g.iptime_ip.equals(ne.ipaddr))) {
                                mMain.g.bInitial_IP_Conflict = true;
                                break;
                            }
                        }
                    }

                    // 같은 네트워크에 DHCP 서비스를 쓰는 장비가 있는지 확인
                    connectionResult = WiFiManager.dhcpdSearch(mMain);
                }

                // The WAN check runs only when there is no conflict, no other DHCP server, and the
                // searches succeeded. Otherwise connectionResult and the flags pass to showUI as
                // they are.
                if (!mMain.g.bInitial_IP_Conflict && !mMain.g.dhcpInSameNetwork.bDhcp &&
                        connectionResult == 200) {
                    // With useServiceCgi set to 1, getWanConnected returns 0 for not connected and
                    // 1 for connected. Any other value is kept as connectionResult, and showUI
                    // handles it as an error code.
                    if (mMain.g.useServiceCgi == 1) {
                        int wanConnected = WiFiManager.getWanConnected(mMain);
                        switch (wanConnected) {
                            case 0: // 연결 안됨
                                connectionResult = 200;
                                mMain.g.bInitial_WANPort_Connected = false;
                                break;
                            case 1:
                                connectionResult = 200;
                                mMain.g.bInitial_WANPort_Connected = true;
                                // The DNS query runs only below Android Q (API 29).
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                    WiFiManager.queryDNS(mMain);
                                }
                                break;
                            default:
                                connectionResult = wanConnected;
                                break;
                        }
                    } else {
                        HashMap<String, String> body = new HashMap<String, String>();
                        // This branch lies inside the isSetupSSID branch, so the "&iptime_setup=1"
                        // suffix is always appended here.
                        String command = String.format("info.cgi?act=net_info%s",
                                (mMain.g.item.isSetupSSID) ? "&iptime_setup=1" : "");
                        connectionResult = WiFiManager.getCommonQuery(mMain, command, body);
                        if (connectionResult == 200) {
                            String status = body.get("wan_status");
                            // A missing wan_status, or any value other than exactly "connected",
                            // counts as disconnected.
                            if (status == null || !status.equals("connected")) {
                                mMain.g.bInitial_WANPort_Connected = false;
                            } else {
                                mMain.g.bInitial_WANPort_Connected = true;

                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                    WiFiManager.queryDNS(mMain);
                                }
                            }
                        }
                    }
                }
            } else
                WiFiManager.queryDNS(mMain);
            // Posting to the main handler moves the view updates onto the UI thread, after all of
            // the worker's writes are done.
            mMain.mHandler.post(showUI);
        }
    }

    final Runnable showUI = new Runnable() {
        public void run() {
            mMain.setTitle(title, titleDesc);
            mMain.setButtonStatus(true, true, false);
            mMain.showCommonUI(false, null, null, null, false);

            // For a router not in setup, it goes straight to the internet result page whatever
            // connectionResult holds.
            if (!mMain.g.item.isSetupSSID) {
                mMain.movePage(MainActivity.PAGE_INTERNET_CONNECTION_RESULT, true);
                return;
            }

            // The default case covers every code except 200 and 502, including -1.
            switch (connectionResult) {
                default:
                    mMain.setTitle(mMain.getString(R.string.common_err_title),
                            mMain.getString(R.string.common_err_sub_title));
                    mMain.setButtonStatus(false, true, false);

                    mMain.showCommonUI(true,
                            mMain.getString(R.string.common_err_desc),
                            AniFrame.failIndex, AniFrame.failDur, false);
                    break;
                case 502:  // captcha 문제
                    // A 502 result leads to a captcha refresh only for loginType 3 or 4; every
                    // other login type gets the generic error screen.
                    if (mMain.g.loginType != 3 &&
                            mMain.g.loginType != 4) {
                        mMain.setTitle(mMain.getString(R.string.common_err_title),
                                mMain.getString(R.string.common_err_sub_title));
                        mMain.setButtonStatus(false, true, false);

                        mMain.showCommonUI(true,
                                mMain.getString(R.string.common_err_desc),
                                AniFrame.failIndex, AniFrame.failDur, false);
                    } else
                        mMain.showCaptchaRefresh();
                    break;
                case 200:
                    // Routing priority: another DHCP server first, then an address conflict, then
                    // a connected WAN port. With a connected WAN port, bInternetConnectionOK,
                    // which was cleared before the thread started, chooses between the result page
                    // and the connection type page.
                    if(mMain.g.dhcpInSameNetwork.bDhcp)
                        mMain.movePage(MainActivity.PAGE_NOTI_DHCP_PAGE, true);
                    else if (mMain.g.bInitial_IP_Conflict)
                        mMain.movePage(MainActivity.PAGE_CHANGE_IP_ADDRESS, true);
                    else if (mMain.g.bInitial_WANPort_Connected) {
                        if (mMain.g.bInternetConnectionOK)
                            mMain.movePage(MainActivity.PAGE_INTERNET_CONNECTION_RESULT, true);
                        else
                            mMain.movePage(MainActivity.PAGE_INTERNET_CONNECTION_TYPE, true);
                    }
                    else
                        mMain.movePage(MainActivity.PAGE_INTERNET_CONNECTION_TYPE, true);
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
