/*
 * Builds an in-app (one-time) purchase screen from a Config of resource ids and products. onCreate
 * tints the status bar, header and oval separator with the configured color, and fills in the
 * header icon and texts. It also writes a bottom prompt naming a free quantity read from a theme
 * attribute, and lists the products in a horizontal RecyclerView. Billing and pricing come from
 * BaseBillingActivity with SKU type INAPP; onPricesUpdated redraws the list, which holds the same
 * Product objects the parent updates. The top call-to-action goes to the subclass hook
 * onGetSmashPlusClicked, and the close button finishes the activity.
 */
package com.veldator.android.ui.paid;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.AttrRes;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.PluralsRes;
import android.support.annotation.StringRes;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.veldator.android.R;
import com.veldator.android.model.Product;
import com.veldator.android.ui.BaseActivity;
import com.veldator.android.util.ResUtils;
import com.veldator.android.view.OvalSeparatorView;

abstract class BaseBillingInAppActivity extends BaseBillingActivity implements View.OnClickListener {
    /**
     * Fixed at construction, so each subclass supplies its own Config through its constructor.
     */
    private final Config config;
    private ProductItemsAdapter adapterProducts;

    /**
     * Starts the given subclass with no extras; all of its setup comes from that class's Config.
     */
    protected static void start(BaseActivity activity, Class<? extends BaseBillingInAppActivity> activityClass) {
        activity.startActivity(new Intent(activity, activityClass));
    }

    protected BaseBillingInAppActivity(Config config) {
        // The Config products become the parent's products, so the parent prices the same objects
        // the adapter draws.
        super(config.products, BillingClient.SkuType.INAPP);
        this.config = config;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paid_inapp);
        Resources resources = getResources();
        // The color is resolved once and reused for the status bar, header background, oval fill
        // and product items.
        int colorItem = ResourcesCompat.getColor(resources, config.colorItemResId, null);
        // The free quantity is an int from the theme. It is both a format argument of the bottom
        // prompt and the count that picks the plural form of the free-item name; for example, in
        // English 1 selects the "one" form and 3 the "other" form.
        int freeQty = ResUtils.attrInt(this, config.subscriptionFreeQty);
        ((CoordinatorLayout) findViewById(R.id.activityPaidInappCoordinator)).setStatusBarBackgroundColor(colorItem);
        findViewById(R.id.activityPaidInappTopBgStatusEnhancer).setBackgroundColor(colorItem);
        ((ImageView) findViewById(R.id.activityPaidInappTopIcon)).setImageResource(config.iconDrawableResId);
        ((TextView) findViewById(R.id.activityPaidInappTopTitle)).setText(config.titleStringResId);
        ((TextView) findViewById(R.id.activityPaidInappTopSubTitle)).setText(config.subTitleStringResId);
        ((OvalSeparatorView) findViewById(R.id.activityPaidInappTopOval)).setOvalFillColor(colorItem);
        // The CTA and the close button share this activity's onClick, which dispatches on view id.
        findViewById(R.id.activityPaidInappTopCta).setOnClickListener(this);
        ((TextView) findViewById(R.id.activityPaidInappBottomSubPrompt)).setText(resources.getString(config.subscriptionSubPrompt, freeQty, resources.getQuantityString(config.itemFreeNamePluralRes, freeQty)));
        findViewById(R.id.activityPaidInappBottomClose).setOnClickListener(this);
        RecyclerView recyclerViewProducts = findViewById(R.id.activityPaidInappBottomProducts);
        RecyclerView.LayoutManager layoutManagerProducts = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerViewProducts.setLayoutManager(layoutManagerProducts);
        // This activity is the adapter's listener, so a product click reaches the billing code in
        // BaseBillingActivity.
        adapterProducts = new ProductItemsAdapter(getLayoutInflater(), colorItem, config.itemNamePluralRes, this);
        recyclerViewProducts.setAdapter(adapterProducts);
        // Data is set before prices are known; onPricesUpdated refreshes the rows after the parent
        // writes prices into these same products.
        adapterProducts.setData(config.products);
    }

    @Override
    public final void onClick(View view) {
        // Only the two buttons registered in onCreate use this listener; any other id throws.
        switch (view.getId()) {
            case R.id.activityPaidInappTopCta:
                onGetSmashPlusClicked();
                break;
            case R.id.activityPaidInappBottomClose:
                supportFinishAfterTransition();
                break;
            default:
                throw new RuntimeException();
        }
    }

    @Override
    protected void onPricesUpdated() {
        adapterProducts.notifyDataSetChanged();
    }

    protected abstract void onGetSmashPlusClicked();

    /**
     * Bundle of resource ids and products that a subclass hands to the constructor; each
     * annotation marks which resource kind its int must be.
     */
    protected static class Config {
        @StringRes
        final int titleStringResId;
        @StringRes
        final int subTitleStringResId;
        @DrawableRes
        final int iconDrawableResId;
        @ColorRes
        final int colorItemResId;
        @PluralsRes
        final int itemNamePluralRes;
        @PluralsRes
        final int itemFreeNamePluralRes;
        /**
         * Format string that takes the free quantity and then the pluralized free-item name.
         */
        @StringRes
        final int subscriptionSubPrompt;
        /**
         * An attribute id, not a value; onCreate resolves it against the theme with
         * ResUtils.attrInt.
         */
        @AttrRes
        final int subscriptionFreeQty;
        final Product[] products;

        public Config(@StringRes int titleStringResId, @StringRes int subTitleStringResId, @DrawableRes int iconDrawableResId, @ColorRes int colorItemResId, @PluralsRes int itemNamePluralRes, @PluralsRes int itemFreeNamePluralRes, @StringRes int subscriptionSubPrompt, @AttrRes int subscriptionFreeQty, Product[] products) {
            this.titleStringResId = titleStringResId;
            this.subTitleStringResId = subTitleStringResId;
            this.iconDrawableResId = iconDrawableResId;
            this.colorItemResId = colorItemResId;
            this.itemNamePluralRes = itemNamePluralRes;
            this.itemFreeNamePluralRes = itemFreeNamePluralRes;
            this.subscriptionSubPrompt = subscriptionSubPrompt;
            this.subscriptionFreeQty = subscriptionFreeQty;
            this.products = products;
        }
    }
}
