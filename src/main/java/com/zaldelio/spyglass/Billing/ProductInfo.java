/*
 * Holds one product as the app configures it: its SKU, whether it is consumable or a subscription,
 * and a purchased flag.
 */
package com.zaldelio.spyglass.Billing;

public class ProductInfo {
    public ProductInfo(String sku, boolean consumable, boolean subscription){
        this.sku = sku;
        this.consumable = consumable;
        this.subscription = subscription;
    }
    String sku;
    boolean consumable;
    boolean subscription;
    boolean purchased = false;
}
