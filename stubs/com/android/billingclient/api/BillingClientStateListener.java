// Stand-in for Play Billing BillingClientStateListener: told when BillingClient.startConnection finishes.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);
    void onBillingServiceDisconnected();
}
