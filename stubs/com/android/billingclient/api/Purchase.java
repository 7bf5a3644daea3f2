// Stand-in for Play Billing Purchase: an owned in-app product.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class Purchase {
    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final ArrayList<String> skus;
    private final int state;
    private final String token;
    private final boolean acknowledged;

    /**
     * Built from fields directly, where the real Purchase is built from purchase JSON and a
     * signature.
     */
    Purchase(List<String> skus, int state, String token, boolean acknowledged) {
        this.skus = new ArrayList<>(skus);
        this.state = state;
        this.token = token;
        this.acknowledged = acknowledged;
    }

    public ArrayList<String> getSkus() { return new ArrayList<>(skus); }
    public int getPurchaseState() { return state; }
    public String getPurchaseToken() { return token; }
    public boolean isAcknowledged() { return acknowledged; }
}
