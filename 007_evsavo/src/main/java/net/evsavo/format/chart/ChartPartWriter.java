/*
 * Turns a chart frame found in a template into a chart element that carries the chart part's XML,
 * its relationships and its workbook data. buildChartElement drives the work. It makes the element
 * from the picture, resolves the part name through resolveChartPartName, then reads and parses the
 * chart part and walks the chart's rels part. Each workbook target goes through loadExcelData and
 * then parseEmbeddedXlsx, which needs those bytes loaded first. Image targets are added to the
 * parser, and other targets are attached as referenced files. When the rels part is absent and
 * chart preview is on, embedEmptyWorkbook builds a new rels part and an empty workbook filled with
 * sample data.
 */
package net.evsavo.format.chart;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.SampleChartDataSet;
import net.evsavo.chart.chartml.ChartTypes;
import net.evsavo.document.Document;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartBase;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementPict;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.BaseParser;
import net.evsavo.format.ChartXmlBuilder;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.OoxmlPackage;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.pptx.PptxParser;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.format.wordml.WordMLReader;
import net.evsavo.format.xlsx.XlsxReader;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.CellRanges;
import net.evsavo.util.IoUtils;
import net.evsavo.util.StringUtil;
import net.evsavo.xmlreport.AlreadyProcessedException;
import net.evsavo.xmlreport.LoadStream;
import net.evsavo.xmlreport.ProcessDocx;
import net.evsavo.xmlreport.ProcessPptx;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.ProcessXlsx;
import net.evsavo.xmlreport.SetupException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Reads chart parts of a template and builds chart elements from them.
 */
public class ChartPartWriter
{

    /**
     * Prefix for the workbook name made by embedEmptyWorkbook, so part file id 1 gives
     * "Evsavo_ChartPreview_1.xlsx"; being static and non-final, a change affects every instance.
     */
    public static String chartPreviewPrefix = "Evsavo_ChartPreview_";
    public static String chartDataPrefix = "Evsavo_ChartData_";

    /**
     * Any mode other than MODE_TWO resolves the chart part through the package's plain
     * relationships, not the records relationships.
     */
    public final static int MODE_ONE = 1;

    /**
     * Chart part names are resolved through the data relationships in this mode.
     */
    public final static int MODE_TWO = 2;

    public final static int MODE_THREE = 3;
    /**
     * Only resolveChartPartName reads this, to choose which relationship lookup to use.
     */
    private int mode;

    /**
     * Folder that part paths are built under: the chart part itself, "<root>/charts/" for rels
     * targets and "<root>\embeddings\" for a built workbook.
     */
    private String rootFolder;

    private BaseParser parser;

    private static Logger logger = Logger.getLogger(ChartPartWriter.class);

    public ChartPartWriter(BaseParser parser, int mode, String rootFolder) {
        this.parser = parser;
        this.mode = mode;
        this.rootFolder = rootFolder;
    }

    public boolean isProcessMatchingParser() {
        // In this program WordMLReader (an OfficeXmlUtil) and XlsxReader (a SheetCursor) are no
        // BaseParsers, so the parser is tested as an Object; only PptxParser creates a ChartPartWriter.
        if( (Object) parser instanceof WordMLReader )
            return parser.getProcess() instanceof ProcessDocx;
        else if ( (Object) parser instanceof XlsxReader)
            return parser.getProcess() instanceof ProcessXlsx;
        else if ( parser instanceof  PptxParser)
            return parser.getProcess() instanceof ProcessPptx;
        else
            Checks.trap();
        // Reached only when the parser is none of the three known reader types.
        return false;
    }

