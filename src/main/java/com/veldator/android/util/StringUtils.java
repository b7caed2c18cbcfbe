/*
 * Builds styled text and formatted strings: a link span or color span over the first match of a
 * substring, a localized distance in kilometers, and UTF-8 form encoding.
 */
package com.veldator.android.util;

import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;

import com.veldator.android.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtils {
	
	public static void addLink(String fullText, SpannableString spannableString, String toLink, String link) {
		// The offsets come from fullText, so it must hold the same characters as spannableString.
		// Only the first occurrence is linked, and a missing one leaves the text unchanged.
		final int startIndex = fullText.indexOf(toLink);
		if (startIndex == -1) {
			return;
		}
		// Exclusive-inclusive lets text inserted right after the span join it.
		spannableString.setSpan(new URLSpan(link), startIndex, startIndex + toLink.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
	}
	
	public static Spannable highLight(String text, String partToHighlight, int color) {
		SpannableString spannableString = new SpannableString(text);
		final int startIndex = text.indexOf(partToHighlight);
		if (startIndex != -1) {
			spannableString.setSpan(
				new ForegroundColorSpan(color),
				startIndex,
				startIndex + partToHighlight.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		return spannableString;
	}
	
	public static CharSequence distance(Resources resources, int distance) {
		// Zero and negative distances both land here. From 1 up, the count both fills the number
		// and chooses the plural form, e.g. 5 is passed as both.
		if (distance < 1) {
			return resources.getString(R.string.distance_km_less_than);
		}
		else {
			return resources.getString(R.string.n_space_s, distance, resources.getQuantityString(R.plurals.distance_km, distance));
		}
	}
	
	public static String urlEncode(String string) {
		try {
			// This is form encoding, so a space becomes + and é becomes %C3%A9.
			return URLEncoder.encode(string, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);	//should never happen
		}
	}
}
