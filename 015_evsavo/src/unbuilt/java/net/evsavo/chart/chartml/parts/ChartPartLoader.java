/*
 * Loads one chart part from an Office package for a Word, Excel or PowerPoint parser and attaches
 * it to a chart element. createChart picks a tagged or native chart element and resolves the
 * relationship id to a part path under the base folder. loadChartPart then reads and rewrites the
 * chart XML, scans it for feature support, and walks the chart's .rels file. From that file it
 * attaches the embedded or linked workbook, images and other related parts. When the chart has no
 * rels and chart preview is on, a workbook and rels are generated for a tagged chart instead. The
 * parser kind and base folder are fixed at construction and steer every path built later.
 */
package net.evsavo.chart.chartml.parts;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import net.evsavo.chart.chartml.ChartNamespaces;
import net.evsavo.chart.chartml.ChartPartWriter;
import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.chart.datasource.category.CategoryChartDataSet;
import net.evsavo.document.Document;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartBase;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementPict;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.LogFactory;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.env.xml.XmlParser;
import net.evsavo.format.DocumentParser;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.ZipParser;
import net.evsavo.format.docx.WordmlParser;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.pptx.PptxParser;
import net.evsavo.format.wordml.WordmlDocumentParser;
import net.evsavo.format.xlsx.XlsxParser;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.FileUtil;
import net.evsavo.util.FormulaParser;
import net.evsavo.util.StringUtils;
import net.evsavo.xmlreport.AlreadyProcessedException;
import net.evsavo.xmlreport.LoadStream;
import net.evsavo.xmlreport.ProcessDocx;
import net.evsavo.xmlreport.ProcessPptx;
import net.evsavo.xmlreport.ProcessXlsx;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.SetupException;

import org.apache.commons.io.IOUtils;

/**
 * Load a chartX.xml from a document, include its related ranges and such.
 */
public class ChartPartLoader {
    private static final LogFactory log = LogFactory.getLogger(ChartPartLoader.class);

    /**
     * Prefix for the names of generated preview workbooks; generateChartWorkbook appends the chart
     * index and ".xlsx".
     */
    public static final String chartPreviewPrefix = "Evsavo_ChartPreview_";

    public static final String chartDataPrefix = "Evsavo_ChartData_";

    // parser kind: 1 = Word, 2 = Excel, 3 = PowerPoint
    private final int parserKind;

    // base path (either "xl", "word", or "ppt")
    private final String basePath;
    private final DocumentParser parser;
    private final ReportProperties reportProperties;

    /**
     * Throws IllegalArgumentException, through parserKind, for any parser that is not a Word,
     * Excel or PowerPoint parser.
     */
    public ChartPartLoader(DocumentParser parser) {
        this.parser = parser;
        parserKind = parserKind(parser);
        basePath = parserName(parser);
        reportProperties = parser.getReportProperties();
    }

    /**
     * Kept in step with parserName: both test the same three parser types in the same order.
     */
    private int parserKind(DocumentParser parser)
    {
        if (parser instanceof WordmlParser)
            return 1;
        if (parser instanceof XlsxParser)
            return 2;
        if (parser instanceof PptxParser)
            return 3;
        throw new IllegalArgumentException("Unknown parser: " + parser.getClass().getName());
    }

    private String parserName(DocumentParser parser)
    {
        if (parser instanceof WordmlParser)
            return "word";
        if (parser instanceof XlsxParser)
            return "xl";
        if (parser instanceof PptxParser)
            return "ppt";
        throw new IllegalArgumentException("Unknown parser: " + parser.getClass().getName());
    }

    public DocumentParser getParser() {
        return parser;
    }

    /**
     * Checks WordmlDocumentParser here, not WordmlParser as the constructor does, and pairs each
     * parser type with its own process-report type; any other parser gives false.
     */
    public boolean isReportProcessor() {
        if (parser instanceof WordmlDocumentParser)
            return (parser.getProcessReport() instanceof ProcessDocx);
        if (parser instanceof XlsxParser)
            return (parser.getProcessReport() instanceof ProcessXlsx);
        if (parser instanceof PptxParser)
            return (parser.getProcessReport() instanceof ProcessPptx);
        Diagnostics.trap();
        return false;
    }

