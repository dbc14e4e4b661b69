/*
 * Confirms the AP/hub switch by showing the router IP and subnet held in the shared data. Its
 * right button marks the internet connection as working and moves to the internet connection
 * result page without running a test.
 */
package kr.co.torrorex.iptime_smart_wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ChangeIPAddressHub_Result extends PageFragment implements View.OnClickListener {
	MainActivity mMain;
	TextView message, changed_ip, subnet_mask, next_instruction;
	String title, titleDesc;
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity){
			this.mMain=(MainActivity) context;
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View localView = inflater.inflate(R.layout.change_ip_address_hub_result, container, false);

		message = localView.findViewById(R.id.message);

		changed_ip = localView.findViewById(R.id.changed_ip);
		subnet_mask = localView.findViewById(R.id.subnet_mask);
		next_instruction = localView.findViewById(R.id.next_instruction);
		return localView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		title = "IP주소 확인";
		titleDesc = "변경된 IP주소 확인 (AP/허브 모드)";

		mMain.setTitle(title, titleDesc);
		mMain.setButtonStatus(false, true, false);

		message.setText("ipTIME의 AP/허브 모드 설정이 완료 되었습니다.");

		// The hub page's showUI stores confirmIP here before opening this page.
		changed_ip.setText(mMain.g.iptime_ip);
		subnet_mask.setText(mMain.g.iptime_subnet);
		next_instruction.setText("'다음' 버튼을 클릭합니다.");


	}
	@Override
	public void onClick(View view) { }


	@Override
	public void fireButtonEvent(boolean bIsRight) {

		if(bIsRight) {
			// Set before moving so the result page reports success.
			mMain.g.bInternetConnectionOK = true; // 인터넷연결 성공함.

			// 인터넷 연결 테스트 없이 바로 성공 처리한다.
			mMain.movePage(MainActivity.PAGE_INTERNET_CONNECTION_RESULT, true);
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
