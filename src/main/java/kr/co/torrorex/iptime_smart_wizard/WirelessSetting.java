/*
 * Wizard page that edits the network name and password for one wireless band of the router, chosen
 * by the shared mMain.currentBand value (2, 5, 52 or 6). onActivityCreated picks the security
 * description, the title and the prefilled text from the shared mMain.g.item state.
 * checkValidInput checks the input before moving forward. fireButtonEvent writes the values back
 * with a completion flag, moves currentBand to the next or previous band, and reopens this same
 * page or leaves to the confirm or network-info page. The back path saves without validating, and
 * bNoPassword is stored as a null key.
 */
package kr.co.torrorex.iptime_smart_wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WirelessSetting extends PageFragment implements View.OnClickListener {
    /**
     * Set in onAttach and dereferenced by every lifecycle and button method, so the fragment must
     * be attached before onActivityCreated runs.
     */
    MainActivity mMain;
    private int connectionResult = -1;

    // widget
    TextView model_name;
    EditText ssid, key;
    TextView tv_wpa_desc;
    LinearLayout check_layout;
    ImageView check_img;
    /**
     * True when the user chose an open network; the password checks are then skipped and the
     * band's key is saved as null.
     */
    boolean bNoPassword;
    Animation aniRotate;

    private String title;
    private String titleDesc;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be a MainActivity for this cast to succeed; any other Activity type would
        // throw here.
        if (context instanceof Activity) {
            mMain = (MainActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v  = inflater.inflate(R.layout.wireless_setting_layout, container, false);

        // bind xml
        model_name  = v.findViewById(R.id.model_name);
        ssid        = v.findViewById(R.id.ssid);
        key         = v.findViewById(R.id.key);
        check_layout = v.findViewById(R.id.check_layout);
        check_img    = v.findViewById(R.id.check_img);

        check_layout.setOnClickListener(this);
        check_img.setTag(0);
        tv_wpa_desc = v.findViewById(R.id.tv_wpa_desc);

        return v;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Router type 3 forces the 5GHz band whatever the caller set, so that model only ever gets
        // this one page.
        if (mMain.g.item.router_type == 3) mMain.currentBand = 5; // 5G만 가능

        int wpa2text_resID = R.string.wpa2psk_desc;

        // Band 6 always gets the WPA3-SAE text; other bands get the mixed WPA3/WPA2 text when
        // their 11be flag is set. Any band other than 2 or 5, meaning 52, reads has11Be_mode_5g2.
        // For example, band 52 with has11Be_mode_5g2 true shows wpa3sae_wpa2psk_desc.
        if (mMain.currentBand == 6)
            wpa2text_resID = R.string.wpa3sae_desc;
        else if(mMain.currentBand == 2? mMain.g.item.has11Be_mode_2g:
                mMain.currentBand == 5? mMain.g.item.has11Be_mode_5g: mMain.g.item.has11Be_mode_5g2)
            wpa2text_resID = R.string.wpa3sae_wpa2psk_desc;

        tv_wpa_desc.setText(wpa2text_resID);

        // Tri-band type 5 labels band 5 as 5GHz(1) and any other non-2.4 band as 5GHz(2). Type 6
        // labels band 5 as 5GHz and the rest as 6GHz, and every other router type gets the plain
        // 5GHz title.
        if (mMain.currentBand == 2)
            title = "2.4GHz 무선 네트워크 설정";
        else if (mMain.g.item.router_type == 5) {
            title = "5GHz(1) 무선 네트워크 설정";
            if(mMain.currentBand != 5)
                title = "5GHz(2) 무선 네트워크 설정";
        }
        else if (mMain.g.item.router_type == 6){
            title = "6GHz 무선 네트워크 설정";

            if(mMain.currentBand == 5)
                title = "5GHz 무선 네트워크 설정";
        }
        else
            title = "5GHz 무선 네트워크 설정";

        titleDesc = "무선 네트워크 이름 및 암호 설정";
        mMain.setTitle(title, titleDesc);
        mMain.setButtonStatus((mMain.currentBand != 2), true, false);

        // Falls back to a fixed label when the router reported no model name.
        model_name.setText(mMain.g.item.modelName != null ? mMain.g.item.modelName : "ipTIME");

        // If the band was already completed (the user came back to it), the saved values are
        // restored. A null saved key means "no password", so the checkbox is shown checked and the
        // key field is disabled. Otherwise a default is filled in.
        if (mMain.currentBand == 2) {
            if (mMain.g.item.bis2GHz_set_complete) {
                ssid.setText(mMain.g.item.new_2GHz_SSID);
                key.setText(mMain.g.item.new_2GHz_KEY != null ? mMain.g.item.new_2GHz_KEY : "");
                if (mMain.g.item.new_2GHz_KEY == null) {
                    bNoPassword = true;
                    check_img.setImageResource(R.drawable.btn_bcheck_check);
                    key.setEnabled(false);
                }
            } else {
                // First visit: the name comes from the router's current 2.4GHz SSID and the key
                // field stays empty.
                bNoPassword = false;
                ssid.setText(mMain.g.item.SSID_2GHz != null ? mMain.g.item.SSID_2GHz : "");

            }
        } else if (mMain.currentBand == 52) {
            if (mMain.g.item.bis5GHz_set_complete_2) {
                ssid.setText(mMain.g.item.new_5GHz_SSID_2);
                key.setText(mMain.g.item.new_5GHz_KEY_2 != null ? mMain.g.item.new_5GHz_KEY_2 : "");
                if (mMain.g.item.new_5GHz_KEY_2 == null) {
                    bNoPassword = true;
                    check_img.setImageResource(R.drawable.btn_bcheck_check);
                    key.setEnabled(false);
                }
            } else {
                // The default for the second 5GHz radio comes from the first 5GHz name, which must
                // already be set: "home_5G-1" becomes "home_5G-2", and "home_5G" becomes
                // "home_5G-2". replace swaps every "-1" it finds. The key is copied from the first
                // 5GHz band.
                ssid.setText(mMain.g.item.new_5GHz_SSID.indexOf("-1") != -1? mMain.g.item.new_5GHz_SSID.replace("-1", "-2") : mMain.g.item.new_5GHz_SSID + "-2");
                key.setText(mMain.g.item.new_5GHz_KEY != null ? mMain.g.item.new_5GHz_KEY : "");
            }

        } else if (mMain.currentBand == 5) {
            if (mMain.g.item.bis5GHz_set_complete) {
                ssid.setText(mMain.g.item.new_5GHz_SSID);
                key.setText(mMain.g.item.new_5GHz_KEY != null ? mMain.g.item.new_5GHz_KEY : "");
                if (mMain.g.item.new_5GHz_KEY == null) {
                    bNoPassword = true;
                    check_img.setImageResource(R.drawable.btn_bcheck_check);
                    key.setEnabled(false);
                }
            } else {
                // For example, the 2.4GHz name "home" becomes "home_5G-1", which the band-52 page
                // later turns into "home_5G-2".
                if (mMain.g.item.router_type == 5) { // 트라이밴드 공유기: ssid default = XXX_5G-1
                    ssid.setText(mMain.g.item.new_2GHz_SSID + "_5G-1");
                    key.setText(mMain.g.item.new_2GHz_KEY != null ? mMain.g.item.new_2GHz_KEY : "");
                }
                else if((mMain.g.item.router_type == 2) || (mMain.g.item.router_type == 6)){
                    // Types 2 and 6 derive "_5G" from the 2.4GHz name and reuse its key.
                    ssid.setText(mMain.g.item.new_2GHz_SSID + "_5G");
                    key.setText(mMain.g.item.new_2GHz_KEY != null ? mMain.g.item.new_2GHz_KEY : "");
                }
                else {
                    // Other router types start from the router's current 5GHz SSID with an empty
                    // key.
                    bNoPassword = false;
                    ssid.setText(mMain.g.item.SSID_5GHz != null ? mMain.g.item.SSID_5GHz : "");
                }
            }
        } else if (mMain.currentBand == 6) {
            if (mMain.g.item.bis6GHz_set_complete) {
                ssid.setText(mMain.g.item.new_6GHz_SSID);
                key.setText(mMain.g.item.new_6GHz_KEY != null ? mMain.g.item.new_6GHz_KEY : "");
                if (mMain.g.item.new_6GHz_KEY == null) {
                    bNoPassword = true;
                    check_img.setImageResource(R.drawable.btn_bcheck_check);
                    key.setEnabled(false);
                }
            } else {
                // The 6GHz default appends "_6G" to the 2.4GHz name but copies the 5GHz key, which
                // the band-5 page saved just before.
                if (mMain.g.item.router_type == 6) {
                    ssid.setText(mMain.g.item.new_2GHz_SSID + "_6G");
                    key.setText(mMain.g.item.new_5GHz_KEY != null ? mMain.g.item.new_5GHz_KEY : "");
                }
                else {
                    bNoPassword = false;
                    ssid.setText(mMain.g.item.SSID_6GHz != null ? mMain.g.item.SSID_6GHz : "");

                }
            }
        }
    }

    /**
     * Copies the SSID into the band's field before checking it, so rejected text is still stored.
     * Band 52 writes the second 5GHz field only for type 5, and band 6 writes the 6GHz field only
     * for type 6. Every other combination writes new_5GHz_SSID. It returns false after showing an
     * error popup.
     */
    private boolean checkValidInput()
    {
        String str = ssid.getText().toString();
        if (mMain.currentBand == 2)
            mMain.g.item.new_2GHz_SSID = str;
        else if (mMain.g.item.router_type == 5 && mMain.currentBand == 52)
            mMain.g.item.new_5GHz_SSID_2 = str;
        else if (mMain.g.item.router_type == 6 && mMain.currentBand == 6)
            mMain.g.item.new_6GHz_SSID = str;
        else
            mMain.g.item.new_5GHz_SSID = str;

        // check ssid
        int length = str.length();
        // An empty name is rejected before the byte-length check.
        if (length <= 0) {
            mMain.showPopup("알림",
                    "네트워크 이름을 입력하세요.",
                    MainActivity.POPUP_OPTION_ERROR, null);
            return false;
        } else {
            try {
                // The 32 limit is in UTF-8 bytes, not characters. A Hangul syllable takes 3 bytes,
                // so 11 syllables (33 bytes) fail while 10 (30 bytes) pass. If encoding throws,
                // the character count is kept.
                length = str.getBytes("UTF-8").length;
            } catch (Exception e) {
            }

            if (length > 32) {
                mMain.showPopup("알림",
                        "무선 네트워크 이름 길이가 32자를 초과하였습니다. 한글의 경우 한 글자당 3자로 계산됩니다.",
                        MainActivity.POPUP_OPTION_ERROR, null);
                return false;
            }
        }

        // check password
        if(bNoPassword) return true;
        String pwd = key.getText().toString();
        length = pwd.length();

        // This is the WPA passphrase range: 7 characters are rejected, while 8 and 63 are
        // accepted.
        if (length < 8 || length > 63) {
            mMain.showPopup("알림",
                    "네트워크 암호는 8 ~ 63자의 영문/숫자/기호로 입력합니다.",
                    MainActivity.POPUP_OPTION_ERROR, null);
            return false;
        }

        for (int i = 0; i < pwd.length(); i++) {
            char ch = pwd.charAt(i);
            // Only printable ASCII, from space (0x20) to '~' (0x7e), is allowed, so any Korean
            // letter or control character is rejected.
            if (ch < 0x20 || ch > 0x7e) {
                mMain.showPopup("알림",
                        "네트워크 암호는 영문/숫자/기호로 입력합니다.",
                        MainActivity.POPUP_OPTION_ERROR, null);
                return false;
            }
        }

        return true;
    }

    @Override
    public void fireButtonEvent(boolean forward) {
        if (forward) {    // next
            if(checkValidInput() == false)
                return;

            if(mMain.currentBand ==  2) {
                mMain.g.item.bis2GHz_set_complete = true;
                mMain.g.item.new_2GHz_SSID  = ssid.getText().toString();
                // Storing null instead of the typed text is what onActivityCreated later reads to
                // restore the checked "no password" state.
                mMain.g.item.new_2GHz_KEY   = bNoPassword? null:key.getText().toString();
                if((mMain.g.item.router_type == 2) ||(mMain.g.item.router_type == 5) || (mMain.g.item.router_type == 6)) {
                    mMain.currentBand = 5;
                    mMain.movePage(MainActivity.PAGE_WIRELESS_NETWORK_SETTING, true);
                } else {
                    mMain.movePage(MainActivity.PAGE_WIRELESS_CONFIRM, true);
                }
            } else {
                // For types 5 and 6 the last band (6 or 52) leads to confirm. All other types,
                // including type 2 on band 5, confirm after the 5GHz page.
                if((mMain.g.item.router_type == 5) ||(mMain.g.item.router_type == 6)) {
                    if (mMain.currentBand == 6) {
                        mMain.g.item.bis6GHz_set_complete = true;
                        mMain.g.item.new_6GHz_SSID = ssid.getText().toString();
                        mMain.g.item.new_6GHz_KEY = bNoPassword ? null : key.getText().toString();
                        mMain.movePage(MainActivity.PAGE_WIRELESS_CONFIRM, true);
                    } else if (mMain.currentBand == 5) {
                        mMain.g.item.bis5GHz_set_complete = true;
                        mMain.g.item.new_5GHz_SSID = ssid.getText().toString();
                        mMain.g.item.new_5GHz_KEY = bNoPassword ? null : key.getText().toString();
                        // Type 6 continues to the 6GHz page (6), and type 5 continues to the
                        // second 5GHz page (52).
                        mMain.currentBand = mMain.g.item.router_type== 6? 6:52;
                        mMain.movePage(MainActivity.PAGE_WIRELESS_NETWORK_SETTING, true);
                    } else {
                        mMain.g.item.bis5GHz_set_complete_2 = true;
                        mMain.g.item.new_5GHz_SSID_2 = ssid.getText().toString();
                        mMain.g.item.new_5GHz_KEY_2 = bNoPassword ? null : key.getText().toString();

                        mMain.movePage(MainActivity.PAGE_WIRELESS_CONFIRM, true);
                    }
                }

                else {
                    mMain.g.item.bis5GHz_set_complete = true;
                    mMain.g.item.new_5GHz_SSID = ssid.getText().toString();
                    mMain.g.item.new_5GHz_KEY = bNoPassword ? null : key.getText().toString();

                    mMain.movePage(MainActivity.PAGE_WIRELESS_CONFIRM, true);
                }
            }
        }
        else {        // back
            // Back from the first band leaves the band pages for the network-info page, keeping
            // the entered values marked complete.
            if(mMain.currentBand == 2) {
                mMain.g.item.bis2GHz_set_complete = true;
                mMain.g.item.new_2GHz_SSID  = ssid.getText().toString();
                mMain.g.item.new_2GHz_KEY   = bNoPassword? null:key.getText().toString();

                mMain.movePage(MainActivity.PAGE_NETWORK_INFO, false);
            } else {
                // Type 2 steps from 5GHz back to 2.4GHz.
                if(mMain.g.item.router_type == 2) {
                    mMain.g.item.bis5GHz_set_complete = true;
                    mMain.g.item.new_5GHz_SSID = ssid.getText().toString();
                    mMain.g.item.new_5GHz_KEY = bNoPassword ? null : key.getText().toString();

                    mMain.currentBand = 2;
                    mMain.movePage(MainActivity.PAGE_WIRELESS_NETWORK_SETTING, false);
                }
                else if (mMain.g.item.router_type == 6) {
                    if (mMain.currentBand == 6) {
                        mMain.g.item.bis6GHz_set_complete = true;
                        mMain.g.item.new_6GHz_SSID = ssid.getText().toString();
                        mMain.g.item.new_6GHz_KEY = bNoPassword ? null : key.getText().toString();
                        mMain.currentBand = 5;
                        mMain.movePage(MainActivity.PAGE_WIRELESS_NETWORK_SETTING, false);
                    } else if (mMain.currentBand == 5) {
                        mMain.g.item.bis5GHz_set_complete = true;
                        mMain.g.item.new_5GHz_SSID = ssid.getText().toString();
                        mMain.g.item.new_5GHz_KEY = bNoPassword ? null : key.getText().toString();
                        mMain.currentBand = 2;
                        mMain.movePage(MainActivity.PAGE_WIRELESS_NETWORK_SETTING, false);
                    } else {
                        mMain.g.item.bis5GHz_set_complete_2 = true;
                        mMain.g.item.new_5GHz_SSID_2 = ssid.getText().toString();
                        mMain.g.item.new_5GHz_KEY_2 = bNoPassword ? null : key.getText().toString();
                        mMain.currentBand = 5;
                        mMain.movePage(MainActivity.PAGE_WIRELESS_NETWORK_SETTING, false);
                    }
                }
                else if (mMain.g.item.router_type == 5) {
                    if (mMain.currentBand == 6) {
                        mMain.g.item.bis6GHz_set_complete = true;
                        mMain.g.item.new_6GHz_SSID = ssid.getText().toString();
                        mMain.g.item.new_6GHz_KEY = bNoPassword ? null : key.getText().toString();

                        mMain.currentBand = 5;
                        mMain.movePage(MainActivity.PAGE_WIRELESS_NETWORK_SETTING, false);
                    } else if (mMain.currentBand == 5) {
                        mMain.g.item.bis5GHz_set_complete = true;
                        mMain.g.item.new_5GHz_SSID = ssid.getText().toString();
                        mMain.g.item.new_5GHz_KEY = bNoPassword ? null : key.getText().toString();

                        mMain.currentBand = 2;
                        mMain.movePage(MainActivity.PAGE_WIRELESS_NETWORK_SETTING, false);
                    } else {
                        mMain.g.item.bis5GHz_set_complete_2 = true;
                        mMain.g.item.new_5GHz_SSID_2 = ssid.getText().toString();
                        mMain.g.item.new_5GHz_KEY_2 = bNoPassword ? null : key.getText().toString();

                        mMain.currentBand = 5;
                        mMain.movePage(MainActivity.PAGE_WIRELESS_NETWORK_SETTING, false);
                    }
                }
                else {
                    mMain.g.item.bis5GHz_set_complete = true;
                    mMain.g.item.new_5GHz_SSID = ssid.getText().toString();
                    mMain.g.item.new_5GHz_KEY = bNoPassword ? null : key.getText().toString();
                    mMain.movePage(MainActivity.PAGE_NETWORK_INFO, false);
                }
            }
        }
    }

    @Override
    public void fireCommonUIButtonEvent(int checkState, int conf) {
        mMain.setTitle(title, titleDesc);
        mMain.setButtonStatus((mMain.currentBand != 2), true, false);
        mMain.showCommonUI(false, null,null,null, false);

    }
    @Override
    public void onClick(View v) {
        // Toggling disables the key field but keeps its text; that text is discarded on save
        // because a null key is stored while bNoPassword is true.
        if (v.getId() == R.id.check_layout) {
            bNoPassword = !bNoPassword;
            check_img.setImageResource(bNoPassword ? R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck);
            key.setEnabled(!bNoPassword);
        }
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
