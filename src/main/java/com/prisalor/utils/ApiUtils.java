/*
 * True when the list is null or has no elements.
 */
package com.prisalor.utils;

import java.util.List;

public class ApiUtils {

    public static boolean hasNotData(final List<?> list) {
        return list == null || list.isEmpty();
    }
}
