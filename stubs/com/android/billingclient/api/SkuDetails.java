// Stand-in for the Play Billing library (the client version that BillingManager calls is not served):
// a product that the store offers.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
