/*
 * Gender picker shown when sign-in needs a gender. Tapping the male or female icon or label
 * recolors both option backgrounds and labels for that choice. Continue stays disabled until a
 * choice is made, then resends the token from the intent with the gender through signIn. Colors
 * change by mutating drawables taken from each view's background in onCreate. Those drawables come
 * from ripple layers on Lollipop and later, and from state lists on earlier versions. Continue's
 * color is animated from its current value to the new one.
 */
package com.veldator.android.ui.signin;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.veldator.android.App;
import com.veldator.android.Emoji;
import com.veldator.android.R;
import com.veldator.android.model.User;
import com.veldator.android.util.ALLayer;
import com.veldator.android.util.UiUtils;

public class SignInGenderActivity extends SignInBaseActivity implements View.OnClickListener {
    private TextView textOptionMale;
    private TextView textOptionFemale;
    private Button btnContinue;
    private RippleDrawable drawableMaleRipple;
    private RippleDrawable drawableFemaleRipple;
    private GradientDrawable drawableMaleNormal;
    private GradientDrawable drawableFemaleNormal;
    private GradientDrawable drawableBtnContinueNormal;
    private GradientDrawable drawableMalePressed;
    private GradientDrawable drawableFemalePressed;
    private GradientDrawable drawableBtnContinuePressed;
    /**
     * At most one color animation runs at a time; switchColor cancels the previous one before
     * starting another.
     */
    private ValueAnimator animator;

    private String fbToken;
    /**
     * Stays U until male() or female() sets it.
     */
    private User.Gender gender = User.Gender.U;

    /**
     * Continue's current normal and pressed colors. They are the starting point of the next
     * animation and are updated on every frame.
     */
    @ColorInt private int colorMain;
    @ColorInt private int colorMainPressed;
    @ColorInt private int colorWhite;
    @ColorInt private int colorMale;
    @ColorInt private int colorMaleLight;
    @ColorInt private int colorFemale;
    @ColorInt private int colorFemaleLight;
    /**
     * Outline width in pixels from grid_05, used for both option strokes in every color change.
     */
    private int optionsStrokeWidth;

