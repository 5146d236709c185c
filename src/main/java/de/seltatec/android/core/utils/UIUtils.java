/*
 * Two display helpers: one widens a check box's left padding by a density-scaled amount, the other
 * reads the default display's metrics through the window manager.
 */
package de.seltatec.android.core.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.CheckBox;

public class UIUtils {

    public static void addCheckBoxPadding(CheckBox checkbox, Context context) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // 7 dp in pixels, rounded: at density 2.0 this is (int)(14 + 0.5) = 14 px. Each call adds
        // the amount again.
        checkbox.setPadding(checkbox.getPaddingLeft() + (int) (7.0f * scale + 0.5f),
                checkbox.getPaddingTop(),
                checkbox.getPaddingRight(),
                checkbox.getPaddingBottom());
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