    /**
     * Load a chart for a picture element.
     * @param pictOn the picture element holding the chart.
     * @param attrs the parser attributes holding the chart's relationship id.
     */
    public ElementChartBase createChart(ElementPict pictOn, DocumentParser.ParserAttributes attrs) throws TemplateParseException {
        // The element is built before the part is loaded, because loadChartPart fills the element
        // in place and returns that same object.
        ElementChartBase elementChart = buildChart(pictOn);
        String chartPartPath = resolveChartPath(attrs.getValue("r:id"));
        return loadChartPart(chartPartPath, elementChart);
    }

    /**
     * A chart tag gives an ElementChart that carries the tag and its "chart-alt-text" attribute;
     * without a tag the chart is treated as a native ElementChartNative.
     */
    private ElementChartBase buildChart(ElementPict pict)
    {
        ElementChartBase chart;
        ChartTag tag = findChartTag(pict);
        if (tag != null) {
            chart = ElementChart.create(pict);
            // The tag is reduced to its object attributes before it is stored on the chart.
            tag.reduceToObjectAttributes();
            chart.setTag(tag);
            chart.setAltText(tag.getAttribute("chart-alt-text"));
        } else
            chart = ElementChartNative.create(pict);

        return chart;
    }

    private ChartTag findChartTag(ElementPict pict)
    {
        if (pict.getTag() instanceof ChartTag)
            return (ChartTag) pict.getTag();
        // When the picture has no ChartTag, the tag may sit in the description text, as alt text
        // starting with "<wr:chart".
        return parseChartTag(pict.getDescription());
    }

    private ChartTag parseChartTag(String description)
    {
        try {
            if ((StringUtils.isNullOrEmpty(description) || (!description.startsWith("<wr:chart"))))
                return null;
            // A description that fails to parse as a tag gives null here, so the chart falls back
            // to a native chart instead of failing the load.
            return (ChartTag) BaseTag.factory(description, 0, true);
        } catch (TagException e) {
            return null;
        }
    }

