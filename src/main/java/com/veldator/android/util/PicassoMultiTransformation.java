/*
 * Runs two Picasso transformations in sequence, feeding the output of the first into the second.
 */
package com.veldator.android.util;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class PicassoMultiTransformation implements Transformation{
	
	private final Transformation first;
	private final Transformation second;
	
	public PicassoMultiTransformation(Transformation first, Transformation second) {
		this.first = first;
		this.second = second;
	}
	
	@Override
	public Bitmap transform(Bitmap source) {
		return second.transform(first.transform(source));
	}
	
	@Override
	public String key() {
		// Joining both keys keeps cache entries apart by pair and by order, e.g. blur then circle
		// gives blur_circle.
		return first.key() + "_" + second.key();
	}
}
