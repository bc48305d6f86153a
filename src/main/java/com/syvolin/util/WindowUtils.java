/*
 * Maps the device's densityDpi to the name of an Android density resource bucket such as "xhdpi",
 * and groups the in-between densities with the bucket they are listed under.
 */
package com.syvolin.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class WindowUtils {

    public static String getDensityBucket(Resources resources) {
        String bucket;

        int densityDpi = resources.getDisplayMetrics().densityDpi;
        // Matching is by exact value, not by range: a densityDpi that equals none of the listed
        // constants falls to the default and returns "unknown", while several named densities
        // share one bucket, e.g. DENSITY_TV goes with hdpi.
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                bucket = "ldpi";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                bucket = "mdpi";
                break;
            case DisplayMetrics.DENSITY_TV:
            case DisplayMetrics.DENSITY_HIGH:
                bucket = "hdpi";
                break;
            case DisplayMetrics.DENSITY_260:
            case DisplayMetrics.DENSITY_280:
            case DisplayMetrics.DENSITY_300:
            case DisplayMetrics.DENSITY_XHIGH:
                bucket = "xhdpi";
                break;
            case DisplayMetrics.DENSITY_340:
            case DisplayMetrics.DENSITY_360:
            case DisplayMetrics.DENSITY_400:
            case DisplayMetrics.DENSITY_420:
            case DisplayMetrics.DENSITY_XXHIGH:
                bucket = "xxhdpi";
                break;
            case DisplayMetrics.DENSITY_560:
            case DisplayMetrics.DENSITY_XXXHIGH:
                bucket = "xxxhdpi";
                break;
            default:
                bucket = "unknown";
        }

        return bucket;
    }
}
