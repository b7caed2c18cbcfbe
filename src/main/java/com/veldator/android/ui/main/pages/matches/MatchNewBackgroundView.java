/*
 * Fills the view with a solid colour and draws five to seven translucent circles that drift and
 * bounce off the view's edges. Each measure pass rebuilds the circles with random sizes, positions
 * and speeds scaled to the shorter side, then restarts actionUpdate. That runnable moves every
 * circle by its speed, reflects it at the bounds, redraws, and posts itself again after 60 ms.
 */
package com.veldator.android.ui.main.pages.matches;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MatchNewBackgroundView
extends View
{

	//
	// Inner types
	//
	private static class Item {
		float radius;
		float x, dx;
		float y, dy;
	}

	//
	// Fields
	//
	private final Runnable actionUpdate = new Runnable() {
		@Override
		public void run() {
			for (Item item : items) {
				item.x += item.dx;
				item.y += item.dy;

				// Only the edge the circle is heading toward is checked; once the centre passes
				// it, the position is clamped to that edge and the speed changes sign.
				if (item.dx > 0) {
					if (item.x > width) {
						item.x = width;
						item.dx =- item.dx;
					}
				} else {
					if (item.x < 0) {
						item.x = 0;
						item.dx =- item.dx;
					}
				}

				if (item.dy > 0) {
					if (item.y > height) {
						item.y = height;
						item.dy =- item.dy;
					}
				} else {
					if (item.y < 0) {
						item.y = 0;
						item.dy =- item.dy;
					}
				}
			}
			invalidate();
			// Reposting makes this a loop on the view's message queue, about every 60 ms.
			postDelayed(this, 60);
		}
	};
	private final Random random = new Random(System.currentTimeMillis());
	private final List<Item> items = new ArrayList<>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Bounds for the update loop, copied from the latest measure.
	 */
	private float width, height;

	//
	// Constructors
	//
	public MatchNewBackgroundView(Context context)
	{
		this(context, null);
	}

	public MatchNewBackgroundView(Context context, @Nullable AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public MatchNewBackgroundView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		paint.setColor(0x47FFFFFF);
	}

	//
	// View
	//
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = getMeasuredWidth();
		final int height = getMeasuredHeight();
		final int side = Math.min(width, height);
		// For example, a shorter side of 700 gives speedMax 5 and radii from 35 up to 149.
		final int speedMax = side / 140;
		final int count = random.nextInt(3) + 5;
		items.clear();
		Item item;
		int radius;
		for (int i = 0; i < count; ++i) {
			item = new Item();
			radius = random.nextInt(side / 6) + side / 20;
			item.radius = radius;
			// The centre is placed at least one radius inside each edge.
			item.x = random.nextInt(width - radius * 2) + radius;
			item.y = random.nextInt(height - radius * 2) + radius;
			// nextInt(speedMax) - speedMax lies between -speedMax and -1, so every circle starts
			// moving toward the top-left.
			item.dx = random.nextInt(speedMax) - speedMax;
			item.dy = random.nextInt(speedMax) - speedMax;
			items.add(item);
		}
		this.width = width;
		this.height = height;

		// Removing any pending run first keeps repeated measures from queuing more than one loop.
		removeCallbacks(actionUpdate);
		post(actionUpdate);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(0xFF5B4E87);
		for (Item item : items) {
			canvas.drawCircle(item.x, item.y, item.radius, paint);
		}
	}

}
