package com.tibco.spotfireframework.utils;

import android.graphics.Color;

/**
 * Utility class for providing helper methods for working with Android Framework colors
 */
public class SFColorHelper {

    private static final String TAG = SFColorHelper.class.getCanonicalName();

    /**
     * @param color_to_test color to be compared.
     * @return true if rgb color specified is a "light shade".
     */
    public boolean isLightColor(Integer color_to_test){
        // Null counts as not light. Pure red scores 299/1000 = 0.299 and counts as dark; pure
        // green scores 0.587 and counts as light.
        if (color_to_test == null) {
            return false;
        }

        // Perceived brightness (weighted RGB) of at least half counts as light
        return ((Color.red(color_to_test) / 255f) * 299f +
                (Color.green(color_to_test) / 255f) * 587f +
                (Color.blue(color_to_test) / 255f) * 114f) / 1000f >= 0.5f;
    }
}
