/*
 * A wizard page that collects a DDNS host label, an e-mail style account and an optional external
 * port, checks them, and applies them to the router on a background thread. The Next button leads
 * to prepareSettingDDNS, which validates the input into shared fields and starts ActionThread.
 * That thread runs doSettingDDNS_ServiceCgi or doSettingDDNS, chosen by mMain.g.useServiceCgi, and
 * stores the returned code in connectionResult. It then posts showUI to the main handler, which
 * turns the code into the result page or an error popup. The codes are 0 for success, -2 when
 * registration is rejected, -3 on timeout, -5 when the port request fails, and -1 for other
 * failures.
 */
package kr.co.torrorex.iptime_smart_wizard;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;

public class DDNS_RemotePort_Setting extends PageFragment implements View.OnClickListener {
	public static final String EMAIL = "^[A-Za-z0-9\\._%\\-]+@[A-Za-z0-9\\.\\-]+\\.[A-Za-z0-9]{2,4}$";

	/**
	 * Returned only by doSettingDDNS_ServiceCgi when the port step fails, before any DDNS request
	 * is sent; showUI maps it to the port-failure popup.
	 */
	final static int FAILED_TO_SET_REMOTE_PORT = -5;

	// ================================================================================================
	// Attributes
	MainActivity mMain;

	String title, titleDesc;

	ImageView check_img, check_setting;
	EditText ddns_addr;
	EditText email_id;
	EditText remote_port;
	LinearLayout check_setting_layout, remote_port_layout;
	ActionThread actionThread;
	TextView instructions, ddns_notificaton;

	/**
	 * Written by ActionThread and read by showUI; it is reset to -1 whenever the view is rebuilt.
	 */
	private int connectionResult = -1;
	/**
	 * Cleared at the start of each attempt; the router's reason text is kept here for the -2
	 * popup.
	 */
	private String errorMessage;

	String strDDNS, strEmail;
	/**
	 * When bSettingDDNS is false, Next skips the DDNS request and goes straight to the wireless
	 * page. bUseRemotePort adds the port step and enables the port field.
	 */
	boolean bSettingDDNS = true, bUseRemotePort = false;
	/**
	 * Holds a value only after prepareSettingDDNS has parsed the port field with the option on; -1
	 * means not set.
	 */
	int nRemotePort = -1;

