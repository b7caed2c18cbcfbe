/*
 * Drives a Google Play Billing purchase screen for a fixed list of products of one SKU type.
 * onStart opens a BillingClient connection. Once setup succeeds, the code either queries prices
 * for every product or, if a product was clicked while disconnected, launches the purchase flow
 * for that product. Prices from the SKU details reply are written onto the shared Product objects
 * through productBySku, and subclasses then redraw in onPricesUpdated. Completed purchases are
 * bundled into one TransactionRq for the API, and the activity finishes on a TransactionRs event,
 * on job dialog dismissal or on service disconnect.
 */
package com.veldator.android.ui.paid;

import android.support.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.veldator.android.App;
import com.veldator.android.R;
import com.veldator.android.model.Product;
import com.veldator.android.model.api.TransactionRq;
import com.veldator.android.model.api.TransactionRs;
import com.veldator.android.ui.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

abstract class BaseBillingActivity extends BaseActivity implements ProductItemsAdapter.Listener, PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {
    /**
     * Billing SKU type passed unchanged to both the details query and the purchase flow, so all
     * products of one screen share it.
     */
    private final String skuType;
    protected final Product[] products;
    private BillingClient billingClient;
    /**
     * Product the user clicked; null means the next successful setup loads prices instead of
     * starting a purchase.
     */
    private Product productToPay;
    /**
     * Maps the full store SKU (package name, a dot, then Product.sku) to its Product so details
     * responses can be matched back; rebuilt on every price query.
     */
    private Map<String, Product> productBySku;

    protected BaseBillingActivity(Product[] products, String skuType) {
        this.products = products;
        this.skuType = skuType;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared so the connection opened here loads prices rather than resuming a purchase
        // chosen before the activity was stopped.
        productToPay = null;
        // The blocking dialog stays up until prices arrive; dismissing it closes the activity
        // through onJobDialogDismiss.
        jobBlockShow(R.string.paid_loading_products);
        billingClient();
    }

    @Override
    protected void onStop() {
        if (billingClient != null) {
            billingClient.endConnection();
            // Nulling lets onProductItemClicked detect a closed connection and reconnect before
            // paying.
            billingClient = null;
        }
        super.onStop();
    }

    @Override
    public void onJobDialogDismiss() {
        supportFinishAfterTransition();
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        // Any other response code, or a null list, leaves the screen as is and sends no request.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            TransactionRq rq = new TransactionRq();
            for (Purchase purchase : purchases) {
                String sku = purchase.getSku();
                String orderId = purchase.getOrderId();
                String signature = purchase.getSignature();
                String purchaseToken = purchase.getPurchaseToken();
                long purchaseTime = purchase.getPurchaseTime();
                // Each purchase becomes one item, so an update carrying several purchases yields a
                // single request.
                rq.list.add(new TransactionRq.Item(sku, orderId, signature, purchaseToken, purchaseTime));
            }
            jobBlockShow(R.string.job_block_dialog_msg);
            // The blocking dialog shown above stays up until onTransaction hides it and finishes
            // the screen.
            App.api.transactions(rq);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTransaction(TransactionRs response) {
        jobBlockHide();
        supportFinishAfterTransition();
    }

    @Override
    public void onBillingSetupFinished(int billingResponseCode) {
        if (billingResponseCode == BillingClient.BillingResponse.OK) {
            // A pending product means the connection was opened by a click, so payment starts
            // right away; otherwise prices are fetched.
            if (productToPay == null) {
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                // Store SKUs are the package name plus a dot plus Product.sku; for package p and
                // sku s the query asks for p.s, the same form billingPay builds.
                String paidProductScope = getPackageName() + ".";
                List<String> skuIdList = new ArrayList<>();
                productBySku = new HashMap<>();
                for (Product product : products) {
                    String sku = paidProductScope + product.sku;
                    skuIdList.add(sku);
                    productBySku.put(sku, product);
                }
                builder.setType(skuType);
                builder.setSkusList(skuIdList);
                billingClient.querySkuDetailsAsync(builder.build(), this);
            } else {
                billingPay();
            }
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        supportFinishAfterTransition();
    }

    @Override
    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            for (SkuDetails detail : skuDetailsList) {
                // Each returned SKU is looked up in the map filled by the query above and gets its
                // price. If the response is not OK, the loading dialog is not hidden.
                productBySku.get(detail.getSku()).setPrice(detail.getPrice());
            }
            jobBlockHide();
            onPricesUpdated();
        }
    }

    @Override
    public void onProductItemClicked(Product product) {
        productToPay = product;
        // The connection is null after onStop. billingClient() reconnects, and
        // onBillingSetupFinished then calls billingPay because productToPay is now set.
        if (billingClient == null) {
            billingClient();
        } else {
            billingPay();
        }
    }

    private void billingClient() {
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        builder.setListener(this);
        // The activity is both the purchase listener set here and the state listener passed to
        // startConnection.
        billingClient = builder.build();
        billingClient.startConnection(this);
    }

    private void billingPay() {
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        // Must build the same package-prefixed SKU as the price query, or the flow targets a
        // different product.
        builder.setSku(getPackageName() + "." + productToPay.sku);
        builder.setType(skuType);
        billingClient.launchBillingFlow(this, builder.build());
    }

    protected abstract void onPricesUpdated();
}
