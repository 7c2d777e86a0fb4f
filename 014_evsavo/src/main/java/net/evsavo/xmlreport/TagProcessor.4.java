package net.evsavo.xmlreport;
import com.itextpdf.text.BadElementException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import net.evsavo.chart.ChartMLBuilder;
import net.evsavo.chart.ChartMLImpl;
import net.evsavo.chart.ChartProvider;
import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.chartml.ChartMLDefinition;
import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.chart.datasource.IGraphDataSet;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.drawing.DrawingSize;
import net.evsavo.document.element.drawing.PictAnchor;
import net.evsavo.document.element.field.ElementFieldIndexEntry;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.engine.ExpandContext;
import net.evsavo.env.Assertions;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.Logger;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.Pair;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.StringUtils;
import net.evsavo.util.TextFormat;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.util.number.NumberParser;
import net.evsavo.util.xml.XmlElement;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;
import net.evsavo.xmlreport.xsnv.ElementBuildState;
import net.evsavo.xmlreport.xsnv.FormatState;
import net.evsavo.xmlreport.xsnv.format.FormatProcessor;

/**
 * Manages parsing the DocElements and processing the tags in them.
 */
public class TagProcessor implements ExpandContext {
	static private final Logger log = Logger.getLogger(TagProcessor.class);

	/** The properties. */
	private final ReportProperties	properties;

	private ErrorHandler errorHandler = new ErrorHandler();

	public DataSourceRegistry dataSources;

	private Map<String, DataSourceProvider> dataProviders;

	private ProcessReport report;

	private Locale locale;

	private DocHeader docHeader;

	private DocBody body;

	private LinkedList<XmlElement> dataXmlStack;

	public ElementBuildState xsnvState = new ElementBuildState();

	/**
	 * The first cell of a vertical merge and the row it starts on.
	 */
	private static class VertMergeInfo
	{
		ElementCell firstVertParent;
		int firstVertRowIndex;

		public VertMergeInfo(ElementCell firstVertParent, int firstVertRowIndex)
		{
			this.firstVertParent = firstVertParent;
			this.firstVertRowIndex = firstVertRowIndex;
		}

		public boolean hasParent()
		{
			return firstVertParent != null;
		}

		/** Ends the merge, undoing it if it spans fewer than two cells. */
		public void end()
		{
			// A merge that covers fewer than two cells is undone. The parent is always cleared, so
			// calling end again does nothing.
			if (firstVertParent != null && firstVertParent.getVertMergeCount() < 2)
				firstVertParent.clearVertMerge();
			firstVertParent = null;
		}
	}

	/**
	 * Type of link to add.
	 */
	public enum LinkState
	{
		LINK_NONE,						// do not add link.
		LINK_GOOD,						// add a good link.
		LINK_EMPTY;						// add empty link.

	    /** Copies the enum values. */
	    public static LinkState[] copyValues()
	    {
	        return (LinkState[]) values().clone();
	    }

	    /** Returns the enum value with the specified name. */
	    public static LinkState fromName(String name)
	    {
	        // Enum.valueOf throws IllegalArgumentException for an unknown name and
	        // NullPointerException for a null name.
	        return Enum.valueOf(LinkState.class, name);
	    }
	}

	/**
	 * whether to remove field.
	 */
	public enum RemoveMode
	{
		REMOVE_NADA,					// nothing being output
		REMOVE_NO,						// do not remove the field
		REMOVE_YES;						// remove the field

	    /** Copies the enum values. */
	    public static RemoveMode[] copyValues()
	    {
	        return (RemoveMode[]) values().clone();
	    }

	    /** Returns the enum value with the specified name. */
	    public static RemoveMode fromName(String name)
	    {
	        // Enum.valueOf throws IllegalArgumentException for an unknown name and
	        // NullPointerException for a null name.
	        return Enum.valueOf(RemoveMode.class, name);
	    }
	}

