package com.veldator.android.model;

/**
 * One purchasable item: a pack of qty units (or qty months of a subscription) under the store sku
 * suffix sku, shown with a discount in percent (0 for none). The price is the store's formatted
 * price and stays null until the store has answered.
 */
public class Product {

    public final int qty;
    public final String sku;
    public final int discount;
    private String price;

    public Product(int qty, String sku, int discount) {
        this.qty = qty;
        this.sku = sku;
        this.discount = discount;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
