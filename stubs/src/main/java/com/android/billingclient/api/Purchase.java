// Stand-in for com.android.billingclient:billing 1.x (Google Play Billing Library), which is not
// served here. One completed purchase as the store reports it.
package com.android.billingclient.api;

public class Purchase {
    private final String sku;
    private final String orderId;
    private final String signature;
    private final String purchaseToken;
    private final long purchaseTime;

    Purchase(String sku, String orderId, String signature, String purchaseToken, long purchaseTime) {
        this.sku = sku;
        this.orderId = orderId;
        this.signature = signature;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    /**
     * The stand-in store holds no Google Play signing key: this is a Base64 SHA-256 digest of the
     * purchase data, not a signature a Play public key would verify.
     */
    public String getSignature() {
        return signature;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    @Override
    public String toString() {
        return "Purchase{" + sku + ", " + orderId + ", " + purchaseTime + "}";
    }
}
