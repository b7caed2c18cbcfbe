/*
 * Fixed set of five SmashPlusFeature constants, each pairing a title string resource, a
 * description string resource and a drawable. The private constructor means no other instances can
 * be created outside this class.
 */
package com.veldator.android.model;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import com.veldator.android.R;

public class SmashPlusFeature {

    public static final SmashPlusFeature VISIBILITY = new SmashPlusFeature(R.string.smash_plus_feature_visibility_title, R.string.smash_plus_feature_visibility_info, R.drawable.ic_email);
    public static final SmashPlusFeature BOOSTS = new SmashPlusFeature(R.string.smash_plus_feature_boosts_title, R.string.smash_plus_feature_boosts_info, R.drawable.ic_boost);
    public static final SmashPlusFeature SUPER_SMASHES = new SmashPlusFeature(R.string.smash_plus_feature_super_smashes_title, R.string.smash_plus_feature_super_smashes_info, R.drawable.ic_super_smash);
    public static final SmashPlusFeature UNDO = new SmashPlusFeature(R.string.smash_plus_feature_undo_title, R.string.smash_plus_feature_undo_info, R.drawable.ic_undo);
    public static final SmashPlusFeature YOUR_INFO = new SmashPlusFeature(R.string.smash_plus_feature_your_info_title, R.string.smash_plus_feature_your_info_info, R.drawable.ic_eye);

    /**
     * These hold Android resource ids, not text or images, so callers must resolve them through a
     * Context or Resources before display; name holds the title string.
     */
    @StringRes public final int name;
    @StringRes public final int description;
    @DrawableRes public final int icon;

    private SmashPlusFeature(@StringRes int name, @StringRes int description, @DrawableRes int icon) {
        this.name = name;
        this.description = description;
        this.icon = icon;
    }
}
