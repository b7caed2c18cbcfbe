package com.veldator.android.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.veldator.android.App;
import com.veldator.android.R;
import com.veldator.android.event.ApiFailureEvent;
import com.veldator.android.event.EmojiReadyEvent;
import com.veldator.android.event.SignOutCompletedEvent;
import com.veldator.android.model.User;
import com.veldator.android.ui.signin.SignInActivity;
import com.veldator.android.util.IoUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of every screen. It starts the app's emoji support once per process and calls
 * onEmojiReady once per screen when emoji can be used; it is registered on App.event while
 * started (between onStart and onStop), so only visible screens react to events and each screen
 * reloads its data when it comes back; it shows and hides the blocking job dialog; and it picks a
 * photo from the camera or the gallery for onMediaDone.
 */
public class BaseActivity extends AppCompatActivity implements JobBlockDialog.Listener, MediaSourceDialog.Listener {

    /**
     * Must match the provider declared in the manifest, whose paths cover the external Pictures
     * directory.
     */
    private static final String MEDIA_PROVIDER = "com.veldator.android.media.provider";
    /**
     * Subclasses pass every result to super: MeEditActivity uses 3 to 5, Facebook and Google
     * sign-in use their own large codes.
     */
    private static final int REQUEST_CODE_MEDIA_CAMERA = 1;
    private static final int REQUEST_CODE_MEDIA_GALLERY = 2;
    private static final String STATE_MEDIA_FILE = "base_media_file";

    /**
     * App.start() initializes EmojiCompat, which takes effect once per process, so only the first
     * screen created calls it.
     */
    private static boolean appStarted;

