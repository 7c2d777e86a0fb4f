/*
 * Builds a ChartDirector pie or donut chart from the builder's data set and the chart template.
 * createChart creates the PieChart, and parseTemplate must run after it because it casts
 * baseChart. parseTemplate reads slice values and labels from the series, colours and outlines
 * each sector, sets the start angle and sets up label styles and formats. finish then uses the
 * values and pie properties that parseTemplate stored to fit the pie between the title, legend and
 * label space, explode it or turn it into a donut, and colour the sectors again with the pie's
 * bounds. In all label decisions, pie-level (slice) data label settings take precedence over
 * chart-level ones.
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
import net.evsavo.chart.DataPoint;
import net.evsavo.chart.Graph;
import net.evsavo.chart.Series;
import net.evsavo.chart.Margins;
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
import net.evsavo.format.drawingml.text.RichTextBody;
import net.evsavo.format.drawingml.text.TextProperties;
import net.evsavo.util.IllegalOperationException;
import net.evsavo.util.StringUtils2;

import org.apache.log4j.Logger;

/**
 * Pie chart driver. Encapsulates details related to pie charts.
 */
public class PieChartDriver extends CDChartDriver {

    public static Logger logger = Logger.getLogger(PieChartDriver.class);

    private ChartProps plotNode;
    /**
     * Chart-level data labels. These determine what is displayed in the
     * pie slices.
     */
    private DataLabelProps chartDataLabels;
    /**
     * The ChartDirector representation of this pie chart.
     */
    private PieChart pieChart;
    /**
     * Slice values in series order, filled by parseTemplate; its length is the sector count used
     * by every later per-sector loop, including those in finish.
     */
    private double[] values;
    /**
     * Square area of the pie, assigned only in finish and passed to the fill factory when a sector
     * has a template fill.
     */
    private Rectangle2D.Double pieBounds;
    /**
     * Pie properties of the first chart node; set by parseTemplate and read by finish and the
     * label position helpers.
     */
    private PieChartProps pieProps;

    /**
     * Constructor.
     *
     * @param b The parent builder.
     */
    public PieChartDriver(ChartBuilder b) {
        super(b);
    }

    /**
     * Creates the pie chart at the given pixel size and stores it as baseChart, which the other
     * methods cast back to PieChart.
     */
    @Override
    public BaseChart createChart(int nWidth, int nHeight) {
        baseChart = new PieChart(nWidth, nHeight);
        return baseChart;
    }

