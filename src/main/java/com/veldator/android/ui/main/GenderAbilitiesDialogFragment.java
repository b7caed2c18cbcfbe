/*
 * Shows an explainer of the current user's gender abilities and tells the host when it closes.
 * onAttach binds the host as Listener, onCreateView fills the layout according to the signed-in
 * user's gender, and onDismiss reports completion. The host must implement Listener or onAttach
 * throws ClassCastException.
 */
package com.veldator.android.ui.main;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldator.android.App;
import com.veldator.android.R;
import com.veldator.android.model.User;
import com.veldator.android.util.UiUtils;

public class GenderAbilitiesDialogFragment extends DialogFragment implements View.OnClickListener {

    public interface Listener {
        void onGenderAbilitiesDone();
    }

    /**
     * Tagged with the class's simple name. No arguments are needed because the content depends
     * only on the current user.
     */
    public static void show(FragmentActivity activity) {
        new GenderAbilitiesDialogFragment().show(activity.getSupportFragmentManager(), GenderAbilitiesDialogFragment.class.getSimpleName());
    }

    private Listener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle state) {
        // attachToRoot is false because DialogFragment adds the returned view itself.
        View view = inflater.inflate(R.layout.dialog_gender_abilities, container, false);

        View extra = view.findViewById(R.id.gender_abilities_extra);
        ImageView image = view.findViewById(R.id.gender_abilities_image);
        TextView description = view.findViewById(R.id.gender_abilities_text);
        view.findViewById(R.id.button_lets_go).setOnClickListener(this);

        // Male users get the super smash balance text for 3 and no extra section. Any other gender
        // value, including null, takes the else branch, which shows the extra section and the
        // boost balance text for 1.
        if (App.content.user().gender == User.Gender.M) {
            extra.setVisibility(View.GONE);
            image.setImageResource(R.drawable.tips_veldator);
            description.setText(UiUtils.balanceSuperSmashes(getResources(), 3));
        } else {
            extra.setVisibility(View.VISIBLE);
            image.setImageResource(R.drawable.tips_boost);
            description.setText(UiUtils.balanceBoost(getResources(), 1));
        }

        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A cancelled dialog is also dismissed, so the host hears about both the button and a
        // cancel. The null check covers a dismiss that arrives after onDetach.
        if (listener != null) {
            listener.onGenderAbilitiesDone();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onClick(View v) {
        // Only the lets-go button is wired to this listener, so any other id means a layout or
        // wiring mismatch and throws.
        if (v.getId() == R.id.button_lets_go) {
            App.analytics.genderabilities.tapLetsGo();
            dismiss();
        } else {
            throw new RuntimeException();
        }
    }

}
