/*
 * Turns chart data set items into per-series arrays and axis ranges for charting. For category
 * data sets, each series' points go through CatValDataHelper, which lines every series up on one
 * shared category list, sorts that list when the categories are dates, and adds up a total per
 * category. Scatter data sets copy x, y and optional z coordinates into one primitive array per
 * series. The collection classes hold several data sets and keep a running series count and error
 * flag as sets are added. They also compute the combined axis ranges for each side ("left" or
 * another side) when a range getter is called, and store them in fields.
 */
package net.evsavo.chart.chartdirector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import net.evsavo.chart.ChartPlotPoint;
import net.evsavo.chart.ChartSeries;
import net.evsavo.chart.DataColumn;
import net.evsavo.chart.DataSetItem;
import net.evsavo.format.wordml.WordMLReader;
import net.evsavo.util.IllegalOperationException;

import org.apache.log4j.Logger;

/**
 * Only holds static nested data set types, their collections and private helpers; it has no
 * instance state of its own.
 */
public abstract class GraphTypes {

	/**
	 * Shared by every scatter data set to warn about points whose x or y value is null.
	 */
	public static Logger logger = Logger.getLogger(GraphTypes.class);

	/**
	 * DataSetCollection reads this contract once, when a set is added.
	 */
	public abstract static class DataSet {

		public abstract int getSeriesCount();

		public abstract String getSeriesName(int index);

		public abstract boolean hasError();
		
	}
	
	/**
	 * The count and error flag are captured when a set is added, so changes made to a data set
	 * afterwards are not reflected here, and sets cannot be removed.
	 */
	public static class DataSetCollection {
				
		protected ArrayList/* <DataSet> */ dataSets = new ArrayList();

		private int totalSeriesCount = 0;

		private boolean anyError;

		public void addDataSet(DataSet dataSet) {
			dataSets.add(dataSet);
			// Sums the counts of the added sets; for example, sets with 2 and 3 series give 5.
			totalSeriesCount += dataSet.getSeriesCount();
			// Once any added set reports an error, the flag stays true.
			anyError = anyError || dataSet.hasError();
		}

		public int size() {
			return dataSets.size();
		}

		public DataSet getDataSet(int position) {
			return (DataSet) dataSets.get(position);
		}

		public int getSeriesCount() {
			return totalSeriesCount;
		}

		public boolean hasError() {
			return anyError;
		}
		
	}
	
	/**
	 * Builds category-aligned rows for one data set item and records its y extent, including error
	 * bars, for the collection's range computation.
	 */
	public static class XYCategoryGraphDataSet extends DataSet {

		/**
		 * Stays null when no point has a non-null y value; getMinY and getMaxY then return 0.0.
		 */
		private Double minY = null; 

		private Double maxY = null;
				
		/**
		 * Set only when the item has exactly three columns; getSeriesType falls back to 2
		 * otherwise.
		 */
		private Integer seriesType = null;
		
		private ArrayList/* <String|Number|Date> */ categories = new ArrayList();

		/**
		 * Maps each category to the sum of all series values in that category, filled from the
		 * helper's totals.
		 */
		private HashMap/* <Double> */ columnTotals = new HashMap();

		/**
		 * One ValWithColor[] per distinct series name, with index i matching categories.get(i).
		 */
		private ArrayList/* <ValWithColor[]> */ colorRows = new ArrayList();

		/**
		 * These stay null unless some series had both a plus and a minus error at its first
		 * category.
		 */
		private ArrayList/* <Double> */ plusErrRows = null;

		private ArrayList/* <Double> */ minusErrRows = null;

		/**
		 * Parallel to seriesNames, one entry per ChartSeries in iteration order.
		 */
		private ArrayList/* <Boolean> */ seriesNullFlags = new ArrayList();
		
		private String xAxisSide;

		private String yAxisSide;

		private ArrayList/* <String> */ seriesNames = new ArrayList();

		/**
		 * Despite its name, this holds each series' colour parsed from hex, or null.
		 */
		private ArrayList/* <Integer> */ seriesValues = new ArrayList();

		private ArrayList/* <Integer> */ seriesSizes = new ArrayList();

		private ArrayList seriesLabels = new ArrayList();

		private ArrayList/* <Integer> */ seriesColors = new ArrayList();

