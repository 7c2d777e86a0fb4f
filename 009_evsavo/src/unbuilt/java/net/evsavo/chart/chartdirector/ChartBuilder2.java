/*
 * Picks a chart builder subclass for a ChartProps chart-type string and provides static helpers
 * those builders share for ChartDirector XY charts. The helpers set X-axis dates or formatted
 * labels, an X-axis date scale from axis overrides, and data-label style and format. Builders are
 * made through createChart, directly or through ChartList.addChart, which keeps them in insertion
 * order. ChartList.assignIndexes then passes each builder its list position through setIndex.
 * prepareDates can also change the auto-scale margin of the XYChartDriver a builder was created
 * with.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.Chart;
import ChartDirector.Layer;
import ChartDirector.TextBox;
import ChartDirector.XYChart;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import net.evsavo.env.ChartImageRenderer;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.chartml.Axis;
import net.evsavo.format.chartml.ChartML;
import net.evsavo.format.chartml.DataLabelProps;
import net.evsavo.format.chartml.chartprops.ChartProps;
import net.evsavo.format.drawingml.text.TextProperties;
import net.evsavo.format.number.Color2;
import net.evsavo.format.number.NumberFormatter;
import net.evsavo.util.ExcelNumberFormat;

import org.apache.log4j.Logger;

public abstract class ChartBuilder2 {
    public static Logger log = Logger.getLogger(ChartBuilder2.class);

    /**
     * Set once by the constructor; prepareDates reaches context through the builder it is given in
     * order to set the auto-scale margin.
     */
    protected ChartProps chartElement;
    protected XYChartDriver context;

    /**
     * Filled once by the static block below; isSupported matches exact, case-sensitive strings,
     * and these are the same five types createChart dispatches on.
     */
    private static final ArrayList SUPPORTED_TYPES = new ArrayList();

    /**
     * types of charts supported by any renderer
     */
    public static boolean isSupported(String type) {
        return SUPPORTED_TYPES.contains(type);
    }

    // add supported chart types here.
    static {
        SUPPORTED_TYPES.add("barChart");
        SUPPORTED_TYPES.add("lineChart");
        SUPPORTED_TYPES.add("areaChart");
        SUPPORTED_TYPES.add("scatterChart");
        SUPPORTED_TYPES.add("bubbleChart");
    }

    /**
     * Each branch compares the chart type again, and scatter and bubble charts share one builder.
     * Any other value, including a null type, reaches the IllegalArgumentException.
     */
    public static ChartBuilder2 createChart(ChartProps chartElement, XYChartDriver context) throws IllegalArgumentException {
        if ("barChart".equals(chartElement.getChartType())) {
            return new ChartDirectorBarBuilder(chartElement, context);
        }
        if ("lineChart".equals(chartElement.getChartType())) {
            return new LineChartBuilder(chartElement, context);
        }
        if ("areaChart".equals(chartElement.getChartType())) {
            return new AreaChartRenderer(chartElement, context);
        }
        if ("scatterChart".equals(chartElement.getChartType()) || "bubbleChart".equals(chartElement.getChartType())) {
            return new LineChartBuilder2(chartElement, context);
        }
        throw new IllegalArgumentException("Not a supported chart element.");
    }

    protected ChartBuilder2(ChartProps chartElement, XYChartDriver context) {
        this.chartElement = chartElement;
        this.context = context;
    }

    public abstract void setIndex(int index);

    public abstract void build() throws TemplateParseException;

    public abstract void apply();

    public abstract void render();

    /**
     * Every entry in dates must unbox to a Date. The returned array keeps the list order, and
     * later code relies on the first and last entries as the span ends.
     */
    protected static Date[] prepareDates(ChartBuilder2 chart, XYChart c, Layer layer, ChartML template, ArrayList dates) {
        boolean isDateAxis = template.getXYChartProps().getHorzAxBot().isContinuous();

        Date[] dateArray = new Date[dates.size()];
        for (int i = 0; i < dates.size(); i++) {
            dateArray[i] = (Date) EvsavoWrapper.unbox(dates.get(i));
        }

        // A continuous axis with exactly one date is not treated as a date axis, so a single point
        // goes down the label path instead of being set as layer dates.
        boolean forceAsDate = isDateAxis && dates.size() != 1;
        if (!forceAsDate) {
            // With a number format code, each date is formatted into a label. When the formatter
            // gives a hex color, a ChartDirector color markup prefix goes before the text. Without
            // a format code, the raw dates are set on the X axis.
            if (template.getXYChartProps().getHorzAxBot().hasNumFmt()) {
                String exFormat = template.getXYChartProps().getHorzAxBot().getNumFmt().getFormatCode();
                NumberFormatter formatter = new NumberFormatter(exFormat);
                String[] labels = new String[dateArray.length];

                for (int i = 0; i < dateArray.length; ++i) {
                    Date value = dateArray[i];
                    Color2 valueToDisplay = formatter.format3(value);
                    String label = "";
                    if(valueToDisplay.getHexValue() != null){
                        label = "<*color= " + valueToDisplay.getHexValue() + "*>";

                    }
                    labels[i] = label + valueToDisplay.getLabel();
                }

                c.xAxis().setLabels(labels);

            } else
                ChartImageRenderer.setXAxisDates(c, dateArray);
        } else {
            ChartImageRenderer.setLayerDates(layer, dateArray);
            // Bar builders get the smallest gap between neighbouring dates as a fraction of the
            // whole span. For dates at day 0, 1 and 3, the gaps are 1 and 2 days, so min is 1 day,
            // range is 3 days and the margin is 0.333.
            if (dateArray.length > 1 && chart instanceof ChartDirectorBarBuilder) {
                // Starting at Long.MAX_VALUE lets the first gap always replace it.
                double min = Long.MAX_VALUE;
                Date firstDate = dateArray[0];
                for (int i = 0; i < dateArray.length - 1; ++i) {
                    Date d = dateArray[i];
                    long diff = dateArray[i + 1].getTime() - d.getTime();
                    if(diff < min) min = diff;
                }
                double range = dateArray[dateArray.length - 1].getTime() - firstDate.getTime();
                double minPerecent = min / range;
                chart.context.setAutoScaleMargin(minPerecent);
            }
        }
        return dateArray;
    }

    /**
     * Returns without touching the axis unless overrides exist. Otherwise it finds min and max
     * dates plus major and minor tick steps in seconds, then applies them in one call.
     */
    protected static void setDateAxisScale(XYChart c, Axis horzAxis, Date[] dateArray) {
        if (!horzAxis.hasScaleOverrides())
            return;

        Date maxDate, minDate;
        // With no override bound, the first and last data dates are used, which assumes the array
        // is in ascending order.
        if (!horzAxis.hasMinValue() && !horzAxis.hasMaxValue()) {
            minDate = dateArray[0];
            maxDate = dateArray[dateArray.length - 1];
        } else if (horzAxis.hasMinValue() && horzAxis.hasMaxValue()) {
            minDate = ExcelNumberFormat.excelDate(horzAxis.getMinValue());
            maxDate = ExcelNumberFormat.excelDate(horzAxis.getMaxValue());
        } else if (horzAxis.hasMinValue()) {
            minDate = ExcelNumberFormat.excelDate(horzAxis.getMinValue());

            Calendar minSetCal = new GregorianCalendar();
            minSetCal.setTime(minDate);
            Calendar minArrCal = new GregorianCalendar();
            minArrCal.setTime(dateArray[0]);

            long diff = minArrCal.getTimeInMillis() - minSetCal.getTimeInMillis();

            Calendar nextCalendar = new GregorianCalendar();
            nextCalendar.setTime(dateArray[dateArray.length - 1]);
            nextCalendar.add(Calendar.SECOND, (int) (diff / 1000));

            maxDate = nextCalendar.getTime();

        } else {  // maxDate
            maxDate = ExcelNumberFormat.excelDate(horzAxis.getMaxValue());

            Calendar maxSetCal = new GregorianCalendar();
            maxSetCal.setTime(maxDate);
            Calendar minArrCal = new GregorianCalendar();
            minArrCal.setTime(dateArray[0]);

            long diff = minArrCal.getTimeInMillis() - maxSetCal.getTimeInMillis();

            Calendar nextCalendar = new GregorianCalendar();
            nextCalendar.setTime(dateArray[dateArray.length - 1]);
            nextCalendar.add(Calendar.SECOND, (int) (diff / 1000));

            minDate = nextCalendar.getTime();
        }

        // The unit is truncated to an int and converted to seconds, taking months as 30 days and
        // years as 360 days. For example, 2 months gives 2*30*86400 = 5,184,000. An unrecognised
        // time unit leaves 0.
        double majorSec = 0;
        if (horzAxis.hasMajorUnit()) {
            int major = (int) horzAxis.getMajorUnit().doubleValue();
            if ("seconds".equals(horzAxis.getMajorTimeUnit())) {
                majorSec = major;
            } else if ("minutes".equals(horzAxis.getMajorTimeUnit())) {
                majorSec = major * 60;
            } else if ("hours".equals(horzAxis.getMajorTimeUnit())) {
                majorSec = major * 60 * 60;
            } else if ("days".equals(horzAxis.getMajorTimeUnit())) {
                majorSec = major * 60 * 60 * 24;
            } else if ("months".equals(horzAxis.getMajorTimeUnit())) {
                majorSec = major * 30 * 60 * 60 * 24;
            } else if ("years".equals(horzAxis.getMajorTimeUnit())) {
                majorSec = major * 12 * 30 * 60 * 60 * 24;
            }
        }

        // Same conversion as the major unit, applied to the minor unit and its time unit.
        double minorSec = 0;
        if (horzAxis.hasMinorUnit()) {
            int minor = (int) horzAxis.getMinorUnit().doubleValue();
            if ("seconds".equals(horzAxis.getMinorTimeUnit())) {
                minorSec = minor;
            } else if ("minutes".equals(horzAxis.getMinorTimeUnit())) {
                minorSec = minor * 60;
            } else if ("hours".equals(horzAxis.getMinorTimeUnit())) {
                minorSec = minor * 60 * 60;
            } else if ("days".equals(horzAxis.getMinorTimeUnit())) {
                minorSec = minor * 60 * 60 * 24;
            } else if ("months".equals(horzAxis.getMinorTimeUnit())) {
                minorSec = minor * 30 * 60 * 60 * 24;
            } else if ("years".equals(horzAxis.getMinorTimeUnit())) {
                minorSec = minor * 12 * 30 * 60 * 60 * 24;
            }
        }

        ChartImageRenderer.setAxisDateScale(c.xAxis(), minDate, maxDate, majorSec, minorSec);
    }

    /**
     * Returns null, and changes nothing on the layer, when dataLabels is null or shows nothing.
     * Otherwise the label font defaults to Calibri at 10, and that size is always multiplied by
     * multFactor.
     */
    protected static TextBox createDataLabel(DataLabelProps dataLabels, Layer layer, double multFactor, boolean isStacked) {
        TextBox tb = null;
        boolean aggregate = false;
        if (dataLabels != null && dataLabels.isShowSomething()) {
            double fontSize = 10;
            String rFont = "Calibri";
            String xcount = null, allFonts = null;
            TextProperties tp;
            // A font size in the run properties is parsed with TextProps.parseHundredths, and a
            // non-null typeface replaces Calibri.
            if (dataLabels.hasDefTxProps()) {
                tp = dataLabels.getTextProperties();

                if (xcount == null) {
                    String size = tp.getRunProperties().getFontSize();
                    if (size != null)
                        fontSize = TextProps.parseHundredths(size);
                }
                if (allFonts == null) {
                    String fonts = tp.getRunProperties().getTypeface().getValue();
                    if (fonts != null) {
                        rFont = fonts;
                    }
                }
            }
            // Position codes pick the alignment: ctr centres, l aligns right and r aligns left.
            // inBase aligns left on stacked layers and bottom-centre otherwise, and inEnd keeps
            // the default alignment.
            if ("ctr".equals(dataLabels.getDlblPos())) {
                tb = layer.setDataLabelStyle(rFont, fontSize * multFactor);
                tb.setAlignment(Chart.Center);
            } else if ("inBase".equals(dataLabels.getDlblPos())) {
                tb = layer.setDataLabelStyle(rFont, fontSize * multFactor);
                if(isStacked)
                    tb.setAlignment(Chart.Left);
                else
                    tb.setAlignment(Chart.BottomCenter);

            } else if ("inEnd".equals(dataLabels.getDlblPos())) {
                tb = layer.setDataLabelStyle(rFont, fontSize * multFactor);
            }  else if ("l".equals(dataLabels.getDlblPos())) {
                tb = layer.setDataLabelStyle(rFont, fontSize * multFactor);
                tb.setAlignment(Chart.Right);
            } else if ("r".equals(dataLabels.getDlblPos())) {
                tb = layer.setDataLabelStyle(rFont, fontSize * multFactor);
                tb.setAlignment(Chart.Left);
            } else {
                // A missing or unknown position marks the label as aggregate. On a stacked layer
                // this styles the aggregate label instead of the per-point label.
                aggregate = true;
                if (isStacked)
                    tb = layer.setAggregateLabelStyle(rFont, fontSize * multFactor);
                else
                    tb = layer.setDataLabelStyle(rFont, fontSize * multFactor);
            }

            // Placeholders follow a fixed order: series name, category, value, percent, joined by
            // the separator, which defaults to ", ". With series name and value shown and
            // separator "; ", the format is "{dataSetName}; {value}". Percent is rounded to whole
            // numbers.
            StringBuffer formatStr = new StringBuffer();
            String sep = (dataLabels.getSeparator() == null ? ", " : dataLabels.getSeparator());
            boolean first = true;
            if (dataLabels.hasShowSerName() && dataLabels.isShowSerName()) {
                formatStr.append("{dataSetName}");
                first = false;
            }
            if (dataLabels.hasShowCatName() && dataLabels.isShowCatName()) {
                if (!first)
                    formatStr.append(sep);
                formatStr.append("{xLabel}");
                first = false;
            }
            if (dataLabels.hasShowVal() && dataLabels.isShowVal()) {
                if (!first)
                    formatStr.append(sep);
                formatStr.append("{value}");
                first = false;
            }
            if (dataLabels.hasShowPercent() && dataLabels.isShowPercent()) {
                if (!first)
                    formatStr.append(sep);
                formatStr.append("{percent|0}%");
            }

            // Only a stacked layer with an aggregate position gets the aggregate format; every
            // other case sets the per-point data label format.
            if (isStacked && aggregate) {
                layer.setAggregateLabelFormat(formatStr.toString());
            } else
                layer.setDataLabelFormat(formatStr.toString());
        }
        return tb;
    }

    /**
     * Builders stay in insertion order. addChart creates the builder before adding it, so an
     * unsupported type throws and never enters the list.
     */
    public static class ChartList{
        ArrayList charts = new ArrayList();


        public void addChart(ChartProps chartElement, XYChartDriver context) throws IllegalArgumentException{
            ChartBuilder2 build =  createChart(chartElement, context);
            charts.add(build);
        }

        public ChartBuilder2 getChart(int index){
            return (ChartBuilder2) charts.get(index);
        }

        public int getChartCount(){
            return charts.size();
        }

        /**
         * Each builder gets its list position as its index. Builders added after this call get no
         * index until it is called again.
         */
        public void assignIndexes(){
           for(int i = 0; i < charts.size();++i){
               ChartBuilder2 chart = (ChartBuilder2) charts.get(i);
               chart.setIndex(i);
           }
        }
    }
}
