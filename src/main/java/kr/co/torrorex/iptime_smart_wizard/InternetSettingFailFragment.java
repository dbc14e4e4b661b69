/*
 * Shown after automatic internet detection fails, this page animates a failure image and lets the
 * user choose a recovery path. The switchPicture runnable swaps between two drawables every 500 ms
 * by re-posting itself on mMain.mHandler. onActivityCreated starts that loop and onDestroyView
 * stops it with removeCallbacks. Next reads the checked radio button and moves to the WAN mode
 * page or to the static IP page.
 */
package kr.co.torrorex.iptime_smart_wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

public class InternetSettingFailFragment extends PageFragment {
    private MainActivity mMain;
    private ImageView imageView;
    private TextView message;

    private RadioGroup group;

    boolean bFirstFrame = true;
    final Runnable switchPicture = new Runnable() {
        @Override
        public void run() {

            // The flag flips before the image is set, so the first tick 500 ms after the start
            // shows fail2, and later ticks alternate with fail1.
            bFirstFrame = !bFirstFrame;
            imageView.setImageResource(bFirstFrame?R.drawable.wizard_inter_fail1:R.drawable.wizard_inter_fail2);
            // The runnable schedules itself again, so the loop never ends until removeCallbacks
            // cancels it.
            mMain.mHandler.postDelayed(switchPicture, 500);
        }
    };
    boolean run = true;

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

        View rootView = inflater.inflate(R.layout.internet_setting_fail, container, false);

        imageView = rootView.findViewById(R.id.imageView);
        message = rootView.findViewById(R.id.message);

        group = rootView.findViewById(R.id.check_group);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mMain.setTitle("자동 인터넷 연결 설정", "인터넷 연결 검색 실패");

        mMain.setButtonStatus(false, true, false);

        message.setText("인터넷 연결을 검색하지 못하였습니다.\n아래의 항목을 선택 후 '다음' 버튼을 클릭합니다.");

        // Resetting the flag makes the frame order the same each time the page is created.
        bFirstFrame = true;
        mMain.mHandler.postDelayed(switchPicture, 500);
    }

    /**
     * Only Next is handled, so a Back event does nothing on this page.
     */
    @Override
    public void fireButtonEvent(boolean bNext)
    {
        if (bNext)
        {
            // With no radio button checked this returns -1 and hits default, so Next stays on this
            // page.
            int checked_id = group.getCheckedRadioButtonId();
            switch(checked_id) {
                case R.id.reconfigure_check: { //SSID와 비밀번호를 재설정
                    mMain.movePage(MainActivity.PAGE_INTERNET_WAN_MODE, true);

                }
                break;

                // Switching to manual mode with the static WAN type before the move lets the next
                // page read these values from mMain.g.
                case R.id.static_check: { //고정 IP 방식
                    mMain.g.bInternetSettingAuto = false;
                    mMain.g.wan_type = MainActivity.WAN_TYPE_STATIC;

                    mMain.movePage(MainActivity.PAGE_INTERNET_STATIC, true);

                }
                break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this removal the self-posting loop would keep updating imageView after its view
        // was destroyed.
        mMain.mHandler.removeCallbacks(switchPicture);
    }
}
