/*
 * Shows the router's new IP and subnet after an address change and picks the title and instruction
 * from g.bInitial_IP_Conflict and g.isRouterMode. The right button either starts a DNS query on a
 * worker thread or, when the initial-conflict flag is set and no WAN link was found, goes straight
 * to the connection type page. After the query, showUI uses the same flag and
 * g.bInternetConnectionOK to choose the next page. When the flag was set, both right-button routes
 * clear it.
 */
package kr.co.torrorex.iptime_smart_wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ChangeIPAddress_Result extends PageFragment implements View.OnClickListener {
	MainActivity mMain;
	TextView message, changed_ip, subnet_mask, next_instruction;
	private ActionThread actionThread;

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
		View localView = inflater.inflate(R.layout.change_ip_address_result, container, false);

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

		// The initial-conflict case gets a title without a mode suffix; otherwise the suffix
		// follows g.isRouterMode.
		if(mMain.g.bInitial_IP_Conflict) titleDesc = "변경된 IP주소 확인";
		else titleDesc = mMain.g.isRouterMode ? "변경된 IP주소 확인 (공유기 모드)" : "변경된 IP주소 확인 (AP/허브 모드)";
		mMain.setTitle(title,  titleDesc);

		mMain.setButtonStatus(false, true, false);

		message.setText("ipTIME의 IP주소 변경이 완료 되었습니다.");

		changed_ip.setText(mMain.g.iptime_ip);
		subnet_mask.setText(mMain.g.iptime_subnet);

		// The instruction matches the route fireButtonEvent takes: a connected WAN port leads to
		// the connection check, and no WAN link leads to the connection setup.
		if(mMain.g.bInitial_IP_Conflict) {
			if (mMain.g.bInitial_WANPort_Connected) next_instruction.setText("'다음' 버튼을 클릭하여 인터넷 연결 상태를 확인합니다.");
			else next_instruction.setText("'다음' 버튼을 클릭하여 인터넷 연결 설정을 진행합니다.");
		}else{
			next_instruction.setText("'다음' 버튼을 클릭하여 인터넷 연결 상태를 확인합니다.");
		}
	}
	@Override
	public void onClick(View view) { }


	@Override
	public void fireButtonEvent(boolean bIsRight) {

		if(bIsRight) {
			if(!mMain.checkWiFIConnection()) return;

			// In the initial-conflict case, a connected WAN port leads to the DNS check, and no
			// WAN link goes straight to page 19. The flag is cleared once the next page is chosen.
			if(mMain.g.bInitial_IP_Conflict) {
				if (mMain.g.bInitial_WANPort_Connected) prepareQueryDNS();
				else {
					mMain.movePage(MainActivity.PAGE_INTERNET_CONNECTION_TYPE, true);
					mMain.g.bInitial_IP_Conflict = false;
				}
			}else {
				prepareQueryDNS();
			}
		}
	}

	/**
	 * The waiting overlay and disabled buttons are set before the worker starts, and showUI
	 * restores them.
	 */
	private void prepareQueryDNS() {
		mMain.setTitle("인터넷 연결 확인", "ipTIME의 인터넷 연결 확인");
		mMain.setButtonStatus(false, false, false);
		mMain.showCommonUI(true, "인터넷 연결 상태를 확인 중입니다.", AniFrame.waitingIndex, AniFrame.waitingDur, false);

		// 0.    AP 인터넷 연결 테스트 시작
		{
			actionThread = new ActionThread();
			actionThread.start();
		}
	}


	class ActionThread extends Thread {

		ActionThread() {

		}
		@Override
		public void run() {
			// Runs off the main thread; showUI gets no return value and reads only the shared
			// data, such as g.bInternetConnectionOK.
			WiFiManager.queryDNS(mMain);
			mMain.mHandler.post(showUI);
		}
	}


	final Runnable showUI = new Runnable() {

		@Override
		public void run() {

			// Restores the title and description saved in onActivityCreated.
			mMain.setTitle(title, titleDesc);
			mMain.setButtonStatus(false, true, false);
			mMain.showCommonUI(false, null, null, null, false);

			// 0.    AP 인터넷 연결 성공/실패 처리
			if(mMain.g.bInitial_IP_Conflict) {
				mMain.g.bInitial_IP_Conflict = false;
				if(mMain.g.bInternetConnectionOK) mMain.movePage(MainActivity.PAGE_INTERNET_CONNECTION_RESULT, true);
				else {
					mMain.movePage(MainActivity.PAGE_INTERNET_CONNECTION_TYPE, true);
				}
			}else{
				mMain.movePage(MainActivity.PAGE_INTERNET_CONNECTION_RESULT, true);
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
