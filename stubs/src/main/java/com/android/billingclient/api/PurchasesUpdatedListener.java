// Stand-in for com.android.billingclient:billing 1.x (Google Play Billing Library), which is not
// served here. Receives the outcome of a purchase flow.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    /**
     * purchases is null unless responseCode is BillingResponse.OK.
     */
    void onPurchasesUpdated(@BillingClient.BillingResponse int responseCode, List<Purchase> purchases);
}