	// ================================================================================================
	// PageFragment Methods
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// 소속된 액티비티의 타입 검사
		if (context instanceof Activity) {
			// The cast assumes the host activity is MainActivity; any other Activity throws
			// ClassCastException here.
			mMain = (MainActivity) context;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 프레그먼트를 위한 레이아웃 로딩
		View view = inflater.inflate(R.layout.ddns_remoteport_setting_layout, container, false);

		ddns_addr = view.findViewById(R.id.ddns_addr);
		email_id = view.findViewById(R.id.email_id);
		remote_port = view.findViewById(R.id.remote_port);
		check_img = view.findViewById(R.id.check_img);
		check_setting = view.findViewById(R.id.check_setting);
		ddns_notificaton = view.findViewById(R.id.ddns_notificaton);
		instructions = view.findViewById(R.id.instructions);

		remote_port_layout = view.findViewById(R.id.remote_port_layout);
		remote_port_layout.setOnClickListener(this);

		check_setting_layout = view.findViewById(R.id.check_setting_layout);
		check_setting_layout.setOnClickListener(this);

		connectionResult = -1;
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		title = "DDNS 설정";
		titleDesc = "공유기 DDNS 설정";

		// Each time the activity is created, DDNS is on and the port option is off, and the port
		// field is disabled to match.
		bSettingDDNS = true;
		bUseRemotePort = false;
		remote_port.setEnabled(bUseRemotePort);
		nRemotePort = -1;

		mMain.setTitle(title, titleDesc);
		mMain.setButtonStatus(false, true, false);
		ddns_notificaton.setText("공유기의 DDNS를 설정하시면, 해당 주소를 통하여 공유기에 보다 쉽게 접속할 수 있습니다.");
		instructions.setText("한 개의 호스트만 등록할 수 있습니다.\n사용자 ID는 이메일 주소 형식으로 입력합니다.");
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void fireButtonEvent(boolean isNext) {
		// Only the next button does anything here.
		if (isNext == true) {
			// 네트워크 상태 확인
			if (mMain.checkWiFIConnection() == false) {
				return;
			}

			// The DDNS checkbox state decides whether Next sends the request or just moves on.
			if (bSettingDDNS) {
				prepareSettingDDNS();
			} else {
				mMain.movePage(MainActivity.PAGE_WIRELESS_NETWORK_SETTING, true);
			}
		}
	}

	/**
	 * Runs on the handler's thread after ActionThread finishes. It first restores the page title
	 * and buttons and hides the waiting screen shown by prepareSettingDDNS, then branches on
	 * connectionResult.
	 */
	final Runnable showUI = new Runnable() {
		@Override
		public void run() {
			mMain.setTitle(title, titleDesc);
			mMain.setButtonStatus(false, true, false);
			mMain.showCommonUI(false, null, null, null, false);

			switch (connectionResult) {
			case 0:
				// Only the label is typed, so the full host gets the suffix, e.g. "myhome" becomes
				// "myhome.iptime.org". The port is read back from the field text, and null means
				// the option was off.
				mMain.g.ddns_address = strDDNS + ".iptime.org";
				mMain.g.ddns_email = strEmail;
				if (bUseRemotePort == true) {
					mMain.g.remote_port = remote_port.getText().toString();
				} else {
					mMain.g.remote_port = null;
				}

				if (mMain.g.item.bIsSupportIUX == true) { // 접속 정보를 환경설정에 저장
					// Stores "id:pw" as Base64 with NO_WRAP so the value stays on one line.
					String newLoginInfo = Base64.encodeToString((String.format("%s:%s", mMain.g.usrid, mMain.g.usrpw)).getBytes(), Base64.NO_WRAP);
					SharedPreferences pref = mMain.getSharedPreferences(MainActivity.WIZARD_PREF, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();

					editor.putString("model", mMain.g.item.modelName);
					editor.putString("account", newLoginInfo);
					editor.putString("ddns_addr", mMain.g.ddns_address);
					// With no external port chosen, "80" is saved in its place.
					editor.putString("remote_port", mMain.g.remote_port == null ? "80" : mMain.g.remote_port);
					// commit writes synchronously before the page changes.
					editor.commit();
				}

				mMain.movePage(MainActivity.PAGE_DDNS_AND_REMOTE_PORT_RESULT, true);
				break;

			case FAILED_TO_SET_REMOTE_PORT:
				mMain.showPopup("외부포트 설정실패", "외부포트 설정에 실패하였습니다.", MainActivity.POPUP_OPTION_ERROR, null);
				break;

			case -3: // 네트워크 환경 확인
				mMain.showPopup("DDNS 등록실패", "DDNS 등록 타임아웃이 발생하였습니다. WAN포트 연결을 확인 후 다시 시도하여 주시기 바랍니다.", MainActivity.POPUP_OPTION_ERROR, null);
				break;

			case -2: // DDNS 주소, ID 확인
				if (errorMessage != null)
					mMain.showPopup("DDNS 등록실패", "DDNS 등록에 실패 하였습니다.\n(" + errorMessage + ")", MainActivity.POPUP_OPTION_ERROR, null);
				else
					mMain.showPopup("DDNS 등록실패", "DDNS 등록에 실패 하였습니다. DDNS 주소 및 사용자 ID를 확인하세요.", MainActivity.POPUP_OPTION_ERROR, null);
				break;

			case -1:
			default:
				// Codes -1 and any unknown value end here. If Wi-Fi is gone nothing more is shown;
				// otherwise the common error screen appears with the fail animation.
				if (mMain.checkWiFIConnection() == false) {
					break;
				}

				mMain.setTitle(mMain.getString(R.string.common_err_title), mMain.getString(R.string.common_err_sub_title));
				mMain.setButtonStatus(false, true, false);
				mMain.showCommonUI(true, mMain.getString(R.string.common_err_desc), AniFrame.failIndex, AniFrame.failDur, false);
				break;

			}
		}
	};

	@Override
	public void fireCommonUIButtonEvent(int checkState, int conf) {
		// Called when the user closes the common UI screen; it restores the page, and checkState
		// and conf are not used.
		mMain.setTitle(title, titleDesc);
		mMain.setButtonStatus(false, true, false);
		mMain.showCommonUI(false, null, null, null, false);
	}

	@Override
	public void onClick(View v) {
		int nRID = v.getId();
		if (nRID == R.id.remote_port_layout) {
			// The port field follows the checkbox. Since this branch only runs while the layout is
			// enabled, it cannot fire when DDNS is off.
			bUseRemotePort = !bUseRemotePort;
			remote_port.setEnabled(bUseRemotePort);
			check_img.setImageResource(bUseRemotePort ? R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck);

		} else if (nRID == R.id.check_setting_layout) {
			// Turning DDNS off disables every input. Turning it back on restores the port field to
			// the port checkbox state instead of simply enabling it.
			bSettingDDNS = !bSettingDDNS;
			// 체크 표시는 DDNS 설정을 하지 않는 상태를 나타냄
			check_setting.setImageResource(bSettingDDNS ? R.drawable.btn_bcheck_uncheck : R.drawable.btn_bcheck_check);

			ddns_addr.setEnabled(bSettingDDNS);
			email_id.setEnabled(bSettingDDNS);
			remote_port_layout.setEnabled(bSettingDDNS);
			if (bSettingDDNS == true) {
				remote_port.setEnabled(bUseRemotePort);
			} else {
				remote_port.setEnabled(false);
			}
		}
	}

	public void prepareSettingDDNS() {
		String port;

		// These fields are read later by the worker thread, so they must be set before it starts.
		strDDNS = ddns_addr.getText().toString();
		strEmail = email_id.getText().toString();

		int nAddrLen, nEmailLen;
		nAddrLen = strDDNS.length();
		nEmailLen = strEmail.length();

		if (nAddrLen <= 0) {
			mMain.showPopup("알림", "DDNS 주소를 입력하세요.", MainActivity.POPUP_OPTION_ERROR, null);
			return;
		}

		// The first character must be an ASCII letter or digit, and later ones may also be '-'.
		// For example "my-home1" passes, "-home" fails at index 0, and "my_home" fails at '_'. The
		// continue at index 0 keeps the first character from being checked twice.
		for (int i = 0; i < strDDNS.length(); i++) {
			// 1 글자씩 검사
			char c = strDDNS.charAt(i);
			if (i == 0) {
				// 맨처음 글자 영문 또는 숫자만 허용
				if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ((c >= '0') && (c <= '9'))) {
					continue;
				} else {
					mMain.showPopup("알림", "DDNS 주소는 영문 또는 숫자로 시작해야 합니다.", MainActivity.POPUP_OPTION_ERROR, null);
					return;
				}
			}

			// 영문, 숫자, - 기호만 입력 가능
			if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ((c >= '0') && (c <= '9')) || (c == '-')) {
				continue;
			} else {
				mMain.showPopup("알림", "DDNS 주소는 영문/숫자 또는 '-' 기호로 입력합니다.", MainActivity.POPUP_OPTION_ERROR, null);
				return;
			}
		}

		// An empty ID and a regex mismatch give the same popup.
		boolean bEmailValid = true;
		if (nEmailLen <= 0) {
			bEmailValid = false;
		}

		if (bEmailValid) {
			/* 이메일 기본형식 확인 */
			if (!strEmail.matches(EMAIL)) {
				bEmailValid = false;
			}
		}

		if (bEmailValid == false) {
			mMain.showPopup("알림", "사용자 ID를 이메일 형식으로 입력하세요.", MainActivity.POPUP_OPTION_ERROR, null);
			return;
		}

		if (bUseRemotePort) {
			port = remote_port.getText().toString();
			if (port.length() <= 0) {
				mMain.showPopup("알림", "외부포트를 입력하세요.", MainActivity.POPUP_OPTION_ERROR, null);
				return;
			}

			// A parse failure, such as "8a" or an overflow like "99999999999", leaves -1 and so
			// fails the range check. "0" and "70000" are rejected as well, while "8080" is
			// accepted.
			nRemotePort = -1;
			try {
				nRemotePort = Integer.parseInt(port);
			} catch (Exception e) {
				nRemotePort = -1;
			}

			if (nRemotePort <= 0 || nRemotePort > 65535) {
				mMain.showPopup("알림", "외부포트는 1 ~ 65535 범위 내에서 입력하세요.", MainActivity.POPUP_OPTION_ERROR, null);
				return;
			}
		}

		// The waiting screen is shown after the thread starts. The thread's minimum delay keeps
		// showUI from running before that call on this thread completes.
		actionThread = new ActionThread(0);
		actionThread.start();

		mMain.setButtonStatus(false, false, false);
		mMain.setTitle(title, titleDesc);
		mMain.showCommonUI(true, "입력한 DDNS 설정을 적용 중입니다.", AniFrame.waitingAuthIndex, AniFrame.waitingAuthDur, false);
	}

