/*
 * Base screen that shows user-interaction cards in a two-column grid. Subclasses fetch a bundle
 * and pass it to process, which swaps the adapter's data and closes the screen once nothing is
 * left to show. onCreate creates the adapter, so it must run before process is called. Tapping a
 * card opens that user's profile, tagged with the bump source; the load and read callbacks do
 * nothing here.
 */
package com.veldator.android.ui.main.pages.map;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.veldator.android.R;
import com.veldator.android.model.Reaction;
import com.veldator.android.model.UserInteraction;
import com.veldator.android.model.UsersInteractionsBundle;
import com.veldator.android.ui.BaseActivity;
import com.veldator.android.ui.user.UserActivity;
import com.veldator.android.ui.user.UserInteractionCardsListAdapter;
import com.veldator.android.util.UiUtils;

public abstract class ClusteredBaseListActivity extends BaseActivity implements UserInteractionCardsListAdapter.Listener {
	private UserInteractionCardsListAdapter adapter;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_clustered_list);

		UiUtils.configureTop(this, findViewById(R.id.toolbar));

		//noinspection ConstantConditions
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		RecyclerView recyclerView = findViewById(R.id.recycler_view);

		recyclerView.setLayoutManager(new GridLayoutManager(this, 2));

		adapter = new UserInteractionCardsListAdapter(getLayoutInflater(), this);

		recyclerView.setAdapter(adapter);
	}

	@Override
	public void onUserInteractionLoad(UserInteraction interaction) {

	}

	@Override
	public void onUserInteractionRead(UserInteraction interaction) {

	}

	@Override
	public void onUserInteractionClicked(UserInteraction userInteraction, ImageView avatar) {
		UserActivity.start(this, userInteraction.user.getId(), Reaction.Source.bump, avatar);
	}

	/**
	 * Replaces the whole list on each call, so subclasses can simply reload everything whenever
	 * something changes.
	 */
	protected void process(UsersInteractionsBundle bundle) {
		adapter.setData(bundle);

		checkContent();
	}

	/**
	 * An empty result, for example after the last listed item is deleted, closes the screen rather
	 * than leaving an empty grid.
	 */
	private void checkContent() {
		if (adapter.getItemCount() == 0) supportFinishAfterTransition();
	}
}
