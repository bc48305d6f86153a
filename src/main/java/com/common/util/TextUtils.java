package com.common.util;

import org.apache.commons.lang3.time.DurationFormatUtils;

/**
 * Utility class with text-specific methods.
 */
public final class TextUtils {
    /**
     * Syntactic sugar for {@link #formatDuration(long, boolean, boolean)}
     * which uses {@code false} as `secondsOnly` and {@code true} as `padWithZeros` value.
     */
    public static String formatDuration(long durationMillis) {
        return formatDuration(durationMillis, false, true);
    }


    /**
     * Converts long time interval expressed in millis to a string representation
     * ("mm:ss", or "ss" when only seconds are requested).
     * @param durationMillis Duration to be formatted in milliseconds.
     * @param secondsOnly Forces to use seconds-only representation even if the minutes digits
     * are not zeros.
     * @param padWithZeros If {@code true}, then will pad missed left digits with a zeros.
     * @return Formatted string representation of the given duration.
     */
    public static String formatDuration(long durationMillis, boolean secondsOnly, boolean padWithZeros) {
        // "mm:ss" has no hour field, so minutes are not capped: 3,725,000 ms gives "62:05". With
        // "ss" everything becomes seconds: 65,000 ms gives "65". Without padding, 3,725,000 ms
        // gives "62:5".
        return secondsOnly ?
                DurationFormatUtils.formatDuration(durationMillis, "ss", padWithZeros) :
                DurationFormatUtils.formatDuration(durationMillis, "mm:ss", padWithZeros);
    }

}
