/*
 * Runs the router admin login page: it reads the ID, password and, for loginType 3 or 4, the
 * captcha text, then runs the network work on a background ActionThread. There are two jobs: fetch
 * a captcha image, or log in. After an HTTP 200 login, the login job also loads network info and,
 * when useServiceCgi is not 1, the wireless SSIDs for the router type into mMain.g. The worker and
 * the showUI Runnable talk only through resultMode and connectionResult. resultMode is set before
 * the thread starts, doLogin may change it, and showUI reads both once the thread posts it back.
 * Requests go either through WiFiManager's service calls (useServiceCgi == 1) or as raw HTTP over
 * a socket to the gateway on port 80.
 */
package kr.co.torrorex.iptime_smart_wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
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

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class LoginFragment extends PageFragment implements View.OnClickListener {
    MainActivity mMain;
    EditText usrid, usrpw, captcha_code;
    LinearLayout captcha_layout, pw_show_layout;
    Button captcha_refresh_btn;
    ImageView imageView, pw_show_img;
    TextView message;
    String title, titleDesc;

    /**
     * Query codes shared by ActionThread and showUI. QUERY_GET_BASIC_INFO never starts a thread
     * here. doLogin switches resultMode to it after a 200 login, and showUI handles it the same
     * way as QUERY_LOGIN.
     */
    final int QUERY_LOGIN = 0;
    final int QUERY_CAPTCHA_IMAGE = 1;
    final int QUERY_GET_BASIC_INFO = 2;
    ActionThread actionThread;
    private int resultMode;
    /**
     * Request line for the non-service captcha fetch. getCaptchaImage adds a Referer header and
     * the blank line that ends the header block.
     */
    final String GET_CAPTCHA_IMAGE_NAME = "GET /sess-bin/captcha.cgi?act=nameonly HTTP/1.1";


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // The cast assumes the host activity is a MainActivity. Any other Activity subclass
            // throws ClassCastException here.
            mMain = (MainActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.login_layout, container, false);
        usrid = rootView.findViewById(R.id.usrid);
        usrpw = rootView.findViewById(R.id.usrpw);
        captcha_code = rootView.findViewById(R.id.captcha_code);
        captcha_layout = rootView.findViewById(R.id.captcha_layout);
        captcha_refresh_btn = rootView.findViewById(R.id.captcha_refresh_btn);
        imageView = rootView.findViewById(R.id.captcha_image);
        pw_show_layout = rootView.findViewById(R.id.pw_show_layout);
        captcha_refresh_btn.setOnClickListener(this);
        pw_show_layout.setOnClickListener(this);
        pw_show_img = rootView.findViewById(R.id.pw_show_img);
        // The tag records the password visibility state, 0 for masked and 1 for shown. onClick
        // reads it and flips it.
        pw_show_img.setTag(0);
        message = rootView.findViewById(R.id.message);
        // -1 matches neither an HTTP code nor the captcha success value 0, so no stale outcome
        // survives a rebuilt view.
        connectionResult = -1;
        return rootView;
    }

    /**
     * Locks input while a background query runs. showUI unlocks it whenever a thread finishes,
     * whatever the result.
     */
    private void enableChildControl(boolean enable) {
        usrid.setEnabled(enable);
        usrpw.setEnabled(enable);
        captcha_code.setEnabled(enable);
        captcha_refresh_btn.setEnabled(enable);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        title = "ipTIME 관리자 계정";
        titleDesc = "ipTIME 관리자 계정 및 암호 입력";
        mMain.setTitle(title, titleDesc);
        mMain.setButtonStatus(true, true, false);

        // Login types 4, 5 and 6 start with both fields prefilled as "admin"; the user can still
        // edit them.
        if (mMain.g.loginType == 4 ||
                mMain.g.loginType == 5 ||
                mMain.g.loginType == 6) {
            usrid.setText("admin");
            usrpw.setText("admin");
        }

        // The captcha row shows only for types 3 and 4. These are the same types for which
        // prepareLogin reads the captcha field and doLogin sends captcha_on=1.
        if (mMain.g.loginType == 3 || mMain.g.loginType == 4) {
            message.setText( "관리자 계정/암호 및 보안문자를 입력 후 '다음' 버튼을 클릭 합니다.");
            captcha_layout.setVisibility(View.VISIBLE);
        } else {
            message.setText("관리자 계정 및 암호를 입력 후 '다음' 버튼을 클릭 합니다.");
            captcha_layout.setVisibility(View.GONE);
        }
    }

    @Override
    public void fireButtonEvent(boolean nextPage) {
        if (nextPage) {
            // If the Wi-Fi check fails, no login is attempted and the page stays as it is.
            if (mMain.checkWiFIConnection() == false) return;
            prepareLogin();
        } else {
            mMain.movePage(MainActivity.PAGE_IPTIME_LIST, false);
        }
    }

    @Override
    public void fireCommonUIButtonEvent(int checkState, int conf) {
        // Puts back the normal title, buttons and input view after the common overlay that showUI
        // shows on failure.
        mMain.setTitle(title, titleDesc);
        mMain.setButtonStatus(true, true, false);
        mMain.showCommonUI(false, null, null, null, false);
    }

    private void reloadCaptcha() {
        // Clears the old image and typed code and locks the controls and navigation buttons until
        // showUI runs for this fetch.
        enableChildControl(false);
        imageView.setImageBitmap(null);
        mMain.setButtonStatus(false, false, false);
        captcha_code.setText("");
        resultMode = QUERY_CAPTCHA_IMAGE;
        actionThread = new ActionThread(resultMode);
        actionThread.start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.captcha_refresh_btn:
                reloadCaptcha();
                break;
            case R.id.pw_show_layout:
                if ((int)pw_show_img.getTag() == 0) {
                    pw_show_img.setImageResource(R.drawable.btn_bcheck_check);
                    // Switching the variation between URI and PASSWORD is what reveals or masks
                    // the typed password. The checkbox image and tag change along with it.
                    usrpw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                    pw_show_img.setTag(1);
                } else {
                    pw_show_img.setImageResource(R.drawable.btn_bcheck_uncheck);
                    usrpw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    pw_show_img.setTag(0);
                }
                break;
        }
    }

    // 보안 코드를 서버에서 가져옴 (성공 시 0, 실패 시 -1)
    public int getCaptchaImage() {
        // 앞서 얻어드렸던 보안 코드(Bitmap Image) Recycle 처리
        if (mMain.g.catchaBitmap != null && mMain.g.catchaBitmap.isRecycled() == false) {
            // Frees the previous captcha bitmap before a new fetch. Setting it to null means a
            // failed fetch leaves no recycled bitmap behind for showUI to display.
            mMain.g.catchaBitmap.recycle();
            mMain.g.catchaBitmap = null;
        }

        ResponseData responseData = new ResponseData();

        // Portal service용 cgi일 경우
        if (mMain.g.useServiceCgi == 1) {
            if (WiFiManager.__callService(mMain,
                    "captcha/new",
                    null, responseData, -1) == HttpURLConnection.HTTP_OK) {
                try {
                    JSONObject jsonObject = new JSONObject(responseData.bodyData);
                    mMain.g.captha_img_filename = jsonObject.getString("result");
                    mMain.g.catchaBitmap = HttpUrlConnectionHelper.getBitampFromURL("http://" + mMain.g.gateway + mMain.g.captha_img_filename);
                    if (mMain.g.catchaBitmap != null) {
                        return 0;
                    }
                } catch (Exception e) {
                }
            }
        }
        else {
            String reqData = String.format("%s\r\nReferer: http://%s:%d\r\n\r\n", GET_CAPTCHA_IMAGE_NAME, mMain.g.gateway, 80);
            WiFiManager.sendViaSocket(mMain.g.gateway, 80, reqData, responseData);

            if (responseData.http_code == HttpURLConnection.HTTP_OK &&
                    responseData.bodyData != null) {
                mMain.g.captha_img_filename = responseData.bodyData;
                mMain.g.catchaBitmap = HttpUrlConnectionHelper.getBitampFromURL("http://" + mMain.g.gateway + "/captcha/" + mMain.g.captha_img_filename + ".gif");
                if (mMain.g.catchaBitmap != null) {
                    return 0;
                }
            }
        }
        // -1 covers every failure: a non-200 reply, a null body, a JSON error or a null bitmap.
        return -1;
    }

    public void prepareLogin() {
        // The inputs are copied into the shared g before the thread starts, so doLogin reads g and
        // never reads the views from the worker thread.
        mMain.g.usrid = usrid.getText().toString();
        mMain.g.usrpw = usrpw.getText().toString();
        // captchaCode is refreshed only for captcha types. For other types it keeps its last
        // value, which is "" unless it was set earlier.
        if ((mMain.g.loginType == 3) || (mMain.g.loginType == 4)) {
            captchaCode = captcha_code.getText().toString();
        }
        mMain.g.captcha_code = captchaCode;
        enableChildControl(false);
        resultMode = QUERY_LOGIN;
        actionThread = new ActionThread(resultMode);
        actionThread.start();
        mMain.setButtonStatus(false, false, false);
        mMain.setTitle("관리자 계정 및 암호 확인", "관리자 계정 및 암호가 맞는지 확인");
        mMain.showCommonUI(true, "입력된 관리자 계정 및 암호가 일치하는지 확인 중입니다.", AniFrame.waitingAuthIndex, AniFrame.waitingAuthDur, false);
    }

    /**
     * The private modifier covers only connectionResult; captchaCode is package-private. The
     * worker writes connectionResult and showUI reads it after the post.
     */
    private
    int connectionResult = -1;
    String captchaCode = "";

    /**
     * Runs one query off the calling thread and then always posts showUI, whether the query worked
     * or not.
     */
    class ActionThread extends Thread {
        public int nQueryMode;

        ActionThread(int queryMode) {
            nQueryMode = queryMode;
        }

        public void run() {
            switch (nQueryMode) {
                case QUERY_LOGIN:
                    long t1 = System.currentTimeMillis();
                    connectionResult = doLogin();
                    // A login that returns within 1000 ms sleeps another 1500 ms. So a 300 ms
                    // login posts showUI after about 1.8 s, while a 1.2 s login posts it at once.
                    t1 = System.currentTimeMillis() - t1;
                    if (t1 <= 1000) {
                        try { Thread.sleep(1500); } catch (Exception e) {}
                    }
                    break;
                case QUERY_CAPTCHA_IMAGE:
                    connectionResult = getCaptchaImage();
                    break;
            }
            // showUI touches views, so it is handed to mMain.mHandler rather than run on this
            // worker thread.
            mMain.mHandler.post(showUI);
        }
    }

    /**
     * Returns an HTTP status code: 200 for success, 401 or 502 for rejected credentials. It
     * returns -1 when the service router-type check fails, or whatever code the transport reports.
     */
    public int doLogin() {
        int result = -1;
        ResponseData responseData = new ResponseData();
        String strEncodedUsrid = "";
        String strEncodedUsrPW = "";
        String reqData = "";

        if (mMain.g.useServiceCgi == 1) {
            // On the service path, loginServiceCgi's return value stands in as the HTTP code for
            // the checks below.
            result = WiFiManager.loginServiceCgi(mMain);
            responseData.http_code = result;
        } else {
            try {
                // Form values are URL-encoded because they go into an
                // application/x-www-form-urlencoded style body.
                strEncodedUsrid = URLEncoder.encode(mMain.g.usrid, "UTF-8");
                strEncodedUsrPW = URLEncoder.encode(mMain.g.usrpw, "UTF-8");
            } catch (Exception e) {
                strEncodedUsrid = "";
            }

            String strReferer = String.format("Referer: http://%s:%d", mMain.g.gateway, 80);
            // Types 1 and 6 use HTTP Basic auth on a GET of a timepro.cgi page. The "id:pw" string
            // is Base64-encoded without line breaks and kept in g.base64_auth; for example,
            // "admin:admin" becomes "YWRtaW46YWRtaW4=".
            switch (mMain.g.loginType) {
                case 1:
                case 6: {
                    String strAuth = mMain.g.usrid + ":" + mMain.g.usrpw;
                    mMain.g.base64_auth = Base64.encodeToString(strAuth.getBytes(), Base64.NO_WRAP);
                    reqData = "GET /cgi-bin/timepro.cgi?tmenu=sysinfo&smenu=internet HTTP/1.1\r\nAuthorization: Basic " + mMain.g.base64_auth + "\r\n" +
                            strReferer + "\r\n\r\n";
                }
                break;
                case 2:
                case 5:
                    reqData = String.format("username=%s&passwd=%s&act=session_id&captcha_on=0", strEncodedUsrid, strEncodedUsrPW);
                    break;
                // The captcha code and image name come from the last getCaptchaImage and
                // prepareLogin. A null image name is sent as an empty value.
                case 3:
                case 4:
                    String code = captchaCode;
                    String captchaImageName = mMain.g.captha_img_filename != null ? mMain.g.captha_img_filename : "";
                    try {
                        code = URLEncoder.encode(code, "UTF-8");
                        captchaImageName = URLEncoder.encode(captchaImageName, "UTF-8");
                    } catch (Exception e) {
                        code = "";
                        captchaImageName = "";
                    }
                    reqData = String.format("username=%s&passwd=%s&act=session_id&captcha_on=1&captcha_code=%s&captcha_file=%s",
                            strEncodedUsrid, strEncodedUsrPW,
                            code,
                            captchaImageName);
                    break;
            }
            try {
                // Types 2 to 5 wrap the form body in a POST to login_handler.cgi. Content-Length
                // uses the character count, which matches the byte count because the body is
                // URL-encoded ASCII. A 200 reply body is stored as g.cookie.
                if (mMain.g.loginType >= 2 && mMain.g.loginType <= 5) {
                    String POST_LOGIN_NAME = "POST /sess-bin/login_handler.cgi HTTP/1.1";
                    reqData = POST_LOGIN_NAME + "\r\n" +
                            String.format("Content-Length: %d", reqData.length()) + "\r\n" +
                            strReferer + "\r\n\r\n" +
                            reqData;
                    WiFiManager.sendViaSocket(mMain.g.gateway, 80, reqData, responseData);
                    if (responseData.http_code == HttpURLConnection.HTTP_OK &&
                            responseData.bodyData != null) {
                        mMain.g.cookie = responseData.bodyData;
                    }
                } else {
                    WiFiManager.sendViaSocket(mMain.g.gateway, 80, reqData, responseData);
                }
            } catch (Exception e) {
            }
        }

        //OK == login success && authorization success
        if (responseData.http_code == HttpURLConnection.HTTP_OK) {
            // Written on the worker thread, so showUI, posted afterwards, sees the basic-info
            // mode.
            resultMode = QUERY_GET_BASIC_INFO;

            if (mMain.g.useServiceCgi == 1) {
                WiFiManager.getServiceRouterType(mMain);
                // getServiceRouterType may set useServiceCgi to -1. Returning -1 then sends showUI
                // to its generic error branch.
                if (mMain.g.useServiceCgi == -1) return -1;
                result = WiFiManager.getServiceNetInfo(mMain);
                // getServiceNetInfo reports success as 0, which is mapped to 200 here; any other
                // value passes through as the code.
                responseData.http_code = result == 0 ? HttpURLConnection.HTTP_OK : result;
            } else {
                responseData.http_code = WiFiManager.getNetInfo(mMain);
            }

            // SSIDs are queried only on the socket path, and router_type picks the bands. Type 1
            // queries band 2, type 2 bands 2 and 5, type 3 band 5, type 5 bands 2, 5 and 52, and
            // type 6 bands 2, 5 and 6. Other types query nothing. resultMap is cleared between
            // queries so a band missing a key yields null instead of the previous band's value.
            if (responseData.http_code == HttpURLConnection.HTTP_OK && mMain.g.useServiceCgi != 1) {
                HashMap<String, String> resultMap = new HashMap<>();
                switch (mMain.g.item.router_type) {
                    case 1:
                        WiFiManager.getCommonQuery(mMain, "info.cgi?act=wl_info&band=2", resultMap);
                        mMain.g.item.SSID_2GHz = resultMap.get("ssid");
                        mMain.g.item.SSID_2GHz_MAC = resultMap.get("mac");
                        break;
                    case 2:
                        WiFiManager.getCommonQuery(mMain, "info.cgi?act=wl_info&band=2", resultMap);
                        mMain.g.item.SSID_2GHz = resultMap.get("ssid");
                        mMain.g.item.SSID_2GHz_MAC = resultMap.get("mac");
                        resultMap.clear();
                        WiFiManager.getCommonQuery(mMain, "info.cgi?act=wl_info&band=5", resultMap);
                        mMain.g.item.SSID_5GHz = resultMap.get("ssid");
                        break;
                    case 3:
                        WiFiManager.getCommonQuery(mMain, "info.cgi?act=wl_info&band=5", resultMap);
                        mMain.g.item.SSID_5GHz = resultMap.get("ssid");
                        break;
                    case 5:
                        WiFiManager.getCommonQuery(mMain, "info.cgi?act=wl_info&band=2", resultMap);
                        mMain.g.item.SSID_2GHz = resultMap.get("ssid");
                        mMain.g.item.SSID_2GHz_MAC = resultMap.get("mac");
                        resultMap.clear();
                        WiFiManager.getCommonQuery(mMain, "info.cgi?act=wl_info&band=5", resultMap);
                        mMain.g.item.SSID_5GHz = resultMap.get("ssid");
                        mMain.g.item.SSID_5GHz_MAC = resultMap.get("mac");
                        resultMap.clear();
                        WiFiManager.getCommonQuery(mMain, "info.cgi?act=wl_info&band=52", resultMap);
                        mMain.g.item.SSID_5GHz_2 = resultMap.get("ssid");
                        break;
                    case 6:
                        WiFiManager.getCommonQuery(mMain, "info.cgi?act=wl_info&band=2", resultMap);
                        mMain.g.item.SSID_2GHz = resultMap.get("ssid");
                        mMain.g.item.SSID_2GHz_MAC = resultMap.get("mac");
                        resultMap.clear();
                        WiFiManager.getCommonQuery(mMain, "info.cgi?act=wl_info&band=5", resultMap);
                        mMain.g.item.SSID_5GHz = resultMap.get("ssid");
                        mMain.g.item.SSID_5GHz_MAC = resultMap.get("mac");
                        resultMap.clear();
                        WiFiManager.getCommonQuery(mMain, "info.cgi?act=wl_info&band=6", resultMap);
                        mMain.g.item.SSID_6GHz = resultMap.get("ssid");
                        break;
                }
            }
        } else if (responseData.http_code == HttpURLConnection.HTTP_BAD_GATEWAY &&
                        !mMain.g.item.isSetupSSID &&
                        mMain.g.firm_version >= WizardData.MINIMUM_FIRMWARE_SESSION_NEED_CAPTCHA &&
                        mMain.g.loginType == 2) {
            int loginType = WiFiManager.getJustAuthType(mMain);
            if (loginType > 0) {
                mMain.g.loginType = loginType;
            }
        }

        return responseData.http_code;
    }

    /**
     * Restores the normal page and unlocks the inputs first; the switch then overlays the outcome.
     */
    final Runnable showUI = new Runnable() {
        @Override
        public void run() {
            mMain.setTitle(title, titleDesc);
            mMain.setButtonStatus(true, true, false);
            mMain.showCommonUI(false, null, null, null, false);
            enableChildControl(true);

            switch (resultMode) {
                case QUERY_LOGIN:
                case QUERY_GET_BASIC_INFO:
                    if (connectionResult == HttpURLConnection.HTTP_OK) {
                        mMain.movePage(MainActivity.PAGE_NETWORK_INFO, true);
                    } else if (connectionResult == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        mMain.showPopup("알림", "관리자 계정 또는 암호가 틀립니다.", MainActivity.POPUP_OPTION_ERROR, null);
                    } else if (connectionResult == HttpURLConnection.HTTP_BAD_GATEWAY) {
                        // For captcha types, the first 502 only reveals the hidden captcha row.
                        // Later ones say the captcha may be wrong. Either way a fresh captcha is
                        // fetched, because each attempt needs a new image.
                        if (mMain.g.loginType == 3 || mMain.g.loginType == 4) {
                            if (captcha_layout.getVisibility() != View.VISIBLE) {
                                captcha_layout.setVisibility(View.VISIBLE);
                                mMain.showPopup("알림", "관리자 계정 또는 암호가 틀립니다.", MainActivity.POPUP_OPTION_ERROR, null);
                            } else {
                                mMain.showPopup("알림", "관리자 계정/암호 또는 보안문자가 틀립니다.", MainActivity.POPUP_OPTION_ERROR, null);
                            }
                            reloadCaptcha();
                            captcha_code.setText("");
                        } else {
                            mMain.showPopup("알림", "관리자 계정 또는 암호가 틀립니다.", MainActivity.POPUP_OPTION_ERROR, null);
                        }
                    } else {
                        // Any other code shows the common failure overlay, but only when the Wi-Fi
                        // check passes.
                        if (mMain.checkWiFIConnection()) {
                            mMain.setTitle(mMain.getString(R.string.common_err_title),
                                    mMain.getString(R.string.common_err_sub_title));
                            mMain.setButtonStatus(false, true, false);
                            mMain.showCommonUI(true, mMain.getString(R.string.common_err_desc),
                                    AniFrame.failIndex, AniFrame.failDur, false);
                        }
                    }
                    break;
                case QUERY_CAPTCHA_IMAGE:
                    // 로그인에 사용할 보안 코드 이미지를 이미지 뷰에 적용한다.
                    if (connectionResult == 0) {
                        imageView.setImageBitmap(mMain.g.catchaBitmap);
                    } else {
                        if (mMain.checkWiFIConnection()) {
                            mMain.setTitle(mMain.getString(R.string.common_err_title),
                                    mMain.getString(R.string.common_err_sub_title));
                            mMain.setButtonStatus(false, true, false);
                            mMain.showCommonUI(true, mMain.getString(R.string.common_err_desc),
                                    AniFrame.failIndex, AniFrame.failDur, false);
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Captcha types fetch an image on the first resume only. Once any ActionThread exists,
        // later resumes do not fetch again.
        if (mMain.g.loginType == 3 || mMain.g.loginType == 4) {
            if (actionThread == null) {
                reloadCaptcha();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