	/**
	 * Outputs a chart. Charts over the image limits are kept as native chart XML, all others
	 * are rendered to a picture.
	 */
	private DocIterator processChart(ElementChart elementChart, ChartTag chartTag, IChartDataSet chartData,
			DocIterator sourceDocIterator) throws TagException, IOException, DataSourceException,
			TemplateParseException, OutputLimitationException, InvalidImportException {
		Pair<Integer, Integer> chartDimensions = getChartDimensions(elementChart);
		ChartMLDefinition chartml = createChartML(chartTag, chartData, chartDimensions.first.intValue(),
				chartDimensions.second.intValue());
		elementChart = elementChart.copy(1, 0);
		try {
			// This path hands chartData to the element through setDataSet, so it is not closed
			// here. Only the picture path's finally block closes it.
			if (!canRenderAsImage(chartTag, chartData)) {
				String xmlPopulated = ChartMLBuilder.populate(elementChart.getTemplateXml(), (ChartTag) elementChart.getTag(), chartData,
						docHeader.getTheme());
				elementChart.setPopulatedXml(xmlPopulated);
				String xml = ChartMLBuilder.toChartXml(elementChart.getPopulatedXml(), null);
				elementChart.setChartXml(xml);
				elementChart.setDone(true);
				elementChart.setDataSet(chartData);
				return addElement(sourceDocIterator, elementChart, true);
			}
		} catch (TinyException | BadElementException e) {
			Assertions.trap();
			log.error("processChart", e);
			elementChart.setPopulatedXml(null);
		}
		try {
			ChartProvider chartProvider = report.getChartProvider();
			if (chartProvider == null)
				throw new TagException(28, "ChartProvider is not loaded. Check for mismatched assembly versions.", null);
			int imageFormat = report.getChartRenderType();
			ElementPict pict = new ElementPict(docHeader,
					chartProvider.buildChart(chartml, chartData, chartDimensions.first.intValue(),
					chartDimensions.second.intValue(), locale, docHeader.getDefaultFont(), imageFormat, docHeader).getImageData(), chartTag, imageFormat);
			pict.setSize(new DrawingSize(chartDimensions.first, chartDimensions.second));
			// Excel templates use a fixed anchor and an id of 1. Other templates keep the chart's
			// id.
			if (docHeader.isExcelTemplate()) {
				pict.anchor = new PictAnchor((byte) 110);
				pict.setId(1L);
			} else
				pict.setId(elementChart == null ? 0L : elementChart.getId());
			pict.setDone(true);
			return addElement(sourceDocIterator, pict, true);
		} finally {
			// The data set is closed even when buildChart or the provider check throws.
			chartData.close();
		}
	}

	/** Returns the width and height of the chart. */
	private Pair<Integer, Integer> getChartDimensions(ElementChart chart) {
		return new Pair<>(chart.getSize().getWidth(), chart.getSize().getHeight());
	}

	private ChartMLDefinition createChartML(ChartTag chartTag, IChartDataSet chartData, int chartWidth, int chartHeight)
		throws IOException, DataSourceException {
		try {
			// The casts below require the builder to return a ChartMLImpl. The size is set before
			// the data is applied to the definition.
			ChartMLDefinition chartml = ChartMLBuilder.build(chartTag, chartData, docHeader.getTheme());
			((ChartMLImpl) chartml).setWidth(chartWidth);
			((ChartMLImpl) chartml).setHeight(chartHeight);
			chartData.applyChartML(chartml, docHeader);
			return chartml;
		} catch (TinyException | BadElementException | TagException error) {
			throw new RuntimeException("Error processing ChartML for classic chart tag: " + chartTag.safeToText());
		}
	}

