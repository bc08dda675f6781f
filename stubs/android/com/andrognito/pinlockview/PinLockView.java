/*
 * Stand-in for the PinLockView library (not served by any registry): a 0-9 keypad with a delete key
 * that collects up to pinLength digits and reports them to a PinLockListener (onPinChange on every
 * digit or delete, onEmpty when the last digit is deleted, onComplete when pinLength is reached;
 * further digits are ignored until resetPinLockView()). A GridLayout of plain Buttons whose text is
 * the digit; the delete key reads "DEL" (content description "delete"; a long press clears all).
 * Keeps an attached IndicatorDots in step. Inflatable from XML.
 */
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's PinLockView is a RecyclerView-based keypad. This stub is a GridLayout of plain
 * Buttons whose text is the digit.
 */
public class PinLockView extends GridLayout {
    private static final String KEYS = "123456789 0<";

    private final StringBuilder pin = new StringBuilder();
    private final List<Button> keys = new ArrayList<>();
    private int pinLength = 4;
    private int textColor = Color.BLACK;
    private PinLockListener listener;
    private IndicatorDots indicatorDots;

    public PinLockView(Context context) {
        super(context);
        init(context);
    }

    /**
     * The stub passes attrs only to GridLayout and reads no PinLockView attributes. XML settings
     * such as pinLength therefore keep the defaults here (4 digits, black text), unlike the
     * library, which reads them when inflated.
     */
    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PinLockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setColumnCount(3);
        setRowCount(4);
        int height = dp(64);
        for (int i = 0; i < KEYS.length(); i++) {
            final char key = KEYS.charAt(i);
            LayoutParams params = new LayoutParams(spec(i / 3), spec(i % 3, 1f));
            params.width = 0;
            params.height = height;
            if (key == ' ') {
                addView(new View(context), params);
                continue;
            }
            Button button = new Button(context);
            button.setText(key == '<' ? "DEL" : String.valueOf(key));
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, key == '<' ? 16 : 26);
            button.setTextColor(textColor);
            button.setGravity(Gravity.CENTER);
            button.setAllCaps(false);
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0x33888888));
            background.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
            button.setBackground(background);
            if (key == '<') {
                button.setContentDescription("delete");
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDigit();
                    }
                });
                button.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (pin.length() > 0) {
                            pin.setLength(0);
                            changed();
                        }
                        return true;
                    }
                });
            } else {
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addDigit(key);
                    }
                });
            }
            keys.add(button);
            addView(button, params);
        }
    }

    private void addDigit(char digit) {
        if (pin.length() >= pinLength) {
            return;
        }
        pin.append(digit);
        changed();
        if (pin.length() == pinLength && listener != null) {
            listener.onComplete(pin.toString());
        }
    }

    private void deleteDigit() {
        if (pin.length() == 0) {
            return;
        }
        pin.setLength(pin.length() - 1);
        changed();
    }

    /** Updates the dots and tells the listener; onEmpty follows when nothing is left. */
    private void changed() {
        if (indicatorDots != null) {
            indicatorDots.updateDots(pin.length());
        }
        if (listener != null) {
            listener.onPinChange(pin.length(), pin.toString());
            if (pin.length() == 0) {
                listener.onEmpty();
            }
        }
    }

    public void setPinLockListener(PinLockListener listener) {
        this.listener = listener;
    }

    public int getPinLength() {
        return pinLength;
    }

    public void setPinLength(int pinLength) {
        this.pinLength = Math.max(1, pinLength);
        if (pin.length() > this.pinLength) {
            pin.setLength(this.pinLength);
        }
        if (indicatorDots != null) {
            indicatorDots.setPinLength(this.pinLength);
            indicatorDots.updateDots(pin.length());
        }
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        for (Button key : keys) {
            key.setTextColor(textColor);
        }
        if (indicatorDots != null) {
            indicatorDots.setDotColor(textColor);
        }
    }

    /** Clears the entered digits without calling the listener. */
    public void resetPinLockView() {
        pin.setLength(0);
        if (indicatorDots != null) {
            indicatorDots.updateDots(0);
        }
    }

    public void attachIndicatorDots(IndicatorDots dots) {
        indicatorDots = dots;
        if (dots != null) {
            dots.setPinLength(pinLength);
            dots.setDotColor(textColor);
            dots.updateDots(pin.length());
        }
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
