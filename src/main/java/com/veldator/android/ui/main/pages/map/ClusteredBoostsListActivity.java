/*
 * Lists the boosts whose ids arrive in the "boost_ids" extra. It reloads them from App.content on
 * every resume and whenever a BoostDeletedEvent names one of those ids, then hands the result to
 * the base class's process. Tapping a card opens the profile with the boost source instead of the
 * base class's bump source.
 */
package com.veldator.android.ui.main.pages.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.veldator.android.App;
import com.veldator.android.event.BoostDeletedEvent;
import com.veldator.android.model.Reaction;
import com.veldator.android.model.UserInteraction;
import com.veldator.android.model.UsersInteractionsBundle;
import com.veldator.android.ui.user.UserActivity;
import com.veldator.android.ui.user.UserInteractionCardsListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ClusteredBoostsListActivity extends ClusteredBaseListActivity implements UserInteractionCardsListAdapter.Listener {
	private List<Integer> boostIds;

	/**
	 * The ids go in as an Integer ArrayList so onCreate can read them back with
	 * getIntegerArrayListExtra under the same key.
	 */
	public static void start(Activity activity, ArrayList<Integer> boostIds) {
		Intent intent = new Intent(activity, ClusteredBoostsListActivity.class);
		intent.putExtra("boost_ids", boostIds);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onCreate runs before onResume, so the ids are set by the time load first reads them.
		boostIds = getIntent().getIntegerArrayListExtra("boost_ids");
	}

	@Override
	protected void onResume() {
		super.onResume();

		load();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBoostDeleted(BoostDeletedEvent event) {
		// Deletions of boosts outside this list are ignored; a listed one triggers a full reload,
		// which may close the screen if nothing remains.
		if (boostIds.contains(event.boostId)) load();
	}

	private void load() {
		UsersInteractionsBundle data = App.content.boosts(boostIds);

		process(data);
	}

	@Override
	public void onUserInteractionClicked(UserInteraction interaction, ImageView avatar) {
		UserActivity.start(this, interaction.user.getId(), Reaction.Source.boost, avatar);
	}
}
