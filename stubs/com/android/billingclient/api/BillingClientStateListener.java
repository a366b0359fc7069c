// Stand-in for the Play Billing library (the client version that BillingManager calls is not served):
// a callback of the client.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
