/*
 * Shows purchasable products as list rows and reports a tapped product to a listener. The
 * constructor fixes per-screen styling: the item color, the plural resource and the ripple tint.
 * Each HolderProduct reads that styling back from the adapter in bind and uses it again in fill.
 * setData rebuilds the whole item list at once.
 */
package com.veldator.android.ui.paid;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.PluralsRes;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.veldator.android.R;
import com.veldator.android.model.Product;
import com.veldator.android.util.RecyclerItemsAdapter;
import com.veldator.android.util.UiUtils;

import java.lang.ref.WeakReference;

class ProductItemsAdapter extends RecyclerItemsAdapter {
    @ColorInt private final int colorItem;
    @PluralsRes private final int pluralItem;
    private final Resources res;
    /**
     * Held weakly so the adapter does not keep the listener alive. onItemClicked dereferences it
     * on every tap.
     */
    private final WeakReference<Listener> listener;
    private final ColorStateList rippleColor;

    public interface Listener {
        void onProductItemClicked(Product product);
    }

    ProductItemsAdapter(LayoutInflater inflater, @ColorInt int colorItem, @PluralsRes int pluralItem, Listener listener) {
        super(inflater, new HolderFactory(R.layout.item_product) {
            @Override public Holder create(View view) {
                return new HolderProduct(view);
            }
        });
        this.colorItem = colorItem;
        this.pluralItem = pluralItem;
        res = inflater.getContext().getResources();
        // View foreground drawables, which HolderProduct.bind retints, exist only from API 23, so
        // below that rippleColor stays null. On API 23 and above, the ripple color is the item
        // color passed through UiUtils.setAlpha with 0.14f.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rippleColor = ColorStateList.valueOf(UiUtils.setAlpha(colorItem, 0.14f));
        } else {
            rippleColor = null;
        }
        this.listener = new WeakReference<>(listener);
    }

    @Override protected void onItemClicked(Holder holder, Item item) {
        // The cast relies on setData adding only ItemProduct instances to items within this class.
        listener.get().onProductItemClicked(((ItemProduct) item).product);
    }

    /**
     * Clears the list, then adds one row per product and refreshes every row. A call with no
     * arguments leaves the adapter empty.
     */
    void setData(Product... data) {
        items.clear();
        for (Product product : data) {
            items.add(new ItemProduct(product));
        }
        notifyDataSetChanged();
    }

    private static class HolderProduct extends Holder<ItemProduct, ProductItemsAdapter> {
        private final TextView qty;
        private final TextView price;
        private final TextView name;
        private final TextView discount;

        private HolderProduct(View view) {
            super(view);
            qty = view.findViewById(R.id.qty);
            name = view.findViewById(R.id.name);
            price = view.findViewById(R.id.price);
            discount = view.findViewById(R.id.discount);
        }

        /**
         * Applies the styling shared by all rows. The foreground is cast to RippleDrawable, so on
         * API 23 and above the item_product layout must give each row a ripple foreground.
         */
        @Override public void bind(ProductItemsAdapter recyclerAdapter) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ((RippleDrawable) itemView.getForeground()).setColor(recyclerAdapter.rippleColor);
            }
            name.setTextColor(recyclerAdapter.colorItem);
        }

        @Override public void fill(ItemProduct item, ProductItemsAdapter recyclerAdapter) {
            Product product = item.product;
            qty.setText(String.valueOf(product.qty));
            // Chooses the plural form from the quantity, so for example qty 1 and qty 5 can get
            // different wording from the same resource.
            name.setText(recyclerAdapter.res.getQuantityString(recyclerAdapter.pluralItem, product.qty));
            price.setText(product.getPrice());
            // INVISIBLE rather than GONE keeps the label's space, so rows with and without a
            // discount lay out alike.
            if (product.discount == 0) {
                discount.setVisibility(View.INVISIBLE);
            } else {
                discount.setVisibility(View.VISIBLE);
                discount.setText(recyclerAdapter.res.getString(R.string.purchase_item_discount, product.discount));
            }
        }
    }

    private static class ItemProduct extends Item {
        private final Product product;

        private ItemProduct(Product product) {
            super(0);
            this.product = product;
        }
    }
}
