/*
 * Shows a notice that the Wi-Fi router the phone joined is linked, through a LAN port, to a router
 * model running a DHCP server. The user chooses between two rows that act as radio buttons. Next
 * then either returns to the router list or closes the activity. While the view exists, a handler
 * loop swaps two images every 500 ms.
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

public class Noti_Intro_Stage extends PageFragment implements View.OnClickListener  {
    MainActivity mMain = null;
    TextView message;
    LinearLayout check_continue_layout;
    LinearLayout select_another_layout;

    ImageView check_img_0;
    ImageView check_img_1;
    ImageView imageView;

    String title;
    String titleDesc;

    /**
     * True selects continuing to the router list. It is reset to true on each onCreateView.
     */
    boolean bContinue = true;

    private int[] imageChange;

    private int imgIndex = 0;
    /**
     * Stops onResume from posting a second image loop each time the fragment returns to the
     * foreground, which would double the swap rate. onDestroyView clears it.
     */
    private boolean bResumed = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            mMain = (MainActivity)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.noti_intro_stage, container, false);

        message = view.findViewById(R.id.message);

        check_continue_layout = view.findViewById(R.id.check_continue_layout);
        select_another_layout = view.findViewById(R.id.select_another_layout);

        check_img_0 = view.findViewById(R.id.check_img_0);
        check_img_1 = view.findViewById(R.id.check_img_1);

        imageView = view.findViewById(R.id.imageView);

        check_continue_layout.setOnClickListener( this);
        select_another_layout.setOnClickListener( this);

        bContinue = true;
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        title = "알림";
        titleDesc = "접속된 공유기가 다른 공유기에 연결되어 있음";

        mMain.setTitle(title, titleDesc);
        mMain.setButtonStatus(false, true, false);

        // The two frames that imgUpdate alternates between, indexed by imgIndex.
        imageChange = new int[2];
        imageChange[0] = R.drawable.noti_connected_other_1;
        imageChange[1] = R.drawable.noti_connected_other_2;

        message.setText("무선으로 접속된 공유기가 DHCP 서버가 동작 중인 "+
                mMain.g.item.modelName+"에 랜포트로 연결되어 있으며, 해당 공유기로부터 "+
                "IP주소를 할당 받았습니다. 현재 구성에서는 무선으로 접속된 공유기로 설치도우미를 "+
                "진행할 수 없습니다.");
    }

    @Override
    public void fireButtonEvent(boolean isNext) {
        // Only Next is handled; a Back press does nothing on this page.
        if (isNext) {
            if(bContinue)
                mMain.movePage(MainActivity.PAGE_IPTIME_LIST, true);
            else
                mMain.finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Each click sets bContinue and keeps the two check images in opposite states.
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

    /**
     * Toggles imgIndex between 0 and 1 and then reschedules itself, so it keeps running until
     * removeCallbacks stops it.
     */
    final Runnable imgUpdate = new Runnable() {
        public void run() {
            imgIndex = imgIndex == 0 ? 1 : 0;
            imageView.setImageResource(imageChange[imgIndex]);
            mMain.mHandler.postDelayed(imgUpdate, 500);
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        if(!bResumed) {
            mMain.mHandler.postDelayed(imgUpdate, 500);
        }
        bResumed = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the loop so it no longer sets images on the destroyed view; a new view starts it again.
        mMain.mHandler.removeCallbacks(imgUpdate);
        bResumed = false;
    }
}