	/* DDNS 설정 */
	public int doSettingDDNS() {
		// Plain-text path: one set request, then status polling.
		String queryString;
		String data = "";
		ResponseData response = new ResponseData();
		int resCode = -1;
		String addr, email;
		errorMessage = null;

		addr = strDDNS;
		email = strEmail;

		try {
			// Encoding turns characters such as "@" into %40 so the value fits into the query
			// string.
			addr = URLEncoder.encode(addr, "UTF-8");
			email = URLEncoder.encode(email, "UTF-8");
		} catch (Exception e) {
			addr = strDDNS;
			email = strEmail;
		}

		// With the option off, remote_flag=0 and port 0 are sent, and ddns_password is always 0.
		if (bUseRemotePort == true) {
			queryString = String.format("sys_apply.cgi?act=set_ddns_remoteport&hostname=%s.iptime.org&ddns_account=%s&ddns_password=0&remote_flag=1&remote_port=%d", addr, email, nRemotePort);
		} else {
			queryString = String.format("sys_apply.cgi?act=set_ddns_remoteport&hostname=%s.iptime.org&ddns_account=%s&ddns_password=0&remote_flag=0&remote_port=0", addr, email);
		}

		// 공유기에 DDNS 설정 요청
		WiFiManager.getCommonQueryPlaintext(mMain, queryString, response);
		resCode = response.http_code;

		if (resCode == HttpURLConnection.HTTP_OK) {
			if (response.bodyData != null) {
				data = response.bodyData;

				// Any 200 body without "ok" (ignoring case) counts as a rejection (-2) before any
				// polling.
				if (data.toLowerCase().contains("ok") == true) {
					long tStart;

					// DDNS 요청 후 일정 기간동안 상태를 요청하여 결과 확인

					queryString = String.format("sys_apply.cgi?act=get_ddns_status&hostname=%s.iptime.org", addr);
					tStart = System.currentTimeMillis();
					while ((System.currentTimeMillis() - tStart) < 40000) // 40초 동안 접속 상태를 확인
					{
						resCode = -1;
						data = null;

						// Resetting the shared response keeps a failed request from being read as
						// the previous reply.
						response.http_code = -1;
						response.bodyData = null;

						WiFiManager.getCommonQueryPlaintext(mMain, queryString, response);
						resCode = response.http_code;

						if (resCode == HttpURLConnection.HTTP_OK) {
							if (response.bodyData != null) {
								data = response.bodyData;
								data = data.toLowerCase().trim();

								if (data.startsWith("ok") == true) {
									resCode = 0;
									break;
								} else if (data.startsWith("fail") == true) {
									String[] szToken;
									// The split uses the original body, so the message keeps its
									// case and surrounding spaces.
									szToken = response.bodyData.split(";");
									if (szToken != null && szToken.length >= 2) {
										errorMessage = szToken[1];
									} else {
										errorMessage = null;
									}
									resCode = -2;
									break;
								} else {
									try {
										// 1초 후 다시 확인
										Thread.sleep(1000);
									} catch (Exception e) {
									}
								}
							} else {
								resCode = -1;
								break;
							}
						} else {
							resCode = -1;
							break;
						}
					} // while 끝

					// resCode is still 200 only if time ran out while the last reply was pending,
					// so that becomes the timeout code.
					if (resCode == HttpURLConnection.HTTP_OK) {
						// 시간 초과
						resCode = -3;
					}

				} else {
					resCode = -2;
				}
			} else {
				resCode = -1;
			}
		} else {
			resCode = -1;
		}

		return resCode;
	}

