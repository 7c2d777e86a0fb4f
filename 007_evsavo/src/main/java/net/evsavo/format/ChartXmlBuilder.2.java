package net.evsavo.format;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import net.evsavo.chart.ColumnMetaData;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.tags.ChartTag;
import net.evsavo.util.ArrayUtil;

public class ChartXmlBuilder {

	private static final Random RANDOM = new Random();

	public static final String CHART_NAMESPACE = "http://schemas.openxmlformats.org/drawingml/2006/chart";

	public static final String CHART_DRAWING_NS = "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing";

	public static final String WORDPROCESSING_DRAWING_NS = "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing";

	public static final String MARKUP_COMPATIBILITY_NS = "http://schemas.openxmlformats.org/markup-compatibility/2006";

	/**
	 * Matches every c:f at any depth; the "c" prefix must be bound to CHART_NAMESPACE when this is
	 * evaluated.
	 */
	public static final String FORMULA_XPATH = "//c:f";

	public static final String CAT_AX = "catAx";

	public static final String LEADER_LINES_TOKEN = "l";

	public static final String RIGHT_SIDE = "r";

	public static final String TOP_SIDE = "t";

	private static ArrayList categoryChartTypes;

	private static ArrayList<String> axisSetChartTypes;

	private static ArrayList scatterChartTypes;

	private static ChartSpec chartSpec;

	private static class ChartTypeMapping
	{
		private String chartElement;
		private String subtypeElement;
		private Map subtypeMap;

		private ChartTypeMapping(String chartmlElement,
		                         String chartmlSubtypeElement,
		                         Map chartTagToChartmlSubtypeMap)
		{
			chartElement = chartmlElement;
			subtypeElement = chartmlSubtypeElement;
			subtypeMap = chartTagToChartmlSubtypeMap;
		}

		public String getChartElement() {
			return chartElement;
		}

		public String getSubtypeElement() {
			return subtypeElement;
		}

		public Map getSubtypeMap() {
			return subtypeMap;
		}
	}

	private static class ChartInfo {
		private XmlElement2 chartElement;
		private List<SeriesInfo> series;
		private int count;

		private ChartInfo(XmlElement2 elementChart)
		{
			this.chartElement = elementChart;

			series = new ArrayList<SeriesInfo>();
		}
	}

	public static class RemovalResult {
		public final XmlDocument document;
		public final int seriesRemoved;
		public final int pointsRemoved;

		public RemovalResult( XmlDocument document, int totalSeriesRemoved, int totalPointsRemoved ){
			this.document = document;
			this.seriesRemoved = totalSeriesRemoved;
			this.pointsRemoved = totalPointsRemoved;
		}
	}

	private static class ChartSpec {
		String[] prevElements;
		String seriesName;
		String[] axisData;
		String[] postElements;

		ChartSpec( String[] prevDataElements, String series, String[] axisData, String[] postDataElements) {
			this.prevElements = prevDataElements;
			this.seriesName = series;
			this.axisData = axisData;
			this.postElements = postDataElements;
		}
	}

	public static class ExistingChart {
		private int index;
		private String name;
		private XmlElement2 element;

		private ExistingChart(int index, String name, XmlElement2 element)
		{
			this.index = index;
			this.name = name;
			this.element = element;
		}

		public int getIndex() {
			return index;
		}

		public String getName() {
			return name;
		}

		public XmlElement2 getElement() {
			return element;
		}
	}

	/**
	 * Maps chartml group names to factories. Area, bar and line share one factory, and scatter and
	 * bubble share another; each call still builds a new axis set.
	 */
	private static abstract class AxisSetFactory {
		private static HashMap factories = new HashMap();

		static {
			CategoryAxisSetFactory xyCatAxisSetFactory = new CategoryAxisSetFactory();
			factories.put("areaChart", xyCatAxisSetFactory);
			factories.put("barChart", xyCatAxisSetFactory);
			factories.put("lineChart", xyCatAxisSetFactory);

			ScatterAxisSetFactory scatterAxisSetFactory = new ScatterAxisSetFactory();
			factories.put("scatterChart", scatterAxisSetFactory);
			factories.put("bubbleChart", scatterAxisSetFactory);
		}

