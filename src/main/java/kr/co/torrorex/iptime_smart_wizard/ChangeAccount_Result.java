/*
 * Wizard page that reports the administrator account just set and picks the next step from the
 * g.item.isSetupSSID, g.bInternetConnectionOK and g.isRouterMode flags on the host MainActivity.
 * onAttach must store mMain and onCreateView must bind the TextViews before onActivityCreated
 * fills them. fireButtonEvent uses the same three-way branch to choose its target. Where SSID
 * setup is not flagged, it starts ActionThread, which runs queryDNS off the UI thread and posts
 * showUI, which moves to the internet connection result page.
 */
package kr.co.torrorex.iptime_smart_wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the changed administrator account and the next step of the wizard.
 */
public class ChangeAccount_Result extends PageFragment implements View.OnClickListener {
	/**
	 * Set only in onAttach. The cast throws ClassCastException if the host Activity is not a
	 * MainActivity, and later methods use it without a null check.
	 */
	MainActivity mMain;
	TextView message;
	TextView changed_id;
	TextView changed_pw;
	ActionThread actionThread;
	private int connectionResult = -1;
	TextView next_instruction;
	/**
	 * title and titleDesc are kept in fields so that showUI can restore this page's header after
	 * the connection check has replaced it.
	 */
	String title;
	String titleDesc;
	/*
	 * Attach activity
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			mMain = (MainActivity) context;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.change_account_result,
				container, false);
		message = rootView.findViewById(R.id.message);
		changed_id = rootView.findViewById(R.id.changed_id);
		changed_pw = rootView.findViewById(R.id.changed_pw);
		next_instruction = rootView.findViewById(R.id.next_instruction);
		return rootView;
	}

	/*
	 * Called when activity created
	 * Setup message and next instruction
	 * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		title = "\uad00\ub9ac\uc790 \uacc4\uc815";
		titleDesc = "\uc124\uc815\ub41c \uad00\ub9ac\uc790 \uacc4\uc815 \ud655\uc778";
		mMain.setTitle(title, titleDesc);
		// showUI sets these same three flags again after the background check.
		mMain.setButtonStatus(false, true, false);
		message.setText("\uad00\ub9ac\uc790 \uacc4\uc815 \uc124\uc815\uc774 \uc644\ub8cc \ub418\uc5c8\uc2b5\ub2c8\ub2e4.");
		// The id and password are read from the activity's shared state rather than from this
		// fragment's arguments.
		changed_id.setText(mMain.g.usrid);
		changed_pw.setText(mMain.g.usrpw);
		/** if SSID setup is needed **/
		if (mMain.g.item.isSetupSSID){
			// This is the same condition that fireButtonEvent tests, so the instruction shown
			// matches the page that forward will open.
			if (mMain.g.bInternetConnectionOK && mMain.g.isRouterMode) 
				next_instruction.setText("\uc0c8\ub85c \uc124\uc815\ub41c \uacc4\uc815\uacfc \uc554\ud638\ub294 \uacf5\uc720\uae30 \ub85c\uadf8\uc778\uc2dc \ud544\uc694\ud558\ubbc0\ub85c \ubc18\ub4dc\uc2dc \ud655\uc778 \ud558\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4.\n'\ub2e4\uc74c' \ubc84\ud2bc\uc744 \ud074\ub9ad\ud558\uc5ec \uacc4\uc18d \uc9c4\ud589\ud569\ub2c8\ub2e4.");
			else
				next_instruction.setText("\uc0c8\ub85c \uc124\uc815\ub41c \uacc4\uc815\uacfc \uc554\ud638\ub294 \uacf5\uc720\uae30 \ub85c\uadf8\uc778\uc2dc \ud544\uc694\ud558\ubbc0\ub85c \ubc18\ub4dc\uc2dc \ud655\uc778 \ud558\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4.\n'\ub2e4\uc74c' \ubc84\ud2bc\uc744 \ud074\ub9ad\ud558\uc5ec \ubb34\uc120 \ub124\ud2b8\uc6cc\ud06c\ub97c \uc124\uc815\ud569\ub2c8\ub2e4.");
		}
		else
			next_instruction.setText("\uc0c8\ub85c \uc124\uc815\ub41c \uacc4\uc815\uacfc \uc554\ud638\ub294 \uacf5\uc720\uae30 \ub85c\uadf8\uc778\uc2dc \ud544\uc694\ud558\ubbc0\ub85c \ubc18\ub4dc\uc2dc \ud655\uc778 \ud558\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4.\n'\ub2e4\uc74c' \ubc84\ud2bc\uc744 \ud074\ub9ad\ud558\uc5ec \uc778\ud130\ub137 \uc5f0\uacb0 \uc0c1\ud0dc\ub97c \ud655\uc778\ud569\ub2c8\ub2e4.");
	}

	/*
	 * Handles the wizard buttons; only the forward button is acted on
	 */
	@Override
	public void fireButtonEvent(boolean isForward) {
		// A backward press does nothing on this page.
		if (isForward == true) {
			/** to WiFi configuration **/
			if (mMain.g.item.isSetupSSID){
				if (mMain.g.bInternetConnectionOK && mMain.g.isRouterMode) {
					mMain.movePage(MainActivity.PAGE_DDNS_AND_REMOTE_PORT, true);	
				}
				else {
					mMain.movePage(MainActivity.PAGE_WIRELESS_NETWORK_SETTING, true);
				}
			}
			// check the internet connection in the background
			else {
				// If the Wi-Fi check fails, the method returns before touching the title or
				// buttons and before starting any thread.
				if (mMain.checkWiFIConnection() == false)
					return;
				connectionResult = -1;
				mMain.setTitle("\uc778\ud130\ub137 \uc5f0\uacb0 \ud655\uc778",
						"ipTIME\uc758 \uc778\ud130\ub137 \uc5f0\uacb0 \ud655\uc778");
				// All three flags are false for the duration of the check, unlike the (false,
				// true, false) set elsewhere.
				mMain.setButtonStatus(false, false, false);
				mMain.showCommonUI(true, "\uc778\ud130\ub137 \uc5f0\uacb0 \uc0c1\ud0dc\ub97c \ud655\uc778 \uc911\uc785\ub2c8\ub2e4.",
						AniFrame.waitingIndex, AniFrame.waitingDur, false);
				// A fresh thread is created on each press, because a Java Thread can be started
				// only once.
				actionThread = new ActionThread();
				actionThread.start();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();		
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onDestroyView()
	 */
	@Override
	public void onDestroyView() {// when fragment view is gone
		super.onDestroyView();
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {

	}

	/*
	 * query DNS in the background, then post showUI to the main thread
	 */
	class ActionThread extends Thread {
		@Override
		public void run() {
			// queryDNS blocks this worker thread rather than the UI thread. Views may only be
			// touched on the main thread, so the follow-up work is posted through mHandler.
			WiFiManager.queryDNS(mMain);
			mMain.mHandler.post(showUI);
		}
	}

	/**
	 * posted after ActionThread finishes
	 */
	final Runnable showUI = new Runnable() {
		@Override
		public void run() {
			// Runs after the check and undoes its waiting state in order: header, buttons, then
			// the waiting UI, before navigating away.
			mMain.setTitle(title, titleDesc);
			mMain.setButtonStatus(false, true, false);
			mMain.showCommonUI(false, null, null, null, false);
			mMain.movePage(MainActivity.PAGE_INTERNET_CONNECTION_RESULT, true);
		}
	};
}
