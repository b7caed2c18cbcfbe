// Stand-in for com.android.billingclient:billing 1.x (Google Play Billing Library), which is not
// served here. The billing service's answer to a connection request.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(@BillingClient.BillingResponse int responseCode);

    void onBillingServiceDisconnected();
}
