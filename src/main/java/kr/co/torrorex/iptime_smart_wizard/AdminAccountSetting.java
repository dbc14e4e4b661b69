/*
 * A setup page where the user sets the router's administrator account and password, with a captcha
 * on some firmware. onActivityCreated sets input length limits and decides whether a captcha is
 * needed from the firmware version and model. onResume fetches the captcha image, and the next
 * button validates the input in prepareSettingAccount before doSettingAccount runs. Both network
 * calls run on ActionThread, which stores its outcome in connectionResult and posts showUI to the
 * main handler to update the screen. Requests use JSON service calls when g.useServiceCgi is 1 and
 * CGI queries otherwise, sharing the captcha filename, bitmap and loginType through mMain.g.
 */
package kr.co.torrorex.iptime_smart_wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONObject;

public class AdminAccountSetting extends PageFragment implements View.OnClickListener {
	MainActivity mMain;
	ActionThread actionThread;
	TextView notificaton;

	EditText usrid, usrpw, captcha_code;

	Button captcha_refresh_btn;
	ImageView imageView;
	LinearLayout captcha_layout;

	LinearLayout pw_show_layout;
	ImageView pw_show_img;
	
	/**
	 * Set on the UI thread before each ActionThread starts; showUI reads it to pick its branch, so
	 * it must match the thread's mode.
	 */
	private int resultMode;
	final int QUERY_SETTING = 0;
	final int QUERY_CAPTCHA_IMAGE = 1;
	
	/**
	 * Compared against g.firm_version: 9.30 or newer needs a captcha unless the model is one of
	 * the exempt ones.
	 */
	final float CAPTCHA_NEEDED_VERSION = 9.30f;
	final String GET_CAPTCHA_IMAGE_NAME = "GET /sess-bin/captcha.cgi?act=nameonly HTTP/1.1";
	boolean bNeedCaptchaImg;

	/**
	 * Written by ActionThread and read by showUI: an HTTP status for QUERY_SETTING, or 0/-1 for
	 * QUERY_CAPTCHA_IMAGE.
	 */
	private int connectionResult = -1;
	
