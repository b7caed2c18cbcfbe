/*
 * Shows one page of the sign-in education pager: an image that is set as soon as the view is
 * built, and a title whose text is applied only when emoji support reports ready. The factory puts
 * both values in the argument bundle, so they are still there when the framework recreates the
 * fragment.
 */
package com.veldator.android.ui.signin.education;

import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.text.emoji.EmojiCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldator.android.R;
import com.veldator.android.ui.BaseFragment;

public class SignInEducationPageFragment extends BaseFragment {
    /**
     * Null until onCreateView runs, so onEmojiReady relies on the view having been created first.
     */
    private TextView title;

    /**
     * The keys "arg.title" and "arg.image" must match the ones read back in onCreateView and
     * onEmojiReady.
     */
    static Fragment newInstance(String title, @DrawableRes int imageResId) {
        Fragment fragment = new SignInEducationPageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("arg.title", title);
        bundle.putInt("arg.image", imageResId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.signin_education_page_f, container, false);
        title = view.findViewById(R.id.title);
        ((ImageView) view.findViewById(R.id.image)).setImageResource(getArguments().getInt("arg.image"));
        return view;
    }

    @Override
    protected void onEmojiReady() {
        // The title goes through EmojiCompat processing, so emoji in it show with the bundled
        // glyphs rather than only those the system font has.
        title.setText(EmojiCompat.get().process(getArguments().getString("arg.title")));
    }
}
