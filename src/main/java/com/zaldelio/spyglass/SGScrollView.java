/*
 * A ScrollView that can hand control from the user to a timed auto-scroll. While scrolling is
 * enabled it behaves normally. While it is disabled, it refuses touch gestures, and a Timer runs
 * updateScrollPosition on the UI thread. Each run moves the view by an accumulated speed and
 * reports the applied step to an OnAutoScrollListener. The timer starts on
 * setScrollingEnabled(false) or on attach while disabled, and stops on enable or detach.
 */
package com.zaldelio.spyglass;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import java.util.Timer;
import java.util.TimerTask;

public class SGScrollView extends ScrollView {
    private boolean mScrollable = true;
    private float mAutoScrollingSpeed = 0.0f;
    /**
     * Accumulates the speed on every tick. Only its whole-pixel part is scrolled and the fraction
     * carries over: at speed 0.4 the value runs 0.4, 0.8, 1.2, so the view moves one pixel on the
     * third tick.
     */
    private float mAutoScrollingValue = 0.0f;
    private Context context;
    private Timer updateTimer;


    public SGScrollView(Context context) {
        super(context);
        this.context = context;
    }

    public SGScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public SGScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @TargetApi(21)
    public SGScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    public interface OnAutoScrollListener {
        public void onAutoScrolled(SGScrollView source, float delta);
    }
    private OnAutoScrollListener onAutoScrollListener;

    public void setOnAutoScrollListener(OnAutoScrollListener listener) {
        onAutoScrollListener = listener;
    }

    /**
     * Disabling starts a timer every 3 ms that posts to the UI thread an update which adds the
     * speed to an accumulator and calls updateScrollPosition, so the context must be an Activity.
     * Enabling stops the timer and zeroes the speed. The early return keeps at most one timer
     * running.
     */
    public void setScrollingEnabled(boolean enabled) {
        if (mScrollable == enabled) {
            return;
        }

        mScrollable = enabled;

        if (mScrollable) {
            mAutoScrollingSpeed = 0.0f;
            stopUpdateTimer();
        } else {
            startUpdateTimer();
        }
    }

    private void startUpdateTimer() {
        updateTimer = new Timer();
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAutoScrollingValue += mAutoScrollingSpeed;
                        updateScrollPosition();
                    }
                });
            }
        }, 0, 3 /* Period in msec */);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the timer that onDetachedFromWindow stopped, if the view comes back while still
        // disabled. The null check avoids a second timer.
        if (!mScrollable && updateTimer == null) {
            startUpdateTimer();
        }
    }

    private void stopUpdateTimer() {
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer.purge();
            updateTimer = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopUpdateTimer();
        super.onDetachedFromWindow();
    }

    public void setAutoScrollingSpeed(float autoScrollingSpeed) {
        // Speed is forced to 0 while scrolling is enabled, so only a disabled view auto-scrolls. A
        // negative speed scrolls up.
        mAutoScrollingSpeed = mScrollable ? 0 : autoScrollingSpeed;
    }

    public boolean isScrollable() {
        return mScrollable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // While disabled, ACTION_DOWN returns false, so the gesture is not consumed and its
            // later events are not delivered to this view.
            return mScrollable ? super.onTouchEvent(ev) : mScrollable;
        }

        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepting while disabled lets children receive the touches.
        if (!mScrollable) {
            return false;
        }

        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Moves by the whole-pixel part of the accumulator, clamped to 0..lastPos, where lastPos is
     * child height minus view height. Example: value 2.7, child 1000, view 400, scrollY 599 gives
     * pixels 2 and lastPos 600. The delta is clamped to 1, the view scrolls to 600, and the value
     * is left at 1.7 before being zeroed because the end was reached.
     */
    private void updateScrollPosition() {
        int pixels = (int) mAutoScrollingValue;
        if (pixels == 0) {
            return;
        }
        SGLog.d("SGTableRow: updateScrollPosition " + Thread.currentThread().getId());
        int lastPos = getChildAt(0).getHeight() - getHeight();
        int currPos = getScrollY();
        int deltaPos = pixels;
        if (currPos + pixels > lastPos) {
            deltaPos = lastPos - currPos;
        }  else if (currPos + pixels < 0) {
            deltaPos = -currPos;
        }
        int newPos = currPos + deltaPos;

        // Only the applied delta is removed, so the fraction stays for the next tick.
        mAutoScrollingValue -= deltaPos;
        if (onAutoScrollListener != null) {
            onAutoScrollListener.onAutoScrolled(this, (float) deltaPos);
        }
        scrollTo(0, newPos);

        // Reaching either end zeroes both the value and the speed, so auto-scroll stops until a
        // new speed is set.
        if ((newPos == 0) || (newPos == lastPos)) {
            mAutoScrollingValue = 0.0f;
            mAutoScrollingSpeed = 0.0f;
        }
    }
}