	String title, titleDesc;
	String new_id, new_pass;
	String captchaCode = "";
	/**
	 * Cleared at the start of each attempt and set true only when the router reports the account
	 * was changed.
	 */
	boolean bSettingOK = false;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity){
			mMain = (MainActivity) context;
	    }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.admin_account_setting, container, false);
		
		usrid = layout.findViewById(R.id.usrid);
		usrpw = layout.findViewById(R.id.usrpw);
		captcha_code = layout.findViewById(R.id.captcha_code);
		captcha_layout = layout.findViewById(R.id.captcha_layout);

		captcha_refresh_btn = layout.findViewById(R.id.captcha_refresh_btn);
		imageView = layout.findViewById(R.id.captcha_image);
		
	    pw_show_layout = layout.findViewById(R.id.pw_show_layout);
	    captcha_refresh_btn.setOnClickListener(this);
	    pw_show_layout.setOnClickListener(this); 

	    pw_show_img = layout.findViewById(R.id.pw_show_img);
	    pw_show_img.setTag(0);
	    notificaton = layout.findViewById(R.id.notificaton);

	    // Reset so a result left from an earlier view is not reused.
	    connectionResult = -1;
	    
		return layout;
	}

	/**
	 * Locks or unlocks the inputs while a request runs; the password visibility toggle stays
	 * active.
	 */
	private void enableChildControl(boolean enable) {
		usrid.setEnabled(enable);
		usrpw.setEnabled(enable);
		captcha_code.setEnabled(enable);
		captcha_refresh_btn.setEnabled(enable);
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated (savedInstanceState);
		title = "관리자 설정";
		titleDesc = "ipTIME의 관리자 계정 및 암호 설정";
		
		mMain.setTitle(title, titleDesc);
		mMain.setButtonStatus(!mMain.g.item.isSetupSSID, true, false);

		// Length limit for both fields: 32 characters, or 63 on routers using the service
		// interface.
		int maxlen = 32;
		if(mMain.g.useServiceCgi == 1){
			maxlen = 63;
		}
		
		InputFilter[] fArray = new InputFilter[1];
		fArray[0] = new InputFilter.LengthFilter(maxlen);

		usrid.setFilters(fArray);
		usrpw.setFilters(fArray);
		
		// During SSID setup the captcha is never shown; otherwise it depends on firmware version
		// and model.
		if (mMain.g.item.isSetupSSID) {
			bNeedCaptchaImg = false;
			captcha_layout.setVisibility(View.GONE);
		}
		else {
			boolean specialModel = false;
			String lowerModelName = mMain.g.item.modelName.toLowerCase();
			
			// Names are lowercased first, so the match ignores case; these models skip the captcha
			// on any firmware.
			if (lowerModelName.equals("iptime n104t") ||
				lowerModelName.equals("iptime n5r1") ||
				lowerModelName.equals("iptime n104r3") ||
				lowerModelName.equals("iptime wre1") ||
				lowerModelName.equals("iptime mini") ) {
				specialModel = true;
			}

			if (mMain.g.firm_version >= CAPTCHA_NEEDED_VERSION && specialModel == false) {
					bNeedCaptchaImg = true;
					captcha_layout.setVisibility(View.VISIBLE);
			}
			else {
				bNeedCaptchaImg = false;
				captcha_layout.setVisibility(View.GONE);
			}
		}

		// Notice text: loginType 0 says no admin account is set, any other value says the default
		// account is in use.
		if (mMain.g.loginType == 0) {
			notificaton.setText("관리자 계정이 설정되어 있지 않습니다.\n관리자 계정이 없거나 기본설정인 경우 보안상 문제가 발생할 수 있습니다.\n설정할 관리자 계정 및 암호를 입력 후 '다음' 버튼을 클릭합니다.");
		}
		else {
			notificaton.setText("관리자 계정이 기본설정으로 되어 있습니다.\n관리자 계정이 없거나 기본설정인 경우 보안상 문제가 발생할 수 있습니다.\n설정할 관리자 계정 및 암호를 입력 후 '다음' 버튼을 클릭합니다.");
		}
	}

	@Override
	public void fireButtonEvent(boolean next) {
		// Next runs validation only while the Wi-Fi check passes; back returns to the network info
		// page only outside SSID setup.
		if(next == true) {
			if (mMain.checkWiFIConnection()) {
				prepareSettingAccount();
			}
		}
		else {
			if(!mMain.g.item.isSetupSSID) {
				mMain.movePage(MainActivity.PAGE_NETWORK_INFO, false);
			}
		}
	}	

	@Override
	public void fireCommonUIButtonEvent(int checkState, int conf) {
		// Restores this page's title and buttons and hides the shared overlay.
		mMain.setTitle(title, titleDesc);
		mMain.setButtonStatus(!mMain.g.item.isSetupSSID, true, false);
		mMain.showCommonUI(false, null, null, null, false);
	}	
	
	/**
	 * Clears the old image and code, locks inputs and buttons, then fetches a new captcha in the
	 * background; showUI unlocks them.
	 */
	private void reloadCaptcha() {
		enableChildControl(false);
		imageView.setImageBitmap(null);	
		mMain.setButtonStatus(false, false, false);	
		captcha_code.setText("");
		resultMode = QUERY_CAPTCHA_IMAGE;
		actionThread = new ActionThread(resultMode);
		actionThread.start();		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
    	case R.id.captcha_refresh_btn :
    		reloadCaptcha();
    		break;
			
		case R.id.pw_show_layout :
			// The tag holds 0 when the password is hidden and 1 when shown; each click flips it
			// and swaps the input type.
			if((int) pw_show_img.getTag() == 0){
				pw_show_img.setImageResource(R.drawable.btn_bcheck_check);
				usrpw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
				pw_show_img.setTag(1);
			}
			else{
				pw_show_img.setImageResource(R.drawable.btn_bcheck_uncheck);
				usrpw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				pw_show_img.setTag(0);
			}
			break;
    	}
	}
	
	/**
	 * Runs on ActionThread and returns 0 once a bitmap is loaded, otherwise -1; the previous
	 * bitmap is recycled first.
	 */
	public int getCaptchaImage(){
		int result = -1;
		ResponseData res = new ResponseData();
		
		if (mMain.g.catchaBitmap != null && !mMain.g.catchaBitmap.isRecycled()){
			mMain.g.catchaBitmap.recycle();
			mMain.g.catchaBitmap = null;
		}
		
		// The service reply's "result" is a path that is appended directly to the gateway host to
		// download the image.
		if(mMain.g.useServiceCgi == 1){
			if (WiFiManager.__callService(mMain, "captcha/new", null, res, -1) == 200) {
				try {
					JSONObject json = new JSONObject(res.bodyData);
					mMain.g.captha_img_filename = json.getString("result");
					mMain.g.catchaBitmap = HttpUrlConnectionHelper.getBitampFromURL("http://" + mMain.g.gateway + mMain.g.captha_img_filename);
					if(mMain.g.catchaBitmap != null){
						result = 0;
					}
				} catch (Exception e) {
				}
			}
		}
		else{
			// The request depends on loginType: 0 queries cgi-bin plainly, 6 adds the Basic auth
			// header, others use the sess-bin path.
			String referer = String.format("Referer: http://%s:%d", mMain.g.gateway, 80);
			String request = "";
			switch(mMain.g.loginType) {
			case 0:
				request = String.format("GET /cgi-bin/captcha.cgi?act=nameonly HTTP/1.1\r\n%s\r\n\r\n", referer);
				WiFiManager.sendViaSocket(mMain.g.gateway, 80, request, res);
				break;
			case 6:
				request = String.format("GET /cgi-bin/captcha.cgi?act=nameonly HTTP/1.1\r\nAuthorization: Basic %s\r\n%s\r\n\r\n", mMain.g.base64_auth, referer);
				WiFiManager.sendViaSocket(mMain.g.gateway, 80, request, res);
				break;
			default:
				request = String.format("%s\r\n%s\r\n\r\n", GET_CAPTCHA_IMAGE_NAME, referer);
				WiFiManager.sendViaSocket(mMain.g.gateway, 80, request, res);
				break;
			}
			
			// The body is the bare captcha name, loaded as /captcha/<name>.gif; any other status
			// leaves result at -1.
			if (res.http_code == 200 && res.bodyData != null){
				mMain.g.captha_img_filename = res.bodyData;
				mMain.g.catchaBitmap = HttpUrlConnectionHelper.getBitampFromURL("http://" + mMain.g.gateway + "/captcha/" + mMain.g.captha_img_filename + ".gif");
				if(mMain.g.catchaBitmap != null){
					result = 0;
				}
				else{
					result = -1;
				}
			}
		}
		
		return result;
	}

	/**
	 * Checks run in order and stop at the first failure with a popup, so no request is sent for
	 * invalid input.
	 */
	public void prepareSettingAccount(){
		bSettingOK = false;
		new_id = usrid.getText().toString();	// 계정
		new_pass = usrpw.getText().toString();
	    String title = "알림";
		String msg = "";
		
		int len_id = new_id.length();
		int len_pass = new_pass.length();
		
	    // Exact, case-sensitive match, so only the literal admin/admin pair is refused here.
	    if(new_id.equals("admin") && new_pass.equals("admin"))
	    {
	    	msg = "기본 관리자 계정 및 암호는 설정할 수 없습니다.";
	    	mMain.showPopup(title, msg, MainActivity.POPUP_OPTION_ERROR, null);
	    	return;
	    }
		
	    if(len_id <= 0){
	    	msg = "관리자 계정을 입력하세요.";
	    	mMain.showPopup(title, msg, MainActivity.POPUP_OPTION_ERROR, null);
	    	return;
	    }
	    
		for(int i=0; i < new_id.length(); i++){
			char c = new_id.charAt(i);
			if(!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))){
				msg = "관리자 계정은 영문과 숫자로 입력합니다.";
				mMain.showPopup(title, msg, MainActivity.POPUP_OPTION_ERROR, null);
				return;
			}
		}

		// Length counts UTF-16 characters; "abcd" fails, "abcde" passes.
		if(len_pass < 5){
	    	msg = "관리자 암호는 5글자 이상으로 입력하세요.";
			mMain.showPopup(title, msg, MainActivity.POPUP_OPTION_ERROR, null);
	    	return;
		}
		
		for(int i=0; i < new_pass.length(); i++){
			char c = new_pass.charAt(i);
			// Accepts printable ASCII from '!' to '~', so a space or any non-ASCII character is
			// rejected.
			if(c < '!'  || c > '~'){
				msg = "관리자 암호는 영문/숫자 또는 기호로 입력합니다.";
				mMain.showPopup(title, msg, MainActivity.POPUP_OPTION_ERROR, null);
				return;
			}
		}
		
		if(bNeedCaptchaImg){
			captchaCode = captcha_code.getText().toString();
			boolean check = true;
			
			// An empty code skips the loop, leaving check true, but the length test still rejects
			// it; "abcd1" fails on the digit.
			int len = captchaCode.length();
			for(int i=0; i < len; i++){
				char c = captchaCode.charAt(i);
				if(!((c >= 'a' && c <= 'z'))){
					check = false;
					break;
				}
			}
			
			if(len != 5 || check == false){
				msg = "보안문자는 영문 소문자 5글자로 입력하세요.";
				mMain.showPopup(title, msg, MainActivity.POPUP_OPTION_ERROR, null);
				return;
			}
		}
		
		// The thread posts showUI to the main handler, and this method runs on the main thread, so
		// the waiting screen set below is in place before showUI runs.
		enableChildControl(false);
		resultMode = QUERY_SETTING;
		actionThread = new ActionThread(resultMode);
		actionThread.start();
		
		mMain.setButtonStatus(false, false, false);
		// this.title is needed because the local title above shadows the field.
		mMain.setTitle(this.title, this.titleDesc);
		String msgString = "입력한 관리자 계정 및 암호를 적용 중입니다.";
		mMain.showCommonUI(true, msgString, AniFrame.waitingAuthIndex, AniFrame.waitingAuthDur, false);	
	}
	
	/**
	 * Runs on ActionThread and returns the HTTP status; whether the account actually changed is
	 * reported through bSettingOK.
	 */
	public int doSettingAccount() {
		int retCode = -1;
		
		String encodedId = "", encodedPw = "";
		ResponseData res = new ResponseData();
		
		String url = "sys_apply.cgi";
		if(mMain.g.useServiceCgi == 1){
			try {
				JSONObject json = new JSONObject();
				json.put("id", new_id);
				json.put("pw", new_pass);
				JSONObject captcha = new JSONObject();
				captcha.put("text", captchaCode);
				captcha.put("url", mMain.g.captha_img_filename);
				json.put("captcha", captcha);					
				
				int http_code = WiFiManager.callServiceRequest(mMain, "admin/account", json, res, -1);
				if (http_code == 200) {
					JSONObject output = new JSONObject(res.bodyData);
					// A null "result" means the service reported an error, whose code replaces
					// http_code; otherwise "changed" gives the outcome.
					if(output.isNull("result")){
						res.http_code = WiFiManager.getSerivceErrorCode(output);
						// a rejected captcha is reported as a completed request without a change
						if(res.http_code == -101){
							res.http_code = 200;
						}
					}
					else {
						output = output.getJSONObject("result");
						bSettingOK = output.getBoolean("changed");
						res.http_code = 200;
					}
				}
			} catch (Exception e) {
			}
			// The service path returns here, so the CGI query below is used only when
			// useServiceCgi is not 1.
			return res.http_code;
		}
		
		// Id and password are URL-encoded as UTF-8; the captcha code is sent unencoded since
		// validation allows only five lowercase letters.
		try {
			encodedId = URLEncoder.encode(new_id, "UTF-8");
			encodedPw = URLEncoder.encode(new_pass, "UTF-8");
		} catch (Exception e) {
			encodedId = "";
		}

		if (bNeedCaptchaImg){
			url = String.format("sys_apply.cgi?act=set_account&id=%s&password=%s&captcha_code=%s&captcha_file=%s", encodedId,  encodedPw, captchaCode, mMain.g.captha_img_filename != null ? mMain.g.captha_img_filename : "");
		} else {
			url = String.format("sys_apply.cgi?act=set_account&id=%s&password=%s", encodedId, encodedPw);
		}

		WiFiManager.getCommonQueryPlaintext(mMain, url, res);
		retCode = res.http_code;
		
		if (retCode == 200 && res.bodyData != null) {
			String result = res.bodyData.toLowerCase();

			// Success is any reply containing "ok" once lowercased.
			if (result.contains("ok")) {
				bSettingOK = true;
				if(!mMain.g.item.isSetupSSID){	//초기 세팅이 아닌 경우
					// On newer firmware, a loginType of 4 is re-queried after the change and
					// replaced only by a positive auth type.
					if(mMain.g.firm_version >= WizardData.MINIMUM_FIRMWARE_SESSION_NEED_CAPTCHA){
						if(mMain.g.loginType == 4){
							int auth_type = WiFiManager.getJustAuthType(mMain);
							if(auth_type > 0){
								mMain.g.loginType = auth_type;
							}
						}
					}
				}
			}
		}
		
		return retCode;
	}

	@Override
	public void onResume() {
		super.onResume();
		// actionThread is assigned on every request and never cleared in this class, so only the
		// first resume fetches a captcha.
		if (bNeedCaptchaImg && actionThread == null) {
			reloadCaptcha();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	
	/**
	 * Runs on the main thread after each ActionThread finishes; it first restores the normal page,
	 * then handles the result.
	 */
	final Runnable showUI = new Runnable(){
		@Override
		public void run() {
			mMain.setTitle(title, titleDesc);
			mMain.setButtonStatus(!mMain.g.item.isSetupSSID, true, false);
			mMain.showCommonUI(false, null, null, null, false);
			enableChildControl(true);
			
			switch(resultMode){
				case QUERY_SETTING:
					if (connectionResult == 200) {
						if(bSettingOK){		// 성공
							mMain.g.usrid = new_id;
							mMain.g.usrpw = new_pass;
							// loginType 0 or 6 becomes 1 with a new Basic header, e.g. id "user1"
							// and password "secret12" encode "user1:secret12"; 4 and 5 end as 2.
							switch(mMain.g.loginType){
							case 0:
							case 6:
								String userAuthString = mMain.g.usrid + ":" + mMain.g.usrpw;
								mMain.g.base64_auth = Base64.encodeToString(userAuthString.getBytes(), Base64.NO_WRAP);
								mMain.g.loginType = 1;
								mMain.movePage(MainActivity.PAGE_SETTING_ACCOUNT_RESULT, true);
								break;
							case 4:
								mMain.g.loginType = 3;
								mMain.g.loginType = 2;
								mMain.movePage(MainActivity.PAGE_SETTING_ACCOUNT_RESULT, true);
								break;
							case 5:	
								mMain.g.loginType = 2;
								mMain.movePage(MainActivity.PAGE_SETTING_ACCOUNT_RESULT, true);
								break;									
							default:
								mMain.movePage(MainActivity.PAGE_SETTING_ACCOUNT_RESULT, true);
								break;
							}
						}
						else {
							// With a captcha, a new image is fetched so the next attempt uses a
							// fresh code.
							if (bNeedCaptchaImg) {
								mMain.showPopup("알림", "관리자 계정 설정에 실패 하였습니다. 계정/암호 및 보안 문자를 확인 후 다시 시도하세요.", MainActivity.POPUP_OPTION_ERROR, null);
								reloadCaptcha();
							}
							else {
								mMain.showPopup("알림", "관리자 계정 설정에 실패 하였습니다. 계정 및 암호를 확인 후 다시 시도하세요.", MainActivity.POPUP_OPTION_ERROR, null);
							}
						}
					}
					else {
						// A 502 with loginType 3 or 4 is handed to showCaptchaRefresh and skips
						// the generic error screen.
						if(connectionResult == 502){	//캡챠 오류
							if(mMain.g.loginType == 3 || mMain.g.loginType == 4){
								mMain.showCaptchaRefresh();
								break;
							}
						}
						
						// The generic error screen appears only while Wi-Fi is still connected.
						if (mMain.checkWiFIConnection()) {
							String title = mMain.getString(R.string.common_err_title);
							String subTitle = mMain.getString(R.string.common_err_sub_title);
							String msg = mMain.getString(R.string.common_err_desc);
							
							mMain.setTitle(title, subTitle);
							mMain.setButtonStatus(false, true, false);
							mMain.showCommonUI(true, msg, AniFrame.failIndex, AniFrame.failDur, false);
						}
					}
					break;
				case QUERY_CAPTCHA_IMAGE:
					if(connectionResult == 0){
						imageView.setImageBitmap(mMain.g.catchaBitmap);
					}
					else if (mMain.checkWiFIConnection()) {
						mMain.setTitle(mMain.getString(R.string.common_err_title), mMain.getString(R.string.common_err_sub_title));
						mMain.setButtonStatus(false, true, false);
						mMain.showCommonUI(true, mMain.getString(R.string.common_err_desc), AniFrame.failIndex, AniFrame.failDur, false);
					}
					break;
			}
		}
	};
	
	/**
	 * Runs one request chosen by mode off the main thread, then hands the result to showUI.
	 */
	class ActionThread extends Thread {
		public int nQueryMode = -1;
		
		ActionThread(int mode) {
			nQueryMode = mode;
		}
		public void run() {
			switch (nQueryMode) {
			case QUERY_SETTING:
			{
				long millis = System.currentTimeMillis();
				connectionResult = doSettingAccount();
				// A reply within one second is followed by a 1.5 s pause so the waiting animation
				// stays visible; a 300 ms reply ends after about 1.8 s.
				if(System.currentTimeMillis() - millis <= 1000){
					try {
						Thread.sleep(1500);
					} catch (Exception e) {
					}
				}
			}
			break;
			case QUERY_CAPTCHA_IMAGE:
				connectionResult = getCaptchaImage();
				break;
			}			

			// Views may only be changed on the main thread, so the result is handled through the
			// activity's handler.
			mMain.mHandler.post(showUI);
		}
	}
}