		public static AxisSet forGraphType( String graphMainType ) {
			// Any other group, such as pie or radar, gets null, and callers must handle that.
			if (! factories.containsKey( graphMainType )) return null;

			return ((AxisSetFactory) factories.get( graphMainType )).createAxisSet();
		}

		protected abstract AxisSet createAxisSet();
	}

	private static class CategoryAxisSetFactory extends AxisSetFactory
	{
		private CategoryAxisSetFactory() {
			super();
		}

		@Override
		protected AxisSet createAxisSet()
		{
			return new CategoryPlotBuilder();
		}

		protected AxisSet newCategoryAxisSet(ColumnMetaData[] colMetadata, String axIndSide, String axDepSide ) {
			return new CategoryPlotBuilder(colMetadata, axIndSide, axDepSide);
		}
	}

	private static class ScatterAxisSetFactory extends AxisSetFactory
	{

		private ScatterAxisSetFactory() {
			super();
		}

		@Override
		protected AxisSet createAxisSet()
		{
			return new ScatterPlotBuilder();
		}

		protected AxisSet newScatterAxisSet( ColumnMetaData[] colMetadata, String axSideX, String axSideY ) {
			return new ScatterPlotBuilder( colMetadata, axSideX, axSideY );
		}
	}

	private static abstract class AxisSet {

		private boolean enabled;

		public abstract void applySeries(XmlElement2 ndPlotArea, XmlElement2 ndChart, List unusedAxisIDs);

		public abstract void applyBranch(AxisSet as, List unusedAxisIDs);

		public abstract void appendAxes(XmlElement2 ndPlotArea, XmlElement2 ndChart);

		public void setEnabled( boolean enabled ) {
			this.enabled = enabled;
		}

		public boolean isEnabled() {
			return enabled;
		}

	}

	/**
	 * Slot 0 is the independent category or date axis and slot 1 is the dependent valAx. A null id
	 * means no reusable axis has been found yet.
	 */
	private static class CategoryPlotBuilder extends AxisSet {
		private static final int AXIS_COUNT = 2;
		private static final int IND_AXIS_INDEX = 0;
		private static final int DEP_AXIS_INDEX = 1;

		private ColumnMetaData[] columnMetadata;

		private String[] axisIds = new String[AXIS_COUNT];
		private XmlElement2[] axisElements = new XmlElement2[AXIS_COUNT];
		private String[] axisSides = new String[AXIS_COUNT];

		public CategoryPlotBuilder() {
			super();
		}

		public CategoryPlotBuilder( ColumnMetaData[] colMetadata, String axIndSide, String axDepSide ) {
			this();

			setAxisConfig( colMetadata, axIndSide, axDepSide );
		}

		public void setAxisConfig( ColumnMetaData[] colMetadata, String axIndSide, String axDepSide ) {
			this.columnMetadata = colMetadata;

			axisSides[IND_AXIS_INDEX] = axIndSide;
			axisSides[DEP_AXIS_INDEX] = axDepSide;
		}

