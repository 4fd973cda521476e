package com.tibco.spotfireframework.utils;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;

/**
 * Utility class for providing helper methods for working with drawables
 */
public class SFDrawableHelper {

    private static final String TAG = SFDrawableHelper.class.getCanonicalName();

    /**
     * Method filters/tints a drawable
     * @param color Color to tint drawable with
     * @param drawable drawable to be tinted
     */
    public void tintDrawable(@ColorInt Integer color, Drawable drawable){
        if (color != null && drawable != null){
            // mutate keeps the filter on this drawable instance, not on others loaded from the
            // same resource.
            drawable.mutate();
            // SRC_ATOP paints the colour only where the drawable is opaque, keeping its shape.
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
