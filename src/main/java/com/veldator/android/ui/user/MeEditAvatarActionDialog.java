package com.veldator.android.ui.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;

import com.veldator.android.R;
import com.veldator.android.ui.BaseActivity;

/**
 * Actions on one of my avatars, at the position given to show: action 0 deletes it, action 1
 * cancels. Both are reported to the host together with the position; the host decides what each
 * one does.
 */
public class MeEditAvatarActionDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String POSITION = "position";

    private Listener listener;
    private int position;

    public interface Listener {
        void onMediaSourceClicked(int action, int position);
    }

    public static void show(BaseActivity activity, int position) {
        // The position goes through arguments so a re-created fragment acts on the same avatar.
        DialogFragment fragment = new MeEditAvatarActionDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(POSITION, position);
        fragment.setArguments(bundle);
        fragment.show(activity.getSupportFragmentManager(), MeEditAvatarActionDialog.class.getSimpleName());
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement Listener, or attaching throws ClassCastException.
        listener = (Listener) context;
    }

    @Override public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        position = getArguments().getInt(POSITION);
    }

    @NonNull
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The item index is the action: 0 delete, 1 cancel.
        CharSequence[] actions = new CharSequence[] {
                getString(R.string.dialog_avatar_delete),
                getString(R.string.dialog_cancel),
        };
        return new AlertDialog.Builder(getContext()).setItems(actions, this).create();
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        listener.onMediaSourceClicked(which, position);
    }
}