		@Override
		public void applySeries(XmlElement2 ndPlotArea, XmlElement2 ndChart, List unusedAxisIDs)
		{
			// The first c:axId is taken as the independent axis and the second as the dependent
			// one; with fewer than two, next() throws NoSuchElementException.
			XmlNodeList ndlsAxId = ndChart.selectNodes ("c", CHART_NAMESPACE, "./c:axId");

			Iterator itAxId = ndlsAxId.iterator ();

			// get first axis spec and validate it
			XmlElement2 ndAxId0 = (XmlElement2) itAxId.next();
			String axId0 = ndAxId0.getAttribute ("val");
			// Only a plot-area child that carries this axId and also a c:axPos is taken, which
			// selects the axis element rather than a chart group that shares the id; the id must
			// name such an axis, because isCompatibleAxis reads from the result.
			XmlElement2 ndAx0 = (XmlElement2) ndPlotArea.selectSingleNode ("c", CHART_NAMESPACE, "./*[c:axId/@val='" + axId0 + "' and c:axPos]");

			if (isCompatibleAxis( ndAx0, IND_AXIS_INDEX, ArrayUtil.isTooShort( columnMetadata, 1 ) ? null : columnMetadata[0], axisSides )) {

				// match, so reuse this axis
				axisIds[IND_AXIS_INDEX] = axId0;
				axisElements[IND_AXIS_INDEX] = ndAx0;
				// When the caller gave no side, the reused axis's own side is adopted so
				// appendAxes keeps it in place.
				if (axisSides[IND_AXIS_INDEX] == null ) {
					XmlElement2 ndAxPos0 = (XmlElement2) ndAx0.selectSingleNode("c", CHART_NAMESPACE, "c:axPos");
					axisSides[IND_AXIS_INDEX] = ndAxPos0.getAttribute ("val");
				}

				// An id removed here counts as claimed; ids left in the list are the ones no axis
				// set took over.
				if (unusedAxisIDs != null && unusedAxisIDs.contains (axisIds[IND_AXIS_INDEX]))
					unusedAxisIDs.remove (axisIds[IND_AXIS_INDEX]);
			}

			XmlElement2 ndAxId1 = (XmlElement2) itAxId.next();
			String axId1 = ndAxId1.getAttribute ("val");
			XmlElement2 ndAx1 = (XmlElement2) ndPlotArea.selectSingleNode ("c", CHART_NAMESPACE, "./*[c:axId/@val='" + axId1 + "' and c:axPos]");

			if (isCompatibleAxis( ndAx1, DEP_AXIS_INDEX, ArrayUtil.isTooShort( columnMetadata, 2 ) ? null : columnMetadata[1], axisSides ) ) {

				// match, so reuse this axis
				axisIds[DEP_AXIS_INDEX] = axId1;
				axisElements[DEP_AXIS_INDEX] = ndAx1;
				if (axisSides[DEP_AXIS_INDEX] == null ) {
					XmlElement2 ndAxPos1 = (XmlElement2) ndAx1.selectSingleNode("c", CHART_NAMESPACE, "c:axPos");
					axisSides[DEP_AXIS_INDEX] = ndAxPos1.getAttribute ("val");
				}

				if (unusedAxisIDs != null && unusedAxisIDs.contains (axisIds[DEP_AXIS_INDEX]))
					unusedAxisIDs.remove (axisIds[DEP_AXIS_INDEX]);
			}

			linkCrossAxes();
		}

		@Override
		public void applyBranch (AxisSet as, List unusedAxisIDs) {
			// Axis sets of another kind are ignored. Compatible axes overwrite this set's ids even
			// if some are already set, and unusedAxisIDs must not be null here.
			if (! (as instanceof CategoryPlotBuilder)) return;

			CategoryPlotBuilder axisSet = (CategoryPlotBuilder) as;

			for (int i1 = 0; i1 < AXIS_COUNT; i1++) {
				// Both slots test isTooShort against 2, so with only one metadata entry the
				// independent axis is also checked without metadata.
				if (isCompatibleAxis( axisSet.axisElements[i1], i1, ArrayUtil.isTooShort( columnMetadata, 2 ) ? null : columnMetadata[i1], axisSides )) {
					axisIds[i1] = axisSet.axisIds[i1];
					axisElements[i1] = axisSet.axisElements[i1];

					if (unusedAxisIDs.contains(axisIds[i1]))
						unusedAxisIDs.remove(axisIds[i1]);
				}
			}

			linkCrossAxes();
		}