	/**
	 * Checks the number of graphs and plot points against the limits for rendering a chart as a picture.
	 */
	private boolean canRenderAsImage(ChartTag chartTag, IChartDataSet chartData) {
		boolean okToDoChart = true;
		if (chartData.graphs().size() <= 255) {
			int totalPoints = 0;
			for (int i = 0; i < chartData.graphs().size(); i++) {
				boolean is3D = chartTag.is3D(i);
				int numPoints = 0;
				Iterator it = ((IGraphDataSet) chartData.graphs().get(i)).getSeries().iterator();
				while (it.hasNext()) {
					IChartSeries series = (IChartSeries) it.next();
					numPoints += series.getPlotPoints().length;
				}
				// && binds tighter than ||, so this reads as (3D and over 4000) or (flat and over
				// 32000). A flat graph of 5000 points passes, but a 3D graph of 5000 points does
				// not.
				if (is3D && numPoints > 4000 || !is3D && numPoints > 32000) {
					okToDoChart = false;
					return okToDoChart;
				}
				totalPoints += numPoints;
				// The running total covers every graph checked so far. For example, nine flat
				// graphs of 30000 points each pass the per-graph check, but the ninth brings the
				// total to 270000, which is over 256000, so the chart is not rendered as a
				// picture.
				if (totalPoints > 256000) {
					okToDoChart = false;
					return okToDoChart;
				}
			}
			return okToDoChart;
		}
		Assertions.trap();
		okToDoChart = false;
		return okToDoChart;
	}