    /**
     * Loads the data and template settings into the chart created by createChart, in this order:
     * 3D view, values and labels, default title, sector colours and outlines, start angle, then
     * labels.
     */
    @Override
    public void parseTemplate() throws TemplateParseException {
        // baseChart must already hold a PieChart from createChart, otherwise this cast fails.
        pieChart = (PieChart) baseChart;
        ChartDataSet dataset = builder.getDataSet();
        builder.getScale();
        apply3DProperties();

        int itemCount = 0;
        String catName = null;

        boolean first = false;      // true if got first item

        // keep adding values into the values[] array until done all items
        ArrayList al = new ArrayList();
        String[] labels = null;
        Graph[] graphs = dataset.graphs();
        for (int g = 0; g < graphs.length; g++) {
            Graph gr = graphs[g];
            // A graph whose column metadata has three columns is read as label text in column 0
            // and a numeric value in column 1.
            boolean hasLabel = (gr.getColumnMetaData().length == 3);


            Iterator sitr = gr.getSeries();
            while (sitr.hasNext()) {
                Series ser = (Series) sitr.next();
                // The first series is always taken, and later series are taken only if their name
                // equals that first series name; each match appends its points to al and replaces
                // labels with its own.
                if (!first || (catName != null && catName.equals(ser.getName()))) {
                    first = true;
                    catName = ser.getName();
                    DataPoint[] points = ser.getPoints();
                    double[] pointValues = new double[points.length];
                    labels = new String[points.length];

                    // For each point the label is read first; any non-string label or non-numeric
                    // value aborts parsing with a RuntimeException.
                    for (int i = 0; hasLabel && i < points.length; i++) {
                        DataPoint pt = points[i];
                        try {
                            labels[i] = pt.getString(0);
                        } catch (IllegalOperationException e) {
                            throw new RuntimeException("Unexpected non-string value.", e);
                        }
                        try {
                            // An empty cell becomes a zero-valued slice, so the number of values
                            // still matches the number of labels.
                            if (pt.getValue(1) != null)
                                pointValues[i] = pt.getDouble(1);
                            else
                                pointValues[i] = 0;
                        } catch (IllegalOperationException e) {
                            throw new RuntimeException("Unexpected non-double value.", e);
                        }
                    }

                    // Values are collected in an untyped list because the total count is only
                    // known after all graphs are read.
                    for (int i = 0; i < pointValues.length; i++)
                        al.add(pointValues[i]);
                }
            }
        }

        // only show the series name as default title if no title text is set
        if (builder.hasTitle()) {
            // A default title built from the series name is used only when a title exists but has
            // no text of its own.
            String sTitleText = builder.getTitle().getText();
            if (sTitleText == null) {
                if (catName != null) {
                    if (sTitleText == null) {
                        RichTextBody txt = chartModel.createDefaultTitleBody(catName);
                        sTitleText = builder.getTextFormatter().toMarkup(txt, false);
                        builder.setTitleText(sTitleText);
                    }
                }
            }
        }

        // Only the first chart node is read; the pie properties come from it.
        ChartProps chartProps = (ChartProps) chartModel.getChartNodes().get(0);
        pieProps = chartProps.getPieChartProps();

        values = new double[al.size()];

        for (int i = 0; i < al.size(); i++)
            values[i] = (Double) al.get(i);

        // Index i of values and labels becomes sector i of the chart, which the colour, outline
        // and label steps rely on.
        pieChart.setData(values, labels);

        // Colour and outline each sector in the order of the values.
        for (int i = 0; i < values.length; i++) {
            setSectorColor(chartProps, i);
            setSectorOutline(chartProps, i);
        }

        // The angle comes from the template's first-slice angle and is passed to ChartDirector
        // unchanged.
        pieChart.setStartAngle(pieProps.getFirstSliceAngle());

        setupLabels(pieChart, builder.getFontScale(), values, chartProps);
    }


    /**
     * Does nothing when the template's 3D view is unset, so the pie stays flat; otherwise the
     * depth percent and twice the X rotation go to set3D.
     */
    private void apply3DProperties() {

        View3DProperties props3D = chartModel.getView3DProperties();
        if (props3D.isSet())
            pieChart.set3D(props3D.getDepthPercent(), props3D.getRotationX() * 2);
    }


    /**
     * A fill given for data point i in the template wins; otherwise the palette colour for i out
     * of values.length is used, so values must be set before this is called.
     */
    private void setSectorColor(ChartProps chartProps, int i) {
        Sector sec = ((PieChart) baseChart).getSector(i);
        HashMap hm = chartProps.getPieChartProps().getDataPointShapes();
        int color;
        // The shape map is keyed by the data point index, which is boxed to an Integer for the
        // lookup.
        if (hm.containsKey(i) && ((ShapeProps) hm.get(i)).getFill() != null) {
            BaseFill fill = ((ShapeProps) hm.get(i)).getFill();
            color = (Integer) getFillFactory().createFill(fill, pieBounds);
        } else
            color = getPalette().getColor(i, values.length);
        sec.setColor(color);
    }

