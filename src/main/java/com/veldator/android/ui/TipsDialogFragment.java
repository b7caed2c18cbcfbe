/*
 * Shows one of five tip dialogs, picked by an integer id, and reports which button the user
 * pressed. The static show helpers pack the id and, for reaction tips, the other user's first name
 * and gender into the fragment arguments. onCreate unpacks them into fields, and onCreateView uses
 * the id to choose images, texts and button colors. onClick logs the press, dismisses the dialog,
 * then calls back into the host activity, which must implement Listener because onAttach casts the
 * context to it.
 */
package com.veldator.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldator.android.App;
import com.veldator.android.Emoji;
import com.veldator.android.R;
import com.veldator.android.model.User;
import com.veldator.android.util.ALLayer;
import com.veldator.android.util.UiUtils;

public class TipsDialogFragment extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "TipsDialogFragment";

    /**
     * Both callbacks get back the id the dialog was created with, so one host can tell several
     * kinds of tip apart.
     */
    public interface Listener {
        void onTipsActionClicked(int dialogId);
        void onTipsNotNowClicked(int dialogId);
    }

    /**
     * Boost tip, id 0. Name and gender stay null, which works because case 0 in onCreateView reads
     * neither.
     */
    public static <T extends FragmentActivity & TipsDialogFragment.Listener> void showBoostMe(T activity) {
        newInstance(0, null, null).show(activity.getSupportFragmentManager(), TAG);
    }

    /**
     * Undo tip, id 4. Like the boost tip it passes no name or gender, and case 4 reads neither.
     */
    public static <T extends FragmentActivity & TipsDialogFragment.Listener> void showUndo(T activity) {
        newInstance(4, null, null).show(activity.getSupportFragmentManager(), TAG);
    }

    /**
     * Reaction tips use ids 1, 2 and 3, and those cases format the other user's first name and
     * gender into the description, so other and its gender must not be null.
     */
    public static <T extends FragmentActivity & TipsDialogFragment.Listener> void showReaction(T activity, int dialogId, User other) {
        newInstance(dialogId, other.firstName, other.gender).show(activity.getSupportFragmentManager(), TAG);
    }

    /**
     * The values go through the argument bundle, not fields, so they survive the system recreating
     * the fragment. putSerializable needs User.Gender to be Serializable.
     */
    private static DialogFragment newInstance(int dialogId, String otherFirstName, User.Gender otherGender) {
        DialogFragment dialog = new TipsDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialog_id", dialogId);
        args.putString("first_name", otherFirstName);
        args.putSerializable("gender", otherGender);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Non-null only between onAttach and onDetach. onClick depends on it being set while the
     * dialog is on screen.
     */
    private Listener listener;
    private int dialogId;
    private String firstName;
    private User.Gender gender;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement Listener. The generic bounds on
        // the show helpers enforce this at compile time for callers that use them.
        this.listener = (Listener) context;
    }

    @Override
    public void onDetach() {
        this.listener = null;
        super.onDetach();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_VeldaTor_Dialog);

        Bundle args = getArguments();
        // getInt falls back to 0 when the key is missing. first_name and gender are null for ids 0
        // and 4.
        this.dialogId = args.getInt("dialog_id");
        this.firstName = args.getString("first_name");
        this.gender = (User.Gender) args.getSerializable("gender");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle state) {

        View view = inflater.inflate(R.layout.dialog_tips, container);

        ImageView image1 = view.findViewById(R.id.image1);
        ImageView image2 = view.findViewById(R.id.image2);
        TextView title = view.findViewById(R.id.title);
        TextView description = view.findViewById(R.id.description);
        Button actionButton = view.findViewById(R.id.button_action);
        actionButton.setOnClickListener(this);
        view.findViewById(R.id.button_notnow).setOnClickListener(this);

        final int color0;
        final int color1;
        // Each case sets both images, the title, the description and the button label, and picks
        // start and end color resources for the action button. An id outside 0 to 4 throws, so a
        // new tip needs a case here and in both analytics mappings below.
        switch (dialogId) {
            case 0:
                image1.setImageResource(R.drawable.tips_boost);
                image2.setImageResource(R.drawable.tips_boost_me);
                title.setText(R.string.tips_boosts_title);
                // A fixed 12 is passed as the format argument of the description string.
                description.setText(getString(R.string.tips_boosts_description, 12));
                actionButton.setText(R.string.tips_boosts_action);
                color0 = R.color.tips_boost_start;
                color1 = R.color.tips_boost_end;
                break;
            case 1:
                image1.setImageResource(R.drawable.tips_pass);
                image2.setImageResource(R.drawable.tips_pass_on);
                title.setText(R.string.tips_pass_title);
                // gender.to is a string resource id, so it is resolved before formatting. A null
                // gender here throws NullPointerException.
                description.setText(getString(R.string.tips_pass_description, firstName, getString(gender.to)));
                actionButton.setText(R.string.tips_pass_action);
                color0 = R.color.tips_reaction_start;
                color1 = R.color.tips_reaction_end;
                break;
            case 3:
                image1.setImageResource(R.drawable.tips_smash);
                image2.setImageResource(R.drawable.tips_smash_on);
                title.setText(R.string.tips_smash_title);
                // Unlike the other cases, this description is built through Emoji.e, which takes
                // an extra literal argument.
                description.setText(Emoji.e(R.string.tips_smash_description, firstName, getString(gender.to), getString(gender.third), "\ud83c\udf89"));
                actionButton.setText(R.string.tips_smash_action);
                color0 = R.color.tips_smash_start;
                color1 = R.color.tips_smash_end;
                break;
            case 2:
                image1.setImageResource(R.drawable.tips_veldator);
                image2.setImageResource(R.drawable.tips_veldator_on);
                title.setText(R.string.tips_super_smash_title);
                description.setText(getString(R.string.tips_super_smash_description, firstName, getString(gender.to), getString(gender.third)));
                actionButton.setText(R.string.tips_super_smash_action);
                color0 = R.color.tips_super_smash_start;
                color1 = R.color.tips_super_smash_end;
                break;
            case 4:
                image1.setImageResource(R.drawable.tips_undo);
                image2.setImageResource(R.drawable.tips_undo_on);
                title.setText(R.string.tips_undo_title);
                description.setText(R.string.tips_undo_description);
                actionButton.setText(R.string.tips_undo_action);
                color0 = R.color.tips_reaction_start;
                color1 = R.color.tips_reaction_end;
                break;
            default:
                throw new RuntimeException();
        }

        // The two color resources chosen above go as a pair to UiUtils.backgroundDrawableColor to
        // style the action button's background.
        UiUtils.backgroundDrawableColor(actionButton, color0, color1);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Analytics are sent first, then the dialog is dismissed, and the listener is called last
        // with the same dialogId.
        switch (v.getId()) {
            case R.id.button_action:
                App.analytics.tips.tapTips(analyticsActionType());
                dismiss();
                listener.onTipsActionClicked(dialogId);
                break;
            case R.id.button_notnow:
                App.analytics.tips.tapNotNow(analyticsNotNowType());
                dismiss();
                listener.onTipsNotNowClicked(dialogId);
                break;
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Maps dialogId to the action-button analytics value. Ids 2 and 3 are listed out of numeric
     * order, but each id has exactly one value and unknown ids throw.
     */
    private ALLayer.Tips.tapTips_type analyticsActionType() {
        switch (dialogId) {
            case 0: return ALLayer.Tips.tapTips_type.BOOST;
            case 1: return ALLayer.Tips.tapTips_type.PASS;
            case 3: return ALLayer.Tips.tapTips_type.SMASH;
            case 2: return ALLayer.Tips.tapTips_type.VELDATOR;
            case 4: return ALLayer.Tips.tapTips_type.UNDO;
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Same mapping as analyticsActionType, using the not-now analytics enum.
     */
    private ALLayer.Tips.tapNotNow_type analyticsNotNowType() {
        switch (dialogId) {
            case 0: return ALLayer.Tips.tapNotNow_type.BOOST;
            case 1: return ALLayer.Tips.tapNotNow_type.PASS;
            case 3: return ALLayer.Tips.tapNotNow_type.SMASH;
            case 2: return ALLayer.Tips.tapNotNow_type.VELDATOR;
            case 4: return ALLayer.Tips.tapNotNow_type.UNDO;
            default:
                throw new RuntimeException();
        }
    }
}
