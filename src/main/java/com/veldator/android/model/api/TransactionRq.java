/*
 * Batches transaction records; the list field is final and starts empty, so callers add Item
 * entries instead of replacing the list.
 */
package com.veldator.android.model.api;

import java.util.ArrayList;
import java.util.List;

public class TransactionRq {
    public final List<Item> list = new ArrayList<>();

    /**
     * Immutable record of one transaction: sku, order id, signature, token and a long time.
     */
    public static class Item{
        public final String sku, orderId, signature, token;
        public final long time;

        public Item(String sku, String orderId, String signature, String token, long time) {
            this.sku = sku;
            this.orderId = orderId;
            this.signature = signature;
            this.token = token;
            this.time = time;
        }
    }
}
