/*
 * Guides the user to cable this router's LAN port to another router for AP/hub mode, then checks
 * that layout in the background. A GuideAnimation thread cycles the guide frames through
 * animationUpdate while the view exists. Pressing next with Wi-Fi connected shows a waiting screen
 * and starts ActionThread. ActionThread stores a status code in connectionResult and posts showUI
 * to the activity's handler. showUI then opens the DHCP result page, asks for a captcha refresh,
 * or shows the error screen.
 */
package kr.co.torrorex.iptime_smart_wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class ConnectionLanFragment extends PageFragment {
	private MainActivity mMain;
	
	private TextView message;
	private ImageView imageView;


	/**
	 * This is the status code of the last check. ActionThread writes it and showUI reads it; -1
	 * means no result yet.
	 */
	private int connectionResult = -1;
	private String title;
	private String titleDesc;

	private GuideAnimation   aniThread;
	final Runnable animationUpdate = new Runnable() {
	    public void run() {
	    	if( isRemoving() == true )
	    		return;
	    	
	        if( aniThread.bStop ) 
	            return;

        	// Frame 0 is drawn from its resource id. Later frames use bitmaps held by the
        	// animation, and a null or recycled bitmap leaves the previous image showing.
        	if( aniThread.currentFrame == 0)
        		imageView.setImageResource(AniFrame.lanconnIndex[0]);
        	else {
        		if( aniThread.frames[aniThread.currentFrame] != null && !aniThread.frames[aniThread.currentFrame].isRecycled())
        			imageView.setImageBitmap(aniThread.frames[aniThread.currentFrame]);
        	}
	    }
	};
	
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
		View v = inflater.inflate(R.layout.connection_lan_layout, container, false);
		imageView= v.findViewById(R.id.imageView);
		message= v.findViewById(R.id.message);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		title = "ipTIME AP/허브 모드 설정";
		titleDesc= "AP/허브 모드 랜선 연결";
		mMain.setTitle(title, titleDesc);		
		mMain.setButtonStatus(true, true, false);
		
		message.setText("다른 공유기의 랜포트와 설치할 공유기의 랜포트를 케이블로 연결한 후 '다음' 버튼을 클릭합니다.");
	}

	@Override
	public void fireButtonEvent(boolean isNext) {
	    if( isNext ) {
	    	if( mMain.checkWiFIConnection() == false )
	        	return;
	  
	    	prepareCheckNetwork();
	    } else {
	    	mMain.movePage(MainActivity.PAGE_INTERNET_CONNECTION_TYPE, false);
	    }
	}

	@Override
	public void fireCommonUIButtonEvent(int checkState, int conf) {
		mMain.setTitle(title, titleDesc);
        mMain.setButtonStatus(true, true, false);
        
        mMain.showCommonUI(false, null, null, null, false);
    }

	private void prepareCheckNetwork() {
        mMain.setTitle("네트워크 구성 확인", "AP/허브 모드 네트워크 구성 확인");
        mMain.setButtonStatus(false, false, false);
        mMain.showCommonUI(true, "AP/허브 모드 연결을 위한 네트워크 구성을 확인 중입니다.", AniFrame.waitingIndex, AniFrame.waitingDur, false);

        // Reset before each check so the value reflects only this run.
        connectionResult = -1;
        actionThread = new ActionThread();
        actionThread.start();
	}
	
	class ActionThread extends Thread {
		public void run() {
			long startTime = System.currentTimeMillis();

			// The dhcpd search runs only when the apcp search returned 200, so any other first
			// code is what showUI sees.
			connectionResult = WiFiManager.apcpSearch(mMain);
			if( connectionResult == 200) {
				connectionResult = WiFiManager.dhcpdSearch(mMain);
			}
				
			// 1초가 넘지 않았다면, 최소 1초는 보여준다.
			if( System.currentTimeMillis()-startTime <= 1000 ) { 
				try {Thread.sleep(1500);} catch (Exception e) {}
			}
			
			// UI work is posted to the handler because this code runs off the main thread.
			mMain.mHandler.post(showUI);
		}
	}	
	
	private ActionThread actionThread;

	final Runnable showUI =new Runnable() {
		public void run() {
	        mMain.setTitle(title, titleDesc);
			mMain.setButtonStatus(true, true, false);
			mMain.showCommonUI(false, null, null, null, false);
			
			switch( connectionResult )
			{
				case 200:
					mMain.movePage(MainActivity.PAGE_DHCP_SEARCH_RESULT, true);
					break;		
					
				default:
					// A 502 with login type 3 or 4 asks for a new captcha instead of the generic
					// error.
					if( connectionResult == 502 && (mMain.g.loginType == 3 || mMain.g.loginType == 4))
						mMain.showCaptchaRefresh();
					else
					{
						// When checkWiFIConnection returns false, the error screen is skipped.
						if( mMain.checkWiFIConnection() == false )
				        	return;
						
					    mMain.setTitle(mMain.getString(R.string.common_err_title), mMain.getString(R.string.common_err_sub_title));
				        mMain.setButtonStatus(false, true, false);
						mMain.showCommonUI(true, mMain.getString(R.string.common_err_desc), AniFrame.failIndex, AniFrame.failDur, false);
					}
						
					break;		
			}
		}
	};
	

	@Override
	public void onResume() {
		super.onResume();
		
		// The null check keeps repeated resumes from starting a second animation thread.
		if (aniThread == null) {
			aniThread = new GuideAnimation(mMain, AniFrame.lanconnIndex, AniFrame.lanconnDur, 
	                animationUpdate);
			aniThread.start();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		if( aniThread != null) {
			// Setting bStop makes late animationUpdate posts return early. The interrupt ends any
			// sleep or wait the thread is in before the view's bitmap is cleared.
			aniThread.bStop = true;
			aniThread.interrupt();
		}
		
		imageView.setImageBitmap(null);
	}
}
