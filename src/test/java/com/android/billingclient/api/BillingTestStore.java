package com.android.billingclient.api;

import java.util.Collections;

/** Test-only access to the billing stand-in's store (its lists are package-private). */
public final class BillingTestStore {
    public static void clear() {
        BillingClient.purchases.clear();
        BillingClient.skuDetails.clear();
    }

    public static void sell(String sku, String price) {
        BillingClient.skuDetails.add(new SkuDetails(sku, price));
    }

    public static void own(String sku) {
        BillingClient.purchases.add(new Purchase(Collections.singletonList(sku), Purchase.PurchaseState.PURCHASED, "token-" + sku, true));
    }
}
