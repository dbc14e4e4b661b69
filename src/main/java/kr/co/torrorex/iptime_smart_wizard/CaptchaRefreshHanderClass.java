package kr.co.torrorex.iptime_smart_wizard;

import android.graphics.Bitmap;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * ID와 PW를 입력하는 리프레쉬 페이지에서 호출되는 핸들러 함수
 * 
 */
public class CaptchaRefreshHanderClass implements OnClickListener {

	/**  Query modes */
	final int QUERY_RELOGIN = 0;
	final int QUERY_CAPTCHA_IMAGE = 1;
	final String GET_CAPTCHA_IMAGE_NAME = "GET /sess-bin/captcha.cgi?act=nameonly HTTP/1.1";
	/**  접속 결과 */
	private int connectionResult = -1;
	
	/**  Action thread. */
	ActionThread actionThread = null;

	/**  메인 액티비티 */
	MainActivity mMain;
	/**  ID안에 있는 EditText */
	EditText refresh_usrid;
	/**  PW 안에 있는 EditText */
	EditText refresh_usrpw;
	/** 캡차 입력 창 */
	EditText refresh_captcha_code;
	/** 캡차 새로 고침 버튼 */
	Button refresh_captcha_refresh_btn;
	/** Captcha image */
	ImageView refresh_imageView;
	
	/** 패스워드 보여주기 img */
	ImageView refresh_pw_show_img;
	/** 패스워드 보여주기 Layout */
	LinearLayout refresh_pw_show_layout;
	
	/** 세션 복구용 Captcha bitmap */
	Bitmap reSession_bitmap;
	/** 메시지 text */
	TextView refresh_message;
	
	/** 어떤 기능에서 사용하는지에 대한 기능 코드 */
	private int resultMode;
	
	/**캡챠 코드 */
	String refresh_captchaCode = "";
	/** 세션 복구용 bitmap 파일 이름 (/captcha/ 이미지 경로 및 로그인 요청에 사용) */
	String bitmap_filename;
	
	/** 타이틀 */
	String title;
	/**  서브 타이틀 */
	String titleDesc;

	/**
	 * Constructor
	 * 
	 * @param mMain
	 *            MainActivity
	 */
	CaptchaRefreshHanderClass(MainActivity mMain) {
		this.mMain = mMain;
	}

	
	/**
	 * Initialize controls in CaptchaRefreshHanderClass
	 */
	public void initLayout() {

		refresh_usrid = mMain.findViewById(R.id.refresh_usrid);
		refresh_usrpw = mMain.findViewById(R.id.refresh_usrpw);
		
		refresh_usrid.setEnabled(false);
		refresh_usrpw.setEnabled(false);
		
		refresh_captcha_code = (EditText) mMain
				.findViewById(R.id.refresh_captcha_code);
		refresh_captcha_refresh_btn = (Button) mMain
				.findViewById(R.id.refresh_captcha_refresh_btn);
		refresh_imageView = (ImageView) mMain
				.findViewById(R.id.refresh_captcha_image);
		
		refresh_pw_show_layout = mMain.findViewById(R.id.refresh_pw_show_layout);
		
		
		refresh_captcha_refresh_btn.setOnClickListener(this);
		refresh_pw_show_layout.setOnClickListener(this);
		
		refresh_pw_show_img = mMain.findViewById(R.id.refresh_pw_show_img);
		refresh_pw_show_img.setTag( 0 );
		
		refresh_message = (TextView) mMain
				.findViewById(R.id.refresh_message);

		connectionResult = -1;

		title = "세션 만료"; 
		titleDesc = "로그인 세션이 만료되어 재로그인이 필요함"; 
		
		refresh_message.setText("공유기와의 로그인 세션이 만료되어 재로그인 필요합니다.\n보안 문자를 입력 후 '다음' 버튼을 클릭합니다.");
		
	}

	/**
	 * Enable/Disable Child Control in CaptchaRefreshHanderClass.
	 * 
	 * @param enabled
	 *            whether enable child control or not.
	 */
	private void enableChildControl(boolean enabled) {
		refresh_captcha_code.setEnabled(enabled);
		refresh_captcha_refresh_btn.setEnabled(enabled);
	}

	/**
	 * Set current title string and fill in user id and password.
	 */
	public void setRefreshTitle() {
		mMain.setTitle(title,titleDesc);
		mMain.setButtonStatus(false, true, false);
		
		refresh_captcha_code.setText("");
		
		refresh_usrid.setText( mMain.g.usrid );
		refresh_usrpw.setText( mMain.g.usrpw );
	}

	/**
	 * Release orther resource.
	 */
	public void releaseResource() {
		refresh_imageView.setImageBitmap(null);
		
		if( reSession_bitmap != null && !reSession_bitmap.isRecycled() ) {
			reSession_bitmap.recycle();
			reSession_bitmap = null;
		}
	}

	/**
	 * Start Captcha image loading from the gateway device.
	 */
	public void startCaptchaImageLoading() {
		/** 새로운 캡쳐 이미지로 리프래쉬 */
		reloadCaptcha();
	}