    /**
     * Marks each c:separator element whose content is short and ends in a newline with %WR_NEW_LINE%,
     * so the newline is kept.
     * @param docChart - The document for the chart part
     * @param originalXml - The entire xml for the docChart document
     */
    private void markSeparatorNewlines(XmlDocument docChart, String originalXml) {
        // The matching works on the raw text because the test is on the literal characters before
        // the closing tag. Each node is paired with the next textual "<c:separator>" in document
        // order, so only that exact spelling of the opening tag lines up.
        XmlNodeList seps = docChart.selectNodes("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "//c:separator");
        int start = 0;
        String nodeString = "<c:separator>";
        Iterator<XmlNode> it = seps.iterator();
        while (it.hasNext()) {
            XmlNode sepNode = it.next();
            int open = originalXml.indexOf(nodeString, start);
            int close = originalXml.indexOf("</c:separator>", open + 1);
            start = open + 1;
            // The content length is close - open - 13, so the test allows at most 5 characters;
            // for "<c:separator>\n</c:separator>", close - open is 14 (at most 18) and the
            // character before the closing tag is '\n', so the node is marked.
            if(close - open <= nodeString.length() + 5 && originalXml.charAt(close - 1) == '\n') {
                // short separator content that ends in a newline: mark it
                sepNode.setText("%WR_NEW_LINE%");
            }
        }
    }

    private ElementChartBase loadChartPart(String chartPartPath, ElementChartBase elementChart) throws TemplateParseException {
        String importFilename = null;

        try {
            // chartXX.xml
            byte[] b;
            // An empty or missing chart part skips all processing and is stored with null XML in
            // the final else branch.
            b = parser.getFile().getBytes(chartPartPath);
            if (b != null && b.length != 0) {
                XmlDocument docChart = XmlDocument.parse(new ByteArrayInputStream(b));

                // keep newlines in c:separator elements with a %WR_NEW_LINE% marker
                markSeparatorNewlines(docChart, new String(b, StandardCharsets.UTF_8));

                String worksheetName = findWorksheetName(docChart);
                if (!StringUtils.isNullOrEmpty(worksheetName))
                    elementChart.setWorksheetName(worksheetName);

                // The stored XML is the reserialized document, which includes the separator
                // markers and not the raw bytes.
                elementChart.setChartPart(FileUtil.normalizePath(chartPartPath), docChart.toXml(false));

                try {
                    // scan the chart xml for features that are not supported
                    String chartData = elementChart.getChartXml();
                    // Each chart gets a new collector fed with the stored chart XML; any failure
                    // here is logged and the load goes on.
                    XmlParser.parse(new ByteArrayInputStream(chartData.getBytes()), new ChartXmlCollector(parser.getDocument(), parser.getProcessReport()));
                } catch (Exception e) {
                    // not fatal
                    log.warn("Failed to parse chart xml to verify features.", e);
                }


                // chartXX.rels
                chartPartPath = FileUtil.toBackslashPath(chartPartPath);
                int pos = chartPartPath.lastIndexOf('\\');
                // For a backslash path such as word\charts\chart1.xml this gives
                // word\charts\_rels\chart1.xml.rels.
                String chartRelsPartFilename = chartPartPath.substring(0, pos) + "\\_rels" + chartPartPath.substring(pos) + ".rels";
                b = parser.getFile().getBytes(chartRelsPartFilename);
                if (b != null) {
                    // The raw rels text is stored under its bare file name before it is parsed, so
                    // it is kept even if the relationship walk below fails.
                    elementChart.setRelsXml((new File(chartRelsPartFilename)).getName(), new String(b, StandardCharsets.UTF_8));
                    XmlDocument chartRelsDoc = XmlDocument.parse(new ByteArrayInputStream(b));

                    XmlNodeList relElems = chartRelsDoc.selectNodes("ns", "http://schemas.openxmlformats.org/package/2006/relationships", "//ns:Relationship");
                    boolean containsOLERef = false;
                    boolean gotEmbeddedExcelFile = false;
                    for (Iterator<XmlNode> relsIter = relElems.iterator(); relsIter.hasNext(); ) {
                        XmlNode relElem = relsIter.next();
                        // importFilename tracks the current target so the catch block can name the
                        // missing linked file.
                        String target = importFilename = relElem.getAttribute("Target");
                        String type = relElem.getAttribute("Type");

                        // handle Excel immediately (don't need binary or content data)
                        if (StringUtils.strContains(target, ".xlsx")) {
                            boolean copyXlsx = (elementChart instanceof ElementChartNative && isReportProcessor());
                            boolean parseXlsx = (elementChart instanceof ElementChartNative && !isReportProcessor());
                            parseXlsx = true;
                            copyXlsx = true;
                            if (copyXlsx || parseXlsx) {
                                // The workbook is attached before parsing, because
                                // parseEmbeddedXlsx reads the bytes that attachEmbeddedXlsx stored
                                // on the chart.
                                attachEmbeddedXlsx(target, elementChart);
                                if (parseXlsx) {
                                    parseEmbeddedXlsx(elementChart);
                                }
                            }
                            gotEmbeddedExcelFile = true;
                            continue;
                        }
                        if (target != null) {
                            // Other targets are resolved relative to the base folder's charts
                            // directory; for example, "../media/image1.png" under "word" becomes
                            // "word/charts/../media/image1.png".
                            importFilename = FileUtil.combine(basePath + "/charts/", target);
                            b = parser.getFile().getBytes(importFilename);

                            if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image".equals(type)) {
                                // a regular image in the document, just stick it in as such.
                                String filename = basePath + '/' + ImageHandler.ensureCorrectExtension(target, b).substring(3);
                                int pcInd = parser.addImage(filename, HtmlImage.stringToTypeNoError(importFilename), b, false);
                                // The index from addImage is tied to the relationship Id so the
                                // chart can point at the added image.
                                elementChart.addImageRelationship(pcInd, relElem.getAttribute("Id"));
                                continue;
                            }

                            // The content type is looked up by the raw target, while the part is
                            // stored under the resolved path.
                            String contentType = parser.getFile().getContentType(target);
                            elementChart.addPart(importFilename, contentType, b);
                        }
                    }

                    // A chart without any ".xlsx" relationship only logs at debug level here; it
                    // throws only when containsOLERef is set.
                    if (!gotEmbeddedExcelFile) {
                        if (log.isDebugEnabled())
                            log.debug("Embedded XLSX data not found for native chart.");
                        if (containsOLERef)
                            throw new TemplateParseException(new TemplateParseException("OLE reference detected. Note: only default, Office 2007+ style, embedded XLSX data stores are supported.", 2), 2, parser.getTemplateName(), parser.getPosition());
                    }
                } else if (parser.getDocument().getSettings().isChartPreviewEnabled() && (elementChart instanceof ElementChart)) {
                    try {
                        generateChartWorkbook((ElementChart) elementChart, chartRelsPartFilename);
                    } catch (SetupException | OutputLimitationException | AlreadyProcessedException | TemplateParseException | DataSourceException | TagException | IllegalArgumentException e) {
                        // All errors from generating the workbook are wrapped into a
                        // TemplateParseException of level 2 that carries the original message.
                        throw new TemplateParseException(e, 2, e.getMessage(), 0);
                    }
                }
            } else {
                Diagnostics.trap();
                elementChart.setChartPart(FileUtil.normalizePath(chartPartPath), (String) null);
            }
        } catch (TinyException | IOException e) {
            // A missing file met after a relationship target was read is reported by that target's
            // name; any other I/O or XML error is wrapped with the template name and position.
            if (e instanceof FileNotFoundException && !StringUtils.isNullOrEmpty(importFilename))
                throw new TemplateParseException("Linked file: " + importFilename + " not found", e, 3);
            throw new TemplateParseException(e, 2, parser.getTemplateName(), parser.getPosition());
        }

        return elementChart;
    }