    /**
     * Gives sector i a border from the point's own outline or, failing that, from the chart
     * style's data point outline, and leaves the sector unchanged when neither exists.
     */
    private void setSectorOutline(ChartProps chartProps, int i) {
        Sector sec = ((PieChart) baseChart).getSector(i);
        HashMap hm = chartProps.getPieChartProps().getDataPointShapes();
        OutlineProps outlineProps = null;
        if (hm.containsKey(i) && ((ShapeProps) hm.get(i)).getOutlineProps() != null)
            outlineProps = ((ShapeProps) hm.get(i)).getOutlineProps();
        else {
            ChartStyle chartStyle = builder.getChartML().getChartStyle();
            if (chartStyle != null && chartStyle.dataPointStyle != null && chartStyle.dataPointStyle.shapeProps != null)
                outlineProps = chartStyle.dataPointStyle.shapeProps.getOutlineProps();
        }

        if (outlineProps == null)
            return;

        // The outline width in twips is converted to pixels at the builder's scale and halved when
        // applied; for example 4 pixels gives a border of 2, and 1 pixel gives 0 through integer
        // division.
        int borderWidth = (int) ChartUnits.toPixels(outlineProps.getWidthTwips(), builder.getScale());
        int outlineColor = RgbColor.BLACK.getColor();
        // Black is used unless the outline has its own fill.
        if (outlineProps.getFill() != null)
            outlineColor = (Integer) getFillFactory().createFill(outlineProps.getFill());

        sec.setStyle(0, outlineColor, borderWidth / 2);
    }

    /**
     * Sets the label style and format for each sector.
     *
     * @param chart      the chart object
     * @param scale      the font scale factor
     * @param values     the sector values
     * @param chartProps the chart node
     */
    private void setupLabels(PieChart chart, double scale, double[] values, ChartProps chartProps) {

        chartDataLabels = chartProps.getDataLabels();
        // When no label would show, a fixed label format is set and all style and format work
        // below is skipped.
        if (!hasVisibleLabels(chartModel)) {
            // No visible labels.
            chart.setLabelFormat("<*color=000000*>");
            return;
        }
        // Slice-level labels may be null; the code below then falls back to the chart-level
        // labels.
        DataLabelProps sliceDataLabels = chartProps.getPieChartProps().getDataLabels();

        TextBox sectorTextBox = chart.setLabelStyle();
        // Best fit is taken from the slice labels when present, else from the chart labels; best
        // fit uses layout 0 with a background colour on the label box, anything else the circular
        // layout 1.
        if ((sliceDataLabels != null && sliceDataLabels.isLayoutBestfit()) ||
                (sliceDataLabels == null && chartDataLabels.isLayoutBestfit())) {
            chart.setLabelLayout(0);
            sectorTextBox.setBackground(0xFF000000);
        } else
        // Layout labels around the circle.
        {
            chart.setLabelLayout(1);
        }

        // Defaults used when neither label level gives a font size or typeface; label_color holds
        // the font size string and symbol_color the typeface, as read from the run properties.
        double fontPts = 10.0;
        String face = "Calibri";
        String symbol_color = null;
        String label_color = null;
        // Slice-level size and typeface are read first; the chart-level block below only fills in
        // the ones still missing.
        if (sliceDataLabels != null && sliceDataLabels.hasDefTxProps()) {
            TextProperties textProps = sliceDataLabels.getTextProperties();
            label_color = textProps.getRunProperties().getFontSize();
            if (label_color != null)
                fontPts = ChartUnits.toPoints(label_color);
            symbol_color = textProps.getRunProperties().getTypeface().getValue();
            if (symbol_color != null)
                face = symbol_color;
        }
        if (chartDataLabels != null && chartDataLabels.hasDefTxProps()) {
            TextProperties textProps = chartDataLabels.getTextProperties();
            if (label_color == null) {
                label_color = textProps.getRunProperties().getFontSize();
                if (label_color != null)
                    fontPts = ChartUnits.toPoints(label_color);
            }
            if (symbol_color == null) {
                symbol_color = textProps.getRunProperties().getTypeface().getValue();
                if (symbol_color != null)
                    face = symbol_color;
            }
        }

        // The point size is multiplied by the builder's font scale, so 10 points at scale 1.5
        // gives 15.
        TextBox textBox = chart.setLabelStyle(face, fontPts * scale);
        // Chart-level style is applied first and slice-level second, so slice fills and font
        // colours overwrite the chart-level ones.
        applyTextStyle(textBox, chartDataLabels);
        applyTextStyle(textBox, sliceDataLabels);

        StringBuffer formatString = buildLabelFormat(sliceDataLabels, chartDataLabels);

        ChartStyle chartStyle = chartModel.getChartStyle();
        ChartStyle.StyleDefinition style = chartStyle.dataLabelStyle;

        // For each sector, a label font coloured like the palette colour of that sector is set
        // unless the chart style's data label font has no fill.
        for (int i = 0; i < values.length; i++) {
            if (!style.font.isNoFill()) {
                Sector sector = chart.getSector(i);
                sector.setLabelStyle(face, fontPts * scale).setFontColor(getPalette().getColor(i, values.length));
            }

            // Checks for any point-specific overrides to the data label properties. If present
            // these will override any chart-level properties.
            StringBuffer dataPointFormat = formatLabel(chartDataLabels, sliceDataLabels, formatString, values[i]);
            // Each sector gets its own format string, the builder's label prefix followed by the
            // text from formatLabel.
            dataPointFormat.insert(0, getLabelPrefix());
            chart.getSector(i).setLabelFormat(dataPointFormat.toString());
        }

        // Chart-level label format. The per-point data label formats will override this.
        chart.setLabelFormat("{value}");
    }

