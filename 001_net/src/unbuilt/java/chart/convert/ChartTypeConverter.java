/*
 * Maps an OOX chart element to an ODP chart type/style pair, and turns such a pair back into a
 * minimal default chart element. getChartTypeParts picks a resolver from a static table by the
 * element's name; that resolver reads child elements in the chart namespace and maps their val
 * attributes to a style through its own static tables. getChartTypeKey joins the pair as
 * "type:style", the same key form used by defaultCharts, which loadDefaultChart parses into a
 * fresh DOM. All shared state is static HashMaps filled in static initializers; the shown code
 * only reads them after that.
 */
package chart.convert;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import net.evsavo.env.xml.DomDocument;
import net.evsavo.env.xml.DomElement;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.XmlUtils;

/** This module implements some basic requirements of the ODP chart format support. */
public class ChartTypeConverter {

	/**
	 * Checked exception that getChartTypeParts throws when the element's name has no resolver; the
	 * four constructors just pass their arguments through to Exception.
	 */
	public static class ChartTypeConversionException extends Exception {
		public ChartTypeConversionException() {
		}

		public ChartTypeConversionException(String msg) {
			super(msg);
		}

		public ChartTypeConversionException(String msg, Throwable cause) {
			super(msg, cause);
		}

		public ChartTypeConversionException(Throwable cause) {
			super(cause);
		}
	}

	/** Interface to map OOX charts to ODP type/style pairs. */
	private static interface Resolver {
		/**
		 * Returns a two-element array, type first and style second; the style is null when the
		 * attribute value read has no entry in that resolver's table.
		 */
		public String[] getFullType(DomElement ooxChart);
	}

	/**
	 * Keyed by the exact string that getName() returns for the chart element; only these seven
	 * names resolve, so any other name, including a 3D variant such as area3DChart, makes
	 * getChartTypeParts throw.
	 */
	private static HashMap resolvers = new HashMap();
	static {
		// Populate the mappings.
		resolvers.put("areaChart", new AreaResolver());
		resolvers.put("barChart", new BarResolver());
		resolvers.put("bubbleChart", new BubbleResolver());
		resolvers.put("doughnutChart", new DoughnutResolver());
		resolvers.put("lineChart", new LineResolver());
		resolvers.put("pieChart", new PieResolver());
		resolvers.put("scatterChart", new ScatterResolver());
	}

	/**
	 * Type is always "area", and the style comes only from the c:grouping val; for example
	 * percentStacked gives {"area", "100-stacked"}, and a missing grouping gives {"area",
	 * "standard"}.
	 */
	private static class AreaResolver implements Resolver {
		/**
		 * Grouping val to ODP style; only percentStacked is renamed, and any other unlisted val
		 * leaves the style null.
		 */
		private static HashMap groupingNames = new HashMap();
		static {
			groupingNames.put("standard", "standard");
			groupingNames.put("stacked", "stacked");
			groupingNames.put("percentStacked", "100-stacked");
		}

		@Override
		public String[] getFullType(DomElement ooxChart) {
			String type = "area";
			DomElement grouping =
				(DomElement)ooxChart.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:grouping");
			// A chart with no c:grouping child is treated as "standard" grouping.
			String value = (grouping == null ? "standard" : grouping.getAttributeValueOf("val"));
			String style = (String)groupingNames.get(value);
			return new String[] {type, style};
		}
	}

	/**
	 * Chooses bar or column from c:barDir, then the style from c:grouping through the table for
	 * that direction.
	 */
	private static class BarResolver implements Resolver {
		/**
		 * Unlike the area table, "standard" grouping becomes "clustered" here, so a bar chart
		 * never gets a "standard" style.
		 */
		private static HashMap barNames = new HashMap();
		static {
			barNames.put("standard", "clustered");
			barNames.put("clustered", "clustered");
			barNames.put("stacked", "stacked");
			barNames.put("percentStacked", "100-stacked");
		}

		/**
		 * Same contents as barNames; it is kept separate so column styles can be changed without
		 * affecting bar styles.
		 */
		private static HashMap columnNames = new HashMap();
		static {
			columnNames.put("standard", "clustered");
			columnNames.put("clustered", "clustered");
			columnNames.put("stacked", "stacked");
			columnNames.put("percentStacked", "100-stacked");
		}

		/**
		 * Direction table keyed by the type string computed in getFullType, so the keys must stay
		 * "bar" and "column".
		 */
		private static HashMap groupingsByDir = new HashMap();
		static {
			groupingsByDir.put("bar", barNames);
			groupingsByDir.put("column", columnNames);
		}

