/*
 * Lets the user choose a new LAN address for the ipTIME router when switching it to AP/hub use,
 * then stops the router's DHCP server and changes its IP on a worker thread. onActivityCreated
 * fills the field with g.dhcpInSameNetwork.ip and locks it, and onClick toggles between that
 * recommended value and free input. The right button leads to prepareChangeIPAddrAndStopDHCP,
 * which validates the text, stores it in confirmIP and starts ActionThread. The thread writes its
 * final code into connectionResult and posts showUI, which on 200 records confirmIP as the router
 * IP and opens the hub result page. When g.useServiceCgi is 1 the thread uses service calls,
 * otherwise net_apply.cgi queries.
 */
package kr.co.torrorex.iptime_smart_wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class ChangeIPAddressHub extends PageFragment implements View.OnClickListener {
	MainActivity mMain;

	String title, titleDesc;

	EditText ipaddr;
	TextView message, currentip;
	LinearLayout auto_set_layout;
	ImageView auto_set_img;

	/**
	 * Copied from g.dhcpInSameNetwork.ip during setup and written back into the field each time
	 * the recommended option is turned on again.
	 */
	String recommandedIP;
	/**
	 * Set only after every check in prepareChangeIPAddrAndStopDHCP passes; the worker sends it as
	 * the new IP, and showUI stores it in g.iptime_ip on success.
	 */
	String confirmIP;

	ActionThread actionThread;
	final int QUERY_CHANGE_IP_AND_STOP_DHCP = 0;
	/**
	 * -1 until the worker finishes, then the final HTTP code or the nonzero service result;
	 * onCreateView resets it so a new view starts without an old result.
	 */
	private int connectionResult = -1;

	/**
	 * True while the field is locked to the recommended address; reset to true each time the view
	 * is set up.
	 */
	boolean bUseRecommendedIP = true;

	int[] ip = {-1,-1,-1,-1},
		netmask = {-1,-1,-1,-1},
		change_ip = {-1,-1,-1,-1};

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity){
			this.mMain=(MainActivity) context;
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View localView = inflater.inflate( R.layout.change_ip_address_hub, container, false);

		ipaddr = localView.findViewById(R.id.ipaddr);

		auto_set_layout = localView.findViewById(R.id.auto_set_layout);
		message = localView.findViewById(R.id.message);
		currentip = localView.findViewById(R.id.currentip);

		auto_set_layout.setOnClickListener(this);
		auto_set_img = localView.findViewById(R.id.auto_set_img);

		connectionResult = -1;

		return localView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);


		title = "ipTIME의 AP/허브 모드 설정";
		titleDesc = "IP주소 변경 및 DHCP 서버 중단";
		mMain.setTitle(title, titleDesc);
		mMain.setButtonStatus(false, true, false);

		// Shows an empty string while the router IP is still unknown.
		currentip.setText(mMain.g.iptime_ip != null ? mMain.g.iptime_ip : "");

		message.setText("'다음' 버튼을 클릭하여 AP/허브 모드 설정을 위한 IP주소 변경 및 DHCP 서버를 중단합니다.");

		//기본값 셋팅
		bUseRecommendedIP = true;
		auto_set_img.setImageResource(R.drawable.btn_bcheck_check);
		ipaddr.setEnabled(false);
		// The trimmed value is written back into the shared data so the field, recommandedIP and
		// later reads all see the same text.
		mMain.g.dhcpInSameNetwork.ip = mMain.g.dhcpInSameNetwork.ip.trim();
		ipaddr.setText(mMain.g.dhcpInSameNetwork.ip);
		recommandedIP = mMain.g.dhcpInSameNetwork.ip;
	}


	@Override
	public void fireButtonEvent(boolean bIsRight) {

		if(bIsRight) {
			// When checkWiFIConnection reports false, nothing is validated or sent.
			if (!mMain.checkWiFIConnection()) return;

			// DHCP 서버중단 & IP주소 변경하는 명령을 수행할 수 있도록 하는 기능
			prepareChangeIPAddrAndStopDHCP();

		}
	}

	@Override
	public void fireCommonUIButtonEvent(int checkState, int conf) {
		// Restores this page's title and buttons and hides the common overlay, whatever checkState
		// and conf hold.
		mMain.setTitle(title, titleDesc);
		mMain.setButtonStatus(false, true, false);
		mMain.showCommonUI(false, null, null, null, false);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.auto_set_layout: {
				//추천 아이피 사용여부 토글
				boolean wasUsingRecommendedIP = bUseRecommendedIP;
				bUseRecommendedIP = !wasUsingRecommendedIP;

				// Turning the option on restores the recommended IP and locks the field. Turning it
				// off keeps the current text and makes it editable.
				if(!wasUsingRecommendedIP) {
					auto_set_img.setImageResource(R.drawable.btn_bcheck_check);
					ipaddr.setText(recommandedIP);
					ipaddr.setEnabled(false);
				}else {
					auto_set_img.setImageResource(R.drawable.btn_bcheck_uncheck);
					ipaddr.setEnabled(true);
				}
			}
		}
	}



	// DHCP 서버중단 & IP주소 변경하는 명령을 수행할 수 있도록 하는 기능
	public void prepareChangeIPAddrAndStopDHCP() {
		// Checks run in this order: empty field, same text as the current router IP, range check
		// by checkValidIP, then a clash with a known address; each failure shows a popup and
		// returns before any thread starts.
		String u_ipaddr = ipaddr.getText().toString();

		if (ipaddr.length() <= 0) {
			mMain.showPopup("알림", "변경할 IP주소를 입력하세요.", MainActivity.POPUP_OPTION_ERROR, null);
			return;
		}

		// Exact text comparison, so only an identical string counts as unchanged.
		if (u_ipaddr.equals(mMain.g.iptime_ip)) {
			mMain.showPopup("알림", "IP주소를 변경해야 합니다.", MainActivity.POPUP_OPTION_ERROR, null);
			return;
		} else {
			// Cleared so no octets from an earlier attempt remain in the array passed to
			// checkValidIP.
			change_ip[0] = change_ip[1] = change_ip[2] = change_ip[3] = -1;
			if (!WiFiManger_NetApply.checkValidIP(u_ipaddr, change_ip)) {
				mMain.showPopup("알림", "잘못된 범위의 IP주소 입니다.",MainActivity.POPUP_OPTION_ERROR, null);
				return;
			}
		}

		boolean isAlreadyUsedIP = false;
		// A null or empty network_list skips the clash check entirely.
		if((mMain.g.network_list != null) && (mMain.g.network_list.size() > 0)) {
			for (WizardData.NetworkElem ni : mMain.g.network_list) {
				// The loop does not stop at the first hit; any matching entry sets the flag.
				if(u_ipaddr.equals(ni.ipaddr)) isAlreadyUsedIP = true;
			}
		}

		if (isAlreadyUsedIP) {
			mMain.showPopup("알림", "사용 중인 IP주소 입니다. 다른 IP주소를 입력하세요.", MainActivity.POPUP_OPTION_ERROR, null);
			return;
		}


		// Stored before the thread starts because the worker and showUI both read it.
		this.confirmIP = u_ipaddr;


		actionThread = new ActionThread(QUERY_CHANGE_IP_AND_STOP_DHCP);
		actionThread.start();

		// Buttons go off and the waiting overlay appears while the worker runs; showUI turns the
		// right button back on.
		mMain.setButtonStatus(false, false, false);
		mMain.setTitle(title, titleDesc);
		mMain.showCommonUI(true, "ipTIME의 IP주소 변경 및 DHCP 서버를 중단하고 있습니다.", AniFrame.waitingIndex, AniFrame.waitingDur, false);
}

	/**
	 * Runs two steps in fixed order: stop DHCP, then change the LAN IP. The IP change runs only if
	 * the DHCP stop gave HTTP 200 with a body. Otherwise that first code is what showUI sees, and
	 * 200 without a body is seen as -1.
	 */
	class ActionThread extends Thread {

		public int nQueryMode = QUERY_CHANGE_IP_AND_STOP_DHCP;

		ActionThread(int nQueryMode) {
			this.nQueryMode = nQueryMode;
		}
		@Override
		public void run() {

			// Start time for the minimum waiting time applied after both steps.
			long startTime = System.currentTimeMillis();

			ResponseData oResponseData = new ResponseData();

			if(mMain.g.useServiceCgi == 1) {
				// DHCP 서버중단
				int result = WiFiManager.stopServiceDhcpd(mMain);
				// A service result of 0 becomes 200 and any other value is kept as the code; the
				// fixed body lets the body check below pass.
				oResponseData.http_code = (result == 0) ? HttpURLConnection.HTTP_OK : result;
				oResponseData.bodyData = "ok|pass";
			}else {
				// DHCP 서버중단
				String sCmd = "net_apply.cgi?"
						+ "act=lan_setup" + "&"
						+ "cmd=dhcpd_config" + "&"
						+ "dhcpd_op=off";
				WiFiManager.getCommonQueryPlaintext(mMain, sCmd, oResponseData);
			}


			if(oResponseData.http_code == HttpURLConnection.HTTP_OK) { // 응답 코드가 OK 인지 확인
				if (oResponseData.bodyData != null) { // 응답 데이타가 null 인지 확인

					        // DHCP 서버 중단처리한다.
						    mMain.g.iptime_dhcp = "OFF";

						    // Cleared so the second step's outcome replaces the DHCP step's code
						    // in the same object.
						    oResponseData.clear();

						    // 공유기 IP 변경
							mMain.g.dhcpInSameNetwork.gateway = mMain.g.dhcpInSameNetwork.gateway.trim();
							String dns = "";
							if(mMain.g.dhcpInSameNetwork.dns != null
									&& mMain.g.dhcpInSameNetwork.dns.length() >= 7){
								mMain.g.dhcpInSameNetwork.dns = mMain.g.dhcpInSameNetwork.dns.trim();
								dns = String.format("&fdns=%s", mMain.g.dhcpInSameNetwork.dns);
							}
							String sCmd = null;

							if(mMain.g.useServiceCgi == 1) {
								int result = WiFiManager.serviceChangeIPAddress(mMain, confirmIP, "255.255.255.0", mMain.g.dhcpInSameNetwork.gateway, true);
								oResponseData.http_code = (result == 0) ? HttpURLConnection.HTTP_OK : result;
								if(result == 0) {
									// 신규 DHCP 범위는 기존 DHCP범위설정이 있는경우 해당 범위를 변경 
									WiFiManager.setServiceDhcpdRangeIfNotManual(mMain, confirmIP, "255.255.255.0");
									// 신규 ForwardingDNS로 설정
									if(!dns.isEmpty()) {
										try {
											JSONObject attr = new JSONObject();
											JSONArray dns_array = new JSONArray();
											dns_array.put(mMain.g.dhcpInSameNetwork.dns);
											if((mMain.g.dhcpInSameNetwork.sdns != null)
													&& !mMain.g.dhcpInSameNetwork.sdns.isEmpty()) {
												dns_array.put(mMain.g.dhcpInSameNetwork.sdns);
											}
											attr.put("manual", true);
											attr.put("manual_ip", dns_array);
											attr.put("update_dhcpd", true);
											// The reply goes into a separate ResponseData and
											// exceptions are dropped, so this DNS step never
											// changes connectionResult.
											WiFiManager.callServiceRequest(mMain, "network/dns/config", attr, new ResponseData(), -1);
										} catch (Exception e) {
										}
									}
								}

							}else {
								sCmd = String.format("net_apply.cgi?" + "act=lan_setup" + "&"
										+ "cmd=lan_config" + "&"
										+ "ip=%s" + "&"
										+ "mask=%s" + "&"
								        + "gw=%s%s" + "&"
										+"onthefly=1", confirmIP, "255.255.255.0", mMain.g.dhcpInSameNetwork.gateway, dns);

								WiFiManager.getCommonQueryPlaintext(mMain, sCmd, oResponseData);
							}
				} else oResponseData.http_code = -1; // 본문 없는 응답은 DHCP 서버 중단 실패
			}

			long elapsedTime = System.currentTimeMillis() - startTime;
			// When both steps finish within 1000 ms, a 1500 ms pause keeps the waiting animation
			// visible; 400 ms of work gives about 1900 ms in total, while slower runs are not
			// delayed.
			if (elapsedTime <= 1000) { // 1 초 미만일 경우 1.5초 쉰다.
				try {
					Thread.sleep(1500);
				} catch (Exception e) {
				}
			}


			// Written here on the worker and read by showUI only after the post below.
			connectionResult = oResponseData.http_code;

			// Hands the result handling to mHandler so the views are updated from the handler's
			// thread, not from this worker.
			mMain.mHandler.post(showUI);

		}
	}


	/**
	 * Hides the overlay and re-enables the right button, then acts on connectionResult: 200 opens
	 * the hub result page, and any other code shows the common error screen once Wi-Fi is
	 * confirmed.
	 */
	final Runnable showUI = new Runnable() {

		@Override
		public void run() {

			mMain.setTitle(title, titleDesc);
			mMain.setButtonStatus(false, true, false);
			mMain.showCommonUI(false, null, null, null, false);

			// DHCP 서버중단 & IP주소 변경하는 명령을 수행할 수 있도록 하는 기능
			switch (connectionResult) {
			case HttpURLConnection.HTTP_OK:
				boolean isSetupSSID = mMain.g.item.isSetupSSID;
				// Set before moving so the result page shows the new address.
				mMain.g.iptime_ip = confirmIP;
				mMain.movePage(MainActivity.PAGE_CHANGE_IP_ADDRESS_HUB_RESULT, true);
				break;
			case HttpURLConnection.HTTP_BAD_GATEWAY:
				// A 502 with loginType 3 or 4 goes to the captcha refresh; other login types get
				// the same error screen as the default case.
				if(mMain.g.loginType == 3 || mMain.g.loginType == 4) {
					mMain.showCaptchaRefresh();
					break;
				}
				else {
					if (!mMain.checkWiFIConnection()) break;
					else {
						mMain.setTitle(mMain.getString(R.string.common_err_title), mMain.getString(R.string.common_err_sub_title));
						mMain.setButtonStatus(false, true, false);
						mMain.showCommonUI(true, mMain.getString(R.string.common_err_desc), AniFrame.failIndex, AniFrame.failDur, false);
						break;
					}
				}
			default:
				// If checkWiFIConnection reports false, nothing more is shown here.
				if (!mMain.checkWiFIConnection()) break;
				else {
					mMain.setTitle(mMain.getString(R.string.common_err_title), mMain.getString(R.string.common_err_sub_title));
					mMain.setButtonStatus(false, true, false);
					mMain.showCommonUI(true, mMain.getString(R.string.common_err_desc), AniFrame.failIndex, AniFrame.failDur, false);
					break;
				}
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
