/*
 * Stand-in for the Toasty library (not served by any registry): the few factory methods the app
 * calls. Each returns a plain android.widget.Toast made with Toast.makeText, so the text is exactly
 * the message (Robolectric's ShadowToast reads it) and the caller still calls show(). Where the
 * platform still gives the toast a view (older releases), it is tinted by kind and may get an icon.
 */
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public final class Toasty {
    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
    public static final int LENGTH_LONG = Toast.LENGTH_LONG;

    private static final int SUCCESS_COLOR = 0xFF388E3C;
    private static final int WARNING_COLOR = 0xFFF57C00;
    private static final int ERROR_COLOR = 0xFFD32F2F;

    private Toasty() {
    }

    public static Toast success(Context context, CharSequence message, int duration) {
        return success(context, message, duration, true);
    }

    public static Toast success(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration, SUCCESS_COLOR, android.R.drawable.ic_dialog_info, withIcon);
    }

    public static Toast warning(Context context, CharSequence message, int duration) {
        return warning(context, message, duration, true);
    }

    public static Toast warning(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration, WARNING_COLOR, android.R.drawable.ic_dialog_alert, withIcon);
    }

    public static Toast error(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration, ERROR_COLOR, android.R.drawable.ic_dialog_alert, withIcon);
    }

    @SuppressWarnings("deprecation")
    private static Toast make(Context context, CharSequence message, int duration, int color, int icon,
                              boolean withIcon) {
        Toast toast = Toast.makeText(context, message, duration);
        // Text toasts of apps targeting API 30+ have no view: the system draws them unstyled.
        View view = toast.getView();
        if (view != null) {
            Drawable background = view.getBackground();
            if (background != null) {
                background.mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            }
            View text = view.findViewById(android.R.id.message);
            if (text instanceof TextView) {
                TextView textView = (TextView) text;
                textView.setTextColor(Color.WHITE);
                if (withIcon) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
                    textView.setCompoundDrawablePadding((int) (8 * context.getResources().getDisplayMetrics().density));
                }
            }
        }
        return toast;
    }
}
