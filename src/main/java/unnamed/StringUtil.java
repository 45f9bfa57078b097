/*
 * Emptiness checks on strings where null counts as empty, like a length of zero.
 */
package unnamed;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !StringUtil.isEmpty(s);
    }
}