		@Override
		public void appendAxes( XmlElement2 ndPlotArea, XmlElement2 ndChart ) {
			boolean haveInd = (axisIds[IND_AXIS_INDEX] != null);
			boolean haveDep = (axisIds[DEP_AXIS_INDEX] != null);
			// Both ids are settled before any axis is created, so each new axis can name the other
			// as its crossing axis.
			String indId = (haveInd ? axisIds[IND_AXIS_INDEX] : randomId ());
			String depId = (haveDep ? axisIds[DEP_AXIS_INDEX] : randomId ());

			// if axis side not set, pick axis based on graph type
			boolean isBarChart = isHorizontalBar (ndChart);
			// Defaults apply only to missing sides. For example, a horizontal bar chart with no
			// sides set gives independent "l" and dependent "b"; other charts give "b" and "l".
			String indAxSide = (axisSides[IND_AXIS_INDEX] == null ? (isBarChart ? "l" : "b") : axisSides[IND_AXIS_INDEX]),
					depAxSide = (axisSides[DEP_AXIS_INDEX] == null ? (isBarChart ? "b" : "l") : axisSides[DEP_AXIS_INDEX]);


			// An axis on the right or top side is flagged to cross at the maximum.
			boolean isIndCrossesMax = RIGHT_SIDE.equals( indAxSide ) || TOP_SIDE.equals( indAxSide);
			boolean isDepCrossesMax = RIGHT_SIDE.equals( depAxSide ) || TOP_SIDE.equals( depAxSide);

			if (! haveInd) {
				// do not have independent axis, so create one
				String axNodeName = CAT_AX;

				// Column type 3 is the date type, as isCompatibleAxis treats it, so a date column
				// gets a dateAx instead of a catAx.
				if (! ArrayUtil.isTooShort( columnMetadata, 1)
						&& columnMetadata[IND_AXIS_INDEX].getType() == 3) {

					axNodeName = "dateAx";
				}

				axisElements[IND_AXIS_INDEX] = createAxis (ndPlotArea, axNodeName, indId, depId, indAxSide, false, isIndCrossesMax);
				axisIds[IND_AXIS_INDEX] = indId;
			}
			else if( isBarChart && axisElements[IND_AXIS_INDEX] != null) {

				// hack to force horizontal bar
				XmlElement2 ndAxPos = (XmlElement2) axisElements[IND_AXIS_INDEX].selectSingleNode("c", CHART_NAMESPACE, "c:axPos");

				if (ndAxPos.hasAttribute ("val")) {
					ndAxPos.removeAttribute ("val");
				}

				// LEADER_LINES_TOKEN holds "l", so the reused independent axis moves to the left,
				// matching the default chosen for new axes in a horizontal bar chart.
				ndAxPos.setAttribute ("val", LEADER_LINES_TOKEN);
			}

			if (! haveDep) {
				axisElements[DEP_AXIS_INDEX] = createAxis (ndPlotArea, "valAx", depId, indId, depAxSide, false, isDepCrossesMax);
				axisIds[DEP_AXIS_INDEX] = depId;
			}
			else if( isBarChart && axisElements[DEP_AXIS_INDEX] != null) {
				// hack to force horizontal bar
				XmlElement2 ndAxPos = (XmlElement2) axisElements[DEP_AXIS_INDEX].selectSingleNode("c", CHART_NAMESPACE, "c:axPos");

				if (ndAxPos.hasAttribute ("val")) {
					ndAxPos.removeAttribute ("val");
				}

				ndAxPos.setAttribute ("val", "b");
			}

			// Runs again after creation because a reused axis still names its old partner in
			// c:crossAx; this rewrites both so each axis points at the other.
			linkCrossAxes();

			if (axisElements[IND_AXIS_INDEX] != null && axisElements[DEP_AXIS_INDEX] != null) {
				if (!haveInd) {
					// Bottom with right, or left with top, marks the new independent axis as a
					// secondary one; this relies on the created axis having a c:delete child.
					boolean isSecondaryIndAxis = ( "b".equals( indAxSide ) && "r".equals( depAxSide ) )
							|| ( "l".equals( indAxSide ) && "t".equals( depAxSide ) );

					// hide the newly created independent axis when it is a secondary one
					if( isSecondaryIndAxis ) {
						XmlElement2 ndDelete = (XmlElement2) axisElements[IND_AXIS_INDEX].selectSingleNode("c", CHART_NAMESPACE, "c:delete");

						ndDelete.removeAttribute("val");
						ndDelete.setAttribute("val", "1");
					}
				}
			}

			// The ids are appended independent first, then dependent; applySeries and
			// getIndAxisSide/getDepAxisSide read them back by that position.
			ndChart.appendElement (CHART_NAMESPACE, "c:axId").setAttribute ("val", indId);
			ndChart.appendElement (CHART_NAMESPACE, "c:axId").setAttribute ("val", depId);
		}