    /**
     * Creates the format string for an individual data point
     */
    protected StringBuffer formatLabel(DataLabelProps chartDataLabels, DataLabelProps sliceDataLabels,
                                       StringBuffer formatString, double value) {
        // A number format is applied only when the effective labels carry one and the format
        // string is exactly "{value}", meaning only the value is shown.
        DataLabelProps overrides = (sliceDataLabels != null) ? sliceDataLabels : chartDataLabels;
        if (overrides.hasNumFmt() && formatString.toString().equals("{value}"))    // only applies if numbers shown
        {
            // The slice-level number format replaces the chart-level one when both exist.
            ChartML.NumberFormat numfmt = chartDataLabels != null ? chartDataLabels.getNumFmt() : null;
            if (sliceDataLabels != null && sliceDataLabels.hasNumFmt())
                numfmt = sliceDataLabels.getNumFmt();

            String pattern = numfmt.getFormatCode();
            // With a non-empty pattern, the value is formatted here and the literal text replaces
            // the placeholder, so each sector label becomes fixed text rather than ChartDirector's
            // own value format.
            if (!StringUtils2.isEmpty(pattern)) {
                net.evsavo.format.number.NumberFormatter nf = new net.evsavo.format.number.NumberFormatter(pattern, true);
                net.evsavo.format.number.Color2 colNnf = nf.format(value);
                formatString = new StringBuffer(colNnf.getText());
            }

        }
        return formatString;
    }


    /**
     * Applies a label level's background fill and font colour to the text box; a null level or box
     * leaves it unchanged.
     */
    private void applyTextStyle(TextBox textBox, DataLabelProps labels) {
        if (labels == null || textBox == null)
            return;
        ShapeProps shp = labels.getShapeProps();
        if (shp != null) {
            // Fills are turned into an integer colour by the fill factory before being set as the
            // box background.
            if (shp.getFill() != null) {
                BaseFill fill = shp.getFill();
                int c = (Integer) getFillFactory().createFill(fill);
                textBox.setBackground(c);
            }
        }

        // Set the text properties.
        TextProperties textProps = labels.getTextProperties();
        // The font colour comes from the run properties' fill; with no run properties or fill the
        // current colour stays.
        if (textProps != null) {
            if (textProps.getRunProperties() != null) {
                BaseFill fill = textProps.getRunProperties().getFill();
                if (fill != null)
                    textBox.setFontColor((Integer) getFillFactory().createFill(fill));
            }
        }
    }

