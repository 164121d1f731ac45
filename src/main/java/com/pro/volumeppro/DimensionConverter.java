package com.pro.volumeppro;

import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Turns a dimension string in dp, such as "48dp", into pixels for the given display metrics.
 */
public class DimensionConverter {

    public static float stringToDimension(String dimension, DisplayMetrics metrics) {
        if (!dimension.endsWith("dp")) {
            throw new NumberFormatException("Not a dimension in dp: " + dimension);
        }
        float value = Float.parseFloat(dimension.substring(0, dimension.length() - 2));
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics);
    }
}
