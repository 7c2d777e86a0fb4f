package net.evsavo.chart;

import java.awt.Color;
import java.util.StringTokenizer;

import net.evsavo.document.HslColor;
import net.evsavo.document.ThemeColor;
import net.evsavo.document.pptTheme;
import net.evsavo.env.DataSourceException;

/**
 * Class to handle converting the theme colors to actual colors.
 */
public class ThemeColors {

    // make sure this can't be instantiated.
    private ThemeColors() {
    }

    /**
     * Given a theme (possibly null) find the given color.
     *
     * @param color The "function" string describing the color: a theme color name, optionally followed by
     *              a comma and a shade/tint value.
     * @param theme The theme object to use or null if none. If null, the color is hard coded the defaults.
     * @return the Color
     */
    public static Color resolveColor(String color, pptTheme theme) throws DataSourceException {
        ThemeColor col;
        // The format is name[,shade]; for example "accent1,-25" shades accent1 by 25 percent. An
        // empty string throws from nextToken, and null throws from the tokenizer.
        StringTokenizer st = new StringTokenizer(color, ",");
        String name = st.nextToken();
        // With a theme, each short name maps to an entry in the theme's color map. An unknown name
        // throws.
        if (theme != null) {
            if ("tx1".equals(name)) {
                col = theme.getColorFromClrMap("a:text1");
            }
            else if ("bg1".equals(name)) {
                col = theme.getColorFromClrMap("a:background1");
            }
            else if ("dk1".equals(name)) {
                col = theme.getColorFromClrMap("a:dark1");
            }
            else if ("lt1".equals(name)) {
                col = theme.getColorFromClrMap("a:light1");
            }
            else if ("accent1".equals(name)) {
                col = theme.getColorFromClrMap("a:accent1");
            }
            else if ("accent2".equals(name)) {
                col = theme.getColorFromClrMap("a:accent2");
            }
            else if ("accent3".equals(name)) {
                col = theme.getColorFromClrMap("a:accent3");
            }
            else if ("accent4".equals(name)) {
                col = theme.getColorFromClrMap("a:accent4");
            }
            else if ("accent5".equals(name)) {
                col = theme.getColorFromClrMap("a:accent5");
            }
            else if ("accent6".equals(name)) {
                col = theme.getColorFromClrMap("a:accent6");
            }
            else
                throw new DataSourceException("Office theme object could not be found.", 20);
        }
        else {
            // Without a theme, fixed RGB defaults are used. tx1 and dk1 share one value, as do bg1
            // and lt1.
            if ("tx1".equals(name)) {
                col = new ThemeColor(new Color(0, 0, 0));
            }
            else if ("bg1".equals(name)) {
                col = new ThemeColor(new Color(255, 255, 255));
            }
            else if ("dk1".equals(name)) {
                col = new ThemeColor(new Color(0, 0, 0));
            }
            else if ("lt1".equals(name)) {
                col = new ThemeColor(new Color(255, 255, 255));
            }
            else if ("accent1".equals(name)) {
                col = new ThemeColor(new Color(79, 129, 189));
            }
            else if ("accent2".equals(name)) {
                col = new ThemeColor(new Color(192, 80, 77));
            }
            else if ("accent3".equals(name)) {
                col = new ThemeColor(new Color(155, 187, 89));
            }
            else if ("accent4".equals(name)) {
                col = new ThemeColor(new Color(128, 100, 162));
            }
            else if ("accent5".equals(name)) {
                col = new ThemeColor(new Color(75, 172, 198));
            }
            else if ("accent6".equals(name)) {
                col = new ThemeColor(new Color(247, 150, 70));
            }
            else
                throw new DataSourceException("Office theme object could not be found.", 20);
        }

        // Only the theme lookup can yield null; the default branch always builds a color.
        if (col == null)
            throw new DataSourceException("Office theme color " + name + " could not be found.", 20);

        Color ret = toColor(col);
        // With no shade given, 100 is used, and it reaches tintLightness as 1.0.
        float shade = 100f;
        if (st.hasMoreTokens())
            shade = Float.valueOf(st.nextToken());
        return applyTint(ret, shade);
    }

    /**
     * Apply a shade/tint value to a color.
     *
     * @param color the color to change (will not be changed).
     * @param shade a percentage; if negative the color is shaded, otherwise it is tinted.
     * @return the new color.
     */
    public static Color applyTint(Color color, float shade) {
        // java.awt.Color is immutable, so the caller's color is untouched and a new one is
        // returned.
        HslColor clr = new HslColor(new ThemeColor(color));
        // Zero and positive values tint; negative values shade by their magnitude. For example, 40
        // becomes tintLightness(0.4) and -25 becomes shadeLightness(0.25).
        if (shade >= 0)
            clr.tintLightness(shade / 100f);
        else
            clr.shadeLightness(-1f * shade / 100);
        ThemeColor col = clr.toRgb();
        // Rebuilt from three components only, so the result is always opaque.
        return new Color(col.getRed(), col.getGreen(), col.getBlue());
    }

    /**
     * Turn ThemeColor object to a Color.
     *
     * @param col the theme color object.
     * @return the Color.
     */
    private static Color toColor(ThemeColor col) {
        return new Color(col.getRed(), col.getGreen(), col.getBlue());
    }

}
