/*
 * Runs the wizard page for a static-IP internet connection. It reads the address fields into the
 * shared `mMain.g` state and validates them in order, stopping at the first problem with a popup.
 * It also rejects an address that falls in the router's own LAN subnet. It then shows a waiting
 * screen and starts `ActionThread`, which applies the settings either as JSON service requests or
 * as one `net_apply.cgi` query. The thread stores the HTTP code in `connectionResult` and posts
 * `showUI` to the main handler, which picks the next page, a captcha refresh or the common error
 * screen.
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

public class InternetStaticFragment extends PageFragment implements View.OnClickListener {
	LinearLayout sdns_check_layout;
	ImageView check_img;
	TextView message;

	MainActivity mMain;
	String title;
	String titleDesc;
	//	action thread
	ActionThread actionThread;
	/**
	 * Passed to `ActionThread` as its query mode; `run` does not branch on it.
	 */
	final int QUERY_STATIC_INTERNET = 0;

	//	input filed
	EditText wan_ip, wan_mask, wan_gateway, wan_fdns, wan_sdns;
	//	for sdns option
	private int connectionResult = -1;
	/**
	 * When true, the secondary DNS is skipped in validation and left out of both request formats.
	 */
	boolean notUseSdns = true;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (context instanceof Activity) {
			// Any `Activity` host is cast to `MainActivity`, so this page assumes it is hosted by
			// that class.
			mMain = (MainActivity) context;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.internet_static_layout, container, false);

		wan_ip = rootView.findViewById(R.id.wan_ip);
		wan_mask = rootView.findViewById(R.id.wan_mask);
		wan_gateway = rootView.findViewById(R.id.wan_gateway);
		wan_fdns = rootView.findViewById(R.id.wan_fdns);
		wan_sdns = rootView.findViewById(R.id.wan_sdns);
		message = rootView.findViewById(R.id.message);
		sdns_check_layout = rootView.findViewById(R.id.sdns_check_layout);
		check_img = rootView.findViewById(R.id.check_img);
		sdns_check_layout.setOnClickListener(this);

		
		// Reset on every view creation, so a recreated view starts with the secondary DNS off and
		// its field disabled.
		connectionResult = -1;
		notUseSdns = true;
		wan_sdns.setEnabled(!notUseSdns);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		title = "수동 인터넷 연결 설정";
		titleDesc = "고정 IP주소 입력";

		// `onAttach` has already run at this point, so `mMain` is set.
		mMain.setTitle(title, titleDesc);
		mMain.setButtonStatus(true, true, false);
		message.setText("인터넷 서비스 제공업체(ISP)에서 부여 받은 IP주소 정보를 입력 후" +
				" '다음' 버튼을 클릭합니다.");
	}

	@Override

	public void fireButtonEvent(boolean isNext) {
		if (isNext == true) {
			// Next does nothing without a Wi-Fi connection; otherwise `prepareStatic` validates
			// and may start the worker.
			if (mMain.checkWiFIConnection() == false) return;
			prepareStatic();
		} else {
			mMain.movePage(MainActivity.PAGE_INTERNET_MANUAL, false);
		}
	}

	@Override
	public void fireCommonUIButtonEvent(int checkState, int conf) {
		// Restores the page header and buttons and hides the overlay, for example after `showUI`
		// has shown the error screen.
		mMain.setTitle(title, titleDesc);
		mMain.setButtonStatus(true, true, false);
		mMain.showCommonUI(false, null, null, null, false);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.sdns_check_layout:
				// The checked image means the secondary DNS is not used: a first tap sets
				// `notUseSdns` to false, shows the unchecked image and enables the field.
				notUseSdns = !notUseSdns;
				check_img.setImageResource(notUseSdns ? R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck);
				wan_sdns.setEnabled(!notUseSdns);
				break;
			default:
				break;
		}
	}

	public void prepareStatic() {
		// Values are copied into `g` before validation, so they stay there even when a check below
		// fails.
		mMain.g.wan_ip = wan_ip.getText().toString();
		mMain.g.wan_mask = wan_mask.getText().toString();
		mMain.g.wan_gateway = wan_gateway.getText().toString();
		mMain.g.wan_fdns = wan_fdns.getText().toString();
		mMain.g.wan_sdns = wan_sdns.getText().toString();

		// `checkValidIP` fills `ip` with the address octets, which the subnet comparison further
		// down uses.
		int[] mask = {-1, -1, -1, -1};
		int[] ip = {-1, -1, -1, -1};

		/* 입력값 확인 */
		if (mMain.g.wan_ip.length() <= 0 || WiFiManger_NetApply.checkValidIP(mMain.g.wan_ip, ip) == false) {
			mMain.showPopup("알림", (mMain.g.wan_ip.length() <= 0) ?
					"IP주소를 입력하세요." :
					"잘못된 범위의 IP주소 입니다.", MainActivity.POPUP_OPTION_ERROR, null);
			return;
		}

		if (mMain.g.wan_mask.length() <= 0 || WiFiManger_NetApply.checkValidSubnetMask(mMain.g.wan_mask, mask) == false) {
			mMain.showPopup("알림", (mMain.g.wan_mask.length() <= 0) ?
					"서브넷 마스크를 입력하세요." :
					"잘못된 범위의 서브넷 마스크 입니다.", MainActivity.POPUP_OPTION_ERROR, null);
			return;
		}

		if (mMain.g.wan_gateway.length() <= 0 || WiFiManger_NetApply.checkValidIP(mMain.g.wan_gateway, mask) == false) {
			mMain.showPopup("알림", (mMain.g.wan_gateway.length() <= 0) ?
					"게이트웨이 주소를 입력하세요." :
					"잘못된 범위의 게이트웨이 IP주소 입니다.", MainActivity.POPUP_OPTION_ERROR, null);
			return;
		}

		if (mMain.g.wan_fdns.length() <= 0 || WiFiManger_NetApply.checkValidIP(mMain.g.wan_fdns, mask) == false) {
			mMain.showPopup("알림", (mMain.g.wan_fdns.length() <= 0) ?
					"기본 DNS 주소를 입력하세요." :
					"잘못된 범위의 기본 DNS 주소 입니다.", MainActivity.POPUP_OPTION_ERROR, null);
			return;
		}

		// The secondary DNS is checked only when its option is enabled.
		if (notUseSdns == false && (mMain.g.wan_sdns.length() <= 0 || WiFiManger_NetApply.checkValidIP(mMain.g.wan_sdns, mask) == false)) {
			mMain.showPopup("알림", (mMain.g.wan_sdns.length() <= 0) ?
					"보조 DNS 주소를 입력하세요." :
					"잘못된 범위의 보조 DNS 주소 입니다.", MainActivity.POPUP_OPTION_ERROR, null);
			return;
		}

		/*
		 *  수정된 IP와 IPTIME IP 의 NW성을 체크한다.
		 */
		boolean bSameNw = false;

		// These default to zeros. If the router IP or subnet is null, the comparison is skipped
		// and `bSameNw` stays false.
		int[] lan_ip = {0, 0, 0, 0};
		int[] lan_mask = {0, 0, 0, 0};

		/* IPTIME IP와 서브넷 마스크 준비 - IPTIME IP의 대역에 따른 IP대역 비교 처리*/
		if (mMain.g.iptime_ip != null && mMain.g.iptime_subnet != null) {
			String[] lan_ip_parts = mMain.g.iptime_ip.split("\\.");
			String[] lan_mask_parts = mMain.g.iptime_subnet.split("\\.");

			if (lan_ip_parts != null && lan_mask_parts != null &&
					lan_ip_parts.length == 4 && lan_mask_parts.length == 4) {
				try {
					for (int i = 0; i < lan_ip_parts.length; i++) {
						lan_ip[i] = Integer.parseInt(lan_ip_parts[i]);
						lan_mask[i] = Integer.parseInt(lan_mask_parts[i]);
					}
				} catch (Exception e) {

				}
			}

			if ((lan_ip[0] & lan_mask[0]) == (lan_mask[0] & ip[0]) &&
					(lan_ip[1] & lan_mask[1]) == (lan_mask[1] & ip[1]) &&
					(lan_ip[2] & lan_mask[2]) == (lan_mask[2] & ip[2]) &&
					(lan_ip[3] & lan_mask[3]) == (lan_mask[3] & ip[3])) {
				bSameNw = true;
			}
		}

		if (bSameNw) {
			mMain.showPopup("알림", "IP주소가 내부 네트워크와 같습니다.", MainActivity.POPUP_OPTION_ERROR, null);
			return;
		}

		//	start action
		mMain.setTitle("수동 인터넷 연결 설정", "고정 IP방식 인터넷 연결");
		// Buttons are disabled and the waiting animation is shown while the worker runs.
		mMain.setButtonStatus(false, false, false);
		mMain.showCommonUI(true, "수동 인터넷 연결을 설정 중입니다.", AniFrame.waitingIndex, AniFrame.waitingDur, false);
		actionThread = new ActionThread(QUERY_STATIC_INTERNET);
		actionThread.start();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}


	/**
	 * Runs on the main thread through `mHandler`. A 502 with login type 3 or 4 refreshes the
	 * captcha; with other login types it falls through to the default error case.
	 */
	final Runnable showUI = new Runnable() {
		@Override
		public void run() {

			mMain.setTitle(title, titleDesc);
			mMain.setButtonStatus(true, true, false);
			mMain.showCommonUI(false, null, null, null, false);
			switch (connectionResult) {
				case 200:
					// On 200, the page shown depends on the `bInternetConnectionOK` flag in `g`.
					if (mMain.g.bInternetConnectionOK)
						mMain.movePage(MainActivity.PAGE_INTERNET_SETTING_SUC, true);
					else
						mMain.movePage(MainActivity.PAGE_INTERNET_CONNECTION_RESULT, true);
					break;
				case 502:
					if (mMain.g.loginType == 3 || mMain.g.loginType == 4) {
						mMain.showCaptchaRefresh();
						break;
					}
					// other login types are handled as a common error
				default:
					// If Wi-Fi is lost, this returns without showing the error screen.
					if (mMain.checkWiFIConnection() == false) return;
					mMain.setTitle(mMain.getString(R.string.common_err_title), mMain.getString(R.string.common_err_sub_title));
					mMain.setButtonStatus(false, true, false);
					mMain.showCommonUI(true, mMain.getString(R.string.common_err_desc), AniFrame.failIndex, AniFrame.failDur, false);
					break;
			}
		}
	};

	class ActionThread extends Thread {
		public int nQueryMode;

		ActionThread(int type) {
			nQueryMode = type;
		}

		@Override
		public void run() {

			// Start time, used below to enforce a minimum wait.
			long tmTaskStart = System.currentTimeMillis();
			ResponseData res = new ResponseData();

			// The service path sends the WAN config first. The DNS request is sent only after the
			// WAN call succeeded, and `res.http_code` is set only when the WAN request returns
			// 200.
			if (mMain.g.useServiceCgi == 1) {
				try {
					JSONObject wanConfig = new JSONObject();
					wanConfig.put("type", "static");
					JSONObject staticConfig = new JSONObject();
					staticConfig.put("ip", mMain.g.wan_ip);
					staticConfig.put("mask", mMain.g.wan_mask);
					staticConfig.put("gateway", mMain.g.wan_gateway);
					wanConfig.put("static", staticConfig);
					ResponseData wanRes = new ResponseData();
					if (WiFiManager.callServiceRequest(mMain, "network/interface/wan1/config", wanConfig, wanRes, -1) == 200) {
						JSONObject result = new JSONObject(wanRes.bodyData);
						// A non-null `result` counts as success; otherwise the body is mapped to
						// an error code.
						if (!result.isNull("result"))
							res.http_code = 200;
						else
							res.http_code = WiFiManager.getSerivceErrorCode(result);
					}
				} catch (Exception e) {

				}

				if (res.http_code == 200) {
					try {
						JSONObject dnsConfig = new JSONObject();
						dnsConfig.put("manual", true);
						JSONArray dnsList = new JSONArray();
						dnsList.put(mMain.g.wan_fdns);
						if (!notUseSdns)
							dnsList.put(mMain.g.wan_sdns);
						dnsConfig.put("manual_ip", dnsList);
						dnsConfig.put("update_dhcpd", true);
						ResponseData dnsRes = new ResponseData();
						// The DNS response is not checked, so the outcome reflects only the WAN
						// call.
						WiFiManager.callServiceRequest(mMain, "network/dns/config", dnsConfig, dnsRes, -1);
					} catch (Exception e) {

					}
				}
			} else {
				// The query-string path inserts the raw field values with `format`; `sdns` is
				// appended only when enabled.
				StringBuffer postData = new StringBuffer();

				postData.append(String.format("net_apply.cgi?act=wan_setup&wan_name=wan1&wan_type=static&ip=%s&mask=%s&gateway=%s&fdns=%s",
						mMain.g.wan_ip, mMain.g.wan_mask, mMain.g.wan_gateway, mMain.g.wan_fdns));

				if (!notUseSdns)
					postData.append(String.format("&sdns=%s", mMain.g.wan_sdns));

				WiFiManger_NetApply.setStatic(mMain, postData.toString(), res);
			}
			// Written on this thread and read by `showUI` after the post below.
			connectionResult = res.http_code;

			// On success, waits 5 seconds before querying DNS.
			if (connectionResult == 200) {
				try {
					Thread.sleep(5 * 1000);
				} catch (Exception e) {

				}
				WiFiManager.queryDNS(mMain);
			}

			//	대기 시간이 1초는 되어야 한다.
			long tmTaskFinish = System.currentTimeMillis();
			// A task that finished within 1000 ms sleeps another 1.5 s, so a failure after 300 ms
			// keeps the waiting screen up for about 1.8 s.
			if (tmTaskFinish - tmTaskStart <= 1000) {
				try {
					Thread.sleep(1500);
				} catch (Exception e) {

				}
			}

			// UI updates must happen on the main thread, so the result is handed over through the
			// handler.
			mMain.mHandler.post(showUI);
		}
	}
}
