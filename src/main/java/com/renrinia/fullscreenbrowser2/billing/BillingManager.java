/*
 * Tracks whether the single in-app product identified by SKU_PLUS_UPGRADE is owned, through the
 * Play Billing client, and reports every outcome to a BillingListener. checkPlusStatus reads owned
 * purchases synchronously, while purchasePlus asynchronously fetches the product details and then
 * launches the billing flow, whose outcome arrives later through the PurchasesUpdatedListener and
 * handlePurchase. Both public operations first test isReady; if the client is not connected they
 * start connect, which runs the same operation again once setup succeeds. The latest known
 * ownership is cached in isPlusActivated, which is shared by all of these paths.
 */
package com.renrinia.fullscreenbrowser2.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.renrinia.fullscreenbrowser2.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class BillingManager {
    private static final String TAG = LogUtils.getTag("BillingManager");

    /**
     * Created by the first getInstance call, so the context given then fixes the listener for the
     * life of the process.
     */
    private static BillingManager INSTANCE = null;

    /**
     * Built once in the constructor; every operation checks isReady on it before querying.
     */
    private BillingClient billingClient;

    /**
     * The context passed to the constructor, cast to the listener; it receives both check results
     * and purchase results.
     */
    private BillingListener billingListener;

    /**
     * Both purchase lists and SKU detail lists are filtered by this id; entries for any other SKU
     * are ignored.
     */
    private static final String SKU_PLUS_UPGRADE = "com.renrinia.fullscreenbrowser2.plus_upgrade";

    /**
     * Kept only in memory: false until a check or purchase sees the PURCHASED state, then updated
     * by each later result that assigns it.
     */
    private boolean isPlusActivated;

    public boolean isPlusActivated() {
        return isPlusActivated;
    }

    /**
     * Lazily creates the singleton; the context argument is ignored on every call after the first.
     */
    public static BillingManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new BillingManager(context);
        }
        return INSTANCE;
    }

    /**
     * The context must implement BillingListener, otherwise the cast throws ClassCastException;
     * enablePendingPurchases lets purchases arrive in the PENDING state handled below.
     */
    private BillingManager(Context context) {
        billingListener = (BillingListener) context;
        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases().setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        Log.v(TAG, "onPurchasesUpdated: " + billingResult.getResponseCode());
                        // An OK result with a null list fails this test and falls through to the
                        // final else, so it is reported as UNPURCHASED.
                        if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
                            for (Purchase purchase : purchases) {
                                if (purchase.getSku().equals(SKU_PLUS_UPGRADE)) {
                                    handlePurchase(purchase);
                                }
                            }
                        } else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
                            Log.v(TAG, "User cancelled the purchase flow.");
                            // Cancellation and every other error report UNPURCHASED without
                            // changing isPlusActivated.
                            billingListener.onPlusPurchaseResult(PlusPurchaseStatus.PLUS_PURCHASE_STATUS_UNPURCHASED);
                        } else {
                            billingListener.onPlusPurchaseResult(PlusPurchaseStatus.PLUS_PURCHASE_STATUS_UNPURCHASED);
                        }
                    }
                }).build();
    }

    /**
     * Only PURCHASED and PENDING produce a callback; a purchase in any other state is silently
     * ignored here.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            Log.v(TAG, "Plus purchased.");
            isPlusActivated = true;
            // The listener hears PURCHASED before acknowledgement is attempted, and the
            // acknowledgement outcome is only logged.
            billingListener.onPlusPurchaseResult(PlusPurchaseStatus.PLUS_PURCHASE_STATUS_PURCHASED);
            // An already acknowledged purchase, for example one delivered again by a later update,
            // is not acknowledged a second time.
            if (!purchase.isAcknowledged()) {
                Log.v(TAG, "Acknowledging purchase.");
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        Log.v(TAG, "onAcknowledgePurchaseResponse: success="+(billingResult.getResponseCode() == BillingResponseCode.OK));
                    }
                });
            }
        } else if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            Log.v(TAG, "Plus purchase is pending.");
            isPlusActivated = false;
            billingListener.onPlusPurchaseResult(PlusPurchaseStatus.PLUS_PURCHASE_STATUS_PENDING);
        }
    }

    /**
     * The two flags record which operation asked for the connection, and activity is needed only
     * by purchasePlus. If setup returns anything but OK, nothing is rerun and no listener callback
     * is made.
     */
    private void connect(final boolean checkAfterConnect, final boolean purcahseAfterConnect, final Activity activity) {
        Log.v(TAG, "Connecting...");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    Log.v(TAG, "Connected");
                    if (checkAfterConnect) {
                        // The client is ready at this point, so the repeated call queries directly
                        // instead of connecting again.
                        checkPlusStatus();
                    }
                    if (purcahseAfterConnect) {
                        purchasePlus(activity);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Reconnect with the same follow-up actions.
                connect(checkAfterConnect, purcahseAfterConnect, activity);
            }
        });
    }

    /**
     * When ready, each call ends in exactly one onPlusCheckResult; when not ready it returns at
     * once and the result comes after connect succeeds.
     */
    public void checkPlusStatus() {
        if (!billingClient.isReady()) {
            connect(true, false, null);
            return;
        }
        Log.v(TAG, "Checking plus status...");
        // Queries in-app purchases only, synchronously on the calling thread.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (purchasesResult.getResponseCode() != BillingResponseCode.OK) {
            Log.v(TAG, "Failed to query purchases: [" + purchasesResult.getResponseCode() + "]. Assume unpurchased.");
            isPlusActivated = false;
            billingListener.onPlusCheckResult(PlusPurchaseStatus.PLUS_PURCHASE_STATUS_UNPURCHASED);
            return;
        }
        // An empty or null list reports UNPURCHASED but, unlike the other branches, leaves
        // isPlusActivated as it was.
        if (purchasesResult.getPurchasesList() == null || purchasesResult.getPurchasesList().isEmpty()) {
            Log.v(TAG, "No item purchased.");
            billingListener.onPlusCheckResult(PlusPurchaseStatus.PLUS_PURCHASE_STATUS_UNPURCHASED);
            return;
        }
        // The first purchase with the Plus SKU decides the result. For example, a list holding
        // another SKU and then Plus in PENDING reports PENDING and sets the flag false.
        for (Purchase purchase : purchasesResult.getPurchasesList()) {
            if (purchase.getSku().equals(SKU_PLUS_UPGRADE)) {
                Log.v(TAG, "Purchase result: " + purchase.getPurchaseState());
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    isPlusActivated = true;
                    billingListener.onPlusCheckResult(PlusPurchaseStatus.PLUS_PURCHASE_STATUS_PURCHASED);
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    isPlusActivated = false;
                    billingListener.onPlusCheckResult(PlusPurchaseStatus.PLUS_PURCHASE_STATUS_PENDING);
                } else {
                    isPlusActivated = false;
                    billingListener.onPlusCheckResult(PlusPurchaseStatus.PLUS_PURCHASE_STATUS_UNPURCHASED);
                }
                return;
            }
        }
        // Reached only when purchases exist but none is for the Plus SKU.
        Log.v(TAG, "Plus is not purchased.");
        isPlusActivated = false;
        billingListener.onPlusCheckResult(PlusPurchaseStatus.PLUS_PURCHASE_STATUS_UNPURCHASED);
    }

    /**
     * Reports UNPURCHASED here for query or launch failures. A successful launch reports nothing
     * here; its outcome comes through onPurchasesUpdated.
     */
    public void purchasePlus(final Activity activity) {
        if (!billingClient.isReady()) {
            connect(false, true, activity);
            return;
        }
        List<String> skuList = new ArrayList<>();
        skuList.add(SKU_PLUS_UPGRADE);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // Requests details for just the one Plus SKU, as an in-app product.
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        Log.v(TAG, "Querying SKU details for: " + SKU_PLUS_UPGRADE);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                    Log.w(TAG, "Something went wrong when querying Plus SKU. Assume unpurchased. code=" + billingResult.getResponseCode() + " debugMsg=" + billingResult.getDebugMessage());
                    isPlusActivated = false;
                    billingListener.onPlusPurchaseResult(PlusPurchaseStatus.PLUS_PURCHASE_STATUS_UNPURCHASED);
                    return;
                }
                if (skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        if (SKU_PLUS_UPGRADE.equals(skuDetails.getSku())) {
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                            Log.v(TAG, "Purchasing: " + SKU_PLUS_UPGRADE);
                            // This is the immediate result of starting the flow:
                            // ITEM_ALREADY_OWNED is treated as purchased right away, and OK only
                            // means the flow started.
                            BillingResult br = billingClient.launchBillingFlow(activity, billingFlowParams);
                            if (br.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
                                Log.v(TAG, "Already purchased.");
                                isPlusActivated = true;
                                billingListener.onPlusPurchaseResult(PlusPurchaseStatus.PLUS_PURCHASE_STATUS_PURCHASED);
                            } else if(br.getResponseCode() == BillingResponseCode.OK) {
                                Log.v(TAG, "Purchase response OK.");
                            } else {
                                Log.w(TAG, "Something went wrong when purchasing Plus SKU. Assume unpurchased: " + br.getResponseCode());
                                isPlusActivated = false;
                                billingListener.onPlusPurchaseResult(PlusPurchaseStatus.PLUS_PURCHASE_STATUS_UNPURCHASED);
                            }
                            // Only the first matching detail entry is used.
                            return;
                        }
                    }
                }
                // Reached when the detail list is null or contains no entry for the Plus SKU.
                Log.w(TAG, "SKU list is empty. Assume unpurchased.");
                isPlusActivated = false;
                billingListener.onPlusPurchaseResult(PlusPurchaseStatus.PLUS_PURCHASE_STATUS_UNPURCHASED);
            }
        });
    }

    /**
     * Shared by both listener callbacks; PENDING always comes with isPlusActivated set false.
     */
    public enum PlusPurchaseStatus {
        PLUS_PURCHASE_STATUS_UNPURCHASED,
        PLUS_PURCHASE_STATUS_PENDING,
        PLUS_PURCHASE_STATUS_PURCHASED
    }

    /**
     * onPlusCheckResult answers checkPlusStatus; onPlusPurchaseResult answers purchasePlus and
     * every purchase update.
     */
    public interface BillingListener {
        void onPlusCheckResult(PlusPurchaseStatus status);
        void onPlusPurchaseResult(PlusPurchaseStatus status);
    }
}
