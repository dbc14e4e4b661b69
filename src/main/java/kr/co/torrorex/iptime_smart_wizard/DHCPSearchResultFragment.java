/*
 * Reports whether an upstream router was found on the LAN port while setting up the ipTIME as an
 * AP/hub. configurePageContent sorts the dhcpInSameNetwork values into three outcomes and fills
 * the image, texts and guide to match. For the two failure outcomes, imgUpdate keeps flipping
 * between two images on mMain.mHandler. The user can re-run the search: prepareResearch shows a
 * waiting overlay and starts ActionThread, which runs the WiFiManager searches off the UI thread
 * and stores the status in connectionResult. It then posts showUI, which rebuilds the page on a
 * 200 result or shows the common error screen.
 */
package kr.co.torrorex.iptime_smart_wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DHCPSearchResultFragment extends PageFragment implements View.OnClickListener {
        private MainActivity mMain;
        private ImageView imageView;
        private TextView message, next_guide;

        private ImageView check_recheck, check_setting_wireless;
        private LinearLayout fail_layout, check_setting_layout, check_wireless_layout;
        private TextView fail_msg1, fail_msg2;

        private ActionThread actionThread;

        private String title, titleDesc;

        /**
         * ActionThread only runs the searches when its mode is QUERY_RESEARCH_ROUTER, and
         * prepareResearch always passes that mode.
         */
        private final int QUERY_RESEARCH_ROUTER = 0;
        private final int QUERY_STOP_DHCP = 1;
        private int currentQuery = QUERY_RESEARCH_ROUTER;

        /**
         * Written by ActionThread and read by showUI after the post, so it holds the status of the
         * latest search, or -1 before any search.
         */
        private int connectionResult = -1;

        /**
         * Holds the two drawable ids that imgUpdate alternates between; configurePageContent fills
         * it only for outcomes 0 and 1.
         */
        private int[] imageChange;
        /**
         * True means the Next button runs the router search again, and false means it skips ahead
         * to account or wireless setup; configurePageContent resets it to true.
         */
        private boolean bResearchConnectedRouter = true;

        // 0:연결된 공유기 미발견, 1:기설치된 라우터 미연결, 2:공유기 정상
        private int nDHCPSearchResult = 0;

        private int imgIndex = 0;
        /**
         * Makes onResume start the image-flip chain only once per onActivityCreated.
         */
        private boolean bResumed = false;

        @Override
        public void onAttach(Context context) {
                super.onAttach(context);
                if(context instanceof Activity)
                        mMain = (MainActivity)context;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                View v = inflater.inflate(R.layout.dhcp_search_result_layout, container, false);
                imageView = v.findViewById(R.id.imageView);
                message = v.findViewById(R.id.message);
                fail_layout = v.findViewById(R.id.fail_layout);
                check_setting_layout = v.findViewById(R.id.check_setting_layout);
                check_wireless_layout = v.findViewById(R.id.check_wireless_layout);
                check_setting_layout.setOnClickListener(this);
                check_wireless_layout.setOnClickListener(this);
                check_recheck = v.findViewById(R.id.check_recheck);
                check_setting_wireless = v.findViewById(R.id.check_setting_wireless);
                fail_msg1 = v.findViewById(R.id.fail_msg1);
                fail_msg2 = v.findViewById(R.id.fail_msg2);
                next_guide = v.findViewById(R.id.next_guide);
                return v;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
                super.onActivityCreated(savedInstanceState);
                // Resets the flip index, the image pair and the resume guard before the first
                // classification, so a recreated view starts from the first image.
                imgIndex = 0;
                imageChange = new int[2];
                bResumed = false;
                configurePageContent();
        }

        private void configurePageContent() {
                // When bDhcp is false the outcome is 0. When it is true, the outcome is 2 if
                // internet is non-null and contains the character "1", and 1 otherwise. For
                // example, bDhcp true with internet "0" or null gives 1.
                if (mMain.g.dhcpInSameNetwork.bDhcp) {
                        if (mMain.g.dhcpInSameNetwork.internet != null
                                && mMain.g.dhcpInSameNetwork.internet.contains("1")) {
                                nDHCPSearchResult = 2;
                        } else {
                                nDHCPSearchResult = 1;
                        }
                } else {
                        nDHCPSearchResult = 0;
                }

                if (nDHCPSearchResult == 2) {
                        fail_layout.setVisibility(View.GONE);
                } else {
                        fail_layout.setVisibility(View.VISIBLE);

                        // Only router_type values 1 through 6 get the two choice rows. For other
                        // types the rows stay hidden, bResearchConnectedRouter stays true, and so
                        // Next always searches again.
                        if (mMain.g.item.router_type >= 1 && mMain.g.item.router_type <= 6) {
                                next_guide.setText("아래의 항목을 선택 후 '다음' 버튼을 클릭합니다.");
                                check_setting_layout.setVisibility(View.VISIBLE);
                                check_wireless_layout.setVisibility(View.VISIBLE);
                        } else {
                                next_guide.setText("'다음' 버튼을 클릭하여 기설치된 공유기를 재확인 합니다.");
                                check_setting_layout.setVisibility(View.GONE);
                                check_wireless_layout.setVisibility(View.GONE);
                        }
                }

                title = "ipTIME AP/허브 모드 설정";
                if (nDHCPSearchResult == 0) {
                        titleDesc = "기설치된 공유기가 발견되지 않음";
                        imageChange[0] = R.drawable.hub_no_router1;
                        imageChange[1] = R.drawable.hub_no_router2;
                        imageView.setImageResource(R.drawable.hub_no_router1);
                        message.setText("설정 중인 ipTIME과 랜포트로 연결된 공유기가 발견되지 않습니다. 인터넷 회선이 연결된 공유기에서 다음 2가지 사항을 확인합니다.");
                        fail_msg1.setText("두 공유기 사이의 케이블 연결을 확인합니다.");
                        fail_msg2.setText("인터넷 회선이 연결된 공유기의 전원 및 DHCP 서버 등이 정상 동작하는지 확인합니다.");
                } else if (nDHCPSearchResult == 1) {
                        titleDesc = "기설치된 공유기가 인터넷에 연결 안됨";
                        imageChange[0] = R.drawable.hub_no_internet1;
                        imageChange[1] = R.drawable.hub_no_internet2;
                        imageView.setImageResource(R.drawable.hub_no_internet1);
                        message.setText("설정 중인 ipTIME과 랜포트로 연결된 공유기가 인터넷에 연결되어 있지 않습니다. 인터넷 회선이 연결된 공유기에서 다음 2가지 사항을 확인합니다.");
                        fail_msg1.setText("공유기의 WAN 포트와 인터넷 회선 케이블 연결을 확인합니다.");
                        fail_msg2.setText("공유기의 관리화면에서 인터넷 연결 설정이 정상인지 확인합니다.");
                } else if (nDHCPSearchResult == 2) {
                        titleDesc = "인터넷이 연결된 공유기가 검색됨";
                        imageView.setImageResource(R.drawable.hub_internet_ok);
                        message.setText("설정 중인 ipTIME과 랜포트로 연결된 인터넷이 가능한 공유기가 검색 되었습니다. '다음' 버튼을 클릭하여 설정 중인 ipTIME의 IP주소 변경 및 DHCP 서버를 중단합니다.");
                }

                bResearchConnectedRouter = true;
                mMain.setTitle(title, titleDesc);
                mMain.setButtonStatus(false, true, false);
        }

        /**
         * Runs the router searches on a background thread so the UI thread stays free while the
         * waiting overlay is shown.
         */
        class ActionThread extends Thread {
                int nQueryMode = QUERY_RESEARCH_ROUTER;

                ActionThread(int mode) {
                        super();
                        nQueryMode = mode;
                }

                @Override
                public void run() {
                        long startTime = System.currentTimeMillis();
                        if (nQueryMode == QUERY_RESEARCH_ROUTER) {
                                connectionResult = WiFiManager.apcpSearch(mMain);
                                // dhcpdSearch runs only after apcpSearch returns 200, so a failed
                                // apcpSearch status is what showUI receives.
                                if (connectionResult == 200) connectionResult = WiFiManager.dhcpdSearch(mMain);
                        }
                        long endTime = System.currentTimeMillis();
                        // A search that finishes quickly is padded with a sleep. A 300 ms search
                        // sleeps another 1500 ms and posts after about 1.8 s, while a 1200 ms
                        // search posts at once.
                        if (endTime - startTime <= 1000) try { Thread.sleep(1500);} catch(Exception e) {}
                        // Posting to mMain.mHandler moves the view updates in showUI onto the
                        // handler's thread instead of this worker thread.
                        mMain.mHandler.post(showUI);
                }
        }

        @Override
        public void onClick(View v) {
                switch(v.getId()) {
                        case R.id.check_setting_layout:
                                bResearchConnectedRouter = true;
                                check_recheck.setImageResource(R.drawable.btn_bcheck_check);
                                check_setting_wireless.setImageResource(R.drawable.btn_bcheck_uncheck);
                                break;
                        case R.id.check_wireless_layout:
                                bResearchConnectedRouter = false;
                                check_recheck.setImageResource(R.drawable.btn_bcheck_uncheck);
                                check_setting_wireless.setImageResource(R.drawable.btn_bcheck_check);
                                break;
                }
        }

        final Runnable showUI = new Runnable() {
                @Override
                public void run() {
                        mMain.setTitle(title, titleDesc);
                        mMain.setButtonStatus(false, true, false);
                        mMain.showCommonUI(false, null, null, null, false);

                        boolean bShowError = false;
                        // Removing any pending flip before possibly re-posting it keeps only one
                        // flip chain running; two chains would double the flip rate.
                        mMain.mHandler.removeCallbacks(imgUpdate);
                        switch(connectionResult) {
                                case 200:
                                        if (currentQuery == QUERY_RESEARCH_ROUTER) {
                                                // Reclassifying from the freshly searched values
                                                // rewrites the texts, images and title, so the page
                                                // can switch, for example, from outcome 0 to outcome
                                                // 2.
                                                configurePageContent();
                                        }
                                        break;
                                case 502:
                                        // captcha login types
                                        if (mMain.g.loginType == 3
                                                || mMain.g.loginType == 4) {
                                                mMain.showCaptchaRefresh();
                                        } else {
                                                bShowError = true;
                                        }
                                        break;
                                default:
                                        bShowError = true;
                                        break;
                        }

                        // The flip only restarts for the failure outcomes, because outcome 2 sets
                        // no image pair.
                        if (nDHCPSearchResult != 2) mMain.mHandler.postDelayed(imgUpdate, 500);
                        if (bShowError) {
                                // If the Wi-Fi check fails, this returns before the error screen,
                                // leaving the page title and buttons already restored above.
                                if (!mMain.checkWiFIConnection()) return;
                                mMain.setTitle(mMain.getString(R.string.common_err_title), mMain.getString(R.string.common_err_sub_title));
                                mMain.setButtonStatus(false, true, false);
                                mMain.showCommonUI(true, mMain.getString(R.string.common_err_desc), AniFrame.failIndex, AniFrame.failDur, false);
                        }
                }
        };

        final Runnable imgUpdate = new Runnable() {
                @Override
                public void run() {
                        // XOR with 1 toggles the index 0 to 1 to 0, picking the other image of the
                        // pair each time.
                        imgIndex ^= 1;
                        imageView.setImageResource(imageChange[imgIndex]);
                        // The runnable re-posts itself every 500 ms until showUI or onDestroyView
                        // removes it.
                        mMain.mHandler.postDelayed(imgUpdate, 500);
                }
        };

        /**
         * Disables the buttons and shows the waiting overlay, then starts the search. The result
         * comes back asynchronously through showUI.
         */
        private void prepareResearch() {
                mMain.setButtonStatus(false, false, false);
                mMain.setTitle("ipTIME AP/허브 모드 설정", "랜포트로 연결된 공유기 확인");
                mMain.showCommonUI(true, "설정 중인 ipTIME과 랜포트로 연결된 공유기를 확인 중입니다.", AniFrame.waitingIndex, AniFrame.waitingDur, false);
                currentQuery = QUERY_RESEARCH_ROUTER;
                actionThread = new ActionThread(currentQuery);
                actionThread.start();
        }

        @Override
        public void fireButtonEvent(boolean bRight) {
                if (bRight) {
                        // The Wi-Fi check runs before any branch, so a lost connection blocks both
                        // moving on and re-searching.
                        if (!mMain.checkWiFIConnection()) return;
                        if (nDHCPSearchResult == 2) {   // 정상 공유기
                                // The IP conflict flag is cleared before moving to the hub IP
                                // change page.
                                mMain.g.bInitial_IP_Conflict = false;
                                mMain.movePage(MainActivity.PAGE_CHANGE_IP_ADDRESS_HUB, true);
                        } else {
                                if (bResearchConnectedRouter) {
                                        prepareResearch();
                                } else {
                                        // When the user chose to skip the re-check, isSetupSSID
                                        // decides whether the account page or the wireless
                                        // settings page comes next.
                                        if (mMain.g.item.isSetupSSID) {
                                                mMain.movePage(MainActivity.PAGE_SETTING_ACCOUNT, true);
                                        } else {
                                                mMain.movePage(MainActivity.PAGE_WIRELESS_NETWORK_SETTING, true);
                                        }
                                }
                        }
                }
        }

        @Override
        public void fireCommonUIButtonEvent(int checkState, int conf) {
                // Ignores both arguments and simply hides the overlay, restoring this page's title
                // and buttons.
                mMain.setTitle(title, titleDesc);
                mMain.setButtonStatus(false, true, false);
                mMain.showCommonUI(false, null, null, null, false);
        }

        @Override
        public void onResume() {
                super.onResume();
                // The flip chain is not removed on pause and keeps running, so only the first
                // resume posts it. Posting again on later resumes would start a second chain.
                if (nDHCPSearchResult != 2 && !bResumed) {
                        mMain.mHandler.postDelayed(imgUpdate, 500);
                }
                bResumed = true;
        }

        @Override
        public void onDestroyView() {
                super.onDestroyView();
                // Stops the flip chain so it no longer updates imageView after the view is
                // destroyed.
                mMain.mHandler.removeCallbacks(imgUpdate);
        }
}
