/*
 * Draws a row of horizontal bar segments, one for each page of an attached ViewPager, with the
 * selected page's segment in a different color. setupViewPager hooks a page-change listener to the
 * pager and a data-set observer to the adapter it has at that moment. Both callbacks update
 * selectedPage and call invalidate, and onDraw then splits the view's width evenly across the
 * adapter's current page count.
 */
package com.veldator.android.ui.user;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.veldator.android.R;

public class UserAvatarsIndicatorView extends View {
	/*
	GENERAL
	 */
	public UserAvatarsIndicatorView(Context context) {
		this(context, null);
	}

	public UserAvatarsIndicatorView(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public UserAvatarsIndicatorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		Resources res = context.getResources();

		// Values missing from the XML and the theme fall back to the
		// DefaultUserAvatarsIndicatorView style, then to the resource defaults read below.
		TypedArray attributes =
				context.obtainStyledAttributes(attrs, R.styleable.UserAvatarsIndicatorView, defStyleAttr, R.style.DefaultUserAvatarsIndicatorView);

		float dpSize = res.getDimension(R.dimen.user_avatars_indicator_line_size);
		float dpSpace = res.getDimension(R.dimen.user_avatars_indicator_line_space);

		int defaultColorSelected = res.getColor(R.color.white);
		int defaultColorUnselected = res.getColor(R.color.whiteO40);

		// lineSize serves as the stroke width, as the top and side inset, and (doubled) as part of
		// every gap in onDraw.
		lineSize = attributes.getDimension(R.styleable.UserAvatarsIndicatorView_indicatorLineSize, dpSize);
		lineSpace = attributes.getDimension(R.styleable.UserAvatarsIndicatorView_indicatorLineSpace, dpSpace);

		int colorSelected = attributes.getColor(R.styleable.UserAvatarsIndicatorView_indicatorSelectedColor, defaultColorSelected);
		int colorUnselected = attributes.getColor(R.styleable.UserAvatarsIndicatorView_indicatorUnselectedColor, defaultColorUnselected);
		attributes.recycle();

		paintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintSelected.setStrokeWidth(lineSize);
		paintSelected.setColor(colorSelected);
		paintSelected.setAntiAlias(true);
		paintSelected.setStrokeCap(Paint.Cap.ROUND);

		// The copy keeps the stroke width, round cap and anti-aliasing, so the two paints differ
		// only in color.
		paintUnselected = new Paint(paintSelected);
		paintUnselected.setColor(colorUnselected);
	}

	public void setupViewPager(ViewPager viewPager) {
		// Detaches from the previous pager and its adapter so they stop invalidating this view.
		if (this.viewPager != null) {
			this.viewPager.removeOnPageChangeListener(pageChangeListener);
			PagerAdapter adapter = this.viewPager.getAdapter();
			if (adapter != null) adapter.unregisterDataSetObserver(dataSetObserver);
		}

		this.viewPager = viewPager;
		this.viewPager.addOnPageChangeListener(pageChangeListener);
		PagerAdapter adapter = viewPager.getAdapter();
		if (adapter != null) adapter.registerDataSetObserver(dataSetObserver);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (viewPager == null) return;
		PagerAdapter adapter = viewPager.getAdapter();
		if (adapter == null) return;

		// Example: width 300, lineSize 4, lineSpace 6, 3 pages gives sizeAvailable 292 and
		// sizePage (292 - 2 * 14) / 3 = 88, so segments run 4–92, 106–194 and 208–296, leaving 4
		// on each side.
		final float sizeAvailable = canvas.getWidth() - lineSize * 2F;
		// With zero pages the loop below draws nothing.
		final int pages = adapter.getCount();
		final float sizePage = (sizeAvailable - (pages - 1) * (lineSpace + lineSize * 2F)) / pages;
		final float y = lineSize;
		float start = lineSize;
		for (int i = 0; i < pages; i++) {
			float stop = start + sizePage;
			// No segment is highlighted when selectedPage is outside 0..pages-1, for example -1.
			canvas.drawLine(start, y, stop, y, i == selectedPage ? paintSelected : paintUnselected);
			start = stop + lineSpace + lineSize * 2F;
		}
	}

	/*
	LISTENERS
	 */
	private final ViewPager.OnPageChangeListener pageChangeListener =
			new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					// selectedPage starts at 0 until the first selection event.
					selectedPage = position;
					invalidate();
				}
			};

	private final DataSetObserver dataSetObserver =
			new DataSetObserver() {
				@Override
				public void onChanged() {
					int count = viewPager.getAdapter().getCount();
					// Clamps the selection when pages are removed: selected 4 with a new count of
					// 3 becomes 2, and a count of 0 makes it -1.
					if (selectedPage >= count) selectedPage = count - 1;
					invalidate();
				}
			};

	/*
	ATTRIBUTES
	 */
	private final float lineSize;
	private final float lineSpace;
	private final Paint paintSelected, paintUnselected;
	private ViewPager viewPager;
	private int selectedPage;
}
