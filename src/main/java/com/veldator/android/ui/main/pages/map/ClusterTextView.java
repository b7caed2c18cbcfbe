/*
 * Draws a fixed-size square text view as a white disc with a ring of coloured arcs behind its
 * text. Callers empty the ring with clearParts and fill it with addPart, where each part is a
 * fraction of the full circle and a colour. onDraw walks the parts in insertion order and starts
 * each arc where the previous one ended, beginning at 0 degrees. Neither clearParts nor addPart
 * requests a redraw.
 */
package com.veldator.android.ui.main.pages.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.Log;

import com.veldator.android.R;

import java.util.ArrayList;
import java.util.List;

public class ClusterTextView extends AppCompatTextView {
	private final RectF rect;
	private final Paint paintPart = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintInner = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<Part> parts = new ArrayList<>();
	private final int size;

	private static class Part {
		private final float percent;
		private final int color;

		private Part(float percent, int color) {
			this.percent = percent;
			this.color = color;
		}
	}

	public ClusterTextView(Context context) {
		this(context, null);
	}

	public ClusterTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ClusterTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		Resources res = context.getResources();

		size = res.getDimensionPixelOffset(R.dimen.cluster_text_view_size);

		float stroke = res.getDimensionPixelOffset(R.dimen.cluster_text_view_stroke);
		float strokeHalf = stroke / 2;

		// The stroke is centred on the oval's outline, so insetting by half the stroke keeps it
		// inside the box; with size 40 and stroke 4 the rect runs 2..38 and the ring covers 0..40.
		rect = new RectF(strokeHalf, strokeHalf, size - strokeHalf, size - strokeHalf);

		paintInner.setColor(0xFFFFFFFF);
		paintPart.setStrokeWidth(stroke);
		paintPart.setStyle(Paint.Style.STROKE);
		paintPart.setStrokeCap(Paint.Cap.BUTT);
		paintPart.setAntiAlias(true);
	}

	public void clearParts() {
		parts.clear();
	}

	public void addPart(float percent, int color) {
		parts.add(new Part(percent, color));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both dimensions are forced to exactly size, whatever the parent offers, so the disc
		// always fits the measured view.
		int measureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
		super.onMeasure(measureSpec, measureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawOval(rect, paintInner);

		float lastAngle = 0;

		for (Part part : parts) {
			// A percent of 0.25 gives a 90 degree arc; parts summing above 1 overlap the start and
			// parts summing below 1 leave a gap.
			float partAngle = 360 * part.percent;
			float nextAngle = lastAngle + partAngle;

			paintPart.setColor(part.color);

			Log.i("ClusterTextView", "DrawPart. angles(" + lastAngle + ":" + nextAngle + ")=" + part.color);

			canvas.drawArc(rect, lastAngle, partAngle, false, paintPart);

			lastAngle = nextAngle;
		}

		// The text is drawn last so it sits on top of the disc and the ring.
		super.onDraw(canvas);
	}
}
