/*
 * Holds chart style definitions mapped from a chartStyle XML root by annotations, plus static
 * helpers that turn a theme color name into an RgbColor. ChartStyle groups StyleDefinition entries
 * for data points, data labels and the title. Each definition pairs fill and font StyleReference
 * entries with shape properties and default text run properties. GetThemeColorFromString parses a
 * color name with an optional tint and resolves the name against a PptxTheme, or a fixed RGB table
 * when there is no theme. It then passes the result through TintColor, which adjusts luminance in
 * HSL space.
 */
package net.evsavo.format.chartml;

import java.util.StringTokenizer;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import net.evsavo.document.ColorAttributes;
import net.evsavo.document.HSLColor;
import net.evsavo.document.RgbColor;
import net.evsavo.document.RgbProperty;
import net.evsavo.document.xml.BaseXmlProperty;
import net.evsavo.document.xml.XmlValueProperty;
import net.evsavo.env.DataSourceException;
import net.evsavo.format.drawingml.color.BaseColor;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.format.drawingml.shape.TextRunProperties;
import net.evsavo.format.pptx.PptxTheme;

@XmlRootElement(name = "chartStyle")
public class ChartStyle extends BaseXmlProperty {

    @XmlElement(name = "dataPoint")
    public StyleDefinition dataPointStyle;

    @XmlElement(name = "dataLabel")
    public StyleDefinition dataLabelStyle = new StyleDefinition();

    /**
     * Unlike the data-point and data-label styles, the title style gets no default, so
     * getTitleStyle returns null unless a title element was read.
     */
    @XmlElement(name = "title")
    private StyleDefinition titleStyle;


    public ChartStyle() {
        dataPointStyle = new StyleDefinition();
    }

    public StyleDefinition getTitleStyle() {
        return titleStyle;
    }

    public static class StyleDefinition {
        @XmlElement(name = "fillRef")
        public StyleReference fillReference;

        /**
         * Both references of a definition start as empty objects, so fillReference and font are
         * not null for a default-constructed definition.
         */
        @XmlElement(name="fontRef")
        public StyleReference font = new StyleReference();

        @XmlElement(name = "spPr")
        public ShapeProps shapeProps;

        @XmlElement(name = "defRPr")
        private TextRunProperties defaultTextProperties;

        public StyleDefinition() {
            fillReference = new StyleReference();
        }

        public TextRunProperties getTextProperties() {
            return defaultTextProperties;
        }
    }

    public static class StyleReference {
        @XmlAttribute(name = "idx")
        private String idx;

        @XmlElement(name = "schemeClr")
        private BaseColor.SchemeColor schemeColor;

        @XmlElement(name="styleClr")
        private XmlValueProperty styleColor = new XmlValueProperty();

        /**
         * True unless a styleClr value is set and equals auto.
         */
        public boolean isNoFill() {
            return !styleColor.isSet() || !styleColor.getValue().equals("auto");
        }
    }

