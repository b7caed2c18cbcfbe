/*
 * Lists the bumps whose ids arrive in the "bump_ids" extra, reloading them from App.content on
 * every resume and handing the result to the base class's process. A BumpDeletedEvent triggers a
 * reload only when it names a listed bump. Every reaction event (received, appeared or deleted)
 * reloads the list without checking which bump it concerns. When the adapter reports a card as
 * read, its bump is marked read through App.api.
 */
package com.veldator.android.ui.main.pages.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.veldator.android.App;
import com.veldator.android.event.bumps.BumpDeletedEvent;
import com.veldator.android.event.reactions.ReactionAppearEvent;
import com.veldator.android.event.reactions.ReactionDeletedEvent;
import com.veldator.android.event.reactions.ReactionReceivedEvent;
import com.veldator.android.model.Reaction;
import com.veldator.android.model.UserInteraction;
import com.veldator.android.model.UsersInteractionsBundle;
import com.veldator.android.ui.user.UserActivity;
import com.veldator.android.ui.user.UserInteractionCardsListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ClusteredBumpsListActivity extends ClusteredBaseListActivity implements UserInteractionCardsListAdapter.Listener{
	private List<Integer> bumpIds;

	/**
	 * The ids go in as an Integer ArrayList so onCreate can read them back with
	 * getIntegerArrayListExtra under the same key.
	 */
	public static void start(Activity activity, ArrayList<Integer> bumpIds) {
		Intent intent = new Intent(activity, ClusteredBumpsListActivity.class);
		intent.putExtra("bump_ids", bumpIds);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onCreate runs before onResume, so the ids are set by the time load first reads them.
		bumpIds = getIntent().getIntegerArrayListExtra("bump_ids");
	}

	@Override
	protected void onResume() {
		super.onResume();

		load();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBumpDeleted(BumpDeletedEvent event) {
		if (bumpIds.contains(event.bumpId)) load();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onReactionReceived(ReactionReceivedEvent event) {
		load();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onReactionAppear(ReactionAppearEvent event) {
		load();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onReactionDeleted(ReactionDeletedEvent event) {
		load();
	}

	@Override
	public void onUserInteractionRead(UserInteraction interaction) {
		// Marks the bump behind the card as read, not the interaction itself.
		App.api.bumpRead(interaction.bump.getId());
	}

	private void load() {
		UsersInteractionsBundle data = App.content.bumps(bumpIds);

		process(data);
	}

	@Override
	public void onUserInteractionClicked(UserInteraction interaction, ImageView avatar) {
		UserActivity.start(this, interaction.user.getId(), Reaction.Source.bump, avatar);
	}
}
