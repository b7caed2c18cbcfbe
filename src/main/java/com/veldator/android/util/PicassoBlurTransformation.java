/*
 * Picasso transformation that blurs a bitmap with RenderScript's intrinsic blur, run three times
 * at radius 25. It returns the blurred copy and recycles the input when a separate bitmap was
 * produced. The key is fixed, so every instance shares one cache identity.
 */
package com.veldator.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

import com.squareup.picasso.Transformation;

public class PicassoBlurTransformation implements Transformation {
	
	private final Context context;
	
	public PicassoBlurTransformation(Context context) {
		this.context = context;
	}
	
	@Override
	public Bitmap transform(Bitmap source) {
		Bitmap blurred = Bitmap.createBitmap(source);
		RenderScript rs = RenderScript.create(context);
		ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
		Allocation alloc = Allocation.createFromBitmap(rs, source);
		Allocation outAlloc = Allocation.createFromBitmap(rs, blurred);
		// 25 is the largest radius the intrinsic blur accepts, so a stronger blur has to come from
		// repeated passes.
		blurScript.setRadius(25);
		// blur three times, alternating between the two allocations
		blurScript.setInput(alloc);
		// The passes run source to out, out to source, then source to out, so the third result
		// ends in outAlloc, which is the one copied back.
		blurScript.forEach(outAlloc);
		blurScript.setInput(outAlloc);
		blurScript.forEach(alloc);
		blurScript.setInput(alloc);
		blurScript.forEach(outAlloc);
		outAlloc.copyTo(blurred);
		// Each call makes its own context, so all it made is released here.
		alloc.destroy();
		outAlloc.destroy();
		blurScript.destroy();
		rs.destroy();
		
		// createBitmap(source) can return source itself, and Picasso expects the input to be
		// recycled only when a new bitmap is returned.
		if (blurred != source) {
			source.recycle();
		}
		
		return blurred;
	}
	
	@Override
	public String key() {
		return "blur";
	}
}