		/**
		 * This only acts once both axis elements are known, and each must have a c:crossAx child.
		 */
		private void linkCrossAxes() {
			if ( axisElements[IND_AXIS_INDEX] != null && axisElements[DEP_AXIS_INDEX] != null) {
				XmlElement2 ndCrossAxInd = (XmlElement2) axisElements[IND_AXIS_INDEX].selectSingleNode("c", CHART_NAMESPACE, "c:crossAx");
				XmlElement2 ndCrossAxDep = (XmlElement2) axisElements[DEP_AXIS_INDEX].selectSingleNode("c", CHART_NAMESPACE, "c:crossAx");

				ndCrossAxInd.removeAttribute("val");
				ndCrossAxInd.setAttribute("val", axisIds[DEP_AXIS_INDEX]);

				ndCrossAxDep.removeAttribute("val");
				ndCrossAxDep.setAttribute("val", axisIds[IND_AXIS_INDEX]);
			}
		}

		private static boolean isCompatibleAxis( XmlElement2 ndAx, int ind, ColumnMetaData meta, String[] axisSides ) {
			final String axName = ndAx.getLocalName ();
			String axSide = null;
			XmlElement2 ndAxPos = (XmlElement2) ndAx.selectSingleNode("c", CHART_NAMESPACE, "c:axPos");

			if (ndAxPos != null) {
				axSide = ndAxPos.getAttribute ("val");
			}

			// Sides match when either side is unknown or both are equal; only the flag for the
			// requested slot is used.
			boolean isCompatIndAxSide = ((axisSides[IND_AXIS_INDEX] == null) || (axSide == null) || axisSides[IND_AXIS_INDEX].equals (axSide)),
					isCompatDepAxSide = ((axisSides[DEP_AXIS_INDEX] == null) || (axSide == null) || axisSides[DEP_AXIS_INDEX].equals (axSide));

			if ( ind == IND_AXIS_INDEX ) {
				if( ! isCompatIndAxSide ) return false;

				// Without metadata any axis name is accepted for the independent slot.
				if (meta == null) return true;

				if (CAT_AX.equals (axName)
						&& (meta.getType () != 3)) {

					// column type is not date so accept catAx
					return true;
				}
				else if ("dateAx".equals (axName) && (meta.getType () == 3)) {
					// for date columns accept dateAx only
					return true;
				}

				return false;
			}

			if( ! isCompatDepAxSide ) return false;

			return "valAx".equals (axName);
		}
	}

	/**
	 * Both axes are valAx elements. axisFixed marks ids that appendAxes keeps instead of replacing
	 * with random ones.
	 */
	private static class ScatterPlotBuilder extends AxisSet {
		private static final int AXIS_COUNT = 2;
		protected static final int X_AXIS_INDEX = 0;
		protected static final int Y_AXIS_INDEX = 1;

		protected ColumnMetaData[] columnMetadata;

		protected String[] axisIds = new String[AXIS_COUNT];
		protected String[] axisSides = new String[AXIS_COUNT];
		protected boolean[] axisFixed = new boolean[AXIS_COUNT];

		public ScatterPlotBuilder() {
			super();
		}

		public ScatterPlotBuilder( ColumnMetaData[] colMetadata, String axSideX, String axSideY ) {
			this();

			setAxisConfig( colMetadata, axSideX, axSideY );
		}

		public void setAxisConfig( ColumnMetaData[] colMetadata, String axSideX, String axSideY ) {
			this.columnMetadata = colMetadata;

			axisSides[X_AXIS_INDEX] = axSideX;
			axisSides[Y_AXIS_INDEX] = axSideY;
		}