	/**
	 * If an &lt;out&gt; tag, insert the output based on the contents of the tag.
	 */
	private DocIterator processOut(DocIterator li, OutTag tag)
		throws DataSourceException, TagException, TinyException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException {
		Object oOut = null;
		TextFormat.FormattedText fct = null;
		boolean addAsText = true;
		DocIterator liRtn = null;
		boolean b = docHeader.isExcelTemplate();
		int iDepth = this.body.getTableDepth();
		String fmt = tag.getFormat();

		String ofmt = fmt;
		tag.scrubUnneededCharacterCodes();

		// in an Excel table cell with no format, use the cell's format.
		if (fmt.isEmpty() && b && iDepth != -1) {
			String fm = docHeader.getNumberFormats().getFormat((body.getCell(iDepth).getProps().getNumberFormat()));
			if (fm != null && fm.length() > 0)
				fmt = fm;
			else if (tag.getAttribute("type").equals("TIME"))
				fmt = "hh:mm:ss a";
			else
				fmt = "General";
		}
		try {
			// maybe empty node.
			if (tag.getNode().length() > 0) {
				MacroState wms = acquireMacroState();
				// If the equation fails for any reason, the value is read from the data source
				// without it.
				if (tag.getAttribute("equation") != null && tag.getAttribute("equation").length() > 0) {
					try {
						String equation = tag.getAttribute("equation");
						oOut = MacroEvaluator.evaluate(wms, equation, null, dataSources.get(tag.getDatasource()), dataSources.getParameters(), locale, properties);
					} catch (Exception error) {
						log.error("processOut", error);
						Assertions.trap();
						oOut = dataSources.get(tag.getDatasource()).getOut(tag, dataSources.getParameters(), locale, wms);
					}
				} else {
					oOut = dataSources.get(tag.getDatasource()).getOut(tag, dataSources.getParameters(), locale, wms);
				}
				releaseMacroState(wms);
				errorHandler.check(tag, oOut, dataSources.get(tag.getDatasource()), dataSources.getParameters());
				// A data node is written even when the value is null.
				if (report.getDataMode() != 0)		// don't do if at all if none specified.
					createDataElement(tag, tag.formatText(oOut, null, locale, false, false).getText());

				if (oOut != null) {
					oOut = EvsavoWrapper.unbox(oOut);

					// The value must be a byte array. The method returns at once, so no paragraph
					// is opened and no index entry is added.
					if (tag.getAttribute("type").equals("PDF")) {
						this.body.add(new ElementPdf(tag, new ByteArrayInputStream((byte[]) oOut)));
						return li;
					}
					String fm = fmt;
					// When a pattern attribute is present, the named styles SHORT, MEDIUM, LONG
					// and FULL are not passed on, so the text is formatted with a null format.
					if (tag.containsAttribute("pattern") && (fmt.equals("SHORT") || fmt.equals("MEDIUM") || fmt.equals("LONG") || fmt.equals("FULL")))
						fm = null;
					fct = tag.formatText(oOut, fm, locale, false, false);
					if (log.isDebugEnabled())
						log.debug("formatText(" + oOut + ", " + fm + ", " + locale+")");

					// The format is converted only after the text has been formatted. From here
					// on, fmt drives the cell's number format.
					if (fmt.length() > 0)
						fmt = OutTag.convertFormat(fmt);

					if (iDepth != -1) {
						ElementCell cell = body.getCell(iDepth);
						if (!cell.canSetValue(true)) {
							cell.setValue(null);
							cell.setValueType((byte) 0);
						} else {
							int nFmt = cell.getProps().getNumberFormat();
							if (b) {
								String fmt2 = docHeader.getNumberFormats().getFormat((cell.getProps().getNumberFormat()));
								// In Excel the tag's format is registered only when the cell has
								// no format of its own and the tag format is neither empty nor
								// "General".
								if (fmt2.length() == 0 && fmt.length() > 0 && !fmt.contains("General"))
									nFmt = docHeader.getNumberFormats().findOrAdd(fmt);
	
								// a text format ('@') keeps the value as a string.
								boolean bNice = fmt != null && fmt.indexOf('@') == -1;
								// With a text format the value stays a string. Otherwise a string
								// that parses as a number or a date is converted, so the cell
								// holds a typed value, and the text is formatted again.
								if (!bNice)
									cell.setValueType((byte) 0);
								else {
									if (oOut instanceof String) {
										Number n = NumberParser.parse((String) oOut, locale);
										if (n != null) {
											oOut = n;
											fct = tag.formatText(oOut, fmt, locale, false, false);
										} else {
											Object o2 = StringTagFormatter.dataToRaw((String) oOut, tag.getAttribute("type"), fmt, locale, false);
											if (o2 instanceof Date) {
												oOut = o2;
												fct = tag.formatText(oOut, fmt, locale, false, false);
											}
										}
									}
								}
	
							} else if (fmt.length() > 0)
								nFmt = docHeader.getNumberFormats().findOrAdd(fmt);
							boolean bType = tag.getAttribute("type") != null && tag.getAttribute("type").length() > 0;
							// With no format given, the number format index comes from the type
							// attribute if there is one, otherwise from the class of the value.
							if (fmt.length() == 0) {
								if (bType) {
									switch (tag.getAttribute("type")) {
									case "NUMBER":
										nFmt = 3;
										break;
									case "CURRENCY":
										nFmt = docHeader.getNumberFormats().findOrAdd("\"$\"#,##0.00");
										break;
									case "PERCENT":
										nFmt = 10;
										break;
									case "BOTH":
										nFmt = 22;
										break;
									case "DATE":
										nFmt = 14;
										break;
									case "TIME":
										nFmt = 21;
										break;
									}
								} else if (oOut instanceof Date)
									nFmt = 14;
								else if (oOut instanceof Number)
									nFmt = 2;
							}
							// A new props object is built from the old one and then changed,
							// rather than changing the existing props in place. It is replaced
							// only when the chosen format differs from the cell's current one.
							if (nFmt != cell.getProps().getNumberFormat()) {
								cell.setProps(new ElementCellProps(cell, cell.getProps()));
								cell.getProps().setNumberFormat(nFmt);
								cell.setModified(true);
							}
							cell.setValue(null);			// we do this to clear out any left over value in the cell.
							if (oOut instanceof Number || oOut instanceof Date || oOut instanceof EvsavoDateTime) {
								Assertions.check(oOut instanceof Date);
								cell.setValue(oOut);
								// A value type of 2 is left unchanged. Otherwise numbers get type
								// 1 and dates get type 6.
								if (cell.getValueType() != 2) {
									if (oOut instanceof Number)
										cell.setValueType((byte) 1);
									else
										cell.setValueType((byte) 6);
								}

								// Outside Excel the value is always added as text. In Excel it is
								// added as text when the value type is 0, or when the tag has a
								// type and either a pattern or an empty or text ('@') format.
								addAsText = !b || cell.getValueType() == 0;
								if (!addAsText && bType) {
									if (tag.getAttribute("pattern") != null && tag.getAttribute("pattern").length() > 0)
										addAsText = true;
									else
										addAsText = (fmt == null || fmt.length() == 0 || fmt.indexOf('@') != -1);
								}
								// The formatted value is stored for the cell only when no text was
								// added and no condition applies, and not when an Excel template
								// has a typed tag.
								if (!addAsText && !tag.containsAttribute("condition") && (!b || !bType))
									xsnvState.current().setFormattedValue(fct);
							} else
								cell.setValueType((byte) 0);
						}
					}
				}
			}
		} catch (DataSourceException e) {
			// An error the handler ignores produces no output, and the iterator is returned
			// unchanged.
			if (!errorHandler.ignore(tag, e)) {
				if (e.getTag() == null)
					e.setProperties(tag);
				log.error("processOut", e);
				throw e;
			}
			return li;
		} catch (NumberFormatException ee) {
			if (!errorHandler.ignore(tag, ee)) {
				log.error("processOut", ee);
				throw ee;
			}
			return li;
		} catch (IOException e) {
			if (!errorHandler.ignore(tag, e)) {
				log.error("processOut", e);
				// A read error that is not ignored is rethrown as a DataSourceException.
				throw new DataSourceException("Error processing PDF read from tag " + "select", e, 1);
			}
			return li;
		}

		ElementPara paraOld = xsnvState.current().getPara();
		ElementChar charOld = xsnvState.current().getChar();
		ElementPara paraNew = null;
		ElementChar charNew = null;
		// The paragraph opened here is closed with an ElementParaEnd once the output has been
		// added.
		if (this.body.getCurrent() == null) {
			// nothing open in the body, so start a paragraph and character run.
			if (paraOld != null)
				paraNew = paraOld.copy(0, 0);
			else
				paraNew = new ElementPara();
			if (charOld != null)
				charNew = charOld.copy(3, 0);
			else
				charNew = new ElementChar();
			this.body.add(paraNew);
			this.body.add(charNew);
			xsnvState.current().setPara(paraNew);
			xsnvState.current().setChar(charNew);
		}

		liRtn = processDisplay(tag.getAttribute("display"), fct == null ? null : fct.getText(), li, tag.getDatasource());
		// A display result takes priority over the other outputs, and it also clears the cell
		// value and the current state. Next in order come the condition, then the debug
		// placeholder for a missing node, then plain text.
		if (liRtn != null) {
			li = liRtn;
			xsnvState.current().clear();
			if (iDepth != -1) {
				ElementCell cell = body.getCell(iDepth);
				cell.setValue(null);
				cell.setValueType((byte) 0);
			}
		} else if (tag.containsAttribute("condition"))
			li = applyConditionalFormatting2(li, tag, fct == null ? "" : fct.getText(), oOut, false);
		else if (fct == null && report.isDebugMode())
			li = addElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
		else if (addAsText && fct != null && fct.getText().length() > 0) {
			// The colored run is a copy, so the current character run is left unchanged.
			if (fct.getColor() != null) {
				ElementChar chr = xsnvState.current().getChar();
				ElementChar chrColor = (chr != null ? new ElementChar(chr) : new ElementChar());
				chrColor.setColor(new ColorProperty(fct.getColor()));

				addElement(li, chrColor, false);
			}

			li = addText(li, fct.getText());
		}
		if (paraNew != null) {
			xsnvState.current().setPara(paraNew);
			xsnvState.current().setChar(charNew);
			this.body.addEnd(new ElementParaEnd(paraNew));
		}

		addIndexEntry(this.body, li);

		return li;
	}

