/*
 * Shows one avatar page. onCreate reads the nickname and avatar id from the arguments, and
 * onCreateView gives the image a transition name derived from the avatar id, sets the bg drawable
 * and asks App.media.load for the avatar.
 */
package com.veldator.android.ui.user;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.veldator.android.App;
import com.veldator.android.R;
import com.veldator.android.util.UiUtils;

public class UserAvatarPageFragment extends Fragment {

    /**
     * Values go in the arguments Bundle rather than a constructor, so they survive when the
     * fragment manager recreates the fragment.
     */
    public static Fragment newInstance(String nickname, int avatarId) {
        Fragment f = new UserAvatarPageFragment();
        Bundle args = new Bundle();
        args.putString("nickname", nickname);
        args.putInt("avatar_id", avatarId);
        f.setArguments(args);
        return f;
    }

    private String nickname;
    private int avatarId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        nickname = args.getString("nickname");
        avatarId = args.getInt("avatar_id");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.inc_user_avatar, container, false);
        ImageView image = v.findViewById(R.id.avatar_image);
        ViewCompat.setTransitionName(image, UiUtils.trUserInteractionAvatar(avatarId));
        // The bg drawable is set in the view before App.media.load is called for the avatar.
        image.setImageResource(R.drawable.bg);
        App.media.load(nickname, avatarId, null, image, null, null, null);
        return v;
    }
}
