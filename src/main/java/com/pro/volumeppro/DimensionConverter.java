package com.pro.volumeppro;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a dimension string such as "48dp" into pixels for the given display metrics.
 */
public class DimensionConverter {

    private static final Pattern DIMENSION = Pattern.compile("^\\s*(\\d+(\\.\\d+)?)\\s*([a-z]+)\\s*$");

    public static float stringToDimension(String dimension, DisplayMetrics metrics) {
        Matcher matcher = DIMENSION.matcher(dimension);
        if (!matcher.matches()) {
            throw new NumberFormatException("Not a dimension: " + dimension);
        }
        float value = Float.parseFloat(matcher.group(1));
        switch (matcher.group(3)) {
            case "px":
                return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, value, metrics);
            case "dp":
            case "dip":
                return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics);
            case "sp":
                return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, metrics);
            case "pt":
                return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, value, metrics);
            case "in":
                return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, value, metrics);
            case "mm":
                return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, value, metrics);
            default:
                throw new NumberFormatException("Unknown unit in " + dimension);
        }
    }
}