	/**
	 * @param isNext
	 *            whether the "next" button was clicked.
	 */
	public void fireButtonCaptchaRefreshEvent(boolean isNext) {
		if (isNext == true) {
			/** "다음" 버튼 클릭 시 입력 내용 확인 및 gateway로 요청 */
			if( mMain.checkWiFIConnection() == false)
				return;
			
			/**  Captcha page에서 login page이동 */
			prepareLogin();
		}
	}

	/**
	 * @param requestCode
	 *            Request code from extent screen.
	 * @param resultCode
	 *            Result code.
	 */
	public void fireCommonUIButtonCatpchaRefreshEvent(int requestCode, int resultCode) {
		setRefreshTitle();
	}

	/**
	 * Clear the captcha input and load a new captcha image.
	 */
	private void reloadCaptcha() {
		  /** Disable UI */
		enableChildControl(false);
		/** 이미지 뷰 초기화 */
		refresh_imageView.setImageBitmap( null );
		
		/** Disable button UI */
		mMain.setButtonStatus(false, false, false);
		
		/** CaptCha number input TextView */
		refresh_captcha_code.setText("");
		
		
		/**  Start Captcha image loading thread */
		resultMode = QUERY_CAPTCHA_IMAGE;
		actionThread = new ActionThread(resultMode);
		actionThread.start();
	}

	@Override
	public void onClick(View v) {
		
		switch( v.getId() ) {

		case R.id.refresh_captcha_refresh_btn:
			/** 새로고침 버튼 클릭 시 */
			reloadCaptcha();
			break;
			
		case R.id.refresh_pw_show_layout:
			/**  패스워드 보여주기 이미지 변경 */
			
			if( ((Integer)refresh_pw_show_img.getTag()).intValue() == 0 ) {
				refresh_pw_show_img.setImageResource( R.drawable.btn_bcheck_check );
				refresh_usrpw.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
				refresh_pw_show_img.setTag( 1 );
			}
			else
			{
				refresh_pw_show_img.setImageResource( R.drawable.btn_bcheck_uncheck );
				refresh_usrpw.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				refresh_pw_show_img.setTag( 0 );
			}
			
			break;
		}
		
	}

	/**
	 * @return
	 * <pre>
	 *  -1   : Error occurred and  UI have to be finished and show Error page.
	 *  
	 *   0   : Captcha image loaded.
	 * </pre>
	 */
	public int getCaptchaImage() {
		/** Captcha image를 새로고침 시 이전 Captcha image 삭제 */
		if( reSession_bitmap != null && !reSession_bitmap.isRecycled() ) {
			reSession_bitmap.recycle();
			reSession_bitmap = null;
		}

		ResponseData data = new ResponseData();
		
		if( mMain.g.useServiceCgi == 1 ) {
			
			int iRet = WiFiManager.__callService(mMain, "captcha/new", null, data, -1);
			
			String img_url = "http://";
			if( iRet == 200 ) {
				try {
					JSONObject json = new JSONObject(data.bodyData);
					mMain.g.captha_img_filename = json.getString("result");

					img_url += mMain.g.gateway;
					img_url += mMain.g.captha_img_filename;
					
					reSession_bitmap = HttpUrlConnectionHelper.getBitampFromURL( img_url );
					
					if( reSession_bitmap == null )
						return -1;
					else
						return 0;

				} catch (Exception e) {
					return -1;
				}
			}
		}
		else {
			String httpReq = String.format( 
					"%s\r\n" + 
					"Referer: http://%s:%d\r\n\r\n", GET_CAPTCHA_IMAGE_NAME, mMain.g.gateway, 80 );

			WiFiManager.sendViaSocket(mMain.g.gateway, 80, httpReq, data);

			if (data.http_code == 200 && data.bodyData != null) {
				bitmap_filename = data.bodyData;

				String img_url = "http://";

				img_url += mMain.g.gateway;

				img_url += "/captcha/";
				img_url += bitmap_filename;
				img_url += ".gif";

				reSession_bitmap = HttpUrlConnectionHelper.getBitampFromURL( img_url );

				if (reSession_bitmap != null) {
					return 0;
				}
			}
		}
		return -1;
	}

	/**
	 * Check the captcha input and start relogin.<br>
	 * If the input is invalid, a notice popup is shown. 
	 */
	public void prepareLogin() {
		refresh_captchaCode = refresh_captcha_code.getText().toString();
		
		boolean isValidCaptch = true;
		int len = refresh_captchaCode.length();

		for( int i = 0; i < len; ++i ) {
			char ch = refresh_captchaCode.charAt(i);
			if( ch >= 'a' && ch <= 'z' ) {
				continue;
			}
			else {
				isValidCaptch = false;
				break;
			}
		}
		
		if( len != 5 || !isValidCaptch ) {

			mMain.showPopup( "알림", 
					"보안문자는 영문 소문자 5글자로 입력하세요.", MainActivity.POPUP_OPTION_ERROR, null);
			return;
		}

		enableChildControl(false);
		resultMode = QUERY_RELOGIN;

		mMain.g.captcha_code = refresh_captchaCode;

		/** Mở thread để query captcha_on với gateway */
		actionThread = new ActionThread(resultMode);
		actionThread.start();

		/** Hide controls except Common UI */
		mMain.setButtonStatus(false, false, false);
		mMain.setTitle(title,titleDesc);
		mMain.showCommonUI( true, 
				"설정 중인 공유기와 재로그인 중입니다.", 
				AniFrame.waitingAuthIndex, AniFrame.waitingAuthDur, false );

	}


