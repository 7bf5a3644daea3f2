package com.android.billingclient.api;

import java.util.Collections;

/** Test-side only: makes the billing stand-in own a product (as if it was bought), or nothing. */
public final class PaidStandIn {
    private PaidStandIn() { }

    public static void own(String sku) {
        BillingClient.purchases.add(new Purchase(Collections.singletonList(sku), Purchase.PurchaseState.PURCHASED, "token-" + sku, true));
    }

    public static void clear() {
        BillingClient.purchases.clear();
    }
}
