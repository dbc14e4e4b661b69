/*
 * Shows the wizard page that reports whether the router reached the internet, using the shared
 * state in mMain.g to pick a success or failure layout, title and message. For router types 1 to 6
 * it offers two choices drawn as a pair of check images. onClick records the choice in
 * bDefaultOptionSelected, and fireButtonEvent turns it into the next page or closes the activity.
 * Alongside this, onResume starts a GuideAnimation thread that posts animationUpdate through the
 * activity handler to draw each frame, and onDestroyView stops that thread.
 */
package kr.co.torrorex.iptime_smart_wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InternetConnectionResult extends PageFragment implements View.OnClickListener {
    private ImageView imageView;
    private GuideAnimation aniThread;
    private TextView message;
    private LinearLayout fail_layout;
    private TextView fail_msg1;
    private TextView fail_msg2;
    private TextView next_guide;
    private LinearLayout check_layout;
    private ImageView check;
    private LinearLayout success_layout;
    private LinearLayout check_setting_layout;
    private ImageView check_internet;
    private LinearLayout check_suc_wireless;
    private ImageView exit_img;
    private LinearLayout exit_layout;
    private ImageView suc_img;
    private TextView account_wireless;
    private TextView suc_wireless_account;
    private MainActivity mMain;

    String title;
    String titleDesc;
    /**
     * What true means depends on the result. On success, true continues with setup and false
     * exits. On failure, true redoes the internet setup and false goes on to account or wireless
     * setup.
     */
    boolean bDefaultOptionSelected = true;

    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mMain = (MainActivity) context;
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.internet_connection_result, container, false);
        imageView = v.findViewById(R.id.imageView);
        message = v.findViewById(R.id.message);
        fail_layout = v.findViewById(R.id.fail_layout);
        fail_msg1 = v.findViewById(R.id.fail_msg1);
        fail_msg2 = v.findViewById(R.id.fail_msg2);
        next_guide = v.findViewById(R.id.next_guide);
        check_layout = v.findViewById(R.id.check_layout);
        check_layout.setOnClickListener(this);
        check = v.findViewById(R.id.check);
        next_guide = v.findViewById(R.id.next_guide);

        success_layout = v.findViewById(R.id.success_layout);
        check_setting_layout = v.findViewById(R.id.check_setting_layout);
        check_internet = v.findViewById(R.id.check_internet);
        check_setting_layout.setOnClickListener(this);
        check_suc_wireless = v.findViewById(R.id.check_suc_wireless);

        exit_layout = v.findViewById(R.id.exit_layout);
        check_suc_wireless.setOnClickListener(this);
        exit_layout.setOnClickListener(this);
        suc_img = v.findViewById(R.id.suc_img);
        exit_img = v.findViewById(R.id.exit_img);
        account_wireless = v.findViewById(R.id.account_wireless);
        suc_wireless_account = v.findViewById(R.id.suc_wireless_account);

        return v;
    }

    public void onClick(View v) {
        // Each pair of rows works like two radio buttons: picking one checks its image and
        // unchecks the other. For example, tapping check_layout after a failed connection sets the
        // flag to false, so fireButtonEvent skips the WAN mode page.
        switch (v.getId()) {
            case R.id.check_layout:
                check.setImageResource(R.drawable.btn_bcheck_check);
                check_internet.setImageResource(R.drawable.btn_bcheck_uncheck);
                bDefaultOptionSelected = false;
                break;
            case R.id.check_setting_layout:
                check.setImageResource(R.drawable.btn_bcheck_uncheck);
                check_internet.setImageResource(R.drawable.btn_bcheck_check);
                bDefaultOptionSelected = true;
                break;
            case R.id.check_suc_wireless:
                suc_img.setImageResource(R.drawable.btn_bcheck_check);
                exit_img.setImageResource(R.drawable.btn_bcheck_uncheck);
                bDefaultOptionSelected = true;
                break;
            case R.id.exit_layout:
                suc_img.setImageResource(R.drawable.btn_bcheck_uncheck);
                exit_img.setImageResource(R.drawable.btn_bcheck_check);
                bDefaultOptionSelected = false;
                break;
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mMain.g is read only here, when the activity is created, so later changes to it do not
        // redraw this page.
        if (mMain.g.bInternetConnectionOK) {
            title = "인터넷 연결 성공";
            titleDesc = "ipTIME을 이용하여 인터넷 연결이 가능함";
            fail_layout.setVisibility(View.GONE);
            bDefaultOptionSelected = true;
            message.setText("ipTIME을 통한 인터넷 사용이 가능합니다.");
            // Only router types 1 to 6 get the continue-or-exit choice. For other types the
            // success rows are hidden and all three button flags are false.
            if (mMain.g.item.router_type >= 1 && mMain.g.item.router_type <= 6) {
                message.append("\n아래의 항목을 선택 후 '다음' 버튼을 클릭합니다.");
                if (mMain.g.item.isSetupSSID)
                    suc_wireless_account.setText("관리자 계정 및 무선 네트워크 설정을 진행합니다.");
                else
                    suc_wireless_account.setText("무선 네트워크 설정 또는 변경을 진행합니다.");
                success_layout.setVisibility(View.VISIBLE);
                mMain.setButtonStatus(false, true, false);
            } else {
                success_layout.setVisibility(View.GONE);
                message.append("\n도우미 종료' 버튼을 클릭하여 도우미를 종료합니다.");
                mMain.setButtonStatus(false, false, false);
            }
            mMain.setTitle(title, titleDesc);
        } else {
            bDefaultOptionSelected = true;

            // 인터넷 연결 실패 시 인터넷 연결 재설정 항목을 기본 선택
            check_internet.setImageResource(R.drawable.btn_bcheck_check);
            // The failure guide replaces the success rows, and the check image set just above
            // matches bDefaultOptionSelected being true.
            fail_layout.setVisibility(View.VISIBLE);
            success_layout.setVisibility(View.GONE);

            // An unknown WAN type gets a plain failure title. Otherwise the title follows
            // bInternetSettingAuto: automatic or manual setup.
            if (mMain.g.wan_type == MainActivity.WAN_TYPE_INITIAL) {
                title = "인터넷 연결 실패";
            } else {
                title = (mMain.g.bInternetSettingAuto == true) ? "자동 인터넷 연결 설정" : "수동 인터넷 연결 설정";

            }
            // For auto-detected dynamic IP and PPPoE, the message says the type was found but the
            // connection failed. A type outside these four cases leaves message and titleDesc as
            // they were, so titleDesc may still be null when it reaches setTitle.
            switch (mMain.g.wan_type) {
                case MainActivity.WAN_TYPE_DYNAMIC: // 동적 IP
                    message.setText((mMain.g.bInternetSettingAuto == true) ? "동적 IP 방식이 검색 되었으나 인터넷 연결에 실패 하였습니다." : "동적 IP 방식으로 인터넷 연결에 실패 하였습니다.");
                    titleDesc = "동적 IP 방식 인터넷 연결 오류";
                    break;
                case MainActivity.WAN_TYPE_PPPOE: // PPPoE
                    message.setText((mMain.g.bInternetSettingAuto == true) ? "PPPoE(ADSL) 방식이 검색 되었으나 인터넷 연결에 실패 하였습니다." : "PPPoE(ADSL) 방식으로 인터넷 연결에 실패 하였습니다.");
                    titleDesc = "PPPoE(ADSL) 방식 인터넷 연결 오류";
                    break;
                case MainActivity.WAN_TYPE_STATIC: // 고정 IP
                    message.setText("고정 IP 방식으로 인터넷 연결에 실패 하였습니다.");
                    titleDesc = "고정 IP 방식 인터넷 연결 오류";
                    break;
                case MainActivity.WAN_TYPE_INITIAL: // 연결 방식을 알 수 없음
                    message.setText("현재 ipTIME의 설정상태로 인터넷 연결이 되지 않습니다.");
                    titleDesc = "ipTIME을 이용하여 인터넷을 사용할 수 없음";
                    break;
                default:
                    break;
            }
            // 인터넷 연결이 실패하였을 때 추가로 출력할 문장
            message.append("\n인터넷 정상 연결을 위해 아래 2가지 사항을 확인합니다.");
            fail_msg1.setText("ipTIME의 WAN포트와 인터넷 모뎀 또는 광랜 단자의 연결 상태를 확인합니다.");
            fail_msg2.setText("인터넷 모뎀이 있는 경우, 전원을 껐다 켠 뒤 모뎀 LED의 정상 동작을 확인합니다.");
            // For other router types both choice rows are hidden, the flag stays true, and Next
            // leads to the WAN mode page.
            if (mMain.g.item.router_type >= 1 && mMain.g.item.router_type <= 6) {
                next_guide.setText("아래의 항목을 선택 후 '다음' 버튼을 클릭합니다.");
                if (mMain.g.item.isSetupSSID)
                    account_wireless.setText("인터넷 연결과 관계 없이 관리자 계정 및 무선 네트워크 설정을 진행합니다.");
                else
                    account_wireless.setText("인터넷 연결과 관계 없이 무선 네트워크를 설정합니다.");
                check_layout.setVisibility(View.VISIBLE);
                check_setting_layout.setVisibility(View.VISIBLE);
            } else {
                next_guide.setText("'다음' 버튼을 클릭하여 인터넷 연결을 재설정 합니다.");
                check_layout.setVisibility(View.GONE);
                check_setting_layout.setVisibility(View.GONE);
            }
            mMain.setTitle(title, titleDesc);
            mMain.setButtonStatus(false, true, false);
        }
    }

    /**
     * Only forward presses act. When connected, true goes to the account page if isSetupSSID and
     * to wireless settings otherwise, and false closes the activity. When the connection failed,
     * true goes to the WAN mode page and false goes to the account or wireless page in the same
     * way.
     */
    public void fireButtonEvent(boolean isForward) {
        if (isForward) {
            if (mMain.g.bInternetConnectionOK) {
                if (bDefaultOptionSelected) {
                    if (mMain.g.item.isSetupSSID)
                        mMain.movePage(MainActivity.PAGE_SETTING_ACCOUNT, true);
                    else
                        mMain.movePage(MainActivity.PAGE_WIRELESS_NETWORK_SETTING, true);
                } else {
                    mMain.finish();
                }
            } else {
                if (bDefaultOptionSelected) {
                    mMain.movePage(MainActivity.PAGE_INTERNET_WAN_MODE, true);
                } else {
                    if (mMain.g.item.isSetupSSID)
                        mMain.movePage(MainActivity.PAGE_SETTING_ACCOUNT, true);
                    else
                        mMain.movePage(MainActivity.PAGE_WIRELESS_NETWORK_SETTING, true);
                }
            }
        }
    }

    /**
     * GuideAnimation posts this through mMain.mHandler after each frame step. It returns early
     * once the fragment is being removed or the thread is stopping, because the thread recycles
     * its bitmaps when it ends.
     */
    final Runnable animationUpdate = new Runnable() {

        public void run() {
            if (isRemoving() == true) {
                return;
            }

            if (aniThread.bStop == true) {
                return;
            }
            // The thread wraps to frame 0 without decoding it, so this frame is set from the first
            // resource id of the matching list.
            if (aniThread.currentFrame == 0) {
                imageView.setImageResource((mMain.g.bInternetConnectionOK == true) ? AniFrame.internetsucIndex[0] : AniFrame.internetfailIndex[0]);
            } else {
                // A frame may be null, either because decodeResource returned null or because the
                // thread released it, or it may already be recycled by the stopping thread. In
                // either case the current image is kept, since drawing a recycled bitmap throws.
                if (aniThread.frames[aniThread.currentFrame] == null) {
                    return;
                }
                if (aniThread.frames[aniThread.currentFrame].isRecycled() == true) {
                    return;
                }
                imageView.setImageBitmap(aniThread.frames[aniThread.currentFrame]);
            }
        }
    };

    public void onResume() {
        super.onResume();
        // A thread is created only when none exists, so resuming again does not start a second
        // one. The frame and duration lists follow the connection result, as the frame-0 image
        // does.
        if (aniThread == null) {
            aniThread = new GuideAnimation(mMain, (mMain.g.bInternetConnectionOK == true) ? AniFrame.internetsucIndex : AniFrame.internetfailIndex, (mMain.g.bInternetConnectionOK == true) ? AniFrame.internetsucDur : AniFrame.internetfailDur, animationUpdate);
            aniThread.start();
        }
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Both steps are needed. interrupt cuts the sleep short, but the thread swallows the
        // exception and the interrupt flag is cleared, so bStop is what its loop sees. The thread
        // then removes pending posts and recycles the bitmaps, and clearing the image view keeps
        // it from showing a bitmap about to be recycled.
        if (aniThread != null) {
            aniThread.bStop = true;
            aniThread.interrupt();
        }
        imageView.setImageBitmap(null);
    }
}
