// Stand-in for com.android.billingclient:billing 1.x (Google Play Billing Library), which is not
// served here. One store listing: the sku and its formatted price.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String type;
    private final String price;

    SkuDetails(String sku, String type, String price) {
        this.sku = sku;
        this.type = type;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    /**
     * The price formatted with its currency, e.g. "$4.95".
     */
    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails{" + sku + ", " + type + ", " + price + "}";
    }
}