    private boolean emojiReadyDone;
    /**
     * The job dialog last shown. A commit is not immediate, so a dialog just shown cannot be found
     * by tag yet; after re-creation it can only be found by tag.
     */
    private DialogFragment jobBlockDialog;
    /**
     * Set when the dialog had to stay because the state was already saved; it goes in onStart.
     */
    private boolean jobBlockHidePending;
    /**
     * The file the camera writes to, kept across re-creation while the camera app is open.
     */
    private File mediaFile;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!appStarted) {
            appStarted = true;
            App.start();
        }
        if (savedInstanceState != null) {
            String path = savedInstanceState.getString(STATE_MEDIA_FILE);
            if (path != null) {
                mediaFile = new File(path);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        App.event.register(this);
        if (jobBlockHidePending) {
            jobBlockHide();
        }
        // The subclass's onCreate has finished here, so its views exist.
        emojiReadyCheck();
    }

    @Override
    protected void onStop() {
        App.event.unregister(this);
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mediaFile != null) {
            outState.putString(STATE_MEDIA_FILE, mediaFile.getAbsolutePath());
        }
    }

    //region EMOJI
    /**
     * Runs once per screen, after onCreate, once EmojiCompat has loaded: texts made with Emoji.e
     * belong here.
     */
    protected void onEmojiReady() {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmojiReadyEvent(EmojiReadyEvent event) {
        emojiReadyCheck();
    }

    /**
     * The event is missed when emoji loaded before this screen registered, so the flag is read too.
     */
    private void emojiReadyCheck() {
        if (!emojiReadyDone && App.isEmojiReady()) {
            emojiReadyDone = true;
            onEmojiReady();
        }
    }
    //endregion

    //region EVENTS
    /**
     * Subclasses that start calls hide their dialogs and tell the user; by default a failure is
     * only logged, so a screen that shows its own message does not show two.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onApiFailure(ApiFailureEvent event) {
        Log.w(getClass().getSimpleName(), "Api failure: " + event.m);
    }

    /**
     * App has already restarted every manager. The app goes back to sign-in in a new task, which
     * clears every screen; this one closes as well.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignOut(SignOutCompletedEvent event) {
        SignInActivity.start(this);
        finish();
    }
    //endregion

    //region JOB BLOCK
    public void jobBlockShow(@StringRes int label) {
        jobBlockShow(null, R.color.blue, label);
    }

    /**
     * Replaces any job dialog showing. A known gender tints the dialog in that gender's color, as
     * the gender screen does (M blue, F pink); otherwise color is used.
     */
    public void jobBlockShow(User.Gender gender, @ColorRes int color, @StringRes int label) {
        jobBlockHide();
        // Once the state is saved no fragment can be added; the screen is not visible then.
        if (getSupportFragmentManager().isStateSaved()) {
            return;
        }
        if (gender == User.Gender.M) {
            color = R.color.blue_btn;
        } else if (gender == User.Gender.F) {
            color = R.color.pink;
        }
        jobBlockDialog = JobBlockDialog.newInstance(color, getString(label));
        jobBlockDialog.show(getSupportFragmentManager(), JobBlockDialog.TAG);
    }

    /**
     * Closes the job dialog through dismiss(), so the host's onJobDialogDismiss is not called.
     * Does nothing when none is showing.
     */
    public void jobBlockHide() {
        DialogFragment dialog = jobBlockDialog != null ? jobBlockDialog
                : (DialogFragment) getSupportFragmentManager().findFragmentByTag(JobBlockDialog.TAG);
        jobBlockDialog = null;
        jobBlockHidePending = false;
        if (dialog != null) {
            if (getSupportFragmentManager().isStateSaved()) {
                jobBlockHidePending = true;
            } else {
                dialog.dismiss();
            }
        }
    }

    /**
     * Called when the user closes the job dialog (back or a tap outside). By default the dialog
     * just goes.
     */
    @Override
    public void onJobDialogDismiss() {
    }
    //endregion

    //region MEDIA
    public void showMediaSourceDialog() {
        MediaSourceDialog.show(this);
    }

    /**
     * Receives a photo picked through showMediaSourceDialog, as a file of its own in the app's
     * external Pictures directory.
     */
    protected void onMediaDone(File file) {
    }

    /**
     * which is the position in R.array.media_source: 0 camera, 1 gallery.
     */
    @Override
    public void onMediaSourceClicked(int which) {
        switch (which) {
            case 0:
                mediaFromCamera();
                break;
            case 1:
                mediaFromGallery();
                break;
            default:
                throw new RuntimeException();
        }
    }

    /**
     * The camera app writes the full-size photo into a new file, reached through the FileProvider.
     */
    private void mediaFromCamera() {
        mediaFile = mediaNewFile();
        Uri uri = FileProvider.getUriForFile(this, MEDIA_PROVIDER, mediaFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        mediaStart(intent, REQUEST_CODE_MEDIA_CAMERA);
    }

    private void mediaFromGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        mediaStart(intent, REQUEST_CODE_MEDIA_GALLERY);
    }

    private void mediaStart(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.dialog_media_source_no_app, Toast.LENGTH_LONG).show();
        }
    }

    private File mediaNewFile() {
        return new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "media_" + System.currentTimeMillis() + ".jpg");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_MEDIA_CAMERA: {
                File file = mediaFile;
                mediaFile = null;
                // A cancelled camera leaves an empty file, or none.
                if (file != null) {
                    if (resultCode == RESULT_OK && file.length() > 0) {
                        onMediaDone(file);
                    } else {
                        file.delete();
                    }
                }
                break;
            }
            case REQUEST_CODE_MEDIA_GALLERY: {
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    File file = mediaCopy(data.getData());
                    if (file != null) {
                        onMediaDone(file);
                    }
                }
                break;
            }
        }
    }

    /**
     * The gallery answers with a content Uri that may not outlive this result, so its bytes are
     * copied into a file of our own. Returns null when it cannot be read.
     */
    private File mediaCopy(Uri uri) {
        File file = mediaNewFile();
        try {
            InputStream input = getContentResolver().openInputStream(uri);
            if (input == null) {
                return null;
            }
            try {
                OutputStream output = new FileOutputStream(file);
                try {
                    IoUtils.i2o(input, output);
                } finally {
                    output.close();
                }
            } finally {
                input.close();
            }
            return file;
        } catch (IOException e) {
            Crashlytics.logException(e);
            file.delete();
            return null;
        }
    }
    //endregion
}