    /**
     * The first comma-separated token names the color, and an optional second token is a tint
     * percentage. For accent1,-25 the color accent1 is looked up and TintColor shades it with
     * 0.25; tx1 alone is tinted with 100. An empty string makes nextToken throw
     * NoSuchElementException, and a non-numeric second token makes Float.valueOf throw
     * NumberFormatException.
     */
    public static RgbColor GetThemeColorFromString(String colorType, PptxTheme theme) throws DataSourceException {
        StringTokenizer tokenizer = new StringTokenizer(colorType, ",");
        String col = tokenizer.nextToken();
        RgbProperty colorAttr;
        // With a theme, each short name maps to the matching a: key in the theme. Names other than
        // the ten listed throw DataSourceException in both branches.
        if (theme != null) {
            if ("tx1".equals(col)) {
                colorAttr = theme.getThemeColor("a:text1");
            }
            else if ("bg1".equals(col)) {
                colorAttr = theme.getThemeColor("a:background1");
            }
            else if ("dk1".equals(col)) {
                colorAttr = theme.getThemeColor("a:dark1");
            }
            else if ("lt1".equals(col)) {
                colorAttr = theme.getThemeColor("a:light1");
            }
            else if ("accent1".equals(col)) {
                colorAttr = theme.getThemeColor("a:accent1");
            }
            else if ("accent2".equals(col)) {
                colorAttr = theme.getThemeColor("a:accent2");
            }
            else if ("accent3".equals(col)) {
                colorAttr = theme.getThemeColor("a:accent3");
            }
            else if ("accent4".equals(col)) {
                colorAttr = theme.getThemeColor("a:accent4");
            }
            else if ("accent5".equals(col)) {
                colorAttr = theme.getThemeColor("a:accent5");
            }
            else if ("accent6".equals(col)) {
                colorAttr = theme.getThemeColor("a:accent6");
            }
            else {
                throw new DataSourceException("Office theme object could not be found.", 20);
            }
        }
        else {
            // Without a theme, each of the same ten names maps to a fixed RGB value instead.
            if ("tx1".equals(col)) {
                colorAttr = new RgbProperty(0, 0, 0);
            }
            else if ("bg1".equals(col)) {
                colorAttr = new RgbProperty(255, 255, 255);
            }
            else if ("dk1".equals(col)) {
                colorAttr = new RgbProperty(0, 0, 0);
            }
            else if ("lt1".equals(col)) {
                colorAttr = new RgbProperty(255, 255, 255);
            }
            else if ("accent1".equals(col)) {
                colorAttr = new RgbProperty(79, 129, 189);
            }
            else if ("accent2".equals(col)) {
                colorAttr = new RgbProperty(192, 80, 77);
            }
            else if ("accent3".equals(col)) {
                colorAttr = new RgbProperty(155, 187, 89);
            }
            else if ("accent4".equals(col)) {
                colorAttr = new RgbProperty(128, 100, 162);
            }
            else if ("accent5".equals(col)) {
                colorAttr = new RgbProperty(75, 172, 198);
            }
            else if ("accent6".equals(col)) {
                colorAttr = new RgbProperty(247, 150, 70);
            }
            else {
                throw new DataSourceException("Office theme object could not be found.", 20);
            }
        }
        // Only the theme branch can yield null here, when the theme has no color for the mapped
        // key.
        if (colorAttr == null) {
            throw new DataSourceException("Office theme color " + col + " could not be found.", 20);
        }

        RgbColor color = ToColor(colorAttr);
        float tintAmt = 100;
        if (tokenizer.hasMoreTokens()) {
            col = tokenizer.nextToken();
            tintAmt = Float.valueOf(col);
        }
        return ChartStyle.TintColor(color, tintAmt);
    }

    private static RgbColor ToColor(RgbProperty colorAttr) {
        return new RgbColor(colorAttr.getRed(), colorAttr.getGreen(), colorAttr.getBlue());
    }

    /**	Tint or shade an opaque color, making it lighter or darker. */
    public static RgbColor TintColor(RgbColor color, float tintAmount) {
        // The color goes through HSL. A tint of 40 calls tintLuminanceFraction with 0.4, a tint of
        // -25 calls shadeLuminance with 0.25, and zero takes the tint branch with a fraction of 0.
        HSLColor hslCol = new HSLColor(new ColorAttributes(color));
        // positive amounts lighten, negative amounts darken
        if (tintAmount >= 0)
            hslCol.tintLuminanceFraction(tintAmount / 100.0f);
        else
            hslCol.shadeLuminance(-1 * tintAmount / 100.0f);
        // Converts back from HSL and copies only red, green and blue into a new RgbColor.
        ColorAttributes newColor = hslCol.toColorAttributes();
        return new RgbColor(newColor.getRed(), newColor.getGreen(), newColor.getBlue());
    }



}
