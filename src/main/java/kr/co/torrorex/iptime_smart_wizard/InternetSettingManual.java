/*
 * Lets the user pick PPPoE or a static IP for a manual internet setup. Next first calls
 * checkWiFIConnection, then writes the chosen WAN type into mMain.g.wan_type and moves to the
 * matching input page, while Back returns to the setting type page. title and titleDesc are kept
 * in fields so that fireCommonUIButtonEvent and showUI can restore the header after the common UI
 * was shown. showUI routes on connectionResult in the same way as the PPPoE page, without that
 * page's credential and timeout checks.
 */
package kr.co.torrorex.iptime_smart_wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

public class InternetSettingManual extends PageFragment {

    private MainActivity mMain;
    private String title;
    private String titleDesc;
    RadioGroup group;
    private TextView pppoe_message;
    private TextView static_message;


    private final int QUERY_MANUAL_DYNAMIC = 0;
    /**
     * -1 marks that no result has been stored, and showUI treats any value other than 200 or 502
     * as an error.
     */
    private int connectionResult = -1;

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

        View rootView = inflater.inflate(R.layout.internet_setting_manual, container, false);

        group = rootView.findViewById(R.id.check_group);

        pppoe_message = rootView.findViewById(R.id.pppoe_message);
        static_message = rootView.findViewById(R.id.static_message);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        title = "수동 인터넷 연결 설정";
        titleDesc = "인터넷 연결 방법 선택";

        mMain.setTitle(title, titleDesc);
        mMain.setButtonStatus(true, true, false);

        pppoe_message.setText("ADSL에 적합한 방식입니다.\n이 방식은 PPPoE 프로토콜을 이용하여 인터넷에 연결합니다. 사용자 계정과 암호는 인터넷 제공업체로부터 제공 받습니다.");
        static_message.setText("인터넷 서비스 제공업체로부터 특정 IP를 할당받는 방식입니다. 할당받은 IP, 서브넷 마스크, 게이트웨이, DNS 등의 주소를 직접 입력 합니다.");


    }

    @Override
    public void fireButtonEvent(boolean bNext)
    {
        if (bNext)
        {

            if (!mMain.checkWiFIConnection())
                return;

            // When nothing is checked the id is -1, the default case runs, and Next leaves the
            // page unchanged.
            int checked_id = group.getCheckedRadioButtonId();
            switch(checked_id) {
                case R.id.pppoe_check: { //PPPoE 방식

                    // The WAN type is stored before the page change, so the target page can read
                    // it from mMain.g.
                    mMain.g.wan_type = MainActivity.WAN_TYPE_PPPOE;
                    mMain.movePage(MainActivity.PAGE_INTERNET_PPPOE, true);
                }
                break;

                case R.id.static_check: { //고정 IP 방식
                    mMain.g.wan_type = MainActivity.WAN_TYPE_STATIC;

                    mMain.movePage(MainActivity.PAGE_INTERNET_STATIC, true);
                }
                break;

                default:
                    break;
            }
        }
        else
            mMain.movePage(MainActivity.PAGE_INTERNET_SETTING_TYPE, false);
    }

    /**
     * Both arguments are ignored, and the header and buttons saved in onActivityCreated are
     * restored.
     */
    @Override
    public void fireCommonUIButtonEvent(int checkState, int conf)
    {
        mMain.setTitle(title, titleDesc);
        mMain.setButtonStatus(true, true, false);
        mMain.showCommonUI(false, null, null, null, false);
    }

    /**
     * Restores this page's header and buttons, then routes by result. A 200 result goes to the
     * success or connection result page based on bInternetConnectionOK. A 502 result with
     * loginType 3 or 4 refreshes the captcha. Any other result shows the common error screen, but
     * only after checkWiFIConnection returns true.
     */
    final Runnable showUI = new Runnable() {
        @Override
        public void run() {

            mMain.setTitle(title, titleDesc);
            mMain.setButtonStatus(true, true, false);
            mMain.showCommonUI(false, null, null, null, false);

            if(connectionResult == 200)
            {
                if (mMain.g.bInternetConnectionOK) {
                    mMain.movePage(MainActivity.PAGE_INTERNET_SETTING_SUC, true);
                } else {
                    mMain.movePage(MainActivity.PAGE_INTERNET_CONNECTION_RESULT, true);
                }
            }
            else if(connectionResult == 502 && ((mMain.g.loginType == 3) || (mMain.g.loginType == 4)))
            {
                mMain.showCaptchaRefresh();
            }
            else
            {
                // When the Wi-Fi check fails, the method returns with the page restored and no
                // error screen shown.
                if(mMain.checkWiFIConnection() == false)
                    return;

                mMain.setTitle(mMain.getString(R.string.common_err_title), mMain.getString(R.string.common_err_sub_title));
                mMain.setButtonStatus(false, true, false);
                mMain.showCommonUI(true, mMain.getString(R.string.common_err_desc), AniFrame.failIndex, AniFrame.failDur, false);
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