		/**
		 * Fills the per-series lists straight from each ChartSeries and feeds each point to the
		 * helper. The helper's build then produces the aligned rows, error lists and totals.
		 */
		public XYCategoryGraphDataSet(DataSetItem dataSetItem) {
			CatValDataHelper helper = new CatValDataHelper();

			xAxisSide = dataSetItem.getXAxisSide();
			yAxisSide = dataSetItem.getYAxisSide();

			DataColumn[] columns = dataSetItem.getColumns();
			// With three columns the middle column's type becomes the series type; with any other
			// count no points are read.
			DataColumn seriesTypeColumn = columns.length == 3 ?  columns[1] : null;
			if (seriesTypeColumn != null)
				seriesType = new Integer(seriesTypeColumn.getType());

			for (Iterator it = dataSetItem.seriesIterator(); it.hasNext();) {
				ChartSeries series = (ChartSeries) it.next();				
				String seriesName = series.getName();
				
				seriesNames.add(seriesName);				
				seriesNullFlags.add(new Boolean(series.isNull()));
				
				// The colour string is read as hex; for example, "FF0000" gives 16711680. A
				// non-hex string throws NumberFormatException.
				Integer seriesColor = series.getColor() != null ? new Integer(Integer.parseInt(series.getColor(),16)) : null;
				seriesValues.add(seriesColor);
				
				Integer seriesSize = series.getSize() != null ? new Integer(Integer.parseInt(series.getSize(),16)) : null;
				seriesSizes.add(seriesSize);

				seriesLabels.add(series.getLabel());
				
				// The colour index is parsed as a decimal number and mapped through
				// WordMLReader.indexToColor.
				if (series.getColorIndex() != null) {
					int val = Integer.parseInt(series.getColorIndex());
					int x = WordMLReader.indexToColor(val);
					seriesColors.add(new Integer(x));
				} else
					seriesColors.add(null);

				ChartPlotPoint[] points = series.getPoints();
				// The seriesType check in the loop condition means no points reach the helper
				// unless there were three columns, which leaves categories empty.
				for (int i = 0; seriesType != null && i < points.length; i++) {
					ChartPlotPoint point = points[i];
					Double plotY = null;
					try {
						// A null y value is passed on as null, so its category is still registered
						// and contributes nothing to the totals.
						if (point.getValue(1) != null)
							plotY = new Double(point.getDouble(1));
					} catch (IllegalOperationException e) {
						throw new RuntimeException("Unexpected non-double y-value.", e);
					}
					// The helper keys series by name, so two series with the same name merge into
					// one row.
					helper.addValue(seriesName, point.getValue(0), plotY, point.getColor(), point.getPlusError(),
							point.getMinusError());
					if (plotY != null) {
						// The extent includes the error bars. For example, y 10 with minus error 2
						// and plus error 3 widens the range to 8 through 13.
						double minYVal = plotY.doubleValue() - (point.getMinusError() == null ? 0.0d
								: point.getMinusError().doubleValue());
						double maxYVal = plotY.doubleValue() + (point.getPlusError() == null ? 0.0d
								: point.getPlusError().doubleValue());
						
						if ((minY == null) || (minYVal < minY.doubleValue()))
							minY= new Double(minYVal);
						if ((maxY == null) || (maxYVal > maxY.doubleValue()))
							maxY = new Double(maxYVal);
					}
				}
			}
			
			// Must run before the getters below, because they return fields the helper only sets
			// inside build.
			helper.build();

			categories = helper.getCategories();
			colorRows = helper.getColorRows();
			plusErrRows = helper.getPlusErrRows();
			minusErrRows = helper.getMinusErrRows();

			// Totals are index-aligned with categories after any date sort, so pairing them by
			// index is correct.
			Double[] totals = helper.getTotals();
			for (int i = 0; i < categories.size(); i++)
				columnTotals.put(categories.get(i), totals[i]);
		}

		@Override
		public int getSeriesCount() {
			// Returns 0 when series names merged. For example, two series both named "A" give 2
			// names but 1 row, so the count is 0.
			return seriesNames.size() == colorRows.size() ? seriesNames.size() : 0;
		}

		public String getXAxisSide() {
			return xAxisSide;
		}

		public String getYAxisSide() {
			return yAxisSide;
		}

		@Override
		public String getSeriesName(int pos) {
			// An empty list yields null; any other out-of-range position throws
			// IndexOutOfBoundsException.
			if (seriesNames.size() < 1)
				return null;
			else
				return (String) seriesNames.get(pos);
		}

		public double getMinY() {
			return minY == null ? 0.0d : minY.doubleValue();
		}

