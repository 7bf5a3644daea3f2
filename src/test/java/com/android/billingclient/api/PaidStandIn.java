package com.android.billingclient.api;

import java.util.Collections;

/** Test-side only: puts a product on sale in the billing stand-in, or makes it own one (as if bought). */
public final class PaidStandIn {
    private PaidStandIn() { }

    public static void own(String sku) {
        BillingClient.purchases.add(new Purchase(Collections.singletonList(sku), Purchase.PurchaseState.PURCHASED, "token-" + sku, true));
    }

    public static void sell(String sku, String price) {
        BillingClient.skuDetails.add(new SkuDetails(sku, price));
    }

    public static void clear() {
        BillingClient.purchases.clear();
    }

    public static void clearSales() {
        BillingClient.skuDetails.clear();
    }
}
