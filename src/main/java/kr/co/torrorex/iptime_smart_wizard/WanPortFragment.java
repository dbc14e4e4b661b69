/*
 * Checks whether the router's WAN port has an internet link and shows the result.
 * prepareWanPortCheck resets the result fields, starts an ActionThread and shows the common
 * waiting UI. The thread polls the router for up to about ten seconds, writes connectionResult and
 * bIsWANPort_Connected, then posts showUI to mMain.mHandler, which reads both on the main thread.
 * On a failed link the LED blinks through switchingImage and the "재확인" extra button runs the check
 * again; other results lead to the captcha refresh or the common error page.
 */
package kr.co.torrorex.iptime_smart_wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

public class WanPortFragment extends PageFragment
{
    final int QUERY_WAN_CHECK = 0;
    final String defaultText = "ipTIME의 WAN포트와 인터넷 회선과의 연결을 확인 중입니다.";
    
    private MainActivity mMain;

    /**
     * Written by ActionThread and read by showUI; reset to false at the start of every check.
     */
    private boolean bIsWANPort_Connected;

    private ImageView imageView;
    private TextView message, message2;

    private ActionThread actionThread;

    /**
     * -1 means no answer has been recorded yet and 200 means the router answered. Other values
     * returned by getCommonQuery send showUI to the 502 or default branch.
     */
    private int connectionResult = -1;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (context instanceof Activity)
            mMain = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.wan_port_layout, container, false);
        imageView = v.findViewById(R.id.imageView);
        message = v.findViewById(R.id.message);
        message2 = v.findViewById(R.id.message2);

        return v;
    }

    String title, titleDesc;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);

        title = "WAN포트 연결";
        titleDesc = "ipTIME의 WAN포트 연결 확인";
        // title and titleDesc are stored so that prepareWanPortCheck and showUI can restore the
        // header after the common UI has changed it.
        mMain.setTitle("WAN포트 연결", "ipTIME의 WAN포트 연결 확인");

        mMain.setButtonStatus(true, true, false);
        message.setText(defaultText);
        message2.setText("\'이전\' 버튼을 클릭하면 WAN포트 연결 방법을 확인 후 계속 진행 할 수 있습니다.");
        bIsWANPort_Connected = false;
    }

    @Override
    public void fireButtonEvent(boolean isNext) {
        // Next goes forward to the internet type page; previous returns to the WAN mode page,
        // where the port connection can be reviewed.
        if (isNext)
            mMain.movePage(MainActivity.PAGE_INTERNET_SETTING_TYPE, true);
        else
            mMain.movePage(MainActivity.PAGE_INTERNET_WAN_MODE, false);
    }

    @Override
    public void fireCommonUIButtonEvent(int checkState, int conf) {
        prepareWanPortCheck();
    }

    @Override
    public void fireExtraButtonEvent() {
        prepareWanPortCheck();
    }

    /**
     * Clearing both result fields before the new thread starts keeps showUI from reporting a
     * success left over from an earlier check.
     */
    private void prepareWanPortCheck() {
        bIsWANPort_Connected = false;
        connectionResult = -1;
        actionThread = new ActionThread(QUERY_WAN_CHECK);
        actionThread.start();
        mMain.setButtonStatus(false, false, false);
        mMain.setTitle(title, titleDesc);
        mMain.showCommonUI(true, defaultText, AniFrame.wanportIndex, AniFrame.wanportDur, false);
    }

    @Override
    public void fireAfterReconnect() {
        prepareWanPortCheck();
    }

    @Override
    public void onResume() {
        super.onResume();

        // actionThread is null only before the first check, so only the first resume starts a
        // check automatically; later resumes leave the current result on screen.
        if (actionThread == null) {
            prepareWanPortCheck();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // switchingImage reposts itself every 500 ms, and without this removal it would keep
        // setting images on a destroyed view.
        mMain.mHandler.removeCallbacks(switchingImage);
    }

    int ledFrame = 0;
    final Runnable switchingImage = new Runnable() {
        public void run() {

            // Alternates the two off-LED drawables: a frame of 0 becomes 1 and shows wan_led_off2,
            // and 1 becomes 0 and shows wan_led_off1.
            ledFrame = (ledFrame == 0) ? 1 : 0;
            imageView.setImageResource(ledFrame == 0 ? R.drawable.wan_led_off1 : R.drawable.wan_led_off2);
            
            mMain.mHandler.postDelayed(this, 500);
        }
    };

    /**
     * 쓰레드로 WAN포트 연결 상태를 확인한다.
     */
    class ActionThread extends Thread {
        public int nQueryMode;

        ActionThread(int mode) {
            nQueryMode = mode;
        }

        /**
         * Example: through the service cgi, a linkState of 0 sets connectionResult to 200, so the
         * loop sleeps 200 ms and polls again. It keeps going until the link comes up or 10 seconds
         * pass, which is roughly fifty polls.
         */
        public void run() {

            HashMap<String, String> responseFields = new HashMap<String, String>();
            long startTime = System.currentTimeMillis();

            do {

                // Clears Hash Map
                responseFields.clear();

                // linkState 1 means linked and 0 means reached but unlinked. Any other value leaves
                // connectionResult as it was, which on each check's first pass is -1 and ends the loop.
                if (mMain.g.useServiceCgi == 1) {
                    // 서비스 cgi 사용
                    int linkState = WiFiManager.getWanPortLink(mMain);
                    if (linkState == 1) {
                        connectionResult = 200;
                        bIsWANPort_Connected = true;
                        break;
                    } else if (linkState == 0) {
                        connectionResult = 200;
                    }
                } else {
                    // info.cgi 사용
                  
                    connectionResult = WiFiManager.getCommonQuery(
                            mMain, "info.cgi?act=net_info" + (mMain.g.item.isSetupSSID ? "&iptime_setup=1" : ""), responseFields);
                  
                    // In the info.cgi path, any wan_status other than "linkoff" (case-insensitive)
                    // counts as linked. A missing field counts as unlinked, and the loop goes on
                    // only while the query returned 200.
                    String wan_status = responseFields.get("wan_status");
                    if (wan_status != null && !wan_status.equalsIgnoreCase("linkoff")) {
                        bIsWANPort_Connected = true;
                        break;
                    }
                }
                
                // 10초간 반복
                if (System.currentTimeMillis() - startTime >= 10 * 1000)
                    break;
                
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                }

            } while (connectionResult == 200);

            // When the check ends within one second, the thread waits another 1.5 seconds, so the
            // waiting animation stays up at least that long before the result replaces it.
            if (System.currentTimeMillis() - startTime <= 1 * 1000) {
                //대기시간이 너무 적으면.
                try {
                    Thread.sleep(1500);
                } catch (Exception e) {
                }
            }

            // The result is posted to mMain.mHandler because showUI changes views, which is work
            // for the thread that runs that handler.
            mMain.mHandler.post(showUI);
        }
    }

    final Runnable showUI = new Runnable() {
        public void run() {
            mMain.setTitle(title, titleDesc);

            mMain.setButtonStatus(true, true, false);
            mMain.showCommonUI(false, null, null, null, false);

            mMain.mHandler.removeCallbacks(switchingImage);

            switch (connectionResult) {
            case 200:
                if (bIsWANPort_Connected) {
                    imageView.setImageResource(R.drawable.wan_led);
                    mMain.setTitle(title, "ipTIME의 WAN포트 연결 성공");
                    mMain.setButtonStatus(true, true, false);
                    message.setText("ipTIME의 WAN포트가 정상적으로 연결되어 있습니다.\n\'다음\' 버튼을 클릭하여 설치 도우미를 진행합니다.");
                    message2.setVisibility(View.GONE);
                } else {
                    
                    ledFrame = 0;
                    imageView.setImageResource(R.drawable.wan_led_off1);
                    // The first blink comes after 300 ms; after that switchingImage reschedules
                    // itself every 500 ms until showUI or onDestroyView removes it.
                    mMain.mHandler.postDelayed(switchingImage, 300);
                
                    mMain.setTitle(title, "ipTIME의 WAN포트 연결 실패");
                    mMain.setExtraButtonText("재확인");
                    mMain.setButtonStatus(true, false, true);
                    message.setText("ipTIME의 WAN포트가 인터넷 회선에 연결되어 있지 않습니다.\n계속 진행하려면 WAN포트에 인터넷 회선을 연결 후 \'재확인\' 버튼을 클릭합니다.");
                    message2.setVisibility(View.VISIBLE);
                }

                break;
            // A 502 with loginType 3 or 4 shows the captcha refresh. Any other login type falls
            // through into the default error handling.
            case 502:
                if ((mMain.g.loginType == 3)
                        || (mMain.g.loginType == 4)) {

                    mMain.showCaptchaRefresh();
                    break;
                }
            default:
                {
                
                // When checkWiFIConnection returns false, the common error page is skipped and the
                // check ends here.
                if (mMain.checkWiFIConnection() == false)
                    break;
    
                mMain.setTitle(mMain.getString(R.string.common_err_title),
                        mMain.getString(R.string.common_err_sub_title));
                mMain.setButtonStatus(false, true, false);
                mMain.showCommonUI(true, mMain.getString(R.string.common_err_desc), AniFrame.failIndex, AniFrame.failDur, false);
                }
                break;
            }
        }
    };

}
