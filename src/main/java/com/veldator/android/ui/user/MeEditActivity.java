/*
 * Edits the signed-in user's profile: avatars, an about text capped at 200 characters, work,
 * school and snap nickname, plus connecting and disconnecting Instagram, Spotify and YouTube. The
 * form is refilled from App.content.user() on each resume and from each Me event delivered on the
 * main thread. A text field is saved when it loses focus, and the save sends only that field
 * through App.api.meEdit. A connection goes through an external consent screen whose code comes
 * back in onActivityResult and is sent to the server. A disconnect waits for a confirm dialog.
 * Leaving while the focused field has unsent changes delays finishing until the next Me event.
 */
package com.veldator.android.ui.user;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.spotify.sdk.android.auth.AuthorizationClient;
import com.spotify.sdk.android.auth.AuthorizationRequest;
import com.spotify.sdk.android.auth.AuthorizationResponse;
import com.veldator.android.App;
import com.veldator.android.R;
import com.veldator.android.model.Me;
import com.veldator.android.model.User;
import com.veldator.android.model.api.MeEditRq;
import com.veldator.android.ui.BaseActivity;
import com.veldator.android.ui.ConfirmDialogFragment;
import com.veldator.android.util.ResUtils;
import com.veldator.android.util.UiUtils;

import java.io.File;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MeEditActivity extends BaseActivity
        implements UserAvatarsSwapView.OnSwapListener, MeEditAvatarActionDialog.Listener, TextWatcher, View.OnClickListener, View.OnTouchListener, ConfirmDialogFragment.Listener,
        View.OnFocusChangeListener, GoogleApiClient.OnConnectionFailedListener,
        UserInstaView.Listener, UserSpotifyView.Listener, UserYoutubeView.Listener {
    private UserAvatarsSwapView avatarsSwapView;
    private TextView labelAbout;
    private EditText editAbout;
    private TextView textAboutSymbolsLeft;
    private TextView textIam;
    private EditText editWork;
    private EditText editSchool;
    private EditText editSnap;
    private TextView instaPrompt;
    private UserInstaView instaView;
    private TextView instaControl;
    private View instaPromptSeparator;
    private TextView spotifyPrompt;
    private UserSpotifyView spotifyView;
    private TextView spotifyControl;
    private View spotifyPromptSeparator;
    private TextView youtubePrompt;
    private UserYoutubeView youtubeView;
    private TextView youtubeControl;
    private View youtubePromptSeparator;

    /**
     * The last profile shown. process sets it and the click handlers, saveField and avatar
     * callbacks read it, so it has to be set (onResume does this) before any of them run.
     */
    private User.Detailed user;
    /**
     * Built on the first YouTube connect and reused afterwards.
     */
    private GoogleApiClient youtubeClient;

    public static void start(Context context) {
        context.startActivity(new Intent(context, MeEditActivity.class));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_edit_a);
        UiUtils.configureTop(this, findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Touches on the form background reach onTouch, which hides the keyboard.
        findViewById(R.id.form_wrapper).setOnTouchListener(this);
        avatarsSwapView = findViewById(R.id.avatars);
        avatarsSwapView.setListener(this);
        labelAbout = findViewById(R.id.label_about);
        labelAbout.setOnClickListener(this);
        editAbout = findViewById(R.id.edit_about);
        editAbout.addTextChangedListener(this);
        // The 200 limit here is repeated in the counter's starting text and in afterTextChanged,
        // so all three must change together.
        editAbout.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        editAbout.setOnFocusChangeListener(this);
        textAboutSymbolsLeft = findViewById(R.id.text_about_symbols_left);
        textAboutSymbolsLeft.setText(String.valueOf(200));
        textIam = findViewById(R.id.text_iam);
        findViewById(R.id.button_work).setOnClickListener(this);
        editWork = findViewById(R.id.edit_work);
        editWork.setOnFocusChangeListener(this);
        findViewById(R.id.button_school).setOnClickListener(this);
        editSchool = findViewById(R.id.edit_school);
        editSchool.setOnFocusChangeListener(this);
        findViewById(R.id.button_snap).setOnClickListener(this);
        editSnap = findViewById(R.id.edit_snap);
        editSnap.setOnFocusChangeListener(this);
        instaPromptSeparator = findViewById(R.id.insta_prompt_separator);
        instaPrompt = findViewById(R.id.insta_prompt);
        instaView = findViewById(R.id.insta);
        instaView.setListener(this);
        instaControl = findViewById(R.id.insta_control);
        instaControl.setOnClickListener(this);
        spotifyPromptSeparator = findViewById(R.id.spotify_prompt_separator);
        spotifyPrompt = findViewById(R.id.spotify_prompt);
        spotifyView = findViewById(R.id.spotify);
        spotifyView.setListener(this);
        spotifyControl = findViewById(R.id.spotify_control);
        spotifyControl.setOnClickListener(this);
        youtubePromptSeparator = findViewById(R.id.youtube_prompt_separator);
        youtubePrompt = findViewById(R.id.youtube_prompt);
        youtubeView = findViewById(R.id.youtube);
        youtubeView.setListener(this);
        youtubeControl = findViewById(R.id.youtube_control);
        youtubeControl.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        supportFinishAfterTransition();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refills every field from the cached user on each resume, which also replaces any text
        // that was typed but not yet saved.
        process(App.content.user());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Example: 37 characters typed shows 163. The length filter keeps the length at most 200,
        // so this value never drops below 0.
        textAboutSymbolsLeft.setText(String.valueOf(200 - s.length()));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only form_wrapper is registered. It consumes the touch after hiding the keyboard; any
        // other view returns false and handles its own touches.
        switch (v.getId()) {
            case R.id.form_wrapper:
                UiUtils.hideKeyboard(v);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onClick(View v) {
        // Labels and buttons move focus into their field. Each service control connects or
        // disconnects depending on the current user, so user must already be set.
        switch (v.getId()) {
            case R.id.label_about:
                editAbout.requestFocus();
                break;
            case R.id.button_work:
                editWork.requestFocus();
                break;
            case R.id.button_school:
                editSchool.requestFocus();
                break;
            case R.id.button_snap:
                editSnap.requestFocus();
                break;
            case R.id.insta_control:
                if (user.hasInsta()) {
                    instaDisconnect();
                } else {
                    instaConnect();
                }
                break;
            case R.id.spotify_control:
                if (user.hasSpotify()) {
                    spotifyDisconnect();
                } else {
                    spotifyConnect();
                }
                break;
            case R.id.youtube_control:
                if (user.hasYoutube()) {
                    youtubeDisconnect();
                } else {
                    youtubeConnect();
                }
                break;
            // Only views registered in onCreate reach this method, and any other id throws.
            default:
                throw new RuntimeException();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus is the save trigger for each text field. Gaining focus does nothing.
        if (!hasFocus) {
            saveField(v);
        }
    }

    // Sends the field's value if it changed; returns whether a request was made
    private boolean saveField(View view) {
        // A request goes out only when the text differs from the stored value, with a null stored
        // value treated as equal to empty text. Stored null and text "" sends nothing. Stored null
        // and "Bob" sends "Bob". Stored "Bob" and "" sends an empty value. The same rule applies
        // to each branch below, and a view that is not one of the four fields gives false.
        if (editAbout == view) {
            String about = editAbout.getText().toString();
            if ((user.about != null || !about.equals("")) && !about.equals(user.about)) {
                App.api.meEdit(new MeEditRq().about(about));
                return true;
            }
        } else if (editWork == view) {
            String work = editWork.getText().toString();
            if ((user.work != null || !work.equals("")) && !work.equals(user.work)) {
                App.api.meEdit(new MeEditRq().work(work));
                return true;
            }
        } else if (editSchool == view) {
            String school = editSchool.getText().toString();
            if ((user.school != null || !school.equals("")) && !school.equals(user.school)) {
                App.api.meEdit(new MeEditRq().school(school));
                return true;
            }
        } else if (editSnap == view) {
            String snapNickname = editSnap.getText().toString();
            if ((user.snapNickname != null || !snapNickname.equals("")) && !snapNickname.equals(user.snapNickname)) {
                App.api.meEdit(new MeEditRq().snap(snapNickname));
                return true;
            }
        }
        return false;
    }

    @Override
    public void supportFinishAfterTransition() {
        View v = getCurrentFocus();
        // Back also comes here through onBackPressed. Only the focused field can still be unsaved,
        // because the others saved when they lost focus. If a request was sent, finishing waits
        // for onMe; otherwise the screen closes at once.
        if (v != null && saveField(v)) {
            jobBlockShow(R.string.me_edit_saving);
            savingAtExit = true;
        } else {
            super.supportFinishAfterTransition();
        }
    }

    /**
     * Set only when leaving the screen has to wait for a save. onMe checks it to decide whether
     * the next Me event finishes the activity.
     */
    private boolean savingAtExit;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMe(Me me) {
        // Once the flag is set, any Me event, not just the reply to the exit save, hides the
        // blocker and finishes. Otherwise it hides any blocker left by a connect and refills the
        // form with the new profile.
        if (savingAtExit) {
            jobBlockHide();
            super.supportFinishAfterTransition();
        } else {
            jobBlockHide();
            process(me.user);
        }
    }

    /**
     * Rebuilds the whole form from a profile. Each service has two states. Connected hides the
     * prompt and separator, shows the service view and sets a red disconnect label. Not connected
     * shows the prompt and separator, sets an accent-colored connect label and hides the view.
     * Setting editAbout's text also fires afterTextChanged, which updates the counter.
     */
    private void process(User.Detailed user) {
        this.user = user;
        avatarsSwapView.show(user);
        labelAbout.setText(getString(R.string.me_edit_about_prompt, user.firstName));
        editAbout.setText(user.about);
        // Any gender other than M shows the female wording.
        textIam.setText(user.gender == User.Gender.M ? R.string.gender_mid_m : R.string.gender_mid_f);
        editWork.setText(user.work);
        editSchool.setText(user.school);
        editSnap.setText(user.snapNickname);
        if (user.hasInsta()) {
            instaPromptSeparator.setVisibility(View.GONE);
            instaPrompt.setVisibility(View.GONE);
            instaControl.setText(getString(R.string.me_edit_disconnect, getString(R.string.instagram)));
            instaControl.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.red, null));
            instaView.setVisibility(View.VISIBLE);
            instaView.show(user);
        } else {
            instaPromptSeparator.setVisibility(View.VISIBLE);
            instaPrompt.setVisibility(View.VISIBLE);
            instaControl.setText(getString(R.string.me_edit_connect, getString(R.string.instagram)));
            instaControl.setTextColor(ResUtils.attrColorStateList(this, R.attr.colorAccent));
            instaView.setVisibility(View.GONE);
        }
        if (user.hasSpotify()) {
            spotifyPromptSeparator.setVisibility(View.GONE);
            spotifyPrompt.setVisibility(View.GONE);
            spotifyControl.setText(getString(R.string.me_edit_disconnect, getString(R.string.spotify)));
            spotifyControl.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.red, null));
            spotifyView.setVisibility(View.VISIBLE);
            spotifyView.show(user);
        } else {
            spotifyPromptSeparator.setVisibility(View.VISIBLE);
            spotifyPrompt.setVisibility(View.VISIBLE);
            spotifyControl.setText(getString(R.string.me_edit_connect, getString(R.string.spotify)));
            spotifyControl.setTextColor(ResUtils.attrColorStateList(this, R.attr.colorAccent));
            spotifyView.setVisibility(View.GONE);
        }
        if (user.hasYoutube()) {
            youtubePromptSeparator.setVisibility(View.GONE);
            youtubePrompt.setVisibility(View.GONE);
            youtubeControl.setText(getString(R.string.me_edit_disconnect, getString(R.string.youtube)));
            youtubeControl.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.red, null));
            youtubeView.setVisibility(View.VISIBLE);
            youtubeView.show(user);
        } else {
            youtubePromptSeparator.setVisibility(View.VISIBLE);
            youtubePrompt.setVisibility(View.VISIBLE);
            youtubeControl.setText(getString(R.string.me_edit_connect, getString(R.string.youtube)));
            youtubeControl.setTextColor(ResUtils.attrColorStateList(this, R.attr.colorAccent));
            youtubeView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMeAvatarsSwapCompleted(int from, int to) {
        // Positions become avatar ids through the avatars array last shown, so they refer to the
        // order that was on screen when the swap began.
        App.api.meAvatarsSwap(user.avatars[from], user.avatars[to]);
    }

    @Override
    public void onMeAvatarsActionClicked(int position) {
        MeEditAvatarActionDialog.show(this, position);
    }

    @Override
    public void onMeAvatarsNewClicked() {
        showMediaSourceDialog();
    }

    @Override
    protected void onMediaDone(File photo) {
        // The current avatar count is sent as the index just past the last existing avatar.
        App.api.meAvatarCreate(user.avatars.length, photo);
    }

    @Override
    public void onMediaSourceClicked(int action, int position) {
        // Action 0 deletes the avatar at the given position. Other actions are ignored here.
        if (action == 0) {
            App.api.meAvatarDelete(user.avatars[position]);
        }
    }

    /**
     * Each consent flow has its own code so onActivityResult can route its result. Codes not
     * listed here are left to the base class call that runs first.
     */
    private static final int REQUEST_CODE_INSTA_CONSENT = 3;
    private static final int REQUEST_CODE_SPOTIFY_CONSENT = 4;
    private static final int REQUEST_CODE_YOUTUBE_CONSENT = 5;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_INSTA_CONSENT:
                // Canceling consent gives a code other than RESULT_OK, and nothing is sent.
                if (RESULT_OK == resultCode) {
                    instaConnect(data.getStringExtra("code"));
                }
                return;
            case REQUEST_CODE_SPOTIFY_CONSENT:
                final AuthorizationResponse response = AuthorizationClient.getResponse(resultCode, data);
                // Only a CODE response connects. An error, a token or a null response is ignored.
                if (response != null && response.getType() == AuthorizationResponse.Type.CODE) {
                    spotifyConnect(response.getCode());
                }
                return;
            case REQUEST_CODE_YOUTUBE_CONSENT:
                // A failed or canceled sign-in yields no account, and nothing is sent.
                final GoogleSignInResult googleSignInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (googleSignInResult != null) {
                    GoogleSignInAccount account = googleSignInResult.getSignInAccount();
                    if (account != null) {
                        youtubeConnect(account.getServerAuthCode());
                    }
                }
                return;
        }
    }

    private void instaConnect() {
        Intent intent = new Intent(this, InstaInActivity.class);
        startActivityForResult(intent, REQUEST_CODE_INSTA_CONSENT);
    }

    private void instaConnect(String code) {
        // The blocker stays up until the next Me event, where onMe hides it. The same holds for
        // the Spotify and YouTube connects.
        jobBlockShow(R.string.me_edit_job_block_connecting);
        App.api.meEdit(new MeEditRq().instaOn(code));
    }

    private void instaDisconnect() {
        // onConfirmDialogPositive matches dialog ids 4, 5 and 6 to turning off Instagram, Spotify
        // and YouTube. Nothing is sent unless the user confirms.
        ConfirmDialogFragment.show(this, 4);
    }

    private void spotifyConnect() {
        // Opens the Spotify login with the app id and a redirect built from string resources,
        // asking only for the user-follow-read scope. The result comes back under
        // REQUEST_CODE_SPOTIFY_CONSENT.
        AuthorizationClient.openLoginActivity(
                this,
                REQUEST_CODE_SPOTIFY_CONSENT,
                new AuthorizationRequest.Builder(
                        getString(R.string.spotify_app_id),
                        AuthorizationResponse.Type.CODE,
                        getString(R.string.com_spotify_sdk_redirect_scheme) + "://" + getString(R.string.com_spotify_sdk_redirect_host) + "/api/in/spotify"
                )
                        .setScopes(new String[]{"user-follow-read"})
                        .build()
        );
    }

    private void spotifyConnect(String code) {
        jobBlockShow(R.string.me_edit_job_block_connecting);
        App.api.meEdit(new MeEditRq().spotifyOn(code));
    }

    private void spotifyDisconnect() {
        ConfirmDialogFragment.show(this, 5);
    }

    private void youtubeConnect() {
        // Asks for read-only YouTube access and a server auth code, not an access token, so the
        // server does the exchange. enableAutoManage ties the client to this activity's lifecycle
        // and sends failures to onConnectionFailed. The null check makes that setup happen once
        // and reuses the client after that.
        if (youtubeClient == null) {
            final GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestScopes(new Scope("https://www.googleapis.com/auth/youtube.readonly"))
                    .requestServerAuthCode("YOUR_GOOGLE_SERVER_CLIENT_ID", false)
                    .build();
            youtubeClient = new GoogleApiClient.Builder(this).enableAutoManage(this, this).addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions).build();
        }
        startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(youtubeClient), REQUEST_CODE_YOUTUBE_CONSENT);
    }

    private void youtubeConnect(String code) {
        jobBlockShow(R.string.me_edit_job_block_connecting);
        App.api.meEdit(new MeEditRq().youtubeOn(code));
    }

    private void youtubeDisconnect() {
        ConfirmDialogFragment.show(this, 6);
    }

    @Override
    public void onConfirmDialogNegative(int id) {
    }

    @Override
    public void onConfirmDialogPositive(int id) {
        // Disconnect requests show no blocker. The form changes only when a later Me event refills
        // it.
        switch (id) {
            case 4:
                App.api.meEdit(new MeEditRq().instaOff());
                break;
            case 5:
                App.api.meEdit(new MeEditRq().spotifyOff());
                break;
            case 6:
                App.api.meEdit(new MeEditRq().youtubeOff());
                break;
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // A connection failure is only logged, and the user sees no message.
        Log.i("MeEdit", "onConnectionFailed");
    }

    @Override
    public void onClicked(UserInstaView view) {
        // The header and the more item both open the user's Instagram profile by nickname.
        App.openInsta(user.instas.nickname);
    }

    @Override
    public void onItemClicked(UserInstaView view, User.Detailed.Media media, ImageView imageView) {
        UserInstaMediasActivity.start(this, 0, media.getId(), imageView);
    }

    @Override
    public void onItemMoreClicked(UserInstaView view) {
        App.openInsta(user.instas.nickname);
    }

    @Override
    public void onItemClicked(UserSpotifyView view, User.Spotify.Artist artist) {
        App.open(artist);
    }

    @Override
    public void onItemClicked(UserYoutubeView view, User.YouTube.Channel channel) {
        App.open(channel);
    }
}
