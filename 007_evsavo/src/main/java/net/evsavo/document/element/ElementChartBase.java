package net.evsavo.document.element;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.EmbeddedResource;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.fields.ChartProps;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.ChartMLDocument;
import net.evsavo.format.IChartPart;
import net.evsavo.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * <b>ElementChartBase defines the basic structure of a chart.</b>
 * */
public abstract class ElementChartBase extends ElementPict implements ChartMLDocument, IChartPart
{
    private String partFileName;
    private String partXml;
    private String drawingXml;
    private String relsFileName;
    private String relsXml;
    private String chartRelId;
    private List<EmbeddedResource> referencedFiles = new ArrayList<EmbeddedResource>();
    private Map<String, Integer> chartRelIndexes = new HashMap<String, Integer>();
    private ChartDataSet chartData;
    private String fileName;
    private boolean excelFileInZip;
    private byte[] excelFile;
    private Document document;
    private ElementTable chartWorksheet;
    //the name of the sheet to be used as the source for the chart data
    private String dataSheetName;
    // set once the data sheet and part XML are rewritten from report data
    private boolean modified;
    // set when the chart is given an empty embedded workbook for a preview
    private boolean preview;
    private static Logger logger = Logger.getLogger(ElementChartBase.class);

    ElementChartBase() {
    }

    /**
     * Creates a copy of the given chart.
     *
     * @param src The chart to copy.
     */
    public ElementChartBase(ElementChartBase src) {
        // copyFrom repeats the picture assign after the super copy, then takes over every
        // chart-specific field.
        super(src);
        copyFrom(src);
    }

    /**
     * Turns a plain picture into a chart. Only picture state and the parent are carried over;
     * chart fields keep their defaults until set.
     */
    protected ElementChartBase(ElementPict src) {
        super(src);
        assign(src);
        setParent(src.getParent());
    }

    /**
     * Lists and the rel-index map are copied into new containers, so adding to one chart does not
     * change the other. The Excel bytes, chartData, document, chartWorksheet and the EmbeddedResource
     * entries stay shared by reference.
     */
    public void copyFrom(ElementChartBase src) {
        super.assign(src);
        fileName = src.fileName;
        excelFileInZip = src.excelFileInZip;
        excelFile = src.excelFile;
        document = src.document;
        dataSheetName = src.dataSheetName;
        partFileName = src.partFileName;
        partXml = src.partXml;
        drawingXml = src.drawingXml;
        referencedFiles = new ArrayList<EmbeddedResource>(src.referencedFiles);
        chartRelIndexes = new HashMap<String, Integer>(src.chartRelIndexes);
        chartRelId = src.chartRelId;
        chartData = src.chartData;
        chartWorksheet = src.chartWorksheet;
        relsFileName = src.relsFileName;
        relsXml = src.relsXml;
    }

    /**
     * Indicates if this is a "stand-alone" image chart (not dependent on external resources)
     *
     * @return true if no external resources used.
     */
    public boolean hasNoSource() {
        // True only when there are no Excel bytes and no data sheet name.
        return !hasExcelFile() && !usesDataSheet();
    }

    /**
     * Indicates if this chart has an excel file associated with it, be it already in this document or to
     * be added when this is processed.
     * @return true if excel file associated with chart.
     */
    public boolean hasExcelFile() {
        // Depends on the file contents, not on fileName; a name without bytes does not count.
        return excelFile != null;
    }

    /**
     * Indicates if this chart will use a DataSheet for the source data.
     * @return true if chart will use a DataSheet for the source data.
     */
    public boolean usesDataSheet() {
        // When Excel bytes are present they take priority, so a sheet name alone is not enough.
        return dataSheetName != null && !hasExcelFile();
    }

    /**
     * Converts a string that represents a data type for a ChartML file
     * to the equivalent int code.
     * @param typeString The type of data as represented by the string that can occur in the ChartML file
     * @return The type code of the data, or -1 if the string is not recognized.
     */
    public static int toTypeCode(String typeString) {
        // Unknown or null strings give -1; comparing against the literal means null is handled
        // without an exception.
        if ("category".equals(typeString)) {
            return 2;
        } else if ("number".equals(typeString)) {
            return 1;
        } else if ("date".equals(typeString)) {
            return 3;
        }

        return -1;
    }

    protected static XmlDocument parseXml(String xmlString) {
        try {
            // The string is encoded as UTF-8 before parsing. A parse failure is logged and
            // rethrown unchecked, so callers need not declare TinyException. A null string fails
            // on getBytes.
            return XmlDocument.parse(new ByteArrayInputStream(xmlString.getBytes(StandardCharsets.UTF_8)));
        } catch (TinyException e) {
            String EM = "Error reading xml string.";
            logger.warn("Error reading xml string.", e);
            throw new RuntimeException("Error reading xml string.", e);
        }
    }
    /**
     * Set the source if this chart gets it's data from an excel file or document data sheet.
     *
     * @param fileName The name of the file (if any).
     * @param doc The document that this chart is part of.
     */
    public void setSource(String fileName, Document doc) {
        // Both this and setDataSheetName run the lookup, so the table is found whichever of the
        // two is called last.
        this.fileName = fileName;
        document = doc;
        findWorksheetTable();
    }