    /**
     * Generate the label format used in data labels.
     */
    private StringBuffer buildLabelFormat(DataLabelProps sliceOverrides,
                                          DataLabelProps chartDataLabels) {
        // Joins the shown parts in the order category, value, percent with ", " between them, each
        // part decided by the slice level if it sets that flag, else by the chart level.
        boolean first = true;
        StringBuffer fmt = new StringBuffer();

        if (sliceOverrides != null && sliceOverrides.hasShowCatName()) {
            if (sliceOverrides.isShowCatName()) {
                if (!first)
                    fmt.append(", ");
                first = false;
                fmt.append("{label}");
            }
        } else if (chartDataLabels != null && chartDataLabels.hasShowCatName()) {
            if (chartDataLabels.isShowCatName()) {
                if (!first)
                    fmt.append(", ");
                first = false;
                fmt.append("{label}");
            }
        }


        // For example, category shown, value unset at both levels and percent shown gives
        // "{label}, {percent|0}%"; an empty buffer means nothing is shown.
        if (sliceOverrides != null && sliceOverrides.hasShowVal()) {
            if (sliceOverrides.isShowVal()) {
                if (!first)
                    fmt.append(", ");
                first = false;
                fmt.append("{value}");
            }
        } else if (chartDataLabels != null && chartDataLabels.hasShowVal()) {
            if (chartDataLabels.isShowVal()) {
                if (!first)
                    fmt.append(", ");
                first = false;
                fmt.append("{value}");
            }
        }

        // Percent is always the last part, so it does not need to clear first.
        if (sliceOverrides != null && sliceOverrides.hasShowPercent()) {
            if (sliceOverrides.isShowPercent()) {
                if (!first)
                    fmt.append(", ");
                fmt.append("{percent|0}%");
            }
        } else if (chartDataLabels != null && chartDataLabels.hasShowPercent()) {
            if (chartDataLabels.isShowPercent()) {
                if (!first)
                    fmt.append(", ");
                fmt.append("{percent|0}%");
            }
        }

        return fmt;
    }

    /**
     * Determines if any of the pie chart labels will be visible.
     *
     * @param chartML The chart model to process
     * @return True if the template defines at least one standard label
     *         property that will cause labels to display.
     */
    private static boolean hasVisibleLabels(ChartML chartML) {
        ChartProps parent = (ChartProps) chartML.getChartNodes().get(0);
        DataLabelProps chartLabels = parent.getDataLabels();
        DataLabelProps sliceLabels = parent.getPieChartProps().getDataLabels();

        // With no label settings at either level, no labels show.
        if (chartLabels == null && sliceLabels == null)
            return false;

        // Slice-level label properties override any chart-level properties.
        if (sliceLabels != null) {
            // A slice-level delete hides labels even when the chart level asks for them.
            if (sliceLabels.hasDelete() && sliceLabels.isDelete())
                return false;
            // A false slice-level flag does not hide labels; for example slice showVal false with
            // chart showVal true still returns true from the chart-level checks.
            if (sliceLabels.hasShowVal() && sliceLabels.isShowVal())
                return true;
            if (sliceLabels.hasShowPercent() && sliceLabels.isShowPercent())
                return true;
            if (sliceLabels.hasShowCatName() && sliceLabels.isShowCatName())
                return true;
        }
        // Chart-level labels.
        if (chartLabels != null) {
            if (chartLabels.hasShowVal() && chartLabels.isShowVal())
                return true;
            if (chartLabels.hasShowPercent() && chartLabels.isShowPercent())
                return true;
            if (chartLabels.hasShowCatName() && chartLabels.isShowCatName())
                return true;
        }
        return false;
    }

