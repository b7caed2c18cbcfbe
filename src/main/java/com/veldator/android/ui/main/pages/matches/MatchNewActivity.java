/*
 * Announces a new match. It reads the match id from the launching Intent and shows a title with
 * the other user's first name and both users' small avatars. load runs in every onResume, so the
 * match, both users and the avatars are read again from App.content whenever the screen returns.
 * Send message finishes with its transition and opens the message screen for the match, passing
 * the other user's avatar as the shared view. Keep smashing only finishes. Tell your friends asks
 * the API for a share link, and the UserShareCreatedEvent that follows, handled on the main
 * thread, starts a plain-text ACTION_SEND with a message and that link.
 */
package com.veldator.android.ui.main.pages.matches;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldator.android.App;
import com.veldator.android.R;
import com.veldator.android.event.UserShareCreatedEvent;
import com.veldator.android.manager.Media;
import com.veldator.android.model.Match;
import com.veldator.android.model.User;
import com.veldator.android.model.api.UserShareRq;
import com.veldator.android.ui.BaseActivity;
import com.veldator.android.util.UiUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MatchNewActivity
extends BaseActivity
implements View.OnClickListener
{

	//
	// Fields
	//
	private int matchId;
	private TextView textTitle;
	private ImageView imageAvatarMine;
	private ImageView imageAvatarTheir;
	private User me;
	private User user;

	//
	// Activity
	//
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_match_new);
		// If the extra is missing, the match id falls back to 0.
		matchId = getIntent().getIntExtra("match_id", 0);
		textTitle = findViewById(R.id.text_title);
		imageAvatarMine = findViewById(R.id.image_avatar_mine);
		imageAvatarTheir = findViewById(R.id.image_avatar_their);
		findViewById(R.id.button_send_msg).setOnClickListener(MatchNewActivity.this);
		findViewById(R.id.button_keep_smashing).setOnClickListener(MatchNewActivity.this);
		findViewById(R.id.button_tell_your_friends).setOnClickListener(MatchNewActivity.this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		load();
	}

	//
	// View.OnClickListener
	//
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.button_send_msg:
				App.analytics.newmatch.tapSendMessage();
				// The finish transition starts before the message screen is launched, and the
				// other user's avatar is passed as the shared element.
				supportFinishAfterTransition();
				MatchMessagesActivity.start(MatchNewActivity.this, matchId, imageAvatarTheir, null);
				break;
			case R.id.button_keep_smashing:
				App.analytics.newmatch.tapKeepSmashing();
				supportFinishAfterTransition();
				break;
			case R.id.button_tell_your_friends:
				App.analytics.newmatch.tapTellYourFriends();
				// Nothing is shared yet; the link arrives later in onUserShared.
				App.api.userShareCreate(user.nickname, UserShareRq.Type.tell_friend);
				break;
			default:
				// Only the three buttons registered in onCreate send clicks here.
				throw new RuntimeException();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUserShared(UserShareCreatedEvent event)
	{
		// Both users are set by load, which runs before any button can be tapped. The text takes
		// each user's gender-specific phrase, then a blank line and the share link.
		String msg = getString(
				R.string.match_new_tell_friend_msg,
				getString(me.gender.actionGotMatch),
				getString(user.gender.smallWith)) + "\n\n" + event.link;
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
		startActivity(shareIntent);
	}

	//
	// Internals
	//
	private void load()
	{
		Match match = App.content.matchById(matchId);
		me = App.content.user();
		user = App.content.userById(match.userId);
		textTitle.setText(getString(R.string.match_new_title, this.user.firstName));
		App.media.load(me, Media.Type.small, imageAvatarMine, null);
		int avatarId = App.media.load(user, Media.Type.small, imageAvatarTheir, null);
		// The transition name uses the avatar id that load returns, which ties the shared-element
		// transition to the image actually shown.
		ViewCompat.setTransitionName(imageAvatarTheir, UiUtils.trUserInteractionAvatar(avatarId));
	}

}
