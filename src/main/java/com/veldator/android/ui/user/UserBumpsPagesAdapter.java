/*
 * Supplies UserBumpsPageFragment pages from a detailed user's bump history. setData picks one
 * circle color shared by all pages, takes up to the last nine history entries and pairs each with
 * its coordinate. It then sorts them oldest first and notifies observers such as the pager. Record
 * is the parcelable time-and-coordinate value handed to each page.
 */
package com.veldator.android.ui.user;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;

import com.veldator.android.R;
import com.veldator.android.manager.At;
import com.veldator.android.model.Bump;
import com.veldator.android.model.Coord;
import com.veldator.android.model.Model;
import com.veldator.android.model.Reaction;
import com.veldator.android.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class UserBumpsPagesAdapter extends FragmentPagerAdapter {
	private final Resources res;
	private final List<Record> records = new ArrayList<>();
	private int circleColor;

	UserBumpsPagesAdapter(FragmentActivity activity) {
		super(activity.getSupportFragmentManager());
		this.res = activity.getResources();
	}

	void setData(User.Detailed user, Reaction reaction) {
		if (reaction == null) {
			// Without a reaction the color follows the user's gender. With one, smash gets its own
			// color and any other type gets the block color.
			circleColor = res.getColor(user.gender == User.Gender.M ? R.color.userBumpMapCircleDislike : R.color.userBumpMapCircleLike);
		} else {
			circleColor = res.getColor(reaction.type == Reaction.Type.smash ? R.color.userBumpMapCircleSmash : R.color.userBumpMapCircleBlock);
		}

		records.clear();

		// Example: with 12 history entries, count is 9 and entries 11 down to 3 are taken, so only
		// the newest nine are kept.
		int count = Math.min(user.bump.history.length, 9);
		int historyIndex = user.bump.history.length - 1;

		for (int index = 0; index < count; index++) {
			Bump.Detailed.HistoryItem item = user.bump.history[historyIndex];
			// The coordinate is looked up by the entry's userCoordId among the bump's coords.
			Coord.Detailed coord = Model.byId(item.userCoordId, user.bump.coords);
			Record record = new Record(item.createdAt, coord);
			records.add(record);
			historyIndex--;
		}

		Collections.sort(records, new Comparator<Record>() {
			@Override
			public int compare(Record o1, Record o2) {
				// Explicit comparisons keep the result correct where subtracting two longs and
				// casting to int could overflow.
				long l1 = o1.at, l2 = o2.at;
				if (l1 < l2) return -1;
				if (l1 > l2) return 1;
				return 0;
			}
		});

		// Tells the ViewPager, and any registered DataSetObserver, that the page count and
		// contents changed.
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		// Each call creates a new page fragment for the record at that position.
		return UserBumpsPageFragment.newInstance(records.get(position), circleColor);
	}

	@Override
	public int getCount() {
		return records.size();
	}

	public static class Record implements Parcelable, At.Compatible {
		private Record(long at, Coord.Detailed coord) {
			this.at = at;
			this.coord = coord;
		}

		@Override
		public Long getAt() {
			return at;
		}

		/**
		 * Fields are read in the same order writeToParcel writes them: the time first, then the
		 * coordinate.
		 */
		private Record(Parcel in) {
			at = in.readLong();
			coord = in.readParcelable(Coord.Detailed.class.getClassLoader());
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(at);
			dest.writeParcelable(coord, flags);
		}

		@Override
		public int describeContents() {
			// 0 means the parcel carries no file descriptors.
			return 0;
		}

		public static final Creator<Record> CREATOR = new Creator<Record>() {
			@Override
			public Record createFromParcel(Parcel in) {
				return new Record(in);
			}

			@Override
			public Record[] newArray(int size) {
				return new Record[size];
			}
		};

		public final long at;
		public final Coord.Detailed coord;
	}
}
