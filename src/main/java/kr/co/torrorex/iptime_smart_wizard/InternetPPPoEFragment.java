/*
 * Collects a PPPoE account and password, stores them in the shared settings object mMain.g, and
 * applies them on a background ActionThread while a progress screen is shown. The thread writes
 * connectionResult and then posts showUI to mMain.mHandler, which reads that result and the flags
 * in mMain.g to choose what comes next. A result of 200 leads to the success page or the
 * connection result page. A result of 502 with loginType 3 or 4 leads to a captcha refresh, and
 * anything else leads to the common error screen. mMain is set only in onAttach, so every later
 * callback depends on onAttach having run with a MainActivity.
 */
package kr.co.torrorex.iptime_smart_wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InternetPPPoEFragment extends PageFragment implements View.OnClickListener {
    MainActivity mMain;
    final int QUERY_PPPOE_LOGIN = 0;
    /**
     * Holds -1 until the background thread stores the setPPPoE result, and onCreateView resets it
     * to -1. showUI reads it only after the thread posts, so the write comes before the read.
     */
    private int connectionResult = -1;

    String title;
    String titleDesc;

    ActionThread actionThread;

    EditText usrid;
    EditText usrpw;
    LinearLayout pw_show_layout;
    ImageView pw_show_img;
    TextView message;

    public InternetPPPoEFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity){
            mMain = (MainActivity) context;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.internet_pppoe_layout, container, false);


        usrid = rootView.findViewById(R.id.usrid);
        usrpw = rootView.findViewById(R.id.usrpw);

        pw_show_layout = rootView.findViewById(R.id.pw_show_layout);
        pw_show_layout.setOnClickListener(this);

        pw_show_img = rootView.findViewById(R.id.pw_show_img);
        // The tag stores the password visibility state that onClick reads and flips, so it must be
        // set before the first click can arrive.
        pw_show_img.setTag(0); //비밀번호 표시 0:숨김 1:표시

        message = rootView.findViewById(R.id.message);

        connectionResult = -1;

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The auto flag chooses both the wording here and the page that Back returns to in
        // fireButtonEvent.
        if (mMain.g.bInternetSettingAuto) {
            title = "자동 인터넷 연결 설정";
            titleDesc = "PPPoE(ADSL) 방식 감지";

            message.setText("사용자 계정 및 암호를 필요로 하는 인터넷 연결 방식이 감지 되었습니다.\n사용자 계정 및 암호를 입력 후 '다음' 버튼을 클릭합니다.");

        } else {
            title = "수동 인터넷 연결 설정";
            titleDesc = "PPPoE(ADSL) 방식 - 사용자 계정/암호 입력";

            message.setText("사용자 계정 및 암호를 입력 후 '다음' 버튼을 클릭합니다.\n사용자 계정 및 암호는 인터넷 서비스 제공업체(ISP)에서 제공 받습니다.");

        }

        mMain.setTitle(title, titleDesc);
        mMain.setButtonStatus(true, true, false);
    }

    @Override
    public void fireButtonEvent(boolean bNext)
    {
        if (bNext)
        {
            // If checkWiFIConnection returns false, Next does nothing further here, so no input is
            // read and no thread starts.
            if (!mMain.checkWiFIConnection())
                return;

            preparePPPoELogin();
        }
        else
        {
            if (mMain.g.bInternetSettingAuto)
                mMain.movePage(MainActivity.PAGE_INTERNET_SETTING_TYPE, false);
            else
                mMain.movePage(MainActivity.PAGE_INTERNET_MANUAL, false);
        }
    }

    /**
     * Ignores both arguments and restores this page's title and buttons, hiding the common
     * progress or error view that preparePPPoELogin or showUI displayed.
     */
    @Override
    public void fireCommonUIButtonEvent(int checkState, int conf) {
        mMain.setTitle(title, titleDesc);
        mMain.setButtonStatus(true, true, false);
        mMain.showCommonUI(false, null, null, null, false);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.pw_show_layout:
            {
                // The unboxing cast works because onCreateView stored an Integer with setTag(0).
                if(((int)pw_show_img.getTag()) == 0)
                {
                    pw_show_img.setImageResource(R.drawable.btn_bcheck_check);
                    // The URI text variation shows the characters unmasked, while the PASSWORD
                    // variation on the other branch masks them again.
                    usrpw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                    pw_show_img.setTag(1);
                }
                else
                {
                    pw_show_img.setImageResource(R.drawable.btn_bcheck_uncheck);
                    usrpw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    pw_show_img.setTag(0);
                }
            }
            break;
        }
    }

    public void preparePPPoELogin() {
        // Both values are written to mMain.g before validation, so rejected input stays in the
        // shared state. ActionThread reads the credentials from there, not from the views.
        mMain.g.pppoe_id = usrid.getText().toString();
        mMain.g.pppoe_pw = usrpw.getText().toString();

        // The account is checked first, so when both fields are empty only the account popup
        // appears.
        if (mMain.g.pppoe_id.length() <= 0) {
            mMain.showPopup("알림", "사용자 계정을 입력하세요.", MainActivity.POPUP_OPTION_ERROR, null);
            return;
        }

        if (mMain.g.pppoe_pw.length() <= 0) {
            mMain.showPopup("알림", "사용자 암호를 입력하세요.", MainActivity.POPUP_OPTION_ERROR, null);
            return;
        }

        // These flags are cleared before each attempt, so values left over from an earlier attempt
        // are not read by showUI.
        mMain.g.bPPPoE_Auth_Fail = false;
        mMain.g.bPPPoE_Conn_Success = false;

        // All three button flags stay false while the attempt runs. showUI restores them to (true,
        // true, false) when the result arrives.
        mMain.setButtonStatus(false, false, false);

        if (mMain.g.bInternetSettingAuto) {
            mMain.setTitle("자동 인터넷 연결 설정", "PPPoE(ADSL) 방식 인터넷 연결");
            mMain.showCommonUI(true, "입력한 사용자 계정 및 암호를 이용하여 인터넷 연결을 시도하고 있습니다.", AniFrame.pppoeconnIndex, AniFrame.pppoeconnDur, false);
        } else {
            mMain.setTitle("수동 인터넷 연결 설정", "PPPoE(ADSL) 방식 인터넷 연결");
            mMain.showCommonUI(true, "수동 인터넷 연결을 설정 중입니다.", AniFrame.pppoeconnIndex, AniFrame.pppoeconnDur, false);
        }

        // Each Next press that passes validation creates and starts a new thread.
        actionThread = new ActionThread(QUERY_PPPOE_LOGIN);
        actionThread.start();
    }

    final Runnable showUI = new Runnable() {
        @Override
        public void run() {
            mMain.setTitle(title, titleDesc);
            mMain.setButtonStatus(true, true, false);
            mMain.showCommonUI(false, null, null, null, false);

            // Only in auto mode, a credential failure takes precedence over a timeout, and either
            // one stops the routing. Manual mode goes straight to the bInternetConnectionOK check.
            if(connectionResult == 200)
            {
                if(mMain.g.bInternetSettingAuto)
                {
                    if(mMain.g.bPPPoE_Auth_Fail)
                    {
                        mMain.showPopup("알림","사용자 계정 또는 암호가 틀립니다.", MainActivity.POPUP_OPTION_ERROR, null);
                        return;
                    }
                    else if(mMain.g.bPPPoE_Conn_Success == false)
                    {
                        //인터넷 연결을 확인할 수 없습니다.
                        mMain.setTitle(mMain.getString(R.string.common_err_title), mMain.getString(R.string.common_err_sub_title));
                        mMain.setButtonStatus(false, true, false);
                        mMain.showCommonUI(true, "PPPoE 접속 타임아웃이 발생하였습니다.\n무선 연결상태 또는 ipTIME 공유기 상태를 확인 하신 후 다시 시도해 주시기 바랍니다.\n", AniFrame.failIndex, AniFrame.failDur, false);
                        return;
                    }
                }

                if(mMain.g.bInternetConnectionOK)
                {
                    mMain.movePage(MainActivity.PAGE_INTERNET_SETTING_SUC, true);
                }
                else
                {
                    mMain.movePage(MainActivity.PAGE_INTERNET_CONNECTION_RESULT, true);
                }
            }
            else if(connectionResult == 502 && ((mMain.g.loginType == 3) || (mMain.g.loginType == 4)))
            {
                mMain.showCaptchaRefresh();
            }
            else
            {
                // In the error branch the Wi-Fi check runs first, and if it returns false the
                // generic error screen is not shown.
                if(mMain.checkWiFIConnection() == false)
                    return;

                mMain.setTitle(mMain.getString(R.string.common_err_title), mMain.getString(R.string.common_err_sub_title));
                mMain.setButtonStatus(false, true, false);
                mMain.showCommonUI(true, mMain.getString(R.string.common_err_desc), AniFrame.failIndex, AniFrame.failDur, false);
            }
        }
    };

    class ActionThread extends Thread {
        public int nQueryMode;
        ActionThread(int queryMode) {
            nQueryMode = queryMode;
        }

        @Override
        public void run() { // Thread Operation
            // Start time of the attempt, used below to keep the progress screen visible for a
            // minimum time.
            long time_start = System.currentTimeMillis();

            connectionResult = WiFiManger_NetApply.setPPPoE(mMain, mMain.g.pppoe_id, mMain.g.pppoe_pw);


            // Only a successful manual setup waits 10 seconds and then queries DNS before
            // reporting. An interrupt only shortens the wait.
            if (connectionResult == 200 && mMain.g.bInternetSettingAuto == false) {
                {
                    try {
                        Thread.sleep(10000);
                    } catch (Exception e) {
                    }

                    WiFiManager.queryDNS(mMain);
                }
            }

            // This keeps fast replies from making the progress screen flash. For example, a call
            // returning in 300 ms sleeps another 1500 ms, for about 1800 ms in total, while a call
            // taking 1200 ms adds no delay.
            if((System.currentTimeMillis() - time_start) <= 1000) {
                try {
                    Thread.sleep(1500);
                } catch (Exception e) {
                }
            }

            // showUI runs on the handler's thread, and connectionResult has already been written
            // at this point.
            mMain.mHandler.post(showUI);

        }
    }

    @Override
    public void onResume() {
        super.onResume();



    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();


    }
}
