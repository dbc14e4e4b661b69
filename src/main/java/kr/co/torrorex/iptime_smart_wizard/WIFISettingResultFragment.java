/*
 * Shows the final page of the wireless setup: it reads router_type and the new SSID and key values
 * from mMain.g.item, shows the matching band panels, sets the activity title and calls
 * setButtonStatus with all three flags false. onAttach must run first to capture mMain.
 * onCreateView binds the views and onActivityCreated fills them. onResume starts a GuideAnimation
 * thread once, whose animationUpdate runnable pushes frames into imageView, and onDestroyView
 * stops that thread and clears the image.
 */
package kr.co.torrorex.iptime_smart_wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WIFISettingResultFragment extends PageFragment
{
	/**
	 * Set in onAttach only when the context is an Activity, and the cast assumes that Activity is
	 * a MainActivity; every later callback dereferences it.
	 */
	private MainActivity mMain;

	private ImageView imageView;
	private TextView message;
	/**
	 * wireless_5ghz_layout_2 holds the third band: the second 5GHz radio for router_type 5, or the
	 * 6GHz network for router_type 6.
	 */
	private LinearLayout wireless_2ghz_layout, wireless_5ghz_layout,
			wireless_5ghz_layout_2;

	private TextView key, ssid;
	private TextView key_5, ssid_5;
	private TextView key_5_2, ssid_5_2;
	private TextView TITLE_5GHZ, TITLE_5GHZ_2;

	/**
	 * Created at most once per fragment instance in onResume; it stays non-null after
	 * onDestroyView, so a later onResume does not start a second thread.
	 */
	private GuideAnimation aniThread;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		if (context instanceof Activity)
			mMain = (MainActivity) context;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.wifi_setting_result, container, false);
        imageView = v.findViewById(R.id.imageView);
        message = v.findViewById(R.id.message);

        wireless_2ghz_layout =v.findViewById(R.id.wireless_2ghz_layout);
        wireless_5ghz_layout = v.findViewById(R.id.wireless_5ghz_layout);
        wireless_5ghz_layout_2 = v.findViewById(R.id.wireless_5ghz_layout_2);

        ssid = v.findViewById(R.id.ssid);
        key = v.findViewById(R.id.key);

        ssid_5 = v.findViewById(R.id.ssid_5);
        key_5 = v.findViewById(R.id.key_5);

        ssid_5_2 = v.findViewById(R.id.ssid_5_2);
        key_5_2 = v.findViewById(R.id.key_5_2);

        TITLE_5GHZ = v.findViewById(R.id.TITLE_5GHZ);
        TITLE_5GHZ_2 = v.findViewById(R.id.TITLE_5GHZ_2);

        return v;
    }

	String title, titleDesc;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);

		// router_type picks the visible panels: 1 is 2.4GHz only, 2 is 2.4 and 5GHz, 3 is 5GHz
		// only, 5 is 2.4GHz plus two 5GHz radios, 6 is 2.4, 5 and 6GHz. Any other value leaves
		// title null and the panels as the layout inflated them.
		switch (mMain.g.item.router_type) {
			case 6:

				title = "2.4/5GHz/6GHz 설정 완료";
				wireless_2ghz_layout.setVisibility(View.VISIBLE);
				wireless_5ghz_layout.setVisibility(View.VISIBLE);
				wireless_5ghz_layout_2.setVisibility(View.VISIBLE);

				break;
			case 5:
				title = "2.4/5GHz(1)/5GHz(2) 설정 완료";
				wireless_2ghz_layout.setVisibility(View.VISIBLE);
				wireless_5ghz_layout.setVisibility(View.VISIBLE);
				wireless_5ghz_layout_2.setVisibility(View.VISIBLE);

				break;
			case 2:
				title = "2.4/5GHz 무선 네트워크 설정 완료";
				wireless_2ghz_layout.setVisibility(View.VISIBLE);
				wireless_5ghz_layout.setVisibility(View.VISIBLE);
				wireless_5ghz_layout_2.setVisibility(View.GONE);

				break;
			case 1:
				title = "2.4GHz 무선 네트워크 설정 완료";
				wireless_2ghz_layout.setVisibility(View.VISIBLE);
				wireless_5ghz_layout.setVisibility(View.GONE);
				wireless_5ghz_layout_2.setVisibility(View.GONE);

				break;
			case 3:
				title = "5GHz 무선 네트워크 설정 완료";
				wireless_2ghz_layout.setVisibility(View.GONE);
				wireless_5ghz_layout.setVisibility(View.VISIBLE);
				wireless_5ghz_layout_2.setVisibility(View.GONE);

				break;

		}



		titleDesc = "네트워크 이름 및 암호 설정 완료";
		mMain.setTitle(title,titleDesc);
		mMain.setButtonStatus(false, false, false);


		// From Android 10 (Q) on, the message tells the user to join the new network from the
		// system WiFi menu; older versions are only told to press the close button.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			message.setText("네트워크 이름 및 암호가 ipTIME에 적용되었습니다.\n'도우미 종료' 후 시스템 WiFi 메뉴에서 설정된 무선 네트워크로 접속하시기 바랍니다.");
		else
    		message.setText("네트워크 이름 및 암호가 ipTIME에 적용되었습니다.\n'도우미 종료' 버튼을 클릭하여 프로그램을 종료합니다.");

		// Clearing isSetupSSID means later info.cgi queries, such as the WAN port check, no longer
		// append iptime_setup=1.
		if (mMain.g.item.isSetupSSID)
			mMain.g.item.isSetupSSID = false;


		// Fills the panels shown above, and a null key is displayed as "암호 없음". For type 6 the
		// second 5GHz panel is reused for the 6GHz network and retitled through TITLE_5GHZ_2. Type
		// 3 writes only the 5GHz panel because the 2.4GHz one is hidden.
		switch (mMain.g.item.router_type) {
		case 2:
			ssid.setText(mMain.g.item.new_2GHz_SSID);
			key.setText(mMain.g.item.new_2GHz_KEY != null ? mMain.g.item.new_2GHz_KEY : "암호 없음");
            TITLE_5GHZ.setText("5GHz 무선 네트워크");
			ssid_5.setText(mMain.g.item.new_5GHz_SSID);
			key_5.setText(mMain.g.item.new_5GHz_KEY != null ? mMain.g.item.new_5GHz_KEY : "암호 없음");
			break;

		case 5:
			ssid.setText(mMain.g.item.new_2GHz_SSID);
			key.setText(mMain.g.item.new_2GHz_KEY != null ? mMain.g.item.new_2GHz_KEY : "암호 없음");
            TITLE_5GHZ.setText("5GHz(1) 무선 네트워크");
			ssid_5.setText(mMain.g.item.new_5GHz_SSID);
			key_5.setText(mMain.g.item.new_5GHz_KEY != null ? mMain.g.item.new_5GHz_KEY : "암호 없음");
            ssid_5_2.setText(mMain.g.item.new_5GHz_SSID_2);
            key_5_2.setText(mMain.g.item.new_5GHz_KEY_2 != null ? mMain.g.item.new_5GHz_KEY_2 : "암호 없음");

			break;

		case 6:
			ssid.setText(mMain.g.item.new_2GHz_SSID);
			key.setText(mMain.g.item.new_2GHz_KEY != null ? mMain.g.item.new_2GHz_KEY : "암호 없음");
			TITLE_5GHZ.setText("5GHz 무선 네트워크");
			TITLE_5GHZ_2.setText("6GHz 무선 네트워크");
			ssid_5.setText(mMain.g.item.new_5GHz_SSID);
			key_5.setText(mMain.g.item.new_5GHz_KEY != null ? mMain.g.item.new_5GHz_KEY : "암호 없음");
			ssid_5_2.setText(mMain.g.item.new_6GHz_SSID);
			key_5_2.setText(mMain.g.item.new_6GHz_KEY != null ? mMain.g.item.new_6GHz_KEY : "암호 없음");
			break;
		case 1:
			ssid.setText(mMain.g.item.new_2GHz_SSID);
			key.setText(mMain.g.item.new_2GHz_KEY != null ? mMain.g.item.new_2GHz_KEY : "암호 없음");
			break;
		case 3:
            TITLE_5GHZ.setText("5GHz 무선 네트워크");
			ssid_5.setText(mMain.g.item.new_5GHz_SSID);
			key_5.setText(mMain.g.item.new_5GHz_KEY != null ? mMain.g.item.new_5GHz_KEY : "암호 없음");
			break;
		default:
			break;
		}
		
	}

	@Override
    public void onResume() {
        super.onResume();

		if (aniThread == null) {
			aniThread = new GuideAnimation(mMain, AniFrame.wifisuccessIndex, AniFrame.wifisuccesshDur, animationUpdate);
			aniThread.start();
		}
    }
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// bStop is set before the interrupt, so an animationUpdate already queued on the handler
		// sees it and returns without touching the view.
		if (aniThread != null) {
		    aniThread.bStop = true;
		    aniThread.interrupt();
		}

		// Drops the last frame bitmap from the ImageView so the view no longer refers to it.
		imageView.setImageBitmap(null);
	}

	@Override
	public void fireButtonEvent(boolean isNext)
	{
	}

    /**
     * Handed to GuideAnimation and run once per frame. Frame 0 is loaded from its drawable
     * resource and later frames come from aniThread.frames. A null or recycled bitmap is skipped,
     * so a frame that is already released is never drawn.
     */
    final Runnable animationUpdate = new Runnable() {
	@Override
	public void run() {
		if (isRemoving() || aniThread.bStop)
			return;

		if (aniThread.currentFrame == 0)
			imageView.setImageResource(AniFrame.wifisuccessIndex[0]);
		else {
			if (aniThread.frames[aniThread.currentFrame] == null || aniThread.frames[aniThread.currentFrame].isRecycled())
				return;

			imageView.setImageBitmap(aniThread.frames[aniThread.currentFrame]);
		}
		}
	};
}
