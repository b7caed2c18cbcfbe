/*
 * Shows an intro screen whose two messages get emoji added once emoji support is ready. Leaving
 * the screen, by the button or by the back key, marks the intro as done in storage and opens the
 * main container. Only the button path logs an analytics tap first.
 */
package com.veldator.android.ui.startup;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.veldator.android.App;
import com.veldator.android.Emoji;
import com.veldator.android.R;
import com.veldator.android.ui.BaseActivity;
import com.veldator.android.ui.main.MainContainerActivity;

public class IntroActivity extends BaseActivity implements View.OnClickListener {
    private TextView textMid;
    private TextView textBottom;

    /**
     * Passes the caller's intent data on and clears the task, so the intro is the only screen in a
     * new task and back cannot return to the caller.
     */
    public static void start(BaseActivity activity) {
        Intent intent = new Intent(activity, IntroActivity.class);
        intent.setData(activity.getIntent().getData());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_a);
        textMid = findViewById(R.id.text_mid);
        textBottom = findViewById(R.id.text_bottom);
        findViewById(R.id.button).setOnClickListener(this);
    }

    @Override
    protected void onEmojiReady() {
        textMid.setText(Emoji.e(R.string.intro_msg_mid, "\ud83d\udca3"));
        textBottom.setText(Emoji.e(R.string.intro_msg_bottom, "\ud83d\udd0b"));
    }

    @Override
    public void onBackPressed() {
        // Back does not just close the screen. It takes the same exit path as the button, without
        // the analytics event.
        next();
    }

    @Override
    public void onClick(View v) {
        // Only the button is registered with this listener, so any other id throws.
        switch (v.getId()) {
            case R.id.button:
                App.analytics.infolocation.tapGotIt();
                next();
                break;
            default:
                throw new RuntimeException();
        }
    }

    private void next() {
        // The done flag is written before navigating, so it is stored whichever way the user
        // leaves.
        App.storage.introDone();
        MainContainerActivity.start(this);
    }
}
