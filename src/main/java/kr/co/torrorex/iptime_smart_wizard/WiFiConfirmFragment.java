/*
 * Shows the new wireless names and keys for each band the router has, then on Next applies them on
 * a worker thread and reports the outcome back on the UI thread. ActionThread calls
 * setWirelessNetwork once per band and stops at the first result that is not 200, then calls
 * commitAndreconnectToChangedSSID to commit or reload the settings and, below Android Q, rejoin
 * the renamed network. Each of these methods has two paths: a JSON service request when
 * mMain.g.useServiceCgi is 1, and wireless_apply.cgi query URLs otherwise. The final http_code is
 * stored in connectionResult, and the posted showUI runnable reads it to choose the success page
 * or the error screen.
 */
package kr.co.torrorex.iptime_smart_wizard;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

/**
 * A wizard page whose every method dereferences mMain and the shared mMain.g.item record, so it
 * only works once onAttach has run.
 */
public class WiFiConfirmFragment extends PageFragment {
    /**
     * Set only in onAttach. The cast throws ClassCastException if the hosting activity is not a
     * MainActivity.
     */
    private MainActivity mMain;
    private ActionThread actionThread;

    TextView model_name, ssid, key, ssid_5, key_5, ssid_5_2, key_5_2, TITLE_5GHZ, TITLE_5GHZ_2;
    LinearLayout wireless_2ghz_layout, wireless_5ghz_layout, wireless_5ghz_layout_2;

    String title;
    String titleDesc;
    /**
     * The only mode value ever passed to ActionThread.
     */
    final int QUERY_WIRELESS_NETWORK=0;
    /**
     * Stays -1 until ActionThread writes the final http_code just before it posts showUI, which
     * reads it.
     */
    int connectionResult=-1;

    /**
     * Runs on the main thread through mMain.mHandler. It first restores the confirm page, then
     * branches: 200 moves to the success page, and any other code may replace the page with the
     * error screen. For example, a leftover -1 takes the default branch.
     */
    final Runnable showUI= new Runnable(){
        public void run(){
            mMain.showCommonUI(false, null, null, null, false);
            mMain.setTitle(title, titleDesc);
            mMain.setButtonStatus(true, true, false);
            switch(connectionResult){
            case 200:
                mMain.movePage(MainActivity.PAGE_WIRELESS_SETTING_SUCCESS, true);
                break;
            case 502:
                // For loginType 3 or 4, a 502 only triggers showCaptchaRefresh, and the error
                // screen is not shown.
                if(mMain.g.loginType==3 || mMain.g.loginType==4){
                    mMain.showCaptchaRefresh();
                }else {
                    // When checkWiFIConnection returns false, the break leaves the restored
                    // confirm page in place rather than the error screen.
                    if(!mMain.checkWiFIConnection())
                        break;
                    mMain.setTitle(mMain.getString(R.string.common_err_title), mMain.getString(R.string.common_err_sub_title));
                    mMain.setButtonStatus(false, true, false);
                    mMain.showCommonUI(true, mMain.getString(R.string.common_err_desc), AniFrame.failIndex, AniFrame.failDur, false);
                }
                break;
            default:
                if(!mMain.checkWiFIConnection())
                    break;
                mMain.setTitle(mMain.getString(R.string.common_err_title), mMain.getString(R.string.common_err_sub_title));
                mMain.setButtonStatus(false, true, false);
                mMain.showCommonUI(true, mMain.getString(R.string.common_err_desc), AniFrame.failIndex, AniFrame.failDur, false);
                break;
            }
        }
    };

    public WiFiConfirmFragment() {
        super();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof Activity){
            mMain = (MainActivity)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.wifi_confirm_layout, container, false);

        model_name = root.findViewById(R.id.model_name);
        wireless_2ghz_layout = root.findViewById(R.id.wireless_2ghz_layout);
        ssid = root.findViewById(R.id.ssid);
        key = root.findViewById(R.id.key);

        wireless_5ghz_layout = root.findViewById(R.id.wireless_5ghz_layout);
        ssid_5 = root.findViewById(R.id.ssid_5);
        key_5 = root.findViewById(R.id.key_5);

        wireless_5ghz_layout_2 = root.findViewById(R.id.wireless_5ghz_layout_2);
        ssid_5_2 = root.findViewById(R.id.ssid_5_2);
        key_5_2 = root.findViewById(R.id.key_5_2);

