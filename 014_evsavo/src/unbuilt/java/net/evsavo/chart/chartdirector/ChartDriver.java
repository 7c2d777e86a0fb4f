/*
 * Maps chart-definition plot groups onto ChartDirector chart drivers and holds the helpers they
 * share. A factory picks one subclass per graph type, and each subclass runs prepare, layout and
 * render against a shared base driver. The static helpers turn category values into parsed dates
 * and date-axis scales, convert unit-suffixed time strings to seconds, and build data-label styles
 * and format templates. Marker pictures are written to temporary files that the base driver keeps
 * in its temp-file list. ChartCollection builds drivers through the factory and numbers them by
 * position.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.DataSet;
import ChartDirector.Layer;
import ChartDirector.TextBox;
import ChartDirector.XYChart;

import java.io.File;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import net.evsavo.chart.chartml.ChartAxis;
import net.evsavo.chart.chartml.ChartSpace;
import net.evsavo.document.DocHeader;
import net.evsavo.document.RgbColor;
import net.evsavo.env.Assertions;
import net.evsavo.env.ChartDateHelper;
import net.evsavo.env.Logger;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.drawingml.text.TextProperties;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.FullImage;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.datetime.EvsavoDateTime;

public abstract class ChartDriver
{
	public static Logger log = Logger.getLogger(ChartDriver.class);
	/**
	 * The five type names accepted by isSupportedChartType, and the same five that create
	 * dispatches on.
	 */
	private static final ArrayList chartTypes = new ArrayList();
	protected net.evsavo.chart.chartml.plot.ChartGraph graph;
	/**
	 * Shared rendering context that supplies dpi, temp-file tracking and the date bar width ratio.
	 */
	protected BaseChartDriver baseDriver;  //TODO: un-Protectify
	
	static {
		chartTypes.add("barChart");
		chartTypes.add("lineChart");
		chartTypes.add("areaChart");
		chartTypes.add("scatterChart");
		chartTypes.add("bubbleChart");
	}

	public static boolean isSupportedChartType(String type) {
		return chartTypes.contains(type);
	}

	public static ChartDriver create(net.evsavo.chart.chartml.plot.ChartGraph graph, BaseChartDriver baseDriver)
			throws java.lang.IllegalArgumentException {
		if ("barChart".equals(graph.getType()))
			return new BarChartDriver(graph, baseDriver);
		if ("lineChart".equals(graph.getType()))
			return new LineChartDriver(graph, baseDriver);
		if ("areaChart".equals(graph.getType()))
			return new AreaChartDriver(graph, baseDriver);
		// Scatter and bubble graphs share one driver class.
		if ("scatterChart".equals(graph.getType()) || "bubbleChart".equals(graph.getType()))
			return new ScatterChartDriver(graph, baseDriver);
		throw new java.lang.IllegalArgumentException("Not a supported chart element.");
	}

	protected ChartDriver(net.evsavo.chart.chartml.plot.ChartGraph graph, BaseChartDriver baseDriver) {
		this.graph = graph;
		this.baseDriver = baseDriver;
	}

	public abstract void prepare();

	public abstract void layout();

	public abstract void render() throws TemplateParseException;

	public abstract void setIndex(int index);

	protected void applyMarker(ChartSpace chartml, int orderSeries, DataSet dataset, int markerColor)
			throws TemplateParseException {
		// The marker is looked up for this series with -1 as the second argument, and no markers
		// at all gives null.
		net.evsavo.chart.chartml.plot.MarkerProperties markerProps = graph.getMarkers() == null ? null : graph.getMarkers().getMarker(orderSeries, -1);

		if (markerProps == null || markerProps.getSymbolName() == null)
			return;

		int dpi = this.baseDriver.getRenderSettings().getDpi();

		// A fill colour from the marker overrides the markerColor passed in; otherwise the
		// caller's colour is used.
		RgbColor clrProp = (markerProps.getFill() == null ? null : markerProps.getFill().getColor(chartml.getColorContext().getColorMap()));
		if (clrProp != null)
			markerColor = clrProp.getChartDirectorColor();

		if (!markerProps.getSymbolName().equals("picture")) {
			int symbol = markerProps.getSymbolType();
			if (symbol != -1)
				dataset.setDataSymbol(symbol, ((dpi * markerProps.getSize()) / 72), markerColor, -16777216);
			return;
		}

		try {
			DocHeader.PictData pict = chartml.getPicture(markerProps.getPictureRef());
			ImageInfo info = net.evsavo.env.image.ImageHandler.readBitmapHeader(pict.getBytes(), pict.getImageType());
			// Scales the picture from its own dpi to the render dpi, using 96 when the header
			// reports none or a value of zero or less; a 96-dpi image rendered at 192 dpi is
			// scaled by 2.0.
			FullImage image = net.evsavo.env.image.ImageHandler.transformBitmap(pict.getBytes(), pict.getImageType(), dpi / (float) (info.getDpiX() <= 0 ? 96 : (info.getDpiX())), dpi / (float) (info.getDpiY() <= 0 ? 96 : (info.getDpiY())), 0, 0, 0, 0, false, false, 0);
			File img = File.createTempFile("Marker_", "." + HtmlImage.typeToStr(pict.getImageType()));
			org.apache.commons.io.FileUtils.writeByteArrayToFile(img, image.getData());
			// Registered with the base driver because ChartDirector reads the symbol from this
			// path after this method returns.
			this.baseDriver.tempFiles.add(img);
			String absPath = img.getAbsolutePath();
			dataset.setDataSymbol2(absPath);
		} catch (java.io.IOException e) {
			// Any I/O failure while writing the picture is rethrown as a template error with code
			// 3.
			throw new TemplateParseException("Could not copy chart marker to disk.", e, 3);
		}
	}

	protected static EvsavoDateTime[] buildXValues(ChartDriver driver, XYChart chart, Layer layer, ChartSpace chartml, ArrayList xVals) {
		// Every x value is parsed as a date whether or not the axis is continuous; the continuous
		// flag only decides between a date scale and text labels.
		boolean isContinuous = chartml.getPlotArea().getCategoryAxis().isContinuous();
		EvsavoDateTime[] xValsDateArr = new EvsavoDateTime[xVals.size()];
		for (int i = 0; i < xVals.size(); i++)
			xValsDateArr[i] = (EvsavoDateTime) EvsavoWrapper.unbox(EvsavoDateTime.parse(xVals.get(i)));

		// A single category skips the continuous path and gets a label instead.
		if (isContinuous && xVals.size() != 1) {
			ChartDateHelper.setXData(layer, xValsDateArr);    // TODO: smart date

			// TODO: clean this up to handle all date axis situations
			if (xValsDateArr.length > 1 && driver instanceof BarChartDriver) {
				long[] times = new long[xValsDateArr.length];
				for (int i = 0; i < times.length; i++)
					times[i] = xValsDateArr[i].getDateIgnoreOffset().getTime();
				// Bar width is computed as the smallest gap between consecutive sorted times
				// divided by the full span; times at 0, 10 and 40 days give 10/40 = 0.25.
				Arrays.sort(times);
				long shortest = Long.MAX_VALUE;
				for (int i = 0; i < times.length - 1; i++) {
					long dist = times[i + 1] - times[i];
					if (dist < shortest)
						shortest = dist;
				}

				long range = times[times.length - 1] - times[0];

				// Identical times give a range of 0, which leaves the ratio unset.
				if (range > 0) {
					double percentage = (double) shortest / (double) range;

					driver.baseDriver.setDateBarWidthRatio(percentage);
				}
			}
		} else {
			if (chartml.getPlotArea().getCategoryAxis().hasNumberFormat()) {
				String formatCode = chartml.getPlotArea().getCategoryAxis().getNumberFormat().getFormatCode();
				net.evsavo.format.formatcode.FormatCodeParser formatCodeParser = new net.evsavo.format.formatcode.FormatCodeParser(formatCode);
				String[] dateLabels = new String[xValsDateArr.length];
				for (int i = 0; i < xValsDateArr.length; i++) {
					net.evsavo.format.formatcode.FormatResult formatResult = formatCodeParser.format(xValsDateArr[i].getDateIgnoreOffset());
					String colorPart = "";
					if (formatResult.getColor() != null) {
						// The format's colour is put in front of the text as ChartDirector colour
						// markup.
						colorPart = "<*color= " + formatResult.getColor() + "*>";
					}
					dateLabels[i] = colorPart + formatResult.getText();
				}

				chart.xAxis().setLabels(dateLabels);
			} else {
				ChartDateHelper.setLabels(chart, xValsDateArr);    // TODO: smart date
			}
		}

		return xValsDateArr;
	}

	protected static void setupDateAxis(XYChart chart, ChartAxis indAx, EvsavoDateTime[] dates) {
		// An empty date array gets an empty label set and no scale.
		if (dates.length == 0) {
			chart.xAxis().setLabels(new String[0]);
			return;
		}

		EvsavoDateTime dStart, dEnd;
		if (indAx.hasMin() || indAx.hasMax()) {
			if (indAx.hasMin() && indAx.hasMax()) {
				dStart = EvsavoDateTime.fromExcelDatetime(indAx.getMin().doubleValue(),true);
				dEnd = EvsavoDateTime.fromExcelDatetime(indAx.getMax().doubleValue(),true);
			} else if (indAx.hasMin()) {
				dStart = EvsavoDateTime.fromExcelDatetime(indAx.getMin().doubleValue(),true);
				GregorianCalendar cStart = new GregorianCalendar();
				cStart.setTime(dStart.getDateIgnoreOffset());
				GregorianCalendar cFirst = new GregorianCalendar();
				cFirst.setTime(dates[0].getDateIgnoreOffset());
				long diff = cFirst.getTimeInMillis() - cStart.getTimeInMillis();
				GregorianCalendar cEnd = new GregorianCalendar();
				cEnd.setTime(dates[dates.length - 1].getDateIgnoreOffset());
				cEnd.add(Calendar.SECOND, (int) (diff / 1000));
				dEnd = new EvsavoDateTime(cEnd);
			} else {
				dEnd = EvsavoDateTime.fromExcelDatetime(indAx.getMax().doubleValue(),true);
				GregorianCalendar cEnd = new GregorianCalendar();
				cEnd.setTime(dEnd.getDateIgnoreOffset());
				GregorianCalendar cLast = new GregorianCalendar();
				cLast.setTime(dates[0].getDateIgnoreOffset());
				long diff = cLast.getTimeInMillis() - cEnd.getTimeInMillis();
				GregorianCalendar cStart = new GregorianCalendar();
				cStart.setTime(dates[dates.length - 1].getDateIgnoreOffset());
				cStart.add(Calendar.SECOND, (int) (diff / 1000));
				dStart = new EvsavoDateTime(cStart);
			}
		} else {
			// ChartML doesn't supply, compute automatically
			java.util.Arrays.sort(dates);

			// The end is the earliest date plus the step that OfficeChartUtil gives for
			// dates.length-1 intervals.
			TemporalAmount step = OfficeChartUtil.timeAmountForAxis(indAx, dates.length-1);
			dStart = dates[0];
			dEnd = dates[0].plus(step);
		}

		double majorInc = 0;
		String majorTimeUnit;
		int majorUnit = 1;
		if (indAx.hasMajorUnit()) {
			majorTimeUnit = indAx.getMajorTimeUnit();
			majorUnit = (int) indAx.getMajorUnit().doubleValue();
		} else {
			// ChartML doesn't supply, compute automatically
			majorTimeUnit = chooseTimeUnit(dStart, dEnd, dates.length);
			// The chosen unit is written back to the axis, so later reads of the axis see it.
			indAx.setMajorTimeUnit(majorTimeUnit);
		}

		// A unit name not found in the table leaves the increment at 0.
		for (int i = 0; i < timeUnitNames.length; i++)
			if (timeUnitNames[i].equals(majorTimeUnit)) {
				majorInc = majorUnit * timeUnitSeconds[i];
				break;
			}

		double minorInc = 0;
		// Without a minor unit on the axis, the minor increment defaults to one month, 2592000
		// seconds.
		String minorTimeUnit = "months";
		int minorUnit = 1;
		if (indAx.hasMinorUnit()) {
			minorTimeUnit = indAx.getMinorTimeUnit();
			if (indAx.getMinorUnit() != null)
				minorUnit = (int) indAx.getMinorUnit().doubleValue();
		}

		for (int i = 0; i < timeUnitNames.length; i++)
			if (timeUnitNames[i].equals(minorTimeUnit)) {
				minorInc = minorUnit * timeUnitSeconds[i];
				break;
			}

		ChartDateHelper.setDateScale(chart.xAxis(), dStart, dEnd, majorInc, minorInc);
	}

	private static String[] timeUnitNames = new String[]{"seconds", "minutes", "hours", "days", "months", "years"};
	/**
	 * Seconds per unit, matching timeUnitNames by index; months count as 30 days and years as 360.
	 */
	private static long[] timeUnitSeconds = new long[]{1, 60, 3600, 86400, 2592000, 31104000};
	/**
	 * Divides the span by numTicks and returns the first unit from minutes upward that is larger
	 * than that per-tick span, so "seconds" is never returned. A 10-day span over 5 ticks is
	 * 172800 s per tick, which passes minutes, hours and days and returns "months". numTicks is at
	 * least 1 here because setupDateAxis returns early on an empty array.
	 */
	private static String chooseTimeUnit(EvsavoDateTime start, EvsavoDateTime end, int numTicks) {
		long diffMilli = end.getDateIgnoreOffset().getTime() - start.getDateIgnoreOffset().getTime();
		long diffSeconds = TimeUnit.SECONDS.convert(diffMilli, TimeUnit.MILLISECONDS) / numTicks;
		for (int i = 1; i < timeUnitSeconds.length; i++)
			if (diffSeconds < timeUnitSeconds[i])
				return timeUnitNames[i];
		return "years";
	}

	public static Double parseTimeValue(String num) {
		try {
			long multiplyBy = 1;
			int unitOn;
			// Strips the first unit suffix that matches and multiplies by its size, so "3days"
			// gives 3 × 86400 = 259200.0. With no suffix the multiplier stays 1.
			for (unitOn = 0; unitOn < timeUnitNames.length; unitOn++)
				if (num.endsWith(timeUnitNames[unitOn])) {
					multiplyBy = timeUnitSeconds[unitOn];
					num = num.substring(0, num.length() - timeUnitNames[unitOn].length());
					break;
				}

			if (!net.evsavo.util.number.NumberUtil.isNumber(num))
				return null;
			return Double.parseDouble(num) * multiplyBy;
		} catch (NumberFormatException e) {
			// A parse failure that gets past the isNumber check hits the assertion trap, then also
			// returns null.
			Assertions.trap();
			return null;
		}
	}

	protected static TextBox createDataLabel(net.evsavo.chart.chartml.DataLabelProperties dlblProps,
	               Layer layer, double dpiScaleFactor, boolean isBarOrientation) {

		if (dlblProps != null && dlblProps.isShown()) {
			// Defaults of 10 pt Calibri apply when the label has no text properties, or when those
			// properties give no size or typeface.
			double dlblFontSz = 10.0f;
			String dlblTypeface = "Calibri";
			String sFontSz = null, sTypeface = null;
			if (dlblProps.hasTextProperties()) {
				TextProperties textProps = dlblProps.getTextProperties();
				if (sFontSz == null) {
					sFontSz = textProps.getRunProperties().getFontSize();
					if (sFontSz != null)
						dlblFontSz = OfficeChartUtil.parseFontSize(sFontSz);
				}
				if (sTypeface == null) {
					sTypeface = textProps.getRunProperties().getTypeface().getValue();
					if (sTypeface != null)
						dlblTypeface = sTypeface;
				}
			}

			boolean isOutEndDlbl = false;
			TextBox tbDataLabel;
			if ("ctr".equals(dlblProps.getPosition())) {
				// The font size is multiplied by dpiScaleFactor so labels scale with render
				// resolution; each named position picks its own alignment code.
				tbDataLabel = layer.setDataLabelStyle(dlblTypeface, dlblFontSz * dpiScaleFactor);
				tbDataLabel.setAlignment(5);
			} else if ("inBase".equals(dlblProps.getPosition())) {
				tbDataLabel = layer.setDataLabelStyle(dlblTypeface, dlblFontSz * dpiScaleFactor);
				if (isBarOrientation)
					tbDataLabel.setAlignment(4);
				else
					tbDataLabel.setAlignment(2);
			} else if ("inEnd".equals(dlblProps.getPosition())) {
				tbDataLabel = layer.setDataLabelStyle(dlblTypeface, dlblFontSz * dpiScaleFactor);
			} else if ("l".equals(dlblProps.getPosition())) {
				tbDataLabel = layer.setDataLabelStyle(dlblTypeface, dlblFontSz * dpiScaleFactor);
				tbDataLabel.setAlignment(6);
			} else if ("r".equals(dlblProps.getPosition())) {
				tbDataLabel = layer.setDataLabelStyle(dlblTypeface, dlblFontSz * dpiScaleFactor);
				tbDataLabel.setAlignment(4);
			} else {
				// Any other position, including none, is treated as outside-end. Bar-oriented
				// layers then use the aggregate label style instead of the per-point style.
				isOutEndDlbl = true;
				if (isBarOrientation)
					tbDataLabel = layer.setAggregateLabelStyle(dlblTypeface, dlblFontSz * dpiScaleFactor);
				else
					tbDataLabel = layer.setDataLabelStyle(dlblTypeface, dlblFontSz * dpiScaleFactor);
			}

			// Fields are joined in the fixed order series name, category, value, percent, with the
			// separator placed only between fields that are present; all flags off gives an empty
			// format.
			StringBuffer dlblFormat = new StringBuffer();
			String separator = dlblProps.getSeparator(false);
			boolean valBefore = false;
			if (dlblProps.hasShowSeriesName() && dlblProps.isShowSeriesName()) {
				dlblFormat.append("{dataSetName}");
				valBefore = true;
			}
			if (dlblProps.hasShowCategoryName() && dlblProps.isShowCategoryName()) {
				if (valBefore)
					dlblFormat.append(separator);
				dlblFormat.append("{xLabel}");
				valBefore = true;
			}
			if (dlblProps.hasShowValue() && dlblProps.isShowValue()) {
				if (valBefore)
					dlblFormat.append(separator);
				dlblFormat.append("{value}");
				valBefore = true;
			}

			if (dlblProps.hasShowPercent() && dlblProps.isShowPercent()) {
				if (valBefore)
					dlblFormat.append(separator);
				dlblFormat.append("{percent|0}%");
			}
			// The format goes to the same label kind, aggregate or data, whose style was set
			// above.
			if (isBarOrientation && isOutEndDlbl)
				layer.setAggregateLabelFormat(dlblFormat.toString());
			else
				layer.setDataLabelFormat(dlblFormat.toString());

			return tbDataLabel;
		}

		// A missing or hidden label definition gives null, and no label style is set on the layer.
		return null;
	}

	public static class ChartCollection
	{

		/**
		 * Each entry is a ChartDriver made by the factory, in the order graphs were added.
		 */
		ArrayList charts = new ArrayList();

		public void add(net.evsavo.chart.chartml.plot.ChartGraph graph, BaseChartDriver baseDriver)
		throws java.lang.IllegalArgumentException {
			// An unsupported graph type throws IllegalArgumentException from the factory, and
			// nothing is added.
			charts.add(ChartDriver.create(graph, baseDriver));
		}

		public ChartDriver get(int i) {
			return (ChartDriver)charts.get(i);
		}

		public int size() {
			return charts.size();
		}

		/**
		 * Assign the chart object an index of where in the chart array it is. The first
		 * goes at 0, the second at 1, etc.
		 */
		public void assignIndexes(){
			for (int i = 0; i < charts.size(); i++) {
				((ChartDriver)charts.get(i)).setIndex(i);
			}
		}
	}
}
