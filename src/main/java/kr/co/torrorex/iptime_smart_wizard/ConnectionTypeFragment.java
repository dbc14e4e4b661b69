/*
 * Lets the user pick router (WAN) or AP/hub (LAN) mode with a radio group, then records the choice
 * in mMain.g.isRouterMode when next is pressed and moves to the matching page. The two pictures
 * act as extra tap targets for the radio buttons, and back returns to the network info page.
 */
package kr.co.torrorex.iptime_smart_wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

public class ConnectionTypeFragment extends PageFragment implements View.OnClickListener {
	private MainActivity mMain;
	/**
	 * Holds the wan_check and lan_check buttons; its checked id alone decides the mode.
	 */
	RadioGroup group;
	
	private ImageView router_img;
	private ImageView hub_img;
	private TextView message;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity){
			mMain = (MainActivity) context;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.connection_type_layout, container, false);
		message= v.findViewById(R.id.message);
		
		group = v.findViewById(R.id.check_group);
		
		router_img = v.findViewById(R.id.router_img);
		hub_img = v.findViewById(R.id.hub_img);
		
		router_img.setOnClickListener(this);
		hub_img.setOnClickListener(this);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mMain.setTitle("ipTIME 모드 선택", "무선으로 설치할 ipTIME 모드 선택");		
		mMain.setButtonStatus(true, true, false);
		
		message.setText("공유기에 연결할 인터넷을 선택하고 '다음' 버튼을 클릭합니다.");
	}

	@Override
	public void onClick(View v) {
		// Clicks on other views are ignored. Each image only checks its radio button and does not
		// navigate.
		switch (v.getId()) {
		case R.id.router_img:
			group.check(R.id.wan_check);
			break;

		case R.id.hub_img:
			group.check(R.id.lan_check);
			break;
		}
	}
	
	@Override
	public void fireButtonEvent(boolean isNext) {
	    if( isNext ) {
	    	// Router mode is true only when wan_check is checked. lan_check or no selection both
	    	// give false and lead to the LAN mode page.
	    	mMain.g.isRouterMode = ( group.getCheckedRadioButtonId() == R.id.wan_check );
	    	
	    	mMain.movePage(mMain.g.isRouterMode ? MainActivity.PAGE_INTERNET_WAN_MODE : MainActivity.PAGE_INTERNET_LAN_MODE, true);
	    } else {
	    	mMain.movePage(MainActivity.PAGE_NETWORK_INFO, false);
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
