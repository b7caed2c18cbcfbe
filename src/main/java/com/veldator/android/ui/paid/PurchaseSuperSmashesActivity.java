/*
 * Screen for buying super smashes, built the same way as the boosts screen. It supplies one fixed
 * Config of resources and five products to BaseBillingInAppActivity. Its subscription button opens
 * GetSmashPlusActivity on the super smashes feature.
 */
package com.veldator.android.ui.paid;

import com.veldator.android.R;
import com.veldator.android.model.Product;
import com.veldator.android.model.SmashPlusFeature;
import com.veldator.android.ui.BaseActivity;

public class PurchaseSuperSmashesActivity extends BaseBillingInAppActivity {
    public static void start(BaseActivity activity) {
        start(activity, PurchaseSuperSmashesActivity.class);
    }

    /**
     * The packs differ from the boosts screen, using 25 instead of 20, and each entry carries its
     * own string.
     */
    public PurchaseSuperSmashesActivity() {
        super(new Config(
                R.string.purchase_super_smashes_title,
                R.string.purchase_super_smashes_subtitle,
                R.drawable.img_homer,
                R.color.black_sct_45,
                R.plurals.super_smash,
                R.plurals.free_super_smash,
                R.string.purchase_btn_get_smash_plus_sub_super_smashes,
                R.attr.smash_plus_rank_super_smashes,
                new Product[] {
                        new Product(1, "1.super.smash", 0),
                        new Product(5, "5.super.smashes", 20),
                        new Product(10, "10.super.smashes", 30),
                        new Product(25, "25.super.smashes", 36),
                        new Product(50, "50.super.smashes", 50),
                }
        ));
    }

    /**
     * SmashPlusFeature.SUPER_SMASHES tells the subscription screen which feature the user came
     * from.
     */
    @Override protected void onGetSmashPlusClicked() {
        GetSmashPlusActivity.start(this, SmashPlusFeature.SUPER_SMASHES);
    }
}
