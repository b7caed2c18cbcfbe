/*
 * Reads values from the current theme of a context by attribute. Each method resolves the
 * attribute into a fresh TypedValue, following references. The integer comes from the resolved
 * data, while the color, color state list and drawable come from the resource id the attribute
 * points to.
 */
package com.veldator.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.support.annotation.AttrRes;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.v4.content.res.ResourcesCompat;
import android.util.TypedValue;

public class ResUtils {
	
	/**
	 * Retrieve an integer from the current theme.
	 */
	public static int attrInt(Activity context, @AttrRes int attr) {
		TypedValue typedValue = new TypedValue();
		// If the theme lacks the attribute, the TypedValue is left as created, so data stays 0.
		context.getTheme().resolveAttribute(attr, typedValue, true);
		return typedValue.data;
	}
	
	/**
	 * Retrieve color from the current theme.
	 */
	@ColorInt
	public static int attrColor(Context context, @AttrRes int attr) {
		TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(attr, typedValue, true);
		// This uses the resource id, not data, so the attribute must refer to a color resource,
		// and the null theme leaves theme-dependent references unresolved.
		return ResourcesCompat.getColor(context.getResources(), typedValue.resourceId, null);
	}

	/**
	 * Retrieve ColorStateList from the current theme.
	 */
	public static ColorStateList attrColorStateList(Context context, @AttrRes int attr) {
		TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(attr, typedValue, true);
		return ResourcesCompat.getColorStateList(context.getResources(), typedValue.resourceId, null);

	}
	
	/**
	 * Retrieve resourceId from the current theme.
	 */
	public static @DrawableRes int attrDrawable(Context context, @AttrRes int attr) {
		TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(attr, typedValue, true);
		// This is 0 when nothing was resolved.
		return typedValue.resourceId;
	}
}
