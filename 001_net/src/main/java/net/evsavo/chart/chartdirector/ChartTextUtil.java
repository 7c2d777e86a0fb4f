package net.evsavo.chart.chartdirector;

import java.util.Iterator;

import net.evsavo.env.xml.DomElement;

import org.apache.log4j.Logger;

/**
 * Simple utils having nothing to do with the ChartDirector API itself, like generating text,
 * generating color palettes, munging strings, converting arrays...
 */
public class ChartTextUtil
{
	public static Logger logger = Logger.getLogger(ChartTextUtil.class);

	//base palettes, combined below into larger palettes
	static final int[] palette1 = {5210557, 12603469, 10206041, 8414370, 4959430, 16225862};
	static final int[] palette2 = {4551335, 11159107, 9020750, 7428239, 4298927, 14386237};
	static final int[] palette3 = {9677263, 13734802, 12176790, 11115453, 9552853, 16364944};
	static final int[] palette4 = {4221340, 10371390, 8362568, 6902149, 3968419, 13400888};
	static final int[] palette5 = {11188951, 14265001, 13031084, 12234953, 11128540};
	static final int[] palette6 = {3957908, 9846075, 7967300, 6507902, 3770011, 12743989};
	static final int[] palette7 = {4815025, 11749959, 9547603, 7822743, 4628921, 15174721};
	static final int[] palette8 = {8297416, 13270653, 11454083, 10193331, 8174543, 16296569};
	static final int[] palette9 = {11977692, 14530229, 13491128, 12827344, 11916512};
	static final int[] palette10 = {3760270, 9452088, 7638081, 6244729, 3572117, 12218418};
	static final int[] palette11 = {12372191, 14728380, 13754046, 13156564, 12310499};
	static final int[] palette12 = {3693962, 9189430, 7440703, 6047606, 3505553, 11955505};
	static final int[] palette13 = {4353441, 10765120, 8691531, 7099530, 4166313, 13860666};
	static final int[] palette14 = {4946868, 12012617, 9744981, 8019866, 4695229, 15503170};
	static final int[] palette15 = {7574725, 13136754, 11125625, 9732270, 7387085, 16295278};
	static final int[] palette16 = {10597588, 14066080, 12636836, 11774148, 10537689, 16367262};

	/**
	 * defaultPalettes picks, for n colors, the smallest of these with at least n entries: 7 colors
	 * use index 6, seriesPalette11. There is no entry for more than 30 colors.
	 */
	static int[] seriesPalette5 = new int[5];
	static int[] seriesPalette6 = new int[6];
	static int[] seriesPalette11 = new int[11];
	static int[] seriesPalette12 = new int[12];
	static int[] seriesPalette17 = new int[17];
	static int[] seriesPalette18 = new int[18];
	static int[] seriesPalette23 = new int[23];
	static int[] seriesPalette24 = new int[24];
	static int[] seriesPalette29 = new int[29];
	static int[] seriesPalette30 = new int[30];

	//indexed by the number of colors needed minus one
	static Object[] defaultPalettes = new Object[] {
			seriesPalette5, seriesPalette5, seriesPalette5, seriesPalette5, seriesPalette5,
			seriesPalette6, seriesPalette11, seriesPalette11, seriesPalette11, seriesPalette11, seriesPalette11,
			seriesPalette12, seriesPalette17, seriesPalette17, seriesPalette17, seriesPalette17, seriesPalette17,
			seriesPalette18, seriesPalette23, seriesPalette23, seriesPalette23, seriesPalette23, seriesPalette23,
			seriesPalette24, seriesPalette29, seriesPalette29, seriesPalette29, seriesPalette29, seriesPalette29,
			seriesPalette30
	};

