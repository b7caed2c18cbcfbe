/*
 * Shows a list dialog of media-source labels from R.array.media_source and passes the tapped
 * position to the host activity, which must implement Listener.
 */
package com.veldator.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.veldator.android.R;

public class MediaSourceDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private Listener listener;

    public interface Listener {
        void onMediaSourceClicked(int which);
    }

    public static void show(BaseActivity activity) {
        new MediaSourceDialog().show(activity.getSupportFragmentManager(), MediaSourceDialog.class.getSimpleName());
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        this.listener = (Listener) context;
    }

    @NonNull
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getContext()).setItems(R.array.media_source, this).create();
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        // Only the raw position is sent, so the order of entries in R.array.media_source decides
        // what each number means to the listener.
        listener.onMediaSourceClicked(which);
    }
}
