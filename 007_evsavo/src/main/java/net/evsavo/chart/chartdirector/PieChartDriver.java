/*
 * Drives a ChartDirector pie or donut chart from a chart dataset and its ChartML properties.
 * createChart makes the PieChart. prepare gathers slice values and category names from the series,
 * supplies a default title, colours and outlines each sector, sets the start angle and builds the
 * data-label styles and formats. render then sizes the plot area around the title, legend and
 * outside labels. It also applies explosion and donut sizing, recolours the slices against the
 * final plot bounds and places inside labels. render reads sliceValues and seriesProps, which only
 * prepare assigns, so prepare has to run first.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.BaseChart;
import ChartDirector.PieChart;
import ChartDirector.Sector;
import ChartDirector.TextBox;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.DataSeries;
import net.evsavo.chart.ChartSeriesSource;
import net.evsavo.chart.ColumnMeta;
import net.evsavo.chart.GraphDataSet;
import net.evsavo.document.RgbColor;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.chartml.ChartML;
import net.evsavo.format.chartml.ChartStyle;
import net.evsavo.format.chartml.DataLabelProps;
import net.evsavo.format.chartml.LabelLayoutProperties;
import net.evsavo.format.chartml.View3DProperties;
import net.evsavo.format.chartml.chartprops.ChartProps;
import net.evsavo.format.chartml.chartprops.PieChartProps;
import net.evsavo.format.drawingml.color.BaseFill;
import net.evsavo.format.drawingml.shape.OutlineProps;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.format.drawingml.shape.TextRunProperties;
import net.evsavo.format.drawingml.text.RichTextBody;
import net.evsavo.format.drawingml.text.TextProperties;
import net.evsavo.util.IllegalOperationException;
import net.evsavo.util.StringUtil;

import org.apache.log4j.Logger;

public class PieChartDriver extends CDChartDriver {

    public static Logger log2 = Logger.getLogger(PieChartDriver.class);

    private ChartProps chartGraph;
    /**
     * Series-level data label properties taken from the first graph in configureLabels;
     * buildLabelFormat and formatLabel fall back to them when the per-series overrides leave a
     * setting unset.
     */
    private DataLabelProps graphLabelProps;
    private PieChart pieChart;
    /**
     * One value per sector in the order passed to setData; its length is the sector count that the
     * colour, outline and label loops iterate over.
     */
    private double[] sliceValues;
    /**
     * Left only as a new object's defaults until render fills it with the plot area's top-left
     * corner and a square side of twice the outer radius; setSliceColor passes it to fill creation
     * so gradients can be laid out.
     */
    private Rectangle2D.Double plotBounds;
    /**
     * Pie-specific properties of the first graph, read in prepare and used later by render's start
     * of label placement and by hasOutsideLabels.
     */
    private PieChartProps seriesProps;

    public PieChartDriver(ChartRenderer baseDriver) {
        super(baseDriver);
    }

    /**
     * Creates the chart
     */
    @Override
    public BaseChart createChart(int width, int height) {
        // Kept in the inherited chart field; prepare, render and the slice helpers all cast it
        // back to PieChart.
        chart = new PieChart(width, height);
        return chart;
    }

    @Override
    public void prepare() throws TemplateParseException {
        // Cached so the helpers called from prepare and render can use the PieChart API without
        // recasting.
        pieChart = (PieChart) chart;
        ChartDataSet data = baseDriver.getDataSet();
        baseDriver.getDpi();

        applyView3D();

        // True only when the current graph's metadata has exactly three columns; otherwise the
        // point loop below never runs and that series contributes all-zero values and null
        // category names.
        boolean hasAllCoords = false;
        String seriesTitle = null;
        boolean gotSer = false;

        ArrayList allValues = new ArrayList();
        double[] values;
        String[] categories = null;
        GraphDataSet graphDataSet;

        GraphDataSet[] graphDataSetArray = data.graphs();
        for (int gInd = 0; gInd < graphDataSetArray.length; gInd++) {
            graphDataSet = graphDataSetArray[gInd];

            ColumnMeta[] metaData = graphDataSet.getColumnMetaData();
            // Recomputed for each graph, so a later graph can turn point reading on or off
            // independently of earlier ones.
            hasAllCoords = (metaData.length == 3);

            ChartSeriesSource chartSeries;
            for (Iterator serIt = graphDataSet.getSeries(); serIt.hasNext();) {
                chartSeries = (ChartSeriesSource) serIt.next();

                // pie charts can only have one series
                if (gotSer) {
                    // The first series seen fixes the title; any later series, in this graph or
                    // the next, is skipped unless its subtitle equals that title. A matching
                    // series still appends its values to allValues, while categories is replaced
                    // by that series' names.
                    if (seriesTitle == null || !seriesTitle.equals(chartSeries.getSubtitle()))
                        continue;
                }
                seriesTitle = chartSeries.getSubtitle();
                gotSer = true;

                DataSeries[] plotPointArray = chartSeries.getPlotPoints();
                values = new double[plotPointArray.length];
                categories = new String[plotPointArray.length];

                DataSeries plotPoint;
                for (int ptInd = 0; hasAllCoords && ptInd < plotPointArray.length; ptInd++) {
                    plotPoint = plotPointArray[ptInd];
                    try {
                        // Column 0 of each point is taken as the category name and column 1 as the
                        // numeric value.
                        categories[ptInd] = plotPoint.getStringAt(0);
                    } catch (IllegalOperationException ex) {
                        throw new RuntimeException("Unexpected non-string value.", ex);
                    }
                    try {
                        // A point whose value column is null becomes a zero-sized slice instead of
                        // failing.
                        if (plotPoint.getValueAt(1) != null)
                            values[ptInd] = plotPoint.getDoubleAt(1);
                        else
                            values[ptInd] = 0;
                    } catch (IllegalOperationException ex) {
                        throw new RuntimeException("Unexpected non-double value.", ex);
                    }
                }
                // Values are accumulated across every accepted series, so two matching series of 3
                // points each give 6 slices.
                for (int valueIdx = 0; valueIdx < values.length; valueIdx++)
                    allValues.add(new Double(values[valueIdx]));
            }
        }

        // When a title exists but carries no CDML text, a default title built from the chosen
        // series subtitle is converted to CDML and added; with no series subtitle the title stays
        // as it was.
        if (baseDriver.hasTitle()) {
            String chartTitleCdml = baseDriver.getTitle().getCdml();
            if (chartTitleCdml == null) {
                if (seriesTitle != null) {
                    if (chartTitleCdml == null) {
                        RichTextBody title = chartML.createDefaultTitleBody(seriesTitle);
                        String cdml = baseDriver.getTextFormatter().toCdml(title, false);
                        baseDriver.addTitle(cdml);
                    }
                }
            }
        }

        // Only the first chart node is consulted, both here and in hasDataLabels and render.
        ChartProps graph = (ChartProps) chartML.getChartNodes().get(0);  // assumes one graph...
        seriesProps = graph.getPieChartProps();

        sliceValues = new double[allValues.size()];
        for (int valueIdx = 0; valueIdx < allValues.size(); valueIdx++)
            sliceValues[valueIdx] = ((Double) allValues.get(valueIdx)).doubleValue();
        // The sector count comes from sliceValues, so it must be set before the per-sector calls
        // below, which address sectors by index.
        pieChart.setData(sliceValues, categories);

        // Set the colors and outlines after the data, as we need the data to know how many sectors we have
        for (int valueIdx = 0; valueIdx < sliceValues.length; valueIdx++) {
            setSliceColor(graph, valueIdx);
            setSliceOutline(graph, valueIdx);
        }
        pieChart.setStartAngle(seriesProps.getFirstSliceAngle());
        configureLabels(pieChart, baseDriver.getDpiScale(), sliceValues, graph);
    }

    private void applyView3D() {
        // set 3D effect for pie chart; the X rotation is doubled for ChartDirector
        View3DProperties view3d = chartML.getView3DProperties();
        if(view3d.isSet()) {
            // Applied only when the ChartML view has 3D properties set; otherwise the chart stays
            // flat.
            pieChart.set3D(view3d.getDepthPercent(), view3d.getRotationX() * 2);
        }
    }

    /**
     * Picks the colour for one sector: a fill from the point's own shape override when it has one,
     * converted through the helper with plotBounds, otherwise the legend palette colour for that
     * index out of the total slice count.
     */
    private void setSliceColor(ChartProps graph, int index) {
        PieChart pieChart = (PieChart) chart;
        Sector sector = pieChart.getSector(index);
        // Keys are zero-based sector indexes, matching the loop index used by callers.
        HashMap<Integer, ShapeProps> colorFillOverrides = graph.getPieChartProps().getPointShapes();
        Integer key = index;
        int sliceColor;
        if(colorFillOverrides.containsKey(key) && colorFillOverrides.get(key).getFill() != null) {
            BaseFill fill = colorFillOverrides.get(key).getFill();
            // Need the bounds for gradient handling
            sliceColor = (Integer)getHelper().createFill(fill, plotBounds);
        } else {
            sliceColor = createLegend().getFillColor(index, sliceValues.length);
        }
        sector.setColor(sliceColor);
    }

    /**
     * Chooses the outline from the point's own shape override, else from the chart style's data
     * point shape, and returns leaving the sector untouched when neither supplies one.
     */
    private void setSliceOutline(ChartProps graph, int index) {
        PieChart pieChart = (PieChart) chart;
        Sector sector = pieChart.getSector(index);
        HashMap<Integer, ShapeProps> shapePropOverrides = graph.getPieChartProps().getPointShapes();
        Integer key = index;
        OutlineProps outlineProps = null;
        if(shapePropOverrides.containsKey(key) && shapePropOverrides.get(key).getOutlineProps() != null) {
            // outline for this point
            outlineProps = shapePropOverrides.get(key).getOutlineProps();
        } else {
            // default outline
            ChartStyle style = baseDriver.getChartML().getChartStyle();
            // Type has some optional items so we have to check each
            if(style != null && style.dataPointStyle != null && style.dataPointStyle.shapeProps != null) {
                outlineProps = style.dataPointStyle.shapeProps.getOutlineProps();
            }
        }
        if(outlineProps == null) {
            return;
        }
        // The outline width is stored in twips and converted to pixels at the renderer's dpi
        // before use.
        int width = (int) ChartUnits.twipsToPixels(outlineProps.getWidthTwips(), baseDriver.getDpi());
        // White is used when the outline has no fill of its own.
        int color = RgbColor.WHITE.getColor();
        if(outlineProps.getFill() != null) {
            color = (Integer)getHelper().createFill(outlineProps.getFill());
        }
        // TODO: How to specify line types?
        sector.setStyle(0, color, width / 2);
    }

    /**
     * Figure out the labels to use for the pie chart. They have to be in groups -
     * one for each sector.
     */
    private void configureLabels(PieChart pie, double dpiScaleFactor, double[] values, ChartProps graph) {

        // Stored in a field so later per-sector formatting can use it; it may be null when the
        // graph has no label properties.
        graphLabelProps = graph.getDataLabels();  // DataLabelProps for group (series)

        if (hasDataLabels(chartML)) {
            // Per-series label settings; wherever both exist, these take precedence over
            // graphLabelProps.
            DataLabelProps labelOverrides = graph.getPieChartProps().getDataLabels();  // overrides for a series

            // check BESTFIT and set the label layout
            TextBox labelStyleTb = pie.setLabelStyle();
            // Best fit comes from the overrides when present, otherwise from the graph labels; it
            // maps to layout 0 with a transparent label background, and anything else to layout 1.
            if (    (labelOverrides != null && labelOverrides.isLayoutBestfit())
                 || (labelOverrides == null && graphLabelProps.isLayoutBestfit()))
            {
                pie.setLabelLayout(0);
                labelStyleTb.setBackground(ChartDirector.Chart.Transparent); // transparent
            } else
                pie.setLabelLayout(1);

            // Font, we have to determine one label style for all, as well as per Sector
            double labelFontSz = 10.0d;         // pt
            String labelFont = "Calibri";
            // check for text size and text properties
            String sFontSz = null;
            String sTypeface = null;
            // Font size and typeface are resolved field by field: overrides first, then the graph
            // labels, then the 10 pt Calibri defaults. An override size of 12 with no override
            // typeface and a graph typeface therefore gives 12 pt in the graph's typeface.
            if (labelOverrides != null && labelOverrides.hasDefTxProps()) {
                // get all the text properties from the label overrides
                TextProperties ovrdTxProps = labelOverrides.getTextProperties();
                sFontSz = ovrdTxProps.getRunProperties().getFontSize();
                if (sFontSz != null)
                    labelFontSz = ChartUnits.parseFontSize(sFontSz);
                sTypeface = ovrdTxProps.getRunProperties().getTypeface().getValue();
                if (sTypeface != null)
                    labelFont = sTypeface;
            }
            // next retrieve series properties, e.g. label text properties
            if (graphLabelProps != null && graphLabelProps.hasDefTxProps()) {
                // if font size and/or typeface has already been set, leave it,
                // otherwise get it from the label properties
                TextProperties defTxProps = graphLabelProps.getTextProperties();
                if (sFontSz == null) {
                    sFontSz = defTxProps.getRunProperties().getFontSize();
                    if (sFontSz != null)
                        labelFontSz = ChartUnits.parseFontSize(sFontSz);
                }
                if (sTypeface == null) {
                    sTypeface = defTxProps.getRunProperties().getTypeface().getValue();
                    if (sTypeface != null)
                        labelFont = sTypeface;
                }
            }

            // Set the label style for all labels with defaults.
            labelStyleTb = pie.setLabelStyle(labelFont, labelFontSz * dpiScaleFactor);

            // check shape properties and set the shape background and frame
            applyLabelStyle(labelStyleTb, graphLabelProps);
            applyLabelStyle(labelStyleTb, labelOverrides);

            // build format ahead of time
            StringBuffer dlblFormat = buildLabelFormat(labelOverrides, graphLabelProps);

            // determine label style for each value (slice)
            ChartStyle chartStyle = chartML.getChartStyle();
            ChartStyle.StyleDefinition dataLabelStyle = (chartStyle != null) ? chartStyle.dataLabelStyle : null;
            for (int valueIdx = 0; valueIdx < values.length; valueIdx++) {
                // Unless the chart style marks the data label font as no-fill, each sector's label
                // gets its own style, coloured with the same legend palette colour as its slice.
                if (dataLabelStyle == null || !dataLabelStyle.font.isNoFill()) {
                    // individual sector labels use the slice color
                    TextBox tb = pie.getSector(valueIdx).setLabelStyle(labelFont, labelFontSz * dpiScaleFactor);
                    tb.setFontColor(createLegend().getFillColor(valueIdx, values.length));
                }
                // Each sector gets its own copy of the format, with a number format possibly
                // substituted and getDataLabelText() prepended.
                StringBuffer format = formatLabel(graphLabelProps, labelOverrides, dlblFormat,
                        values[valueIdx]);
                format.insert(0, getDataLabelText());
                pie.getSector(valueIdx).setLabelFormat(format.toString());
            }

            // default format if points not set above
            pie.setLabelFormat("{value}");
        } else {
            // The format is only a colour tag with no field, so sectors show no label text.
            pie.setLabelFormat("<*color=000000*>"); // no data labels
        }
    }

    /**
     * Replaces the format with the value rendered as a literal string, but only when the format is
     * exactly {value} and the chosen properties have a number format. The chosen properties are
     * the overrides whenever they exist, so if overrides exist without a number format, the
     * graph's number format is not used and the format is returned unchanged.
     */
    protected StringBuffer formatLabel(DataLabelProps props, DataLabelProps overrides,
                                       StringBuffer labelFormat, double value) {
        DataLabelProps labelProps =  (overrides != null) ? overrides : props;
        // apply formatting to application's value based on labelFormat
        if (    labelProps.hasNumFmt() &&
                labelFormat.toString().equals("{value}") ) {
            // A single number format for all data labels, don't check point-specifics
            ChartML.NumberFormat numFmt = (overrides != null && overrides.hasNumFmt())
                    ? overrides.getNumFmt() : props.getNumFmt();
            String formatCode = numFmt.getFormatCode();
            // With an empty or null format code the {value} placeholder is kept and ChartDirector
            // formats the number itself.
            if (!StringUtil.isNullOrEmpty(formatCode)) {
                net.evsavo.format.number.NumberFormatter formatter = new net.evsavo.format.number.NumberFormatter(formatCode, true);
                net.evsavo.format.number.Color2 formatted = formatter.format(value);
                labelFormat = new StringBuffer(formatted.getLabel());
            }
        }
        return labelFormat;
    }

    /**
     * Sets the shared label box's background from the properties' shape fill and its font colour
     * from their text run fill; null properties or a null box leave the style as it is.
     */
    private void applyLabelStyle(TextBox labelStyleTb, DataLabelProps labelProps) {
        if (labelProps == null || labelStyleTb == null)
            return;

        // check shape properties and set the shape background
        ShapeProps shapeProps = labelProps.getShapeProps();
        if(shapeProps != null && shapeProps.getFill() != null) {
            int backColor = (Integer)getHelper().createFill(shapeProps.getFill());
            labelStyleTb.setBackground(backColor);
        }

        // check for text properties (color) override...
        TextProperties textProperties = labelProps.getTextProperties();
        if (textProperties != null && textProperties.getRunProperties() != null) {
            TextRunProperties runProps = textProperties.getRunProperties();
            BaseFill foreColorFill = runProps.getFill();
            if (foreColorFill != null) {
                int foreColor = (Integer)getHelper().createFill(foreColorFill);
                labelStyleTb.setFontColor(foreColor);
            }
        }
    }

    /**
     * Builds the ChartDirector label template in the fixed order category, value, percent,
     * separated by ", ". For each flag an override that is present decides, even when false,
     * otherwise the graph flag is used. For example, an override showing values plus a graph flag
     * showing category names gives {label}, {value}; nothing enabled gives an empty template.
     */
    private StringBuffer buildLabelFormat(DataLabelProps dlblOverrides, DataLabelProps dlblProps) {
        StringBuffer dlblFormat = new StringBuffer();
        boolean valBefore = false;

        // .showCatName
        if (dlblOverrides != null && dlblOverrides.hasShowCatName()) {
            if (dlblOverrides.isShowCatName()) {
                if (valBefore) dlblFormat.append(", ");
                dlblFormat.append("{label}");
                valBefore = true;
            }
        } else if (dlblProps != null && dlblProps.hasShowCatName() && dlblProps.isShowCatName()) {
            if (valBefore) dlblFormat.append(", ");
            dlblFormat.append("{label}");
            valBefore = true;
        }

        // .showVal
        if (dlblOverrides != null && dlblOverrides.hasShowVal()) {
            if (dlblOverrides.isShowVal()) {
                if (valBefore) dlblFormat.append(", ");
                dlblFormat.append("{value}");
                valBefore = true;
            }
        } else if (dlblProps != null && dlblProps.hasShowVal() && dlblProps.isShowVal()) {
            if (valBefore) dlblFormat.append(", ");
            dlblFormat.append("{value}");
            valBefore = true;
        }

        // .showPercent
        if (dlblOverrides != null && dlblOverrides.hasShowPercent()) {
            if (dlblOverrides.isShowPercent()) {
                if (valBefore) dlblFormat.append(", ");
                // The percent field is formatted with zero decimals; valBefore is not updated
                // because no field follows it.
                dlblFormat.append("{percent|0}%");
            }
        } else if (dlblProps != null && dlblProps.hasShowPercent() && dlblProps.isShowPercent()) {
            if (valBefore) dlblFormat.append(", ");
            dlblFormat.append("{percent|0}%");
        }

        return dlblFormat;
    }

    /**
     * A series delete flag hides labels outright. Otherwise any true value, percent or category
     * flag on the series, then on the graph, shows them. A series flag set to false does not by
     * itself hide labels, because the graph flags are still checked afterwards.
     */
    private static boolean hasDataLabels(ChartML chartml) {
        // Labels are shown if any label flag of the series or the graph is set to true.
        ChartProps graph = (ChartProps) chartml.getChartNodes().get(0);
        DataLabelProps graphDlbls = graph.getDataLabels();  // DataLabelProps for group (series)
        DataLabelProps serDlbls = graph.getPieChartProps().getDataLabels();// overrides for a series
        if (graphDlbls == null && serDlbls == null)
            return false;
        if (serDlbls != null) {
            if (serDlbls.hasDelete() && serDlbls.isDelete())
                return false;
            if (serDlbls.hasShowVal() && serDlbls.isShowVal())
                return true;
            if (serDlbls.hasShowPercent() && serDlbls.isShowPercent())
                return true;
            if (serDlbls.hasShowCatName() && serDlbls.isShowCatName())
                return true;
        }
        if (graphDlbls != null) {
            if (graphDlbls.hasShowVal() && graphDlbls.isShowVal())
                return true;
            if (graphDlbls.hasShowPercent() && graphDlbls.isShowPercent())
                return true;
            if (graphDlbls.hasShowCatName() && graphDlbls.isShowCatName())
                return true;
        }
        return false;
    }

    @Override
    public void render() {
        PieChart pie = (PieChart) chart;
        ChartML chartml = baseDriver.getChartML();
        int dpi = baseDriver.getDpi();

        // Default-layout bounds come from the renderer's pixel size, while the override branch
        // below scales the PieChart's own width and height.
        int chartWidthPx = baseDriver.getWidthPx();
        int chartHeightPx = baseDriver.getHeightPx();

        // How much space we need to leave for labels
        int maxLabelSize = (int) ChartUnits.inchesToPixels(0.20833333333333334, dpi);
        int paMarPx = (int) ChartUnits.inchesToPixels(0.14583333333333334, dpi);

        int paLeftPx;
        int paTopPx;
        int paWidthPx;
        int paHeightPx;

        // Override fractions are multiplied by the chart size: at a chart width of 400, a left of
        // 0.15 places the plot area at 60 px.
        if (chartml.hasPALayoutOverrides()) {
            // layout overrides set the plot area
            // OOXML layout overrides given in decimal ratio, e.g. 0.15 == 15%
            double paLeftXPct = chartml.getPALayoutOverrides().getLeftPercent();
            double paTopYPct = chartml.getPALayoutOverrides().getTopPercent();
            double paWidthPct = chartml.getPALayoutOverrides().getWidthPercent();
            double paHeightPct = chartml.getPALayoutOverrides().getHeightPercent();
            paLeftPx = (int) (pie.getWidth() * paLeftXPct);
            paTopPx = (int) (pie.getHeight() * paTopYPct);
            paWidthPx = (int) (pie.getWidth() * paWidthPct);
            paHeightPx = (int) (pie.getHeight() * paHeightPct);

            // adjust for legend offsets if legend overlay is not set
            if (baseDriver.hasLegend() && !baseDriver.getLegend().isLegendOverlay2()) {
                net.evsavo.chart.ChartLayout.Margins legendPaddingOffsets = computeLegendOffsets();
                // use plot area margin to adjust the working area
                net.evsavo.chart.ChartLayout.Margins plotAreaMargins = new net.evsavo.chart.ChartLayout.Margins(chartWidthPx - paMarPx,
                        paLeftPx, paTopPx, chartHeightPx - paMarPx);
                plotAreaMargins = plotAreaMargins.add(legendPaddingOffsets);
                positionLegend(plotAreaMargins);
            }
        } else {
            // Set up the plot area - leave enough space for the labels and a small margin
            paLeftPx = paMarPx;
            paTopPx = paMarPx;
            int paRightPx = chartWidthPx - paMarPx;
            int paBotPx = chartHeightPx - paMarPx;

            // Title
            if (baseDriver.hasTitle() && !baseDriver.getTitle().isTitleOverlay()) {
                // A title that is not an overlay pushes the pie down by a small gap plus the title
                // box height.
                paTopPx += (int) ChartUnits.inchesToPixels(0.0625, dpi);
                paTopPx += baseDriver.getTitle().getTitleBox().getHeight();
            }

            // Legend
            if (baseDriver.hasLegend()) {
                net.evsavo.chart.ChartLayout.Margins legendPaddingOffsets = computeLegendOffsets();
                // computeLegendOffsets gives positive left and top offsets and negative right and
                // bottom ones, so adding them always moves that edge inward.
                paBotPx += legendPaddingOffsets.bottom;
                paTopPx += legendPaddingOffsets.top;
                paRightPx += legendPaddingOffsets.right;
                paLeftPx += legendPaddingOffsets.left;
                positionLegend(new net.evsavo.chart.ChartLayout.Margins(paRightPx, paLeftPx, paTopPx, paBotPx));
            }

            // Data labels outside the pie need room
            if (hasDataLabels(chartml) && hasOutsideLabels()) {
                paLeftPx += maxLabelSize;
                paTopPx += maxLabelSize;
                paRightPx -= maxLabelSize;
                paBotPx -= maxLabelSize;
            }

            paWidthPx = paRightPx - paLeftPx;
            paHeightPx = paBotPx - paTopPx;
        }   // end plot area, title, legend, and data label processing

        // Center the pie chart inside the margins using the shortest dimension available
        int centerX = paLeftPx + paWidthPx / 2;
        int centerY = paTopPx + paHeightPx / 2;

        // The shorter side decides the radius: a 300 by 200 plot area gives a radius of 100,
        // centred 150 px right of and 100 px below its top-left corner.
        int outerRadius = Math.min(paWidthPx, paHeightPx) / 2;

        // The explode settings must be applied before the pie is sized.
        int explodeRadius = 0;
        double holeScale = 0.5;

        ChartProps graph = (ChartProps) chartml.getChartNodes().get(0);  // assumes one graph
        if (graph.getPieChartProps().getExplosion() > 0) {
            double explosion = graph.getPieChartProps().getExplosion() / 100.0;

            // A percentage explosion e becomes a distance of outerRadius / (1 + 100/e); with a
            // radius of 100 and an explosion of 25 that is 100 / 5 = 20 px.
            explodeRadius = (int) (outerRadius / (1 + (1 / explosion)));
            // The exploded distance is then taken off the pie's radius so the exploded slices
            // still fit inside outerRadius.
            pie.setExplode(-1, explodeRadius);
        }

        // compute the hole scale for the donut size
        holeScale = graph.getPieChartProps().getHoleSize() / 100;

        // size the chart
        int donutHoleRadius = (int) (outerRadius * holeScale);

        PieChartProps.PieChartExtras donutProps = chartml.getDonutChartProps();
        int chartRadius = outerRadius - explodeRadius;
        // Without donut properties a plain pie of radius outer minus explode is drawn. With them,
        // the hole shrinks by the explosion times holeScale: outer 100, explode 20 and holeScale
        // 0.5 give radius 80 and hole 50 - 10 = 40.
        if (donutProps == null)
            pie.setPieSize(centerX, centerY, chartRadius);
        else
            pie.setDonutSize(centerX, centerY, outerRadius - explodeRadius, donutHoleRadius - (int) (explodeRadius * holeScale));

        // bounds for gradient support
        plotBounds = new Rectangle2D.Double();
        plotBounds.x = paLeftPx;   // pixel widths
        plotBounds.y = paTopPx;
        // The bounds start at the plot area's top-left corner rather than the pie's centre, with a
        // square side equal to the pie's full diameter.
        plotBounds.height = plotBounds.width = outerRadius * 2;

        // apply any slice modification at last moment
        for (int i = 0; i < sliceValues.length; i++) {
            setSliceColor(graph, i);
        }

        // Labels are placed here only if they are inside the pie chart.
        if (hasDataLabels(chartml) && !hasOutsideLabels())
            placeLabels(maxLabelSize, chartRadius);
    }

    /**
     * Only a right-positioned legend is moved: it goes to the given right margin plus half the
     * plot margin, keeping its current top. Other positions keep ChartDirector's placement.
     */
    private void positionLegend(net.evsavo.chart.ChartLayout.Margins legendMargins) {
        if ("r".equals(baseDriver.getLegend().getLegendPos2())) {
            // subtract legend padding
            int legendPadding = (int) ChartUnits.inchesToPixels(0.14583333333333334,
                    baseDriver.getDpi()) / 2;
            pieChart.getLegend().setPos(    (int) (legendMargins.right + legendPadding),
                    pieChart.getLegend().getTopY());
        }
    }

    /**
     * Returns how far each plot edge must move for a non-overlaid legend: its width or height plus
     * a small margin, on the one side named by the position. Any code other than l, t or r counts
     * as bottom. An overlaid legend yields the new, unmodified Margins.
     */
    private net.evsavo.chart.ChartLayout.Margins computeLegendOffsets() {
        net.evsavo.chart.ChartLayout.Margins legendPaddingOffsets = new net.evsavo.chart.ChartLayout.Margins();

        if (!baseDriver.getLegend().isLegendOverlay2()) {
            int lgdMarPx = (int) ChartUnits.inchesToPixels(0.07291666666666667, baseDriver.getDpi());
            ChartRenderer.LegendSettings lgd = baseDriver.getLegend();
            if ("l".equals(lgd.getLegendPos2()))
                legendPaddingOffsets.left += (lgdMarPx + pieChart.getLegend().getWidth());
            else if ("t".equals(lgd.getLegendPos2()))
                legendPaddingOffsets.top += (lgdMarPx + pieChart.getLegend().getHeight());
            else if ("r".equals(lgd.getLegendPos2()))
                legendPaddingOffsets.right -= (lgdMarPx + pieChart.getLegend().getWidth());
            else // default to bottom
                legendPaddingOffsets.bottom = -(lgdMarPx + pieChart.getLegend().getHeight());
        }
        return legendPaddingOffsets;
    }


    /**
     * Centre labels are pulled inward by half the chart radius, and inside-end labels by
     * maxLabelSize; best fit, outside end and any other position keep the outside placement.
     */
    private void placeLabels(int maxLabelSize, int chartRadius) {
        LabelLayoutProperties labelLayout = seriesProps.getLabelLayout();    // NOTE: pull these at last moment
        switch (labelLayout.getLabelPosition()) {
            case CTR:   // center
                pieChart.setLabelLayout(1, -chartRadius / 2);
                break;
            case INEND: // inside end
                pieChart.setLabelLayout(1, -maxLabelSize);
                break;

            case BESTFIT:
            case OUTEND:    // outside end
            default:
                // outside end (pie chart default value)
                break;
        }
    }

    /**
     * Missing series properties or a missing label layout count as outside, and so does best fit;
     * only other positions put the labels inside the pie.
     */
    private boolean hasOutsideLabels() {
        if (seriesProps == null || seriesProps.getLabelLayout() == null)
            // default is outside end
            return true;

        LabelLayoutProperties.PositionType type = seriesProps.getLabelLayout().getLabelPosition();
        return (type == LabelLayoutProperties.PositionType.OUTEND ||
                type == LabelLayoutProperties.PositionType.BESTFIT);
    }

}
