package com.android.billingclient.api;

/** Test-only: puts a product on sale in the billing stand-in (it still lets no one pay); see also PaidStandIn. */
public final class BillingTestStore {
    public static void clear() {
        BillingClient.purchases.clear();
        BillingClient.skuDetails.clear();
    }

    public static void sell(String sku, String price) {
        BillingClient.skuDetails.add(new SkuDetails(sku, price));
    }
}
