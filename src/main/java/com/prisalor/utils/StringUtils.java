/*
 * Null-tolerant emptiness checks: null and zero-length both count as empty, while whitespace-only
 * text does not.
 */
package com.prisalor.utils;

public class StringUtils {

    public static boolean isEmpty(final String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(final String text) {
        return !isEmpty(text);
    }

    /**
     * @return true when any of the fields is empty
     */
    public static boolean checkTextFieldsOnEmpty(final String... fields) {
        // Stops at the first empty field; with no arguments the result is false.
        for (String field : fields) {
            if (isEmpty(field)) {
                return true;
            }
        }

        return false;
    }
}
