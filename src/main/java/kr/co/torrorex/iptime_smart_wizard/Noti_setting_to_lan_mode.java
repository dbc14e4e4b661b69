/*
 * Wizard page warning that another router is plugged into the selected router's LAN port, which
 * makes DHCP servers collide. The user can continue in AP/hub mode or return to the router list.
 * Continuing clears isRouterMode and starts ActionThread, which runs the network searches off the
 * main thread and stores the status in connectionResult. It then posts showUI to the main handler,
 * which restores the page and either advances or shows captcha or error UI. Separately, imgUpdate
 * alternates two illustration drawables every 500 ms from the first onResume until onDestroyView
 * removes it.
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

public class Noti_setting_to_lan_mode extends PageFragment implements View.OnClickListener {

    MainActivity mMain;
    ActionThread actionThread;

    TextView    message;

    ImageView   imageView;

    LinearLayout        check_continue_layout;
    LinearLayout        select_another_layout;

    ImageView           check_img_0;
    ImageView           check_img_1;

    String title;
    String titleDesc;

    boolean bContinue = true;

    /**
     * Status from the WiFiManager searches, with -1 meaning no result yet; written by ActionThread
     * and read by showUI after the post.
     */
    int connectionResult = -1;

    private int imgIndex = 0;
    private int imageChange[];
    /**
     * Keeps onResume from starting a second imgUpdate loop, since the loop keeps running through
     * pauses.
     */
    private boolean bResumed = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) mMain = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.noti_setting_to_lan_mode, container, false);

        message                 = v.findViewById(R.id.message);

        check_continue_layout   = v.findViewById(R.id.check_continue_layout);
        select_another_layout   = v.findViewById(R.id.select_another_layout);

        check_img_0             = v.findViewById(R.id.check_img_0);
        check_img_1             = v.findViewById(R.id.check_img_1);

        imageView               = v.findViewById(R.id.imageView);

        check_continue_layout.setOnClickListener(this);
        select_another_layout.setOnClickListener(this);

        bContinue = true;

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        title       = "네트워크 구성 문제점 발견";
        titleDesc   = "네트워크 상에서 DHCP 서버 충돌이 발견됨";

        mMain.setTitle(title, titleDesc);
        mMain.setButtonStatus(false, true, false);

        message.setText("선택하신 "+mMain.g.item.modelName+"에 다른 공유기가 랜포트로 연결되어 있습니다."+
                        " 현재 구성에서는 DHCP 서버가 충돌되므로 정상적인 인터넷 연결이 불가능합니다."+
                        " 네트워크 연결을 재구성하시거나 DHCP 서버를 중단한 AP/허브 모드로 인터넷 설정을 진행하셔야 합니다.");

        // Reset here so the first onResume after the view is built starts the image loop.
        bResumed = false;

        imageChange      = new int[2];
        imageChange[0]   = R.drawable.noti_connected_other_1;
        imageChange[1]   = R.drawable.noti_connected_other_2;
    }

    @Override
    public void fireButtonEvent(boolean right) {
        if (right) {
            if (bContinue) {
                // Switching to AP/hub mode is recorded before the check runs, so later pages see
                // the non-router mode even if the check fails.
                mMain.g.isRouterMode = false;
                prepareCheckNetwork();
            } else {
                mMain.movePage(MainActivity.PAGE_IPTIME_LIST, false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.check_continue_layout:
                bContinue = true;
                check_img_0.setImageResource(R.drawable.btn_bcheck_check);
                check_img_1.setImageResource(R.drawable.btn_bcheck_uncheck);
                break;
            case R.id.select_another_layout:
                bContinue = false;
                check_img_0.setImageResource(R.drawable.btn_bcheck_uncheck);
                check_img_1.setImageResource(R.drawable.btn_bcheck_check);
                break;
        }
    }

    private void prepareCheckNetwork() {
        mMain.setTitle("네트워크 구성 확인", "AP/허브 모드 네트워크 구성 확인");
        mMain.setButtonStatus(false, false, false);
        mMain.showCommonUI(true, "AP/허브 모드 연결을 위한 네트워크 구성을 확인 중입니다.", AniFrame.waitingIndex, AniFrame.waitingDur,false);

        // Cleared so a status from an earlier run cannot leak into this one.
        connectionResult = -1;

        actionThread = new ActionThread();
        actionThread.start();
    }

    class ActionThread extends Thread {
        @Override
        public void run() {
            long startTime = System.currentTimeMillis();

            connectionResult = WiFiManager.apcpSearch(mMain);

            // dhcpdSearch runs only after apcpSearch returns 200; otherwise the first code goes
            // straight to showUI, e.g. a 502 from apcpSearch reaches the captcha check unchanged.
            if (connectionResult == 200) {
                connectionResult = WiFiManager.dhcpdSearch(mMain);
            }


            // Keeps the waiting screen visible for a while: searches taking 300 ms get 1500 ms
            // more (about 1.8 s in all), while searches taking 1200 ms add no delay.
            if (System.currentTimeMillis() - startTime <= 1000) {
                try { Thread.sleep(1500); } catch (Exception e) { }
            }

            // Views may only be touched on the main thread, so the result is handed over through
            // the activity's handler.
            mMain.mHandler.post(showUI);
        }
    }

    final Runnable showUI = new Runnable() {
        @Override
        public void run() {
            mMain.setTitle(title, titleDesc);
            mMain.setButtonStatus(true, true, false);
            mMain.showCommonUI(false, null, null, null,false);

            // Only 200 moves on. A 502 with loginType 3 or 4 asks for a captcha refresh. Any other
            // code shows the error screen only if checkWiFIConnection is true, and otherwise
            // leaves just the restored title and buttons.
            switch (connectionResult) {
                case 200:
                    mMain.movePage(MainActivity.PAGE_DHCP_SEARCH_RESULT, true);
                    break;
                default:
                    if (connectionResult == 502 && (mMain.g.loginType == 3 || mMain.g.loginType == 4)) {
                        mMain.showCaptchaRefresh();
                    } else if (mMain.checkWiFIConnection()) {
                        mMain.setTitle(mMain.getString(R.string.common_err_title), mMain.getString(R.string.common_err_sub_title));
                        mMain.setButtonStatus(false, true, false);
                        mMain.showCommonUI(true, mMain.getString(R.string.common_err_desc), AniFrame.failIndex, AniFrame.failDur,false);
                    }
                    break;
            }

        }
    };

    final Runnable imgUpdate = new Runnable() {
        public void run() {
            // Flips between the two array slots, 0 → 1 → 0, so the drawables alternate.
            imgIndex = (imgIndex == 0) ? 1 : 0;
            imageView.setImageResource(imageChange[imgIndex]);

            // Reschedules itself, so the loop never ends on its own and must be removed in
            // onDestroyView.
            mMain.mHandler.postDelayed(imgUpdate, 500);
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        if (!bResumed) {
            mMain.mHandler.postDelayed(imgUpdate, 500);
        }

        bResumed = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the loop so it no longer sets images on a view that has been destroyed.
        mMain.mHandler.removeCallbacks(imgUpdate);
    }
}
