/*
 * Shows a notice page warning that an active mobile data connection (3G/LTE/5G) can drop or
 * disrupt the Wi-Fi link to the router while the wizard runs. It asks the user to turn mobile data
 * off before continuing. The text is set once the activity exists, and the navigation buttons move
 * forward to the router power page or back to the greeting page.
 */
package kr.co.torrorex.iptime_smart_wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MobileNetworkFragment extends PageFragment {
    private MainActivity mMainActivity;

    private TextView message;
    private TextView fail_msg1, fail_msg2, next_guide;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // Host activity reference used for titles, buttons and page navigation. The cast
            // assumes the host is a MainActivity.
            mMainActivity = (MainActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mobile_network_layout, container, false);
        message = rootView.findViewById(R.id.message);
        fail_msg1 = rootView.findViewById(R.id.fail_msg1);
        fail_msg2 = rootView.findViewById(R.id.fail_msg2);
        next_guide = rootView.findViewById(R.id.next_guide);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both navigation buttons are enabled; fireButtonEvent decides where each one leads.
        mMainActivity.setTitle("알림", "설치 도우미 진행시 안내사항");
        mMainActivity.setButtonStatus(true, true, false);
        message.setText("설치도우미 진행시 모바일 네트워크(3G/LTE/5G)가 활성화 되어 있는 경우, 아래와 같은 문제가 발생할 수 있습니다.");
        fail_msg1.setText("무선으로 접속된 ipTIME과 연결 끊김");
        fail_msg2.setText("무선으로 접속된 ipTIME과 통신 오류");
        next_guide.setText("원활한 인터넷 설정을 위해 모바일 네트워크가 켜져 있다면, 해당 기능을 끈 후 '다음' 버튼을 클릭합니다.");
    }

    @Override
    public void fireButtonEvent(boolean nextPage) {
        if (nextPage) {
            mMainActivity.movePage(MainActivity.PAGE_IPTIME_POWER, true);
        } else {
            mMainActivity.movePage(MainActivity.PAGE_GREETING, false);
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