	/**
	 * Do Relogin.
	 * 
	 * @return
	 * <pre>
	 *  -1  : Error or can not reLogin to current connected gateway device.
	 *  
	 *  >0  : HTTP Code 200, 502, 506,... if success, will be 200;
	 * </pre>
	 */
	public int doLogin() {
		int iRet = -1;
		
		ResponseData r = new ResponseData();

		if( mMain.g.useServiceCgi == 1 ) {
			iRet = WiFiManager.loginServiceCgi(mMain);
			r.http_code = iRet;
		}
		else {
			
			String usrid = "";
			String usrpw = "";
			
			try {
				usrid = URLEncoder.encode(mMain.g.usrid, "UTF-8");
				usrpw = URLEncoder.encode(mMain.g.usrpw, "UTF-8");
			} catch (Exception e) {
				usrid = "";
			}
			
			String captchaFile = bitmap_filename;
			
			if( captchaFile == null ) {
				captchaFile = "";
			}
		
			String body = String.format(
					"username=%s&passwd=%s&act=session_id&captcha_on=1&captcha_code=%s&captcha_file=%s", 
					usrid, usrpw, refresh_captchaCode, captchaFile );
			
			int len = body.length();
			
			String httpReq =	
					"POST /sess-bin/login_handler.cgi HTTP/1.1\r\n" +
					String.format( "Content-Length: %d", len ) + "\r\n" +
					String.format( "Referer: http://%s:%d", mMain.g.gateway, 80 ) + "\r\n\r\n" + body;

			WiFiManager.sendViaSocket(mMain.g.gateway, 80, httpReq, r);
			if (r.http_code == 200 && r.bodyData != null) {
				mMain.g.cookie = r.bodyData;
			}
			
		}
		
		return r.http_code;
	}

	

	/**
	 * <pre>
	 * Relogin or captcha image loading
	 * In thread mode.
	 * </pre>
	 */
	class ActionThread extends Thread {
		public int nQueryMode = -1;

		ActionThread(int _nQueryMode) {
			nQueryMode = _nQueryMode;
		}

		public void run() {
			switch (nQueryMode) {
			case QUERY_RELOGIN: {
				long startTime = System.currentTimeMillis(); 
				connectionResult = doLogin();
				
				long endTime = System.currentTimeMillis(); 
				long networkTime = endTime - startTime;
	            if (networkTime <= 1000) 
	                try { Thread.sleep(1500); } catch (Exception e) {}
				
				break;
			}
			case QUERY_CAPTCHA_IMAGE:
				connectionResult = getCaptchaImage();
				break;
			}

			/**  When finished connection, will process Connection result */
			mMain.mHandler.post(showUI);
		}
	}

	final Runnable showUI = new Runnable() {
		public void run() {

			mMain.setTitle(title, titleDesc);
			mMain.setButtonStatus(false, true, false);
			mMain.showCommonUI(false, null, null, null, false);
			enableChildControl(true);
			
			switch (resultMode) {
			case QUERY_RELOGIN:

				/** In case of relogin, verify result */
				if (connectionResult == 200) {
					mMain.hideCaptchaRefresh();
				}
				else if( connectionResult == 502 ){
					mMain.showPopup("알림","보안문자가 틀립니다.", MainActivity.POPUP_OPTION_ERROR, null);
					refresh_captcha_code.setText("");
					reloadCaptcha();
				}
				else {
					/** Checking network */
					if( mMain.checkWiFIConnection() == false)
						return;
					
					mMain.setTitle( mMain.getString(R.string.common_err_title), 
							mMain.getString(R.string.common_err_sub_title) );
					mMain.setButtonStatus(false, true, false);
					mMain.showCommonUI( true, 
							mMain.getString(R.string.common_err_desc), AniFrame.failIndex, AniFrame.failDur, false);
				}
				break;

				
			case QUERY_CAPTCHA_IMAGE:
				if (connectionResult == 0) {
					/** In case of Captcha image refreshing */
					refresh_imageView.setImageBitmap( reSession_bitmap );
				 }
				else {
					/** Checking network */
					if( mMain.checkWiFIConnection() == false)
						return;
					
					mMain.setTitle( mMain.getString(R.string.common_err_title), 
							mMain.getString(R.string.common_err_sub_title) );
					mMain.setButtonStatus(false, true, false);
					mMain.showCommonUI( true, 
							mMain.getString(R.string.common_err_desc), AniFrame.failIndex, AniFrame.failDur, false);
				}
				break;
			}

		}
	};

}
