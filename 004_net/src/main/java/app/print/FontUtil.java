/*
 * Font lookup helpers that report no font as available and load none.
 */
package app.print;

public class FontUtil {
    public static boolean isFontAvailable(String name) {
        return false;
    }
    public static StyledFont loadFont(String name, String googlePath, boolean asian, float fontSize, int style) {
        return null;
    }
}
