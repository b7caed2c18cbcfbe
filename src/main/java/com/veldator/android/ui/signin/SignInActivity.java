/*
 * Entry sign-in screen. It shows a five-page education pager, legal text with two links, and a
 * button that starts Facebook login. A successful login passes the access token to
 * SignInBaseActivity.signIn, which runs the server sign-in. Server failures come back through
 * onApiFailure: a missing gender opens SignInGenderActivity with the same token, a low age shows a
 * dialog, a ban shows the ban dialog, and anything else shows a snackbar. Login results arrive
 * only because onActivityResult forwards them to the callback manager registered in onCreate.
 */
package com.veldator.android.ui.signin;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.veldator.android.App;
import com.veldator.android.R;
import com.veldator.android.event.ApiFailureEvent;
import com.veldator.android.ui.AlertDialogFragment;
import com.veldator.android.ui.BaseActivity;
import com.veldator.android.ui.signin.education.SignInEducationPagesAdapter;
import com.veldator.android.util.StringUtils;

import java.util.Arrays;

import me.relex.circleindicator.CircleIndicator;

public class SignInActivity extends SignInBaseActivity
        implements View.OnClickListener, FacebookCallback<LoginResult>, AlertDialogFragment.Listener, ViewPager.OnPageChangeListener {
    private CoordinatorLayout coordinator;
    private ViewPager viewPager;
    private CircleIndicator circleIndicator;
    private TextView textPrivacyPolicy;
    private CallbackManager facebookCallbackManager;
    private String fbAccessToken;

    /**
     * Clearing the task makes sign-in the only screen, so back cannot return to the previous one.
     * The launching intent's data is copied over so it reaches later screens in the flow.
     */
    public static void start(BaseActivity activity) {
        Intent intent = new Intent(activity, SignInActivity.class);
        intent.setData(activity.getIntent().getData());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sign_in);

        coordinator = findViewById(R.id.input_container);
        viewPager = findViewById(R.id.view_pager);
        circleIndicator = findViewById(R.id.circle_indicator);
        textPrivacyPolicy = findViewById(R.id.text_privacy_policy);

        // The pager gets its adapter first, so the indicator attached next sees all five pages.
        configurePager();
        circleIndicator.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(this);
        ((Button) findViewById(R.id.button_sign_in)).setOnClickListener(this);

        configurePrivacyPolicy();

        // Registered at creation, before the user can tap sign-in. onSuccess, onCancel and onError
        // below are called through this manager.
        facebookCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(facebookCallbackManager, this);
    }

    private void configurePager() {
        SignInEducationPagesAdapter pagesAdapter = new SignInEducationPagesAdapter(getSupportFragmentManager());
        // Each title resource is formatted with emoji arguments: pages one to three take one
        // argument, pages four and five take two.
        pagesAdapter.addPage(getString(R.string.signin_tutorial_page1_title, "⏰"), R.drawable.img_clock);
        pagesAdapter.addPage(getString(R.string.signin_tutorial_page2_title, "👊"), R.drawable.img_fists);
        pagesAdapter.addPage(getString(R.string.signin_tutorial_page3_title, "👀"), R.drawable.img_sunglasses);
        pagesAdapter.addPage(getString(R.string.signin_tutorial_page4_title, "👋", "❌"), R.drawable.img_walk);
        pagesAdapter.addPage(getString(R.string.signin_tutorial_page5_title, "👋", "💬"), R.drawable.img_talk);
        viewPager.setAdapter(pagesAdapter);
    }

    private void configurePrivacyPolicy() {
        String text = getString(R.string.signin_text_privacy_policy);
        String termsLinkText = getString(R.string.signin_text_privacy_policy_link_terms);
        String privacyLinkText = getString(R.string.signin_text_privacy_policy_link_policy);
        // Each addLink call gets the full text, the span to mark and the phrase to link. Setting
        // LinkMovementMethod below is what makes the link spans respond to taps.
        SpannableString spannableString = new SpannableString(text);
        StringUtils.addLink(text, spannableString, termsLinkText, "https://dating-app.example/terms.html");
        StringUtils.addLink(text, spannableString, privacyLinkText, "https://dating-app.example/privacy.html");
        textPrivacyPolicy.setText(spannableString);
        textPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Drops the view and callback references before the superclass teardown.
     */
    @Override protected void onDestroy() {
        facebookCallbackManager = null;
        textPrivacyPolicy = null;
        circleIndicator = null;
        viewPager = null;
        super.onDestroy();
    }

    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override public void onPageSelected(int position) {
        // Only page selection is reported. The position is the zero-based page index, 0 to 4 here.
        App.analytics.login.scrollEducationPage(position);
    }

    @Override public void onPageScrollStateChanged(int state) { }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_sign_in:
                App.analytics.login.tapLogin();
                signInViaFacebookClicked();
                break;
            default:
                // Only the sign-in button is registered with this listener, so any other id fails
                // loudly instead of being ignored.
                throw new RuntimeException();
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook SDK delivers the login result to onSuccess, onCancel or onError only when
        // it receives this forwarded result.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void signInViaFacebookClicked() {
        // The user may decline some of these permissions during login.
        LoginManager.getInstance().logInWithReadPermissions(SignInActivity.this,
                Arrays.asList("email", "public_profile", "user_gender", "user_birthday", "user_photos"));
    }

    @Override public void onSuccess(LoginResult loginResult) { // facebookCallbackManager
        App.analytics.login.succussefulLogin();
        // Kept in a field because onApiFailure may need the same token later to continue sign-in
        // on the gender screen.
        fbAccessToken = loginResult.getAccessToken().getToken();
        signIn(fbAccessToken, null);
    }

    @Override public void onCancel() { // facebookCallbackManager
        App.analytics.login.fbCancel();
    }

    @Override public void onError(FacebookException error) { // facebookCallbackManager
        App.analytics.login.fbError(error.toString());
    }

    @Override public void onApiFailure(ApiFailureEvent event) {
        App.analytics.login.unsuccessefulLogin(event.m);
        // super hides the job dialog and clears the pending job before the outcome is routed.
        // Comparing with the literal first means a null value falls through to the generic
        // snackbar.
        super.onApiFailure(event);
        if ("e_null_gender".equals(event.m)) {
            // The user picks a gender there, and the same token is sent again together with that
            // gender.
            SignInGenderActivity.start(this, fbAccessToken);
        } else if ("e_age_low".equals(event.m)) {
            AlertDialogFragment.show(this, 1);
        } else if ("e_banned".equals(event.m)) {
            AlertDialogFragment.showBanned(this, event.info.ban);
        } else {
            Snackbar.make(coordinator, R.string.e_unknown, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override public void onAlertDialogClicked(int reason) {

    }
}
