/*
 * View helpers for theming, badges, color math and match displays. Several helpers pick a path by
 * platform version and skip or swap drawable handling below Lollipop. The color math works on the
 * four 8-bit channels of a packed ARGB int. The balance texts build a quantity string, then color
 * the number through StringUtils.highLight.
 */
package com.veldator.android.util;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldator.android.R;
import com.veldator.android.model.Match;

public class UiUtils {

	public static void setupRefreshUi(final SwipeRefreshLayout pullToRefreshLayout) {
		TypedValue typedValue = new TypedValue();
		pullToRefreshLayout.getContext().getTheme().resolveAttribute(R.attr.colorSecondary, typedValue, true);
		// The resolved data is taken directly, so the attribute must resolve to a color value, and
		// the spinner gets only that one color.
		pullToRefreshLayout.setColorSchemeColors(typedValue.data);
	}
	
	public static void showBadge(TextView badge, int value) {
		if (value == 0) {
			// Invisible rather than gone, so the badge keeps its space and the layout doesn't
			// shift when the count drops to 0.
			badge.setVisibility(View.INVISIBLE);
		} else {
			badge.setVisibility(View.VISIBLE);
			badge.setText(badgeValue(value));
		}
	}
	
	public static CharSequence balanceSuperSmashes(Resources resources, int balance) {
		// The balance fills both the number slot and the plural choice, and highLight then colors
		// the first occurrence of its digits, e.g. the first "3" for 3.
		final String valueText = resources.getString(R.string.n_space_s, balance, resources.getQuantityString(R.plurals.balance_super_smash, balance));
		final String balanceText = String.valueOf(balance);
		return StringUtils.highLight(valueText, balanceText, resources.getColor(R.color.blue_500));
	}
	
	public static CharSequence balanceBoost(Resources resources, int balance) {
		final String valueText = resources.getString(R.string.n_space_s, balance, resources.getQuantityString(R.plurals.balance_boost, balance));
		final String balanceText = String.valueOf(balance);
		return StringUtils.highLight(valueText, balanceText, resources.getColor(R.color.secondary));
	}
	
	public static String badgeValue(int badge) {
		// 150 gives "99+" and 99 gives "99", while negatives pass through as text.
		if (badge > 99) {
			return  "99+";
		} else {
			return String.valueOf(badge);
		}
	}
	