	/**
	 * If the source is at an index entry and the body ends with text, adds a copy of the entry holding that text.
	 */
	private void addIndexEntry(DocBody dest, DocIterator src) {
		// The source must be at an index entry and the body must end with text. The copied entry
		// takes that text.
		if (!(src.peek() instanceof ElementFieldIndexEntry) || !(dest.getLast() instanceof ElementText))
			return;

		ElementFieldIndexEntry xe = (ElementFieldIndexEntry)src.get();
		xe = new ElementFieldIndexEntry(xe, 3);

		ElementText text = (ElementText)dest.getLast();
		xe.setText(text.getText());
		dest.add(xe);
	}

	/**
	 * Even if there is no data to output, we want to output a full 'node' to the data section.
	 *
	 * @param tag			tag being processed - we use BaseTag.class to generalize for all tags.
	 * @param strVal		any text associated with the tag.
	 * @return the created data element, or null if no data mode is set.
	 * @throws DataSourceException
	 * @throws TinyException
	 */
	private XmlElement createDataElement(BaseTag tag, String strVal)
		throws DataSourceException, TinyException
	{
		if (this.report.getDataMode() == 0)
			return null;

		String name = tag.getAttribute("nickname");
		// Surrounding brackets are removed, so "[Total]" becomes "Total". A lone "[" has a length
		// of 1 and is left as it is.
		if (name.length() > 1 && name.charAt(0) == '[' && name.charAt(name.length() - 1) == ']')
			name = name.substring(1, name.length() - 1);
		name = StringUtils.makeSafeElementName(name);

		// If no usable name remains, the tag's node name is used.
		if (name == null || name.length() == 0) {
			name = tag.tagNodeName();
		}
		// The node is added under the innermost element, so dataXmlStack must not be empty.
		XmlElement doc = this.dataXmlStack.getLast().addChild(name);

		// Mode bit 4 writes all attributes; otherwise bit 2 writes only the select. Bit 1 adds the
		// text. For example, mode 5 writes all attributes plus the text.
		if ((this.report.getDataMode() & 4) != 0) {
			for (Map.Entry<String, String> eAtt : tag.getAttributes().entrySet()) {
				doc.setAttribute(eAtt.getKey(), eAtt.getValue());
			}
		} else if ((this.report.getDataMode() & 2) != 0) {
			Assertions.trap();
			doc.setAttribute("select", tag.getNode());
		}

		if ((this.report.getDataMode() & 1) != 0 && strVal != null)
			doc.setText(strVal);

		return doc;
	}