		@Override
		public void applySeries(XmlElement2 ndPlotArea, XmlElement2 ndChart, List unusedAxisIDs )
		{
			XmlNodeList ndlsAxId = ndChart.selectNodes ("c", CHART_NAMESPACE, "./c:axId");

			Iterator itAxId = ndlsAxId.iterator ();

			// get first axis spec and validate it
			XmlElement2 ndAxId0 = (XmlElement2) itAxId.next ();
			String axId0 = ndAxId0.getAttribute ("val");
			XmlElement2 ndAx0 = (XmlElement2) ndPlotArea.selectSingleNode ("c", CHART_NAMESPACE, "./*[c:axId/@val='" + axId0 + "' and c:axPos]");

			if (isCompatibleAxis( X_AXIS_INDEX, ndAx0, ArrayUtil.isTooShort( columnMetadata, 1 ) ? null : columnMetadata[0], axisSides )) {

				// match, so reuse this axis
				axisIds[X_AXIS_INDEX] = axId0;
				axisFixed[X_AXIS_INDEX] = true;

				if (axisSides[X_AXIS_INDEX] == null) {
					XmlElement2 ndAxPos0 = (XmlElement2) ndAx0.selectSingleNode("c", CHART_NAMESPACE, "c:axPos");

					String axSide0 = ndAxPos0.getAttribute( "val" );
					axisSides[X_AXIS_INDEX] = axSide0;
				}

				if (unusedAxisIDs != null && unusedAxisIDs.contains (axisIds[X_AXIS_INDEX])) {
					unusedAxisIDs.remove (axisIds[X_AXIS_INDEX]);
				}
			}

			XmlElement2 ndAxId1 = (XmlElement2) itAxId.next ();
			String axId1 = ndAxId1.getAttribute ("val");
			XmlElement2 ndAx1 = (XmlElement2) ndPlotArea.selectSingleNode ("c", CHART_NAMESPACE, "./*[c:axId/@val='" + axId1 + "' and c:axPos]");

			if (isCompatibleAxis( Y_AXIS_INDEX, ndAx1, ArrayUtil.isTooShort( columnMetadata, 2 ) ? null : columnMetadata[1], axisSides )) {

				// match, so reuse this axis
				axisIds[Y_AXIS_INDEX] = axId1;
				axisFixed[Y_AXIS_INDEX] = true;

				if (axisSides[Y_AXIS_INDEX] == null ) {
					XmlElement2 ndAxPos1 = (XmlElement2) ndAx1.selectSingleNode("c", CHART_NAMESPACE, "c:axPos");

					String axSide1 = ndAxPos1.getAttribute( "val" );
					axisSides[Y_AXIS_INDEX] = axSide1;
				}

				if (unusedAxisIDs != null && unusedAxisIDs.contains( axisIds[Y_AXIS_INDEX] )) {
					unusedAxisIDs.remove( axisIds[Y_AXIS_INDEX] );
				}
			}
		}

		@Override
		public void applyBranch( AxisSet as, List unusedAxisIDs ) {
			if (! (as instanceof ScatterPlotBuilder)) return;

			ScatterPlotBuilder axisSet = (ScatterPlotBuilder) as;

			linkAxesUpTo( axisSet, unusedAxisIDs, AXIS_COUNT);
		}

		protected void linkAxesUpTo( ScatterPlotBuilder axisSet, List unusedAxisIDs, int numAx ) {
			for (int i1 = 0; i1 < numAx; i1++) {
				// Only empty slots are filled, so axes this set already reuses from its own chart
				// group win.
				if (axisIds[i1] == null
						&& isCompatibleSide( i1, axisSet )) {

					axisIds[i1] = axisSet.axisIds[i1];
					// An id borrowed from an enabled set is recorded but not fixed, so appendAxes
					// still generates a fresh id and creates a new axis; only ids from a disabled
					// set are kept and claimed.
					axisFixed[i1] = ! axisSet.isEnabled();

					if (axisFixed[i1]
							&& unusedAxisIDs.contains( axisIds[i1] )) {

						unusedAxisIDs.remove( axisIds[i1] );
					}
				}
			}
		}

