/*
 * Lists each subscription feature with an option switch under it and keeps the switches in line
 * with the user's subscription and settings. Switch states are set from App.content on resume and
 * from Me, Me.Subscription and Me.Settings events. The changingOutside flag marks these changes
 * made from code so that onCheckedChanged ignores them. A user toggle opens the subscription
 * screen at the matching feature page, except that the hide-age and hide-distance switches send a
 * profile edit when a subscription exists.
 */
package com.veldator.android.ui.paid;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldator.android.App;
import com.veldator.android.R;
import com.veldator.android.model.Me;
import com.veldator.android.model.SmashPlusFeature;
import com.veldator.android.model.api.MeEditRq;
import com.veldator.android.ui.BaseActivity;
import com.veldator.android.util.ResUtils;
import com.veldator.android.util.UiUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MySmashPlusActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    private SwitchCompat switchVisibility;
    private SwitchCompat switchBoosts;
    private SwitchCompat switchSuperSmashes;
    private SwitchCompat switchUndo;
    private SwitchCompat switchYourInfoAge;
    private SwitchCompat switchYourInfoDistance;
    /**
     * True while process sets switches from code; onCheckedChanged returns early, so those changes
     * open no screen and send no request.
     */
    private boolean changingOutside;
    /**
     * Cached from the last subscription processed; decides whether the your-info switches edit
     * settings or open the purchase screen.
     */
    private boolean hasSubscription;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, MySmashPlusActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_smash_plus);
        Toolbar bar = findViewById(R.id.activityMySmashPlusToolbar);
        UiUtils.configureTop(this, bar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The switch fields are created here; process dereferences them, so this must run before
        // onResume or any event handler.
        renderFeatures(getLayoutInflater(), findViewById(R.id.activityMySmashPlusFeaturesContainer));
    }

    private void renderFeatures(LayoutInflater inflater, ViewGroup container) {
        Resources resources = getResources();
        renderFeature(inflater, container, SmashPlusFeature.VISIBILITY);
        // Each feature header is followed by its option switch, so views are added to the
        // container in exactly this order.
        switchVisibility = renderOption(inflater, container, R.string.my_smash_plus_visibility_prompt, getString(R.string.my_smash_plus_visibility_about));
        // The boost count comes from a theme attribute and also picks the plural noun; the about
        // string takes the count, then the noun.
        int quantityBoosts = ResUtils.attrInt(this, R.attr.smash_plus_rank_boosts);
        String namePlural = resources.getQuantityString(R.plurals.boost, quantityBoosts);
        renderFeature(inflater, container, SmashPlusFeature.BOOSTS);
        switchBoosts = renderOption(inflater, container, R.string.my_smash_plus_boosts_prompt, getString(R.string.my_smash_plus_boosts_about, quantityBoosts, namePlural));
        int quantitySuperSmashes = ResUtils.attrInt(this, R.attr.smash_plus_rank_super_smashes);
        String namePluralSuperSmashes = resources.getQuantityString(R.plurals.super_smash, quantitySuperSmashes);
        renderFeature(inflater, container, SmashPlusFeature.SUPER_SMASHES);
        // Here the format arguments are the noun and then the count, the reverse of the boosts
        // line.
        switchSuperSmashes = renderOption(inflater, container, R.string.my_smash_plus_super_smashes_prompt, getString(R.string.my_smash_plus_super_smashes_about, namePluralSuperSmashes, quantitySuperSmashes));
        renderFeature(inflater, container, SmashPlusFeature.UNDO);
        switchUndo = renderOption(inflater, container, R.string.my_smash_plus_undo_prompt, getString(R.string.my_smash_plus_undo_about));
        renderFeature(inflater, container, SmashPlusFeature.YOUR_INFO);
        switchYourInfoAge = renderOption(inflater, container, R.string.my_smash_plus_hide_age_prompt, getString(R.string.my_smash_plus_hide_age_about));
        switchYourInfoDistance = renderOption(inflater, container, R.string.my_smash_plus_hide_distance_prompt, getString(R.string.my_smash_plus_hide_distance_about));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied from the current App.content values on every resume, so the switches match
        // state that changed while this screen was not in front.
        process(App.content.subscription());
        process(App.content.settings());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubscription(Me.Subscription subscription) {
        process(subscription);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSettings(Me.Settings settings) {
        process(settings);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMe(Me me) {
        process(me.subscription);
        process(me.settings);
    }

    private void process(Me.Subscription subscription) {
        // Any type other than none counts as subscribed.
        hasSubscription = subscription.type != Me.Subscription.Type.none;
        changingOutside = true;
        // With a subscription, the four included features are shown on and locked. Without one,
        // they are off and enabled, so tapping one leads to the purchase screen.
        if (hasSubscription) {
            switchVisibility.setEnabled(false);
            switchVisibility.setChecked(true);
            switchBoosts.setEnabled(false);
            switchBoosts.setChecked(true);
            switchSuperSmashes.setEnabled(false);
            switchSuperSmashes.setChecked(true);
            switchUndo.setEnabled(false);
            switchUndo.setChecked(true);
        } else {
            switchVisibility.setEnabled(true);
            switchVisibility.setChecked(false);
            switchBoosts.setEnabled(true);
            switchBoosts.setChecked(false);
            switchSuperSmashes.setEnabled(true);
            switchSuperSmashes.setChecked(false);
            switchUndo.setEnabled(true);
            switchUndo.setChecked(false);
        }
        // Reset so that later user toggles are handled again.
        changingOutside = false;
    }

    private void process(Me.Settings settings) {
        changingOutside = true;
        // The switches mean "hide", so they show the inverse of the visible flags; for example,
        // ageVisible true leaves the age switch off.
        switchYourInfoAge.setChecked(!settings.getAgeVisible());
        switchYourInfoDistance.setChecked(!settings.getDistanceVisible());
        changingOutside = false;
    }

    private static void renderFeature(LayoutInflater inflater, ViewGroup container, SmashPlusFeature feature) {
        View layout = inflater.inflate(R.layout.layout_smash_plus_feature, container, false);
        ImageView imageView = layout.findViewById(R.id.layoutSmashPlusFeatureImage);
        imageView.setImageResource(feature.icon);
        TextView name = layout.findViewById(R.id.layoutSmashPlusFeatureName);
        name.setText(feature.name);
        TextView description = layout.findViewById(R.id.layoutSmashPlusFeatureDescription);
        description.setText(feature.description);
        container.addView(layout);
    }

    private SwitchCompat renderOption(LayoutInflater inflater, ViewGroup container, @StringRes int promptRes, String about) {
        View layout = inflater.inflate(R.layout.layout_smash_plus_feature_option, container, false);
        TextView prompt = layout.findViewById(R.id.layoutSmashPlusFeatureOptionPrompt);
        prompt.setText(promptRes);
        SwitchCompat switchOption = layout.findViewById(R.id.layoutSmashPlusFeatureOptionSwitch);
        switchOption.setText(about);
        // All switches share this activity's listener and are told apart by identity in
        // onCheckedChanged.
        switchOption.setOnCheckedChangeListener(this);
        container.addView(layout);
        return switchOption;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        if (changingOutside) {
            return;
        }
        if (switchVisibility == button) {
            // The switch has already flipped on screen; onResume's process call sets it back to
            // match the subscription when the user returns.
            GetSmashPlusActivity.start(this, SmashPlusFeature.VISIBILITY);
        } else if (switchBoosts == button) {
            GetSmashPlusActivity.start(this, SmashPlusFeature.BOOSTS);
        } else if (switchSuperSmashes == button) {
            GetSmashPlusActivity.start(this, SmashPlusFeature.SUPER_SMASHES);
        } else if (switchUndo == button) {
            GetSmashPlusActivity.start(this, SmashPlusFeature.UNDO);
        } else if (switchYourInfoAge == button) {
            if (hasSubscription) {
                // Checked means hide, so the request carries the negation; for example, turning
                // the switch on sends ageVisible(false).
                App.api.meEdit(new MeEditRq().ageVisible(!checked));
            } else {
                // Without a subscription, both your-info switches open the same YOUR_INFO page.
                GetSmashPlusActivity.start(this, SmashPlusFeature.YOUR_INFO);
            }
        } else if (switchYourInfoDistance == button) {
            if (hasSubscription) {
                App.api.meEdit(new MeEditRq().distanceVisible(!checked));
            } else {
                GetSmashPlusActivity.start(this, SmashPlusFeature.YOUR_INFO);
            }
        } else {
            throw new RuntimeException();
        }
    }
}
