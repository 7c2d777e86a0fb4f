package net.evsavo.format;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import net.evsavo.chart.ChartData;
import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartSeries;
import net.evsavo.chart.chartdirector.ChartDriver;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.chartml.TinyChartML;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.util.StringUtil;

/**
 * Turns chart tag attributes into edits on a fixed DrawingML chart. Each formatting attribute is a
 * list of key:value pairs separated by ';'. Unknown keys are ignored, and malformed pairs are
 * reported through Diagnostics and skipped.
 */
public class ChartXmlBuilder {
    public static final String CHART_NAMESPACE = "http://schemas.openxmlformats.org/drawingml/2006/chart";

    /** Data label position codes to convert from the tag to TinyChartML. */
    private static Map labelPositionCodes;

    /** Legend position codes to convert from the tag to TinyChartML. */
    private static Map legendPosCodes;

    /**
     * Build the XML for a Chart in a Word or Excel document. This code takes the base template for the chart and
     * massages it by applying any formatting specified in chart tag.
     *
     * @param tag             the chart tag we are rendering.
     * @param chartData       a ChartDataSet object filled in with the chart data.
     * @param templateOfficeVersion  version of the source Microsoft product.
     * @return the document holding the updated chart XML.
     * @throws TinyException
     * @throws IOException
     * @throws DataSourceException
     */
    public static ChartDocument buildChartDocument(ChartTag tag, ChartDataSet chartData, int templateOfficeVersion)
            throws DataSourceException, IOException, TinyException {
        // The base chart is a clustered column chart with three series and two categories. The
        // barChart axId values must match the axId and crossAx values in catAx and valAx, or the
        // axes will not link.
        String sChartSpace = buildChartXml("<c:chartSpace xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:date1904 val=\"1\" /><c:lang val=\"en-US\" /><c:chart><c:plotArea><c:layout /><c:barChart><c:barDir val=\"col\" /><c:grouping val=\"clustered\" /><c:ser><c:idx val=\"0\" /><c:order val=\"0\" /><c:tx><c:v>Series 1</c:v></c:tx><c:cat><c:strLit><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>category 1</c:v></c:pt><c:pt idx=\"1\"><c:v>category 2</c:v></c:pt></c:strLit></c:cat><c:val><c:numLit><c:formatCode>General</c:formatCode><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>74</c:v></c:pt><c:pt idx=\"1\"><c:v>44</c:v></c:pt></c:numLit></c:val></c:ser><c:ser><c:idx val=\"1\" /><c:order val=\"1\" /><c:tx><c:v>Series 2</c:v></c:tx><c:cat><c:strLit><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>category 1</c:v></c:pt><c:pt idx=\"1\"><c:v>category 2</c:v></c:pt></c:strLit></c:cat><c:val><c:numLit><c:formatCode>General</c:formatCode><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>42</c:v></c:pt><c:pt idx=\"1\"><c:v>74</c:v></c:pt></c:numLit></c:val></c:ser><c:ser><c:idx val=\"2\" /><c:order val=\"2\" /><c:tx><c:v>Series 3</c:v></c:tx><c:cat><c:strLit><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>category 1</c:v></c:pt><c:pt idx=\"1\"><c:v>category 2</c:v></c:pt></c:strLit></c:cat><c:val><c:numLit><c:formatCode>General</c:formatCode><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>34</c:v></c:pt><c:pt idx=\"1\"><c:v>32</c:v></c:pt></c:numLit></c:val></c:ser><c:axId val=\"299214720\" /><c:axId val=\"316227968\" /></c:barChart><c:catAx><c:axId val=\"299214720\" /><c:scaling><c:orientation val=\"minMax\" /></c:scaling><c:delete val=\"0\" /><c:axPos val=\"b\" /><c:tickLblPos val=\"nextTo\" /><c:crossAx val=\"316227968\" /><c:crosses val=\"autoZero\" /><c:auto val=\"1\" /><c:lblAlgn val=\"ctr\" /><c:lblOffset val=\"100\" /></c:catAx><c:valAx><c:axId val=\"316227968\" /><c:scaling><c:orientation val=\"minMax\" /></c:scaling><c:delete val=\"0\" /><c:axPos val=\"l\" /><c:majorGridlines /><c:numFmt formatCode=\"General\" sourceLinked=\"1\" /><c:tickLblPos val=\"nextTo\" /><c:crossAx val=\"299214720\" /><c:crosses val=\"autoZero\" /><c:crossBetween val=\"between\" /></c:valAx></c:plotArea><c:legend><c:legendPos val=\"r\" /><c:overlay val=\"0\" /></c:legend><c:plotVisOnly val=\"1\" /></c:chart></c:chartSpace>",
                tag, chartData, templateOfficeVersion);

        // All edits below go through this parsed model. The XML text is regenerated only once, at
        // the end.
        TinyChartML tinyChartML = new TinyChartML(sChartSpace);

        // layout-chart is parsed first because title:none must suppress both format-title and
        // chart-title below. Moving the title handling above this block would let a hidden title
        // be set anyway.
        boolean isTitleOn = true; // we need to know this *before* setting the title font info
        if (tag.containsAttribute("layout-chart")) {
            String layoutOverride = tag.getAttribute("layout-chart");
            StringTokenizer tok = new StringTokenizer(layoutOverride, ";"); // key:value pairs
            while (tok.hasMoreTokens()) {
                String token = tok.nextToken();
                int indCol = token.indexOf(':');
                // The value is split at the first ':' only, so the value itself may contain ':'. A
                // token with no ':' or with nothing after it is reported and skipped, so an empty
                // value never reaches a parse call. StringTokenizer drops empty tokens, so ";;"
                // reports nothing.
                if ((indCol == -1) || ((token.length() - 1) == indCol)) {
                    Diagnostics.report();
                    continue;
                }
                String key = token.substring(0, indCol);
                String val = token.substring(indCol + 1);
                if ("legend".equals(key)) {
                    if ("none".equals(val))
                        tinyChartML.removeLegend();
                    else
                        tinyChartML.setLegendPos((String) legendPosCodes.get(val));
                } else if ("title".equals(key))
                    isTitleOn = !"none".equals(val);
            }
        }

        if (tag.containsAttribute("format-legend")) {
            String formatLegend = tag.getAttribute("format-legend");
            StringTokenizer tok = new StringTokenizer(formatLegend, ";"); // key:value pairs
            while (tok.hasMoreTokens()) {
                String token = tok.nextToken();
                int indCol = token.indexOf(':');
                if ((indCol == -1) || ((token.length() - 1) == indCol)) {
                    Diagnostics.report();
                    continue;
                }
                String key = token.substring(0, indCol);
                String val = token.substring(indCol + 1);
                if ("font".equals(key))
                    tinyChartML.setLegendFontFace(val);
                else if ("font-size".equals(key))
                    tinyChartML.setLegendFontSize(Float.parseFloat(val));
            }
        }

        String titleFace = null;
        Float titlePts = null;
        if (isTitleOn && tag.containsAttribute("format-title")) {
            String formatTitle = tag.getAttribute("format-title");
            StringTokenizer tok = new StringTokenizer(formatTitle, ";"); // key:value pairs
            while (tok.hasMoreTokens()) {
                String token = tok.nextToken();
                int indCol = token.indexOf(':');
                if ((indCol == -1) || ((token.length() - 1) == indCol)) {
                    Diagnostics.report();
                    continue;
                }
                String key = token.substring(0, indCol);
                String val = token.substring(indCol + 1);
                if ("font".equals(key))
                    titleFace = val;
                else if ("font-size".equals(key))
                    titlePts = new Float(val);
            }
        }
        if (isTitleOn && tag.containsAttribute("chart-title"))
            tinyChartML.setChartTitle(tag.getAttribute("chart-title"), titleFace, titlePts);

        if (tag.containsAttribute("format-background")) {
            String formatBackground = tag.getAttribute("format-background");
            StringTokenizer tok = new StringTokenizer(formatBackground, ";"); // key:value pairs
            while (tok.hasMoreTokens()) {
                String token = tok.nextToken();
                int indCol = token.indexOf(':');
                if ((indCol == -1) || ((token.length() - 1) == indCol)) {
                    Diagnostics.report();
                    continue;
                }
                String key = token.substring(0, indCol);
                String val = token.substring(indCol + 1);
                if ("line-width".equals(key))
                    tinyChartML.setBorderThickness(Integer.parseInt(val));
                else if ("line-color".equals(key))
                    tinyChartML.setBorderColor(val.substring(2)); // skip 0x
                else if ("graph-color-start".equals(key))
                    tinyChartML.setBackgroundColor(val.substring(2)); // skip 0x
            }
        }

        if (tag.containsAttribute("format-plot")) {
            String formatPlot = tag.getAttribute("format-plot");
            StringTokenizer tok = new StringTokenizer(formatPlot, ";"); // key:value pairs
            while (tok.hasMoreTokens()) {
                String token = tok.nextToken();
                int indCol = token.indexOf(':');
                if ((indCol == -1) || ((token.length() - 1) == indCol)) {
                    Diagnostics.report();
                    continue;
                }
                String key = token.substring(0, indCol);
                String val = token.substring(indCol + 1);
                if ("graph-color-start".equals(key))
                    tinyChartML.setPlotBackgroundColor(val.substring(2)); // skip 0x
            }
        }

        // Only graph 0 decides whether axes are processed. Pie and doughnut charts skip all axis
        // attributes.
        if (tag.isPie(0) || tag.isDoughnut(0))
            ;// pie and doughnut charts have no axes
        else {
            boolean isBar = tag.isBar(0);
            String SIDE_XAX = "X";
            String[] sides = new String[] {SIDE_XAX, "left", "right"};
            for (int sidei = 0; sidei < sides.length; sidei++) {
                String side;
                int axInd;
                if (!isBar) {
                    if ("left".equals(sides[sidei]))
                        side = "l";
                    else if ("right".equals(sides[sidei]))
                        side = "r";
                    else
                        side = "b";
                    // axInd always ends up equal to sidei (X gives 0, left gives 1, right gives 2)
                    // in both branches. So the tag properties are keyed by logical axis, while
                    // side holds the physical axPos letter the XML uses.
                    axInd = "b".equals(side) ? 0 : "l".equals(side) ? 1 : 2;
                } else {
                    if ("left".equals(sides[sidei]))
                        side = "b";
                    else if ("right".equals(sides[sidei]))
                        side = "t";
                    else
                        side = "l";
                    // For bar charts the bars run horizontally, so the axes swap places:
                    // categories (X) sit on the left ("l"), the primary value axis at the bottom
                    // ("b") and the secondary at the top ("t").
                    axInd = "l".equals(side) ? 0 : "b".equals(side) ? 1 : 2;
                }
                String propLayoutAxisNumber = BaseTag.indexProperty("layout-axis{0}-number", axInd);
                if (tag.containsAttribute(propLayoutAxisNumber)) {
                    String layoutAxisNumber = tag.getAttribute(propLayoutAxisNumber);
                    // "General" is used when the property has no "format:" entry.
                    String formatCode = "General";
                    int formatCodeInd = layoutAxisNumber.indexOf("format:");
                    if (formatCodeInd != -1) {
                        int indNextSemi = layoutAxisNumber.indexOf(';', formatCodeInd);
                        // The format code is the text between "format:" (7 chars) and the next
                        // ';'. For example "format:0.00;" gives "0.00". The code needs that
                        // trailing ';', because without it indexOf returns -1 and substring
                        // throws.
                        formatCode = layoutAxisNumber.substring(formatCodeInd + 7, indNextSemi);
                        // have to unfake the : and ; chars.
                        formatCode = formatCode.replace('~', ';');
                        formatCode = formatCode.replace('^', ':');
                    }
                    tinyChartML.setAxisFormatCode(side, formatCode);
                }

                boolean isAxTitleOn = true;
                String propLayoutAxisOption = BaseTag.indexProperty("layout-axis{0}-options", axInd);
                if (tag.containsAttribute(propLayoutAxisOption)) {
                    TinyChartML.ScaleSettings scale = null;
                    String layoutAxisOption = tag.getAttribute(propLayoutAxisOption);
                    StringTokenizer tok = new StringTokenizer(layoutAxisOption, ";"); // key:value pairs
                    while (tok.hasMoreTokens()) {
                        String token = tok.nextToken();
                        int indCol = token.indexOf(':');
                        if ((indCol == -1) || ((token.length() - 1) == indCol)) {
                            Diagnostics.report();
                            continue;
                        }
                        String key = token.substring(0, indCol);
                        String val = token.substring(indCol + 1);
                        // Parsed once per pair, whatever the key. A null result means the value
                        // did not parse as a number or span. Only the min, max, major and minor
                        // keys read it, so a non-numeric grid or title value never causes an error
                        // here.
                        Double seconds = ChartDriver.parseTimeSpan(val);

                        if ("grid".equals(key)) {
                            // "both" turns on major and minor lines, "major" or "minor" turns on
                            // just that one, and any other value turns both off.
                            boolean isMajorGridlineOn = ("both".equals(val) || "major".equals(val));
                            boolean isMinorGridlineOn = ("both".equals(val) || "minor".equals(val));
                            tinyChartML.setGridLinesOnOff(side, isMajorGridlineOn, isMinorGridlineOn);
                        } else if ("title".equals(key))
                            isAxTitleOn = !"none".equals(val);

                        else if ("min".equals(key)) {
                            // scale is created lazily, so setAxisScale runs only when a scale key
                            // was present. A min or max on an axis whose data type is neither date
                            // nor number still creates an empty scale.
                            if (scale == null)
                                scale = new TinyChartML.ScaleSettings();
                            String dataType = tag.getDataType(axInd);
                            if ("date".equals(dataType)) {
                                // ISO 8601 format
                                try {
                                    // The value must match yyyy-MM-dd'T'HH:mm:ss exactly, with no
                                    // zone suffix. It is read in the JVM default time zone. A
                                    // parse failure aborts the whole build through an unchecked
                                    // exception.
                                    scale.setMinDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(val));
                                } catch (ParseException parseException) {
                                    throw new RuntimeException(parseException);
                                }
                            } else if ("number".equals(dataType)) {
                                // todo: do something if not parsed???
                                if (seconds != null)
                                    scale.setMinNum(seconds);
                            }
                        } else if ("max".equals(key)) {
                            if (scale == null)
                                scale = new TinyChartML.ScaleSettings();
                            String dataType = tag.getDataType(axInd);
                            if ("date".equals(dataType)) {
                                // ISO 8601 format
                                try {
                                    scale.setMaxDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(val));
                                } catch (ParseException parseException) {
                                    throw new RuntimeException(parseException);
                                }
                            } else if ("number".equals(dataType)) {
                                // todo: do something if not parsed???
                                if (seconds != null)
                                    scale.setMaxNum(seconds);
                            }
                        } else if ("major".equals(key)) {
                            // major and minor only create a scale when the value parsed. An
                            // unparseable increment leaves no trace.
                            if (seconds != null) {
                                if (scale == null)
                                    scale = new TinyChartML.ScaleSettings();
                                scale.setMajorInc(seconds);
                            }
                        } else if ("minor".equals(key)) {
                            if (seconds != null) {
                                if (scale == null)
                                    scale = new TinyChartML.ScaleSettings();
                                scale.setMinorInc(seconds);
                            }
                        } else if ("majorUnits".equals(key)) {
                            if (scale == null)
                                scale = new TinyChartML.ScaleSettings();
                            scale.setMajorIncDateUnit(val);
                        } else if ("minorUnits".equals(key)) {
                            if (scale == null)
                                scale = new TinyChartML.ScaleSettings();
                            scale.setMinorIncDateUnit(val);
                        }
                    }
                    if (scale != null)
                        tinyChartML.setAxisScale(side, scale);
                }

                String propFormatAxis = BaseTag.indexProperty("format-axis{0}", axInd);
                if (propFormatAxis != null) {
                    String formatAxis = tag.getAttribute(propFormatAxis);
                    StringTokenizer tok = new StringTokenizer(formatAxis, ";"); // key:value pairs
                    while (tok.hasMoreTokens()) {
                        String token = tok.nextToken();
                        int indCol = token.indexOf(':');
                        if ((indCol == -1) || ((token.length() - 1) == indCol)) {
                            Diagnostics.report();
                            continue;
                        }
                        String key = token.substring(0, indCol);
                        String val = token.substring(indCol + 1);
                        if ("font".equals(key))
                            tinyChartML.setAxisFontFace(side, val);
                        else if ("font-color".equals(key))
                            tinyChartML.setAxisFontColor(side, val.substring(2));  // skip 0x
                        else if ("font-size".equals(key))
                            tinyChartML.setAxisFontSize(side, Float.parseFloat(val));
                    }
                }

                String propAxisLabel = BaseTag.indexProperty("label-axis{0}", axInd);
                // The axis title is written only if options did not say title:none.
                if (isAxTitleOn && tag.containsAttribute(propAxisLabel)) {
                    String axTitle = tag.getAttribute(propAxisLabel);
                    tinyChartML.setAxisTitle(side, axTitle);
                }

                String propFormatAxisLabel = BaseTag.indexProperty("format-axis{0}-label", axInd);
                if (propFormatAxisLabel != null) {
                    String formatAxisLabel = tag.getAttribute(propFormatAxisLabel);
                    StringTokenizer tok = new StringTokenizer(formatAxisLabel, ";"); // key:value pairs
                    while (tok.hasMoreTokens()) {
                        String token = tok.nextToken();
                        int indCol = token.indexOf(':');
                        if ((indCol == -1) || ((token.length() - 1) == indCol)) {
                            Diagnostics.report();
                            continue;
                        }
                        String key = token.substring(0, indCol);
                        String val = token.substring(indCol + 1);
                        if ("font".equals(key))
                            tinyChartML.setAxisTitleFontFace(side, val);
                        else if ("font-size".equals(key))
                            tinyChartML.setAxisTitleFontSize(side, Float.parseFloat(val));
                    }
                }
            }
        }

        // Per-graph settings use the graph index, not the series index.
        int numGraphSel = tag.getNumGraphs();
        for (int graphSel = 0; graphSel < numGraphSel; graphSel++) {

            // A fresh settings object for each graph keeps show-flags and the separator from
            // carrying over from the previous graph. It must be filled from data-label-number
            // before data-label-option applies it. Without a "label" option it is never applied at
            // all.
            TinyChartML.DataLabelSettings labelSettings = new TinyChartML.DataLabelSettings();

            String propDataLabelNumber = BaseTag.indexProperty("graph{0}-data-label-number", graphSel);
            if (tag.containsAttribute(propDataLabelNumber)) {
                String dataLabelNumber = tag.getAttribute(propDataLabelNumber);
                StringTokenizer tok = new StringTokenizer(dataLabelNumber, ";");
                while (tok.hasMoreTokens()) {
                    String token = tok.nextToken();
                    int indCol = token.indexOf(':');
                    if ((indCol == -1) || ((token.length() - 1) == indCol)) {
                        Diagnostics.report();
                        continue;
                    }
                    String key = token.substring(0, indCol);
                    String val = token.substring(indCol + 1);
                    if ("text".equals(key)) {
                        // have to unfake the : and ; chars.
                        val = val.replace('~', ';');
                        val = val.replace('^', ':');
                        int numShown = 0;
                        if (StringUtil.containsText(val, "{V}")) {
                            labelSettings.setShowVal(true);
                            numShown++;
                        }
                        if (StringUtil.containsText(val, "{C}")) {
                            labelSettings.setShowCategory(true);
                            numShown++;
                        }
                        if (StringUtil.containsText(val, "{%}")) {
                            labelSettings.setShowPercent(true);
                            numShown++;
                        }
                        if (StringUtil.containsText(val, "{S}")) {
                            labelSettings.setShowSeries(true);
                            numShown++;
                        }
                        // The separator is taken only from between the first '}' and the next '{'.
                        // For example "{V}, {C}" gives ", ". With a single placeholder no
                        // separator is set. With three, any later separator text is ignored.
                        if (numShown > 1) {
                            // format is "{xxx}separator{xxx}separator..."
                            int indRCB1 = val.indexOf('}');
                            int indLCB2 = val.indexOf('{', indRCB1);
                            String sep = val.substring(indRCB1 + 1, indLCB2);
                            labelSettings.setSeparator(sep);
                        }
                    }
                }
            }

            String propDataLabelOption = BaseTag.indexProperty("graph{0}-data-label-option", graphSel);
            if (tag.containsAttribute(propDataLabelOption)) {
                String dataLabelOption = tag.getAttribute(propDataLabelOption);
                StringTokenizer tok = new StringTokenizer(dataLabelOption, ";");
                while (tok.hasMoreTokens()) {
                    String token = tok.nextToken();
                    int indCol = token.indexOf(':');
                    if ((indCol == -1) || ((token.length() - 1) == indCol)) {
                        Diagnostics.report();
                        continue;
                    }
                    String key = token.substring(0, indCol);
                    String val = token.substring(indCol + 1);
                    if ("label".equals(key)) {
                        if ("none".equals(val))
                            tinyChartML.turnOffDataLabels(tag.chartBaseType(graphSel), tag.chartSubtype(graphSel), tag.getAxisSide(graphSel));
                        else {
                            // An unrecognised position falls back to "bestFit" instead of failing.
                            if (labelPositionCodes.containsKey(val))
                                labelSettings.setLabelPos((String) labelPositionCodes.get(val));
                            else
                                labelSettings.setLabelPos("bestFit");
                            String chartBaseType = tag.chartBaseType(graphSel);
                            String axSide = tag.getAxisSide(graphSel);
                            // This matches the mapping in the axis loop: a bar graph's value axis
                            // is "b" or "t", any other graph's is "l" or "r". A side other than
                            // "left" always maps to the second position.
                            if ("bar".equals(chartBaseType))
                                axSide = "left".equals(axSide) ? "b" : "t";
                            else
                                axSide = "left".equals(axSide) ? "l" : "r";

                            tinyChartML.setDataLabels(chartBaseType, tag.chartSubtype(graphSel), axSide, labelSettings);
                        }
                    }
                }
            }

            String propFormatGraph = BaseTag.indexProperty("format-graph{0}", graphSel);
            if (tag.containsAttribute(propFormatGraph)) {
                String formatGraph = tag.getAttribute(propFormatGraph);
                StringTokenizer tok = new StringTokenizer(formatGraph, ";");
                while (tok.hasMoreTokens()) {
                    String token = tok.nextToken();
                    int indCol = token.indexOf(':');
                    if ((indCol == -1) || ((token.length() - 1) == indCol)) {
                        Diagnostics.report();
                        continue;
                    }
                    String key = token.substring(0, indCol);
                    String val = token.substring(indCol + 1);
                    if ("series-overlap".equals(key)) {
                        // Overlap and gap width are silently ignored for graphs that are neither
                        // bar nor column.
                        if (!tag.isBar(graphSel) && !tag.isColumn(graphSel)) // only applies to bar charts
                            continue;
                        String chartBaseType = tag.chartBaseType(graphSel);
                        String axSide = tag.getAxisSide(graphSel);
                        if ("bar".equals(chartBaseType))
                            axSide = "left".equals(axSide) ? "b" : "t";
                        else
                            axSide = "left".equals(axSide) ? "l" : "r";

                        tinyChartML.setBarOverlap(chartBaseType, axSide, val);
                    } else if ("gap-width".equals(key)) {
                        if (!tag.isBar(graphSel) && !tag.isColumn(graphSel))
                            continue;
                        String chartBaseType = tag.chartBaseType(graphSel);
                        String axSide = tag.getAxisSide(graphSel);
                        if ("bar".equals(chartBaseType))
                            axSide = "left".equals(axSide) ? "b" : "t";
                        else
                            axSide = "left".equals(axSide) ? "l" : "r";

                        tinyChartML.setBarGapWidth(chartBaseType, axSide, val);
                    }
                }
            }
        }

        // seri counts across all graphs, so the format-column indices are global. If graph 0 has 3
        // series, format-column3 styles the first series of graph 1.
        int seri = 0;
        for (int gdsi = 0; gdsi < chartData.graphs().length; gdsi++) {
            ChartData gds = chartData.graphs()[gdsi];
            for (Iterator serIt = gds.getSeries(); serIt.hasNext();) {
                ChartSeries chartSeries = (ChartSeries) serIt.next();
                String propFormatSeries = BaseTag.indexProperty("format-column{0}", seri);
                if (tag.containsAttribute(propFormatSeries)) {
                    String formatSeries = tag.getAttribute(propFormatSeries);
                    StringTokenizer tok = new StringTokenizer(formatSeries, ";");
                    while (tok.hasMoreTokens()) {
                        String token = tok.nextToken();
                        int indCol = token.indexOf(':');
                        if ((indCol == -1) || ((token.length() - 1) == indCol)) {
                            Diagnostics.report();
                            continue;
                        }
                        String key = token.substring(0, indCol);
                        String val = token.substring(indCol + 1);
                        if ("line-color".equals(key)) {
                            String lnClr = val.substring(val.indexOf("0x") + 2);   // skip 0x
                            // Both the series object and the XML get the color, so the data and
                            // the rendered chart stay in step. The text after the first "0x" is
                            // used, for example "0xFF0000" gives "FF0000".
                            chartSeries.setLineColor(lnClr);
                            tinyChartML.setSeriesLineColor(seri, lnClr);
                        } else if ("graph-color-start".equals(key)) {
                            String fillClr = val.substring(val.indexOf("0x") + 2);   // skip 0x
                            chartSeries.setFillColor(fillClr);
                            tinyChartML.setSeriesFillColor(seri, fillClr);
                        }
                    }
                }
                seri++;
            }
        }

        // The rebuild happens after every attribute has been applied, so nothing set above is
        // lost.
        sChartSpace = tinyChartML.buildString();

        ChartMLDocument chartml = new ChartMLDocument(); // chart object (the basics)
        chartml.setChartXml("", sChartSpace);
        return chartml;
    }

}
