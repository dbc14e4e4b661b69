/*
 * Shows the WAN cabling guide while a GuideAnimation thread cycles frames through animationUpdate
 * for as long as the view exists. Next always goes to the WAN port page. Going back to the
 * connection type page happens only when the item's isSetupSSID flag is set, which is also the
 * value passed as the first setButtonStatus flag.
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

public class ConnectionWanFragment extends PageFragment {
	private MainActivity mMain;
	
	private TextView message;
	private ImageView imageView;

	private GuideAnimation   aniThread;
	final Runnable animationUpdate = new Runnable() {
	    public void run() {
	    	if( isRemoving() == true )
	    		return;
	    	
	        if( aniThread.bStop ) 
	            return;

	        // Frame 0 comes from its resource id. Later frames use bitmaps held by the animation
	        // and are skipped when null or recycled, which keeps the last image on screen.
	        if( aniThread.currentFrame == 0)
        		imageView.setImageResource(AniFrame.wanconnIndex[0]);
        	else {
        		if( aniThread.frames[aniThread.currentFrame] != null && !aniThread.frames[aniThread.currentFrame].isRecycled())
        			imageView.setImageBitmap(aniThread.frames[aniThread.currentFrame]);
        	}	    }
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
		View v = inflater.inflate(R.layout.connection_wan_layout, container, false);
		imageView= v.findViewById(R.id.imageView);
		message= v.findViewById(R.id.message);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mMain.setTitle("ipTIME WAN 연결", "ipTIME 인터넷 회선 연결");
		mMain.setButtonStatus(mMain.g.item.isSetupSSID, true, false);
		
		message.setText("WAN 포트와 광랜(벽단자) 또는 모뎀을 케이블로 연결 후 '다음' 버튼을 클릭합니다.");
	}

	@Override
	public void fireButtonEvent(boolean isNext) {
	    if( isNext ) {
	    	mMain.movePage(MainActivity.PAGE_WAN_PORT, true);
	    } else {
	    	// Without isSetupSSID, a back press does nothing.
	    	if( mMain.g.item.isSetupSSID )
	    		mMain.movePage(MainActivity.PAGE_INTERNET_CONNECTION_TYPE, false);
	    }
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The null check keeps repeated resumes from starting a second animation thread.
		if (aniThread == null) {
			aniThread = new GuideAnimation(mMain, AniFrame.wanconnIndex, AniFrame.wanconnDur, 
	                animationUpdate);
			aniThread.start();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		if( aniThread != null) {
			// Setting bStop makes late animationUpdate posts return early, and the interrupt ends
			// any sleep the thread is in before the bitmap is released from the view.
			aniThread.bStop = true;
			aniThread.interrupt();
		}
		
		imageView.setImageBitmap(null);
	}
}
