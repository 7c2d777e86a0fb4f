// Stand-in for ChartDirector (a commercial chart renderer that no registry serves): only the members this
// program calls; it draws nothing.
package ChartDirector;

import java.util.Date;

/** Constants and static helpers. The values are the stand-in's own, except where the callers spell them out. */
public class Chart {
    public static final int Transparent = 0xff000000;
    public static final int TextColor = 0xffff0003;
    public static final double NoValue = 1.7E308;
    public static final int PNG = 0;
    // data combine methods, as the callers describe them: 3 side by side, 1 stacked, 4 percentage
    public static final int Stack = 1;
    public static final int Side = 3;
    public static final int Percentage = 4;
    // alignments, laid out as a keypad (5 is the centre)
    public static final int BottomCenter = 2;
    public static final int Bottom = 2;
    public static final int Left = 4;
    public static final int Center = 5;
    public static final int Right = 6;
    public static final int TopLeft = 7;
    public static final int TopCenter = 8;
    public static final int Top = 8;
    public static final int AntiAlias = 1;

    public static String getVersion() {
        return "stand-in (draws nothing)";
    }

    /** The stand-in holds no licence and takes no code: the code is neither kept nor checked, it unlocks nothing. */
    public static void setLicenseCode(String code) {
    }

    /** A chart time (seconds since 1970) as a Date. */
    public static Date NTime(double seconds) {
        return new Date(Math.round(seconds * 1000));
    }

    /** A border effect of the given width. */
    public static int flatBorder(int width) {
        return width;
    }
}
