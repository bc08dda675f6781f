/*
 * Stand-in for the android-simple-tooltip library (not served by any registry): the Builder chain,
 * show() and dismiss() the app calls. The tooltip is a PopupWindow holding one TextView, placed
 * beside the anchor on the side given by gravity (START/END/TOP/BOTTOM; below it when there is no
 * room at the side). The app shows its tooltips from onCreate, before the anchor is in a window, so
 * show() then waits until the anchor is attached; with no anchor it does nothing. No overlay is
 * drawn, so transparentOverlay has no visible effect.
 */
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip {
    private final Context context;
    private final View anchor;
    private final CharSequence text;
    private final int gravity;
    private final boolean animated;
    private final int textColor;
    private final boolean dismissOnOutsideTouch;
    private final boolean dismissOnInsideTouch;

    private PopupWindow popup;
    private boolean waiting;
    private boolean dismissed;

    /** Shows the tooltip once the anchor is attached; dismisses it when the anchor goes away. */
    private final View.OnAttachStateChangeListener anchorWatcher = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            if (waiting) {
                waiting = false;
                // After the current traversal, so that the anchor has been laid out.
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        showNow();
                    }
                });
            }
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            dismissPopup();
        }
    };

    private SimpleTooltip(Builder builder) {
        context = builder.context;
        anchor = builder.anchorView;
        text = builder.text;
        gravity = builder.gravity;
        animated = builder.animated;
        textColor = builder.textColor;
        dismissOnOutsideTouch = builder.dismissOnOutsideTouch;
        dismissOnInsideTouch = builder.dismissOnInsideTouch;
    }

    public void show() {
        if (anchor == null || dismissed || waiting || (popup != null && popup.isShowing())) {
            return;
        }
        anchor.removeOnAttachStateChangeListener(anchorWatcher);
        anchor.addOnAttachStateChangeListener(anchorWatcher);
        if (anchor.isAttachedToWindow()) {
            showNow();
        } else {
            waiting = true;
        }
    }

    public void dismiss() {
        dismissed = true;
        waiting = false;
        if (anchor != null) {
            anchor.removeOnAttachStateChangeListener(anchorWatcher);
        }
        dismissPopup();
    }

    private void dismissPopup() {
        if (popup != null && popup.isShowing()) {
            try {
                popup.dismiss();
            } catch (IllegalArgumentException windowAlreadyGone) {
                // The anchor's window was removed first; nothing is left to take down.
            }
        }
    }

    private void showNow() {
        if (dismissed || !anchor.isAttachedToWindow() || (popup != null && popup.isShowing())) {
            return;
        }
        int margin = dp(8);
        int rootWidth = anchor.getRootView().getWidth();
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        int ax = location[0];
        int ay = location[1];
        int aw = anchor.getWidth();
        int ah = anchor.getHeight();

        int side = Gravity.getAbsoluteGravity(gravity, anchor.getLayoutDirection());
        int horizontal = side & Gravity.HORIZONTAL_GRAVITY_MASK;
        int room = rootWidth - 2 * margin;
        if (horizontal == Gravity.LEFT) {
            room = ax - 2 * margin;
        } else if (horizontal == Gravity.RIGHT) {
            room = rootWidth - ax - aw - 2 * margin;
        }
        if ((horizontal == Gravity.LEFT || horizontal == Gravity.RIGHT) && room < dp(80)) {
            horizontal = 0; // not enough room beside the anchor: below it instead
            side = Gravity.BOTTOM;
            room = rootWidth - 2 * margin;
        }

        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(textColor);
        label.setPadding(dp(12), dp(8), dp(12), dp(8));
        GradientDrawable bubble = new GradientDrawable();
        bubble.setColor(0xE6333333);
        bubble.setCornerRadius(dp(6));
        label.setBackground(bubble);
        if (dismissOnInsideTouch) {
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        label.measure(View.MeasureSpec.makeMeasureSpec(Math.max(room, dp(80)), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int w = label.getMeasuredWidth();
        int h = label.getMeasuredHeight();

        int x;
        int y;
        if (horizontal == Gravity.LEFT) {
            x = ax - w - margin;
            y = ay + (ah - h) / 2;
        } else if (horizontal == Gravity.RIGHT) {
            x = ax + aw + margin;
            y = ay + (ah - h) / 2;
        } else if ((side & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
            x = ax + (aw - w) / 2;
            y = ay - h - margin;
        } else {
            x = ax + (aw - w) / 2;
            y = ay + ah + margin;
        }
        if (rootWidth > 0) {
            x = Math.max(margin, Math.min(x, rootWidth - w - margin));
        }
        y = Math.max(0, y);

        popup = new PopupWindow(label, w, h, false);
        // A background is what lets a PopupWindow see outside touches on older releases.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(dismissOnOutsideTouch);
        popup.setAnimationStyle(animated ? android.R.style.Animation_Toast : 0);
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    private int dp(int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private CharSequence text = "";
        private int gravity = Gravity.BOTTOM;
        private boolean animated;
        private int textColor = Color.WHITE;
        private boolean dismissOnOutsideTouch = true;
        private boolean dismissOnInsideTouch = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder animated(boolean animated) {
            this.animated = animated;
            return this;
        }

        public Builder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder dismissOnOutsideTouch(boolean dismiss) {
            this.dismissOnOutsideTouch = dismiss;
            return this;
        }

        public Builder dismissOnInsideTouch(boolean dismiss) {
            this.dismissOnInsideTouch = dismiss;
            return this;
        }

        /** Accepted and ignored: this stand-in draws no overlay (the app always passes true). */
        public Builder transparentOverlay(boolean transparent) {
            return this;
        }

        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