    /**
     * Does nothing until both a document and a non-empty sheet name are known. Once a table is
     * found it is kept, even if the sheet name is changed later.
     */
    private void findWorksheetTable() {
        if (document == null || StringUtil.isNullOrEmpty(dataSheetName))
            return;

        //if we've already found it, keep it
        if (chartWorksheet != null ) return;

        //otherwise we need to get it from the document
        Iterator<Element> iterator = document.getBody().iterator();
        while (iterator.hasNext()) {
            Object obj = iterator.next();
            // Names are compared exactly, and the first worksheet with that name wins.
            if (obj instanceof ElementWorksheet && ((ElementWorksheet) obj).getName().equals(dataSheetName)) {
                // the table follows its worksheet element
                chartWorksheet = (ElementTable) iterator.next();
                break;
            }
        }
    }


    /**
     * Sets the actual file contents for the Excel file for this chart.
     * @param fileName the name of the Excel file.
     * @param excelFile The file contents.
     * @param unzipped indicates the data comes from a unzipped process.
     */
    public void setExcelFile(String fileName, byte[] excelFile, boolean unzipped) {
        this.fileName = fileName;
        this.excelFile = excelFile;
        excelFileInZip = unzipped;
    }

    /**
     * Get the file name for the chart excel worksheet.
     * This might not be unique (if the worksheet is reused by multiple charts).
     * @return the name of the excel worksheet (for the data) or null if none.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Replaces the name of the Excel file for the chart.
     * @param fname the new name.
     */
    public void setFileName(String fname) {
        fileName = fname;
    }

    /**
     * @return the contents of the Excel file or null if none.
     */
    public byte[] getExcelFile() {
        return excelFile;
    }

    /**
     * @return true if the excel file (if any) came from an unzipped XLSX file.
     */
    public boolean isExcelFileInZip() {
        return excelFileInZip;
    }

    /**
     * @return The document the excel dataSheet is in (if any).
     */
    public Document getDocument() {
        return document;
    }

    /**
     * @return The dataSheet name from the document (if any). null if none.
     */
    public String getDataSheetName() {
        return dataSheetName;
    }

    /**
     * Set the data sheet name (if any) if the chart uses a table in the document as the data source for the
     * chart (as an alternative to a separate Excel file).
     *
     * @param dSheetName Name of data sheet to be the data source for the chart.
     */
    public void setDataSheetName(String dSheetName) {
        dataSheetName = dSheetName;
        findWorksheetTable();
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }


    /**
     * Set the basic info for this chart part.
     */
    @Override
    public void setPart(String partFileName, String partXml) {
        this.partFileName = partFileName;
        this.partXml = partXml;
    }

    public void setPartXml(String partXml) {
        this.partXml = partXml;
    }

    /**
     * @return The filename for the part that makes up this chart.
     */
    public String getPartFileName() {
        return partFileName;
    }

    /**
     * @return Gets the XML for the part object that is this chart.
     */
    @Override
    public String getPartXml() {
        return partXml;
    }

    @Override
    public void setDrawingXml(String drawingElement) {
        drawingXml = drawingElement;
    }

    @Override
    public String getDrawingXml() {
        return drawingXml;
    }

    public String getChartRelId() {
        return chartRelId;
    }

