/*
 * Builds fixed sample chart data for a chart type string, so a chart can be drawn without a real
 * data source. Static plot points are grouped into static series arrays and paired with column
 * metadata arrays. The constructors pick one set per chart command through createDefaultGraph or
 * createGraph and keep the resulting GraphDataSet objects in graphList. Stock charts are the
 * exception: their points are built on each call, with one value column per letter of the subtype
 * and dates counting forward from the current day. graphs and getAllSeriesData read the list
 * afterwards, and every GraphDataSet built here is handed the same static series arrays.
 */
package net.evsavo.chart.datasource.array;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import net.evsavo.chart.IChartSeries;
import net.evsavo.format.IChartPart;
import net.evsavo.chart.datasource.ChartDataSetBase;
import net.evsavo.chart.ColumnMeta;
import net.evsavo.chart.datasource.IChartPlotPoint;
import net.evsavo.chart.datasource.IGraphDataSet;
import net.evsavo.document.DocHeader;
import net.evsavo.tags.ChartTag;
import net.evsavo.util.TextUtils;
import net.evsavo.util.datetime.DateTimeValue;

/**
 * Sample data for the chart tag. The exact data is based on the chart type.
 */
public class SampleDataSource extends ChartDataSetBase
  {
  /**
   * Category points: each array holds an X category label and then an integer Y value, and the
   * field name gives the category number and the value.
   */
  private static IChartPlotPoint cat1Val74 = new ArrayPlotPoint(new Object[] { "category 1", 74 });
  private static IChartPlotPoint cat2Val44 = new ArrayPlotPoint(new Object[] { "category 2", 44 });
  private static IChartPlotPoint cat1Val42 = new ArrayPlotPoint(new Object[] { "category 1", 42 });
  private static IChartPlotPoint cat2Val74 = new ArrayPlotPoint(new Object[] { "category 2", 74 });
  private static IChartPlotPoint cat1Val34 = new ArrayPlotPoint(new Object[] { "category 1", 34 });
  private static IChartPlotPoint cat2Val32 = new ArrayPlotPoint(new Object[] { "category 2", 32 });
  private static IChartPlotPoint cat1Val75 = new ArrayPlotPoint(new Object[] { "category 1", 75 });
  private static IChartPlotPoint cat2Val45 = new ArrayPlotPoint(new Object[] { "category 2", 45 });
  private static IChartPlotPoint cat1Val43 = new ArrayPlotPoint(new Object[] { "category 1", 43 });
  private static IChartPlotPoint cat2Val75 = new ArrayPlotPoint(new Object[] { "category 2", 75 });
  private static IChartPlotPoint cat1Val35 = new ArrayPlotPoint(new Object[] { "category 1", 35 });
  private static IChartPlotPoint cat2Val33 = new ArrayPlotPoint(new Object[] { "category 2", 33 });

  /**
   * Date points reuse the category values above, with the label replaced by a DateTimeValue on one
   * of two consecutive days, so the date set has the same shape as the category set.
   */
  private static IChartPlotPoint date1Val74 = new ArrayPlotPoint(new Object[] { new DateTimeValue(1970, 1, 1), 74 });
  private static IChartPlotPoint date2Val44 = new ArrayPlotPoint(new Object[] { new DateTimeValue(1970, 1, 2), 44 });
  private static IChartPlotPoint date1Val42 = new ArrayPlotPoint(new Object[] { new DateTimeValue(1970, 1, 1), 42 });
  private static IChartPlotPoint date2Val74 = new ArrayPlotPoint(new Object[] { new DateTimeValue(1970, 1, 2), 74 });
  private static IChartPlotPoint date1Val34 = new ArrayPlotPoint(new Object[] { new DateTimeValue(1970, 1, 1), 34 });
  private static IChartPlotPoint date2Val32 = new ArrayPlotPoint(new Object[] { new DateTimeValue(1970, 1, 2), 32 });
  private static IChartPlotPoint date1Val75 = new ArrayPlotPoint(new Object[] { new DateTimeValue(1970, 1, 1), 75 });
  private static IChartPlotPoint date2Val45 = new ArrayPlotPoint(new Object[] { new DateTimeValue(1970, 1, 2), 45 });
  private static IChartPlotPoint date1Val43 = new ArrayPlotPoint(new Object[] { new DateTimeValue(1970, 1, 1), 43 });
  private static IChartPlotPoint date2Val75 = new ArrayPlotPoint(new Object[] { new DateTimeValue(1970, 1, 2), 75 });
  private static IChartPlotPoint date1Val35 = new ArrayPlotPoint(new Object[] { new DateTimeValue(1970, 1, 1), 35 });
  private static IChartPlotPoint date2Val33 = new ArrayPlotPoint(new Object[] { new DateTimeValue(1970, 1, 2), 33 });

  /**
   * Numeric points hold an integer X and a double Y; numSeries1 takes the first four and
   * numSeries2 the next four.
   */
  private static IChartPlotPoint num1Val40 = new ArrayPlotPoint(new Object[] { 1, 40.0 });
  private static IChartPlotPoint num2Val26 = new ArrayPlotPoint(new Object[] { 2, 26.0 });
  private static IChartPlotPoint num3Val34 = new ArrayPlotPoint(new Object[] { 3, 34.0 });
  private static IChartPlotPoint num4Val42 = new ArrayPlotPoint(new Object[] { 4, 42.0 });
  private static IChartPlotPoint num1Val25 = new ArrayPlotPoint(new Object[] { 1, 25.0 });
  private static IChartPlotPoint num2Val41 = new ArrayPlotPoint(new Object[] { 2, 41.0 });
  private static IChartPlotPoint num3Val20 = new ArrayPlotPoint(new Object[] { 3, 20.0 });
  private static IChartPlotPoint num4Val28 = new ArrayPlotPoint(new Object[] { 4, 28.0 });

  /**
   * Pie slices for one series of four categories; the values sum to 100 (60 + 23 + 10 + 7).
   */
  private static IChartPlotPoint cat1Sales60 = new ArrayPlotPoint(new Object[] { "category 1", 60 });
  private static IChartPlotPoint cat2Sales23 = new ArrayPlotPoint(new Object[] { "category 2", 23 });
  private static IChartPlotPoint cat3Sales10 = new ArrayPlotPoint(new Object[] { "category 3", 10 });
  private static IChartPlotPoint cat4Sales7 = new ArrayPlotPoint(new Object[] { "category 4", 7 });

  /**
   * Bubble points carry X, Y and a third value that matches the Z column in bubbleMetas; the
   * series lists them in the order 1, 4, 2, 3, not sorted by X.
   */
  private static IChartPlotPoint bubble1Point = new ArrayPlotPoint(new Object[] { 1, 14.0, 13.1 });
  private static IChartPlotPoint bubble4Point = new ArrayPlotPoint(new Object[] { 4, 40.0, 4.9 });
  private static IChartPlotPoint bubble2Point = new ArrayPlotPoint(new Object[] { 2, 25.5, 9.5 });
  private static IChartPlotPoint bubble3Point = new ArrayPlotPoint(new Object[] { 3, 32.1, 8.9 });

  /**
   * Each series is built with a null first argument, a display name and a zero-based index; the
   * stock series below passes the subtype in that first place instead.
   */
  private static IChartSeries catSeries1 = new PlotSeries(null, "Series 1", 0, new IChartPlotPoint[]
    { cat1Val74, cat2Val44 });
  private static IChartSeries catSeries2 = new PlotSeries(null, "Series 2", 1, new IChartPlotPoint[]
    { cat1Val42, cat2Val74 });
  private static IChartSeries catSeries3 = new PlotSeries(null, "Series 3", 2, new IChartPlotPoint[]
    { cat1Val34, cat2Val32 });
  private static IChartSeries catSeries4 = new PlotSeries(null, "Series 4", 3, new IChartPlotPoint[]
    { cat1Val75, cat2Val45 });
  private static IChartSeries catSeries5 = new PlotSeries(null, "Series 5", 4, new IChartPlotPoint[]
    { cat1Val43, cat2Val75 });
  private static IChartSeries catSeries6 = new PlotSeries(null, "Series 6", 5, new IChartPlotPoint[]
    { cat1Val35, cat2Val33 });

  private static IChartSeries numSeries1 = new PlotSeries(null, "Series 1", 0, new IChartPlotPoint[]
    { num1Val40, num2Val26, num3Val34, num4Val42 });
  private static IChartSeries numSeries2 = new PlotSeries(null, "Series 2", 1, new IChartPlotPoint[]
    { num1Val25, num2Val41, num3Val20, num4Val28 });

  private static IChartSeries pieSeries1 = new PlotSeries(null, "Series 1", 0, new IChartPlotPoint[]
    { cat1Sales60, cat2Sales23, cat3Sales10, cat4Sales7 });

  private static IChartSeries bubbleSeries1 = new PlotSeries(null, "Series 1", 0, new IChartPlotPoint[]
    { bubble1Point, bubble4Point, bubble2Point, bubble3Point });

  private static IChartSeries dateSeries1 = new PlotSeries(null, "Series 1", 0, new IChartPlotPoint[]
    { date1Val74, date2Val44 });
  private static IChartSeries dateSeries2 = new PlotSeries(null, "Series 2", 1, new IChartPlotPoint[]
    { date1Val42, date2Val74 });
  private static IChartSeries dateSeries3 = new PlotSeries(null, "Series 3", 2, new IChartPlotPoint[]
    { date1Val34, date2Val32 });
  private static IChartSeries dateSeries4 = new PlotSeries(null, "Series 4", 3, new IChartPlotPoint[]
    { date1Val75, date2Val45 });
  private static IChartSeries dateSeries5 = new PlotSeries(null, "Series 5", 4, new IChartPlotPoint[]
    { date1Val43, date2Val75 });
  private static IChartSeries dateSeries6 = new PlotSeries(null, "Series 6", 5, new IChartPlotPoint[]
    { date1Val35, date2Val33 });

  /**
   * Six category series, six date series, two numeric series, one pie series and one bubble
   * series; the graph factories pair each list with the metadata array of the same kind.
   */
  private static IChartSeries[] categorySeriesList = new IChartSeries[] { catSeries1, catSeries2, catSeries3,
      catSeries4, catSeries5, catSeries6 };
  private static IChartSeries[] dateSeriesList = new IChartSeries[] { dateSeries1, dateSeries2, dateSeries3,
      dateSeries4, dateSeries5, dateSeries6 };
  private static IChartSeries[] numberSeriesList = new IChartSeries[] { numSeries1, numSeries2 };

  private static IChartSeries[] pieSeriesList = new IChartSeries[] { pieSeries1 };
  private static IChartSeries[] bubbleSeriesList = new IChartSeries[] { bubbleSeries1 };

  // column type codes: 1 = number, 2 = text, 3 = date/time
  private static ColumnMeta[] categoryMetas = new ColumnMeta[] { new ColumnMeta(2, "series"),
      new ColumnMeta(2, "X"), new ColumnMeta(1, "Y") };
  /**
   * Each metadata array starts with a text column for the series and then has one column per value
   * in the point arrays; here X and Y are both numeric, to match the integer and double values in
   * the numeric points.
   */
  private static ColumnMeta[] numberMetas = new ColumnMeta[] { new ColumnMeta(2, "series"),
      new ColumnMeta(1, "X"), new ColumnMeta(1, "Y") };
  private static ColumnMeta[] pieMetas = new ColumnMeta[] { new ColumnMeta(2, "series"),
      new ColumnMeta(2, "Item"), new ColumnMeta(1, "Value") };
  private static ColumnMeta[] bubbleMetas = new ColumnMeta[] { new ColumnMeta(2, "series"),
      new ColumnMeta(1, "X"), new ColumnMeta(1, "Y"),
      new ColumnMeta(1, "Z") };
  /**
   * X uses type 3 because the date points hold DateTimeValue objects in that position.
   */
  private static ColumnMeta[] dateMetas = new ColumnMeta[] { new ColumnMeta(2, "series"),
      new ColumnMeta(3, "X"), new ColumnMeta(1, "Y") };

  /**
   * Stock values for five days, indexed by day. On each day the high is at least the open and the
   * close, and the low is at most both. Each close equals the next day's open: day 0 opens at 36
   * and closes at 21, and day 1 opens at 21.
   */
  private static int[] openValues = new int[] { 36, 21, 29, 37, 27 };
  private static int[] closeValues = new int[] { 21, 29, 37, 27, 33 };
  private static int[] highValues = new int[] { 40, 42, 42, 42, 42 };
  private static int[] lowValues = new int[] { 12, 12, 13, 12, 21 };
  /**
   * Volumes stay integers, while the stock loop casts the price values to double.
   */
  private static int[] volumeValues = new int[] { 33000, 34000, 42000, 38000, 42000 };

  /**
   * Holds one GraphDataSet per chart command, in the order the constructor received them; graphs,
   * getAllSeriesData and close all read this list.
   */
  private List<IGraphDataSet> graphList = new ArrayList<IGraphDataSet>();

  /**
   * create the sample data source for the template listed.
   *
   * @param command fancy chart type string.
   */
  public SampleDataSource(String command)
    {
    // The single-command form always uses the chart's default sample set.
    graphList.add(createDefaultGraph(command));
    }

  /**
   * create the sample data source for the template listed.
   *
   * @param command fancy chart type string.
   * @param dataType force data type to one of: number, category, or date. If null it uses the default for that chart.
   */
  public SampleDataSource(String command, String dataType)
    {
    // A null or empty dataType falls back to the default set. Any other value goes to createGraph,
    // which picks the date, number or category set from it.
    if (TextUtils.isNullOrEmpty(dataType))
      graphList.add(createDefaultGraph(command));
    else
      graphList.add(createGraph(command, dataType));
    }

  /**
   * create the sample data source for the template listed.
   *
   * @param cmds array of fancy chart type strings to create.
   */
  public SampleDataSource(String[] cmds)
    {
    // Adds one graph per command, in array order; an empty array leaves graphList empty.
    for (int ind = 0; ind < cmds.length; ind++)
      graphList.add(createDefaultGraph(cmds[ind]));
    }

  /**
   * create the sample graph for the chart type listed.
   *
   * @param command  fancy chart type string.
   * @param dataType force data type to one of: number, category, or date.
   */
  private static GraphDataSet createGraph(String command, String dataType)
    {
    GraphDataSet graph;

    // ChartTag.effectiveType returns the base type at index 0 and the subtype at index 1; stock
    // charts read the subtype below as a list of value letters.
    String[] effectiveType = ChartTag.effectiveType(command);
    String baseType = effectiveType[0];
    String subtype = effectiveType[1];

    // For line, area, xy and radar charts, dataType selects date or number data, and any other
    // value gets category data. The comparison is case-sensitive, so "Date" gets category data.
    if (baseType.equals("line") || baseType.equals("area") || baseType.equals("xy") || baseType.equals("radar"))
      {
      if (dataType.equals("date"))
        graph = new GraphDataSet(baseType, subtype, dateSeriesList, dateMetas);
      else if (dataType.equals("number"))
        graph = new GraphDataSet(baseType, subtype, numberSeriesList, numberMetas);
      else
        graph = new GraphDataSet(baseType, subtype, categorySeriesList, categoryMetas);
      }
    else if (baseType.equals("bubble") || baseType.equals("surface"))
      graph = new GraphDataSet(baseType, subtype, bubbleSeriesList, bubbleMetas);
    else if (baseType.equals("pie") || baseType.equals("doughnut"))
      graph = new GraphDataSet(baseType, subtype, pieSeriesList, pieMetas);
    else if (baseType.equals("stock"))
      {
      // Stock points are rebuilt on every call: five days, each an array holding a date followed
      // by one value per subtype letter.
      IChartPlotPoint[] plotPoints = new IChartPlotPoint[5];
      // The calendar starts at the current time, and each point's date is one day later than the
      // one before.
      Calendar cal = new GregorianCalendar();
      for (int ind = 0;ind < 5;ind++)
        {
        // For example, subtype "ohlc" gives five slots. For day 0 they hold the date, then 36.0,
        // 40.0, 12.0 and 21.0 for open, high, low and close.
        Object[] nums = new Object[subtype.length() + 1];
        nums[0] = cal.getTime();
        // getTime returns a new Date, so advancing the calendar afterwards leaves the date already
        // stored unchanged.
        cal.add(Calendar.DAY_OF_MONTH, 1);

        // A letter other than o, c, h, l or v leaves its slot null.
        for (int cmd = 0;cmd < nums.length - 1;cmd++)
          if (subtype.charAt(cmd) == 'o')
            nums[cmd + 1] = (double)openValues[ind];
          else if (subtype.charAt(cmd) == 'c')
            nums[cmd + 1] = (double)closeValues[ind];
          else if (subtype.charAt(cmd) == 'h')
            nums[cmd + 1] = (double)highValues[ind];
          else if (subtype.charAt(cmd) == 'l')
            nums[cmd + 1] = (double)lowValues[ind];
          else if (subtype.charAt(cmd) == 'v')
            nums[cmd + 1] = volumeValues[ind];

        plotPoints[ind] = new ArrayPlotPoint(nums);
        }

      // All five days go into one series named "all", with the subtype passed as its first
      // argument.
      IChartSeries[] seriesList = new IChartSeries[1];
      seriesList[0] = new PlotSeries(subtype, "all", 0, plotPoints);

      // The column metadata mirrors the point layout: a date column named "day", then one numeric
      // column named after each subtype letter. For example, "ohlc" gives day, o, h, l and c.
      ColumnMeta[] metas = new ColumnMeta[subtype.length() + 1];
      metas[0] = new ColumnMeta(3, "day");
      for (int ind = 1;ind < metas.length;ind++)
        metas[ind] = new ColumnMeta(1, "" + subtype.charAt(ind - 1));

      graph = new GraphDataSet(baseType, subtype, seriesList, metas);
      }
    else if (dataType.equals("date"))
      graph = new GraphDataSet(baseType, subtype, dateSeriesList, dateMetas);
    else if (dataType.equals("number"))
      graph = new GraphDataSet(baseType, subtype, numberSeriesList, numberMetas);
    else
      graph = new GraphDataSet(baseType, subtype, categorySeriesList, categoryMetas);

    return graph;
    }

  /**
   * create the sample graph for the chart type listed, using the default data for that chart.
   *
   * @param command fancy chart type string.
   */
  private static GraphDataSet createDefaultGraph(String command)
    {
    // Differs from createGraph only in its fallbacks: line, area, xy and radar charts always get
    // numeric data, and unlisted types always get category data.
    GraphDataSet graph;

    String[] effectiveType = ChartTag.effectiveType(command);
    String baseType = effectiveType[0];
    String subtype = effectiveType[1];

    if (baseType.equals("line") || baseType.equals("area") || baseType.equals("xy") || baseType.equals("radar"))
      graph = new GraphDataSet(baseType, subtype, numberSeriesList, numberMetas);
    else if (baseType.equals("bubble") || baseType.equals("surface"))
      graph = new GraphDataSet(baseType, subtype, bubbleSeriesList, bubbleMetas);
    else if (baseType.equals("pie") || baseType.equals("doughnut"))
      graph = new GraphDataSet(baseType, subtype, pieSeriesList, pieMetas);
    else if (baseType.equals("stock"))
      {
      // Same stock construction as in createGraph; a change to either copy has to be repeated in
      // the other to keep the two paths alike.
      IChartPlotPoint[] plotPoints = new IChartPlotPoint[5];
      Calendar cal = new GregorianCalendar();
      for (int ind = 0;ind < 5;ind++)
        {
        Object[] nums = new Object[subtype.length() + 1];
        nums[0] = cal.getTime();
        cal.add(Calendar.DAY_OF_MONTH, 1);

        for (int cmd = 0;cmd < nums.length - 1;cmd++)
          if (subtype.charAt(cmd) == 'o')
            nums[cmd + 1] = (double)openValues[ind];
          else if (subtype.charAt(cmd) == 'c')
            nums[cmd + 1] = (double)closeValues[ind];
          else if (subtype.charAt(cmd) == 'h')
            nums[cmd + 1] = (double)highValues[ind];
          else if (subtype.charAt(cmd) == 'l')
            nums[cmd + 1] = (double)lowValues[ind];
          else if (subtype.charAt(cmd) == 'v')
            nums[cmd + 1] = volumeValues[ind];

        plotPoints[ind] = new ArrayPlotPoint(nums);
        }

      IChartSeries[] seriesList = new IChartSeries[1];
      seriesList[0] = new PlotSeries(subtype, "all", 0, plotPoints);

      ColumnMeta[] metas = new ColumnMeta[subtype.length() + 1];
      metas[0] = new ColumnMeta(3, "day");
      for (int ind = 1;ind < metas.length;ind++)
        metas[ind] = new ColumnMeta(1, "" + subtype.charAt(ind - 1));

      graph = new GraphDataSet(baseType, subtype, seriesList, metas);
      }
    else
      graph = new GraphDataSet(baseType, subtype, categorySeriesList, categoryMetas);

    return graph;
    }

  /**
   * return the list of graphs.
   */
  @Override
  public List<IGraphDataSet> graphs()
    {
    // Returns the field itself rather than a copy, so callers see and share the same list.
    return graphList;
    }

  /**
   * Adds any additional data from the chartml file.
   *
   * @param document the chartml document.
   * @param tagData the document header.
   */
  @Override
  public void applyChartML(IChartPart document, DocHeader tagData)
    {
    // nothing to do here
    }

  /**
   * Flattens the series of every graph into one new list, graph by graph in graphList order. The
   * list is new, but the series in it are the objects each graph returns.
   */
  @Override
  public List<IChartSeries> getAllSeriesData()
    {
    List<IChartSeries> ret = new ArrayList<IChartSeries>();
    for (int i = 0;i < graphList.size();i++)
      {
      Iterator<IChartSeries> serieses = graphList.get(i).getSeries().iterator();
      while (serieses.hasNext())
        ret.add(serieses.next());
      }
    return ret;
    }

  /**
   * Close the data source by closing its first graph.
   */
  @Override
  public void close()
    {
    // get(0) needs at least one graph. Every constructor adds one, except the array constructor
    // when it is given an empty array.
    graphList.get(0).close();
    }
  }
