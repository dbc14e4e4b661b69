package kr.co.torrorex.iptime_smart_wizard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class GuideAnimation extends Thread {
    MainActivity mMainActivity;
    Runnable animationUpdate;
    boolean bIsResetAnimation; // reset Animation 이면 true

    int numberOfFrame; // Animation Frame 의 총 갯수
    int currentFrame; // 현재 Frame 의 index
    int[] frameIndex; // Animation Frame 의 resource Index 값 저장
    int[] frameDurations; // 각 Frame 에 대한 지연시간을 저장
    Bitmap[] frames; // 각 Frame 의 image 를 bitmap 형태로 저장
    boolean bStop;

    GuideAnimation(MainActivity context, int[] frameIndex, int[] frameDurations, Runnable imageUpdate) {
        bIsResetAnimation = (frameIndex == AniFrame.resetIndex); // 현재 Animation 이 reset index 를 갖고 있으면
        this.mMainActivity = context;
        this.frames = new Bitmap[frameIndex.length];
        this.numberOfFrame = frameIndex.length;
        this.frameDurations = frameDurations;
        this.frameIndex = frameIndex;
        this.animationUpdate = imageUpdate;
        this.currentFrame = 0;
        this.bStop = false;
    }

    public void run() {
        for (;;) {
            try {
                Thread.sleep(frameDurations[currentFrame]);
            } catch (Exception e) {
            }


            if (isInterrupted() == true) break;
            if (bStop == true) break;

            // 다음 Frame 으로 이동
            currentFrame++;

            // 모든 Frame 이 끝나게 되면 초기 Frame 로 이동
            if (currentFrame >= numberOfFrame) {
                currentFrame = 0;
            } else {
                // Reset Animation 은 같은 이미지를 여러 Frame 에서 함께 사용함.
                // 만일 AniFrame 정보가 변경된 경우 별도의 소스 수정 작업이 필요할 수 있음.
                if (bIsResetAnimation == true) {
                    if (frames[currentFrame] == null) {
                        frames[currentFrame] = BitmapFactory.decodeResource(mMainActivity.getResources(), frameIndex[currentFrame]);

                        switch(currentFrame) {
                            case 29:
                                for(int i = 31; i <= 37; i+=2) {
                                    frames[i] = frames[currentFrame];
                                }
                                break;
                            case 30:
                                for(int i = 32; i <= 38; i+=2) {
                                    frames[i] = frames[currentFrame];
                                }
                                break;
                            case 9:
                                for(int i = 11; i <= 27; i+=2) {
                                    frames[i] = frames[currentFrame];
                                }
                                break;
                            case 8:
                                for(int i = 10; i <= 26; i+=2) {
                                    frames[i] = frames[currentFrame];
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else { // bIsResetAnimation == false
                    if (frames[currentFrame] == null) {
                        frames[currentFrame] = BitmapFactory.decodeResource(mMainActivity.getResources(), frameIndex[currentFrame]);
                    }
                }
            }

            if (isInterrupted() == true) break;
            if (bStop == true) break;

            mMainActivity.mHandler.post(animationUpdate);
        }

        mMainActivity.mHandler.removeCallbacks(animationUpdate);

        // Animation 에 대한 bitmap 저장소를 recycle 하고 null 처리.
        for(int i = 1; i < frames.length; i++) {
            if (frames[i] != null) {
                if (!frames[i].isRecycled()) {
                    frames[i].recycle();
                    frames[i] = null;
                }
            }
        }

        frames = null;
    }
}
