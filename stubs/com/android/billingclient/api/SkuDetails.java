// Stand-in for Play Billing SkuDetails: a product's id and formatted price.
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku, price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() { return sku; }
    public String getPrice() { return price; }
}