        // The two section labels are reused: the first reads 5GHz or 5GHz(1), and the second reads
        // 5GHz(2) or 6GHz, depending on router_type.
        TITLE_5GHZ = root.findViewById(R.id.TITLE_5GHZ);
        TITLE_5GHZ_2 = root.findViewById(R.id.TITLE_5GHZ_2);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Kept in fields so that showUI and fireCommonUIButtonEvent can restore this title after
        // the status screen.
        title = "설정 내용 확인";
        titleDesc = "무선 네트워크 설정 내용 확인";
        mMain.setTitle(title, titleDesc);
        mMain.setButtonStatus(true, true, false);

        // A null modelName falls back to a fixed label.
        model_name.setText(mMain.g.item.modelName != null ? mMain.g.item.modelName : "ipTIME");
        // router_type selects the visible sections: 1 shows 2.4GHz only, 2 shows 2.4 and 5GHz, 3
        // shows 5GHz only, 5 adds a second 5GHz, and 6 adds 6GHz. Any other value leaves the
        // layout's default visibility and empty texts.
        switch(mMain.g.item.router_type){
        case 1:
            wireless_2ghz_layout.setVisibility(View.VISIBLE);
            wireless_5ghz_layout.setVisibility(View.GONE);
            wireless_5ghz_layout_2.setVisibility(View.GONE);

            ssid.setText(mMain.g.item.new_2GHz_SSID);
            // A null key is shown as placeholder text. setWirelessNetwork treats the same null as
            // an open network.
            key.setText(mMain.g.item.new_2GHz_KEY != null ? mMain.g.item.new_2GHz_KEY : "암호 없음");
            break;
        case 2:
            wireless_2ghz_layout.setVisibility(View.VISIBLE);
            wireless_5ghz_layout.setVisibility(View.VISIBLE);
            wireless_5ghz_layout_2.setVisibility(View.GONE);

            TITLE_5GHZ.setText("5GHz 무선 네트워크");
            ssid.setText(mMain.g.item.new_2GHz_SSID);
            key.setText(mMain.g.item.new_2GHz_KEY != null ? mMain.g.item.new_2GHz_KEY : "암호 없음");
            ssid_5.setText(mMain.g.item.new_5GHz_SSID);
            key_5.setText(mMain.g.item.new_5GHz_KEY != null ? mMain.g.item.new_5GHz_KEY : "암호 없음");
            break;
        case 3:
            wireless_2ghz_layout.setVisibility(View.GONE);
            wireless_5ghz_layout.setVisibility(View.VISIBLE);
            wireless_5ghz_layout_2.setVisibility(View.GONE);

            TITLE_5GHZ.setText("5GHz 무선 네트워크");

            ssid_5.setText(mMain.g.item.new_5GHz_SSID);
            key_5.setText(mMain.g.item.new_5GHz_KEY != null ? mMain.g.item.new_5GHz_KEY : "암호 없음");
            break;
        case 5:
            wireless_2ghz_layout.setVisibility(View.VISIBLE);
            wireless_5ghz_layout.setVisibility(View.VISIBLE);
            wireless_5ghz_layout_2.setVisibility(View.VISIBLE);

            TITLE_5GHZ.setText("5GHz(1) 무선 네트워크");
            TITLE_5GHZ_2.setText("5GHz(2) 무선 네트워크");

            ssid.setText(mMain.g.item.new_2GHz_SSID);
            key.setText(mMain.g.item.new_2GHz_KEY != null ? mMain.g.item.new_2GHz_KEY : "암호 없음");
            ssid_5.setText(mMain.g.item.new_5GHz_SSID);
            key_5.setText(mMain.g.item.new_5GHz_KEY != null ? mMain.g.item.new_5GHz_KEY : "암호 없음");
            ssid_5_2.setText(mMain.g.item.new_5GHz_SSID_2);
            key_5_2.setText(mMain.g.item.new_5GHz_KEY_2 != null ? mMain.g.item.new_5GHz_KEY_2 : "암호 없음");
            break;
        case 6:
            wireless_2ghz_layout.setVisibility(View.VISIBLE);
            wireless_5ghz_layout.setVisibility(View.VISIBLE);
            wireless_5ghz_layout_2.setVisibility(View.VISIBLE);

            TITLE_5GHZ.setText("5GHz 무선 네트워크");
            TITLE_5GHZ_2.setText("6GHz 무선 네트워크");

            ssid.setText(mMain.g.item.new_2GHz_SSID);
            key.setText(mMain.g.item.new_2GHz_KEY != null ? mMain.g.item.new_2GHz_KEY : "암호 없음");
            ssid_5.setText(mMain.g.item.new_5GHz_SSID);
            key_5.setText(mMain.g.item.new_5GHz_KEY != null ? mMain.g.item.new_5GHz_KEY : "암호 없음");

            // The 6GHz values go into the second-row ssid_5_2 and key_5_2 views, under the label
            // set above.
            ssid_5_2.setText(mMain.g.item.new_6GHz_SSID);
            key_5_2.setText(mMain.g.item.new_6GHz_KEY != null ? mMain.g.item.new_6GHz_KEY : "암호 없음");
            break;
        }
    }

    /**
     * Band codes are 2, 5, 52 (second 5GHz) and 6. The method always returns 0, and the outcome is
     * written into result.http_code, which the caller checks for 200.
     */
    public int setWirelessNetwork(int band, ResponseData result, boolean bMultiBand){
        String bandSsid;
        String bandKey;
        int open;
        if(mMain.g.useServiceCgi == 1){
            /*
                2,	// 2.4G
                5,  // 5G
                6,  // 6G
                52  // 5G(2)
            */
            switch (band) {
                // An unknown band sends empty strings for both.
                case 2:
                    bandSsid = mMain.g.item.new_2GHz_SSID;
                    bandKey = mMain.g.item.new_2GHz_KEY;
                    break;
                case 5:
                    bandSsid = mMain.g.item.new_5GHz_SSID;
                    bandKey = mMain.g.item.new_5GHz_KEY;
                    break;
                case 52:
                    bandSsid = mMain.g.item.new_5GHz_SSID_2;
                    bandKey = mMain.g.item.new_5GHz_KEY_2;
                    break;
                case 6:
                    bandSsid = mMain.g.item.new_6GHz_SSID;
                    bandKey = mMain.g.item.new_6GHz_KEY;
                    break;
                default:
                    bandSsid = "";
                    bandKey = "";
                    break;
            }
            int err;
            // A non-zero err is passed through as the code, and 0 becomes 200, so ActionThread's
            // checks treat it like an HTTP success.
            err = WiFiManager.setServiceWirelessSetting(mMain, band, bandSsid, bandKey);
            if (err != 0)
                result.http_code = err;
            else
                result.http_code = 200;
        }else{
            // open is 1 when the chosen band's key is null. Any band other than 2, 52 or 6 uses
            // the 5GHz key. For example, band 52 with new_5GHz_KEY_2 null gives open = 1, and the
            // URL below then carries no wpapsk_key.
            open = band == 2 ?  (mMain.g.item.new_2GHz_KEY == null ? 1: 0) : (band == 52 ? (mMain.g.item.new_5GHz_KEY_2 == null ? 1: 0) : (band == 6 ? (mMain.g.item.new_6GHz_KEY == null ? 1: 0) : (mMain.g.item.new_5GHz_KEY == null ? 1: 0)));

            String url="";
            String ssid_encoded = "";
            String key_encoded = "";
            // Each value is URL-encoded as UTF-8 so that spaces and symbols in names and keys
            // survive the query string. If encoding throws, the catch swallows it and any value
            // not yet encoded is sent as an empty string.
            try{
                if (band == 2) {
                    ssid_encoded = URLEncoder.encode(mMain.g.item.new_2GHz_SSID, "UTF-8");
                    key_encoded = mMain.g.item.new_2GHz_KEY != null ? URLEncoder.encode(mMain.g.item.new_2GHz_KEY, "UTF-8") : "";
                } else if (band == 52) {
                    ssid_encoded = URLEncoder.encode(mMain.g.item.new_5GHz_SSID_2, "UTF-8");
                    key_encoded = mMain.g.item.new_5GHz_KEY_2 != null ? URLEncoder.encode(mMain.g.item.new_5GHz_KEY_2, "UTF-8") : "";
                } else if (band == 6) {
                    ssid_encoded = URLEncoder.encode(mMain.g.item.new_6GHz_SSID, "UTF-8");
                    key_encoded = mMain.g.item.new_6GHz_KEY != null ? URLEncoder.encode(mMain.g.item.new_6GHz_KEY, "UTF-8") : "";
                } else {
                    ssid_encoded = URLEncoder.encode(mMain.g.item.new_5GHz_SSID, "UTF-8");
                    key_encoded = mMain.g.item.new_5GHz_KEY != null ? URLEncoder.encode(mMain.g.item.new_5GHz_KEY, "UTF-8") : "";
                }
            }catch(Exception e){}
            // For band 6, an open network is sent with auth=owe and a keyed one with wpa3sae. All
            // other bands use open or wpa2psk. Band 52 is sent literally as band=52.
            if(band == 6) {
                // commit is 1 only when bMultiBand is false. Single-band routers commit on each call.
                // Multi-band routers send commit=0 per band and commit once in
                // commitAndreconnectToChangedSSID.
                url = open == 1 ?
                        String.format("wireless_apply.cgi?act=bss_setup&ssid=%s&auth=owe&encrypt=off&band=%d&commit=%d", ssid_encoded, band, !bMultiBand ? 1 : 0)
                        : String.format("wireless_apply.cgi?act=bss_setup&ssid=%s&auth=wpa3sae&encrypt=aes&wpapsk_key=%s&band=%d&commit=%d", ssid_encoded, key_encoded, band, !bMultiBand ? 1 : 0);
            } else {
                // Example: band 2, key "abc", single band gives
                // ...ssid=<encoded>&auth=wpa2psk&encrypt=aes&wpapsk_key=abc&band=2&commit=1.
                url = open == 1 ?
                        String.format("wireless_apply.cgi?act=bss_setup&ssid=%s&auth=open&encrypt=off&band=%d&commit=%d", ssid_encoded, band, !bMultiBand ? 1 : 0)
                        : String.format("wireless_apply.cgi?act=bss_setup&ssid=%s&auth=wpa2psk&encrypt=aes&wpapsk_key=%s&band=%d&commit=%d", ssid_encoded, key_encoded, band, !bMultiBand ? 1 : 0);
            }
            // Fills result with the HTTP code and the bSendOK flag for this request.
            WiFiManager.getCommonQueryPlaintext(mMain, url, result);
            // Only when committing, a request that was sent but returned code -1 counts as 200. On
            // multi-band routers a -1 stays, which stops the band chain in ActionThread.
            if(!bMultiBand && result.http_code==-1 && result.bSendOK)
                result.http_code=200;
        }
        return 0;
    }

    /**
     * Blocks for many seconds through sleeps, scans and connection attempts, so it must run on the
     * worker thread. ActionThread calls it only after the last band step returned 200 and result
     * was cleared.
     */
    public void commitAndreconnectToChangedSSID(ResponseData result, boolean bMultiBand){
        // This commit URL is used only on the legacy path and only when bMultiBand is true.
        String url="wireless_apply.cgi?act=bss_setup&band=both&commit=1";
        int open=0;

        if(mMain.g.useServiceCgi == 1){
            try{
                JSONObject json = new JSONObject();
                ResponseData response = new ResponseData();
                // Sends an empty JSON body to wireless/reload with a timeout of 1000 * 60 = 60000
                // ms. A return of 0 or -1027 is reported as 200.
                int err = WiFiManager.callServiceRequest(mMain, "wireless/reload", json, response, 1000 * 60);
                if (err == 0 || err == -1027)
                    result.http_code = 200;
                else result.http_code = err;
            }catch(Exception e){}
        }else{
            if(bMultiBand){
                // Router types 5 and 6 commit with band=0 instead of band=both.
                if(mMain.g.item.router_type==5 || mMain.g.item.router_type==6)
                    url="wireless_apply.cgi?act=bss_setup&band=0&commit=1";
                WiFiManager.getCommonQueryPlaintext(mMain, url, result);
            }
        }

        // On the legacy path the branch is also taken whenever bMultiBand is false (the band was committed
        // already), and http_code is forced to 200. A failed reconnect below therefore still
        // reports success.
        if(result.http_code==200 || result.bSendOK || (!bMultiBand && mMain.g.useServiceCgi != 1)){
            result.http_code=200;

            // 다시 연결 시도
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                // frequency 2 selects the 2.4GHz name and key, and any other value selects the
                // 5GHz ones. This choice drives open, SSID and password below.
                open = (mMain.g.item.frequency==2 ? (mMain.g.item.new_2GHz_KEY == null ? 1 : 0): (mMain.g.item.new_5GHz_KEY == null ? 1 : 0));
                ItemData item = new ItemData();
                item.isSetupSSID = false;
                item.SSID = mMain.g.item.frequency==2 ? mMain.g.item.new_2GHz_SSID : mMain.g.item.new_5GHz_SSID;
                item.BSSID = mMain.g.item.BSSID;

                // The MAC string is converted to BSSID form, for example "AA-BB-..." becomes
                // "aa:bb:...". It is written both to item and to mMain.g.item.BSSID, which the
                // scan match below compares against.
                if(mMain.g.item.isSetupSSID) {
                    if(mMain.g.item.SSID_2GHz_MAC != null && mMain.g.item.SSID_2GHz_MAC.length() > 0){
                        mMain.g.item.BSSID = mMain.g.item.SSID_2GHz_MAC.replace("-", ":").toLowerCase();
                        item.BSSID = mMain.g.item.BSSID;
                    }
                }else{
                    // Outside the setup SSID, only router type 5 on frequency 5 swaps in the 5GHz
                    // MAC. Otherwise the stored BSSID is kept.
                    if(mMain.g.item.router_type==5 && mMain.g.item.frequency==5){
                        if(mMain.g.item.SSID_5GHz_MAC != null && mMain.g.item.SSID_5GHz_MAC.length() > 0){
                            mMain.g.item.BSSID = mMain.g.item.SSID_5GHz_MAC.replace("-", ":").toLowerCase();
                            item.BSSID = mMain.g.item.BSSID;
                        }
                    }
                }

                // connectionType is 0 with an empty password for an open network, and 3 with the
                // band's new key otherwise.
                item.connectionType = open == 1 ? 0 : 3;
                item.password = open == 1 ? "" : (mMain.g.item.frequency==2 ? mMain.g.item.new_2GHz_KEY : mMain.g.item.new_5GHz_KEY);

                // A fixed 5-second pause before the first scan.
                try{Thread.sleep(5000);}catch(Exception e){}

                boolean bFound=false;
                int retry = 0;
                // Scans up to 10 times with a 2-second sleep after each pass, about 25 seconds in
                // the worst case including the first pause. The loop exits early when the network
                // is found or the wizard finishes. The reconnect loop below runs whether or not
                // the network was found.
                while(retry < 10 && bFound==false && mMain.g.g_bFinishWizard==false){
                    List<ScanResult> results = WiFiManager.scanipTIMERouter(mMain);
                    if(results != null && results.size() > 0) {
                        for (ScanResult scanResult : results) {
                            // A match needs both the new SSID and the exact BSSID, so an
                            // identically named network from another access point is not counted.
                            if (scanResult.SSID.equals(mMain.g.item.frequency == 2 ? mMain.g.item.new_2GHz_SSID : mMain.g.item.new_5GHz_SSID) && scanResult.BSSID.equals(mMain.g.item.BSSID)){
                                bFound=true;
                                break;
                            }
                        }
                    }
                    try{Thread.sleep(2000);}catch(Exception e){}
                    retry++;
                }

                retry = 0;
                // Up to 5 connectToSSID attempts with no delay between them. A return of 0 means
                // success, and g_bFinishWizard aborts the loop.
                while(retry < 5 && mMain.g.g_bFinishWizard==false){
                    int nReconnectResult = WiFiManager.connectToSSID(mMain, item);
                    if(nReconnectResult == 0) {
                        result.http_code=200;
                        break;
                    }
                    retry++;
                }
            }else{
                try{Thread.sleep(10000);}catch(Exception e){}
            }
        }
    }

    @Override
    public void fireButtonEvent(boolean isNext) {
        // Next starts the apply thread, disables the buttons and shows a waiting screen titled by
        // router_type. The wording differs below Android Q, where reconnection also happens. Back
        // returns to the network setting page.
        if(isNext==true){
            if(!mMain.checkWiFIConnection()) return;
            // A new thread is started on each accepted press. The buttons are disabled right
            // after, which blocks a second press while it runs.
            actionThread = new ActionThread(QUERY_WIRELESS_NETWORK);
            actionThread.start();

            mMain.bShowWiFiSetting = true;
            mMain.setButtonStatus(false, false, false);
            switch(mMain.g.item.router_type){
            case 1: // 2.4G만 가능
                mMain.setTitle("2.4GHz 무선 네트워크 설정 적용", "네트워크 이름 및 암호 설정 적용");
                break;
            case 2: // 2.4G/5G 가능
                mMain.setTitle("2.4/5GHz 무선 네트워크 설정 적용", "네트워크 이름 및 암호 설정 적용");
                break;
            case 3: // 5G만 가능
                mMain.setTitle("5GHz 무선 네트워크 설정 적용", "네트워크 이름 및 암호 설정 적용");
                break;
            case 5: // 2.4G/5G/5G(2) 가능
                mMain.setTitle("2.4/5GHz 무선 네트워크 설정 적용", "네트워크 이름 및 암호 설정 적용");
                break;
            case 6: // 2.4G/5G/6G 가능
                mMain.setTitle("2.4/5/6GHz 무선 네트워크 설정 적용", "네트워크 이름 및 암호 설정 적용");
                break;
            }
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                mMain.showCommonUI(true, "네트워크 이름 및 암호 설정을 적용 후 접속을 진행하고 있습니다.", AniFrame.waitingAuthIndex, AniFrame.waitingAuthDur, false);
            else
                mMain.showCommonUI(true, "네트워크 이름 및 암호 설정을 적용 중입니다.", AniFrame.waitingAuthIndex, AniFrame.waitingAuthDur, false);
        }else{
            mMain.movePage(MainActivity.PAGE_WIRELESS_NETWORK_SETTING, false);
        }
    }

    @Override
    public void fireCommonUIButtonEvent(int checkState, int conf) {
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

    /**
     * Worker that applies every band, then commits and reconnects, then hands the result code to
     * showUI.
     */
    class ActionThread extends Thread {
        private int mode;

        ActionThread(int mode){
            this.mode = mode;
        }

        @Override
        public void run() {
            ResponseData result=new ResponseData();
            // bMultiBand is true for router types 2, 5 and 6, the ones with more than one band.
            boolean bMultiBand = mMain.g.item.router_type==2 || mMain.g.item.router_type==5 || mMain.g.item.router_type==6;

            // The band matching mMain.g.item.frequency is always applied last. For example,
            // frequency 2 on type 6 gives the order 5, 6, 2, and frequency 5 gives 2, 5, 6.
            switch(mMain.g.item.router_type){
            case 1: // 2.4G만 가능
                setWirelessNetwork(2, result, bMultiBand);
                break;
            case 2: // 2.4G/5G 가능
                if(mMain.g.item.frequency == 2){
                    setWirelessNetwork(5, result, bMultiBand);
                    if(result.http_code==200){
                        result.clear(); // 다음 동작을 위해 초기화. 에러 발생시에는 여기서 중지.
                        setWirelessNetwork(2, result, bMultiBand);
                    }
                }else{
                    setWirelessNetwork(2, result, bMultiBand);
                    if(result.http_code==200){
                        result.clear(); // 다음 동작을 위해 초기화. 에러 발생시에는 여기서 중지.
                        setWirelessNetwork(5, result, bMultiBand);
                    }
                }
                break;
            case 3: // 5G만 가능
                setWirelessNetwork(5, result, bMultiBand);
                break;
            case 5: // 2.4G/5G/5G(2) 가능
            case 6: // 2.4G/5G/6G 가능
                if(mMain.g.item.frequency == 2){
                    setWirelessNetwork(5, result, bMultiBand);
                    if(result.http_code==200){
                        result.clear(); // 다음 동작을 위해 초기화. 에러 발생시에는 여기서 중지.
                        // Router type 5 uses band code 52 for its second 5GHz radio, and type 6
                        // uses 6.
                        setWirelessNetwork(mMain.g.item.router_type==5 ? 52 : 6, result, bMultiBand);
                        if(result.http_code==200){
                            result.clear(); // 다음 동작을 위해 초기화. 에러 발생시에는 여기서 중지.
                            setWirelessNetwork(2, result, bMultiBand);
                        }
                    }
                }else{
                    setWirelessNetwork(2, result, bMultiBand);
                    if(result.http_code==200){
                        result.clear(); // 다음 동작을 위해 초기화. 에러 발생시에는 여기서 중지.
                        setWirelessNetwork(5, result, bMultiBand);
                        if(result.http_code==200){
                            result.clear(); // 다음 동작을 위해 초기화. 에러 발생시에는 여기서 중지.
                            setWirelessNetwork(mMain.g.item.router_type==5 ? 52 : 6, result, bMultiBand);
                        }
                    }
                }
                break;
            }
            // Commit and reconnect run only if every band step returned 200. Otherwise the first
            // failing code is what showUI receives.
            if(result.http_code==200){
                result.clear(); // 다음 동작을 위해 초기화. 에러 발생시에는 여기서 중지.
                commitAndreconnectToChangedSSID(result, bMultiBand);
            }
            // Written here and read by showUI on the main thread after the post below.
            connectionResult=result.http_code;
            mMain.mHandler.post(showUI);
        }
    }
}
