/*
 * Checks formatDuration on millisecond inputs; minutes are not folded into hours, so 3725000 ms
 * reads as 62 minutes.
 */
package com.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The game clock's text.
 */
public class TextUtilsTest {

    @Test
    public void minutesAndSecondsPadded() {
        assertEquals("00:00", TextUtils.formatDuration(0L));
        // 65000 ms is 1 minute 5 seconds, each part padded to two digits.
        assertEquals("01:05", TextUtils.formatDuration(65000L));
        assertEquals("62:05", TextUtils.formatDuration(3725000L));
    }

    @Test
    public void secondsOnlyAndUnpadded() {
        assertEquals("65", TextUtils.formatDuration(65000L, true, true));
        assertEquals("62:5", TextUtils.formatDuration(3725000L, false, false));
    }
}
