/*
 * Builds chart elements for a template from the chart parts of an Office package. It picks a
 * tagged or native chart element, loads the chart XML, records a sheet name taken from its
 * formulas, and copies the chart's relationships part. Each relationship target is then pulled in
 * as an embedded xlsx workbook, as a picture registered with the parser, or as a generic part
 * added to the chart. When a tagged chart has no relationships part and the options ask for
 * embedded data, a preview workbook, relationships text and an external data reference are
 * generated before the sheet writer fills in the data.
 */
package net.evsavo.format.chart;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.SimpleChartDataSet;
import net.evsavo.document.Document;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartBase;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementPict;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.EnvSupport;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.ChartTagUpdater;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.FormatParser;
import net.evsavo.format.pptx.PptxParser;
import net.evsavo.format.wordml.DocxParser;
import net.evsavo.format.xlsx.XlsxParser;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.FormulaParser;
import net.evsavo.util.TextUtils;
import net.evsavo.xmlreport.AlreadyProcessedException;
import net.evsavo.xmlreport.LoadStream;
import net.evsavo.xmlreport.ProcessDocx;
import net.evsavo.xmlreport.ProcessPptx;
import net.evsavo.xmlreport.ProcessXlsx;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.SetupException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * A class responsible for creating and populating ElementChartBase objects with chart data.
 */
public class ChartPartImporter {

	/**
	 * Prefix for the generated preview workbook name, which buildEmbeddedChartParts joins with the
	 * chart's unique id and ".xlsx".
	 */
	public static String chartPreviewPrefix = "Evsavo_ChartPreview_";

	public static String chartDataPrefix = "Evsavo_ChartData_";

	/**
	 * Of these pass numbers, only MODE_SECOND changes behaviour in this class: it makes
	 * getChartPartPath use findRelationship instead of getRelationship.
	 */
	public static final int MODE_FIRST = 1;

	public static final int MODE_SECOND = 2;

	public static final int MODE_THIRD = 3;

	/**
	 * First, second or third mode/pass.
	 */
	private int mode;

	/**
	 * Root folder of the document parts being processed.
	 */
	private String rootFolder;
	/**
	 * Instance of parser for current file.
	 */
	private FormatParser parser;
	private static Logger logger = Logger.getLogger(ChartPartImporter.class);
	private final ReportProperties properties;

	public ChartPartImporter(FormatParser parser, int mode, String rootFolder, ReportProperties properties) {
		this.parser = parser;
		this.mode = mode;
		this.rootFolder = rootFolder;
		this.properties = properties;
	}

	/**
	 * Returns true if there is a match (processor mode and processor types) 
	 * between chart type (embedded or native) and the template being built.
	 * 
	 * @return true if the processor matches the parser's format
	 */
	public boolean hasMatchingProcessor() {
		// Each parser type must be paired with its own processor type; a parser of any other type
		// falls through to the assertion and yields false.
		if (parser instanceof DocxParser)
			return parser.getProcessor() instanceof ProcessDocx;
		else if (parser instanceof XlsxParser)
			return parser.getProcessor() instanceof ProcessXlsx;
		else if (parser instanceof PptxParser)
			return parser.getProcessor() instanceof ProcessPptx;

		// This can never happen.
		EnvSupport.assertFail();
		return false;
	}

