// Stand-in for the Play Billing library (the client version that BillingManager calls is not served):
// the store behind the client. It holds no purchase, so the app sees an unpaid user; only a test's own
// call to addPurchase gives it one.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingStore {
    private static final List<Purchase> purchases = new ArrayList<>();

    private BillingStore() {
    }

    /** For tests only: the user owns sku in the given Purchase.PurchaseState. */
    public static synchronized Purchase addPurchase(String sku, int purchaseState) {
        Purchase purchase = new Purchase(sku, purchaseState, "token-" + (purchases.size() + 1));
        purchases.add(purchase);
        return purchase;
    }

    public static synchronized void clear() {
        purchases.clear();
    }

    static synchronized List<Purchase> getPurchases(String skuType) {
        return BillingClient.SkuType.INAPP.equals(skuType) ? new ArrayList<>(purchases) : new ArrayList<Purchase>();
    }

    static synchronized Purchase findPurchase(String sku) {
        for (Purchase purchase : purchases) {
            if (purchase.getSku().equals(sku)) {
                return purchase;
            }
        }
        return null;
    }

    static synchronized boolean acknowledge(String purchaseToken) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                purchase.acknowledged = true;
                return true;
            }
        }
        return false;
    }
}
