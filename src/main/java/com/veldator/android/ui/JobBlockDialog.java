/*
 * Blocking progress dialog with no title, showing a loading indicator tinted from a color resource
 * and a text label, and telling the host activity when it goes away. The listener is set on attach
 * and cleared both on detach and in dismiss(). Because dismiss() clears it before the dialog
 * closes, closing it that way sends no callback. Only a dismissal that does not pass through
 * dismiss(), such as the user cancelling it, reaches onJobDialogDismiss.
 */
package com.veldator.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.veldator.android.R;
import com.wang.avi.AVLoadingIndicatorView;

public class JobBlockDialog extends DialogFragment {

    public static final String TAG = "JobBlockDialog";

    private static final String COLOR = "label";
    private static final String LABEL_TEXT = "label_text";

    private Listener listener;

    public interface Listener {
        void onJobDialogDismiss();
    }

    /**
     * The label must not be null because it is shown as-is in the text view.
     */
    public static DialogFragment newInstance(@ColorRes int color, @NonNull String label) {
        DialogFragment jobBlockDialog = new JobBlockDialog();
        Bundle bundle = new Bundle();
        // The COLOR key holds the color resource id; the text itself goes under LABEL_TEXT.
        bundle.putInt(COLOR, color);
        bundle.putString(LABEL_TEXT, label);
        jobBlockDialog.setArguments(bundle);
        return jobBlockDialog;
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement Listener, or this cast throws ClassCastException.
        listener = (Listener) context;
    }

    @Override public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @NonNull
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // This must be requested before the window gets its content. The layout from onCreateView
        // is added only after this dialog is returned, so the call here is early enough.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                       @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_job_block_dialog, container, false);
        Bundle bundle = getArguments();
        int colorRes = bundle.getInt(COLOR);
        String label = bundle.getString(LABEL_TEXT);

        AVLoadingIndicatorView avLoadingIndicatorView =
                view.findViewById(R.id.avLoadingIndicatorView);
        // The argument holds a color resource id, so it is resolved to an actual color here. The
        // null theme means no theme attributes are applied.
        avLoadingIndicatorView.setIndicatorColor(ResourcesCompat.getColor(getResources(), colorRes, null));

        ((TextView) view.findViewById(R.id.text)).setText(label);

        return view;
    }

    @Override public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The check is needed because dismiss() or onDetach may already have cleared the listener.
        if (listener != null) {
            listener.onJobDialogDismiss();
        }
    }

    @Override public void dismiss() {
        // The listener is cleared first so that the onDismiss this call triggers stays silent
        // toward the host.
        listener = null;
        super.dismiss();
    }
}
