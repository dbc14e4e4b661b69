/*
 * Wizard page asking the user to check the router's power, with a frame animation as a guide. A
 * GuideAnimation thread, started on the first onResume, advances frames and runs animationUpdate,
 * which draws the current frame into imageView. The right button goes to the router list, and the
 * left goes back to the mobile network page. onDestroyView stops the thread with bStop plus an
 * interrupt and clears the image.
 */
package kr.co.torrorex.iptime_smart_wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class PowerFragment extends PageFragment {

    private MainActivity mMainActivity;

    private ImageView imageView;

    private GuideAnimation aniThread;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) mMainActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.power_layout, container, false);

        imageView = v.findViewById(R.id.imageView);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mMainActivity.setTitle("전원연결", "ipTIME 전원연결 확인");
        mMainActivity.setButtonStatus(true, true, false);
    }

    @Override
    public void fireButtonEvent(boolean right) {
        if (right) {
            mMainActivity.movePage(MainActivity.PAGE_IPTIME_LIST, true);
        } else {
            mMainActivity.movePage(MainActivity.PAGE_MOBILE_NETWORK, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The thread is created once per fragment instance, and aniThread is never reset to null,
        // so a later resume of this instance does not restart the animation.
        if (aniThread == null) {
            aniThread = new GuideAnimation(mMainActivity, AniFrame.powerInx, AniFrame.powerDur, animationUpdate);
            aniThread.start();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (aniThread != null) {
            // Setting bStop also makes animationUpdate draw nothing, so an update already posted
            // cannot paint after the view is torn down.
            aniThread.bStop = true;
            aniThread.interrupt();
        }
        // Drops the view's reference to the last frame bitmap.
        imageView.setImageBitmap(null);
    }

    final Runnable animationUpdate = new Runnable() {
        @Override
        public void run() {

            // Skips drawing while the fragment is being removed or after the thread was told to
            // stop.
            if (!isRemoving() && !aniThread.bStop) {

                // Frame 0 is drawn from its resource id, while later frames come from the thread's
                // bitmaps and are skipped if null or already recycled.
                if (aniThread.currentFrame == 0) {
                    imageView.setImageResource(AniFrame.powerInx[0]);
                } else {
                    if (aniThread.frames[aniThread.currentFrame] != null &&
                        !aniThread.frames[aniThread.currentFrame].isRecycled()
                    ) {
                        imageView.setImageBitmap(aniThread.frames[aniThread.currentFrame]);
                    }
                }
            }
        }
    };
}
