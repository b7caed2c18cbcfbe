package com.veldator.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.veldator.android.R;
import com.veldator.android.model.Ban;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An alert with a single OK button, chosen by a reason id: 1 age too low, 2 banned. The banned
 * alert shows the ban's reason, info and end (null until means for good). The host gets the
 * reason back when OK is clicked; closing the alert otherwise reports nothing.
 */
public class AlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String REASON = "reason";
    private static final String BAN = "ban";

    private Listener listener;
    private int reason;

    public interface Listener {
        void onAlertDialogClicked(int reason);
    }

    public static void show(BaseActivity activity, int reason) {
        show(activity, reason, null);
    }

    public static void showBanned(BaseActivity activity, Ban ban) {
        show(activity, 2, ban);
    }

    /**
     * Everything goes through arguments so a re-created fragment shows the same alert.
     */
    private static void show(BaseActivity activity, int reason, Ban ban) {
        DialogFragment fragment = new AlertDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(REASON, reason);
        bundle.putParcelable(BAN, ban);
        fragment.setArguments(bundle);
        fragment.show(activity.getSupportFragmentManager(), AlertDialogFragment.class.getSimpleName());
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
        reason = getArguments().getInt(REASON);
    }

    @NonNull
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setPositiveButton(R.string.dialog_ok, this);
        switch (reason) {
            case 1:
                builder.setTitle(R.string.dialog_alert_age_low_title)
                        .setMessage(R.string.dialog_alert_age_low_message);
                break;
            case 2:
                Ban ban = getArguments().getParcelable(BAN);
                builder.setTitle(R.string.dialog_alert_banned_title)
                        .setMessage(banMessage(ban));
                break;
            // An unknown reason throws rather than showing an empty alert.
            default:
                throw new RuntimeException();
        }
        return builder.create();
    }

    /**
     * Reason and info as the server sent them, each left out when empty, then the end of the ban,
     * one paragraph each.
     */
    private String banMessage(Ban ban) {
        List<String> parts = new ArrayList<>();
        if (!TextUtils.isEmpty(ban.reason)) {
            parts.add(ban.reason);
        }
        if (!TextUtils.isEmpty(ban.info)) {
            parts.add(ban.info);
        }
        if (ban.until == null) {
            parts.add(getString(R.string.dialog_alert_banned_forever));
        } else {
            parts.add(getString(R.string.dialog_alert_banned_until,
                    DateFormat.getDateTimeInstance().format(new Date(ban.until))));
        }
        return TextUtils.join("\n\n", parts);
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        listener.onAlertDialogClicked(reason);
    }
}
