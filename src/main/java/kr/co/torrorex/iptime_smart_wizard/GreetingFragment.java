/*
 * Shows the wizard's opening page and plays a frame animation. onActivityCreated sets the title
 * and buttons on the host activity. onResume starts a GuideAnimation with the greeting frame
 * tables and the animationUpdate runnable, which draws the thread's current frame into imageView.
 * onDestroyView stops the thread and clears the image, and the right button moves to the mobile
 * network page.
 */
package kr.co.torrorex.iptime_smart_wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class GreetingFragment extends PageFragment {
        private MainActivity mMainActivity;
        private ImageView imageView;
        private GuideAnimation aniThread;

        public GreetingFragment() {
        }

        @Override
        public void onAttach(Context context) {
                super.onAttach(context);
                if (context instanceof Activity)
                        mMainActivity = (MainActivity)context;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
                View v = inflater.inflate(R.layout.greeting_layout, container, false);
                imageView = v.findViewById(R.id.imageView);
                return v;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
                super.onActivityCreated(savedInstanceState);

                mMainActivity.setTitle("시작", "설치 도우미 시작");
                mMainActivity.setButtonStatus(false, true, false);
        }

        @Override
        public void fireButtonEvent(boolean bRight) {
                if (bRight) {
                        mMainActivity.movePage(MainActivity.PAGE_MOBILE_NETWORK, true);
                }
        }

        @Override
        public void onResume() {
                super.onResume();
                // The animation thread is created and started only while the field is null, so
                // later resumes do not start a second thread.
                if (aniThread == null) {
                        aniThread = new GuideAnimation(mMainActivity, AniFrame.greetingInx, AniFrame.greetingDur, animationUpdate);
                        aniThread.start();
                }
        }

        final Runnable animationUpdate = new Runnable() {
                @Override
                public void run() {
                        // Returns early when the fragment is being removed or the thread has been
                        // told to stop, so late updates do not draw into a torn-down view.
                        if (isRemoving()) return;
                        if (aniThread.bStop) return;

                        // Frame 0 is drawn from its drawable resource. Later frames come from the
                        // thread's bitmap array and are skipped while null or already recycled.
                        if (aniThread.currentFrame == 0) {
                                imageView.setImageResource(AniFrame.greetingInx[0]);
                        } else {
                                if (aniThread.frames[aniThread.currentFrame] != null
                                        && !aniThread.frames[aniThread.currentFrame].isRecycled()) {
                                        imageView.setImageBitmap(aniThread.frames[aniThread.currentFrame]);
                                }
                        }
                }
        };

        @Override
        public void onDestroyView() {
                super.onDestroyView();
                if (aniThread != null) {
                        // bStop is set before interrupt so that animationUpdate, which checks it,
                        // stops drawing even if a post is still queued.
                        aniThread.bStop = true;
                        aniThread.interrupt();
                }
                imageView.setImageBitmap(null);
        }
}