		public double getMaxY() {
			return maxY == null ? 0.0d : maxY.doubleValue();
		}
				
		public int getSeriesType() {
			return seriesType == null ? 2 : seriesType.intValue();
		}

		@Override
		public boolean hasError() {
			// Only a series type of 3 counts as an error; the default type 2 never does.
			return getSeriesType() == 3;
		}

		public ArrayList/* <String|Number|Date> */ getCategories() {
			return categories;
		}

		public HashMap/* <Double> */ getColumnMetaData() {
			return columnTotals;
		}

		public ArrayList/* <ValWithColor[]> */ getGraphXAxSide() {
			return colorRows;
		}

		/**
		 * Reads the plotted value field of each ValWithColor in the series row, passes it through
		 * the SeriesTables helpers and returns a primitive array.
		 */
		public double[] getErrorBars(int seriesIndex) {
			ValWithColor[] seriesValues = (ValWithColor[]) colorRows.get(seriesIndex);			
			Double[] result = new Double[seriesValues.length];
			for (int i = 0; i < seriesValues.length; i++)
				result[i] = seriesValues[i].value;
			SeriesTables.fillMissingWithZero(result);
			return SeriesTables.unboxAll(result);
		}

		public ArrayList/* <String> */ getSeriesNames() {
			return seriesNames;
		}

		public ArrayList/* <Integer> */ getSeriesValues() {
			return seriesValues;
		}

		public ArrayList/* <Integer> */ getSeriesSizes() {
			return seriesSizes;
		}

		public ArrayList getSeriesLabels() {
			return seriesLabels;
		}

		public ArrayList/* <Integer> */ getSeriesColors() {
			return seriesColors;
		}

		/**
		 * Callers should check this before calling getYValues or getSeriesYValues, which
		 * dereference these lists.
		 */
		public boolean hasYValues() {
			return plusErrRows != null && minusErrRows != null;
		}

		/**
		 * Returns the plus-error list as an array.
		 */
		public Double[] getYValues() {
			return (Double[]) plusErrRows.toArray(new Double[plusErrRows.size()]);
		}

		/**
		 * Returns the minus-error list as an array.
		 */
		public Double[] getSeriesYValues() {
			return (Double[]) minusErrRows.toArray(new Double[minusErrRows.size()]);
		}

		public boolean isSeriesNull(int pos) {
			return ((Boolean) seriesNullFlags.get(pos)).booleanValue();
		}
	}

	/**
	 * Casts every held set to XYCategoryGraphDataSet, so adding any other DataSet type makes the
	 * range getters throw ClassCastException.
	 */
	public static class XYCategoryGraphDataSetCollection extends DataSetCollection {
	
		private Double minYLeft;

		private Double maxYLeft;

		private Double minYRight;

		private Double maxYRight;
		
		private ArrayList/* <String|Float> */ leftCategories;
		private ArrayList/* <String|Float> */ rightCategories;

		private HashMap/* <String|Float,Double> */ leftSums = new HashMap();
		private HashMap/* <String|Float,Double> */ rightSums = new HashMap();
		
		private Double minSumLeft;
		private Double minSumRight;
		private Double maxSumLeft;
		private Double maxSumRight;
		
		
		/**
		 * Index 0 is left and index 1 is right, matching the order of the sums and categoryLists
		 * arrays.
		 */
		private static String[] SIDES = new String[] { "left", "right" };

		/**
		 * Field initializers run in declaration order, so leftSums and rightSums already exist
		 * when this array captures them.
		 */
		private HashMap/* <String|Float,Double> */ sums [] = new HashMap[] {leftSums, rightSums};

		private ArrayList[] categoryLists;

		/**
		 * Triggers the range computation, then reads the left-side field for "left" and the
		 * right-side field for any other side, null included.
		 */
		public double getMinY(String side) {
			computeRanges();
			return "left".equals(side) ? maxYLeft.doubleValue() : maxYRight.doubleValue();
		}

		public double getMaxY(String side) {
			computeRanges();
			return "left".equals(side) ? minYLeft.doubleValue() : minYRight.doubleValue();
		}
		