		@Override
		public void appendAxes( XmlElement2 ndPlotArea, XmlElement2 ndChart ) {
			boolean haveXID = (axisIds[X_AXIS_INDEX] != null), haveYID = (axisIds[Y_AXIS_INDEX] != null);
			// Any borrowed or reused id makes this a secondary set; in that case y is created
			// before x, and the sixth createAxis argument reports whether an id was already known.
			boolean isSecondary = (haveXID || haveYID);
			String xId = (axisFixed[X_AXIS_INDEX] ? axisIds[X_AXIS_INDEX] : randomId ()),
					yId = (axisFixed[Y_AXIS_INDEX] ? axisIds[Y_AXIS_INDEX] : randomId ());

			// if axis side not set, choose sensible default axis sides
			final String xAxSide = (axisSides[X_AXIS_INDEX] == null ? "b" : axisSides[X_AXIS_INDEX]),
					yAxSide = (axisSides[Y_AXIS_INDEX] == null ? "l" : axisSides[Y_AXIS_INDEX]);

			// Unlike the category set, only top counts for x and only right counts for y.
			final boolean xAxCrossesMax = TOP_SIDE.equals( xAxSide ),
					yAxCrossesMax = RIGHT_SIDE.equals( yAxSide );

			if (isSecondary) {
				if( ! axisFixed[Y_AXIS_INDEX]) {
					createAxis (ndPlotArea, "valAx", yId, xId, yAxSide, haveYID, yAxCrossesMax);
					axisIds[Y_AXIS_INDEX] = yId;
				}

				if( ! axisFixed[X_AXIS_INDEX]) {
					createAxis (ndPlotArea, "valAx", xId, yId, xAxSide, haveXID, xAxCrossesMax);
					axisIds[X_AXIS_INDEX] = xId;
				}
			}
			else {
				if( ! axisFixed[X_AXIS_INDEX] ) {
					createAxis (ndPlotArea, "valAx", xId, yId, xAxSide, false, xAxCrossesMax);
					axisIds[X_AXIS_INDEX] = xId;
				}

				if( ! axisFixed[Y_AXIS_INDEX] ) {
					createAxis (ndPlotArea, "valAx", yId, xId, yAxSide, false, yAxCrossesMax);
					axisIds[Y_AXIS_INDEX] = yId;
				}
            }

			ndChart.appendElement (CHART_NAMESPACE, "c:axId").setAttribute ("val", xId);
			ndChart.appendElement (CHART_NAMESPACE, "c:axId").setAttribute ("val", yId);
		}

		protected static boolean isCompatibleAxis( int ind, XmlElement2 ndAx, ColumnMetaData meta, String[] axisSides ) {
			String axName = ndAx.getLocalName ();
			String axSide = null;
			XmlElement2 ndAxPos = (XmlElement2) ndAx.selectSingleNode("c", CHART_NAMESPACE, "c:axPos");

			if (ndAxPos != null) {
				axSide = ndAxPos.getAttribute ("val");
			}

			boolean isCompatXaxSide = ((axisSides[X_AXIS_INDEX] == null) || (axSide == null) || axisSides[X_AXIS_INDEX].equals (axSide)),
					isCompatYaxSide = ((axisSides[Y_AXIS_INDEX] == null) || (axSide == null) || axisSides[Y_AXIS_INDEX].equals (axSide));

			// in xy charts both axes ared implemented as <c:valAx> elements
			return "valAx".equals (ndAx.getLocalName ()) && ((ind == X_AXIS_INDEX && isCompatXaxSide) || (ind == Y_AXIS_INDEX && isCompatYaxSide));
		}

		protected boolean isCompatibleSide( int ind, ScatterPlotBuilder axisSet ) {
			boolean isCompatAxSide = (axisSides[ind] == null) || (axisSet.axisSides[ind] == null) || axisSides[ind].equals (axisSet.axisSides[ind]);

			return isCompatAxSide;
		}

	}

	private static String randomId () {
		// Ids are decimal ints and may be negative, for example "-1534".
		return Integer.toString (RANDOM.nextInt ());
	}

