package com.veldator.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;

import com.veldator.android.R;

/**
 * Asks to confirm one action chosen by an id: 1 resync Facebook, 2 log out, 3 delete account,
 * 4 disconnect Instagram, 5 disconnect Spotify, 6 disconnect YouTube. The host gets the id back
 * from either button; cancelling (back or a tap outside) counts as the negative answer. A new id
 * needs a case in onCreateDialog or it throws.
 */
public class ConfirmDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String ID = "id";

    private Listener listener;
    private int dialogId;

    public interface Listener {
        void onConfirmDialogPositive(int id);
        void onConfirmDialogNegative(int id);
    }

    public static void show(BaseActivity activity, int id) {
        // The id goes through arguments so a re-created fragment asks the same question.
        DialogFragment fragment = new ConfirmDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ID, id);
        fragment.setArguments(bundle);
        fragment.show(activity.getSupportFragmentManager(), ConfirmDialogFragment.class.getSimpleName());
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
        dialogId = getArguments().getInt(ID);
    }

    @NonNull
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setNegativeButton(R.string.dialog_cancel, this);
        switch (dialogId) {
            case 1:
                builder.setTitle(R.string.dialog_confirm_resync_title)
                        .setMessage(R.string.dialog_confirm_resync_message)
                        .setPositiveButton(R.string.dialog_confirm_resync, this);
                break;
            case 2:
                builder.setTitle(R.string.dialog_confirm_logout_title)
                        .setMessage(R.string.dialog_confirm_logout_message)
                        .setPositiveButton(R.string.dialog_confirm_logout, this);
                break;
            case 3:
                builder.setTitle(R.string.dialog_confirm_delete_account_title)
                        .setMessage(R.string.dialog_confirm_delete_account_message)
                        .setPositiveButton(R.string.dialog_confirm_delete_account, this);
                break;
            case 4:
                disconnect(builder, getString(R.string.instagram));
                break;
            case 5:
                disconnect(builder, getString(R.string.spotify));
                break;
            case 6:
                disconnect(builder, getString(R.string.youtube));
                break;
            default:
                throw new RuntimeException();
        }
        return builder.create();
    }

    private void disconnect(AlertDialog.Builder builder, String service) {
        builder.setTitle(getString(R.string.dialog_confirm_disconnect_title, service))
                .setMessage(getString(R.string.dialog_confirm_disconnect_message, service))
                .setPositiveButton(R.string.dialog_confirm_disconnect, this);
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            listener.onConfirmDialogPositive(dialogId);
        } else {
            listener.onConfirmDialogNegative(dialogId);
        }
    }

    @Override public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // listener is null once detached, when the host can no longer act on the answer.
        if (listener != null) {
            listener.onConfirmDialogNegative(dialogId);
        }
    }
}
