/*
 * Picasso transformation that crops a bitmap to its centered square and paints that square into a
 * circle of the same size. It recycles both the input and the intermediate square.
 */
package com.veldator.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class PicassoCircleTransformation implements Transformation {
	
	@Override
	public Bitmap transform(Bitmap source) {
		int size = Math.min(source.getWidth(), source.getHeight());
		// The crop is centered: a 300×200 source gives size 200 with offsets 50 and 0.
		Bitmap squaredBitmap = Bitmap.createBitmap(
			source,
			(source.getWidth() - size) / 2,
			(source.getHeight() - size) / 2,
			size,
			size);
		
		// When the source is already square the crop can be the source itself, which is then
		// recycled once below instead of here.
		if (squaredBitmap != source) {
			source.recycle();
		}
		
		Bitmap bitmap = Bitmap.createBitmap(size, size, squaredBitmap.getConfig());

		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		paint.setShader(shader);
		paint.setAntiAlias(true);

		// Radius and center are both half the side, e.g. 100 for a 200-pixel square.
		float r = size / 2f;
		canvas.drawCircle(r, r, r, paint);

		squaredBitmap.recycle();
		return bitmap;
	}
	
	@Override
	public String key() {
		return "circle";
	}
}
