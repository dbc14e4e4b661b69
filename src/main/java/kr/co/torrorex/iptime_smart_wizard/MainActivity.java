/*
 * Runs a step-by-step router setup wizard in one activity. Each page is a PageFragment that
 * movePage swaps into the content frame, while the activity owns the shared header, the
 * prev/next/extra buttons, a waiting/error overlay with a frame animation, a modal popup and a
 * CAPTCHA refresh panel. Prev and next clicks go to the current fragment or to the CAPTCHA
 * handler, depending on isCommonUIMode and bRefreshHandlerShow. On first resume it checks location
 * permission, then Wi-Fi (API 29+) and the location service (API 26+), looping through dialogs and
 * onActivityResult until all pass, and then shows the greeting page after two seconds. Pages call
 * checkWiFIConnection on a lost link; a background thread retries for up to two minutes and
 * reports back on the UI thread through mHandler.
 */
package kr.co.torrorex.iptime_smart_wizard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentTransaction;

/**
 * Serves as the click listener for every header, footer, check and popup view, and as the
 * popupInterface that receives the answer of the exit confirmation.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener, popupInterface{

	/**
	 * Screen height in pixels, read from the default display metrics in onCreate; being static, it
	 * keeps the value from the last onCreate of any instance.
	 */
	public static int mScreenHeightInPixel;

	TextView title, ssid, key, ssid_5, key_5, ssid_5_2, key_5_2, TITLE_5GHZ, TITLE_5GHZ_2;
	TextView titleDesc;
	LinearLayout wireless_2ghz_layout, wireless_5ghz_layout, wireless_5ghz_layout_2;
	LinearLayout common_extra_layout, check_layout, waiting_wireless;
	FrameLayout content;

	/**
	 * Fragment last placed by movePage; onClick returns early while it is null, so no button,
	 * popup buttons included, reacts before the first page is shown.
	 */
	PageFragment currentFragment = null;

	LinearLayout waiting_And_Error_Layout;
	TextView message;

	Button prevBtn, nextBtn;
	ImageView prev_arrow_img, next_arrow_img;

	ImageView footer_exit_image;
	TextView footer_exit_text;

	/**
	 * Shared wizard state created in onCreate; its g_bFinishWizard flag stops page moves and the
	 * reconnect loop, and its item is used for reconnecting and for the wireless summary.
	 */
	public WizardData g;
	public int currentBand = 2;

	/**
	 * Page id last passed to movePage, set even when the id maps to no fragment; showCommonUI
	 * compares it with PAGE_WIRELESS_CONFIRM.
	 */
	private int currentPageId = -1;

	/**
	 * One-shot flag: when it is set and the current page is PAGE_WIRELESS_CONFIRM, the next
	 * showCommonUI call fills the wireless summary and clears the flag.
	 */
	public boolean bShowWiFiSetting = false;

	ImageView check;
	/**
	 * Check box state in the common UI; check_layout clicks toggle it, every showCommonUI call
	 * resets it to false, and prev/next pass it to the fragment as 1 or 0 while the overlay is
	 * shown.
	 */
	private boolean bcheck = false;

	protected ImageView introImage;
	ImageView imageView;
	/**
	 * Animation thread for the overlay; it is replaced on each showCommonUI(true) and on reconnect
	 * failure, and stopped by setting bStop and interrupting it.
	 */
	GuideAnimation aniThread;

	/**
	 * Makes onResume run the permission and startup sequence only once per activity instance.
	 */
	boolean mbHasBeenResumed = false;
	/**
	 * True while the waiting/error overlay replaces the page content; prev/next then call
	 * fireCommonUIButtonEvent instead of fireButtonEvent.
	 */
	boolean isCommonUIMode = false;

	/**
	 * The handler is built with the activity on the main thread, so runnables posted to it, such
	 * as reconnResult from ReconnectThread, run on the UI thread.
	 */
	public final Handler mHandler = new Handler();

	/**
	 * Request code 3 serves both the runtime permission request and the return from the app
	 * details settings screen; onActivityResult handles any code other than 5 and 7 by checking
	 * permissions again.
	 */
	public static final int ANDROID_API_26_PERMISSION_RESPONSE = 3;
	public static final int ANDROID_API_26_LOCATION_SETTING_RESPONSE = 5;

	public static final int ANDROID_API_29_WIFI_ENABLED_CHECK = 7;

	public final static String WIZARD_PREF = "ipTIME_Wizard_Pref";

	private LinearLayout popupLayout;
	private TextView popup_title, popup_message;
	private ImageView icon_img;
	private Button first_btn, second_btn;
	private TextView extra_text;
	/**
	 * Options for showPopup: ERROR and CONFIRM show an icon and one button, CHOICE hides the icon
	 * and adds the second button.
	 */
	public final static int POPUP_OPTION_ERROR = 1;
	public final static int POPUP_OPTION_CONFIRM = 2;
	public final static int POPUP_OPTION_CHOICE = 3;
	/**
	 * Receiver for the first popup button; only first_btn calls it, so second_btn or a tap on the
	 * popup backdrop just closes the popup.
	 */
	private popupInterface popupListener = null;

	private LinearLayout captcha_resession;
	private CaptchaRefreshHanderClass refreshHandler; // CAPTCHA 새로고침 공통 클래스

	/**
	 * Page ids accepted by movePage; 30 is not assigned, and any id without a case in movePage
	 * yields no fragment.
	 */
	public static final int PAGE_GREETING = 10; // 인사
	public static final int PAGE_IPTIME_POWER = 11; // 고속 POWER
	public static final int PAGE_IPTIME_LIST = 12; // ipTIME 리스트
	public static final int PAGE_NETWORK_INFO = 13; // 네트워크 정보
	public static final int PAGE_ADMIN_LOGIN = 14; // 로그인
	public static final int PAGE_WIRELESS_NETWORK_SETTING = 15; // 무선 네트워크 설정
	public static final int PAGE_WIRELESS_CONFIRM = 16; // 설정확인
	public static final int PAGE_WIRELESS_SETTING_SUCCESS = 17; // 무선설정 완료
	public static final int PAGE_WIRELESS_AUTH = 18; // 무선보안설정

	public static final int PAGE_INTERNET_CONNECTION_TYPE = 19; // 공유기 인터넷 연결 설정 - 연결 타입

	public static final int PAGE_INTERNET_WAN_MODE = 20; // 공유기 인터넷 연결 설정 - AP연결 설정
	public static final int PAGE_INTERNET_LAN_MODE = 21; // 공유기 인터넷 연결 설정 - LanPort설정, PPPOE
	public static final int PAGE_WAN_PORT = 22; // WanPort 선택
	public static final int PAGE_INTERNET_SETTING_TYPE = 23; // 인터넷 설정방식 선택
	public static final int PAGE_INTERNET_SETTING_SUC = 24; // 인터넷 설정 완료
	public static final int PAGE_INTERNET_SETTING_FAIL = 25; // 인터넷 설정 실패
	public static final int PAGE_INTERNET_MANUAL = 26; // 수동설정 선택

	public static final int PAGE_CHANGE_IP_ADDRESS = 27; // IP변경-설정
	public static final int PAGE_INTERNET_PPPOE = 28; // PPPOE
	public static final int PAGE_INTERNET_STATIC = 29; // STATIC설정

	public static final int PAGE_CHANGE_IP_ADDRESS_RESULT = 31; // IP변경-결과

	public static final int PAGE_INTERNET_CONNECTION_RESULT = 32; // 인터넷 결과

	public static final int PAGE_DHCP_SEARCH_RESULT = 33; // DHCP 주소 찾기

	public static final int PAGE_WARNING_LOW_FIRMWARE_VERSION = 34; // 지원하지않는 버전

	public static final int PAGE_NOTI_INTRO_STAGE = 35; // 공유기 인터넷 연결 설정 - 3단계 안내

	public static final int PAGE_SETTING_ACCOUNT = 36; // 비밀번호 설정
	public static final int PAGE_SETTING_ACCOUNT_RESULT = 37; // 비밀번호 결과

	public static final int PAGE_NOTI_DHCP_PAGE = 38; // 상위공유기 DHCP포트 변경

	public static final int PAGE_CHANGE_IP_ADDRESS_HUB = 39; // 설정(고속+모바일허브모드)

	public static final int PAGE_CHANGE_IP_ADDRESS_HUB_RESULT = 40;

	public static final int PAGE_MOBILE_NETWORK = 41; // 모바일 공유기 설정(서브도메인)

	public static final int PAGE_SETUP_SSID_NETWORK = 42; // 무선디바이스 연결 안내

	public static final int PAGE_DDNS_AND_REMOTE_PORT = 43; // 외부포트, DDNS도메인 설정

	public static final int PAGE_DDNS_AND_REMOTE_PORT_RESULT = 44; // 외부포트, DDNS도메인 설정 결과

	public final static int SETTING_ACTIVITY_RESULT = 129;

	/**
	 * result Setting
	 */
	public static final int NOT_SUPPORTED_FIRMWARE_VERSION = -1024; // 핫스팟 관련 펌웨어 버전
	public static final int CONNECTED_AP_AND_DHCP_NOT_SAME = -1025;

	public final static int WAN_TYPE_INITIAL = -1;
	public final static int WAN_TYPE_DYNAMIC = 1001;
	public final static int WAN_TYPE_PPPOE = 1002;
	public final static int WAN_TYPE_STATIC = 1003;

	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Keeps the screen on for the whole wizard, so the display does not turn off during long
		// setting steps.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // screen-off 방지

		// API 35 이상 EdgeToEdge 대응
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			// From API 35 the window draws edge to edge, so the root layout is padded by the
			// system bar insets to keep its views clear of the status and navigation bars.
			ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_layout), new OnApplyWindowInsetsListener() {
				@Override
				public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
					Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
					view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
					return insets;
				}
			});
		}

		isCommonUIMode = false;
		mbHasBeenResumed = false;

		introImage = findViewById(R.id.introImage);

		title = findViewById(R.id.title);
		titleDesc = findViewById(R.id.title_desc);

		content = findViewById(R.id.content);

		waiting_And_Error_Layout = findViewById(R.id.waiting_And_Error_Layout);

		imageView = findViewById(R.id.imageView);
		message = findViewById(R.id.message);

		prevBtn = findViewById(R.id.prevBtn);
		nextBtn = findViewById(R.id.nextBtn);

		prevBtn.setOnClickListener(this);
		nextBtn.setOnClickListener(this);

		footer_exit_image = findViewById(R.id.footer_exit_image);
		footer_exit_text = findViewById(R.id.footer_exit_text);

		footer_exit_image.setOnClickListener(this);
		footer_exit_text.setOnClickListener(this);

		common_extra_layout = findViewById(R.id.common_extra_layout);
		check_layout = findViewById(R.id.check_layout);
		check = findViewById(R.id.check);

		common_extra_layout.setOnClickListener(this);
		check_layout.setOnClickListener(this);

		// 무선정보
		waiting_wireless = findViewById(R.id.waiting_wireless);
		wireless_2ghz_layout = findViewById(R.id.wireless_2ghz_layout);
		wireless_5ghz_layout = findViewById(R.id.wireless_5ghz_layout);
		wireless_5ghz_layout_2 = findViewById(R.id.wireless_5ghz_layout_2);
		ssid = findViewById(R.id.ssid);
		key = findViewById(R.id.key);
		ssid_5 = findViewById(R.id.ssid_5);
		key_5 = findViewById(R.id.key_5);
		ssid_5_2 = findViewById(R.id.ssid_5_2);
		key_5_2 = findViewById(R.id.key_5_2);
		TITLE_5GHZ = findViewById(R.id.TITLE_5GHZ);
		TITLE_5GHZ_2 = findViewById(R.id.TITLE_5GHZ_2);

		popupLayout = findViewById(R.id.popupLayout);
		popupLayout.setOnClickListener(this);
		popup_title = findViewById(R.id.popup_title);
		popup_message = findViewById(R.id.popup_message);
		icon_img = findViewById(R.id.icon_img);
		first_btn = findViewById(R.id.first_btn);
		second_btn = findViewById(R.id.second_btn);
		first_btn.setOnClickListener(this);
		second_btn.setOnClickListener(this);

		extra_text = findViewById(R.id.extra_text);
		prev_arrow_img = findViewById(R.id.prev_arrow_img);
		next_arrow_img = findViewById(R.id.next_arrow_img);

		// The CAPTCHA panel starts hidden and its handler builds its layout once here; with
		// bRefreshHandlerShow false, button clicks go to the fragment.
		captcha_resession = findViewById(R.id.captcha_resession);
		captcha_resession.setVisibility(View.INVISIBLE);
		refreshHandler = new CaptchaRefreshHanderClass(this);
		refreshHandler.initLayout();
		bRefreshHandlerShow = false;

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		mScreenHeightInPixel = displaymetrics.heightPixels;

		bShowWiFiSetting = false;

		// WizardData 생성 및 장치에 MAC주소를 넣어준다
		g = new WizardData();
		// WiFiManager is a class of this app, separate from the platform WifiManager imported
		// above; the two names differ only in letter case.
		g.device_MAC_Address = WiFiManager.getMacAddr();

		// When the activity is recreated from saved state, the overlay is hidden and the content
		// frame shown, so the fragment restored by the fragment manager is visible.
		if (savedInstanceState != null) { // 화면회전
			waiting_And_Error_Layout.setVisibility(View.INVISIBLE);
			content.setVisibility(View.VISIBLE);
		}
		currentBand = 2;
	}

	// 지정한 페이지로 이동하는 함수
	public void movePage (int pageNumber, boolean bMoveToNext) {
		// 종료 중이면 페이지를 이동하지 않음
		if (isFinishing() || g.g_bFinishWizard) return;

		final Fragment fragment;
		// Fragments are created through the manager's FragmentFactory from their class names, the
		// same path the framework uses when it restores fragments after recreation.
		FragmentFactory factory = this.getSupportFragmentManager().getFragmentFactory();
		final ClassLoader loader = this.getClassLoader();

		// Stored before the switch, so an unknown id still changes currentPageId while the page on
		// screen and currentFragment stay as they were.
		currentPageId = pageNumber;

		// Each case maps one page id to one fragment class; for example PAGE_ADMIN_LOGIN (14)
		// creates LoginFragment.
		switch (pageNumber) {
		case PAGE_GREETING:
			fragment = factory.instantiate(loader, GreetingFragment.class.getName());
			break;
		case PAGE_INTERNET_CONNECTION_TYPE:
			fragment = factory.instantiate(loader, ConnectionTypeFragment.class.getName());
			break;
		case PAGE_INTERNET_WAN_MODE:
			fragment = factory.instantiate(loader, ConnectionWanFragment.class.getName());
			break;
		case PAGE_INTERNET_LAN_MODE:
			fragment = factory.instantiate(loader, ConnectionLanFragment.class.getName());
			break;
		case PAGE_WAN_PORT:
			fragment = factory.instantiate(loader, WanPortFragment.class.getName());
			break;
		case PAGE_INTERNET_SETTING_TYPE:
			fragment = factory.instantiate(loader, InternetSettingTypeFragment.class.getName());
			break;
		case PAGE_INTERNET_SETTING_SUC: {
			fragment = factory.instantiate(loader, InternetSettingSucFragment.class.getName());
			break;
		}
		case PAGE_INTERNET_SETTING_FAIL: {
			fragment = factory.instantiate(loader, InternetSettingFailFragment.class.getName());
			break;
		}
		case PAGE_CHANGE_IP_ADDRESS: {
			fragment = factory.instantiate(loader, ChangeIPAddress.class.getName());
			break;
		}
		case PAGE_CHANGE_IP_ADDRESS_HUB: {
			fragment = factory.instantiate(loader, ChangeIPAddressHub.class.getName());
			break;
		}
		case PAGE_CHANGE_IP_ADDRESS_HUB_RESULT: {
			fragment = factory.instantiate(loader, ChangeIPAddressHub_Result.class.getName());
			break;
		}
		case PAGE_CHANGE_IP_ADDRESS_RESULT: {
			fragment = factory.instantiate(loader, ChangeIPAddress_Result.class.getName());
			break;
		}
		case PAGE_INTERNET_PPPOE : {
			fragment = factory.instantiate(loader, InternetPPPoEFragment.class.getName());
			break;
		}
		case PAGE_INTERNET_STATIC : {
			fragment = factory.instantiate(loader, InternetStaticFragment.class.getName());
			break;
		}
		case PAGE_INTERNET_MANUAL: {
			fragment = factory.instantiate(loader, InternetSettingManual.class.getName());
			break;
		}
		case PAGE_INTERNET_CONNECTION_RESULT:
			fragment = factory.instantiate(loader, InternetConnectionResult.class.getName());
			break;
		case PAGE_DHCP_SEARCH_RESULT:
			fragment = factory.instantiate(loader, DHCPSearchResultFragment.class.getName());
			break;
		case PAGE_IPTIME_LIST:
			fragment = factory.instantiate(loader, WiFiListFragment.class.getName());
			break;
		case PAGE_IPTIME_POWER:
			fragment = factory.instantiate(loader, PowerFragment.class.getName());
			break;
		case PAGE_NETWORK_INFO:
			fragment = factory.instantiate(loader, NetInfoFragment.class.getName());
			break;
		case PAGE_ADMIN_LOGIN:
			fragment = factory.instantiate(loader, LoginFragment.class.getName());
			break;
		case PAGE_WIRELESS_NETWORK_SETTING:
			fragment = factory.instantiate(loader, WirelessSetting.class.getName());
			break;
		case PAGE_WIRELESS_CONFIRM:
			fragment = factory.instantiate(loader, WiFiConfirmFragment.class.getName());
			break;
		case PAGE_WIRELESS_SETTING_SUCCESS:
			fragment = factory.instantiate(loader, WIFISettingResultFragment.class.getName());
			break;
		case PAGE_WIRELESS_AUTH:
			fragment = factory.instantiate(loader, Wireless_auth_Fragment.class.getName());
			break;
		case PAGE_WARNING_LOW_FIRMWARE_VERSION:
			fragment = factory.instantiate(loader, Noti_Low_Firm_Version.class.getName());
			break;
		case PAGE_SETTING_ACCOUNT:
			fragment = factory.instantiate(loader, AdminAccountSetting.class.getName());
			break;
		case PAGE_SETTING_ACCOUNT_RESULT:
			fragment = factory.instantiate(loader, ChangeAccount_Result.class.getName());
			break;
		case PAGE_NOTI_INTRO_STAGE:
			fragment = factory.instantiate(loader, Noti_Intro_Stage.class.getName());
			break;
		case PAGE_NOTI_DHCP_PAGE:
			fragment = factory.instantiate(loader, Noti_setting_to_lan_mode.class.getName());
			break;
		case PAGE_MOBILE_NETWORK:
			fragment = factory.instantiate(loader, MobileNetworkFragment.class.getName());
			break;
		case PAGE_SETUP_SSID_NETWORK:
			fragment = factory.instantiate(loader, ConnectedSetupSSIDFragment.class.getName());
			break;
		case PAGE_DDNS_AND_REMOTE_PORT:
			fragment = factory.instantiate(loader, DDNS_RemotePort_Setting.class.getName());
			break;
		case PAGE_DDNS_AND_REMOTE_PORT_RESULT:
			fragment = factory.instantiate(loader, DDNS_RemotePort_Setting_Result.class.getName());
			break;
		default:
			fragment = null;
			break;
		}

		if (fragment != null) {
			// The cast needs every mapped class to extend PageFragment; one that did not would
			// throw ClassCastException here.
			currentFragment = (PageFragment)fragment;
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

			// Moving forward slides the pages left and moving back slides them right; the
			// animations are set before replace so that they apply to it.
			if (bMoveToNext) {
				transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
			} else {
				transaction.setCustomAnimations(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
			}

			transaction.replace(R.id.content, fragment);
			// commitAllowingStateLoss lets a page change that arrives after onSaveInstanceState,
			// for example from a handler post, go through instead of throwing
			// IllegalStateException; the change can then be lost if the activity is recreated.
			transaction.commitAllowingStateLoss();
		}
	}

	public void setExtraButtonText(String msg) {
		extra_text.setText(msg);
	}

	// 상단 타이틀 변경 함수
	public void setTitle(String str, String desc) {
		title.setText(title == null ? "" : str);
		// A null description becomes empty text, so the previous page's description is not left on
		// screen.
		titleDesc.setText(desc == null ? "" : desc);
	}
	// 이전, 다음 버튼 활성 및 비활성 함수 (bEnable==true ? 활성 : 비활성)
	public void setButtonStatus(boolean bPrev, boolean bNext, boolean bExtra) {
		// Each button's arrow image follows its enabled state, and the extra row is set to GONE
		// when it is not wanted, so it takes no space in the footer.
		prevBtn.setEnabled(bPrev);
		prev_arrow_img.setImageResource(bPrev ? R.mipmap.prev_arrow : R.mipmap.prev_arrow_disabled);
		nextBtn.setEnabled(bNext);
		next_arrow_img.setImageResource(bNext ? R.mipmap.next_arrow : R.mipmap.next_arrow_disabled);
		common_extra_layout.setVisibility(bExtra ? View.VISIBLE : View.GONE);
	}

	// 이전, 다음 버튼 및 중간버튼 클릭 이벤트
	@Override
	public void onClick(View v) {
		if (currentFragment == null) return;
		try {
			int id = v.getId();
			switch (id) {
			// Toggles the check box and swaps its image; the value is read only when prev or next
			// is pressed while the overlay is shown.
			case R.id.check_layout:
				bcheck = !bcheck;
				check.setImageResource(bcheck ? R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck);
				break;
			case R.id.footer_exit_image:
			case R.id.footer_exit_text:
				// The exit controls ask through a two-button popup with this activity as the
				// listener; the first button leads to popupbuttonResult(true), which finishes the
				// activity.
				showPopup("종료", "설치 도우미를 종료 하시겠습니까?", POPUP_OPTION_CHOICE, this);
				break;
			case R.id.nextBtn:
			case R.id.prevBtn:
				// The CAPTCHA panel takes precedence in both modes. While the overlay is shown,
				// prev and next both send fireCommonUIButtonEvent with the check value, so the
				// fragment cannot tell them apart; otherwise fireButtonEvent gets true for next
				// and false for prev.
				if (isCommonUIMode) {
					if (bRefreshHandlerShow) refreshHandler.fireCommonUIButtonCatpchaRefreshEvent(0, 0);
					else currentFragment.fireCommonUIButtonEvent(bcheck ? 1 : 0, 0);
				} else {
					if (bRefreshHandlerShow) refreshHandler.fireButtonCaptchaRefreshEvent(true);
					else currentFragment.fireButtonEvent(id == R.id.nextBtn ? true : false);
				}
				break;
			case R.id.common_extra_layout:
				currentFragment.fireExtraButtonEvent();
				break;
			case R.id.first_btn:
				// Only this button reports to the listener, and always with true; the popup is
				// hidden afterwards.
				if(popupListener != null) popupListener.popupbuttonResult(true);
				popupLayout.setVisibility(View.INVISIBLE);
				break;
			case R.id.second_btn:
			case R.id.popupLayout:
				popupLayout.setVisibility(View.INVISIBLE);
				break;
			}
		}catch (Exception e){}
	}

	// CAPTCHA 새로고침 창 출력 함수
	public void showCaptchaRefresh() {
		// The flag must be set before showCommonUI(false), so that call shows the CAPTCHA panel in
		// place of the page content.
		bRefreshHandlerShow = true;
		showCommonUI(false, null, null, null, false);
		refreshHandler.setRefreshTitle();
		refreshHandler.startCaptchaImageLoading();
	}
	// CAPTCHA 새로고침 창 숨김 함수
	public void hideCaptchaRefresh() {
		// Clearing the flag first makes showCommonUI bring the page content back; after releasing
		// the handler's resources, the fragment gets fireCommonUIButtonEvent(0, 0), the same call
		// as an unchecked overlay button press.
		bRefreshHandlerShow = false;
		showCommonUI(false, null, null, null, false);
		refreshHandler.releaseResource();
		if(currentFragment != null) currentFragment.fireCommonUIButtonEvent(0, 0);
	}

	// 공통 UI 출력 함수
	@SuppressLint({ "UseCompatLoadingForDrawables", "NewApi" })
	public void showCommonUI(boolean show, String msg, int[] imageIdx, int imageDur[], boolean bShowCheck) {
		// CommonUI 출력 중단하고 리소스 해제
		if (aniThread != null && aniThread.isAlive()) {
			aniThread.bStop = true;
			aniThread.interrupt();
		}
		mHandler.removeCallbacks(animationUpdate);

		// When show is true, imageIdx must hold at least one entry because its first frame is set
		// at once; when show is false, msg and both arrays are ignored, which is why callers pass
		// null.
		if (show) {
			isCommonUIMode = true;
			content.setVisibility(View.GONE);
			captcha_resession.setVisibility(View.GONE);
			waiting_And_Error_Layout.setVisibility(View.VISIBLE);
			message.setText(msg);

			imageView.setImageResource(imageIdx[0]);
			aniThread = new GuideAnimation(this, imageIdx, imageDur, animationUpdate);
			aniThread.start();
		} else {
			isCommonUIMode = false;
			waiting_And_Error_Layout.setVisibility(View.GONE);
			// With the overlay off, the screen shows either the CAPTCHA panel or the page content,
			// chosen by bRefreshHandlerShow.
			if (bRefreshHandlerShow) {
				captcha_resession.setVisibility(View.VISIBLE);
				content.setVisibility(View.GONE);
			} else {
				content.setVisibility(View.VISIBLE);
				captcha_resession.setVisibility(View.GONE);
			}
		}

		// Check box visibility follows bShowCheck, and on every call the box is reset to
		// unchecked, both in state and in image.
		check_layout.setVisibility(bShowCheck ? View.VISIBLE : View.GONE);
		this.bcheck = false;
		check.setImageResource(R.drawable.btn_bcheck_uncheck);

		// 무선정보 화면일때는 ui세팅을 이 시점에서 세팅해야 됨
		if (currentPageId == PAGE_WIRELESS_CONFIRM && bShowWiFiSetting) {
			bShowWiFiSetting = false;
			waiting_wireless.setVisibility(View.VISIBLE);

			// router_type picks the rows: 1 shows 2.4GHz only, 2 adds one 5GHz row, 3 shows 5GHz
			// only, 5 shows 2.4GHz and two 5GHz rows, and 6 relabels the second row as 6GHz. Null
			// keys show the fixed no-password text, and any other value leaves the rows as they
			// were.
			switch (g.item.router_type) {
				case 5: { // 2.4GHz + 5GHz(1) + 5GHz(2)
					wireless_2ghz_layout.setVisibility(View.VISIBLE);
					wireless_5ghz_layout.setVisibility(View.VISIBLE);
					wireless_5ghz_layout_2.setVisibility(View.VISIBLE);
					TITLE_5GHZ.setText("5GHz(1) 무선 네트워크");
					TITLE_5GHZ_2.setText("5GHz(2) 무선 네트워크");
					ssid.setText(g.item.new_2GHz_SSID);
					key.setText(g.item.new_2GHz_KEY != null ? g.item.new_2GHz_KEY : "암호 없음");
					ssid_5.setText(g.item.new_5GHz_SSID);
					key_5.setText(g.item.new_5GHz_KEY != null ? g.item.new_5GHz_KEY : "암호 없음");
					ssid_5_2.setText(g.item.new_5GHz_SSID_2);
					key_5_2.setText(g.item.new_5GHz_KEY_2 != null ? g.item.new_5GHz_KEY_2 : "암호 없음");
					break;
				}
				case 6: { // 2.4GHz + 5GHz + 6GHz
					wireless_2ghz_layout.setVisibility(View.VISIBLE);
					wireless_5ghz_layout.setVisibility(View.VISIBLE);
					wireless_5ghz_layout_2.setVisibility(View.VISIBLE);
					TITLE_5GHZ.setText("5GHz 무선 네트워크");
					TITLE_5GHZ_2.setText("6GHz 무선 네트워크");
					ssid.setText(g.item.new_2GHz_SSID);
					key.setText(g.item.new_2GHz_KEY != null ? g.item.new_2GHz_KEY : "암호 없음");
					ssid_5.setText(g.item.new_5GHz_SSID);
					key_5.setText(g.item.new_5GHz_KEY != null ? g.item.new_5GHz_KEY : "암호 없음");
					ssid_5_2.setText(g.item.new_6GHz_SSID);
					key_5_2.setText(g.item.new_6GHz_KEY != null ? g.item.new_6GHz_KEY : "암호 없음");
					break;
				}
				case 1: { // 2.4GHz만
					wireless_2ghz_layout.setVisibility(View.VISIBLE);
					wireless_5ghz_layout.setVisibility(View.GONE);
					wireless_5ghz_layout_2.setVisibility(View.GONE);
					ssid.setText(g.item.new_2GHz_SSID);
					key.setText(g.item.new_2GHz_KEY != null ? g.item.new_2GHz_KEY : "암호 없음");
					break;
				}
				case 3: { // 5GHz만
					wireless_2ghz_layout.setVisibility(View.GONE);
					wireless_5ghz_layout.setVisibility(View.VISIBLE);
					wireless_5ghz_layout_2.setVisibility(View.GONE);
					TITLE_5GHZ.setText("5GHz 무선 네트워크");
					ssid_5.setText(g.item.new_5GHz_SSID);
					key_5.setText(g.item.new_5GHz_KEY != null ? g.item.new_5GHz_KEY : "암호 없음");
					break;
				}
				case 2: { // 2.4GHz + 5GHz
					wireless_2ghz_layout.setVisibility(View.VISIBLE);
					wireless_5ghz_layout.setVisibility(View.VISIBLE);
					wireless_5ghz_layout_2.setVisibility(View.GONE);
					TITLE_5GHZ.setText("5GHz 무선 네트워크");
					ssid.setText(g.item.new_2GHz_SSID);
					key.setText(g.item.new_2GHz_KEY != null ? g.item.new_2GHz_KEY : "암호 없음");
					ssid_5.setText(g.item.new_5GHz_SSID);
					key_5.setText(g.item.new_5GHz_KEY != null ? g.item.new_5GHz_KEY : "암호 없음");
					break;
				}
			}
		} else {
			waiting_wireless.setVisibility(View.GONE);
		}
	}


	//CommonUI 관련 클래스 및 핸들러
	final Runnable animationUpdate = new Runnable() {
		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			// Checking bStop first stops an update queued before a stop from repainting the image.
			if(aniThread.bStop) return;
			if (aniThread.currentFrame == 0) {
				imageView.setImageResource(aniThread.frameIndex[0]);
			} else {
				// A null or recycled bitmap is skipped instead of being set, since drawing a
				// recycled bitmap throws.
				if(aniThread.frames[aniThread.currentFrame] == null || aniThread.frames[aniThread.currentFrame].isRecycled()) return;
				imageView.setImageBitmap(aniThread.frames[aniThread.currentFrame]);
			}
		}
	};

	/**
	 * CommonUI 팝업창 생성
	 * @param top_txt String : 팝업창 상위 TXT
	 * @param bottom_txt String : 팝업창 하위 TXT
	 * @param option int : 1:에러, 2:확인, 3:선택(두버튼)
	 * @param listener interface 버튼 클릭 이벤트를 받을 Activity
	 */
	public void showPopup(String top_txt, String bottom_txt, int option, popupInterface listener) {
		// The listener is replaced on every call and may be null; an option outside 1 to 3 leaves
		// the icon and second button as the previous popup left them.
		popupListener = listener;
		popup_title.setText(top_txt);
		popup_message.setText(bottom_txt);
		switch (option) {
		case POPUP_OPTION_ERROR:
			icon_img.setVisibility(View.VISIBLE);
			icon_img.setImageResource(R.mipmap.caution);
			second_btn.setVisibility(View.GONE);
			break;
		case POPUP_OPTION_CONFIRM:
			icon_img.setVisibility(View.VISIBLE);
			icon_img.setImageResource(R.mipmap.confirm_ico);
			second_btn.setVisibility(View.GONE);
			break;
		case POPUP_OPTION_CHOICE:
			icon_img.setVisibility(View.GONE);
			second_btn.setVisibility(View.VISIBLE);
			break;
		}
		// popupLayout has a click listener of its own, so a tap on the backdrop also closes the
		// popup.
		popupLayout.setVisibility(View.VISIBLE);
	}
	/**
	 * popupInterface 콜백 함수
	 * @param bOk boolean : true->종료, false->아무것도 안함.
	 */
	@Override
	public void popupbuttonResult(boolean bOk) {
		// Finishing leads to onPause with isFinishing true, which sets the finish flag and stops
		// the animation and callbacks.
		if (bOk)
			finish();
	}

	/**
	 * 연결이 끊긴 경우, 재접속 화면을 출력하고 재접속 시도
	 * @return 접속성공유무 모든 Activity 에서 사용
	 */
	boolean bReconnectSuccess = false;
	/**
	 * Returns at once. When the link is down it returns false while a ReconnectThread runs; on
	 * success, reconnResult later restores the page and calls fireAfterReconnect on the current
	 * fragment.
	 */
	public boolean checkWiFIConnection() {
		boolean bConnected = WiFiManager.isConnectionSustain(MainActivity.this, g.item);
		if (!bConnected) {
			// The header text and button states are saved before the reconnect screen overwrites
			// them, so reconnResult can restore them exactly on success.
			backupTitle = title.getText().toString();
			backupDesc = titleDesc.getText().toString();
			backupPrev = prevBtn.isEnabled();
			backupNext = nextBtn.isEnabled();
			backupExtra = common_extra_layout.getVisibility() == View.VISIBLE ? true : false;

			setTitle("WiFi 재접속", "설정 중인 공유기와 무선연결이 끊어짐");
			setButtonStatus(false, false, false);
			showCommonUI(true, "설치도우미와 공유기 사이의 연결이 끊겨 재접속을 시도하고 있습니다.", AniFrame.waitingIndex, AniFrame.waitingDur, false);
			// Reset before the thread starts; the thread writes it, and reconnResult reads it on
			// the UI thread after the post.
			bReconnectSuccess = false;
			new ReconnectThread(this).start();
		}

		return bConnected;
	}
	private String backupTitle;
	private String backupDesc;
	private boolean backupPrev;
	private boolean backupNext;
	private boolean backupExtra;

	// WiFi 연결 확인 == 최대 2분간 재연결 시도
	class ReconnectThread extends Thread {

		MainActivity mMain = null;

		ReconnectThread(MainActivity mainActivity) {
			mMain = mainActivity;
		}

	    @Override
	    public void run() {

	        // Tries connectToSSID about once a second, where 0 means connected, until more than
	        // 120000 ms have passed or the wizard is finishing; for example a success after 10 s
	        // sets the flag and leaves the loop.
	        long start_time = System.currentTimeMillis();
	        long spend_time = 0;

	        while (true) {
		        spend_time = System.currentTimeMillis() - start_time;
	        	if (spend_time > 120*1000 || g.g_bFinishWizard) { // 2분이 지나면 나간다.
	        		break;
	        	}

	        	if (WiFiManager.connectToSSID(mMain, g.item) == 0) {
	        		bReconnectSuccess = true;
	        		break;
	        	}

	        	try{ sleep(1000);} catch(Exception e) {}
	        }
	        // Posted on every exit path, so reconnResult also runs when the loop ended on the
	        // finish flag, with bReconnectSuccess still false.
	        mHandler.post(reconnResult);
	    }
	}

	/**
	 * Posted by StartApp with a two-second delay; it hides the intro image and opens the greeting
	 * page with the forward animation, and onPause removes it when finishing.
	 */
	final Runnable startUI = new Runnable() {
        @Override
        public void run() {
        	introImage.setVisibility(View.GONE);
        	movePage(PAGE_GREETING, true);
        }
    };

	/**
	 * While true, prev and next go to refreshHandler, and showCommonUI(false) shows the CAPTCHA
	 * panel instead of the page content.
	 */
	private boolean bRefreshHandlerShow = false; // RefreshHandler 관련은 따로 빼서 예외처리

	final Runnable reconnResult = new Runnable() {

		@Override
        public void run() {
			// On success the overlay closes and the saved header and buttons come back. On failure
			// the animation switches to the fail frames, the overlay stays up and all buttons are
			// disabled, which leaves only the footer exit controls.
			if(bReconnectSuccess)
			{
				showCommonUI(false, null, null,null, false);

				setTitle(backupTitle, backupDesc);
				setButtonStatus(backupPrev, backupNext, backupExtra);
				if(currentFragment != null)
				{
					currentFragment.fireAfterReconnect();
				}
			}
			else
			{
				if(aniThread != null && aniThread.isAlive()){
					aniThread.bStop = true;
					aniThread.interrupt();
				}
				mHandler.removeCallbacks(animationUpdate);
				imageView.setImageResource(AniFrame.failIndex[0]);
				aniThread = new GuideAnimation(MainActivity.this, AniFrame.failIndex, AniFrame.failDur, animationUpdate);
				aniThread.start();

				setTitle("재접속 실패", "설치 중인 공유기와 연결할 수 없음");
				message.setText("무선 재접속에 실패하여 더 이상 진행할 수 없습니다.\n공유기의 상태를 확인 후 설치도우미를 다시 실행하여 주시기 바랍니다.");
				setButtonStatus(false, false, false);
			}
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		// Cleanup runs only when the activity is finishing, not on an ordinary pause; the finish
		// flag is set first so that movePage and ReconnectThread stop.
		if(isFinishing() == true){
			g.g_bFinishWizard = true;
			mHandler.removeCallbacks(startUI);
			mHandler.removeCallbacks(animationUpdate);

			if(aniThread != null){
				aniThread.bStop = true;
				aniThread.interrupt();
			}
			// Clears the image so the view no longer holds the last animation frame.
			imageView.setImageBitmap(null);

			// 등록된 wifi변경 콜백 해제
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				WiFiManager.releaseNetworkCallback(this);
		}
	}

	@Override
    public void onResume() {
        super.onResume();
		// Runs the startup checks on the first resume only; later resumes, such as coming back
		// from a settings screen, are handled by onActivityResult.
		if(!mbHasBeenResumed){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				check_permission();
			else
				StartApp();
			mbHasBeenResumed = true;
		}
	}

	@Override
	public void onBackPressed() { // 흐름상 뒤로 못가게
		return;
	}

	/* 안드로이드OS 26 이상일경우, 위치 서비스는 가능한지 체크하고 비활성일때는 수동으로 활성화 시킴  */
	public boolean isLocationServiceEnabled(){
	    // Only the GPS provider is checked, so a device with network location alone counts as
	    // disabled.
	    LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * 안드로이드OS 29 이상일경우, WiFi 서비스가 활성화 되어 있어야 함
	 * @return WiFi 서비스가 활성화 되어 있는지 리턴
	 */
	public boolean isWifiServiceEnabled() {
		// The WifiManager comes from the application context; a null service counts as Wi-Fi
		// disabled.
		WifiManager wifiMgr = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiMgr != null) {
			return wifiMgr.isWifiEnabled();
		} else {
			return false;
		}
	}

	// 위치 서비스가 비활성화 되었을 경우...수동 동작하도록 유도..
	public void askAndEnableLocationService() {
        // The dialog cannot be cancelled. Confirm opens the location settings with code 5, and
        // onActivityResult asks again until the service is on; the other button finishes the
        // activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
		builder.setTitle(getResources().getString(R.string.permission_notification));
		builder.setMessage(getResources().getString(R.string.need_to_enable_location_service));
		builder.setPositiveButton(getResources().getString(R.string.confirm),
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(gpsOptionsIntent, ANDROID_API_26_LOCATION_SETTING_RESPONSE);
			}
		});

		builder.setNegativeButton(getResources().getString(R.string.permission_end),
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});

		AlertDialog enalbeLocationDlg = builder.create();
		enalbeLocationDlg.setCancelable(false);
		enalbeLocationDlg.show();
	}

	/**
	 * 안드로이드OS 29 이상일경우, WiFi 서비스가 비활성일때...수동으로 활성시킴
	 */
	private void askMoveToSettingForWifiOn() {

		// Same pattern as the location dialog: confirm opens Wi-Fi settings with code 7 and
		// onActivityResult checks again; the other button finishes the activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
		builder.setTitle(R.string.permission_notification);
		builder.setMessage(R.string.noti_turn_on_wifi);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intentSetting = new Intent(Settings.ACTION_WIFI_SETTINGS);
						startActivityForResult(intentSetting, ANDROID_API_29_WIFI_ENABLED_CHECK);
					}
				});
		builder.setNegativeButton(R.string.permission_end,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				}).setCancelable(false);
		builder.create().show();
	}

	// WiFi, 위치 서비스가 활성화 된 이후 시작
	public void StartApp(){
		// The checks run in a fixed order: Wi-Fi on API 29+, then location on API 26+, then the
		// delayed startUI. Each failure opens a dialog and returns, and onActivityResult calls
		// StartApp again, so for example a user who turns Wi-Fi on then goes on to the location
		// check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// 안드로이드 10 이상의 경우 wifi 서비스 활성여부 체크
			if (!isWifiServiceEnabled()) {
				askMoveToSettingForWifiOn();
				return;
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (!isLocationServiceEnabled()) {
				askAndEnableLocationService();
				return;
			}
		}

		mHandler.postDelayed(startUI, 2000);
	}

	// 6.0 Runtime Permission
	private void check_permission(){
		// If either location permission is missing, both are requested with code 3 and the result
		// arrives in onRequestPermissionsResult; otherwise startup goes on directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if(      (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
					|| (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED))
			{
				ActivityCompat.requestPermissions(this, new String[]{
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION
				}, ANDROID_API_26_PERMISSION_RESPONSE);
				return;
			}
		}
		StartApp(); // 퍼미션상태 정상인 경우, 시작
	}

	// 6.0 potocol permission 요청 콜백함수 재정의
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == ANDROID_API_26_PERMISSION_RESPONSE) {
			// An empty result array, as when a request is interrupted, shows nothing and does not
			// start the app. The first denied entry opens one dialog and returns, so later entries
			// are not examined.
			if (grantResults.length > 0) { // 퍼미션 허용 또는 거부에 따른 결과 체크
				for (int idx = 0; idx < grantResults.length; idx++) {
					if(grantResults[idx] == PackageManager.PERMISSION_DENIED){ // 퍼미션 거부한 경우, 다시 요청 가능한지 판단

						// Read at denial time: true means the permission can be requested again
						// in-app, false means the user has to change it in the app settings.
						boolean bCanAskAgain = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[idx]);

						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
						builder.setTitle(getResources().getString(R.string.permission_notification));
						builder.setMessage(getResources().getString(R.string.permission_need_msg));
						builder.setPositiveButton(getResources().getString(R.string.permission_set),
							new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				                dialog.dismiss();

								// 다시 요청할 수 있는 상태이면, 다시 퍼미션 확인...
				                if (bCanAskAgain) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
										check_permission();
									}
								} else {
									// 해당 앱의 퍼미션을 셋팅할 수 있는 설정창으로 이동
									Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
									// Coming back from app settings lands in onActivityResult's
									// default branch with code 3, which checks permissions again.
									startActivityForResult(intent, ANDROID_API_26_PERMISSION_RESPONSE);
				                }
				            }
				        });

						builder.setNegativeButton(getResources().getString(R.string.permission_end),
							new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				            	dialog.dismiss();
				                finish(); // 어플종료
				            }
				        });

						AlertDialog dlg = builder.create();
						dlg.setCancelable(false);
						dlg.show();

						return; // 루프 빠져나감(다이얼로그 출력하고 나갔으니...재확인...)
					}
				}

				// 퍼미션 확인 단계에서 퍼미션 상황이 정상인 경우 시작
				StartApp();
			}
		}
	}

	// 6.0 이상에서 위치 서비스 제어 작업, WiFi 제어 작업 복귀 포인트 처리용도..
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Code 5 comes from location settings and code 7 from Wi-Fi settings; each checks its
		// service again and then restarts StartApp from its first check.
		if (requestCode == ANDROID_API_26_LOCATION_SETTING_RESPONSE)
		{
			if(!isLocationServiceEnabled()) {
				askAndEnableLocationService();
				return;
			}
			else
				StartApp();
		}

		else if (requestCode == ANDROID_API_29_WIFI_ENABLED_CHECK)
		{
			if(!isWifiServiceEnabled()) {
				askMoveToSettingForWifiOn();
				return;
			}
			else
				StartApp();
		}

		else
        {
			// Any other code, including 3 from the app details settings, checks permissions again
			// before starting.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				check_permission();
			else
				StartApp();
        }
	}
}