    static void start(Activity activity, String fbToken) {
        Intent intent = new Intent(activity, SignInGenderActivity.class);
        intent.setData(activity.getIntent().getData());
        intent.putExtra("fb_token", fbToken);
        activity.startActivity(intent);
    }

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sign_in_gender);
        fbToken = getIntent().getStringExtra("fb_token");

        Resources res = getResources();
        int colorMain = ResourcesCompat.getColor(res, R.color.blue, null);
        colorMale = ResourcesCompat.getColor(res, R.color.blue_btn, null);
        colorMaleLight = ResourcesCompat.getColor(res, R.color.blue_25, null);
        colorFemale = ResourcesCompat.getColor(res, R.color.pink, null);
        colorFemaleLight = ResourcesCompat.getColor(res, R.color.pink_20, null);
        colorWhite = Color.WHITE;
        optionsStrokeWidth = res.getDimensionPixelOffset(R.dimen.grid_05);

        ((TextView) findViewById(R.id.title)).setText(Emoji.e(R.string.signin_gender_title, "👇"));
        findViewById(R.id.icon_male).setOnClickListener(this);
        findViewById(R.id.icon_female).setOnClickListener(this);
        textOptionMale = findViewById(R.id.text_option_male);
        configureTextMaleDrawable();
        textOptionMale.setOnClickListener(this);
        textOptionFemale = findViewById(R.id.text_option_female);
        configureTextFemaleDrawable();
        textOptionFemale.setOnClickListener(this);
        btnContinue = findViewById(R.id.button_continue);
        configureBtnContinueDrawable();
        btnContinue.setEnabled(false);
        btnContinue.setOnClickListener(this);

        // Initial look: both options are white with a blue stroke and blue labels, and Continue is
        // blue. The male color is passed in as the initial pressed color.
        setColors(colorMain, colorMale, colorWhite, colorWhite, colorMain, colorMain);
    }

    /**
     * On Lollipop and later the background is a ripple whose first layer is the normal shape, and
     * pressed feedback comes from the ripple color, so drawableMalePressed stays null. Earlier
     * versions switch the state list to the empty state to fetch the normal shape, then to pressed
     * to fetch the pressed shape. It is then reset to empty so the view is not left looking
     * pressed.
     */
    private void configureTextMaleDrawable() {
        Drawable d = textOptionMale.getBackground();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawableMaleRipple = (RippleDrawable) d;
            drawableMaleNormal = (GradientDrawable) drawableMaleRipple.getDrawable(0);
        } else {
            StateListDrawable stateDrawable = (StateListDrawable) d;
            stateDrawable.setState(new int[]{});
            drawableMaleNormal = (GradientDrawable) stateDrawable.getCurrent();
            stateDrawable.setState(new int[]{android.R.attr.state_pressed});
            drawableMalePressed = (GradientDrawable) stateDrawable.getCurrent();
            stateDrawable.setState(new int[]{});
        }
    }

    /**
     * Same extraction as for the male label, applied to the female label's background.
     */
    private void configureTextFemaleDrawable() {
        Drawable d = textOptionFemale.getBackground();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawableFemaleRipple = (RippleDrawable) d;
            drawableFemaleNormal = (GradientDrawable) drawableFemaleRipple.getDrawable(0);
        } else {
            StateListDrawable stateDrawable = (StateListDrawable) d;
            stateDrawable.setState(new int[]{});
            drawableFemaleNormal = (GradientDrawable) stateDrawable.getCurrent();
            stateDrawable.setState(new int[]{android.R.attr.state_pressed});
            drawableFemalePressed = (GradientDrawable) stateDrawable.getCurrent();
            stateDrawable.setState(new int[]{});
        }
    }

    /**
     * Here the ripple wraps a state list, so on every version the normal shape is the state list's
     * current child, read after any state reset. The pressed shape is fetched only before
     * Lollipop, leaving drawableBtnContinuePressed null on newer versions.
     */
    private void configureBtnContinueDrawable() {
        StateListDrawable stateDrawable;
        Drawable drawableBtnContinue = btnContinue.getBackground();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RippleDrawable ripple = (RippleDrawable) drawableBtnContinue;
            stateDrawable = (StateListDrawable) ripple.getDrawable(0);
        } else {
            stateDrawable = (StateListDrawable) drawableBtnContinue;
            stateDrawable.setState(new int[]{android.R.attr.state_pressed});
            drawableBtnContinuePressed = (GradientDrawable) stateDrawable.getCurrent();
            stateDrawable.setState(new int[]{});
        }
        drawableBtnContinueNormal = (GradientDrawable) stateDrawable.getCurrent();
    }

    @Override
    public void onClick(View v) {
        // Icon and label of each option share a case, so tapping either selects that gender.
        switch (v.getId()) {
            case R.id.icon_male:
            case R.id.text_option_male:
                App.analytics.gender.selectGender(ALLayer.Gender.selectGender_gender.MALE);
                male();
                break;
            case R.id.icon_female:
            case R.id.text_option_female:
                App.analytics.gender.selectGender(ALLayer.Gender.selectGender_gender.FEMALE);
                female();
                break;
            case R.id.button_continue:
                App.analytics.gender.tapContinue();
                // gender is M or F here, because the button is enabled only by male() or female().
                signIn(fbToken, gender);
                break;
            default:
                throw new RuntimeException();
        }
    }

    private void male() {
        gender = User.Gender.M;
        btnContinue.setEnabled(true);
        // Male: outline and male fill use the male color with a white label, the female fill is
        // white with a male-colored label, and the light male color is the pressed feedback.
        switchColor(colorMale, colorMaleLight, colorMale, colorWhite, colorWhite, colorMale);
    }

    private void female() {
        gender = User.Gender.F;
        btnContinue.setEnabled(true);
        // Mirror of male(): female fill in the female color with a white label, male fill white
        // with a female-colored label, and the light female color when pressed.
        switchColor(colorFemale, colorFemaleLight, colorWhite, colorFemale, colorFemale, colorWhite);
    }

    /**
     * Applies colors at once, with no animation. It stores Continue's colors so the first
     * switchColor animates from them. Only the pressed Continue shape can be null here, hence its
     * check.
     */
    private void setColors(@ColorInt int colorMain, @ColorInt int colorMainPressed,
                           @ColorInt int colorMale, @ColorInt int colorFemale, @ColorInt int textColorMale,
                           @ColorInt int textColorFemale) {
        drawableMaleNormal.setStroke(optionsStrokeWidth, colorMain);
        drawableFemaleNormal.setStroke(optionsStrokeWidth, colorMain);
        drawableMaleNormal.setColor(colorMale);
        drawableFemaleNormal.setColor(colorFemale);
        textOptionMale.setTextColor(textColorMale);
        textOptionFemale.setTextColor(textColorFemale);
        drawableBtnContinueNormal.setColor(colorMain);
        if (drawableBtnContinuePressed != null) {
            drawableBtnContinuePressed.setColor(colorMainPressed);
        }
        this.colorMain = colorMain;
        this.colorMainPressed = colorMainPressed;
    }

    private void switchColor(@ColorInt final int colorMain, @ColorInt final int colorMainPressed,
                             @ColorInt final int colorMale, @ColorInt final int colorFemale,
                             @ColorInt final int textColorMale,  @ColorInt final int textColorFemale) {
        drawableMaleNormal.setStroke(optionsStrokeWidth, colorMain);
        drawableFemaleNormal.setStroke(optionsStrokeWidth, colorMain);
        drawableMaleNormal.setColor(colorMale);
        drawableFemaleNormal.setColor(colorFemale);
        // Newer versions tint the ripples. Older ones recolor the pressed shapes taken in
        // onCreate, which are non-null only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ColorStateList colorStateList = ColorStateList.valueOf(colorMainPressed);
            drawableMaleRipple.setColor(colorStateList);
            drawableFemaleRipple.setColor(colorStateList);
        } else {
            drawableMalePressed.setStroke(optionsStrokeWidth, colorMain);
            drawableFemalePressed.setStroke(optionsStrokeWidth, colorMain);
            drawableMalePressed.setColor(colorMainPressed);
            drawableFemalePressed.setColor(colorMainPressed);
        }
        textOptionMale.setTextColor(textColorMale);
        textOptionFemale.setTextColor(textColorFemale);

        // Cancelling fires the old animation's end listener, which nulls the field before the new
        // animator is assigned. Because colorMain holds the last frame's color, a quick second tap
        // animates on from wherever the first one stopped.
        if (this.animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0, 1f);
        animator.setDuration(500);
        animator.setInterpolator(new LinearInterpolator());
        // Snapshot of the current colors, because the listener overwrites those fields on every
        // frame. With 500 ms and a linear interpolator the fraction is elapsed time over 500, for
        // example 0.5 at 250 ms, and it is passed to UiUtils.blendColors between this start and
        // the target.
        final int _colorMain = this.colorMain;
        final int _colorMainPressed = this.colorMainPressed;
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                // Inside the listener, the bare colorMain is the switchColor parameter, the target
                // color. The field is reached through SignInGenderActivity.this.
                SignInGenderActivity.this.colorMain = UiUtils.blendColors(_colorMain, colorMain, animation.getAnimatedFraction());
                drawableBtnContinueNormal.setColor(SignInGenderActivity.this.colorMain);
                // The pressed color animates only when a pressed shape exists, that is before
                // Lollipop; otherwise the colorMainPressed field keeps its old value.
                if (drawableBtnContinuePressed != null) {
                    SignInGenderActivity.this.colorMainPressed = UiUtils.blendColors(_colorMainPressed, colorMainPressed, animation.getAnimatedFraction());
                    drawableBtnContinuePressed.setColor(SignInGenderActivity.this.colorMainPressed);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Clears the reference when the animation finishes or is cancelled, so a finished
            // animator is not cancelled again later.
            @Override public void onAnimationEnd(Animator animation) {
                animator = null;
            }
        });
        animator.start();
    }
}
