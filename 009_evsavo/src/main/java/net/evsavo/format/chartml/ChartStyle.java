/*
 * Models a chart style read through JAXB, with separate style definitions for data points, data
 * labels and the title, each carrying fill and font references, shape properties and default text
 * run properties. A static helper turns a theme color string of the form name or name,percent into
 * an RGB color. It looks the name up in the given theme, or in a fixed built-in palette when no
 * theme is passed, and then shifts the color in HSL space by the percentage.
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
import net.evsavo.format.pptx.ThemeElement;

@XmlRootElement(name = "chartStyle")
public class ChartStyle extends BaseXmlProperty {

	/**
	 * properties define how the datapoint is styled
	 */
	@XmlElement(name = "dataPoint")
	public StyleDefinition dataPointStyle;

	/**
	 * properties define how the datalabels are (default) styled
	 */
	@XmlElement(name = "dataLabel")
	public ChartStyle.StyleDefinition dataLabelStyle = new ChartStyle.StyleDefinition();


	/**
	 * Unlike the two public definitions this one has no default instance, so getTitleStyle returns
	 * null unless the XML holds a title element.
	 */
	@XmlElement(name = "title")
	private StyleDefinition titleStyle;

	/**
	 * Gives dataPointStyle an empty definition so it is non-null when no dataPoint element is
	 * bound.
	 */
	public ChartStyle()
	{
		this.dataPointStyle = new StyleDefinition();
	}

	public StyleDefinition getTitleStyle()
	{
		return this.titleStyle;
	}

	public static class StyleDefinition {

		@XmlElement(name = "fillRef")
		public StyleReference fillReference = new StyleReference();

		@XmlElement(name = "fontRef")
		public StyleReference font = new StyleReference();

		@XmlElement(name = "spPr")
		public ShapeProps shapeProps;

		/**
		 * Read only through getTextProperties; stays null when the definition has no defRPr
		 * element.
		 */
		@XmlElement(name="defRPr")
		private TextRunProperties defaultTextProperties;

		public StyleDefinition()
		{
		}

		public TextRunProperties getTextProperties()
		{
			return defaultTextProperties;
		}
	}

	/**
	 * Style Reference to doc theme colors and styles
	 */
	public static class StyleReference {

		@XmlAttribute(name = "idx")
		private String idx;

		@XmlElement(name = "schemeClr")
		private BaseColor.SchemeColor schemeColor;

		@XmlElement(name = "styleClr")
		private XmlValueProperty styleColor = new XmlValueProperty();

		/**
		 * True when there is no styleClr element or when its value is anything other than auto;
		 * only a styleClr of auto gives false.
		 */
		public boolean isNoFill()
		{
			return !styleColor.isSet() || !styleColor.getValue().equals("auto");
		}
	}

	static public RgbColor GetThemeColorFromString(String themeColor, ThemeElement theme)
			throws DataSourceException {

		RgbProperty clr = null;

		// Only the first comma-separated token names the color; an empty string makes nextToken
		// throw NoSuchElementException.
		StringTokenizer st = new StringTokenizer(themeColor, ",");
		String context = st.nextToken();

		// With a theme, each name maps to the theme's matching color element; any other name is
		// rejected with error code 20.
		if (theme != null) {
			if ("tx1".equals(context))
				clr = theme.findColor("a:text1");
			else if ("bg1".equals(context))
				clr = theme.findColor("a:background1");
			else if ("dk1".equals(context))
				clr = theme.findColor("a:dark1");
			else if ("lt1".equals(context))
				clr = theme.findColor("a:light1");
			else if ("accent1".equals(context))
				clr = theme.findColor("a:accent1");
			else if ("accent2".equals(context))
				clr = theme.findColor("a:accent2");
			else if ("accent3".equals(context))
				clr = theme.findColor("a:accent3");
			else if ("accent4".equals(context))
				clr = theme.findColor("a:accent4");
			else if ("accent5".equals(context))
				clr = theme.findColor("a:accent5");
			else if ("accent6".equals(context))
				clr = theme.findColor("a:accent6");
			else {
				throw new DataSourceException("Office theme object could not be found.", 20);
			}
		} else {
			// Without a theme the same names resolve to fixed RGB values, for example accent1 to
			// 79,129,189 and both tx1 and dk1 to black.
			if ("tx1".equals(context))
				clr = new RgbProperty(0, 0, 0);
			else if ("bg1".equals(context))
				clr = new RgbProperty(255, 255, 255);
			else if ("dk1".equals(context))
				clr = new RgbProperty(0, 0, 0);
			else if ("lt1".equals(context))
				clr = new RgbProperty(255, 255, 255);
			else if ("accent1".equals(context))
				clr = new RgbProperty(79, 129, 189);
			else if ("accent2".equals(context))
				clr = new RgbProperty(192, 80, 77);
			else if ("accent3".equals(context))
				clr = new RgbProperty(155, 187, 89);
			else if ("accent4".equals(context))
				clr = new RgbProperty(128, 100, 162);
			else if ("accent5".equals(context))
				clr = new RgbProperty(75, 172, 198);
			else if ("accent6".equals(context))
				clr = new RgbProperty(247, 150, 70);
			else {
				throw new DataSourceException("Office theme object could not be found.", 20);
			}
		}

		// Reached when theme.findColor returns null for a known name.
		if (clr == null)
			throw new DataSourceException("Office theme color " + context + " could not be found.", 20);

		RgbColor orgColor = ToColor(clr);
		// The optional second token is the percent; with none, 100 is used, so the tint step
		// always runs. For accent1,-25 without a theme, 79,129,189 is darkened by 0.25.
		float pct = 100;
		if (st.hasMoreTokens())
			pct = Float.valueOf(st.nextToken());

		return TintColor(orgColor, pct);
	}

	/**
	 * Tint a color.
	 * @param org	The color.
	 * @param level	The level (amount to tint).
	 * @return      The resulting RGB color.
	 */
	static public RgbColor TintColor(RgbColor org, float level) {

		HSLColor hsv = new HSLColor(new ColorAttributes(org));
		// Non-negative levels fade by level/100 and negative levels darken by -level/100, so 40
		// calls fade(0.4) and -25 calls darken(0.25); zero calls fade(0).
		if (level >= 0)
			hsv.fade(level / 100);
		else
			hsv.darken(-1 * level / 100);
		ColorAttributes ca = hsv.toColorAttributes();
		return new RgbColor(ca.getRed(), ca.getGreen(), ca.getBlue());
	}

	private static RgbColor ToColor(RgbProperty rgb) {
		return new RgbColor(rgb.getRed(), rgb.getGreen(), rgb.getBlue());
	}
}
