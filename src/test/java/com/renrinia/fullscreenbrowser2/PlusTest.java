/*
 * Tests of the Plus upgrade in three store states: no purchase, purchased and pending.
 * launch(state) seeds the billing store before the activity starts, so BillingManager sees that
 * purchase on startup. Without Plus, the upgrade item stays visible and buying ends in a "not
 * purchased" snackbar. The tab button also shows a "needs Plus" snackbar, whose action starts the
 * same purchase.
 */
package com.renrinia.fullscreenbrowser2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.Purchase;
import com.renrinia.fullscreenbrowser2.billing.BillingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlusTest {
    @Test
    public void unpaidUserUpgradesFromMenuAndPlusSnackbarButStaysWithoutPlus() throws Exception {
        MainActivity activity = TestSupport.launch().get();
        assertFalse(BillingManager.getInstance(activity).isPlusActivated());
        assertTrue(TestSupport.toolbarItem(activity, R.id.action_upgrade).isVisible());

        TestSupport.clickMenu(activity, R.id.action_upgrade);
        // With no purchase in the store, the purchase flow ends with this message.
        assertEquals("Plus was not purchased.", TestSupport.snackbarText(activity));

        activity.findViewById(R.id.tab_button).performClick();
        TestSupport.idle();
        assertEquals("This feature needs Plus.", TestSupport.snackbarText(activity));
        // The snackbar's action starts the purchase again, with the same outcome as the menu item.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        TestSupport.idle();
        assertEquals("Plus was not purchased.", TestSupport.snackbarText(activity));
        assertFalse(BillingManager.getInstance(activity).isPlusActivated());
        assertTrue(TestSupport.toolbarItem(activity, R.id.action_upgrade).isVisible());
    }

    @Test
    public void ownedPlusIsFoundAtStartAndTheUpgradeItemGoes() throws Exception {
        MainActivity activity = TestSupport.launch(Purchase.PurchaseState.PURCHASED).get();
        assertTrue(BillingManager.getInstance(activity).isPlusActivated());
        assertFalse(TestSupport.toolbarItem(activity, R.id.action_upgrade).isVisible());

        // Buying what is owned reports it purchased.
        TestSupport.clickMenu(activity, R.id.action_upgrade);
        assertEquals("Plus purchased. Thank you!", TestSupport.snackbarText(activity));
    }

    @Test
    public void pendingPurchaseLeavesPlusOff() throws Exception {
        MainActivity activity = TestSupport.launch(Purchase.PurchaseState.PENDING).get();
        assertFalse(BillingManager.getInstance(activity).isPlusActivated());
        assertTrue(TestSupport.toolbarItem(activity, R.id.action_upgrade).isVisible());
        // A pending purchase also leaves the tab feature unavailable.
        assertFalse(Utils.isTabFeatureSupported(activity));
    }
}
