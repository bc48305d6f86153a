/*
 * Prints the tag, then each parameter after a space, to standard error as one line.
 */
package com.common.util;

import org.apache.commons.lang3.text.StrBuilder;

public class L {
    public static void sysErr(String tag, Object... params) {
        StrBuilder sb = new StrBuilder();
        sb.append(tag);
        for(Object p : params) {
            sb.append(" ").append(p);
        }
        System.err.println(sb);
    }
}
