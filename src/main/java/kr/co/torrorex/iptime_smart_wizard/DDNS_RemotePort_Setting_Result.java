/*
 * Shows the DDNS completion summary page of the setup wizard. onAttach keeps the host activity,
 * and onActivityCreated then uses it to set the title and buttons and fill the DDNS address and
 * email from mMain.g. The remote port row appears only when a port value exists. Pressing the
 * right button moves on to the wireless network settings page.
 */
package kr.co.torrorex.iptime_smart_wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DDNS_RemotePort_Setting_Result extends PageFragment {
	MainActivity mMain;

	LinearLayout remote_port_result_layout;

	TextView message, ddns_addr, ddns_email, remote_port_view, next_instruction;

	String title, titleDesc;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// mMain is assigned only when the context is an Activity, and it is cast to MainActivity,
		// so onActivityCreated depends on the host being a MainActivity.
		if(context instanceof Activity)
			mMain = (MainActivity)context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ddns_remortport_result_layout, container, false);
		message = v.findViewById(R.id.message);
		ddns_addr = v.findViewById(R.id.ddns_addr);
		ddns_email = v.findViewById(R.id.ddns_email);
		next_instruction = v.findViewById(R.id.next_instruction);
		remote_port_result_layout = v.findViewById(R.id.remote_port_result_layout);
		remote_port_view = v.findViewById(R.id.remote_port_view);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		title = "DDNS 설정";
		titleDesc = "DDNS 설정 확인";
		mMain.setTitle(title, titleDesc);
		mMain.setButtonStatus(false, true, false);
		message.setText("DDNS 설정이 완료 되었습니다.");
		ddns_addr.setText(mMain.g.ddns_address);
		ddns_email.setText(mMain.g.ddns_email);
		// A null remote_port hides the whole row with GONE, so it takes no layout space, while any
		// non-null string, even an empty one, shows the row.
		if (mMain.g.remote_port != null) {
			remote_port_result_layout.setVisibility(View.VISIBLE);
			remote_port_view.setText(mMain.g.remote_port);

		} else {
			remote_port_result_layout.setVisibility(View.GONE);
		}
		next_instruction.setText("설정된 DDNS 주소로 공유기에 접속할 수 있습니다.\n" +
				"ipTIME Mobile Manager 앱을 설치하시면 더욱 편리하게 공유기를 관리 하실 수 있습니다.\n\n" +
				"'다음' 버튼을 클릭하여 무선 네트워크를 설정합니다.");
	}

	@Override
	public void fireButtonEvent(boolean bRight) {
		// Only the right button does anything here; a left press is ignored.
		if (bRight) {
			mMain.movePage(MainActivity.PAGE_WIRELESS_NETWORK_SETTING, true);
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
