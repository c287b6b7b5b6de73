/*
 * Reads values from a context's theme for styling: an attribute's resource id, a context wrapped
 * in another theme, and primary or secondary text colors.
 */
package com.cylerio.radio.habibullahapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {

    // Resource id the theme gives for attr, or 0 when the theme does not set it.
    static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so the id is the final resource reached.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        // The wrapper overlays themeResId on the base context; the colour helpers below are meant
        // to receive such a context.
        return new ContextThemeWrapper(context, themeResId);
    }

    // The theme's textColorPrimary.
    static int getContrastColor(Context themed) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        // Falls back to white when the theme has no primary text colour.
        int color = a.getColor(0, Color.WHITE);
        // TypedArrays are pooled and must be recycled after use.
        a.recycle();
        return color;
    }

    // The theme's textColorSecondary, else primaryColor.
    static int getSecondaryColor(Context themed, int primaryColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        int color = a.getColor(0, primaryColor);
        a.recycle();
        return color;
    }
}