	public static void setStatusBarColor(final AppCompatActivity activity, @ColorInt final int color)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = activity.getWindow();
			window.setStatusBarColor(color);
		}
	}

	public static void configureTop(AppCompatActivity activity, Toolbar toolbar) {
		// The toolbar becomes the action bar on every version, and only the status bar tint
		// depends on Lollipop.
		activity.setSupportActionBar(toolbar);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = activity.getWindow();
			// change the color
			int color = ((ColorDrawable) toolbar.getBackground()).getColor();
			window.setStatusBarColor(darkenColor(color));
		}
	}

	//region DRAWABLE

	/**
	 * Get drawable and its the color.
	 *
	 * @param color the color, e.g. R.color.secondary.
	 * @param pressedColor the color to replace pressed state on Pre-Lollipop
	 */
	public static void backgroundDrawableColor(View view, @ColorRes int color, @ColorRes int pressedColor) {
		Drawable backgroundDrawableOld = view.getBackground();
		GradientDrawable gradientDrawable, pressedGradientDrawable = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// From Lollipop the background must be a RippleDrawable whose first layer is a
			// GradientDrawable. The ripple gives the pressed feedback, so pressedColor goes unused
			// on this path.
			RippleDrawable rippleDrawable = (RippleDrawable) backgroundDrawableOld;
			gradientDrawable = (GradientDrawable) rippleDrawable.getDrawable(0);
		} else {
			StateListDrawable stateListDrawable = (StateListDrawable) backgroundDrawableOld;
			// A StateListDrawable exposes one child at a time, so it is switched to the empty
			// state to fetch the default shape, then to pressed for the pressed shape, then back
			// to empty.
			stateListDrawable.setState(new int[]{});
			gradientDrawable = (GradientDrawable) stateListDrawable.getCurrent();

			stateListDrawable.setState(new int[]{android.R.attr.state_pressed});
			pressedGradientDrawable = (GradientDrawable) stateListDrawable.getCurrent();
			stateListDrawable.setState(new int[]{});
		}

		Resources resources = view.getResources();
		gradientDrawable.setColor(ResourcesCompat.getColor(resources, color, null));
		if (pressedGradientDrawable != null) {
			pressedGradientDrawable.setColor(ResourcesCompat.getColor(resources, pressedColor, null));
		}
	}
	//endregion

	//region COLORS
	private static int darkenColor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// Lowering value by a fifth darkens the color without changing its hue, e.g. value 1.0
		// becomes 0.8.
		hsv[2] *= 0.8f; // value component
		color = Color.HSVToColor(hsv);
		return color;
	}

	@ColorInt
	public static int setAlpha(@ColorInt int color, float alpha) {
		// Alpha runs from 0 to 1 and is truncated onto 0..255, e.g. 0.5 gives 127. The color's own
		// alpha is dropped.
		return Color.argb((int) (alpha * 255f), Color.red(color), Color.green(color), Color.blue(color));
	}

	@ColorInt
	public static int blendColors(@ColorInt int baseColor, @ColorInt int otherColor, float ratioOfBase) {
		// ratioOfBase weights otherColor and its complement weights baseColor. For example, 0.25
		// with red 200 in base and 0 in other gives 150. The result is always opaque.
		float otherRatio = 1.0F - ratioOfBase;

		return Color.rgb(
			(int) (Color.red(baseColor) * otherRatio + Color.red(otherColor) * ratioOfBase),
			(int) (Color.green(baseColor) * otherRatio + Color.green(otherColor) * ratioOfBase),
			(int) (Color.blue(baseColor) * otherRatio + Color.blue(otherColor) * ratioOfBase)
		);
	}

	@ColorInt
	public static int blendColors4(@ColorInt int colorA, int colorB, float ratioOfB) {
		// Linear mix over all four channels, truncated: 0 returns colorA, 1 returns colorB, and
		// 0.5 between alphas 255 and 0 gives 127.
		float invRatioOfB = 1.0F - ratioOfB;

		return Color.argb(
			(int) (Color.alpha(colorA) * invRatioOfB + Color.alpha(colorB) * ratioOfB),
			(int) (Color.red(colorA) * invRatioOfB + Color.red(colorB) * ratioOfB),
			(int) (Color.green(colorA) * invRatioOfB + Color.green(colorB) * ratioOfB),
			(int) (Color.blue(colorA) * invRatioOfB + Color.blue(colorB) * ratioOfB)
		);
	}
	//endregion

	public static void matchType(Match match, ImageView circleView, ImageView iconView) {
		// Each branch sets background, padding and icon visibility together, so a view shown for
		// another match carries nothing over.
		if (match.type == Match.Type.super_smash) {
			circleView.setBackgroundResource(R.drawable.bg_match_circle_super_smash);
			final int padding = circleView.getResources().getDimensionPixelOffset(R.dimen.circle_imageView_padding);
			circleView.setPadding(padding, padding, padding, padding);
			iconView.setVisibility(View.VISIBLE);
			iconView.setImageResource(match.getStatus() == Match.Status.OPEN ? R.drawable.ic_onflag_blue_50dp : R.drawable.ic_onflag_50dp);
		} else if (match.type == Match.Type.boost) {
			circleView.setBackgroundResource(R.drawable.bg_match_circle_boost);
			final int padding = circleView.getResources().getDimensionPixelOffset(R.dimen.circle_imageView_padding);
			circleView.setPadding(padding, padding, padding, padding);
			iconView.setVisibility(View.VISIBLE);
			iconView.setImageResource(match.getStatus() == Match.Status.OPEN ? R.drawable.ic_rocket_on_fire_50dp : R.drawable.ic_rocket_50dp);
		} else {
			// Any other type gets no ring, no padding and no icon, and GONE also frees the icon's
			// space.
			circleView.setBackgroundDrawable(null);
			circleView.setPadding(0, 0, 0, 0);
			iconView.setVisibility(View.GONE);
		}
	}

	public static void hideKeyboard(View view) {
		InputMethodManager manager = ((InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE));
		manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	public static String trMatchUserAvatar(int matchId) {
		// Builds a name from a prefix and an id, e.g. 42 gives match_user_avatar_42. The distinct
		// prefixes keep names apart across kinds and across ids.
		return "match_user_avatar_" + matchId;
	}
	
	public static String trMatchUserName(int matchId) {
		return "match_user_name_" + matchId;
	}
	
	public static String trMatchMedia(int matchId) {
		return "match_media_" + matchId;
	}
	
	public static String trUserInstaMedia(int userId) {
		return "user_insta_media_" + userId;
	}
	
	public static String trUserInteractionAvatar(int userId) {
		return "user_interaction_avatar_" + userId;
	}
}