		@Override
		public String[] getFullType(DomElement ooxChart) {
			DomElement barDir =
				(DomElement)ooxChart.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:barDir");
			String dir = barDir.getAttributeValueOf("val");
			// Any barDir value other than exactly "bar", for example "col", is treated as a column
			// chart.
			String type = ("bar".equals(dir) ? "bar" : "column");
			HashMap names = (HashMap)groupingsByDir.get(type);

			DomElement grouping =
				(DomElement)ooxChart.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:grouping");
			String value = (grouping == null ? "standard" : grouping.getAttributeValueOf("val"));
			// Example: barDir val="col" with grouping val="stacked" gives {"column", "stacked"},
			// and with no grouping gives {"column", "clustered"}.
			String style = (String)names.get(value);

			return new String[] {type, style};
		}
	}

	/**
	 * Returns the same pair for every bubble chart without looking at the element.
	 */
	private static class BubbleResolver implements Resolver {
		@Override
		public String[] getFullType(DomElement ooxChart) {
			return new String[] {"bubble", "standard"};
		}
	}

	private static class DoughnutResolver implements Resolver {
		@Override
		public String[] getFullType(DomElement ooxChart) {
			String type = "doughnut";
			// The 3D toggle is ignored here; just look for an explosion
			// declaration and set the style accordingly.
			DomElement explosion =
				(DomElement)ooxChart.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser/c:explosion");
			// Only the first c:ser/c:explosion match is read, and its val must parse as an int or
			// Integer.parseInt throws NumberFormatException; any nonzero value, negative ones
			// included, counts as exploded, so val="25" gives {"doughnut", "exploded"}.
			int pct = (explosion == null ? 0 : Integer.parseInt(explosion.getAttributeValueOf("val")));
			String style = (pct == 0 ? "standard" : "exploded");
			return new String[] {type, style};
		}
	}

	/**
	 * The type is always "line"; the style comes from the grouping combined with whether markers
	 * are shown, using two parallel tables.
	 */
	private static class LineResolver implements Resolver {
		/**
		 * Style names used when markers are off.
		 */
		private static HashMap standardNames = new HashMap();
		static {
			standardNames.put("standard", "standard");
			standardNames.put("stacked", "stacked");
			standardNames.put("percentStacked", "100-stacked");
		}

		/**
		 * Style names used when markers are on; they have the same keys as standardNames, so only
		 * the marker flag changes the result.
		 */
		private static HashMap markerNames = new HashMap();
		static {
			markerNames.put("standard", "line-markers");
			markerNames.put("stacked", "stacked-markers");
			markerNames.put("percentStacked", "100-stacked-markers");
		}

		@Override
		public String[] getFullType(DomElement ooxChart) {
			String type = "line";

			boolean showingMarkers = false;
			// Markers start on only when a c:marker child has val '1'; without one, the series
			// symbol is never checked and the standard table is used.
			DomElement marker = (DomElement)ooxChart.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:marker[@val = '1']");
			if (marker != null) {
				showingMarkers = true;
				DomElement symbol = (DomElement)ooxChart.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:ser/c:marker/c:symbol");
				if (symbol != null) {
					String when = symbol.getAttributeValueOf("val");
					// A symbol of "none" on the first series turns markers back off, and a null
					// val keeps them on; for example marker val=1 with symbol val="none" and
					// grouping "stacked" gives {"line", "stacked"}, while the same chart with no
					// symbol gives {"line", "stacked-markers"}.
					showingMarkers = (when == null ? true : !when.equals("none"));
				}
			}

			// Defaults to "standard" so a chart without c:grouping still finds an entry in either
			// table.
			String stacking = "standard";
			DomElement grouping = (DomElement)ooxChart.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:grouping");
			if (grouping != null)
				stacking = grouping.getAttributeValueOf("val");

			HashMap mappings = (showingMarkers ? markerNames : standardNames);
			String style = (String)mappings.get(stacking);

			return new String[] {type, style};
		}
	}

	private static class PieResolver implements Resolver {
		@Override
		public String[] getFullType(DomElement ooxChart) {
			// The 3D toggle is ignored here; just look for an explosion
			// declaration and set the style accordingly.
			String type = "pie";
			// Same test as the doughnut resolver: a nonzero explosion on the first series gives
			// "exploded", and a non-numeric val throws NumberFormatException.
			DomElement explosion = (DomElement)ooxChart.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser/c:explosion");
			int pct = (explosion == null ? 0 : Integer.parseInt(explosion.getAttributeValueOf("val")));
			String style = (pct == 0 ? "standard" : "exploded");
			return new String[] {type, style};
		}
	}