	/**
	 * Only the first entry of ChartTag.effectiveType is used. Bar and column both map to barChart,
	 * and an unknown base type throws IllegalArgumentException.
	 */
	public static String chartElementName(String type)
	{
		String tagBaseType = ChartTag.effectiveType( type )[0];

		if ("area".equals (tagBaseType))
			return "areaChart";

		if ("bar".equals (tagBaseType))
			return "barChart";

		if( "bubble".equals( tagBaseType))
			return "bubbleChart";

		if ("column".equals (tagBaseType))
			return "barChart";

		if ("doughnut".equals (tagBaseType)) {
			return "doughnutChart";
		}

		if ("line".equals (tagBaseType))
			return "lineChart";

		if ("pie".equals (tagBaseType))
			return "pieChart";

		if ("radar".equals (tagBaseType))
			return "radarChart";

		if ("stock".equals (tagBaseType))
			return "stockChart";

		if ("surface".equals (tagBaseType))
			return "surfaceChart";

		if ("xy".equals (tagBaseType)) {
			return "scatterChart";
		}

		throw new IllegalArgumentException ("Invalid chart tag type.");
	}

	public static boolean isDoughnutChart( XmlElement2 ndChart ) {
		return "doughnutChart".equals( ndChart.getLocalName() );
	}

	public static boolean isPieChart( XmlElement2 ndChart ) {
		// 3D pies count as pie charts; doughnuts are tested separately.
		return "pieChart".equals( ndChart.getLocalName() ) || "pie3DChart".equals( ndChart.getLocalName() );
	}

	public static boolean isNoAxisChart(XmlElement2 ndChart ) {
		return categoryChartTypes.contains( ndChart.getLocalName() );
	}

	public static boolean isAxisSetChart( XmlElement2 ndChart) {
		return axisSetChartTypes.contains( ndChart.getLocalName() );
	}

	public static boolean isScatterChart( XmlElement2 ndChart) {
		return scatterChartTypes.contains( ndChart.getLocalName() );
	}

	public static String getDepAxisSide( XmlElement2 ndPlotArea, XmlElement2 ndChart ) {
		if (isPieChart( ndChart ) || isDoughnutChart( ndChart )) return null;

		// XPath positions are 1-based, so [2] is the dependent axis id.
		XmlElement2 ndDepAxId = (XmlElement2) ndChart.selectSingleNode( "c", CHART_NAMESPACE, "c:axId[2]" );
		String idDepAx = ndDepAxId.getAttribute("val");

		XmlElement2 ndDepAx = (XmlElement2) ndPlotArea.selectSingleNode( "c", CHART_NAMESPACE, "./*[c:axId/@val='" + idDepAx + "' and c:axPos]" );

		XmlElement2 ndAxPos = (XmlElement2) ndDepAx.selectSingleNode( "c", CHART_NAMESPACE, "c:axPos" );
		String axPos = ndAxPos.getAttribute("val");

		// Top is reported as "right" too, so the result only tells primary from secondary.
		return ( RIGHT_SIDE.equals( axPos ) || TOP_SIDE.equals( axPos ) ) ? "right" : "left";
	}

	public static String getIndAxisSide( XmlElement2 ndPlotArea, XmlElement2 ndChart ) {
		if (isPieChart( ndChart ) || isDoughnutChart( ndChart )) return null;

		// The first plot-area child whose name contains "Chart" is the first chart group. A group
		// sharing its independent axis is "bottom", and any other group is "top".
		XmlElement2 ndChartFirst = (XmlElement2) ndPlotArea.selectSingleNode( "c", CHART_NAMESPACE, "./*[contains(name(),'Chart')]");
		XmlElement2 ndFirstIndAxId = (XmlElement2) ndChartFirst.selectSingleNode( "c", CHART_NAMESPACE, "c:axId[1]" );
		String idFirstIndAx = ndFirstIndAxId.getAttribute("val");

		XmlElement2 ndIndAxId = (XmlElement2) ndChart.selectSingleNode( "c", CHART_NAMESPACE, "c:axId[1]" );
		String idIndAx = ndIndAxId.getAttribute("val");

		return idIndAx.equals(idFirstIndAx) ? "bottom" : "top";
	}

}
