/*
 * Reports a tablet when the configuration's screen size class, taken by masking screenLayout, is
 * at least large.
 */
package com.evlalin.steden.util;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the device.
 */
public final class DeviceUtil {

    private DeviceUtil() {
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
