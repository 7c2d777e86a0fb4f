/*
 * Parses the chartStyle XML into style sets for data points, data labels and the title, and turns
 * theme color names into RGB values. Each StyleSet holds a fill and a font reference plus optional
 * shape and text-run properties. themeColor takes a string of the form "name" or "name,tint" and
 * resolves the name from the given theme, or from fixed fallback values when no theme is passed.
 * It then hands the color and tint to applyTint, which lightens or darkens the color in HSL space.
 */
package net.evsavo.chart.chartml;

import java.util.StringTokenizer;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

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

/**
 * Chart style settings for data points, data labels and titles, plus helpers to resolve Office theme colors.
 */
@XmlRootElement(name = "chartStyle")
public class ChartStyles extends BaseXmlProperty {

    /**
     * Created in the constructor and dataLabel is created where it is declared, so both hold an
     * empty StyleSet even when the XML lacks that element.
     */
    @XmlElement(name = "dataPoint")
    public ChartStyles.StyleSet dataPoint;
    @XmlElement(name = "dataLabel")
    public ChartStyles.StyleSet dataLabel = new ChartStyles.StyleSet();
    /**
     * Has no initializer, so getTitle returns null unless the XML supplied a title element.
     */
    @XmlElement(name = "title")
    private ChartStyles.StyleSet title;

    public ChartStyles() {
        dataPoint = new ChartStyles.StyleSet();
    }

    public ChartStyles.StyleSet getTitle() {
        return this.title;
    }

    /**
     * Fill and font references, shape properties and default run properties of one chart object.
     */
    public static class StyleSet {
        @XmlElement(name = "fillRef")
        public ChartStyles.StyleRef fillRef;

        @XmlElement(name = "fontRef")
        public ChartStyles.StyleRef fontRef;

        @XmlElement(name = "spPr")
        public ShapeProps shapeProps;

        @XmlElement(name = "defRPr")
        private TextRunProperties defaultRunProps;

        /**
         * Both references start non-null, so callers can read fillRef and fontRef without a null
         * check unless unmarshalling replaces them.
         */
        public StyleSet() {
            fontRef = new ChartStyles.StyleRef();
            fillRef = new ChartStyles.StyleRef();
        }

        /**
         * Null when the XML had no defRPr element, because the field has no initializer.
         */
        public TextRunProperties getDefaultRunProperties() {
            return this.defaultRunProps;
        }
    }

    public static class StyleRef {
        @XmlAttribute(name = "idx")
        private String idx;
        @XmlElement(name = "schemeClr")
        private BaseColor.SchemeColor schemeColor;
        /**
         * Initialized non-null so hasExplicitColor can call isSet without a null check.
         */
        @XmlElement(name = "styleClr")
        private XmlValueProperty styleColor = new XmlValueProperty();

        /**
         * True unless the style color is set to "auto".
         */
        public boolean hasExplicitColor() {
            // An unset styleClr counts as explicit; only a set value equal to "auto" gives false.
            return (!this.styleColor.isSet() || !this.styleColor.getValue().equals("auto"));
        }
    }

    /**
     * Parses colorType as "name[,tint]". For example, "accent1,-25" with no theme gives RGB
     * (79,129,189), which is then darkened by 0.25. An empty string makes
     * StringTokenizer.nextToken throw NoSuchElementException, and a non-numeric tint makes
     * Float.parseFloat throw NumberFormatException.
     */
    public static RgbColor themeColor(String colorType, PptxTheme theme) throws DataSourceException {
        StringTokenizer tokenizer = new StringTokenizer(colorType, ",");
        String col = tokenizer.nextToken();
        RgbColor color;
        // With a theme, each name maps to an "a:"-prefixed theme key, and themeRgb returns null
        // when the theme lacks that key.
        if (theme != null) {
            if ("tx1".equals(col))
                color = themeRgb(theme, "a:text1");
            else if ("bg1".equals(col))
                color = themeRgb(theme, "a:background1");
            else if ("dk1".equals(col))
                color = themeRgb(theme, "a:dark1");
            else if ("lt1".equals(col))
                color = themeRgb(theme, "a:light1");
            else if ("accent1".equals(col))
                color = themeRgb(theme, "a:accent1");
            else if ("accent2".equals(col))
                color = themeRgb(theme, "a:accent2");
            else if ("accent3".equals(col))
                color = themeRgb(theme, "a:accent3");
            else if ("accent4".equals(col))
                color = themeRgb(theme, "a:accent4");
            else if ("accent5".equals(col))
                color = themeRgb(theme, "a:accent5");
            else if ("accent6".equals(col))
                color = themeRgb(theme, "a:accent6");
            else
                throw new DataSourceException("Office theme object could not be found.", DataSourceException.CHART_INVALID_SCHEMA);
        } else {
            // Without a theme, fixed RGB values are used, so color is never null on this branch.
            if ("tx1".equals(col))
                color = new RgbColor(0, 0, 0);
            else if ("bg1".equals(col))
                color = new RgbColor(255, 255, 255);
            else if ("dk1".equals(col))
                color = new RgbColor(0, 0, 0);
            else if ("lt1".equals(col))
                color = new RgbColor(255, 255, 255);
            else if ("accent1".equals(col))
                color = new RgbColor(79, 129, 189);
            else if ("accent2".equals(col))
                color = new RgbColor(192, 80, 77);
            else if ("accent3".equals(col))
                color = new RgbColor(155, 187, 89);
            else if ("accent4".equals(col))
                color = new RgbColor(128, 100, 162);
            else if ("accent5".equals(col))
                color = new RgbColor(75, 172, 198);
            else if ("accent6".equals(col))
                color = new RgbColor(247, 150, 70);
            else
                throw new DataSourceException("Office theme object could not be found.", DataSourceException.CHART_INVALID_SCHEMA);
        }
        // Only the theme branch can reach this, when the theme has no color for a known name.
        if (color == null)
            throw new DataSourceException("Office theme color " + col + " could not be found.", DataSourceException.CHART_INVALID_SCHEMA);
        // With no tint token, 100 is passed on and applyTint calls lighten(1.0F).
        float tintAmt = 100;
        if (tokenizer.hasMoreTokens()) {
            col = tokenizer.nextToken();
            tintAmt = Float.parseFloat(col);
        }
        return applyTint(color, tintAmt);
    }

    /**
     * The theme's color of that name, or null when the theme has none.
     */
    private static RgbColor themeRgb(PptxTheme theme, String name) {
        RgbProperty prop = theme.getThemeColor(name);
        return prop == null ? null : new RgbColor(prop.getRed(), prop.getGreen(), prop.getBlue());
    }

    public static RgbColor applyTint(RgbColor color, float tintAmount) {
        HSLColor hslCol = new HSLColor(color);

        // Zero or positive amounts lighten by amount/100, negative ones darken by |amount|/100;
        // for example, -40 becomes darken(0.4F) and 50 becomes lighten(0.5F).
        if (tintAmount >= 0)
            hslCol.lighten(tintAmount / 100F);
        else
            hslCol.darken((-1.0F * tintAmount) / 100F);
        RgbColor newColor = hslCol.toRgb();
        // The result is copied into a new RgbColor built from the red, green and blue of the HSL
        // conversion.
        return new RgbColor(newColor.getRed(), newColor.getGreen(), newColor.getBlue());
    }
}
