// Stand-in for the Play Billing library (the client version that BillingManager calls is not served):
// a callback of the client.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
