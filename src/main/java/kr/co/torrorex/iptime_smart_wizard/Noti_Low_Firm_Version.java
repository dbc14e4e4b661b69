/*
 * Wizard page shown when the connected ipTIME router's firmware is below 8.54, offering two
 * choices: continue to the router list, or quit the app. onAttach keeps the host MainActivity,
 * which onActivityCreated needs to set the title, buttons and message. The two option rows act as
 * a single-choice pair that only sets bContinue. fireButtonEvent reads bContinue when the right
 * button is pressed.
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

public class Noti_Low_Firm_Version  extends PageFragment implements View.OnClickListener {

    MainActivity mMain;

    TextView    message;

    LinearLayout        check_continue_layout;
    LinearLayout        select_another_layout;

    ImageView           check_img_0;
    ImageView           check_img_1;

    String title;
    String titleDesc;

    boolean bContinue = true;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity: any other Activity fails this cast, and a non-Activity
        // context leaves mMain null for onActivityCreated.
        if (context instanceof Activity) mMain = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.noti_low_firm_version, container, false);

        message                 = v.findViewById(R.id.message);

        check_continue_layout   = v.findViewById(R.id.check_continue_layout);
        select_another_layout   = v.findViewById(R.id.select_another_layout);

        check_img_0             = v.findViewById(R.id.check_img_0);
        check_img_1             = v.findViewById(R.id.check_img_1);

        check_continue_layout.setOnClickListener(this);
        select_another_layout.setOnClickListener(this);

        // Resets the choice to "continue" every time the view is rebuilt, so the right button
        // defaults to opening the router list.
        bContinue = true;

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        title       = "ipTIME 펌웨어 버전 알림";
        titleDesc   = "펌웨어 버전이 8.54보다 낮음";

        mMain.setTitle(title, titleDesc);
        mMain.setButtonStatus(false, true, false);

        message.setText("현재 연결된 ipTIME 공유기의 펌웨어 버전이 8.54보다 낮습니다."+
                        " 설치도우미를 진행하기 위해서는 펌웨어 버전이 8.54 또는 상위 버전이어야 합니다."+
                        " 펌웨어를 업데이트 후 다시 실행하여 주시기 바랍니다.");
    }

    @Override
    public void fireButtonEvent(boolean right) {
        // The left button (right == false) does nothing on this page.
        if (right) {
            if (bContinue) {
                mMain.movePage(MainActivity.PAGE_IPTIME_LIST, true);
            } else {
                // The other choice ends the whole activity instead of moving to another page.
                mMain.finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each click sets bContinue and swaps both check images, so exactly one row ever shows as
        // checked and it matches the flag.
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

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
