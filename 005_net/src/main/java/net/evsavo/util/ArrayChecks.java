/*
 * Returns true for a null array or one shorter than minLength.
 */
package net.evsavo.util;

public class ArrayChecks {
    public static boolean isNullOrShorter(Object[] array, int minLength) {
        if (array == null || array.length < minLength)
            return true;
        return false;
    }
}