	/**
	 * Creates a chart object for given ElementPict object.
	 *
	 * @param pictOn image to place chart into top left corner of.
	 * @param attrs attributes from the <c:chart> tag.
	 * @throws TemplateParseException
	 */
	public ElementChartBase createChartElement(ElementPict pictOn,
			FormatParser.Attributes attrs) throws TemplateParseException {

		// A tag is built only when the picture's tag text starts with <wr:chart. A TagException
		// from the factory is swallowed, so a bad tag leaves tag null and the picture becomes a
		// native chart.
		ChartTag tag = null;
		try {
			if (!TextUtils.isEmpty(pictOn.getTagText()) &&
					pictOn.getTagText().startsWith("<wr:chart")) {
				//MS Word add a <w:instrText> with chart tag.
				tag = (ChartTag)BaseTag.factory(pictOn.getTagText(), 0, true);
			}
		} catch (TagException e1) {
		}
		ElementChartBase chartOn;
		// Tagged pictures become ElementChart with the tag cut down to its object attributes;
		// untagged ones become ElementChartNative.
		if (tag != null) {
			chartOn = net.evsavo.document.element.ElementChart.create(pictOn);
			tag.reduceToObjectAttributes();
			chartOn.setTag(tag);
		}
		else
			chartOn = net.evsavo.document.element.ElementChartNative.create(pictOn);
		String id = attrs.getValue("r:id");
		String chartPartFilename = getChartPartPath(id);
		String importFilename = null;
		try {
			// A missing or empty chart part still returns a chart element, holding the part's file
			// name with null XML, rather than failing.
			byte[] chartFileBytes = parser.getPackage().getPartBytes(chartPartFilename);
			if (chartFileBytes == null || chartFileBytes.length == 0) {
				EnvSupport.assertFail();  // this should never happen
				chartOn.setChartPart(net.evsavo.util.PathUtils.getFileName(chartPartFilename), null);
				return chartOn;
			}


			XmlDocument docChart = XmlDocument.load(new ByteArrayInputStream(chartFileBytes));

			// Walks every c:f formula in document order and keeps the sheet name of the first
			// formula whose first parsed reference has a non-empty one; later formulas are ignored
			// after the break.
			net.evsavo.env.xml.XmlNodeList formulaNodes = docChart.selectNodes("c",
					"http://schemas.openxmlformats.org/drawingml/2006/chart", "//c:f");
			for (Iterator formulaNodeIter = formulaNodes.iterator(); formulaNodeIter.hasNext();) {
				XmlElement formulaNode = (XmlElement)formulaNodeIter.next();
				String name = FormulaParser.parse(formulaNode.getText())[0].getSheetName();
				if (!TextUtils.isEmpty(name)) {
					chartOn.setSheetName(name);
					break;
				}
			}

			chartOn.setChartPart(net.evsavo.util.PathUtils.getFileName(chartPartFilename), docChart.toXml(false));
			// The tag is updated only after setChartPart, because the update reads the chart XML
			// back through getChartXml.
			if (chartOn.getTag() instanceof ChartTag) {
				tag = ChartTagUpdater.update(parser.getDocument().getOptions(), (ChartTag)chartOn.getTag(), chartOn.getChartXml());
				chartOn.setTag(tag);
			}

			// get the relationships part that belongs to the chart part
			chartPartFilename = net.evsavo.util.PathUtils.toWindowsSeparators(chartPartFilename);
			int pos = chartPartFilename.lastIndexOf('\\');
			String chartRelsPartFilename = chartPartFilename.substring(0, pos) + "\\_rels" + chartPartFilename.substring(pos) + ".rels";
			byte[] chartRelsPartBytes = parser.getPackage().getPartBytes(chartRelsPartFilename);
			// Without a relationships part there is no data source to import. Only a tagged
			// ElementChart with the embed-data option gets generated parts; any other chart is
			// returned as loaded.
			if (chartRelsPartBytes == null) {
				if (parser.getDocument().getOptions().isEmbedChartData() && chartOn instanceof ElementChart) {
					//constructed chart - set up the embedded xlsx for it
					try {
						// Every checked failure from building the parts is rewrapped as a
						// TemplateParseException carrying the same message, so callers only have
						// to handle that one type.
						buildEmbeddedChartParts((ElementChart)chartOn, chartRelsPartFilename);
					} catch (SetupException e) {
						throw new TemplateParseException(e, 2, e.getMessage(), 0);
					} catch (OutputLimitationException e) {
						throw new TemplateParseException(e, 2, e.getMessage(), 0);
					} catch (AlreadyProcessedException e) {
						throw new TemplateParseException(e, 2, e.getMessage(), 0);
					} catch (TemplateParseException e) {
						throw new TemplateParseException(e, 2, e.getMessage(), 0);
					} catch (DataSourceException e) {
						throw new TemplateParseException(e, 2, e.getMessage(), 0);
					} catch (TagException e) {
						throw new TemplateParseException(e, 2, e.getMessage(), 0);
					} catch (IllegalArgumentException e) {
						throw new TemplateParseException(e, 2, e.getMessage(), 0);
					}
				}
				return chartOn;
			}
			// The raw relationships text is stored on the chart under its file name before its
			// targets are walked.
			chartOn.setRelsPart(new File(chartRelsPartFilename).getName(), new String(chartRelsPartBytes, StandardCharsets.UTF_8));
			XmlDocument chartRelsDoc = XmlDocument.load(new ByteArrayInputStream(chartRelsPartBytes));
			net.evsavo.env.xml.XmlNodeList relElems = chartRelsDoc.selectNodes("ns",
					"http://schemas.openxmlformats.org/package/2006/relationships", "//ns:Relationship");
			boolean containsOLERef = false;
			boolean gotEmbeddedExcelFile = false;
			for (Iterator relsIter = relElems.iterator(); relsIter.hasNext();) {
				XmlElement relElem = (XmlElement)relsIter.next();
				// importFilename follows the latest target so that a FileNotFoundException in the
				// catch below can name the linked file.
				String target = importFilename = relElem.getAttribute("Target");
				String type = relElem.getAttribute("Type");

				// A workbook target is attached to the chart and, while parseXlsx holds, parsed
				// into a document; it also marks the chart as having embedded data.
				if (TextUtils.endsWithIgnoreCase(target, ".xlsx")) {

					boolean copyXlsx = (chartOn instanceof ElementChartNative) && hasMatchingProcessor();
					boolean parseXlsx = (chartOn instanceof ElementChartNative) && !hasMatchingProcessor();

					parseXlsx = copyXlsx = true;
					if (copyXlsx || parseXlsx) {
						attachEmbeddedExcel(target, chartOn);
						if (parseXlsx)
							parseEmbeddedXlsx(chartOn);
					}
					gotEmbeddedExcelFile = true;
				} else if (target != null) {
					// Non-workbook targets are resolved relative to the charts folder under
					// rootFolder and read from the package.
					importFilename = net.evsavo.util.PathUtils.combine(rootFolder + "/charts/", target);
					byte[] bytes = parser.getPackage().getPartBytes(importFilename);
					if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image".equals(type)) {
						// The first three characters of the target are dropped, e.g.
						// ../media/image1.png becomes rootFolder/media/image1.png when the
						// extension already fits the bytes.
						String filename = rootFolder + "/" + ImageHandler.ensureCorrectExtension(target, bytes).substring(3);
						// The picture index returned by the parser is bound to the relationship
						// Id, so the chart can reference the picture by that id.
						int pcInd = parser.addPicture(filename, HtmlImage.stringToTypeNoError(importFilename), bytes, false);
						chartOn.addImageRelationship(pcInd, relElem.getAttribute("Id"));
					} else {
						boolean bReg = target.startsWith("colors") || target.startsWith("style");
						boolean bShape = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes".equals(type);
						EnvSupport.assertTrue( !bReg && !bShape );  // colors, style and user shape parts are not expected here
						// The content type is looked up by the raw target, while the bytes are
						// stored under the resolved path.
						String contentType = parser.getPackage().getContentType(target);
						chartOn.addPart(importFilename, contentType, bytes);
					}
				}
			}  // end for relsIter
			// A chart without a workbook target is still returned; the absence is only logged at
			// debug level.
			if (!gotEmbeddedExcelFile) {
				if (logger.isDebugEnabled())
					logger.debug("Embedded XLSX data not found for native chart.");
				if (containsOLERef)
					throw new TemplateParseException(new TemplateParseException(
							"OLE reference detected. Note: only default, Office 2007+ style, embedded XLSX data stores are supported.",
							2), 2, parser.getSourceName(), parser.getLineNumber());
			}
			return chartOn;
		} catch (TinyException | IOException | TagException e) {
			// A FileNotFoundException with a known target becomes a level 3 "Linked file" error.
			// Every other failure is wrapped with the parser's source name and line number.
			if (e instanceof FileNotFoundException && !TextUtils.isEmpty(importFilename))
				throw new TemplateParseException("Linked file: " + importFilename + " not found", e, 3);
			throw new TemplateParseException(e, 2, parser.getSourceName(), parser.getLineNumber());
		}
	}

	/**
	 * Resolves the relationship id to its target, strips all leading dots and slashes, and
	 * prefixes rootFolder, e.g. ../charts/chart1.xml becomes rootFolder/charts/chart1.xml.
	 */
	private String getChartPartPath(String id) {
		StringBuilder filename;
		if (mode == MODE_SECOND)
			filename = new StringBuilder(parser.getPackage().findRelationship(id).getTarget());
		else
			filename = new StringBuilder(parser.getPackage().getRelationship(id).getTarget());
		while (filename.length() > 0 &&
				(filename.charAt(0) == '.' || filename.charAt(0) == '/' || filename.charAt(0) == '\\'))
			filename.deleteCharAt(0);

		return rootFolder + '/' + filename.toString();
	}

	/**
	 * Attach the embedded Excel file as a byte array to the chart.
	 * 
	 * @param excelFileName path to xlsx file
	 * @param chart chart to attach to
	 * @throws IOException if problem extracting embedded Excel document
	 */
	private void attachEmbeddedExcel(String excelFileName, ElementChartBase chart)
			throws IOException {

		boolean inDocxFile;
		byte[] excelFileBytes;
		// A path of type 1 that does not exist on disk is treated as a package part under the
		// charts folder. Anything else is read through a stream.
		if (net.evsavo.util.PathUtils.getPathType(excelFileName) == 1 &&
				!new File(excelFileName).exists()) {
			inDocxFile = true;
			excelFileName = net.evsavo.util.PathUtils.combine(rootFolder + "/charts/", excelFileName);
			excelFileBytes = parser.getPackage().getPartBytes(excelFileName);
		}
		else {
			EnvSupport.assertTrue(! excelFileName.startsWith("file"));
			inDocxFile = false;
			InputStream stream = net.evsavo.util.PathUtils.openStream(excelFileName);
			excelFileBytes = net.evsavo.util.PathUtils.readBytes(stream);
			stream.close();
		}

		// inDocxFile tells the chart whether the workbook bytes came from the package or from
		// outside it.
		chart.setEmbeddedXlsx(excelFileName, excelFileBytes, inDocxFile);
	}


	/**
	 * Parse the chart's embedded xlsx.
	 * 
	 * @param chart chart with excel sheet embedded
	 * @throws IOException if there is a problem parsing the xlsx doc
	 */
	private void parseEmbeddedXlsx(ElementChartBase chart)
			throws IOException, TinyException {

		// Reads the bytes that attachEmbeddedExcel stored, so that method must run first for the
		// same chart.
		net.evsavo.format.ZipParser zipParser = new net.evsavo.format.ZipParser(
				9, new ByteArrayInputStream(chart.getEmbeddedXlsxBytes()));
		XlsxParser xlsxParser = new XlsxParser(zipParser, 0, properties);
		// The zip parser and the xlsx parser refer to each other; the back link is set before the
		// document is requested.
		zipParser.setParser(xlsxParser);
		Document xlsxDoc = xlsxParser.getDocument();
		chart.setEmbeddedXlsxDocument(chart.getEmbeddedXlsxName(), xlsxDoc);
	}

	/**
	 * Add an empty embedded xlsx file and its relationship to the chart, then build the chart data.
	 *
	 * @param chartOn chart to add to.
	 * @param chartRelsPartFilename path of the chart's relationships part.
 	 */
	private void buildEmbeddedChartParts(ElementChart chartOn, String chartRelsPartFilename) throws IOException, SetupException, TagException, DataSourceException, TemplateParseException, AlreadyProcessedException, OutputLimitationException, IllegalArgumentException {
		// File names include the chart's unique id, so several generated charts in one document
		// get distinct parts.
		String xlsxFilename = chartPreviewPrefix + chartOn.getUniqueId() + ".xlsx";
		String colorFilename = "colors" + chartOn.getUniqueId() + ".xml";
		String styleFilename = "style" + chartOn.getUniqueId() + ".xml";

		LoadStream stream = SystemWrapper.loadResource("chart1_onlyXlsx.xml.rels", 31);
		String chartRels = IOUtils.toString(stream.getStream(), "UTF8");
		stream.close();
		// The template relationships text names EmptyOneWorksheet.xlsx; swapping in the generated
		// name makes it point at the workbook added below.
		chartRels = chartRels.replace("EmptyOneWorksheet.xlsx", xlsxFilename);
		chartOn.setRelsPart(new File(chartRelsPartFilename).getName(), chartRels);

		// add the embedded XLSX
		stream = SystemWrapper.loadResource("EmptyOneWorksheet.xlsx", 31);
		// The empty workbook is stored under the embeddings folder with backslash separators and
		// flagged as living in the package.
		chartOn.setEmbeddedXlsx(rootFolder + "\\embeddings\\" + xlsxFilename, IOUtils.toByteArray(stream.getStream()), true);
		stream.close();

		//we need to set what sort of chart we're making.
		String xAxisType = chartOn.getTag().getAttribute(BaseTag.indexProperty("graph{0}-data{1}-type", 0, 0));
		// When the first graph's first data series gives no type, the x axis falls back to "cat".
		if (TextUtils.isEmpty(xAxisType))
			xAxisType = "cat";

		// The data set's chart type comes from the tag attribute of graph 0.
		ChartDataSet chartData = new SimpleChartDataSet(chartOn.getTag().getAttribute(ChartTag.indexProperty("graph{0}-type", 0)), xAxisType);
		chartOn.setDataSet(chartData);

		ChartSheetWriter pcx = new ChartSheetWriter();
		XmlDocument docChart = XmlDocument.parse(chartOn.getChartXml());
		// Adds a c:externalData element that refers by r:id to rId3, with autoUpdate set to 0, to
		// the chart's root element.
		XmlElement element = docChart.getRootElement().addElement(ChartXml.NAMESPACE, "c:externalData").addAttribute(ChartXml.NAMESPACE, "r:id", "rId3");
		element.addElement(ChartXml.NAMESPACE, "c:autoUpdate").setAttribute("val", Integer.toString(0));
		chartOn.setChartXml(docChart.toXml(false));
		// The edited XML and the constructed flag are stored before writeChart runs, so the writer
		// sees the new external data element.
		chartOn.setConstructed(true);
		pcx.writeChart(chartOn);
	}
}