	/**
	 * Applies the formatting of each set in the condition attribute whose condition holds, then adds the text.
	 *
	 * @return the continued iterator.
	 * @throws DataSourceException
	 * @throws InvalidImportException
	 * @throws TagException
	 * @throws OutputLimitationException
	 * @throws TemplateParseException
	 * @throws IOException
	 */
	private DocIterator applyConditionalFormatting2(DocIterator li, OutTag tag, String str, Object data, boolean clearContents)
		throws DataSourceException, InvalidImportException, TagException, OutputLimitationException, TemplateParseException, IOException {
		String setsString = null;

		try {
			if (!tag.containsAttribute("condition"))
				return li;

			//we use ;; as set delimiters condition1::format1;;condition2::format2
			//we use // as format delimiter bold//color:red
			setsString = tag.getAttribute("condition");

			// Tokens are preserved, so an empty set such as the middle one in "c1::f1;;;;c2::f2"
			// stays in the array. It is then skipped because it has fewer than two parts. A blank
			// condition attribute gives no sets, and the plain text is added.
			String[] aSets = org.apache.commons.lang3.StringUtils.splitByWholeSeparatorPreserveAllTokens(setsString.trim(), ";;");

			if (aSets.length == 0)
				return addText(li, str);

			// chrPre collects the formatting and chrPost keeps the run as it was. After the text,
			// chrPost is added back so the formatting does not leak into what follows. When
			// clearContents is true, the run is not restored.
			ElementChar chrPre = new ElementChar(xsnvState.current().getChar());
			ElementChar chrPost = new ElementChar(xsnvState.current().getChar());
			ElementCell cell = null;
			if (this.body.isInTable()) {
				cell = this.body.getCell(this.body.getTableDepth());
				if (cell.getValueType() == 7)
					cell.setValueType((byte) 0);
			}

			for (String setIt : aSets) {
				String[] aConditionSet = org.apache.commons.lang3.StringUtils.splitByWholeSeparatorPreserveAllTokens(setIt.trim(), "::");
				if (aConditionSet.length >= 2) {
					String condition = aConditionSet[0].trim(), result = aConditionSet[1].trim(), 
							stop = aConditionSet.length >= 3 ? aConditionSet[2].trim() : "false";
					// A condition without a leading "=" is given one rather than being rejected.
					if (!condition.startsWith("=")) {
						log.warn(String.format("Condition [%s] doesn't start with [%s].  Fixing.", condition, "="));
						condition = "=" + condition;
					}
	
					MacroState wms = acquireMacroState();
					boolean eval = MacroEvaluator.evaluateBoolean(condition, null, dataSources.get(tag.getDatasource()), dataSources.getParameters(), locale, wms, properties);
					releaseMacroState(wms);
					if (eval) {
						// mark the cell contents as changed.
						if (cell != null)
							cell.setModified(true);

						String[] aResult = org.apache.commons.lang3.StringUtils.splitByWholeSeparatorPreserveAllTokens(result.trim(), "//");
						for (String aRe : aResult) {
							String format = aRe.trim();

							FormatProcessor xsnvProc = new FormatProcessor();
							// Every FormatState gets the same chrPre object, so the formats of all
							// matching sets build up on one character run.
							FormatState formatState = createXsnvState(chrPre, cell);
							xsnvProc.apply(format, tag, formatState, data);
							// Did the processing generate new output data? If so let it wipe out the old data.
							if (!org.apache.commons.lang3.StringUtils.isEmpty(formatState.outputText))
								str = formatState.outputText;
						}
						if (stop.equalsIgnoreCase("true"))
							break;
					}
				}
			}

			if (!chrPre.equals(chrPost))
				li = addElement(li, chrPre, true);

			li = addText(li, str);
			if (chrPost != null && !clearContents)
				li = addElement(li, chrPost, true);

		} catch (Exception error) {
			log.error("applyConditionalFormatting(" + setsString + ")", error);
			li = addText(li, str);		// at least return any initial data.
		}

		return li;
	}