    @Override
    public void setChartRelId(String newChartRelId) throws TinyException {
        // When drawing XML is present, the r:id on its first c:chart element is rewritten so the
        // drawing points at the new relationship. The drawing must contain a c:chart element. The
        // field is updated whether or not there is drawing XML.
        if (!StringUtil.isNullOrEmpty(drawingXml)) {
            XmlDocument tinyDoc = parseXml(drawingXml);

            XmlElement2 chartElem = (XmlElement2) tinyDoc.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "//c:chart");
            chartElem.addAttributeNs("r:id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", newChartRelId);
            drawingXml = tinyDoc.toXmlString(false);
        }
        chartRelId = newChartRelId;
    }

    public void addReferencedFile(String filename, String contentType, byte[] data) {
        referencedFiles.add(new EmbeddedResource(filename, contentType, data));
    }

    /**
     * Gets the list of files referenced by the chart and their data.
     * @return A list of EmbeddedResource objects.
     */
    @Override
    public List<EmbeddedResource> getReferencedFiles() {
        return referencedFiles;
    }



    public void setReferencedFiles(List<EmbeddedResource> referencedFiles) {
        this.referencedFiles = referencedFiles;
    }

    public void addChartRelIndex(int index, String relId){
        chartRelIndexes.put(relId, index);
    }

    /**
     * @return A map, where the key is the relationship ID in the chart rels XML,
     * and the value is the picture header index in the DocHeader
     */
    @Override
    public Map<String, Integer> getChartRelIndexes() {
        return chartRelIndexes;
    }

    /**
     * Updates the target attributes of any image relationships defined in the charts Rels XML
     * in case the filename was changed during file generation.
     */
    public void updateImageTargets(DocHeader hdr) throws TinyException {
        // Map keys are rel ids in the chart rels XML; values are picture indexes in the DocHeader.
        Set<Map.Entry<String, Integer>> relations = chartRelIndexes.entrySet();
        for (Map.Entry<String, Integer> entry : relations) {
            String relId = entry.getKey();
            int headerPictureIndex = entry.getValue();
            DocHeader.PictData pictData = hdr.getPicture(headerPictureIndex);

            // The rels XML is parsed again from relsXml for each entry, so every rewrite builds on
            // the previous one. Each relId must have a matching Relationship and a valid header
            // picture index.
            XmlDocument relsDoc = XmlDocument.parse(new ByteArrayInputStream(getRelsXml().getBytes(StandardCharsets.UTF_8)));
            XmlElement2 relationship = (XmlElement2) relsDoc.selectNodeWithNamespaces("ns", "http://schemas.openxmlformats.org/package/2006/relationships", "//ns:Relationship[@Id = '" + relId + "']");
            String origTarget = relationship.getAttributeValue("Target");
            //keep the directory part of the original target
            String dirPrefix = origTarget.substring(0, origTarget.lastIndexOf('/') + 1);
            relationship.addAttribute2("Target", dirPrefix + pictData.getFilename());
            relsXml = relsDoc.getXml();
        }
    }

    /**
     * Adds the offset to every header index in place; an offset of 3 turns indexes 0 and 2 into 3
     * and 5. setValue is not a structural change, so editing during iteration is allowed.
     */
    public void shiftChartRelIndexes(int offsetValue) {
        Checks.check();
        Set<Map.Entry<String, Integer>> relations = chartRelIndexes.entrySet();
        for (Map.Entry<String, Integer> entry : relations) {
            entry.setValue(entry.getValue() + offsetValue);
        }
    }

    public ChartDataSet getChartData() {
        return chartData;
    }

    /**
     * @return true when the chart holds a data set that is not yet written into its part XML.
     */
    public boolean hasChartData() {
        return chartData != null && !modified;
    }

    public void setChartData(ChartDataSet chartData) {
        this.chartData = chartData;
    }

    public ElementTable getChartWorksheet() {
        return chartWorksheet;
    }

    public void setChartWorksheet(ElementTable chartWorksheet) {
        this.chartWorksheet = chartWorksheet;
    }

    public String getPartFileId(){
        // Returns the first run of digits anywhere in the part path, e.g. "charts/chart12.xml"
        // gives "12". Returns "" when there are no digits. partFileName must not be null.
        Matcher m = Pattern.compile("[0-9]+").matcher(partFileName);
        if(m.find()){
            return m.group(0);
        }
        return "";
    }



    /**
     * @return The filename for the rels file that is associated with this chart.
     */
    public String getRelsFileName() {
        return relsFileName;
    }

    /**
     * @return The XML from the rels file.
     */
    @Override
    public String getRelsXml() {
        return relsXml;
    }

    public void setRelsPart(String relsFileName, String relsXml) {
        this.relsFileName = relsFileName;
        this.relsXml = relsXml;
    }


    /**
     * Replaces the chart target location in the rels file.
     * @param chartRefId The id for the relationship representing the chart.
     * @param location The new target location for the chart.
     */
    public void setRelsTarget(String chartRefId, String location) throws TinyException {
        Checks.check();
        // relsXml must be set and must hold a Relationship with this Id; the old Target is
        // replaced by the new location.
        XmlDocument doc = parseXml(relsXml);

        XmlElement2 chartRefElem = (XmlElement2) doc.selectNodeWithNamespaces("r", "http://schemas.openxmlformats.org/package/2006/relationships",
                "//r:Relationship[@Id='" + chartRefId + "']");
        chartRefElem.removeAttribute("Target");
        chartRefElem.addAttribute2("Target", location);

        relsXml = doc.toXmlString(false);
    }

    /**
     * @return The name of the collection of elements represented by this element for use in queryString.
     */
    @Override
    public String queryableName() {
        return "charts";
    }


    /**
     * Base for a file reached from a parent rels file through parentRelsId.
     */
    public abstract static class Part {
        private String parentRelsId;
        private String filename;

        public Part(String relsId, String filename) {
            Checks.check();
            parentRelsId = relsId;
            this.filename = filename;
        }

        public String getParentRelsId() {
            Checks.check();
            return parentRelsId;
        }

        public String getFilename() {
            Checks.check();
            return filename;
        }
    }

    public static class ChartDrawingPart extends Part {
        private String xml;
        private ImagePart[] images;

        public ChartDrawingPart(String relsId, String filename, String xml) {
            super(relsId, filename);
            this.xml = xml;
            Checks.check();
        }

        public String getXml() {
            Checks.check();
            return xml;
        }

        public boolean hasImages() {
            Checks.check();
            // False both for a null array and for an empty one.
            return images != null && images.length > 0;
        }

        public ImagePart[] getImages() {
            Checks.check();
            return images;
        }
    }

    public static class ImagePart extends Part {
        private byte[] data;

        public ImagePart(String relsId, String filename, byte[] data) {
            super(relsId, filename);
            this.data = data;
            Checks.check();
        }

        public byte[] getData() {
            Checks.check();
            return data;
        }
    }

    /**
     * Collects the formula elements in a set of ChartML XML so they can be updated.
     */
    public static class ChartFormulaUpdater {
        List<XmlElement2> formulaNodes;
        XmlDocument doc;

        /**
         * Collects every c:f element in document order; toXmlString serializes the same parsed
         * document these nodes came from.
         */
        public ChartFormulaUpdater(String chartXml) {
            this.formulaNodes = new ArrayList<XmlElement2>();
            doc = parseXml(chartXml);
            XmlNodeList nodes = doc.selectNodesWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "//c:f");
            Iterator nodeIterator = nodes.iterator();
            while(nodeIterator.hasNext()){
                XmlElement2 node = (XmlElement2)nodeIterator.next();
                formulaNodes.add(node);
            }
        }

        public List<XmlElement2> getFormulaNodes() {
            return formulaNodes;
        }

        public String toXmlString() throws TinyException {
            return doc.toXmlString(false);
        }
    }

    /**
     * Only props that are set override the defaults. partFileName, dataSheetName and
     * chartWorksheet are not taken from props, and no worksheet lookup is done here. The
     * referenced-file list and rel-index map are used as given, not copied.
     */
    public ElementChartBase(ChartProps fields) {
        super();
        if (fields.fileName != null)
            this.fileName = fields.fileName;
        if (fields.excelFileInZip != null)
            this.excelFileInZip = fields.excelFileInZip;
        if (fields.excelFile != null)
            this.excelFile = fields.excelFile;
        if (fields.document != null)
            this.document = fields.document;
        if (fields.partXml != null)
            this.partXml = fields.partXml;
        if (fields.drawingXml != null)
            this.drawingXml = fields.drawingXml;
        if (fields.referencedFiles != null)
            this.referencedFiles = fields.referencedFiles;
        if (fields.chartRelIndexes != null)
            this.chartRelIndexes = fields.chartRelIndexes;
        if (fields.chartRelId != null)
            this.chartRelId = fields.chartRelId;
        if (fields.chartData != null)
            this.chartData = fields.chartData;

        if (fields.relsFileName != null)
            this.relsFileName = fields.relsFileName;
        if (fields.relsXml != null)
            this.relsXml = fields.relsXml;
    }

    public boolean hasPartXml(){
        return partXml != null;
    }

    // IChartPart: the chart renderer and the chart data sets read the chart through it. The
    // ChartML stands under both name and xml (ChartDataImpl parses getName(), ChartML getXml()),
    // the cell values are the referenced files by name, the cell formats the picture index of each
    // chart relationship, and the title the rels XML. getSeriesCount is in ElementChart.
    @Override
    public void setName(String name) {
        partXml = name;
    }

    @Override
    public String getName() {
        return partXml;
    }

    @Override
    public void setXml(String xml) {
        partXml = xml;
    }

    @Override
    public String getXml() {
        return partXml;
    }

    @Override
    public void setRelationshipId(String relationshipId) {
        try {
            setChartRelId(relationshipId);
        } catch (TinyException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * @return the files the chart refers to: name to data.
     */
    @Override
    public HashMap getCellValues() {
        HashMap<String, byte[]> files = new HashMap<String, byte[]>();
        for (EmbeddedResource file : referencedFiles)
            files.put(file.getName(), file.getData());
        return files;
    }

    /**
     * @return relationship id in the chart rels XML to the picture index in the DocHeader.
     */
    @Override
    public HashMap getCellFormats() {
        return new HashMap<String, Integer>(chartRelIndexes);
    }

    /**
     * @return the chart relationships XML.
     */
    @Override
    public String getTitle() {
        return relsXml;
    }

    /**
     * A chart element covers no range of series: -1, as for a chart part whose indexes are not set.
     */
    @Override
    public int getStartIndex() {
        return -1;
    }

    @Override
    public int getEndIndex() {
        return -1;
    }
}
