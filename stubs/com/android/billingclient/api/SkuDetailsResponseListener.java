// Stand-in for the Play Billing library (the client version that BillingManager calls is not served):
// a callback of the client.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
