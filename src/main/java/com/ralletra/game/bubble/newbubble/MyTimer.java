package com.ralletra.game.bubble.newbubble;

import android.os.Handler;

/**
 * Calls back every period on the thread that created it, so state and drawing stay on one thread.
 */
public class MyTimer {
    public interface CallBack {
        void timerCallBack();
    }

    private final Handler mHandler = new Handler();
    private final int mPeriod;
    private final CallBack mCallBack;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // The next tick is queued first, so a callback that stops the timer removes it.
            mHandler.postDelayed(this, mPeriod);
            mCallBack.timerCallBack();
        }
    };

    public MyTimer(int period, CallBack callBack) {
        mPeriod = period;
        mCallBack = callBack;
    }

    public void startTimer() {
        mHandler.postDelayed(mTick, mPeriod);
    }

    public void stopTimer() {
        mHandler.removeCallbacks(mTick);
    }
}
