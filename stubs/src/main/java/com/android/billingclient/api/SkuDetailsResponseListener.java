// Stand-in for com.android.billingclient:billing 1.x (Google Play Billing Library), which is not
// served here. Receives the store listing of the skus asked for.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(@BillingClient.BillingResponse int responseCode, List<SkuDetails> skuDetailsList);
}
