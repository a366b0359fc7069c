// Stand-in for the Play Billing library (the client version that BillingManager calls is not served):
// the client, with only the members BillingManager calls, over the store stand-in BillingStore.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored here, while the real client binds to the Play Store service through
     * it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null || !pendingPurchasesEnabled) {
                throw new IllegalArgumentException("A listener and pending purchases support are required.");
            }
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /** Connects to the store; the listener hears of it on the main thread, as from a service. */
    public void startConnection(final BillingClientStateListener listener) {
        // Setup always succeeds and the disconnect callback is never called, unlike the real
        // client, which can fail or lose the service.
        handler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected."), null);
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), BillingStore.getPurchases(skuType));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        // The store offers in-app products only.
        if (SkuType.INAPP.equals(params.getSkuType())) {
            for (String sku : params.getSkusList()) {
                // Every requested SKU gets details holding only its id, whereas the real client
                // returns only configured products, with price and title.
                details.add(new SkuDetails(sku));
            }
        }
        final int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        handler.post(() -> listener.onSkuDetailsResponse(new BillingResult(code, ""), code == BillingResponseCode.OK ? details : null));
    }

    /**
     * An owned item answers ITEM_ALREADY_OWNED. Otherwise the purchase screen "opens" (OK), and as
     * nobody can pay here, the flow ends without a purchase: the listener hears USER_CANCELED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected.");
        }
        SkuDetails skuDetails = params.getSkuDetails();
        if (BillingStore.findPurchase(skuDetails.getSku()) != null) {
            return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "");
        }
        handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "Not paid."), null));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        // Readiness is not checked here, whereas the real client answers SERVICE_DISCONNECTED when
        // not connected.
        final boolean acknowledged = BillingStore.acknowledge(params.getPurchaseToken());
        handler.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(
                acknowledged ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, "")));
    }
}