		/**
		 * Runs once, guarded by leftCategories. For each side it merges the categories of matching
		 * sets in first-seen order and sums their column totals. For example, a left set with Q1=5
		 * and another with Q1=3 give a sum of 8 for Q1.
		 */
		private void buildCategoryLists() {
			
			if (leftCategories == null) {
				leftCategories = new ArrayList();
				rightCategories = new ArrayList();
				categoryLists = new ArrayList[] {leftCategories, rightCategories};
				
				for (int sideIndex = 0; sideIndex < XYCategoryGraphDataSetCollection.SIDES.length; sideIndex++) {
					for (int datasetIndex = 0; datasetIndex < dataSets.size(); datasetIndex++) {
						XYCategoryGraphDataSet ds = (XYCategoryGraphDataSet) dataSets.get(datasetIndex);
						// A set whose x axis side is neither "left" nor "right" contributes to
						// neither list.
						if (!SIDES[sideIndex].equals(ds.getXAxisSide()))
							continue;
						for (Iterator it = ds.getCategories().iterator(); it.hasNext();) {
							Object category = it.next();
							boolean shouldAdd = true;
							for (int i = 0; i < categoryLists[sideIndex].size(); i++) {
								if (categoryLists[sideIndex].get(i).equals(category)) {
									shouldAdd = false;
									break;
								}
							}							
							if (shouldAdd) {														
								categoryLists[sideIndex].add(category);
								sums[sideIndex].put(category, ds.getColumnMetaData().get(category));
							} else {
								// The category was already added for this side, so its running sum
								// exists and can be unboxed.
								double s = ((Double)sums[sideIndex].get(category)).doubleValue();	
								double xxx = ((Double)ds.getColumnMetaData().get(category)).doubleValue();	
								sums[sideIndex].put(category, new Double(xxx + s));
								
							}
						}
					}
				}
			}			
		}
		
		/**
		 * Builds the category lists first because the sum ranges below read them. The min/max
		 * block is guarded by minYLeft.
		 */
		private void computeRanges() {
			buildCategoryLists();
			if (minYLeft == null) {
				Double[] minYs = new Double[XYCategoryGraphDataSetCollection.SIDES.length];
				Double[] maxYs = new Double[XYCategoryGraphDataSetCollection.SIDES.length];

				for (int sideIndex = 0; sideIndex < XYCategoryGraphDataSetCollection.SIDES.length; sideIndex++) {
					for (int datasetIndex = 0; datasetIndex < dataSets.size(); datasetIndex++) {
						XYCategoryGraphDataSet ds = (XYCategoryGraphDataSet) dataSets.get(datasetIndex);
						// Sets with no categories are skipped because their getMinY and getMaxY
						// fall back to 0.0, which would otherwise pull the range to zero.
						if (!SIDES[sideIndex].equals(ds.getXAxisSide()) || ds.getCategories().size() <= 0)
							continue;

						if (minYs[sideIndex] == null || ds.getMinY() < minYs[sideIndex].doubleValue())
							minYs[sideIndex] = new Double(ds.getMinY());
						if (maxYs[sideIndex] == null || ds.getMaxY() > maxYs[sideIndex].doubleValue())
							maxYs[sideIndex] = new Double(ds.getMaxY());
					}
				}
				// A side with no contributing set keeps null here, so callers should only ask for
				// sides that have data.
				this.minYLeft = minYs[0];
				this.minYRight = minYs[1];
				this.maxYLeft = maxYs[0];
				this.maxYRight = maxYs[1];

				// Find min/max sum of categories.
				Double[] minSums = new Double[XYCategoryGraphDataSetCollection.SIDES.length];
				Double[] maxSums = new Double[XYCategoryGraphDataSetCollection.SIDES.length];
								
				for (int sideIndex = 0; sideIndex < XYCategoryGraphDataSetCollection.SIDES.length; sideIndex++) {
					// Takes the min and max of the summed category totals. For example, sums Q1=8
					// and Q2=3 give a minimum of 3 and a maximum of 8.
					for (Iterator it = categoryLists[sideIndex].iterator(); it.hasNext();) {
						Object category = it.next();
						double value = ((Double)sums[sideIndex].get(category)).doubleValue();
						if (minSums[sideIndex] == null || value < minSums[sideIndex].doubleValue())
							minSums[sideIndex] = new Double(value);
						if (maxSums[sideIndex] == null || value > maxSums[sideIndex].doubleValue())
							maxSums[sideIndex] = new Double(value);
					}
				}
				this.minSumLeft = minSums[0];
				this.minSumRight = minSums[1];
				this.maxSumLeft = maxSums[0];
				this.maxSumRight = maxSums[1];
			}
				
		}

		/**
		 * Returns the smallest summed category total for the side, computed above.
		 */
		public double getMinX(String side) {
			computeRanges();
			return "left".equals(side) ? minSumLeft.doubleValue() : minSumRight.doubleValue();
		}