	static {
		// defaultPalettes already holds these same array objects, so filling them here at class
		// load is what it hands out.
		for (int i=0; i<5; i++)
			seriesPalette5[i] = palette1[i];
		for (int i=0; i<6; i++)
			seriesPalette6[i] = palette2[i];
		for (int i=0; i<6; i++)
			seriesPalette11[i] = palette2[i];
		// The offset restarts the source palette at 0: i=6 reads palette3[0].
		for (int i=6; i<11; i++)
			seriesPalette11[i] = palette3[i-6];
		for (int i=0; i<6; i++)
			seriesPalette12[i] = palette4[i];
		for (int i=6; i<12; i++)
			seriesPalette12[i] = palette1[i-6];
		for (int i=0; i<6; i++)
			seriesPalette17[i] = palette4[i];
		for (int i=6; i<12; i++)
			seriesPalette17[i] = palette1[i-6];
		// palette5 has only 5 entries, so 6 + 6 + 5 fills exactly 17.
		for (int i=12; i<17; i++)
			seriesPalette17[i] = palette5[i-12];
		for (int i=0; i<6; i++)
			seriesPalette18[i] = palette6[i];
		for (int i=6; i<12; i++)
			seriesPalette18[i] = palette7[i-6];
		for (int i=12; i<18; i++)
			seriesPalette18[i] = palette8[i-12];
		for (int i=0; i<6; i++)
			seriesPalette23[i] = palette6[i];
		for (int i=6; i<12; i++)
			seriesPalette23[i] = palette7[i-6];
		for (int i=12; i<18; i++)
			seriesPalette23[i] = palette8[i-12];
		for (int i=18; i<23; i++)
			seriesPalette23[i] = palette9[i-18];
		for (int i=0; i<6; i++)
			seriesPalette24[i] = palette10[i];
		for (int i=6; i<12; i++)
			seriesPalette24[i] = palette2[i-6];
		for (int i=12; i<18; i++)
			seriesPalette24[i] = palette1[i-12];
		for (int i=18; i<24; i++)
			seriesPalette24[i] = palette3[i-18];
		for (int i=0; i<6; i++)
			seriesPalette29[i] = palette10[i];
		for (int i=6; i<12; i++)
			seriesPalette29[i] = palette2[i-6];
		for (int i=12; i<18; i++)
			seriesPalette29[i] = palette1[i-12];
		for (int i=18; i<24; i++)
			seriesPalette29[i] = palette3[i-18];
		for (int i=24; i<29; i++)
			seriesPalette29[i] = palette11[i-24];
		for (int i=0; i<6; i++)
			seriesPalette30[i] = palette12[i];
		for (int i=6; i<12; i++)
			seriesPalette30[i] = palette13[i-6];
		for (int i=12; i<18; i++)
			seriesPalette30[i] = palette14[i-12];
		for (int i=18; i<24; i++)
			seriesPalette30[i] = palette15[i-18];
		for (int i=24; i<30; i++)
			seriesPalette30[i] = palette16[i-24];
	}


	/**
	 * Convert minutes to points.
	 * 
	 * @param minutes The number of minutes
	 * @param dpi the dots per inch
	 * @return minutes * dpi / 1440
	 */
	public static double minutesToPoints(int minutes, int dpi) {
		// minutes * dpi is an int product, and the division by 1440.0 keeps fractions: 30 minutes
		// at 96 dpi gives 2880 / 1440 = 2.0.
		return minutes * dpi / (60 * 24.0);
	}
	
	/**
	 * Multiply a double by a number.
	 * 
	 * @param value The double to scale.
	 * @param times The multiplier.
	 * @return value * times
	 */
	public static double scaleByInt(double value, int times) {
		return value * times;
	}

	/**
	 * Replace any values in the array that are null with 0D.
	 * Noop if no null values in the array.
	 * 
	 * @param values An array of doubles. May contain nulls.
	 * @return True if a value was actually set.
	 */
	public static boolean fillNullValuesWithZero(Double[] values) {
		return fillNullValues(0D, values);
	}

	/**
	 * Replace any values in the array that are null with fillValue.
	 * Noop if no null values in the array.
	 * 
	 * @param fillValue The value to put in place of nulls.
	 * @param values An array of doubles. May contain nulls.
	 * @return True if a value was actually set.
	 */
	public static boolean fillNullValues(double fillValue, Double[] values) {
		boolean hasNulls = false;
		for(int c2=0; c2<values.length; c2++){
				// The array is changed in place, and the return value only reports whether any
				// slot was null.
				if (values[c2] == null){
					values[c2] = new Double(fillValue);
					hasNulls = true;
				}
		}
		return hasNulls;
	}
	
	/**
	 * Convert array of doubles to native doubles.
	 * 
	 * @param input The array of doubles
	 * @return The array of doubles converted to native double.
	 */
	public static double[] toPrimitiveArray(Double[] input) {
		double[] output = new double[input.length];
		// A null entry throws NullPointerException, so call fillNullValues first if nulls are
		// possible.
		for (int i=0; i<input.length; i++)
			output[i] = input[i].doubleValue();
		return output;
	}
	
