/*
 * Settings screen that copies the user's stored settings into switches and an age range bar, and
 * turns each user change into a MeEditRq sent through App.api. Settings arrive from App.content on
 * resume and from Me events. process writes them into the widgets with changingOutside raised, so
 * the change callbacks this causes send nothing back. Buttons log an analytics tap, then open a
 * purchase screen, share, rate, a web page or the licences screen. Sign-out, Facebook resync and
 * account deletion first ask for confirmation, then show a blocking job dialog, which the
 * sign-out, Facebook-sync and API-failure handlers hide.
 */
package com.veldator.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.appyvet.materialrangebar.RangeBar;
import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;
import com.veldator.android.App;
import com.veldator.android.Emoji;
import com.veldator.android.R;
import com.veldator.android.event.ApiFailureEvent;
import com.veldator.android.event.FacebookSyncEvent;
import com.veldator.android.event.SignOutCompletedEvent;
import com.veldator.android.model.Me;
import com.veldator.android.model.User;
import com.veldator.android.model.api.MeEditRq;
import com.veldator.android.ui.paid.GetSmashPlusActivity;
import com.veldator.android.ui.paid.PurchaseBoostsActivity;
import com.veldator.android.ui.paid.PurchaseSuperSmashesActivity;
import com.veldator.android.util.UiUtils;
import com.veldator.android.view.RangeBarOwn;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsActivity extends BaseActivity
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        ConfirmDialogFragment.Listener,
        RangeBar.OnRangeBarChangeListener,
        RangeBarOwn.OnChangeCompleteListener {

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        activity.startActivity(intent);
    }

    private TextView textSmashPlus;
    private TextView textShowMe;
    private SwitchCompat switchShowMeWomen;
    private SwitchCompat switchShowMeMen;
    private TextView textAgeRange;
    private TextView textAgeFromTo;
    private RangeBarOwn rangeAgeFromTo;
    private SwitchCompat switchEnableMe;
    private SwitchCompat switchNotifyNewBump;
    private SwitchCompat switchNotifyNewMsg;
    private SwitchCompat switchNotifySmashes;
    /**
     * True only while process is pushing stored settings into the widgets. onCheckedChanged
     * returns early while it is set, so loading settings never sends them back as edits.
     */
    private boolean changingOutside;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        UiUtils.configureTop(this, findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // top
        findViewById(R.id.buttonSmashPlus).setOnClickListener(this);
        findViewById(R.id.buttonGetSuperSmashes).setOnClickListener(this);
        findViewById(R.id.buttonGetBoosts).setOnClickListener(this);

        textSmashPlus = findViewById(R.id.textSmashPlusTitle);

        // discovery
        textShowMe = findViewById(R.id.textShowMe);
        switchShowMeWomen = findViewById(R.id.switchShowMeWomen);
        switchShowMeWomen.setOnCheckedChangeListener(this);
        switchShowMeMen = findViewById(R.id.switchShowMeMen);
        switchShowMeMen.setOnCheckedChangeListener(this);
        textAgeRange = findViewById(R.id.textAgeRange);
        textAgeFromTo = findViewById(R.id.textAgeFromTo);
        rangeAgeFromTo = findViewById(R.id.rangeAgeFromTo);
        rangeAgeFromTo.setOnRangeBarChangeListener(this);
        rangeAgeFromTo.setOnChangeCompleteListener(this);
        // Every view given this activity as click or change listener must have a case in onClick
        // or onCheckedChanged, because both throw on an unknown view.
        rangeAgeFromTo.setDrawTicks(false);

        // me
        switchEnableMe = findViewById(R.id.switchEnableMyProfileInSmash);
        switchEnableMe.setOnCheckedChangeListener(this);
        switchNotifyNewBump = findViewById(R.id.switchNotifyNewBumps);
        switchNotifyNewBump.setOnCheckedChangeListener(this);
        switchNotifyNewMsg = findViewById(R.id.switchNotifyNewMessages);
        switchNotifyNewMsg.setOnCheckedChangeListener(this);
        switchNotifySmashes = findViewById(R.id.switchNotifyNewSmashes);
        switchNotifySmashes.setOnCheckedChangeListener(this);

        // support
        TextView textFeedback = findViewById(R.id.buttonProvideFeedback);
        textFeedback.setText(Emoji.e(R.string.settings_support_provide_feedback, "\uD83D\uDCDD"));
        textFeedback.setOnClickListener(this);
        TextView textShareSmash = findViewById(R.id.buttonShareSmash);
        textShareSmash.setText(Emoji.e(R.string.settings_support_share_smash, "⚡"));
        textShareSmash.setOnClickListener(this);
        TextView textRateSmash = findViewById(R.id.buttonRateSmash);
        textRateSmash.setText(Emoji.e(R.string.settings_support_rate_smash, "⭐"));
        textRateSmash.setOnClickListener(this);

        // account
        findViewById(R.id.buttonResyncFacebook).setOnClickListener(this);

        // legal
        TextView textPrivacyPolicy = findViewById(R.id.buttonPrivacyPolicy);
        textPrivacyPolicy.setText(Emoji.e(R.string.settings_legal_privacy_policy, "\uD83D\uDCDD"));
        textPrivacyPolicy.setOnClickListener(this);
        TextView textTermsOfService = findViewById(R.id.buttonTermsOfService);
        textTermsOfService.setText(Emoji.e(R.string.settings_legal_terms_of_service, "\uD83D\uDCD5"));
        textTermsOfService.setOnClickListener(this);
        TextView textLicences = findViewById(R.id.buttonLicences);
        textLicences.setText(Emoji.e(R.string.settings_legal_licences, "\uD83D\uDCDA"));
        textLicences.setOnClickListener(this);

        // logout
        findViewById(R.id.buttonLogout).setOnClickListener(this);

        TextView textVersion = findViewById(R.id.textVersion);
        textVersion.setText(getString(R.string.settings_version, App.versionName()));

        findViewById(R.id.buttonDeleteAccount).setOnClickListener(this);
    }

    /**
     * Labels that pair a string with an emoji for the title and the discovery and notification
     * rows are set here. The support and legal buttons were already labelled in onCreate.
     */
    @Override protected void onEmojiReady() {
        textSmashPlus.setText(Emoji.e(R.string.settings_smash_plus_title, "\uD83D\uDD25"));

        switchShowMeWomen.setText(Emoji.e(R.string.settings_discovery_women, "\uD83D\uDC69"));
        switchShowMeMen.setText(Emoji.e(R.string.settings_discovery_men, "\uD83D\uDC68"));
        textAgeRange.setText(Emoji.e(R.string.settings_age_range_title, "\uD83D\uDD0E"));

        switchEnableMe.setText(Emoji.e(R.string.settings_enable_me, "✓"));
        switchNotifyNewBump.setText(Emoji.e(R.string.settings_notifications_new_bumps, "\uD83D\uDC4A"));
        switchNotifyNewMsg.setText(Emoji.e(R.string.settings_notifications_new_msg, "\uD83D\uDCAC"));
        switchNotifySmashes.setText(Emoji.e(R.string.settings_notifications_smashes, "\uD83D\uDC4B"));
    }

    @Override protected void onResume() {
        super.onResume();
        // The cached settings are reapplied each time the screen returns to the foreground, so the
        // widgets show the latest known state without sending any edit.
        process(App.content.settings());
    }

    /**
     * Each branch logs its analytics tap before acting. Any view id without a case throws, so
     * every view registered with this listener needs a branch.
     */
    @Override public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonSmashPlus: {
                App.analytics.settings.tapSmashPlus();
                GetSmashPlusActivity.start(this);
                break;
            }
            case R.id.buttonGetSuperSmashes: {
                App.analytics.settings.tapGetSuperSmashes();
                PurchaseSuperSmashesActivity.start(this);
                break;
            }
            case R.id.buttonGetBoosts: {
                App.analytics.settings.tapGetBoosts();
                PurchaseBoostsActivity.start(this);
                break;
            }
            case R.id.buttonProvideFeedback: {
                App.analytics.settings.tapProvideFeedback();
                break;
            }
            case R.id.buttonShareSmash: {
                App.analytics.settings.tapShareSmashApp();
                App.share();
                break;
            }
            case R.id.buttonRateSmash: {
                App.analytics.settings.tapRateSmashApp();
                App.rate();
                break;
            }
            case R.id.buttonResyncFacebook: {
                App.analytics.settings.tapResyncFacebookAccount();
                // 1: resync facebook account
                ConfirmDialogFragment.show(this, 1);
                break;
            }
            case R.id.buttonPrivacyPolicy: {
                App.analytics.settings.tapPrivacyPolicy();
                App.openUrl("https://app.example/privacy.html");
                break;
            }
            case R.id.buttonTermsOfService: {
                App.analytics.settings.tapTermsOfService();
                App.openUrl("https://app.example/terms.html");
                break;
            }
            case R.id.buttonLicences: {
                App.analytics.settings.tapLicenses();
                // Auto-detection is off, so the licences screen lists only the libraries named
                // here. The R.string fields let the library find its definitions among the app's
                // string resources.
                new LibsBuilder()
                        .withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
                        .withActivityTitle(getString(R.string.licences_title))
                        .withAutoDetect(false)
                        .withFields(R.string.class.getFields())
                        .withLibraries("gson", "OkHttp", "okio", "appcompat_v7", "design", "recyclerview_v7", "gridlayout_v7", "support_v4", "retrofit")
                        .start(this);
                break;
            }
            case R.id.buttonLogout: {
                App.analytics.settings.tapLogout();
                // 2: logout
                ConfirmDialogFragment.show(this, 2);
                break;
            }
            case R.id.buttonDeleteAccount: {
                App.analytics.settings.tapDeleteAccount();
                // 3: delete account
                ConfirmDialogFragment.show(this, 3);
                break;
            }
            default: {
                throw new RuntimeException();
            }
        }
    }

    /**
     * For the two discovery switches, the request is built from both switch states, not from the
     * checked argument. Both on gives U, only women gives F, and only men gives M. If the change
     * left both off, the other gender is sent instead. For example, with women already off,
     * unchecking men sends F. The switches stay as they are until process applies settings with
     * that gender.
     */
    @Override public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if (changingOutside) {
            return;
        }

        if (switchShowMeWomen == compoundButton || switchShowMeMen == compoundButton) {
            User.Gender gender;
            if (switchShowMeWomen.isChecked() && switchShowMeMen.isChecked()) {
                gender = User.Gender.U;
            } else if (switchShowMeWomen.isChecked()) {
                gender = User.Gender.F;
            } else if (switchShowMeMen.isChecked()) {
                gender = User.Gender.M;
            } else {
                if (switchShowMeMen == compoundButton) {
                    gender = User.Gender.F;
                } else {
                    gender = User.Gender.M;
                }
            }
            App.api.meEdit(new MeEditRq().matchGender(gender));
        } else if (switchEnableMe == compoundButton) {
            App.analytics.settings.tapEnableMeInSmash(checked);
            App.api.meEdit(new MeEditRq().matchSearchable(checked));
        } else if (switchNotifyNewBump == compoundButton) {
            App.analytics.settings.tapNotificationsNewBumps(checked);
            App.api.meEdit(new MeEditRq().pushBumps(checked));
        } else if (switchNotifyNewMsg == compoundButton) {
            App.analytics.settings.tapNotificationsNewMessages(checked);
            App.api.meEdit(new MeEditRq().pushMessage(checked));
        } else if (switchNotifySmashes == compoundButton) {
            App.analytics.settings.tapNotificationsNewSmashes(checked);
            App.api.meEdit(new MeEditRq().pushSmashes(checked));
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * This only updates the age text while the pins move. No request is sent until the drag
     * completes.
     */
    @Override public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                                String leftPinValue, String rightPinValue) {
        ageFromTo(leftPinValue, rightPinValue);
    }

    /**
     * The pin values are parsed as integers, so they must be numeric text or Integer.valueOf
     * throws NumberFormatException.
     */
    @Override public void onChangeCompleted(RangeBarOwn rangeBar) {
        App.api.meEdit(new MeEditRq()
                .matchAgeFrom(Integer.valueOf(rangeAgeFromTo.getLeftPinValue()))
                .matchAgeTo(Integer.valueOf(rangeAgeFromTo.getRightPinValue())));
    }

    /**
     * Runs on the main thread because it writes straight into the widgets through process.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMe(Me me) {
        process(me.settings);
    }

    /**
     * Closes the job dialog that the resync confirmation opened.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFacebookSync(FacebookSyncEvent event) {
        jobBlockHide();
    }

    /**
     * The flag is raised before the first setChecked and lowered after the last, so every change
     * callback fired in between is ignored.
     */
    private void process(Me.Settings settings) {
        changingOutside = true;
        showMe(settings.matchGender);
        setAge(settings);
        switchEnableMe.setChecked(settings.matchSearchable);
        switchNotifyNewBump.setChecked(settings.pushBump);
        switchNotifyNewMsg.setChecked(settings.pushMessage);
        // The smashes switch reads pushLike here, but user changes to it are sent through
        // pushSmashes in onCheckedChanged.
        switchNotifySmashes.setChecked(settings.pushLike);
        changingOutside = false;
    }

    /**
     * Only the upper age is clamped to the bar's last tick, and the lower age is used as stored.
     * For example, with matchAgeTo 100 and a tick end of 55, the right pin goes to 55 and the text
     * ends in "55". The (int) cast drops the fraction for display.
     */
    private void setAge(Me.Settings settings) {
        float ageTo = settings.matchAgeTo;
        float tickEnd = rangeAgeFromTo.getTickEnd();
        if (ageTo > tickEnd) {
            ageTo = tickEnd;
        }

        rangeAgeFromTo.setRangePinsByValue(settings.matchAgeFrom, ageTo);

        ageFromTo(String.valueOf(settings.matchAgeFrom), String.valueOf((int) ageTo));
    }

    /**
     * A gender other than M, F or U, including null, leaves the label and both switches unchanged.
     */
    private void showMe(User.Gender gender) {
        if (User.Gender.M == gender) {
            textShowMe.setText(Emoji.e(R.string.settings_discovery_men, "\uD83D\uDC68"));
            switchShowMeMen.setChecked(true);
            switchShowMeWomen.setChecked(false);
        } else if (User.Gender.F == gender) {
            textShowMe.setText(Emoji.e(R.string.settings_discovery_women, "\uD83D\uDC69"));
            switchShowMeMen.setChecked(false);
            switchShowMeWomen.setChecked(true);
        } else if (User.Gender.U == gender) {
            textShowMe.setText(Emoji.e(R.string.settings_discovery_men_and_women, "\uD83D\uDC68"));
            switchShowMeMen.setChecked(true);
            switchShowMeWomen.setChecked(true);
        }
    }

    @SuppressLint("SetTextI18n")
    private void ageFromTo(String fromValue, String toValue) {
        // For example, from "18" and to "30" this shows "18 - 30".
        textAgeFromTo.setText(fromValue + " - " + toValue);
    }

    /**
     * Cancelling any confirmation needs no action, so this is empty.
     */
    @Override public void onConfirmDialogNegative(int id) {

    }

    /**
     * Each confirmed action shows the blocking job dialog before starting its request. An id other
     * than 1, 2 or 3 is ignored.
     */
    @Override public void onConfirmDialogPositive(int id) {
        switch (id) {
            case 2: {
                jobBlockShow(R.string.settings_job_dialog_logout_label);
                App.api.signOut();
                break;
            }
            case 1: {
                jobBlockShow(R.string.settings_job_dialog_resync_label);
                App.api.facebookReSync();
                break;
            }
            case 3: {
                jobBlockShow(R.string.settings_job_dialog_delete_account_label);
                App.api.deleteAccount();
                break;
            }
        }
    }

    /**
     * Logs the logout and closes the job dialog before handing the event to the base handler.
     */
    @Override public void onSignOut(SignOutCompletedEvent event) {
        App.analytics.settings.didLogout();
        jobBlockHide();
        super.onSignOut(event);
    }

    /**
     * Any API failure closes the job dialog so the screen is not left blocked, then the base class
     * handles the failure.
     */
    @Override public void onApiFailure(ApiFailureEvent event) {
        jobBlockHide();
        super.onApiFailure(event);
    }
}