		public double getMaxX(String side) {
			computeRanges();
			return "left".equals(side) ? maxSumLeft.doubleValue() : maxSumRight.doubleValue();
		}

	}

	/**
	 * Usage order: call addValue for every point, then build once, then the getters; the getters
	 * return null before build.
	 */
	private static class CatValDataHelper {
		/**
		 * Indexed by series index; each map takes a category to its ValWithErr.
		 */
		private ArrayList/* <HashMap<String|Number|Date,Double> > */ seriesMaps = new ArrayList();
		/**
		 * Indexes are assigned in the order names are first seen, starting at 0.
		 */
		private HashMap/* <String,Integer > */ seriesIndexByName = new HashMap();
		private ArrayList/* <String|Number|Date> */ categories = new ArrayList();
		/**
		 * One CatValSet per category, index-aligned with categories.
		 */
		private ArrayList/* <CatValSet> */ categorySets = new ArrayList();

		private ArrayList/* <ValWithColor[]> */ colorRows;
		private ArrayList/* <Double> */ plusErrRows;
		private ArrayList/* <Double> */ minusErrRows;
		private Double[] totals;

		/**
		 * Fills in missing categories, sorts the categories and categorySets when the
		 * categories are dates, and builds the per-series rows and category totals.
		 */
		public void build() {
			// Every series gets an entry for every category before the per-category sets are
			// built, so each CatValSet has exactly one slot per series.
			fillMissingCategories();
			buildCategorySets();

			// Only the first category's type is checked, so sorting assumes every category shares
			// that type.
			boolean needToRowsortCategories = (categories.size() > 0 && categories.get(0) instanceof Date);
			if (needToRowsortCategories) {
				// After sorting, the categories are rewritten from the sorted sets so that index i
				// still matches categorySets.get(i).
				Collections.sort(categorySets, new CatValSetComparator());				
				for (int i = 0; i < categories.size(); i++) {
					CatValSet catValSet = (CatValSet) categorySets.get(i);
					categories.set(i, catValSet.getCategory());
				}
			}
						
			colorRows = new ArrayList();
			totals = new Double[categories.size()];
			for (int i = 0; i < totals.length; i++)
				totals[i] = new Double(0.0d);			
			
			for (int seriesIndex = 0; seriesIndex < seriesMaps.size(); seriesIndex++) {
				ValWithColor[] colorRow = new ValWithColor[categories.size()];
				
				Double[] colors = new Double[categories.size()];
				Double[] negcolors = new Double[categories.size()];
				for (int categoryIndex = 0; categoryIndex < categories.size(); categoryIndex++) {
					CatValSet categorySet = (CatValSet) categorySets.get(categoryIndex);
					Double p = (Double) categorySet.getValue(seriesIndex);
					// A row entry is created even for a missing value, holding a null value and a
					// null colour.
					ValWithColor color = new ValWithColor(p, categorySet.getColor(seriesIndex));
					
					colorRow[categoryIndex] = color;                
					colors[categoryIndex] = categorySet.getPlusErr(seriesIndex);
					negcolors[categoryIndex] = categorySet.getMinusErr(seriesIndex);
										
					// Null values are skipped. For example, values 2, null and 4 in one category
					// give a total of 6.
					if (p != null) {
						Double s = (Double) totals[categoryIndex];
						if (s != null) 
							totals[categoryIndex] = new Double(s.doubleValue() + p.doubleValue());
					}
				}
				
				colorRows.add(colorRow);
				
				// Only the first category is checked. Each qualifying series replaces the lists,
				// so they end up holding the last such series' errors.
				if (colors[0] != null && negcolors[0] != null) {
					plusErrRows = new ArrayList();
					for (int i = 0; i < colors.length; i++) 
						plusErrRows.add(colors[i]);
					minusErrRows = new ArrayList();
					for (int i = 0; i < negcolors.length; i++) 
						minusErrRows.add(negcolors[i]);
				}
			
			}
		}

