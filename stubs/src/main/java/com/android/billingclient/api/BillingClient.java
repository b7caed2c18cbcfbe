// Stand-in for com.android.billingclient:billing 1.x (Google Play Billing Library), which is not
// served here, and for the Google Play store behind it, which is a host service absent here.
//
// It connects (onBillingSetupFinished(OK) posted on the main looper), lists the skus of a small
// built-in catalogue with their prices, and answers every purchase flow UNPAID: the
// PurchasesUpdatedListener gets USER_CANCELED and no purchase, as when the buyer backs out of the
// store's dialog.
//
// TEST HOOKS - only test code may set these; app code and the start command never do:
//   testPaid        true: a purchase flow of a listed sku completes and the listener gets
//                   OK with one Purchase (sku, orderId, signature, purchaseToken, purchaseTime).
//   testServiceDown true: a connection request is answered with onBillingServiceDisconnected().
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BillingClient {

    /** Only tests may set this. See the top of this file. */
    public static volatile boolean testPaid = false;
    /** Only tests may set this. See the top of this file. */
    public static volatile boolean testServiceDown = false;

    private static final String TAG = "BillingClient";

    public @interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /**
     * The stand-in store's catalogue. A store sku is "<package>.<units><m|y>?.<kind>"; the kind
     * (matched by pattern) gives the sku type and the price of one unit in micros. Units are
     * items for in-app kinds and months for subscriptions ("1y" counts 12 months). Skus of no
     * listed kind are unknown to the store.
     */
    private static final Object[][] CATALOGUE = {
            {"boosts?", SkuType.INAPP, 990000L},
            {"super\\.smash(es)?", SkuType.INAPP, 1490000L},
            {"subscription\\.smash\\.plus", SkuType.SUBS, 9990000L},
    };
    private static final Pattern STORE_SKU = Pattern.compile("(\\d+)([my]?)\\.(.+)");

    private final Context context;
    private final PurchasesUpdatedListener purchasesListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    /** 0 disconnected, 1 connecting, 2 connected, 3 closed. */
    private volatile int state = 0;

    private BillingClient(Context context, PurchasesUpdatedListener purchasesListener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(context, listener);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        if (state == 2) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onBillingSetupFinished(BillingResponse.OK);
                }
            });
            return;
        }
        if (state == 3) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onBillingSetupFinished(BillingResponse.DEVELOPER_ERROR);
                }
            });
            return;
        }
        state = 1;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (state != 1) return;
                if (testServiceDown) {
                    state = 0;
                    listener.onBillingServiceDisconnected();
                } else {
                    state = 2;
                    listener.onBillingSetupFinished(BillingResponse.OK);
                }
            }
        });
    }

    public void endConnection() {
        state = 3;
        main.removeCallbacksAndMessages(null);
    }

    private boolean isReady() {
        return state == 2;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        if (!isReady()) {
            listener.onSkuDetailsResponse(BillingResponse.SERVICE_DISCONNECTED, null);
            return;
        }
        final List<SkuDetails> list = new ArrayList<>();
        if (params.getSkuType() == null) {
            Log.w(TAG, "Please fix the input params. SKU type can't be empty.");
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onSkuDetailsResponse(BillingResponse.DEVELOPER_ERROR, null);
                }
            });
            return;
        }
        for (String sku : params.getSkusList()) {
            Long micros = priceMicros(sku, params.getSkuType());
            if (micros != null) {
                list.add(new SkuDetails(sku, params.getSkuType(), formatPrice(micros)));
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(BillingResponse.OK, list);
            }
        });
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return answer(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        if (params.getSkuType() == null || params.getSku() == null) {
            return answer(BillingResponse.DEVELOPER_ERROR, null);
        }
        if (priceMicros(params.getSku(), params.getSkuType()) == null) {
            return answer(BillingResponse.ITEM_UNAVAILABLE, null);
        }
        if (!testPaid) {
            // The buyer did not pay: the store dialog closes without a purchase.
            Log.i(TAG, "Purchase flow for " + params.getSku() + " ended unpaid");
            answer(BillingResponse.USER_CANCELED, null);
            return BillingResponse.OK;
        }
        answer(BillingResponse.OK, Collections.singletonList(purchase(params.getSku())));
        return BillingResponse.OK;
    }

    private int answer(final int responseCode, final List<Purchase> purchases) {
        post(new Runnable() {
            @Override
            public void run() {
                purchasesListener.onPurchasesUpdated(responseCode, purchases);
            }
        });
        return responseCode;
    }

    private void post(final Runnable runnable) {
        main.post(new Runnable() {
            @Override
            public void run() {
                // A closed client calls no listener.
                if (state != 3) runnable.run();
            }
        });
    }

    /**
     * The price of a store sku of the given type, or null when the store does not list it.
     */
    private Long priceMicros(String storeSku, String skuType) {
        String prefix = context.getPackageName() + ".";
        if (!storeSku.startsWith(prefix)) return null;
        Matcher matcher = STORE_SKU.matcher(storeSku.substring(prefix.length()));
        if (!matcher.matches()) return null;
        long units = Long.parseLong(matcher.group(1));
        String period = matcher.group(2);
        String kind = matcher.group(3);
        for (Object[] entry : CATALOGUE) {
            if (kind.matches((String) entry[0]) && entry[1].equals(skuType)) {
                boolean subscription = SkuType.SUBS.equals(skuType);
                // Subscriptions are sold by months or years, items by count.
                if (subscription == period.isEmpty()) return null;
                if ("y".equals(period)) units *= 12;
                return units * (Long) entry[2];
            }
        }
        return null;
    }

    private static String formatPrice(long micros) {
        return String.format(Locale.US, "$%.2f", micros / 1000000.0);
    }

    private Purchase purchase(String sku) {
        long purchaseTime = System.currentTimeMillis();
        String orderId = String.format(Locale.US, "GPA.%04d-%04d-%04d-%05d",
                random.nextInt(10000), random.nextInt(10000), random.nextInt(10000), random.nextInt(100000));
        byte[] tokenBytes = new byte[32];
        random.nextBytes(tokenBytes);
        String purchaseToken = Base64.encodeToString(tokenBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        String data = "{\"orderId\":\"" + orderId + "\",\"packageName\":\"" + context.getPackageName()
                + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":" + purchaseTime
                + ",\"purchaseState\":0,\"purchaseToken\":\"" + purchaseToken + "\"}";
        String signature;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(Charset.forName("UTF-8")));
            signature = Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        Log.i(TAG, "Purchase flow for " + sku + " paid (test): " + orderId);
        return new Purchase(sku, orderId, signature, purchaseToken, purchaseTime);
    }
}
