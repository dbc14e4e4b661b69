/*
 * Shows the success page after internet setup and lets the user choose between continuing to
 * further setup or leaving the app. onActivityCreated fills the page from mMain.g. The title
 * follows auto or manual mode, the message follows the WAN type, and the account text follows
 * isSetupSSID. The WAN address block appears only for auto mode or manual static setup. Two
 * clickable layouts act as a radio pair that sets bWirelessSetting, which fireButtonEvent reads. A
 * GuideAnimation thread started in onResume repeatedly runs animationUpdate to paint frames, and
 * onDestroyView stops it.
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

public class InternetSettingSucFragment extends PageFragment implements View.OnClickListener {
	
	private MainActivity mMain;
	
	private ImageView imageView;
	private TextView message;
	
	private ImageView suc_img;
	private ImageView exit_img;
	private TextView suc_wireless_account;
	
	private LinearLayout check_suc_wireless;
	private LinearLayout exit_layout;
	
	private LinearLayout coninfo_layout;
	
	private TextView wan_ip;
	private TextView wan_mask;
	private TextView wan_gateway;
	
	private GuideAnimation aniThread;
	
	/**
	 * True means "next" continues to setup and false means it finishes the activity;
	 * onActivityCreated resets it to true each time the view is built.
	 */
	boolean bWirelessSetting = true;
	
	String title;
	String titleDesc;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// mMain is only assigned for an Activity context, and the cast assumes that activity is a
		// MainActivity.
		if (context instanceof Activity){
			mMain = (MainActivity) context;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.internet_setting_suc, container, false);
		
		imageView = v.findViewById(R.id.imageView);
		message = v.findViewById(R.id.message);
		
		suc_img = v.findViewById(R.id.suc_img);
		exit_img = v.findViewById(R.id.exit_img);
		suc_wireless_account = v.findViewById(R.id.suc_wireless_account);
		
		check_suc_wireless = v.findViewById(R.id.check_suc_wireless);
		exit_layout = v.findViewById(R.id.exit_layout);		
		check_suc_wireless.setOnClickListener(this);
		exit_layout.setOnClickListener(this);
		
		coninfo_layout = v.findViewById(R.id.coninfo_layout);
		
		wan_ip = v.findViewById(R.id.wan_ip);
		wan_mask = v.findViewById(R.id.wan_mask);
		wan_gateway = v.findViewById(R.id.wan_gateway);
			
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		bWirelessSetting = true;
		
		
		if (mMain.g.bInternetSettingAuto) {
    		title = "자동 인터넷 연결 설정";
    	} else {
    		title = "수동 인터넷 연결 설정";
    	}
		titleDesc = "인터넷 설정 성공";
		mMain.setTitle(title, titleDesc);
		mMain.setButtonStatus(false, true, false);
		
		// For any WAN type other than the three handled ones the buffer stays empty, so the
		// message is blank.
		StringBuffer sb = new StringBuffer("");
		switch (mMain.g.wan_type) {
			case MainActivity.WAN_TYPE_DYNAMIC: {
				sb.append("동적 IP 방식으로 인터넷 사용이 가능합니다.");
			}
			break;
			case MainActivity.WAN_TYPE_PPPOE: {
				sb.append("PPPoE(ADSL) 방식으로 인터넷 사용이 가능합니다.");
			}
			break;
			case MainActivity.WAN_TYPE_STATIC: {
				sb.append("고정 IP 방식으로 인터넷 사용이 가능합니다.");
			}
			break;
			default: break;
		}
		message.setText(sb.toString());
		
		if (mMain.g.item.isSetupSSID) {
    		suc_wireless_account.setText("관리자 계정 및 무선 네트워크 설정을 진행합니다."); 
    	} else {
    		suc_wireless_account.setText("무선 네트워크 설정 또는 변경을 진행합니다.");
    	}
		
		// Auto mode always shows the WAN block, and manual mode shows it only for static IP.
		// Manual dynamic or PPPoE hides it and returns early, leaving the WAN fields unset.
		if (mMain.g.bInternetSettingAuto) {
			coninfo_layout.setVisibility(View.VISIBLE);
		} else {
			if (mMain.g.wan_type == MainActivity.WAN_TYPE_STATIC) {
				coninfo_layout.setVisibility(View.VISIBLE);
			} else {
				coninfo_layout.setVisibility(View.GONE);
				return;
			}
		}
		
		//set the wan property
		wan_ip.setText((mMain.g.wan_ip != null) ? mMain.g.wan_ip : "");
		// A null field shows as an empty string, the same as for the IP line above.
		wan_mask.setText((mMain.g.wan_mask != null) ? mMain.g.wan_mask : "");		
		wan_gateway.setText((mMain.g.wan_gateway != null) ? mMain.g.wan_gateway : "");
	}

	@Override
	public void onClick(View v) {
		// Each case checks one image and unchecks the other, so exactly one choice looks selected
		// after any click.
		switch (v.getId()) {
			case R.id.check_suc_wireless: {
				suc_img.setImageResource(R.drawable.btn_bcheck_check);
				exit_img.setImageResource(R.drawable.btn_bcheck_uncheck);
				bWirelessSetting = true;
			} break;
			case R.id.exit_layout: {
				suc_img.setImageResource(R.drawable.btn_bcheck_uncheck);
				exit_img.setImageResource(R.drawable.btn_bcheck_check);
				bWirelessSetting = false;
			} break;
			default: break;
		}
	}
	
	@Override
	public void fireButtonEvent(boolean bNext) {
		// The back event (bNext false) does nothing on this page.
		if (bNext) {
			if (bWirelessSetting) {//go to admin & wireless set up page
				// When isSetupSSID is set, the admin account page comes before wireless setup;
				// otherwise the flow goes straight to the wireless page.
				if (mMain.g.item.isSetupSSID) {
					mMain.movePage(MainActivity.PAGE_SETTING_ACCOUNT, true);
		    	} else {
		    		mMain.movePage(MainActivity.PAGE_WIRELESS_NETWORK_SETTING, true);
		    	}	
			}
			else {
				mMain.finish();//exit
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The non-null check keeps repeated resumes from starting a second animation thread.
		if (aniThread == null) {	
			aniThread = new GuideAnimation(mMain, AniFrame.internetsucIndex, AniFrame.internetsucDur, animationUpdate);
			aniThread.start();
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		if (aniThread != null) {
			// bStop is set before the interrupt so that an animationUpdate already posted returns
			// without touching the view.
			aniThread.bStop = true;
			aniThread.interrupt();
		}
		// Clears the view's reference to the last frame bitmap.
		imageView.setImageBitmap(null);
	}
	
	final Runnable animationUpdate = new Runnable() {
        public void run() {
        	// Returns without drawing while the fragment is being removed or the thread has been
        	// stopped.
        	if (isRemoving()) return;
        	if (aniThread.bStop) return;        	
        	// Frame 0 is drawn from its resource id right away, and later frames come from the
        	// thread's bitmap array.
        	if (aniThread.currentFrame == 0) {
        		imageView.setImageResource(AniFrame.internetsucIndex[0]);//즉시 최초의 애니메이션을 갱신
        	} else {
        		// Null or recycled bitmaps are skipped so that a frame the thread has not loaded,
        		// or has released, is never drawn.
        		if (aniThread.frames[aniThread.currentFrame] != null && !aniThread.frames[aniThread.currentFrame].isRecycled())
        			imageView.setImageBitmap(aniThread.frames[aniThread.currentFrame]);
        	}
        }
    };

}