		/**
		 * A repeated category for the same series overwrites the earlier point. Category lookup is
		 * a linear equals scan, so new categories are appended in first-seen order.
		 */
		public void addValue(String seriesName, Object category, Double value, Integer color, Double plusErr, Double minusErr) {
			Integer seriesIndex;
			if (!seriesIndexByName.containsKey(seriesName)) { 
				seriesIndex = new Integer(seriesMaps.size());
				seriesIndexByName.put(seriesName, seriesIndex);
				seriesMaps.add(new HashMap());
			} else
				seriesIndex = (Integer) seriesIndexByName.get(seriesName);
			((HashMap)seriesMaps.get(seriesIndex.intValue())).put(category, new ValWithErr(value, color, plusErr, minusErr));

			boolean shouldAdd = true;
			for (int i = 0; i < categories.size(); i++) {
				if (categories.get(i).equals(category)) {
					shouldAdd = false;
					break;
				}
			}
			if (shouldAdd) 
				categories.add(category);
		}
		
		/**
		 * Adds a null entry for each category a series never received.
		 */
		private void fillMissingCategories() {
			for (Iterator it1 = seriesMaps.iterator(); it1.hasNext();) {
				HashMap seriesMap = (HashMap) it1.next();
				for (Iterator it2 = categories.iterator(); it2.hasNext();) {
					Object category = it2.next();
					if (!seriesMap.containsKey(category)) 
						seriesMap.put(category, null);
				}
			}
		}

		private void buildCategorySets() {
			// Cleared first so that calling build again does not duplicate the sets.
			categorySets.clear();		
			for (Iterator it = categories.iterator(); it.hasNext();) {
				Object category = it.next();
				CatValSet catValSet = new CatValSet(category);
				// Slots are appended in series-index order, so CatValSet index i refers to series
				// i.
				for (int seriesIndex = 0; seriesIndex < seriesMaps.size(); seriesIndex++) {
					ValWithErr valWithColor = (ValWithErr) ((HashMap)seriesMaps.get(seriesIndex)).get(category);
					if (valWithColor != null)
						catValSet.addPoint(valWithColor.value, valWithColor.color, valWithColor.plusErr, valWithColor.minusErr);
					else
						catValSet.addPoint(null, null, null, null);
				}                               
				categorySets.add(catValSet);
			}                       
		}

		public ArrayList/* <ValWithColor[]> */ getColorRows() {
			return colorRows;
		}

		public ArrayList/* <Double> */ getPlusErrRows() {
			return plusErrRows;
		}

		public ArrayList/* <Double> */ getMinusErrRows() {
			return minusErrRows;
		}

		public ArrayList/* <String|Number|Date> */ getCategories() {
			return categories;
		}

		public Double[] getTotals() {
			return totals;
		}
		
	}

