/*
 * A static string helper. Its private constructor prevents instantiation.
 */
package au.com.melmeren.util;

public final class StringUtils {
    private StringUtils() {
    }

    /**
     * @return true for null or ""
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