    /**
     * Build an ElementChart or ElementChartNative object for the found chart part.
     */
    public ElementChartBase buildChartElement(ElementPict pictOn, BaseParser.AttributeMap attrs) throws WordMLException {
        ChartTag tag = null;
        try {
            // Only alt text that starts with "<wr:chart" is parsed as a tag; a TagException is
            // swallowed, which leaves tag null so the chart is handled as untagged.
            if (!StringUtil.isNullOrEmpty(pictOn.getAltText()) && pictOn.getAltText().startsWith("<wr:chart"))
                tag = (ChartTag)BaseTag.factory(pictOn.getAltText(), 0, true);
        } catch (TagException ex) {}

        ElementChartBase chartOn;
        if (tag != null) {
            chartOn = ElementChart.fromPict(pictOn);
            // After reducing the tag, the frame's width and height are added so later chart
            // conversion sees the drawn size.
            tag.reduceToObjectAttributes();
            // The frame's size goes on the tag, as the Word and Excel readers put their chart's.
            tag.getAttributes().put("width", Integer.toString(pictOn.getWidth().getValue()));
            tag.getAttributes().put("height", Integer.toString(pictOn.getHeight().getValue()));
            chartOn.setTag(tag);
        } else
            // A chart without a chart tag is held as an untagged ElementChart, which ElementWriter
            // writes as its picture.
            chartOn = ElementChart.fromPict(pictOn);

        String id = attrs.getAttribute("r:id");
        // The relationship id comes from the frame's "r:id" attribute.
        String chartPartFilename = resolveChartPartName(id);

        try {
            byte[] chartFileBytes = parser.getPackage().readEntry(chartPartFilename);
            if ((chartFileBytes == null) || (chartFileBytes.length == 0)) {
                // The chart part is missing or empty; keep the element without chart XML.
                Checks.trap();
                // The part name is still recorded, with null XML, so the element keeps track of
                // which part it came from.
                chartOn.setPart(BaseParser.fileNameOf(chartPartFilename), (String)null);
                return chartOn; // return, don't attempt to create a chart.
            }

            XmlDocument docChart = XmlDocument.parse(new ByteArrayInputStream(chartFileBytes));

            // get chart sheet name
            XmlNodeList formulaNodes = docChart.selectNodesWithNamespaces("c",
                    "http://schemas.openxmlformats.org/drawingml/2006/chart", "//c:f");
            Iterator formulaNodeIter = formulaNodes.iterator();
            while (formulaNodeIter.hasNext()) {
                XmlElement2 formulaNode = (XmlElement2)formulaNodeIter.next();
                // Only the first range of each formula counts; for example "Sheet1!$B$1:$B$5"
                // gives "Sheet1". The first formula that has a sheet name sets it and the loop
                // stops.
                String name = CellRanges.parseRanges(formulaNode.getText())[0].getSheetName();
                if (!StringUtil.isNullOrEmpty(name)) {
                    chartOn.setDataSheetName(name);
                    break;
                }
            }

            // The part XML must be stored before convertChart and embedEmptyWorkbook run, because
            // both read it back from the element.
            chartOn.setPart(BaseParser.fileNameOf(chartPartFilename), docChart.toXmlString(false));
            if (chartOn.getTag() instanceof ChartTag) {
                tag = ChartXmlBuilder.convertChart(parser.getDocument().getHeader(), (ChartTag)chartOn.getTag(), chartOn.getPartXml());
                chartOn.setTag(tag);
            }

            chartPartFilename = IoUtils.toBackslashes(chartPartFilename);
            int pos = chartPartFilename.lastIndexOf('\\');
            // For a path such as "ppt/charts/chart1.xml", the backslash form splits at its last
            // separator, giving "ppt\charts\_rels\chart1.xml.rels".
            String chartRelsPartFilename = chartPartFilename.substring(0, pos) + '\\' + "_rels" + chartPartFilename.substring(pos) + ".rels";

            boolean gotEmbeddedExcelFile = false;
            boolean containsOLERef = false;

            byte[] chartRelsPartBytes = parser.getPackage().readEntry(chartRelsPartFilename);
            if (chartRelsPartBytes == null) {
                // Without a rels part, a workbook is built only when chart preview is on and the
                // element has a ChartTag; every other case returns the element without
                // relationships.
                if (parser.getDocument().getHeader().isChartPreview())
                    // No rels part: create one that points at an empty embedded workbook.
                    if (chartOn.getTag() instanceof ChartTag) {
                        try {
                            embedEmptyWorkbook((ElementChart)chartOn, chartRelsPartFilename);
                            return chartOn;
                        } catch (SetupException | OutputLimitationException | AlreadyProcessedException | TemplateParseException | DataSourceException | TagException ex) {
                            // The many checked exceptions of the build step are wrapped into one
                            // WordMLException, with the message taken from the cause.
                            throw new WordMLException(ex, WordMLException.TYPE_GENERAL, ex.getMessage(), 0);
                        }
                    }

                return chartOn;
            }

            // The rels text is kept under its bare file name, decoded as UTF-8.
            chartOn.setRelsPart(new File(chartRelsPartFilename).getName(),
                    new String(chartRelsPartBytes, StandardCharsets.UTF_8));
            XmlDocument chartRelsDoc = XmlDocument.parse(new ByteArrayInputStream(chartRelsPartBytes));
            XmlNodeList relElems = chartRelsDoc.selectNodesWithNamespaces("ns", // ns stands for namespace
                    "http://schemas.openxmlformats.org/package/2006/relationships", "//ns:Relationship");
            Iterator relsIter = relElems.iterator();
            while (relsIter.hasNext()) {
                XmlElement2 relElem = (XmlElement2)relsIter.next();
                String target = relElem.getAttributeValue("Target");
                String type = relElem.getAttributeValue("Type");

                if (StringUtil.containsText(target, ".xlsx")) {
                    // The workbook can be embedded in the package or be a reference to a file outside of it, which is not read.
                    boolean copyXlsx = ((Object) chartOn instanceof ElementChartNative) && isProcessMatchingParser();
                    boolean parseXlsx = ((Object) chartOn instanceof ElementChartNative) && !isProcessMatchingParser();
                    // Both flags are then set true, so every ".xlsx" target is loaded and parsed
                    // whatever the element or process type.
                    parseXlsx = true;
                    copyXlsx = true;
                    if (copyXlsx || parseXlsx) {
                        loadExcelData(target, chartOn);
                        if (parseXlsx)
                            parseEmbeddedXlsx(chartOn);
                    }

                    gotEmbeddedExcelFile = true;
                } else if (target != null) {
                    // Non-workbook targets are relative to the charts folder; joining gives, for
                    // example, "ppt/charts/colors1.xml" for "colors1.xml".
                    String fullPath = IoUtils.joinPath(rootFolder + "/charts/", target);
                    byte[] bytes = parser.getPackage().readEntry(fullPath);
                    if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image".equals(type)) {
                        // After the extension check, the target's first three characters are
                        // dropped, so a target such as "../media/image1.png" becomes
                        // "ppt/media/image1.png".
                        String filename = rootFolder + '/' + ImageHandler.ensureCorrectExtension(target,
                                bytes).substring(3);
                        int pcInd = parser.addImage(filename, HtmlImage.stringToTypeNoError(fullPath), bytes, false);
                        // The image index is paired with the relationship id so the chart's
                        // reference to the picture can be matched to the added image.
                        chartOn.addChartRelIndex(pcInd, relElem.getAttributeValue("Id"));
                    } else {
                        boolean bReg = target.startsWith("colors") || target.startsWith("style");
                        boolean bShape = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes".equals(type);
                        Checks.check(!bReg && !bShape);
                        // The content type is looked up under the part name with a leading slash,
                        // as package part names are written.
                        String contentType = parser.getPackage().getContentTypeForPart("/" + fullPath);
                        chartOn.addReferencedFile(fullPath, contentType, bytes);
                    }
                }
            }

            if (!gotEmbeddedExcelFile) {
                if (logger.isDebugEnabled())
                    logger.debug("Embedded XLSX data not found for native chart.");
                if (containsOLERef) {
                    String errorMessage = "OLE reference detected. Note: only default, Office 2007+ style, embedded XLSX data stores are supported.";
                    Exception ex = new TemplateParseException(errorMessage);
                    throw new WordMLException(ex, WordMLException.TYPE_GENERAL, parser.getPath(), parser.getLine2());
                }
            }
        } catch (TinyException | IOException | TagException ex) {
            // Read, parse and tag failures are all reported against the parser's current path and
            // line.
            throw new WordMLException(ex, WordMLException.TYPE_GENERAL, parser.getPath(), parser.getLine2());
        }
        return chartOn;
    }


    /**
     * Resolves the relationship id to the chart part's path under the root folder.
     */
    private String resolveChartPartName(String idExpr) {
        // The target's leading dots and slashes are stripped before joining, so
        // "../charts/chart2.xml" under root "ppt" gives "ppt/charts/chart2.xml".
        StringBuilder filename = mode == MODE_TWO ? new StringBuilder(parser.getPackage().findRecordsRelationship(idExpr).getTarget())
                : new StringBuilder(parser.getPackage().findRelationship(idExpr).getTarget());
        while (filename.length() > 0 && (filename.charAt(0) == '.' || filename.charAt(0) == '/' || filename.charAt(0) == '\\'))
            filename.deleteCharAt(0);

        return rootFolder + '/' + filename.toString();
    }

    private void loadExcelData(String excelFileName, ElementChartBase chart) throws IOException {
        boolean inDocxFile = false;
        byte[] excelFileBytes;
        // The workbook is read from the package only when its path is of kind 1 and not absolute;
        // any other path raises an IOException, which buildChartElement wraps.
        if (IoUtils.pathKind(excelFileName) == 1 && !new File(excelFileName).isAbsolute()) {
            // The workbook is a part of the package: its target is joined to the charts folder, as a part name.
            inDocxFile = true;
            excelFileName = IoUtils.joinPath(rootFolder + "/charts/", excelFileName);
            excelFileBytes = parser.getPackage().readEntry(excelFileName);
        } else {
            // A workbook outside of the package (a path on this machine, a share or a URL) is not read.
            throw new IOException("The chart's workbook is not a part of the template: " + excelFileName);
        }
        // The final flag marks the bytes as coming from inside the package.
        chart.setExcelFile(excelFileName, excelFileBytes, inDocxFile);
    }

    private void parseEmbeddedXlsx(ElementChartBase chart) throws IOException, TinyException {
        // The workbook bytes set by loadExcelData are opened as an XLSX package and converted by
        // an XlsxReader; the resulting document becomes the chart's data source under the chart's
        // file name.
        OoxmlPackage zipParser = new OoxmlPackage(ProcessReport.TEMPLATE_TYPE_XLSX, new ByteArrayInputStream(chart.getExcelFile()));
        XlsxReader xlsxParser = new XlsxReader(zipParser, 0);
        zipParser.convertDocument(xlsxParser);
        Document xlsxDoc = xlsxParser.getDocument();
        chart.setSource(chart.getFileName(), xlsxDoc);
    }

    private void embedEmptyWorkbook(ElementChart chartOn, String chartRelsPartFilename)
            throws IOException, TinyException, SetupException, TagException, DataSourceException, TemplateParseException, AlreadyProcessedException, OutputLimitationException {
        // All three generated names share the part file id, so each chart in a package gets its
        // own names.
        String xlsxFilename = chartPreviewPrefix + chartOn.getPartFileId() + ".xlsx";
        String colorFilename = "colors" + chartOn.getPartFileId() + ".xml";
        String styleFilename = "style" + chartOn.getPartFileId() + ".xml";
        LoadStream stream = SystemWrapper.loadResource("chart1_onlyXlsx.xml.rels", 31);
        String chartRels = IOUtils.toString(stream.getStream(), "UTF8");
        stream.close();

        // The bundled rels resource names the workbook "EmptyOneWorksheet.xlsx"; that name is
        // swapped for the generated one before the rels part is stored.
        chartRels = chartRels.replace("EmptyOneWorksheet.xlsx", xlsxFilename);
        chartOn.setRelsPart(new File(chartRelsPartFilename).getName(), chartRels);

        stream = SystemWrapper.loadResource("EmptyOneWorksheet.xlsx", 31);
        // The empty workbook is stored under the embeddings folder with the in-package flag set,
        // matching the name written into the rels part.
        chartOn.setExcelFile(rootFolder + "\\embeddings\\" + xlsxFilename, IOUtils.toByteArray(stream.getStream()), true);
        stream.close();

        // Sample data is chosen from the chart type held in the tag's first graph attribute,
        // "graph0-type".
        ChartDataSet chartData = new SampleChartDataSet(chartOn.getTag().getAttribute(
                ChartTag.indexProperty("graph{0}-type", 0)));
        chartOn.setChartData(chartData);
        ChartDataWriter pcx = new ChartDataWriter();
        XmlDocument docChart = XmlDocument.parse(chartOn.getPartXml());

        // An externalData element pointing at relationship "rId3" is appended to the chart root,
        // with autoUpdate set to 0, and the updated XML replaces the stored part.
        XmlElement2 element = docChart.getRoot().addChild(ChartTypes.NAMESPACES.get("c"), "c:externalData").addAttributeNs("r:id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", "rId3");
        element.addChild(ChartTypes.NAMESPACES.get("c"), "c:autoUpdate").addAttribute2("val", Integer.toString(0));
        chartOn.setPartXml(docChart.toXmlString(false));
        chartOn.setPreview(true);
        
        // The element is marked as a preview before ChartDataWriter fills it from the sample data.
        pcx.populateChart(chartOn);
    }

}
