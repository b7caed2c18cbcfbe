package com.veldator.android.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.veldator.android.App;
import com.veldator.android.event.EmojiReadyEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the app's fragments. Like BaseActivity it is registered on App.event while started,
 * which always lies inside the view's life, so handlers may use view fields. onEmojiReady runs
 * once per view, after the view exists, once EmojiCompat has loaded.
 */
public class BaseFragment extends Fragment {

    private boolean emojiReadyDone;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new view has none of the texts set by an earlier onEmojiReady.
        emojiReadyDone = false;
        emojiReadyCheck();
    }

    @Override
    public void onStart() {
        super.onStart();
        App.event.register(this);
        emojiReadyCheck();
    }

    @Override
    public void onStop() {
        App.event.unregister(this);
        super.onStop();
    }

    /**
     * Runs once per view, after onViewCreated, once EmojiCompat has loaded: texts made with
     * Emoji.e or EmojiCompat belong here.
     */
    protected void onEmojiReady() {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmojiReadyEvent(EmojiReadyEvent event) {
        emojiReadyCheck();
    }

    private void emojiReadyCheck() {
        if (!emojiReadyDone && getView() != null && App.isEmojiReady()) {
            emojiReadyDone = true;
            onEmojiReady();
        }
    }
}