	/**
	 * The comparison type is chosen from the first category; a second category of another type
	 * throws ClassCastException.
	 */
	private static class CatValSetComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			if (!(o1 instanceof CatValSet) || !(o2 instanceof CatValSet)) {
				throw new ClassCastException(
						"Cannot compare CatValSet with non CatValSet object.");
			} else {
				CatValSet catValSet1 = (CatValSet) o1;
				CatValSet catValSet2 = (CatValSet) o2;
				Object category1 = catValSet1.getCategory();
				Object category2 = catValSet2.getCategory();
				if (category1 instanceof String) {
					return ((String) category1).compareTo((String) category2);
				} else if (category1 instanceof Number) {
					double diff = ((Number) category1).doubleValue() - ((Number) category2).doubleValue();
					// Only the sign of the difference is used. For example, 3 versus 5 gives -2
					// and so -1; this avoids truncating fractional differences to an int.
					return diff < 0 ? -1 : diff > 0 ? 1 : 0;
				} else if (category1 instanceof Date) {
					return ((Date) category1).compareTo((Date) category2);
				} else if (category1 == null) {
					throw new RuntimeException("Category cannot be null.");
				} else {
					throw new RuntimeException(
							"Invalid category data type: " + category1.getClass() + ".");
				}
			}
		}
	}

	/**
	 * One point as stored in a series map inside the helper.
	 */
	private static class ValWithErr {
		public Double value;

		public Integer color;

		public Double plusErr;

		public Double minusErr;
		
		public ValWithErr(Double value, Integer color, Double plusErr, Double minusErr) {
			this.value = value;
			this.color = color;
			this.plusErr = plusErr;
			this.minusErr = minusErr;
		}
	}

	/**
	 * An element of the colorRows arrays that callers in the package read directly; value is null
	 * where the series has no point.
	 */
	static class ValWithColor {

		public Double value;

		public Integer color;
		
		public ValWithColor(Double value, Integer color) {
			this.value = value;
			this.color = color;
		}
	}

	/**
	 * Four parallel lists, each indexed by series index and filled only through addPoint.
	 */
	private static class CatValSet {

		private Object category;

		private ArrayList values = new ArrayList();

		private ArrayList colors = new ArrayList();

		private ArrayList plusErrs = new ArrayList();

		private ArrayList minusErrs = new ArrayList();
		
		public CatValSet(Object category) {
			this.category = category;
		}

		public Object getCategory() {
			return category;
		}

		public void addPoint(Double value, Integer color, Double plusErr, Double minusErr) {
			values.add(value);
			colors.add(color);
			plusErrs.add(plusErr);
			minusErrs.add(minusErr);
		}

		public Double getValue(int index) {
			return (Double) values.get(index);
		}

		public Integer getColor(int index) {
			return (Integer) colors.get(index);
		}

		public Double getPlusErr(int index) {
			return (Double) plusErrs.get(index);
		}

		public Double getMinusErr(int index) {
			return (Double) minusErrs.get(index);
		}
		
	}
	/**
	 * Combines the x range and the per-side y ranges of scatter sets on the first getter call.
	 */
	public static class XYScatterGraphDataSetCollection extends DataSetCollection { 	

		private Double minX;

		private Double maxX;

		private Double minYLeft;

		private Double minYRight;

		private Double maxYLeft;

		private Double maxYRight;
		
		public double getMinX() {
			computeRanges();
			return minX.doubleValue();
		}

		public double getMaxX() {
			computeRanges();
			return maxX.doubleValue();
		}

		public double getMinY(String side) {
			computeRanges();			
			return "left".equals(side) ? minYLeft.doubleValue() : minYRight.doubleValue();
		}

		public double getMaxY(String side) {
			computeRanges();
			return "left".equals(side) ? maxYLeft.doubleValue() : maxYRight.doubleValue();
		}

		private void computeRanges() {
			// Throws only when the left-y, right-y and x pairs each have exactly one bound set.
			if (((minYLeft == null || maxYLeft == null) && (minYLeft != null || maxYLeft != null))	&& 
					((minYRight == null || maxYRight == null) && (minYRight != null || maxYRight != null))	&& 
					((minX == null || maxX == null) && (minX != null || maxX != null)))
				throw new RuntimeException("Internal error: only one of max or min was set.");			
			
			// A set whose axis side is "left" updates the left range; every other side, null
			// included, updates the right range.
			final String[] SIDES = { "left", "right" };

			if (minYLeft == null) { 
				for (int index = 0; index < dataSets.size(); index++) {
					XYScatterGraphDataSet ds = (XYScatterGraphDataSet)dataSets.get(index);
					// Sets without three or four columns never read their points and have null
					// bounds, so they are skipped.
					if (!ds.hasError2())
						continue;

					if ((minX == null) || (ds.getMinX() < minX.doubleValue()))
						minX = new Double(ds.getMinX());
					if ((maxX == null) || (ds.getMaxX() > maxX.doubleValue()))
						maxX = new Double(ds.getMaxX());

					if (SIDES[0].equals(ds.getAxisSide())) {
						if ((minYLeft == null) || (ds.getMinY() < minYLeft.doubleValue()))
							minYLeft = new Double(ds.getMinY());
						if ((maxYLeft == null) || (ds.getMaxY() > maxYLeft.doubleValue()))
							maxYLeft = new Double(ds.getMaxY());
					} else {
						if ((minYRight == null) || (ds.getMinY() < minYRight.doubleValue()))
							minYRight = new Double(ds.getMinY());
						if ((maxYRight == null) || (ds.getMaxY() > maxYRight.doubleValue()))
							maxYRight = new Double(ds.getMaxY());
					}
				}
			}
			
		}

	}

	/**
	 * Holds one x, y and optional z array per series for one scatter item, plus the x and y bounds
	 * over all points read.
	 */
	public static class XYScatterGraphDataSet extends DataSet {
		
		/**
		 * True for three or four columns; only then are points read.
		 */
		private boolean hasError2;
		
		private Double minX;

		private Double maxX;

		private Double minY;

		private Double maxY;

		private ArrayList/* <double[]> */ xValues;

		private ArrayList/* <double[]> */ yValues;

		private String axisSide;

		/**
		 * Created only for item type 4, which adds a third coordinate per point.
		 */
		private ArrayList/* <double[]> */ zValues;

		private ArrayList/* <String> */ seriesNames;
		
		private ArrayList/* <Integer> */ seriesColors;

		private ArrayList errorBars;

		public XYScatterGraphDataSet(DataSetItem dataSetItem) {
			hasError2 = false;
			minX = null;
			maxX = null;
			minY = null;
			maxY = null;
			xValues = new ArrayList();
			yValues = new ArrayList();
			zValues = null;
			seriesNames = new ArrayList();
			seriesColors = new ArrayList();
			errorBars = new ArrayList();
			 
			
			this.axisSide = dataSetItem.getXAxisSide();
			DataColumn[] columns = dataSetItem.getColumns();
			this.hasError2 = columns.length == 3 || columns.length == 4;
			if (zValues == null && dataSetItem.getType() == 4) 
				zValues = new ArrayList();			
			
			for (Iterator it = dataSetItem.seriesIterator(); it.hasNext();) {
				ChartSeries series = (ChartSeries)it.next();
				
				this.seriesNames.add(series.getName());
				Integer seriesColor = series.getColor() != null ? new Integer(Integer.parseInt(series.getColor(),16)) : null;
				this.seriesColors.add(seriesColor);
				this.errorBars.add(series.getErrorBars());
				ChartPlotPoint[] points = series.getPoints();
				// Arrays are sized to the point count even when no points are read, so unread
				// slots stay 0.0.
				double[] x = new double[points.length];
				double[] y = new double[points.length];
				double[] z = null;
				if (zValues != null)
					z = new double[points.length];
				boolean warned = false;
				for (int j = 0; this.hasError2 && j < points.length; j++) {
					ChartPlotPoint point = points[j];
					// A point with a null x or y leaves its slots at 0.0 and is excluded from the
					// min/max.
					if (point.getValue(0) == null || point.getValue(1) == null) {
						if (!warned) {
							StringBuffer sb = new StringBuffer();
							sb.append("Encountered null coordinate value in a scatter chart data set. ");
							sb.append("Full type: " + dataSetItem.getFullType() + ". Axis side: " + dataSetItem.getXAxisSide());
							logger.warn(sb.toString());							
						}
					} else {
						// A non-double coordinate surfaces as IllegalOperationException, which is
						// rethrown unchecked.
						try {
							x[j] = point.getDouble(0);
							y[j] = point.getDouble(1);
							if (z != null)
								z[j] = point.getDouble(2);
						} catch (IllegalOperationException e) {
							throw new RuntimeException("Unexpected non-double scatter value.", e);
						}
						if ((minX == null) || (x[j] < minX.doubleValue()))
							minX = new Double(x[j]);
						if ((maxX == null) || (x[j] > maxX.doubleValue()))
							maxX = new Double(x[j]);
						if ((minY == null) || (y[j] < minY.doubleValue()))
							minY = new Double(y[j]);
						if ((maxY == null) || (y[j] > maxY.doubleValue()))
							maxY = new Double(y[j]);
					}
				}
				
				this.xValues.add(x);
				this.yValues.add(y);
				if (z != null)
					zValues.add(z);
			}
		}
		
		@Override
		public boolean hasError() {
			// Always false, so scatter sets never set a collection's error flag.
			return false;
		}

		public boolean hasError2() {
			return hasError2;
		}

		@Override
		public int getSeriesCount() {
			return seriesNames.size();
		}

		public String getAxisSide() {
			return axisSide;
		}
		
		@Override
		public String getSeriesName(int pos) {
			if (seriesNames.size() < 1)
				return null;
			else
				return (String)seriesNames.get(pos);
		}
		
		public ArrayList/* <double[]> */ getXValues() {
			return xValues;
		}

		public ArrayList/* <double[]> */ getYValues() {
			return yValues;
		}

		public ArrayList/* <double[]> */ getZValues() {
			return zValues;
		}

		public ArrayList/* <String> */ getSeriesNames() {
			return seriesNames;
		}
		
		public ArrayList/* <Integer> */ getSeriesColors() {
			return seriesColors;
		}

		public boolean hasErrorBars(int i) {
			// Returns false for an index beyond the list instead of throwing.
			return errorBars.size() > i && errorBars.get(i) != null;
		}

		public ArrayList errorBars() {
			return errorBars;
		}

		/**
		 * These bounds are null when no point was read, so they should only be called on sets
		 * whose hasError2 is true and which have a non-null point.
		 */
		public double getMinX() {
			return minX.doubleValue();
		}

		public double getMaxX() {
			return maxX.doubleValue();
		}

		public double getMinY() {
			return minY.doubleValue();
		}

		public double getMaxY() {
			return maxY.doubleValue();
		}
		
	}
	
}