	/**
	 * The type is always "xy"; the style is forced to "markers" when the first series draws no
	 * line, and otherwise it comes from c:scatterStyle.
	 */
	private static class ScatterResolver implements Resolver {
		/**
		 * scatterStyle val to ODP style; values that are not listed give a null style.
		 */
		private static HashMap styleNames = new HashMap();
		static {
			styleNames.put("line", "straight");
			styleNames.put("lineMarker", "markers-straight");
			styleNames.put("marker", "markers");
			// No ODP native mapping for "none".
			styleNames.put("none", "markers");
			styleNames.put("smooth", "smooth");
			styleNames.put("smoothMarker", "markers-smooth");
		}

		@Override
		public String[] getFullType(DomElement ooxChart) {
			String type = "xy";

			// If the first series uses no line we'll call it an ODP XY marker type.
			boolean noLine = false;
			// Only the first series' shape properties are checked, so later series with different
			// line settings do not affect the result.
			DomElement spPr = (DomElement)ooxChart.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:ser/c:spPr");
			if (spPr != null) {
				// The line fill lives in the DrawingML main namespace, so this query binds prefix
				// "a" to that namespace, not to the chart namespace.
				DomElement ln = (DomElement)spPr.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:ln/a:noFill");
				noLine = (ln != null);
			}
			// This early return skips c:scatterStyle entirely; for example a series with
			// a:ln/a:noFill and scatterStyle "smoothMarker" still gives {"xy", "markers"}.
			if (noLine)
				return new String[] {type, "markers"};

			// Read through XmlUtils, not selectNodeNs; for example scatterStyle "lineMarker" with
			// a visible line gives {"xy", "markers-straight"}.
			String scatterStyle = XmlUtils.getAttribute(ooxChart, "./c:scatterStyle", "val");
			String style = (String)styleNames.get(scatterStyle);

			return new String[] {type, style};
		}
	}

	/**
	 * Given an OOX Chart element determine the proper type/style pair to
	 * declare the chart as suitable for the ODP specification.
	 *
	 * @param ooxChart  DomElement holding the OOX Chart DOM tree.
	 * @return String array holding type and style values, in that order.
	 */
	public static String[] getChartTypeParts(DomElement ooxChart) throws ChartTypeConversionException {
		String name = ooxChart.getName();
		// The name returned by getName() must match a resolvers key exactly; that lookup is the
		// only point where the chart kind is decided.
		Resolver resolver = (Resolver)resolvers.get(name);
		if (resolver == null) {
			throw new ChartTypeConversionException("No chart type conversion resolver for " + name);
		}
		else {
			// Any exceptions thrown at runtime by the resolver, such as NumberFormatException,
			// pass through unwrapped; only the missing-resolver case becomes
			// ChartTypeConversionException.
			return resolver.getFullType(ooxChart);
		}
	}

	/**
	 * Utility method to get the type:style key string directly.
	 */
	public static String getChartTypeKey(DomElement ooxChart) throws ChartTypeConversionException {
		// For example {"bar", "100-stacked"} becomes "bar:100-stacked"; a null style is
		// concatenated as the text "null", which matches no defaultCharts key.
		String[] parts = getChartTypeParts(ooxChart);
		return parts[0] + ":" + parts[1];
	}