	/**
	 * Service path. When the port option is on, it first sends acl/config with
	 * {"ntag":"wan1","open":{"flag":true,"port":N}}. An error, a non-200 status or a null or
	 * missing "result" returns -5 before DDNS is tried. Then ddns/config/add is sent, and if it
	 * succeeds the status is polled for up to 60 s.
	 */
	public int doSettingDDNS_ServiceCgi() {
		ResponseData response = new ResponseData();
		int result, resCode = -1;
		String dataJson = "";
		JSONObject json, json_result;
		errorMessage = null;

		if (bUseRemotePort == true) {
			try {
				json = new JSONObject();
				json.put("ntag", "wan1");

				json_result = new JSONObject();
				json_result.put("flag", true);
				json_result.put("port", nRemotePort);

				json.put("open", json_result);

				resCode = WiFiManager.callServiceRequest(mMain, "acl/config", json, response, -1);
				if (resCode == HttpURLConnection.HTTP_OK) {
					dataJson = response.bodyData;
					json = new JSONObject(dataJson);
					if (json.isNull("result") == true) {
						return FAILED_TO_SET_REMOTE_PORT;
					}
				} else {
					return FAILED_TO_SET_REMOTE_PORT;
				}
			} catch (Exception e) {
				return FAILED_TO_SET_REMOTE_PORT;
			}

		}
		// The response object is reused, so the earlier reply is cleared first.
		response.clear();

		String host;

		host = strDDNS + ".iptime.org";
		try {
			json = new JSONObject();
			json.put("type", "iptime");
			json.put("host", host);
			json.put("id", strEmail);

			resCode = WiFiManager.callServiceRequest(mMain, "ddns/config/add", json, response, -1);
			if (resCode == HttpURLConnection.HTTP_OK) {
				dataJson = response.bodyData;
				json = new JSONObject(dataJson);

				// getString throws if "result" is missing; the catch below turns that into -2.
				String jsonResult = json.getString("result");
				if (jsonResult.equalsIgnoreCase("done")) {
					result = 0;
				} else {
					result = -2;
				}
			} else {
				result = -2;
			}
		} catch (Exception e) {
			result = -2;
		}

		if (result == 0) {
			// DDNS 요청 후 일정 기간동안 상태를 요청하여 결과 확인
			long tStart;
			tStart = System.currentTimeMillis();
			while ((System.currentTimeMillis() - tStart) < 60000) // 60초 동안
			{
				String ddnsStatus;

				// Reset each round, so a loop that ends by time with no final status leaves -1,
				// which later becomes -3.
				result = -1;
				response.clear();
				// Here the host string itself is passed as the request data, not a JSONObject.
				resCode = WiFiManager.callServiceRequest(mMain, "ddns/status/get", host, response, -1);
				if (resCode == HttpURLConnection.HTTP_OK) {
					dataJson = response.bodyData;

					try {
						json = new JSONObject(dataJson);
						json_result = json.getJSONObject("result");
						ddnsStatus = "";
						if (json_result.has("status") == true) {
							ddnsStatus = json_result.getString("status");
						}

						// A missing or empty status becomes "Registering". That matches no known
						// status, so it falls through to "등록되지 않음" and -2 right away.
						if (ddnsStatus.isEmpty()) {
							ddnsStatus = "Registering";
						}

						// continue skips the sleep at the bottom, so each TRYING round waits just
						// 1 s.
						if (ddnsStatus.equalsIgnoreCase("TRYING") == true) {

							try {
								Thread.sleep(1000);
							} catch (Exception e) {
							}
							continue;

						} else if (ddnsStatus.equalsIgnoreCase("SUCCESS") == true) {
							result = 0;
							break;
						} else if (ddnsStatus.equalsIgnoreCase("CONN_FAIL") == true) {
							errorMessage = "연결 실패";
						} else if (ddnsStatus.equalsIgnoreCase("TOO_MANY_OR_FEW") == true) {
							errorMessage = "사용 중인 이메일";
						} else if (ddnsStatus.equalsIgnoreCase("BAD_AUTH") == true) {
							errorMessage = "사용할 수 없는 이메일";
						} else if (ddnsStatus.equalsIgnoreCase("PARAMETER_INVALID") == true) {
							errorMessage = "매개변수 오류";
						} else if (ddnsStatus.equalsIgnoreCase("BLOCKED") == true) {
							errorMessage = "펌웨어 업그레이드 필요";
						} else if (ddnsStatus.equalsIgnoreCase("DDNS_ERROR") == true) {
							errorMessage = "DDNS 오류";
						} else if (ddnsStatus.equalsIgnoreCase("USER_IS_NOT_A_DONATOR") == true) {
							errorMessage = "기부자가 아님";
						} else if (ddnsStatus.equalsIgnoreCase("HOSTNAME_NOT_EXIST") == true) {
							errorMessage = "등록되지 않은 호스트 이름";
						} else if (ddnsStatus.equalsIgnoreCase("DOMAIN_NOT_SUPPORTED") == true) {
							errorMessage = "지원되지 않는 도메인";
						} else if (ddnsStatus.equalsIgnoreCase("NOT_YOURS") == true) {
							errorMessage = "다른 사용자의 호스트 이름";
						} else if (ddnsStatus.equalsIgnoreCase("HOSTNAME_IS_BLOCKED_BY_ABUSE") == true) {
							errorMessage = "등록이 차단된 호스트 이름";
						} else if (ddnsStatus.equalsIgnoreCase("UNKNOWN_ERROR") == true) {
							errorMessage = "알 수 없는 오류";
						} else {
							errorMessage = "등록되지 않음";
						}

						// Every status except TRYING and SUCCESS ends polling as a rejection, with
						// the mapped reason.
						result = -2;
						break;
					} catch (Exception e) {
					}
				}

				// Reached after a non-200 status or an unparseable reply; the loop waits 1 s and
				// asks again.
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			} // while 끝

			if (result == -1) {
				result = -3;
			}
		}

		return result;
	}

	/**
	 * Runs the chosen router request off the UI thread, then hands the result to showUI through
	 * the activity's handler.
	 */
	class ActionThread extends Thread {
		public int nQueryMode;

		ActionThread(int mode) {
			this.nQueryMode = mode;
		}

		@Override
		public void run() {
			long tStar = System.currentTimeMillis();
			long tElasp;

			// DDNS 설정을 수행한다.
			if (mMain.g.useServiceCgi == 1) {
				connectionResult = doSettingDDNS_ServiceCgi();
			} else {
				connectionResult = doSettingDDNS();
			}

			tElasp = System.currentTimeMillis() - tStar;

			// A run that finishes within 1 s sleeps another 1.5 s. For example, a 300 ms request
			// posts after about 1.8 s, while a 1.2 s request posts at once.
			if (tElasp <= 1000) {
				try {
					Thread.sleep(1500);
				} catch (Exception e) {
				}
			}

			// connectionResult is assigned before posting, so showUI reads this run's code.
			mMain.mHandler.post(showUI);
		}
	}
}
