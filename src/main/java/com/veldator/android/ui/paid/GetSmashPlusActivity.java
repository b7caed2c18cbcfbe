/*
 * Shows the subscription purchase screen: a swipeable pager of feature pages with a dot indicator,
 * and a horizontal list of four fixed subscription products. The products are priced and bought
 * through BaseBillingActivity with SKU type SUBS. Callers may open the screen at a feature or page
 * index, carried as the feature_position extra, which selects the starting pager page. The only
 * click handled here is close; product clicks go to the billing parent.
 */
package com.veldator.android.ui.paid;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.veldator.android.R;
import com.veldator.android.model.Product;
import com.veldator.android.model.SmashPlusFeature;

import me.relex.circleindicator.CircleIndicator;

public class GetSmashPlusActivity extends BaseBillingActivity implements ProductItemsAdapter.Listener, View.OnClickListener {
    private ProductItemsAdapter adapterProducts;

    public GetSmashPlusActivity() {
        // Before the store query, the parent prefixes each sku here with the package name and a
        // dot.
        super(new Product[]{
                new Product(1, "1m.subscription.smash.plus", 0),
                new Product(3, "3m.subscription.smash.plus", 20),
                new Product(6, "6m.subscription.smash.plus", 35),
                new Product(12, "1y.subscription.smash.plus", 50)
        }, BillingClient.SkuType.SUBS);
    }

    public static void start(Context context) {
        // Opens on the first feature page.
        start(context, 0);
    }

    public static void start(Context context, SmashPlusFeature feature) {
        // The feature becomes its pager index; a feature missing from the pager's list also maps
        // to page 0.
        start(context, GetSmashPlusFeaturesPagerAdapter.position(feature));
    }

    public static void start(Context context, int position) {
        Intent intent = new Intent(context, GetSmashPlusActivity.class);
        // The key must match the one read in onCreate.
        intent.putExtra("feature_position", position);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_smash_plus);
        Resources resources = getResources();
        int colorBg = ResourcesCompat.getColor(resources, R.color.logoMagenta, null);
        ViewPager pagerFeatures = findViewById(R.id.activityGetSmashPlusFeaturesPager);
        PagerAdapter adapterFeatures = new GetSmashPlusFeaturesPagerAdapter(getLayoutInflater());
        pagerFeatures.setAdapter(adapterFeatures);
        // A missing extra defaults to page 0.
        pagerFeatures.setCurrentItem(getIntent().getIntExtra("feature_position", 0));
        CircleIndicator indicatorFeatures = findViewById(R.id.activityGetSmashPlusFeaturesPageIndicator);
        // The indicator follows the pager's pages and current item.
        indicatorFeatures.setViewPager(pagerFeatures);
        RecyclerView recyclerViewProducts = findViewById(R.id.activityGetSmashPlusProducts);
        RecyclerView.LayoutManager layoutManagerProducts = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerViewProducts.setLayoutManager(layoutManagerProducts);
        // Product rows are drawn with the logo magenta color and labeled with the monthly_period
        // plural.
        adapterProducts = new ProductItemsAdapter(getLayoutInflater(), colorBg, R.plurals.monthly_period, this);
        adapterProducts.setData(products);
        recyclerViewProducts.setAdapter(adapterProducts);
        findViewById(R.id.activityGetSmashPlusClose).setOnClickListener(this);
    }

    @Override
    protected void onPricesUpdated() {
        // The rows show the prices the parent has just written into the same Product objects.
        adapterProducts.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activityGetSmashPlusClose:
                supportFinishAfterTransition();
                break;
            default:
                throw new RuntimeException();
        }
    }
}
