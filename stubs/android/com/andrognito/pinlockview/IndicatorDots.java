/*
 * Stand-in for the PinLockView library (not served by any registry): the row of dots that shows how
 * many PIN digits were entered. FIXED shows one dot per PIN position, filled for entered digits;
 * FILL shows a filled dot for each entered digit only; FILL_WITH_ANIMATION does the same and pops
 * the new dot in. Built from plain views; inflatable from XML.
 */
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class IndicatorDots extends LinearLayout {

    @Retention(RetentionPolicy.SOURCE)
    public @interface IndicatorType {
        int FIXED = 0;
        int FILL = 1;
        int FILL_WITH_ANIMATION = 2;
    }

    private int indicatorType = IndicatorType.FIXED;
    private int pinLength = 4;
    private int filled;
    private int dotColor = Color.WHITE;

    public IndicatorDots(Context context) {
        super(context);
        init();
    }

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IndicatorDots(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        render(false);
    }

    public int getIndicatorType() {
        return indicatorType;
    }

    public void setIndicatorType(@IndicatorType int type) {
        indicatorType = type;
        render(false);
    }

    void setPinLength(int pinLength) {
        this.pinLength = pinLength;
        filled = Math.min(filled, pinLength);
        render(false);
    }

    void setDotColor(int color) {
        dotColor = color;
        render(false);
    }

    /** Called by PinLockView with the number of digits entered so far. */
    void updateDots(int entered) {
        boolean grew = entered > filled;
        filled = Math.min(entered, pinLength);
        render(grew && indicatorType == IndicatorType.FILL_WITH_ANIMATION);
    }

    private void render(boolean animateLast) {
        removeAllViews();
        int count = indicatorType == IndicatorType.FIXED ? pinLength : filled;
        int size = dp(14);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setStroke(dp(2), dotColor);
            if (i < filled) {
                shape.setColor(dotColor);
            }
            dot.setBackground(shape);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(dp(6), dp(6), dp(6), dp(6));
            addView(dot, params);
            if (animateLast && i == filled - 1) {
                dot.setScaleX(0f);
                dot.setScaleY(0f);
                dot.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
            }
        }
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