    /**
     * Lays out the pie, the legend and the labels within the chart.
     */
    @Override
    public void finish() {
        PieChart chart = (PieChart) baseChart;
        ChartML chartML = builder.getChartML();

        int scale = builder.getScale();
        int chartWidth = builder.getWidth();
        int chartHeight = builder.getHeight();

        // Both buffers are converted from fixed lengths to pixels at the builder's scale;
        // legendbuffer is the ring kept free for outside labels.
        int legendbuffer = (int) ChartUnits.toPixels(0.20833333333333334, scale);
        int outerbuffer = (int) ChartUnits.toPixels(0.14583333333333334, scale);

        int chartLeft;
        int chartTop;
        int plotWidth;
        int plotHeight;

        // A manual plot-area layout in the template takes the place of all automatic title, legend
        // and label spacing.
        if (chartML.hasPALayoutOverrides()) {
            // Plot area given as fractions of the chart size.
            double leftPercent = chartML.getPALayoutOverrides().getLeftPercent();
            double topPercent = chartML.getPALayoutOverrides().getTopPercent();
            double widthPercent = chartML.getPALayoutOverrides().getWidthPercent();
            double heightPercent = chartML.getPALayoutOverrides().getHeightPercent();
            // Fractions are multiplied by the chart size and truncated; for example a left
            // fraction of 0.1 on a 500 pixel chart gives 50.
            chartLeft = (int) (chart.getWidth() * leftPercent);
            chartTop = (int) (chart.getHeight() * topPercent);
            plotWidth = (int) (chart.getWidth() * widthPercent);
            plotHeight = (int) (chart.getHeight() * heightPercent);
            // Only a legend that is not overlaid moves; its margins start from the outer buffers
            // and are shifted by the legend offset.
            if (builder.hasLegend() && !builder.getLegend().isOverlay()) {
                Margins offset = computeLegendOffset();
                adjustLegendPosition(new Margins(chartWidth - outerbuffer, chartLeft, chartTop, chartHeight - outerbuffer).add(offset));
            }
        } else {
            // Without overrides, the plot area starts as the chart less outerbuffer on each side
            // and is then shrunk step by step.
            chartLeft = outerbuffer;
            chartTop = outerbuffer;
            int chartRight = chartWidth - outerbuffer;
            int chartBottom = chartHeight - outerbuffer;

            // adjust the chart size for a title if present
            if (builder.hasTitle() && !builder.getTitle().isOverlay()) {
                // A title that is not overlaid pushes the top down by its text box height plus a
                // small gap.
                chartTop = chartTop + (int) ChartUnits.toPixels(0.0625, scale) + builder.getTitle().getTextBox().getHeight();
            }

            if (builder.hasLegend()) {
                // Remove the legend bounds from the chart.
                Margins offset = computeLegendOffset();
                // The offset adds to left and top and is negative for right and bottom, so each
                // addition shrinks the plot area on the legend's side.
                chartBottom = (int) (chartBottom + offset.bottom);
                chartTop = (int) (chartTop + offset.top);
                chartRight = (int) (chartRight + offset.right);
                chartLeft = (int) (chartLeft + offset.left);
                Margins margins = new Margins(chartRight, chartLeft, chartTop, chartBottom);

                adjustLegendPosition(margins);
            }

            // Leave room for labels.
            if (hasVisibleLabels(chartML) && isOutsideLabelPosition()) {
                // TODO: Make this dependent on label font size.
                chartLeft += legendbuffer;
                chartTop += legendbuffer;
                chartRight -= legendbuffer;
                chartBottom -= legendbuffer;
            }

            // Width and height are taken only after all title, legend and label space has been
            // removed.
            plotWidth = chartRight - chartLeft;
            plotHeight = chartBottom - chartTop;
        }

        int centerX = chartLeft + plotWidth / 2;
        int centerY = chartTop + plotHeight / 2;
        // The radius fits the smaller side; for example a 300 by 200 area gives a radius of 100.
        int radius = Math.min(plotWidth, plotHeight) / 2;

        int labelOffset = 0;
        double innerRadius = 0.5; // default hole size as a fraction of the radius

        // Determine if the pie is exploded
        ChartProps parent = (ChartProps) chartML.getChartNodes().get(0);
        // With explosion e percent the pie shrinks by radius / (1 + 100 / e), so the slices move
        // out by that amount and stay inside the area; e = 25 and radius 100 gives an offset of 20
        // and a pie radius of 80.
        if (parent.getPieChartProps().getExplosion() > 0) {
            // shrink the pie so that the exploded slices still fit
            labelOffset = (int) (radius / (1.0 + 1.0 / (parent.getPieChartProps().getExplosion() / 100.0)));
            // Sector index -1 explodes all sectors by the same distance.
            chart.setExplode(-1, labelOffset);
        }
        // The hole size is a percentage of the radius, for example 50 gives 0.5.
        innerRadius = parent.getPieChartProps().getHoleSize() / 100.0;

        int innerRadius1 = (int) (radius * innerRadius);

        PieChartProps.DonutChartProps donutProps = chartML.getDonutChartProps();
        int pieRadius = radius - labelOffset;
        if (donutProps == null) {
            chart.setPieSize(centerX, centerY, pieRadius);
        } else {
            // The inner radius shrinks in proportion to the pie; hole 50, radius 100 and offset 20
            // give an inner radius of 50 - 10 = 40, half of the outer 80.
            chart.setDonutSize(centerX, centerY, radius - labelOffset, innerRadius1 - (int) (labelOffset * innerRadius));
        }

        // pieBounds is a square of twice the radius placed at the plot area's top-left corner.
        pieBounds = new Rectangle2D.Double();
        pieBounds.x = chartLeft;
        pieBounds.y = chartTop;
        pieBounds.height = pieBounds.width = radius * 2;
        // Sector colours are set again so that fills created by setSectorColor get pieBounds now
        // that it is known.
        for (int i = 0; i < values.length; i++)
            setSectorColor(parent, i);

        // Labels that are not placed outside are moved into the pie only after the pie radius is
        // final.
        if (hasVisibleLabels(chartML) && !isOutsideLabelPosition()) {
            applyLabelPosition(legendbuffer, pieRadius);
        }
    }

