/*
 * Shows a full-screen splash that fades in, runs a fixed 15-second progress count driven by
 * Handler messages, and then fades out and finishes. The end of the fade-in posts START, which
 * resets the clock and falls through into REFRESH. Each REFRESH updates the bar and the percentage
 * from elapsed wall-clock time and reposts itself every 10 ms until the time is used up. It then
 * posts STOP, which fills the bar and starts the fade-out, whose end calls finish. STATE records
 * the last handled message so that onPause can tell a finished run from one to abandon.
 */
package kr.co.cyroza.gallery.droid.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;

import kr.co.cyroza.gallery.droid.R;

/**
 * 스플래쉬 액티비티
 */
public class SplashActivity extends Activity {

    /** 시작 */
    private static final int START = 0;

    /** 새로 고침 */
    private static final int REFRESH = 1;

    /** 중지 */
    private static final int STOP = 2;

    /** 취소 */
    private static final int CANCEL = 3;

    /** 현재 상태 */
    private int STATE = -1;

    /** 경과 시간 */
    private static int position = 0;

    /** 진행 길이 */
    private static int duration = 15000;

    /** 시작 시간 */
    private long startTime = 0;
    
    /**
     * Loaded in onCreate. The fade-in listener starts the counter and the fade-out listener closes
     * the activity.
     */
    private Animation mFadeIn;
    private Animation mFadeOut;
    private View mFrame;
    private ProgressBar mProgressBar;
    private TextView mProgressText;

    @Override
    protected void onCreate(Bundle icicle) {
        // The theme is applied before super.onCreate and before the content view is set, so the
        // no-action-bar style takes effect.
        setTheme(R.style.Theme_Sherlock_NoActionBar);
        super.onCreate(icicle);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.splash);
        
        mFadeIn = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fadein);
        mFadeIn.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                mMediaplayerHandler.sendEmptyMessage(START);
            }
        });
        mFadeIn.setFillAfter(true);
        
        mFadeOut = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fadeout);
        mFadeOut.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
            	finish();
            }
        });
        mFadeOut.setFillAfter(true);
        
        mFrame = findViewById(R.id.frame);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mProgressText = (TextView) findViewById(R.id.progress);

        mFrame.startAnimation(mFadeIn);
    }

    private float setProgress() {
        // Elapsed time is measured from startTime rather than counted in ticks, so late messages
        // do not slow the bar. At 7500 ms the text reads 7500*100/15000 = 50%.
        position = (int) (new Date().getTime() - startTime);
        mProgressBar.setProgress(position);
        mProgressText.setText((position * 100) / duration + "%");
        return duration - position;
    }

    private void refresh(float remaining) {
        // A cancelled run posts nothing further, even if a tick was already being handled.
        if (STATE != CANCEL) {
            if (remaining > 0.0f) {
                Message msg = mMediaplayerHandler.obtainMessage(REFRESH);
                // Drops any REFRESH already queued, so only one tick is pending at a time.
                mMediaplayerHandler.removeMessages(REFRESH);
                mMediaplayerHandler.sendMessageDelayed(msg, 10);
            } else {
                // Once no time remains, STOP follows after 100 ms.
                mMediaplayerHandler.sendEmptyMessageDelayed(STOP, 100);
            }
        }
    }

    private Handler mMediaplayerHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START:
                    STATE = START;
                    position = 0;
                    startTime = new Date().getTime();
                    mProgressBar.setMax(duration);
                    // START는 REFRESH로 이어진다
                case REFRESH:
                    STATE = REFRESH;
                    float remaining = setProgress();
                    refresh(remaining);
                    break;
                case STOP:
                    STATE = STOP;
                    mProgressBar.setProgress(mProgressBar.getMax());
                    mProgressText.setText("100%");
                    mFrame.startAnimation(mFadeOut);
            }
        }
    };
    
    @Override
    protected void onPause() {
        super.onPause();
        // Leaving before STOP cancels the run: queued messages are removed and the activity
        // finishes instead of resuming later. A completed run is left to its fade-out.
        if(STATE != STOP) {
            STATE = CANCEL;
            mMediaplayerHandler.removeCallbacksAndMessages(null);
            finish();
        }
    }
}