	/**
	 * Maps each "type:style" key to a minimal chart element that declares its own c namespace, so
	 * each string parses on its own. It also holds 3D, cylinder, cone and pyramid keys that no
	 * resolver produces, and several keys share identical XML, for example pie:standard and
	 * pie:exploded, and the bar cylinder, cone and pyramid entries match the bar 3d entries.
	 */
	private static final HashMap defaultCharts;
	static {
		defaultCharts = new HashMap();
		defaultCharts.put("area:standard", "<c:areaChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:grouping val=\"standard\"/></c:areaChart>");
		defaultCharts.put("area:stacked", "<c:areaChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:grouping val=\"stacked\"/></c:areaChart>");
		defaultCharts.put("area:100-stacked", "<c:areaChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:grouping val=\"percentStacked\"/></c:areaChart>");
		defaultCharts.put("area:3d-standard", "<c:area3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:grouping val=\"standard\"/></c:area3DChart>");
		defaultCharts.put("area:3d-stacked", "<c:area3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:grouping val=\"stacked\"/></c:area3DChart>");
		defaultCharts.put("area:3d-100-stacked", "<c:area3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:grouping val=\"percentStacked\"/></c:area3DChart>");

		defaultCharts.put("bar:clustered", "<c:barChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"bar\"/><c:grouping val=\"clustered\"/></c:barChart>");
		defaultCharts.put("bar:stacked", "<c:barChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"bar\"/><c:grouping val=\"stacked\"/><c:overlap val=\"100\"/></c:barChart>");
		defaultCharts.put("bar:100-stacked", "<c:barChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"bar\"/><c:grouping val=\"percentStacked\"/><c:overlap val=\"100\"/></c:barChart>");
		defaultCharts.put("bar:3d-clustered", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"bar\"/><c:grouping val=\"clustered\"/></c:bar3DChart>");
		defaultCharts.put("bar:3d-stacked", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"bar\"/><c:grouping val=\"stacked\"/></c:bar3DChart>");
		defaultCharts.put("bar:3d-100-stacked", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"bar\"/><c:grouping val=\"percentStacked\"/></c:bar3DChart>");
		defaultCharts.put("bar:cylinder-clustered", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"bar\"/><c:grouping val=\"clustered\"/></c:bar3DChart>");
		defaultCharts.put("bar:cylinder-stacked", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"bar\"/><c:grouping val=\"stacked\"/></c:bar3DChart>");
		defaultCharts.put("bar:cylinder-100-stacked", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"bar\"/><c:grouping val=\"percentStacked\"/></c:bar3DChart>");
		defaultCharts.put("bar:cone-clustered", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"bar\"/><c:grouping val=\"clustered\"/></c:bar3DChart>");
		defaultCharts.put("bar:cone-stacked", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"bar\"/><c:grouping val=\"stacked\"/></c:bar3DChart>");
		defaultCharts.put("bar:cone-100-stacked", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"bar\"/><c:grouping val=\"percentStacked\"/></c:bar3DChart>");
		defaultCharts.put("bar:pyramid-clustered", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"bar\"/><c:grouping val=\"clustered\"/></c:bar3DChart>");
		defaultCharts.put("bar:pyramid-stacked", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"bar\"/><c:grouping val=\"stacked\"/></c:bar3DChart>");
		defaultCharts.put("bar:pyramid-100-stacked", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"bar\"/><c:grouping val=\"percentStacked\"/></c:bar3DChart>");

		defaultCharts.put("bubble:standard", "<c:bubbleChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:varyColors val=\"0\"/></c:bubbleChart>");
		defaultCharts.put("bubble:3d-standard", "<c:bubble3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"></c:bubble3DChart>");

		// Column entries use barDir "col", which BarResolver reads back as "column" because it is
		// not "bar".
		defaultCharts.put("column:clustered", "<c:barChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"col\"/><c:grouping val=\"clustered\"/></c:barChart>");
		defaultCharts.put("column:stacked", "<c:barChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"col\"/><c:grouping val=\"stacked\"/><c:overlap val=\"100\"/></c:barChart>");
		defaultCharts.put("column:100-stacked", "<c:barChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"col\"/><c:grouping val=\"percentStacked\"/><c:overlap val=\"100\"/></c:barChart>");
		defaultCharts.put("column:3d-clustered", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"col\"/><c:grouping val=\"clustered\"/></c:bar3DChart>");
		defaultCharts.put("column:3d-stacked", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"col\"/><c:grouping val=\"stacked\"/></c:bar3DChart>");
		defaultCharts.put("column:3d-100-stacked", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"col\"/><c:grouping val=\"percentStacked\"/></c:bar3DChart>");
		defaultCharts.put("column:cylinder-clustered", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"col\"/><c:grouping val=\"clustered\"/></c:bar3DChart>");
		defaultCharts.put("column:cylinder-stacked", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"col\"/><c:grouping val=\"stacked\"/></c:bar3DChart>");
		defaultCharts.put("column:cylinder-100-stacked", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"col\"/><c:grouping val=\"percentStacked\"/></c:bar3DChart>");
		defaultCharts.put("column:cone-clustered", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"col\"/><c:grouping val=\"clustered\"/></c:bar3DChart>");
		defaultCharts.put("column:cone-stacked", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"col\"/><c:grouping val=\"stacked\"/></c:bar3DChart>");
		defaultCharts.put("column:cone-100-stacked", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"col\"/><c:grouping val=\"percentStacked\"/></c:bar3DChart>");
		defaultCharts.put("column:pyramid-clustered", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"col\"/><c:grouping val=\"clustered\"/></c:bar3DChart>");
		defaultCharts.put("column:pyramid-stacked", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"col\"/><c:grouping val=\"stacked\"/></c:bar3DChart>");
		defaultCharts.put("column:pyramid-100-stacked", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"col\"/><c:grouping val=\"percentStacked\"/></c:bar3DChart>");

		defaultCharts.put("doughnut:standard", "<c:doughnutChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:varyColors val=\"1\"/><c:holeSize val=\"50\"/></c:doughnutChart>");
		defaultCharts.put("doughnut:exploded", "<c:doughnutChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:varyColors val=\"1\"/><c:holeSize val=\"50\"/></c:doughnutChart>");

		defaultCharts.put("line:standard", "<c:lineChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:grouping val=\"standard\"/><c:varyColors val=\"0\"/><c:marker val=\"0\"/><c:smooth val=\"0\"/></c:lineChart>");
		defaultCharts.put("line:stacked", "<c:lineChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:grouping val=\"stacked\"/><c:varyColors val=\"0\"/><c:marker val=\"0\"/><c:smooth val=\"0\"/></c:lineChart>");
		defaultCharts.put("line:100-stacked", "<c:lineChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:grouping val=\"percentStacked\"/><c:varyColors val=\"0\"/><c:marker val=\"0\"/><c:smooth val=\"0\"/></c:lineChart>");
		// Round trip example: this element has marker val 1 and standard grouping, so LineResolver
		// maps it back to {"line", "line-markers"}.
		defaultCharts.put("line:line-markers", "<c:lineChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:grouping val=\"standard\"/><c:varyColors val=\"0\"/><c:marker val=\"1\"/><c:smooth val=\"0\"/></c:lineChart>");
		defaultCharts.put("line:stacked-markers", "<c:lineChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:grouping val=\"stacked\"/><c:varyColors val=\"0\"/><c:marker val=\"1\"/><c:smooth val=\"0\"/></c:lineChart>");
		defaultCharts.put("line:100-stacked-markers", "<c:lineChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:grouping val=\"percentStacked\"/><c:varyColors val=\"0\"/><c:marker val=\"1\"/><c:smooth val=\"0\"/></c:lineChart>");
		defaultCharts.put("line:3d-standard", "<c:line3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"></c:line3DChart>");

		defaultCharts.put("pie:standard", "<c:pieChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:varyColors val=\"1\"/></c:pieChart>");
		defaultCharts.put("pie:exploded", "<c:pieChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:varyColors val=\"1\"/></c:pieChart>");
		defaultCharts.put("pie:3d-standard", "<c:pie3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:varyColors val=\"1\"/></c:pie3DChart>");
		defaultCharts.put("pie:3d-exploded", "<c:pie3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:varyColors val=\"1\"/></c:pie3DChart>");

		defaultCharts.put("xy:markers", "<c:scatterChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:scatterStyle val=\"lineMarker\"/><c:varyColors val=\"0\"/></c:scatterChart>");
		defaultCharts.put("xy:markers-smooth", "<c:scatterChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:scatterStyle val=\"smoothMarker\"/><c:varyColors val=\"0\"/></c:scatterChart>");
		defaultCharts.put("xy:smooth", "<c:scatterChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:scatterStyle val=\"smoothMarker\"/><c:varyColors val=\"0\"/></c:scatterChart>");
		defaultCharts.put("xy:markers-straight", "<c:scatterChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:scatterStyle val=\"lineMarker\"/><c:varyColors val=\"0\"/></c:scatterChart>");
		defaultCharts.put("xy:straight", "<c:scatterChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:scatterStyle val=\"lineMarker\"/><c:varyColors val=\"0\"/></c:scatterChart>");
	}

	/**
	 * The type and style must form a key present in defaultCharts, because the looked-up XML
	 * string is used directly for parsing.
	 */
	public static DomElement loadDefaultChart(String type, String style) {
		String key = type + ":" + style;
		String xml = (String)defaultCharts.get(key);
		DomDocument chartDD = null;
		try {
			// "UTF8" is a charset alias the Java platform accepts; the checked encoding exception
			// still has to be caught because getBytes(String) declares it.
			chartDD = DomDocument.parse(new ByteArrayInputStream(xml.getBytes("UTF8")));
		}
		catch (UnsupportedEncodingException ex) {
			// Both checked failures are rethrown as unchecked RuntimeException, so this method
			// declares no exceptions and callers do not have to handle them.
			throw new RuntimeException("Internal error in ChartTypeConverter loading default chartml; encoding error.");
		}
		catch (TinyException ex) {
			throw new RuntimeException("Internal error in ChartTypeConverter loading default chartml; xml parse error.");
		}
		// Each call parses the stored string again into a new document, so the returned root is
		// not shared between calls.
		return chartDD.getRoot();
	}
}
