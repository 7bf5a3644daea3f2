/*
 * Shows a loading screen whose dot label animates until the static finishActivity flag turns true,
 * then closes itself. A Timer started in onStart ticks every 300 ms on its own thread and posts
 * each tick to the main looper, where the tick either finishes the activity or advances the label.
 * onStop cancels the timer, and back presses are ignored, so the flag is the only way out.
 */
package com.zaldelio.spyglass;

import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityLoading extends ActivityBase {
    /**
     * Set from outside to request closing; nothing here resets it to false.
     */
    public static boolean finishActivity = false;
    private TextView lblProgress;
    private Timer timer;
    String lblText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loading);

        overridePendingTransition(R.anim.trans_fadeout, R.anim.trans_none);

        lblProgress = findViewById(R.id.lbl_progress);
        lblProgress.setText(lblText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Views may only be changed on the main thread, so the tick is posted there
                // instead of running on the timer thread.
                Handler handler = new Handler(ActivityLoading.this.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finishActivity) {
                            finishActivity();
                        } else {
                            // The label cycles "", ".", "..", "...", and then back to "".
                            lblText = lblText.length() < 3 ? lblText + "." : "";
                            lblProgress.setText(lblText);
                        }
                    }
                });
            }
        };

        timer.schedule(timerTask, 300, 300);
    }

    @Override
    protected void onStop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() { }

    private void finishActivity() {
        this.finish();
        overridePendingTransition(R.anim.trans_none, R.anim.trans_fadein);
    }


}
