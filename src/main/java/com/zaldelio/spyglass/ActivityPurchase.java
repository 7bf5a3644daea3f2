/*
 * Runs one purchase of the product whose SKU arrives in the ACTIVITY_SKU extra, then returns
 * RESULT_OK or RESULT_CANCELED to the caller. onCreate registers a billing listener and reads the
 * SKU. onStart starts the purchase and animates dots in a label until the listener reports success
 * or failure through processPurchase, which stops the timer and finishes. onDestroy unregisters
 * the listener.
 */
package com.zaldelio.spyglass;

import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.zaldelio.spyglass.Billing.SGBillingHelper;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/*
Activity is just a wrapper for SGBillingHelper calls
 */

public class ActivityPurchase
        extends ActivityBase {

    /**
     * Intent extra key under which callers pass the product SKU.
     */
    public final static String SKU = "ACTIVITY_SKU";

    private Timer timer = null;
    /**
     * Set when the purchase starts, so a later onStart takes the cancel branch instead of
     * purchasing again.
     */
    private boolean purchaseInitialised = false;
    private String sku = null;
    private TextView lblProgress;

    SGBillingHelper.BillingListener bListener = new SGBillingHelper.BillingListener() {
        @Override
        public void onPurchaseFinished(String purchase_data) {
            processPurchase(true);
        }

        @Override
        public void onPurchaseFailed() {
            processPurchase(false);
        }

        // Lists of caught purchases are ignored by this activity.
        @Override
        public void onPurchasesCaught(List<String> itemList) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SGLog.d("ActivityPurchase: onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        overridePendingTransition(R.anim.trans_fadeout, R.anim.trans_none);

        lblProgress = (TextView) findViewById(R.id.lbl_progress);
        lblProgress.setText("");

        SGBillingHelper.addPurchaseListener(bListener);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(SKU)) sku = extras.getString(SKU);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // If the SKU is missing, billing is not initialised, or a purchase was already started,
        // the activity cancels and finishes at once.
        if (!purchaseInitialised && sku != null && SGBillingHelper.isInitialized()) {
            purchaseInitialised = true;
            SGBillingHelper.purchaseProduct(this, sku);

            // animated dots while the purchase is in progress
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // The TimerTask runs off the main thread, so the label is changed through a
                    // handler on the main looper.
                    new Handler(getMainLooper())
                            .post(new Runnable() {
                                @Override
                                public void run() {
                                    String progress = lblProgress.getText().toString();
                                    // The label cycles from empty to '.', '..', '...' and back to
                                    // empty, one step every 300 ms after an initial 300 ms delay.
                                    if (progress.length() < 3) {
                                        progress += ".";
                                        lblProgress.setText(progress);
                                    }
                                    else {
                                        lblProgress.setText("");
                                    }
                                }
                            });
                }
            };
            timer.schedule(timerTask, 300, 300);
        }
        else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        SGLog.d("ActivityPurchase: onDestroy()");
        super.onDestroy();

        SGBillingHelper.removePurchaseListener(bListener);
    }

    private void processPurchase(boolean purchased) {
        SGLog.d("ActivityPurchase: processPurchase: " + purchased);

        // The timer is null when this instance never started a purchase.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        lblProgress.setText("");

        setResult(purchased ? RESULT_OK : RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.trans_none, R.anim.trans_fadein);
    }

    /**
     * The activity ends only through processPurchase or the cancel branch in onStart.
     */
    @Override
    public void onBackPressed() {
        // locked
    }
}