    /**
     * Only a right-aligned legend moves: it is placed half an outer buffer to the right of the
     * margins' right edge and keeps its current top.
     */
    private void adjustLegendPosition(Margins margins) {
        String sLegAlign = builder.getLegend().getPosition();
        if ("r".equals(sLegAlign)) {
            int lcWeird = (int) ChartUnits.toPixels(0.14583333333333334, builder.getScale()) / 2;
            pieChart.getLegend().setPos((int) (margins.right + lcWeird), pieChart.getLegend().getTopY());
        }
    }

    /**
     * Computes the offsets that make room for the legend at its position.
     */
    private Margins computeLegendOffset() {
        Margins offset = new Margins();

        // An overlaid legend takes no space, so all offsets stay zero.
        if (!builder.getLegend().isOverlay()) {
            int buffer = (int) ChartUnits.toPixels(0.07291666666666667, builder.getScale());

            ChartBuilder.LegendState legendState = builder.getLegend();
            String sLegAlign = legendState.getPosition();

            // Any position other than "l", "t" or "r", null included, is handled as a bottom
            // legend; each offset is the legend's size plus a small buffer.
            if ("l".equals(sLegAlign)) {
                offset.left += buffer + pieChart.getLegend().getWidth();
            } else if ("t".equals(sLegAlign)) {
                offset.top += buffer + pieChart.getLegend().getHeight();
            } else if ("r".equals(sLegAlign)) {
                offset.right -= buffer + pieChart.getLegend().getWidth();
            } else {
                offset.bottom = -(buffer + pieChart.getLegend().getHeight());
            }
        }
        return offset;
    }

    /**
     * Moves labels inward for the centre and inside-end positions; for any other position the
     * layout set in setupLabels stays.
     */
    private void applyLabelPosition(int
                                            outerbuffer, int radius) {
        LabelLayoutProperties labelLayout = pieProps.getLabelLayout();
        LabelLayoutProperties.PositionType position = labelLayout.getLabelPosition();
        // Negative offsets put labels inside the slices: half the pie radius for the centre, or
        // the given buffer for the inside end.
        switch (position) {
            case CTR:
                // Place the labels in the middle of the pie
                pieChart.setLabelLayout(1, -radius / 2);
                break;

            case INEND:
                // Place the labels inside the pie.
                pieChart.setLabelLayout(1, -outerbuffer);
                break;
        }
    }

    /**
     * Returns true when labels sit outside the pie, which finish answers by keeping a label ring
     * free; missing pie or layout properties also count as outside.
     */
    private boolean isOutsideLabelPosition() {
        if (pieProps == null || pieProps.getLabelLayout() == null)
            return true;
        LabelLayoutProperties.PositionType position = pieProps.getLabelLayout().getLabelPosition();
        return position == LabelLayoutProperties.PositionType.OUTEND ||
                position == LabelLayoutProperties.PositionType.BESTFIT;
    }

}
