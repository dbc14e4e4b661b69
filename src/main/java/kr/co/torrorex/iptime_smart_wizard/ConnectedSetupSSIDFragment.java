/*
 * Shows a fixed notice after the app connects to a factory-reset router, telling the user to set
 * up the internet connection and then the wireless network. The texts are filled once the activity
 * exists, and only a forward press is acted on, moving to the network info page.
 */
package kr.co.torrorex.iptime_smart_wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ConnectedSetupSSIDFragment extends PageFragment {

	private MainActivity mMain;
	
	private TextView message;
	private TextView body_message;
	private TextView next_guide;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity){
			// The cast assumes the host is a MainActivity; mMain stays null for any other context,
			// and the later calls on it would then fail.
			mMain = (MainActivity) context;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.connected_setup_ssid_layout, container, false);
		message= v.findViewById(R.id.message);
		body_message= v.findViewById(R.id.body_message);
		next_guide= v.findViewById(R.id.next_guide);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mMain.setTitle("알림", "공장 초기화된 ipTIME에 접속됨");
		mMain.setButtonStatus(false, true, false);
		
		message.setText("공장 초기화된 ipTIME에 접속되었습니다.");
		body_message.setText("인터넷 연결 설정 후 무선 네트워크를 설정하셔야 정상적인 인터넷 사용이 가능합니다.");
		next_guide.setText("위의 내용을 확인 후 '다음' 버튼을 클릭합니다.");
	}

	@Override
	public void fireButtonEvent(boolean isNext) {
		// A back press is ignored, so this page offers no way back.
		if( isNext )
			mMain.movePage(MainActivity.PAGE_NETWORK_INFO, true);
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
