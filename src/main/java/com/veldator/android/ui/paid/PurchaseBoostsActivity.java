/*
 * Screen for buying boosts. It only hands a fixed Config to BaseBillingInAppActivity: title,
 * subtitle, image, color, two plural resources, button text, rank attribute and five products. Its
 * subscription button opens GetSmashPlusActivity on the boosts feature.
 */
package com.veldator.android.ui.paid;

import com.veldator.android.R;
import com.veldator.android.model.Product;
import com.veldator.android.model.SmashPlusFeature;
import com.veldator.android.ui.BaseActivity;

public class PurchaseBoostsActivity extends BaseBillingInAppActivity {
    public static void start(BaseActivity activity) {
        start(activity, PurchaseBoostsActivity.class);
    }

    /**
     * The product list is hard-coded here, so changing the offered packs means editing this array.
     */
    public PurchaseBoostsActivity() {
        super(new Config(
                R.string.purchase_boosts_title,
                R.string.purchase_boosts_subtitle,
                R.drawable.img_gump2,
                R.color.black_sct_40,
                R.plurals.boost,
                R.plurals.free_boost,
                R.string.purchase_boosts_btn_get_smash_plus_sub,
                R.attr.smash_plus_rank_boosts,
                new Product[] {
                        new Product(1, "1.boost", 0),
                        new Product(5, "5.boosts", 20),
                        new Product(10, "10.boosts", 30),
                        new Product(20, "20.boosts", 35),
                        new Product(50, "50.boosts", 50),
                }
        ));
    }

    /**
     * Passing SmashPlusFeature.BOOSTS tells the subscription screen which feature led there.
     */
    @Override protected void onGetSmashPlusClicked() {
        GetSmashPlusActivity.start(this, SmashPlusFeature.BOOSTS);
    }
}
