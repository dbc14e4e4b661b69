/*
 * Lets the user choose automatic or manual internet setup. On "next", manual mode moves to the
 * manual page. Auto mode resets WAN state in mMain.g, shows a search overlay, and starts
 * ActionThread, which runs the blocking auto-setup call off the UI thread. ActionThread stores the
 * returned code in connectionResult and posts showUI to mMain.mHandler. showUI restores this page
 * and routes by the result: a LAN/WAN same-net flag of 1 leads to the IP-change page, 200 is
 * routed by WAN type and detection flags, and 502 or any other code leads to captcha refresh or an
 * error overlay. "Back" returns to the connection type page.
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

public class InternetSettingTypeFragment extends PageFragment {

	private MainActivity mMain;
	
	private TextView auto_message;
	private TextView manual_message;
	
	RadioGroup group;
	private ActionThread actionThread;
	
	/**
	 * The mode is passed to ActionThread when the auto search starts.
	 */
	private final int QUERY_AUTO_INTERNET = 0;
	
	/**
	 * -1 means no result yet. The worker thread writes this value and showUI reads it after the
	 * post.
	 */
	private int connectionResult = -1;
	
	private String title;
	private String titleDesc;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity){
			mMain = (MainActivity) context;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.internet_setting_type, container, false);
		
		auto_message = v.findViewById(R.id.auto_message);
		manual_message = v.findViewById(R.id.manual_message);
		group = v.findViewById(R.id.check_group);	
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		title = "인터넷 연결 설정";
		titleDesc = "인터넷 설정 방법 선택";
		mMain.setTitle(title, titleDesc);		
		mMain.setButtonStatus(true, true, false);
		
		auto_message.setText("동적으로 WAN IP주소를 할당 받습니다.\n광랜, ADSL, VDSL, 케이블 모뎀 등의 방식에서 사용될 수 있습니다.");
		manual_message.setText("인터넷 연결 정보를 직접 입력하여 설정합니다.\n고정 IP 또는 PPPoE 연결 방식을 선택할 수 있습니다.");		
	}
	
	private void prepareAutoInternetSetting() {
		// Resets the result and WAN flags so values left from an earlier search cannot steer
		// showUI. Setting lanwan_samenet to -1 means only a 1 written by this run leads to the
		// IP-change page.
		connectionResult = -1;
		mMain.g.wan_type = MainActivity.WAN_TYPE_INITIAL;
		mMain.g.lanwan_samenet = -1;
		mMain.g.bAuto_Internet_Detected = false;
		mMain.setButtonStatus(false, false, false);
		mMain.setTitle("자동 인터넷 연결 설정", "인터넷 연결 자동 검색");
		mMain.showCommonUI(true, "인터넷 연결을 검색하고 있습니다.\n검색 후 자동으로 다음 과정으로 넘어갑니다.\n이 과정은 최대 2분까지 소요될 수 있습니다.", 
				AniFrame.intersearchIndex, AniFrame.intersearchDur, false);
		
		actionThread = new ActionThread(QUERY_AUTO_INTERNET);
		actionThread.start();
	}

	class ActionThread extends Thread {
		public int nQueryMode = 0;
		ActionThread(int nQueryMode) {
			this.nQueryMode = nQueryMode;
		}
		
		@Override
		public void run() {
			// Blocks this worker thread until the auto setup returns its integer result code.
			connectionResult = WiFiManger_NetApply.runAutoInternetSetting(mMain);
			
			// UI changes must run on the main thread, so the result is handed over through the
			// activity's handler.
			mMain.mHandler.post(showUI);
		}
	}
	
	final Runnable showUI = new Runnable() {
		@Override
		public void run() {
			
			// Puts back the page title saved in onActivityCreated, replacing the search title, and
			// hides the overlay.
			mMain.setTitle(title, titleDesc);		
			mMain.setButtonStatus(true, true, false);
			mMain.showCommonUI(false, null, null, null, false);
			
			// The same-network check takes priority over the result code.
			if (mMain.g.lanwan_samenet == 1) {
				mMain.movePage(MainActivity.PAGE_CHANGE_IP_ADDRESS, true);
			}
			else {
				switch (connectionResult) {
				case 200 : {
					// A 200 counts as success only when the WAN type is dynamic, the connection
					// was detected and it works. For example, dynamic and detected but not
					// connected goes to the connection result page, and any non-dynamic type goes
					// to the fail page.
					if (mMain.g.wan_type == MainActivity.WAN_TYPE_DYNAMIC) {	
						if (mMain.g.bAuto_Internet_Detected) {
							if (!mMain.g.bInternetConnectionOK) {
								//can not detect internet connection 
								mMain.movePage(MainActivity.PAGE_INTERNET_CONNECTION_RESULT, true);
							}
							else {
								mMain.movePage(MainActivity.PAGE_INTERNET_SETTING_SUC, true);
							}
						}
						else {
							mMain.movePage(MainActivity.PAGE_INTERNET_SETTING_FAIL, true);
						}
			    	} else {
			    		mMain.movePage(MainActivity.PAGE_INTERNET_SETTING_FAIL, true);
			    	}
				} break;
				case 502 : {
					// Login types 3 and 4 get a captcha refresh instead of the error overlay.
					if (mMain.g.loginType == 3 || 
							mMain.g.loginType == 4) {
						mMain.showCaptchaRefresh();
					} 
					else {
						// If the Wi-Fi check fails, the page stays restored with no error overlay.
						if (!mMain.checkWiFIConnection()) return;
						mMain.setTitle(mMain.getString(R.string.common_err_title), mMain.getString(R.string.common_err_sub_title));
						mMain.setButtonStatus(false, true, false);
						mMain.showCommonUI(true, mMain.getString(R.string.common_err_desc), AniFrame.failIndex, AniFrame.failDur, false);
					}
				}
				break;
				default: {
					if (!mMain.checkWiFIConnection()) return;
					mMain.setTitle(mMain.getString(R.string.common_err_title), mMain.getString(R.string.common_err_sub_title));
					mMain.setButtonStatus(false, true, false);
					mMain.showCommonUI(true, mMain.getString(R.string.common_err_desc), AniFrame.failIndex, AniFrame.failDur, false);
				}break;
				}
			}
		}
	};
	
	@Override
	public void fireButtonEvent(boolean bNext) {
		if (bNext) {
			if (!mMain.checkWiFIConnection()) return;
			// When no button is checked the id matches neither case, so nothing happens.
			int selId = group.getCheckedRadioButtonId();
			switch (selId) {
				case R.id.auto_check: {
					mMain.g.bInternetSettingAuto = true;//go to auto setting
					prepareAutoInternetSetting();
				} break;
				case R.id.manual_check: {
					mMain.g.bInternetSettingAuto = false;//go to manual setting
					mMain.movePage(MainActivity.PAGE_INTERNET_MANUAL, true);
				} break;
			}
		}
		else {
			// "Back" always returns to the connection type page, whatever is selected.
			mMain.movePage(MainActivity.PAGE_INTERNET_CONNECTION_TYPE, false);
		}
	}
	
	@Override
	public void fireCommonUIButtonEvent(int checkState, int conf) {
		// Any common UI button closes the overlay and restores this page, whatever the check
		// state.
		mMain.setTitle(title, titleDesc);		
		mMain.setButtonStatus(true, true, false);
		mMain.showCommonUI(false, null, null, null, false);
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