	/**
	 * Convert a DrawingML rotation (in 60000ths of a degree) to degrees.
	 * ChartDirector uses negative values for clockwise angle.
	 *
	 * @param rotation the rotation, in 60000ths of a degree
	 * @param isVertical True to turn a further 90 degrees
	 */
	public static int rotationToDegrees(String rotation, boolean isVertical){
		// Integer division truncates: "5400000" gives 90, returned as -90, or -180 when vertical.
		// A non-numeric string throws NumberFormatException.
		int unit = -1 * (new Integer(rotation).intValue() / 60000);
		if (isVertical)
			unit -= 90;
		return unit;
	}

	/**
	 * Build a ChartDirector markup text block from a DrawingML text body.
	 * 
	 * @param bodyPr The element holding the a:bodyPr and a:p elements.
	 * @param isVertical True if the text is vertical
	 * @param defaultSize The size to write if not explicitly set in a paragraph.
	 * @param scale The factor font sizes are multiplied by.
	 * @param hasTitle True to render the fonts bold.
	 */
	public static String buildTextBlock(DomElement bodyPr, boolean isVertical, double defaultSize, double scale, boolean hasTitle) {
		// A null body yields null rather than an empty markup block.
		if (bodyPr == null)
			return null;
		StringBuffer buf = new StringBuffer();

		// The layout is an outer block carrying the angle, one block per a:p with its font and
		// size, and one nested block per a:r.
		buf.append("<*block,angle=");

		DomElement bodyPart = (DomElement) bodyPr.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:bodyPr");
		buf.append(bodyPart.hasAttribute("rot") ? rotationToDegrees(bodyPart.getAttributeValue("rot"), isVertical) : 0);		
		buf.append("*>");

		Iterator ps = bodyPr.selectNodeListNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:p").iterator();
		while(ps.hasNext()){
			DomElement p = (DomElement) ps.next();
			
			buf.append("<*block*>");
			
			// These defaults apply when a paragraph has no a:defRPr. A typeface from a:latin wins
			// over one from a:cs.
			String sname = "Calibri"; 
			double sz = defaultSize; 
			DomElement pPr = (DomElement) p.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:pPr");
			if (pPr != null) {
				DomElement defRPr = (DomElement) pPr.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:defRPr");
				if (defRPr != null) {
					if (defRPr.hasAttribute("sz"))
						sz = parseFontSize(defRPr.getAttributeValue("sz"));
					DomElement defRPrLatin = (DomElement) defRPr.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:latin"); 
					if (defRPrLatin != null)
						sname = defRPrLatin.getAttributeValue("typeface");
					else {
						DomElement defRPrCS = (DomElement) defRPr.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:cs"); 
						if (defRPrCS != null)
							sname = defRPrCS.getAttributeValue("typeface");
					}
				}
			}
			
			buf.append("<*font=" + sname);
			if (hasTitle)
				buf.append(" Bold");

			buf.append(",");
			buf.append("size=");
			// Example: sz "1200" parses to 12.0 and, with a scale of 2, writes size=24.0.
			buf.append(sz * scale);

			buf.append("*>");
			
			Iterator rs = p.selectNodeListNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:r").iterator();
			while(rs.hasNext()){
				DomElement r = (DomElement) rs.next();			
				buf.append("<*block*>");
		
				// A run without a:rPr, or with neither font nor sz, writes an empty "<**>" tag.
				// The comma appears only when both font and size are written.
				buf.append("<*");
				DomElement rPr = (DomElement)r.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:rPr");
				if (rPr != null) {
					String font = null;
					DomElement rPrLatin = (DomElement) rPr.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:latin");
					if (rPrLatin != null)
						font = rPrLatin.getAttributeValue("typeface");
					else {
						DomElement rPrCS = (DomElement)rPr.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:cs");
						if  (rPrCS != null)
							font = rPrCS.getAttributeValue("typeface");
					}
					if (font != null) {				
						buf.append("font=");
						buf.append(font);
						if (hasTitle)
							buf.append(" Bold");
					}
					if (rPr.hasAttribute("sz")) {
						if (font != null)
							buf.append(",");
						double fontSize = parseFontSize(rPr.getAttributeValue("sz"));
						buf.append("size=");
						buf.append(fontSize * scale);
					}
				}
				buf.append("*>");
				// The a:t text is appended as is, without escaping.
				buf.append(((DomElement)r.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:t")).getText());
				buf.append("<*/*>");
			}
			buf.append("<*/*>");
		}
		return buf.toString();
	}


	/**
	 * Convert a string like 600 into a number like 6
	 *
	 * @param fontSize a string like 600
	 */
	public static double parseFontSize(String fontSize) {
		// DrawingML sz is in hundredths of a point: "1050" gives 10.5. A non-integer string throws
		// NumberFormatException.
		return Integer.parseInt(fontSize) / 100D;
	}
}