    /**
     * Returns the sheet name from the first c:f formula whose first parsed location names a sheet;
     * the empty result makes the caller leave the worksheet name unset.
     */
    private String findWorksheetName(XmlDocument chartDocument) {
        XmlNodeList formulaNodes = chartDocument.selectNodes("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "//c:f");
        Iterator<XmlNode> formulaNodeIter = formulaNodes.iterator();
        while (formulaNodeIter.hasNext()) {
            XmlNode formulaNode = formulaNodeIter.next();
            FormulaParser xpLocation = FormulaParser.parse(formulaNode.getText())[0];
            String name = xpLocation.getSheetName();
            if (!StringUtils.isNullOrEmpty(name)) {
                return name;
            }
        }
        return "";
    }

    // Resolve the chart part path for a relationship id.
    private String resolveChartPath(String id) {
        StringBuilder filename;
        // Excel charts are reached through the drawing's relationships, while Word and PowerPoint
        // charts use the part's own relationships.
        if (parserKind == 2)
            filename = new StringBuilder(parser.getFile().getDrawingRelationship(id).getTarget());
        else
            filename = new StringBuilder(parser.getFile().getRelationship(id).getTarget());

        // make everything really relative to charts folder (keep removing relative path)
        while ((filename.length() > 0) && ((filename.charAt(0) == '.') || (filename.charAt(0) == '/') || (filename.charAt(0) == '\\')))
            filename.deleteCharAt(0);
        // Leading '.', '/' and '\' characters are removed one at a time; for example,
        // "../charts/chart1.xml" under "word" becomes "word/charts/chart1.xml".
        return basePath + '/' + filename.toString();
    }

    /**
     * Attach an embedded Excel file to the chart.
     * @param excelFileName the name of the Excel file.
     * @param chart         the chart on which to add the Excel file
     */
    private void attachEmbeddedXlsx(String excelFileName, ElementChartBase chart) throws IOException {
        boolean inDocxFile = false;
        byte[] excelFileBytes;
        // When getPathType gives 1 and no file of that name exists on disk, the name is taken as a
        // package part under the charts folder; otherwise it is read as a linked file through a
        // stream.
        if ((FileUtil.getPathType(excelFileName) == 1) && (!(new File(excelFileName)).exists())) {     // embedded excel file
            inDocxFile = true;
            excelFileName = FileUtil.combine(basePath + "/charts/", excelFileName);
            excelFileBytes = parser.getFile().getBytes(excelFileName);
        } else {        // linked in excel file
            Diagnostics.check(!excelFileName.startsWith("file"));
            InputStream stream = FileUtil.openStream(excelFileName);
            excelFileBytes = FileUtil.readAll(stream);
            stream.close();
        }
        // The stored name is the resolved package path for embedded workbooks and the given name
        // for linked ones, and inDocxFile records which case applied.
        chart.setExcelFile(excelFileName, excelFileBytes, inDocxFile);
    }

    /**
     * Parse the embedded Excel file into a document for the chart.
     */
    private void parseEmbeddedXlsx(ElementChartBase chart) throws IOException, TinyException {
        // Requires attachEmbeddedXlsx to have run first, since it reads the workbook bytes stored
        // on the chart.
        ZipParser zipParser = new ZipParser(9, new ByteArrayInputStream(chart.getExcelBytes()), reportProperties);
        XlsxParser xlsxParser = new XlsxParser(zipParser, 0, reportProperties);
        // The zip parser is linked back to the XlsxParser before getDocument, which runs the
        // parse.
        zipParser.setParser(xlsxParser);
        Document xlsxDoc = xlsxParser.getDocument();  // parse it
        chart.setExcelDocument(chart.getExcelFileName(), xlsxDoc);
    }

    private void generateChartWorkbook(ElementChart chartOn, String chartRelsPartFilename) throws IOException, SetupException, TagException, DataSourceException, TemplateParseException, AlreadyProcessedException, OutputLimitationException, IllegalArgumentException {
        // All generated names carry the chart index, so several charts in one document get
        // distinct files.
        String xlsxFilename = chartPreviewPrefix + chartOn.getChartIndex() + ".xlsx";
        String colorFilename = "colors" + chartOn.getChartIndex() + ".xml";
        String styleFilename = "style" + chartOn.getChartIndex() + ".xml";

        LoadStream stream = SystemWrapper.loadResource("chart1_onlyXlsx.xml.rels", 0x1f);
        String chartRels = IOUtils.toString(stream.getStream(), "UTF8");
        stream.close();
        // The template rels refers to EmptyOneWorksheet.xlsx, and that reference is renamed to the
        // per-chart workbook name.
        chartRels = chartRels.replace("EmptyOneWorksheet.xlsx", xlsxFilename);     // Replace link to xlsx
        chartOn.setRelsXml((new File(chartRelsPartFilename)).getName(), chartRels);

        stream = SystemWrapper.loadResource("EmptyOneWorksheet.xlsx", 0x1f);
        // The empty workbook resource is stored as an embedded file under the base folder's
        // embeddings directory.
        chartOn.setExcelFile(basePath + "\\embeddings\\" + xlsxFilename, IOUtils.toByteArray(stream.getStream()), true);
        stream.close();

        // The x-axis data type comes from the tag's graph0-data0-type attribute and defaults to
        // "cat" when it is missing.
        String xAxisType = chartOn.getTag().getAttribute(BaseTag.indexProperty("graph{0}-data{1}-type", 0, 0));
        if (StringUtils.isNullOrEmpty(xAxisType)) xAxisType = "cat";
        IChartDataSet chartData  = new CategoryChartDataSet(chartOn.getTag().getAttribute(ChartTag.indexProperty("graph{0}-type", 0)), xAxisType);
        chartOn.setDataSet(chartData);

        ChartPartWriter pcx = new ChartPartWriter();

        // link the chart to the embedded workbook (relationship rId3) without auto update
        XmlDocument docChart = XmlDocument.fromXml(chartOn.getChartXml());
        XmlNode element = docChart.getDocumentElement().addElement(ChartNamespaces.NAMESPACES, "c:externalData").addAttribute(ChartNamespaces.NAMESPACES, "r:id", "rId3");
        element.addElement(ChartNamespaces.NAMESPACES, "c:autoUpdate").setAttribute("val", Integer.toString(0));

        // The updated XML is stored before the writer runs, so the written part includes the
        // externalData element.
        chartOn.setChartXml(docChart.toXml(false));
        chartOn.setGenerated(true);

        pcx.write(chartOn);
    }
}
