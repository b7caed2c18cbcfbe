// Stand-in for com.android.billingclient:billing 1.x (Google Play Billing Library), which is not
// served here. Which skus, of which type, a listing query asks for.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a sku type and a sku list for a listing query; Builder.setSkusList copies the list it is
 * given.
 */
public class SkuDetailsParams {
    private final String skuType;
    private final List<String> skusList;

    private SkuDetailsParams(String skuType, List<String> skusList) {
        this.skuType = skuType;
        this.skusList = skusList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getSkuType() {
        return skuType;
    }

    List<String> getSkusList() {
        return skusList;
    }

    public static class Builder {
        private String skuType;
        private List<String> skusList = new ArrayList<>();

        private Builder() {
        }

        public Builder setType(@BillingClient.SkuType String type) {
            this.skuType = type;
            return this;
        }

        public Builder setSkusList(List<String> skusList) {
            this.skusList = new ArrayList<>(skusList);
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(skuType, skusList);
        }
    }
}