	/**
	 * Create the XSNV formatting state.
	 * 
	 * @param preChar		the character state before any formatting applied.
	 * @param cell			the table cell being formatted, or null if not in a table.
	 * @return the new state.
	 */
	private FormatState createXsnvState(ElementChar preChar, ElementCell cell) {
		FormatState state = new FormatState();
		state.chr = preChar;
		state.cell = cell;
		state.locale = this.locale;
		state.setContext(this);
		state.header = this.docHeader;
		return state;
	}

	/**
	 * Runs the query of a query tag and records it in the data section.
	 */
	private DocIterator processQuery(DocIterator li, QueryTag tag) throws DataSourceException, TinyException
	{
		try {
			boolean b = dataSources.get(tag.getDatasource()).addQuery(tag, dataSources.getParameters());

			// A false result from addQuery is passed to the handler as null.
			errorHandler.check(tag, b ? Boolean.valueOf(b) : null, dataSources.get(tag.getDatasource()), dataSources.getParameters());
			this.body.setPosition(li);
			createDataElement(tag, null);
		} catch (DataSourceException dse) {
			// When the error is ignored, no data node is created.
			if (!errorHandler.ignore(tag, dse)) {
				log.error("processQuery", dse);
				throw dse;
			}
		}

		return li;
	}
}
