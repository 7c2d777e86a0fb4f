/*
 * Holds a native chart embedded in a document and builds a StandardChartDataSet from its chart
 * XML. The element stores several raw XML parts: the chart, style, colors and user-shapes XML, the
 * chart's relationships XML, image bytes keyed by part name, and picture and user-shape indices
 * into a DocHeader. buildChartModel walks each chart-type element and its series. It reads
 * category, value and bubble data either from literal caches or by resolving sheet formulas
 * against worksheet tables, and it rewrites those references into literal caches inside chartXml.
 * resolveImageTargets, resolveUserShapesTarget, renumberCharts and the r:id setters edit the
 * relationship and part XML in place as part names and indices change. loadAxisTitles fills the
 * axisTitles slots that buildChartModel reads, so it has to run first for axis titles from the
 * chart XML to reach the model.
 */
package net.evsavo.document.element;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.chart.StandardChartCoordinateValue;
import net.evsavo.chart.StandardChartDataSet;
import net.evsavo.chart.StandardChartPlotPoint;
import net.evsavo.chart.StandardChartSeries;
import net.evsavo.chart.StandardGraphDataSet;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.model.ChartDataProps;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.ChartXml;
import net.evsavo.format.chartml.ChartTypeConverter;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.format.IChartPart;
import net.evsavo.format.Relationship;
import net.evsavo.format.Relationships;
import net.evsavo.util.ExcelNumberFormat;
import net.evsavo.util.CellRanges;
import net.evsavo.util.IoUtils;
import net.evsavo.util.StringUtils2;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * A picture element that also acts as an IChartPart. Several interface accessors map onto chart
 * fields: getName returns chartXml, getXml returns chartColorsXml, getTitle returns chartRelsXml,
 * getCellValues returns imageData, getCellFormats returns imageRelIds, and getSeriesCount returns
 * userShapesRelId.
 */
public class ElementChartNative
        extends ElementPict
        implements IChartPart {
    /**
     * Filled only from props.seriesCount and props.categoryCount, and otherwise left at zero;
     * nothing here reads them except their getters.
     */
    private int width3;
    private int height3;

    // Raw OOXML chart part xml
    private String chartXml;
    // Raw OOXML chart style xml
    private String chartStyleXml;
    // Raw OOXML chart colors xml
    private String chartColorsXml;
    // Raw OOXML chart user shapes xml
    private String chartUserShapesXml;

    // image part name -> image bytes
    private HashMap imageData = new HashMap();

    // relationship id -> document picture index
    private HashMap imageRelIds = new HashMap();

    // index of the user shapes part in the document header
    private Integer userShapesRelId = null;

    // Xml string containing all of the rels for this chart
    private String chartRelsXml;

    // path of the data source
    private String sourcePath;

    // bytes of the data source
    private byte[] sourceBytes;
    // true if the data source is embedded
    private boolean embedded;

    // doc that contains the data tables
    private Document sourceDocument;

    /**
     * Stored and returned as given; nothing in this class derives or parses it.
     */
    private String dataFileName;

    /**
     * Stored and returned as given, like dataFileName.
     */
    private String dataPartName;

    // chart model built by buildChartModel
    private StandardChartDataSet chartModel;

    /**
     * Handed on to each copy made by copyAt through the two-argument constructor.
     */
    private Document document;

    /**
     * Raw drawingML part name
     */
    private String drawingXmlName;

    /**
     * The bytes of the raw drawingML xml part.
     */
    private byte[] drawingXmlBytes;

    /**
     * Raw drawingML part name of the chart style
     */
    private String styleName;

    /**
     * The bytes of the raw drawingML xml part (chart style).
     */
    private byte[] styleBytes;

    /**
     * One slot each for the axes that loadAxisTitles finds at the bottom, left and right
     * positions, in that order.
     */
    private static final int AXIS_COUNT = 3;

    /**
     * buildChartModel reads slot 0 as the category axis title, slot 1 as the value axis title and
     * slot 2 as the right-hand value axis title.
     */
    private String[] axisTitles = new String[AXIS_COUNT];

    /**
     * Set together with colorsRelsXml by setColorsPart; hasColorsPart is true exactly when this is
     * non-null.
     */
    private String colorsPartName;

    /**
     * Besides the colors relationships, saveRels and renumberCharts also store the chart
     * relationships XML here, so it can match chartRelsXml after those calls.
     */
    private String colorsRelsXml;
    /**
     * Optional drawing part; hasDrawingPart tests it for null.
     */
    private ChartDrawingPart drawingPart;
    /**
     * Starts as an empty array so that addImagePart and hasImageParts work before any part is
     * added.
     */
    private ImagePart[] imageParts = new ImagePart[0];

    private static Logger logger = Logger.getLogger(ElementChartNative.class);

    /**
     * Copies the picture state through the superclass and keeps doc, which copyAt passes on to
     * every further copy.
     */
    public ElementChartNative(ElementPict elm, Document doc) {
        super(elm);

        this.document = doc;
    }

    public ElementChartNative() {
    }

    /**
     * Each non-null property replaces the field's default, and a null one leaves it as it was:
     * zero for width3 and height3, false for embedded, an empty map for imageData and imageRelIds,
     * an empty array for imageParts, and null elsewhere. The property names do not match the
     * fields they fill; for example, props.title fills chartXml and props.xAxisTitle fills
     * chartStyleXml.
     */
    public ElementChartNative(ChartDataProps props) {
        super(props);
        if (props.seriesCount != null) width3 = props.seriesCount.intValue();
        if (props.categoryCount != null) height3 = props.categoryCount.intValue();
        if (props.title != null) chartXml = props.title;
        if (props.xAxisTitle != null) chartStyleXml = props.xAxisTitle;
        if (props.colorsXml != null) chartColorsXml = props.colorsXml;
        if (props.legendText != null) chartUserShapesXml = props.legendText;
        if (props.cache != null) imageData = props.cache;
        if (props.labels != null) imageRelIds = props.labels;
        if (props.rowCount != null) userShapesRelId = props.rowCount;
        if (props.dataRef != null) chartRelsXml = props.dataRef;
        if (props.formula != null) sourcePath = props.formula;
        if (props.autoTitle != null) embedded = props.autoTitle.booleanValue();
        if (props.workbookBytes != null) sourceBytes = props.workbookBytes;
        if (props.sourceDoc != null) sourceDocument = props.sourceDoc;
        if (props.sheetName != null) dataFileName = props.sheetName;
        if (props.sheetRef != null) dataPartName = props.sheetRef;
        if (props.chart != null) chartModel = props.chart;
        if (props.templateDoc != null) document = props.templateDoc;
        if (props.templateName != null) drawingXmlName = props.templateName;
        if (props.templateBytes != null) drawingXmlBytes = props.templateBytes;
        if (props.imageName != null) styleName = props.imageName;
        if (props.imageBytes != null) styleBytes = props.imageBytes;
        if (props.categoryNames != null) axisTitles = props.categoryNames;
        if (props.axisFormat != null) colorsPartName = props.axisFormat;
        if (props.axisId != null) colorsRelsXml = props.axisId;
        if (props.drawingPart != null) drawingPart = props.drawingPart;
        if (props.imageParts != null) imageParts = props.imageParts;
    }

    /**
     * Both duplicate methods delegate to copyAt, so any duplicate of this element is an
     * ElementChartNative.
     */
    @Override
    public ElementPict duplicatePict(int offset, int size) {
        return copyAt(offset, size);
    }

    @Override
    public Element duplicate(int offset, int size) {
        return copyAt(offset, size);
    }

    /**
     * Builds the copy from this element and then assigns every field by reference. The maps, byte
     * arrays, axisTitles array, chart model and parts are shared with the original, so addImage or
     * shiftImageRelIds on either object is seen by both. addImagePart is different, because it
     * swaps in a new array rather than changing the shared one.
     */
    public ElementChartNative copyAt(int dataIndex, int indexDiff) {
        ElementChartNative elmOut = new ElementChartNative(this, document);
        elmOut.width3 = width3;
        elmOut.height3 = height3;
        elmOut.chartXml = chartXml;
        elmOut.chartStyleXml = chartStyleXml;
        elmOut.chartColorsXml = chartColorsXml;
        elmOut.chartUserShapesXml = chartUserShapesXml;
        elmOut.imageData = imageData;
        elmOut.imageRelIds = imageRelIds;
        elmOut.userShapesRelId = userShapesRelId;
        elmOut.chartRelsXml = chartRelsXml;
        elmOut.sourcePath = sourcePath;
        elmOut.embedded = embedded;
        elmOut.sourceBytes = sourceBytes;
        elmOut.sourceDocument = sourceDocument;
        elmOut.dataFileName = dataFileName;
        elmOut.dataPartName = dataPartName;
        elmOut.chartModel = chartModel;
        elmOut.drawingXmlName = drawingXmlName;
        elmOut.drawingXmlBytes = drawingXmlBytes;
        elmOut.styleName = styleName;
        elmOut.styleBytes = styleBytes;
        elmOut.axisTitles = axisTitles;
        elmOut.colorsPartName = colorsPartName;
        elmOut.colorsRelsXml = colorsRelsXml;
        elmOut.drawingPart = drawingPart;
        elmOut.imageParts = imageParts;
        return elmOut;
    }

    public int getWidth3() {
        return width3;
    }

    public int getHeight3() {
        return height3;
    }

    @Override
    public int getType() {
        return 38;
    }

    /**
     * The element's name is the chart part XML itself; loadAxisTitles and buildChartModel both
     * parse this text.
     */
    @Override
    public void setName(String name) {
        chartXml = name;
    }

    @Override
    public String getName() {
        return chartXml;
    }

    /**
     * For the bottom, left and right positions in turn, finds the first category, date or value
     * axis whose c:axPos matches and stores its title text in the matching axisTitles slot.
     */
    public void loadAxisTitles() throws UnsupportedEncodingException, TinyException {
        String[] axPaths = new String[]
                {
                        "/c:chartSpace/c:chart/c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axPos/@val ='b')]",
                        "/c:chartSpace/c:chart/c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axPos/@val ='l')]",
                        "/c:chartSpace/c:chart/c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axPos/@val ='r')]",
                };

        // chartXml must be non-null, well-formed XML; it is encoded as UTF-8 bytes for the parser.
        XmlDocument chartXmlDoc = XmlDocument.parse(new ByteArrayInputStream(getName().getBytes("UTF8")));
        for (int i = 0; i < axPaths.length; i++) {
            // Clears the slot first so a title from an earlier call does not survive when the axis
            // or its title is gone.
            axisTitles[i] = null;
            XmlElement2 ax = (XmlElement2) chartXmlDoc.selectNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", axPaths[i]);
            if (ax != null) {
                XmlElement2 txNode = (XmlElement2) ax.selectNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:title/c:tx");
                if (txNode != null) {
                    String titleText = ChartXml.extractText(txNode);
                    // A c:tx that yields empty text leaves the slot null instead of storing an
                    // empty title.
                    if (titleText.length() > 0)
                        axisTitles[i] = titleText;
                    else
                        Diagnostics.checkpoint();
                } else if (ax.selectNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:title") != null)
                    axisTitles[i] = "Axis Title";
            }
        }
    }

    public void setChartStyleXml(String xml) {
        chartStyleXml = xml;
    }

    public String getChartStyleXml() {
        return chartStyleXml;
    }

    /**
     * Parses chartStyleXml, sets the relationships-namespace r:id on the first c:chart element
     * found anywhere in it, and writes the result back. Parse and serialize failures surface as
     * RuntimeException.
     */
    public void setChartStyleRelId(String relId) {
        XmlDocument xmlDoc = parseXml(chartStyleXml);
        XmlElement2 relIdNode = (XmlElement2) xmlDoc.selectNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                "//c:chart");
        relIdNode.setAttributeNs("r:id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", relId);

        try {
            chartStyleXml = xmlDoc.toXmlString(false);
        } catch (TinyException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * The IChartPart XML text of this element is the chart colors XML.
     */
    @Override
    public void setXml(String s) {
        chartColorsXml = s;
    }

    @Override
    public String getXml() {
        return chartColorsXml;
    }

    /**
     * Does the same r:id update as setChartStyleRelId, but on chartColorsXml.
     */
    @Override
    public void setRelationshipId(String relId) {
        XmlDocument xmlDoc = parseXml(chartColorsXml);
        XmlElement2 relIdNode = (XmlElement2) xmlDoc.selectNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                "//c:chart");
        relIdNode.setAttributeNs("r:id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", relId);

        try {
            chartColorsXml = xmlDoc.toXmlString(false);
        } catch (TinyException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public void setChartUserShapesXml(String xml) {
        chartUserShapesXml = xml;
    }

    /**
     * Does the same r:id update as setChartStyleRelId, but on chartUserShapesXml.
     */
    public void setChartUserShapesRelId(String relId) {
        XmlDocument xmlDoc = parseXml(chartUserShapesXml);
        XmlElement2 cNode = (XmlElement2) xmlDoc.selectNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                "//c:chart");
        cNode.setAttributeNs("r:id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", relId);

        try {
            chartUserShapesXml = xmlDoc.toXmlString(false);
        } catch (TinyException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public String getChartUserShapesXml() {
        return chartUserShapesXml;
    }

    /**
     * The name is an image part path. buildChartModel matches picture markers against these keys
     * by substring, and renumberCharts rewrites the digits in them.
     */
    public void addImage(String name, byte[] imageData) {
        this.imageData.put(name, imageData);
    }

    /**
     * Returns the live imageData map, so changes made through it change this element.
     */
    @Override
    public HashMap getCellValues() {
        return imageData;
    }

    /**
     * Keyed by name, so adding the same name again replaces its earlier picture index.
     */
    public void addImageRelId(int docRelId, String name) {
        imageRelIds.put(name, Integer.valueOf(docRelId));
    }

    @Override
    public HashMap getCellFormats() {
        return imageRelIds;
    }

    /**
     * For each relationship Id in imageRelIds, looks up its picture in the header and points that
     * relationship's Target at the picture's file name. The directory part of the old Target is
     * kept. For example, a Target of ../media/image1.png with a picture file name of image7.png
     * becomes ../media/image7.png.
     */
    public void resolveImageTargets(DocHeader hdr) {
        for (Iterator itr = imageRelIds.entrySet().iterator(); itr.hasNext(); ) {
            Map.Entry e = (Map.Entry) itr.next();
            String imagePath = (String) e.getKey();
            int rid = ((Integer) e.getValue()).intValue();
            DocHeader.PictData pd = hdr.getPictData(rid);

            XmlDocument chartRelDoc;
            try {
                // The relationships XML is parsed again for every entry, so edits made for earlier
                // entries are kept, because each pass saves its result through setChartRelsXml.
                chartRelDoc = XmlDocument.parse(new ByteArrayInputStream(getTitle().getBytes("UTF8")));
            } catch (Exception e1) {
                throw new RuntimeException("Unexpected error processing chart relationship XML.");
            }
            XmlElement2 rel = (XmlElement2) chartRelDoc.selectNodeWithNamespace("ns",
                    "http://schemas.openxmlformats.org/package/2006/relationships",
                    "//ns:Relationship[@Id = '" + imagePath + "']");

            String mediaShortPath = rel.readAttributeValue("Target");
            // lastIndexOf returns -1 when there is no slash, so the kept prefix is then empty and
            // the Target becomes just the picture file name.
            int l = mediaShortPath.lastIndexOf('/');
            mediaShortPath = mediaShortPath.substring(0, l + 1);

            rel.setAttribute("Target", mediaShortPath + pd.getFileName());
            setChartRelsXml(chartRelDoc.toXml());
        }
    }

    /**
     * Adds offset to every stored picture index; for example, index 2 with an offset of 3 becomes
     * 5. Changing values through the entry set changes the map itself.
     */
    public void shiftImageRelIds(int offset) {
        for (Iterator itr = imageRelIds.entrySet().iterator(); itr.hasNext(); ) {
            Map.Entry e = (Map.Entry) itr.next();
            e.setValue(Integer.valueOf(((Integer) e.getValue()).intValue() + offset));
        }
    }

    /**
     * Stores the header index of the user-shapes part, which resolveUserShapesTarget and
     * shiftUserShapesRelId use.
     */
    public void setUserShapesRelId(int relId) {
        userShapesRelId = Integer.valueOf(relId);
    }

    /**
     * Returns the user-shapes index by unboxing userShapesRelId directly, so it expects that field
     * to have been set.
     */
    @Override
    public int getSeriesCount() {
        return userShapesRelId.intValue();
    }

    /**
     * Does nothing when no user-shapes index is set. Otherwise it rewrites the Target of the
     * chartUserShapes relationship in the chart relationships XML to the file name that the header
     * records for that index.
     */
    public void resolveUserShapesTarget(DocHeader hdr) {
        if (userShapesRelId == null)
            return;

        XmlDocument chartRelDoc;
        try {
            chartRelDoc = XmlDocument.parse(new ByteArrayInputStream(getTitle().getBytes("UTF8")));
        } catch (Exception e1) {
            throw new RuntimeException("Unexpected error processing chart relationship XML.");
        }
        XmlElement2 rel = (XmlElement2) chartRelDoc.selectNodeWithNamespace("ns", "http://schemas.openxmlformats.org/package/2006/relationships",
                "//ns:Relationship[@Type = 'http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes']");

        String mediaShortPath = rel.readAttributeValue("Target");
        int l = mediaShortPath.lastIndexOf('/');
        mediaShortPath = mediaShortPath.substring(0, l + 1);

        rel.setAttribute("Target", hdr.getUserShapes(userShapesRelId.intValue()).fileName);
        setChartRelsXml(chartRelDoc.toXml());
    }

    /**
     * Adds offset to the user-shapes index, and leaves it unset when it was never set.
     */
    public void shiftUserShapesRelId(int offset) {
        if (userShapesRelId == null)
            return;
        userShapesRelId = Integer.valueOf(userShapesRelId.intValue() + offset);
    }

    public void setChartRelsXml(String xml) {
        chartRelsXml = xml;
    }

    /**
     * The IChartPart title of this element is the chart relationships XML; resolveImageTargets and
     * resolveUserShapesTarget parse it through this getter.
     */
    @Override
    public String getTitle() {
        return chartRelsXml;
    }

    /**
     * buildChartModel reads series data from this document in place of the one passed to it.
     */
    public void setSource(String path, Document doc) {
        this.sourcePath = path;
        this.sourceDocument = doc;
    }

    /**
     * Records the source as a path and bytes only; it does not set sourceDocument, so
     * buildChartModel still uses the document passed to it.
     */
    public void setSourceWithBytes(String path, byte[] data, boolean embedded) {
        this.sourcePath = path;
        this.sourceBytes = data;
        this.embedded = embedded;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public byte[] getSourceBytes() {
        return sourceBytes;
    }

    public boolean isEmbedded() {
        return embedded;
    }

    public void setDataFileName(String fileName) {
        this.dataFileName = fileName;
    }

    public String getDataFileName() {
        return dataFileName;
    }

    public void setDataPartName(String partName) {
        this.dataPartName = partName;
    }

    public String getDataPartName() {
        return dataPartName;
    }

    public StandardChartDataSet getChartModel() {
        return chartModel;
    }

    /**
     * <p>Builds the chart model from the chart xml.</p>
     *
     * @param doc The document holding the data when no source document is set.
     * @throws TemplateParseException
     */
    public void buildChartModel(Document doc) throws TemplateParseException {
        // chartXml must be non-null, well-formed XML; parseXml turns a parse failure into a
        // RuntimeException.
        XmlDocument chartXmlDoc = parseXml(chartXml);
        XmlElement2 xmlTitleTx = (XmlElement2) chartXmlDoc.selectNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                "/c:chartSpace/c:chart/c:title/c:tx");
        String chartTitle = null;
        if (xmlTitleTx != null)
            chartTitle = ChartXml.extractText(xmlTitleTx);

        XmlElement2 plotArea = (XmlElement2) chartXmlDoc.selectNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                "/c:chartSpace/c:chart/c:plotArea");
        // Collects the chart-type elements of the plot area, such as a bar or line chart element,
        // as SeriesInfo entries; each one becomes a single StandardGraphDataSet.
        ArrayList xmlGraphs = ChartXml.collectChartElements(plotArea, (ArrayList) null);
        //-------------------------------------------------------
        //   Graphs
        //-------------------------------------------------------
        ArrayList graphs = new ArrayList();
        // Not reset per chart-type element, so series names run across the whole chart. Two graphs
        // with two series each are named "0", "1", "2" and "3".
        int cntSeries = 0;
        Iterator itrGraph = xmlGraphs.iterator();
        while (itrGraph.hasNext()) {
            ChartXml.SeriesInfo xmlGraph = (ChartXml.SeriesInfo) itrGraph.next();

            XmlElement2 chartElmXml = xmlGraph.getElement();

            String valAxSide = ChartXml.valueAxisSide(plotArea, chartElmXml);
            String catAxSide = ChartXml.categoryAxisSide(plotArea, chartElmXml);

            // The chart-type element's own c:axId children only reference axes; the matching axis
            // definitions are looked up next.
            XmlNodeList nodeListXmlAxId = chartElmXml.selectNodesWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                    "c:axId");
            ArrayList listXmlNodeAxIds = new ArrayList();
            ArrayList listAxisIds = new ArrayList();
            Iterator itrAxId = nodeListXmlAxId.iterator();
            while (itrAxId.hasNext()) {
                XmlElement2 nodeAxId = (XmlElement2) itrAxId.next();
                String axId = nodeAxId.readAttributeValue("val");
                listAxisIds.add(axId);
                // The c:axPos condition picks the axis element that defines this id, rather than
                // another chart-type element that merely references it.
                XmlElement2 xmlAxis = (XmlElement2) plotArea.selectNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                        "./*[c:axId/@val='" + axId + "' and c:axPos]");
                listXmlNodeAxIds.add(xmlAxis);
            }

            //-------------------------------------------------------
            //   Series
            //-------------------------------------------------------

            //** SETUP Series
            ArrayList series = new ArrayList();
            XmlNodeList nodeListXmlSeries = chartElmXml.selectNodesWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:ser");
            Iterator itrSeries = nodeListXmlSeries.iterator();
            while (itrSeries.hasNext()) {
                XmlElement2 chartElmXmlSeries = (XmlElement2) itrSeries.next();
                // A source document set through setSource takes precedence over the document
                // passed in.
                Document docAssociatedWithChart = null;
                if (sourceDocument != null)
                    docAssociatedWithChart = sourceDocument;
                else
                    docAssociatedWithChart = doc;


                String name = String.valueOf(cntSeries++);
                // readSeriesName may replace a c:strRef series name with a literal c:v in the
                // chart XML, which is later saved back into chartXml.
                String label = readSeriesName(chartElmXmlSeries, docAssociatedWithChart);
                String color = null;
                String lineColor = null;
                String lineDash = null;
                boolean lineStroke = true;
                String lineWidth = null;
                String lineSmooth = null;
                boolean pointStroke = true;

                ShapeProps pptx = null;
                byte[] imageData = null;

                XmlElement2 spPr = (XmlElement2) chartElmXmlSeries.selectNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
                if (spPr != null) {
                    // The whole series shape properties become the series ShapeProps; a c:dPt
                    // entry found later replaces them.
                    pptx = ShapeProps.createFromXml(spPr.toXml(), ShapeProps.class);
                    XmlElement2 solidFillNode = (XmlElement2) spPr.selectNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main",
                            "a:solidFill/a:srgbClr");
                    if (solidFillNode != null)
                        color = solidFillNode.readAttributeValue("val");
                    XmlElement2 xmlLn = (XmlElement2) spPr.selectNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln");
                    if (xmlLn != null) {
                        if (xmlLn.hasAttribute("w")) lineWidth = xmlLn.readAttributeValue("w");
                        XmlElement2 noFillNode = (XmlElement2) xmlLn.selectNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:noFill");
                        // An a:noFill under the line turns the stroke off; an a:ln without it
                        // keeps the default stroke.
                        if (noFillNode != null)
                            lineStroke = false;
                        XmlElement2 solidFillXmlNode = (XmlElement2) xmlLn.selectNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill/a:srgbClr");
                        if (solidFillXmlNode != null)
                            lineColor = solidFillXmlNode.readAttributeValue("val");
                        XmlElement2 prstDash = (XmlElement2) xmlLn.selectNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:prstDash");
                        if (prstDash != null)
                            lineDash = prstDash.readAttributeValue("val");
                    }
                }

                XmlElement2 xmlMarker = (XmlElement2) chartElmXmlSeries.selectNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:marker");
                if (xmlMarker != null) {
                    // A marker without a c:symbol counts as a square, so pointStroke turns false
                    // only for an explicit "none".
                    String symbol = "square";
                    XmlElement2 xmlSymbol = (XmlElement2) xmlMarker.selectNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:symbol");
                    if (xmlSymbol != null)
                        symbol = xmlSymbol.readAttributeValue("val");
                    pointStroke = !symbol.equals("none");

                    XmlElement2 xmlMarkerSpPr = (XmlElement2) xmlMarker.selectNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
                    if (xmlMarkerSpPr != null) {
                        // For a picture marker, the image is found through the blip's r:embed Id,
                        // then the chart relationships XML, then the imageData map, with no fill
                        // color read.
                        if ("picture".equals(symbol)) {
                            XmlElement2 xmlPictureBlip = (XmlElement2) xmlMarkerSpPr.selectNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:blipFill");
                            xmlPictureBlip = (XmlElement2) xmlPictureBlip.selectNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:blip");
                            String rId = xmlPictureBlip.readAttributeValueNs("embed", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                            XmlDocument relsXmlDoc;
                            try {
                                // chartRelsXml must be set for picture markers; a parse failure is
                                // rethrown as a RuntimeException.
                                relsXmlDoc = XmlDocument.parse(new ByteArrayInputStream(chartRelsXml.getBytes("UTF8")));
                            } catch (Exception e1) {
                                throw new RuntimeException(e1);
                            }
                            XmlElement2 relEl = (XmlElement2) relsXmlDoc.selectNodeWithNamespace("r",
                                    "http://schemas.openxmlformats.org/package/2006/relationships",
                                    "//r:Relationship[@Id = '" + rId + "']");
                            String target = IoUtils.toBackslashes(relEl.readAttributeValue("Target"));
                            // strip a leading '..' from a relative image path
                            if (target.startsWith("..\\"))
                                target = target.substring(2);

                            // Each key that contains the target replaces imageData, so when
                            // several keys match, the last one in the map's iteration order wins.
                            for (Iterator itr = this.imageData.entrySet().iterator(); itr.hasNext(); ) {
                                Map.Entry e = (Map.Entry) itr.next();
                                if (StringUtils2.containsSubstring(IoUtils.toBackslashes((String) e.getKey()), target))
                                    imageData = (byte[]) e.getValue();
                            }
                        } else {
                            // A marker's solid fill color overrides the series fill color read
                            // from the series spPr.
                            XmlElement2 solidXmlFill = (XmlElement2) xmlMarkerSpPr.selectNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main",
                                    "a:solidFill/a:srgbClr");
                            if (solidXmlFill != null)
                                color = solidXmlFill.readAttributeValue("val");
                        }
                    }
                }
                // The xmlMarker variable is reused here to hold the c:smooth node, not a marker.
                xmlMarker = (XmlElement2) chartElmXmlSeries.selectNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:smooth");
                if (xmlMarker != null)
                    lineSmooth = xmlMarker.readAttributeValue("val");
                XmlNodeList nodesDPt = chartElmXmlSeries.selectNodesWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:dPt");
                // When any c:dPt exists, a fresh ShapeProps gathers each data point's spPr in
                // document order and discards the series-level ShapeProps built above.
                if (nodesDPt != null && nodesDPt.size() > 0) {
                    pptx = new ShapeProps();
                    Iterator itrDPt = nodesDPt.iterator();
                    while (itrDPt.hasNext()) {
                        XmlElement2 serElm = (XmlElement2) itrDPt.next();
                        serElm = (XmlElement2) serElm.selectNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
                        if (serElm != null)
                            pptx.add(serElm);
                    }
                }
                //---------------------------------------------------
                //  GraphData
                //---------------------------------------------------
                XmlNodeList chartElmXmlSeriesChild = chartElmXmlSeries.getChildren();
                ArrayList catValues = new ArrayList();
                ArrayList valValues = new ArrayList();
                ArrayList bubbleValues = new ArrayList();

                int catType = -1;
                int valType = -1;
                int bubbleType = -1;

                // Counts only the cat, xVal, val, yVal and bubbleSize children, because other
                // children skip the increment through continue.
                int refIndex = 0;
                Iterator xmlRefIdxItr = chartElmXmlSeriesChild.iterator();
                while (xmlRefIdxItr.hasNext()) {
                    XmlElement2 refIdxNode = (XmlElement2) xmlRefIdxItr.next();
                    ArrayList values = null;
                    XmlElement2 axisNode = null;
                    // Category and x values are tied to the first axis id of the chart-type
                    // element, and value and y values to the second. Bubble sizes get no axis
                    // node.
                    if (refIdxNode.getName().equals("cat") || refIdxNode.getName().equals("xVal")) {
                        values = catValues;
                        if (listXmlNodeAxIds.size() > 0) {
                            axisNode = (XmlElement2) listXmlNodeAxIds.get(0);
                        }
                    }
                    else if (refIdxNode.getName().equals("val") || refIdxNode.getName().equals("yVal")) {
                        values = valValues;
                        if (listXmlNodeAxIds.size() > 0) {
                            axisNode = (XmlElement2) listXmlNodeAxIds.get(1);
                        }
                    } else if (refIdxNode.getName().equals("bubbleSize")) {
                        values = bubbleValues;
                    } else {
                        continue;
                    }

                    // The first child of the data node decides the reading path: a literal cache
                    // (numLit or strLit) is read directly, and any other child is treated as a
                    // sheet reference.
                    XmlElement2 refNode = (XmlElement2) refIdxNode.getChildren().iterator().next();
                    String refNodeName = refNode.getName();
                    String type = null;
                    if (!refNodeName.equals("numLit") && !refNodeName.equals("strLit")) {
                        // The returned type is the type of the last cell read, which then stands
                        // for the whole list.
                        type = readReferenceValues(refIdxNode, values, docAssociatedWithChart, graphs.size(), refIndex);

                        // replace the reference with literal cached values
                        writeCacheValues(refIdxNode, refNode, values);
                    } else {
                        // The axis node lets readLiteralValues tell dates from plain numbers.
                        type = readLiteralValues(refIdxNode, values, axisNode, graphs.size(), refIndex);
                    }

                    // Identity comparison tells which of the three lists was just filled, so each
                    // one gets the type code of its own data.
                    if (values == catValues)
                        catType = dataTypeCode(type);
                    else if (values == valValues)
                        valType = dataTypeCode(type);
                    else if (values == bubbleValues)
                        bubbleType = dataTypeCode(type);

                    refIndex++;
                }
                ArrayList plotData = new ArrayList();
                // Without categories, each point's x is its index in the value list.
                boolean hasCats = catValues.size() > 0;
                for (int i = 0; i < valValues.size(); i++) {
                    Object val = ((InterpretedValue) valValues.get(i)).value;
                    if (val == null || val.equals("")) // skip empty values
                        continue;
                    // When categories exist, point i pairs the i-th category with the i-th value.
                    // For example, values [5, "", 7] with no categories give the points (0, 5) and
                    // (2, 7).
                    Object catVal = (hasCats) ? ((InterpretedValue) catValues.get(i)).value : Integer.valueOf(i);

                    StandardChartPlotPoint pt;
                    // Bubble sizes, when present, add a third coordinate converted to a Double;
                    // bubbleValues.get(i) expects a size for every value index.
                    if (bubbleValues.size() < 1) {
                        pt = new StandardChartPlotPoint(
                                new StandardChartCoordinateValue(catType, catVal),
                                new StandardChartCoordinateValue(valType, val));
                    } else {
                        Number size = ((Number) ((InterpretedValue) bubbleValues.get(i)).value);
                        pt = new StandardChartPlotPoint(
                                new StandardChartCoordinateValue(catType, catVal),
                                new StandardChartCoordinateValue(valType, val),
                                new StandardChartCoordinateValue(bubbleType, Double.valueOf(size.doubleValue())));
                    }

                    plotData.add(pt);
                }
                series.add(new StandardChartSeries(valAxSide, label, color, lineColor, lineDash, lineStroke, lineWidth, lineSmooth, pointStroke, imageData, name, plotData, pptx));
            }

            //** Setup Graphs
            String gaplWidth = null;
            String kind = null;
            try {
                // tag/chartml graphType split
                String[] parts = ChartTypeConverter.tagGraphType(chartElmXml);
                kind = parts[0];
                gaplWidth = parts[1];
            } catch (ChartTypeConverter.ChartTypeConversionException e) {
                // Any chart-type element that ChartTypeConverter cannot map aborts the whole build
                // with a TemplateParseException.
                throw new TemplateParseException("Could not get chart-tag graph type of chartml chart while updating native chart.", e);
            }
            graphs.add(new StandardGraphDataSet(
                    kind, gaplWidth,
                    valAxSide, catAxSide,
                    series, (String[]) listAxisIds.toArray(listAxisIds.toArray(new String[listAxisIds.size()]))
            ));
        }

        // Replaces any earlier model, so a later call rebuilds it from the current chartXml.
        chartModel = new StandardChartDataSet(
                graphs);
        {
            // Takes the titles from axisTitles as loadAxisTitles left them; without that call they
            // are whatever the constructor set, or null.
            String catAxisTitle = axisTitles[0];
            String valAxisTitle = axisTitles[1];
            String valRightAxisTitle = axisTitles[2];
            chartModel.setTitles(chartTitle, catAxisTitle, valAxisTitle, valRightAxisTitle);
        }
        try {
            // Saves the rewritten chart XML, so references turned into literal caches persist; a
            // second build then reads those literals and no longer reads the worksheet.
            chartXml = chartXmlDoc.toXmlString(false);
        } catch (TinyException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Maps the type strings returned by the readers to the codes stored in each
     * StandardChartCoordinateValue: category gives 2, number gives 1 and date gives 3. Any other
     * string, including null for a list with no points, gives -1.
     */
    private static int dataTypeCode(String type) {
        if ("category".equals(type)) return 2;
        if ("number".equals(type)) return 1;
        if ("date".equals(type)) return 3;
        return -1;
    }

    /**
     * Replaces a sheet reference with a literal cache holding the given values. chartSeries is the
     * data node, such as c:val, and refNode is its reference child.
     */
    public static void writeCacheValues(XmlElement2 chartSeries, XmlElement2 refNode, ArrayList vals) {
        // Detaching first takes the reference out of the data node; the detached node can still be
        // searched for its format code below.
        refNode.detach();
        // Derives the literal name from the reference name, so numRef becomes numLit and strRef
        // becomes strLit.
        String nodeNameUseLit = StringUtils2.replaceAll(refNode.getName(), "Ref", "Lit");
        XmlElement2 litNode = chartSeries.addChildElement("http://schemas.openxmlformats.org/drawingml/2006/chart", "c:" + nodeNameUseLit);
        // Only a numeric cache carries a format code; moving it into the literal keeps
        // readLiteralValues' date detection working on the new node.
        XmlElement2 numRefFormatCode = (XmlElement2) refNode.selectNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                "c:numCache/c:formatCode");
        if (numRefFormatCode != null) {
            numRefFormatCode.detach();
            litNode.appendChild(numRefFormatCode);
        }
        // Writes a point count and then one c:pt per value. For three values, this gives ptCount 3
        // and points with idx 0, 1 and 2, each with a c:v holding the original text of the value.
        litNode.addChildElement("http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ptCount").
                setAttribute("val", Integer.toString(vals.size()));
        for (int i = 0; i < vals.size(); i++) {
            String val = ((InterpretedValue) vals.get(i)).text;
            litNode.addChildElement("http://schemas.openxmlformats.org/drawingml/2006/chart", "c:pt").
                    setAttribute("idx", Integer.toString(i)).
                    addChildElement("http://schemas.openxmlformats.org/drawingml/2006/chart", "c:v").
                    setText(val);
        }
    }

    /**
     * Parses a UTF-8 encoding of xml and turns both checked failures into RuntimeException after
     * logging at debug level; xml must be non-null.
     */
    private static XmlDocument parseXml(String xml) {
        XmlDocument doc;
        try {
            doc = XmlDocument.parse(new ByteArrayInputStream(xml.getBytes("UTF8")));
        } catch (TinyException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Error reading xml string.", e);
            }
            throw new RuntimeException("Error reading xml string.", e);
        } catch (UnsupportedEncodingException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Error reading xml string.", e);
            }
            throw new RuntimeException("Error reading xml string.", e);
        }
        return doc;
    }

    /**
     * Reads the c:numLit cache, or the c:strLit cache when there is no numeric one, adding one
     * InterpretedValue per c:pt and returning the type of the last point. The returned type is
     * null when the cache has no points.
     */
    private static String readLiteralValues(XmlElement2 chartElm, ArrayList values, XmlElement2 valAxisNode, int cntSeries, int index) {
        boolean numberCache = true;
        String type = null;
        XmlElement2 cacheNode = (XmlElement2) chartElm.selectNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:numLit");
        if (cacheNode == null) {
            numberCache = false;
            cacheNode = (XmlElement2) chartElm.selectNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:strLit");
        }
        // Points are read in document order; their idx attributes are not consulted.
        XmlNodeList nodeList = cacheNode.selectNodesWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:pt");
        Iterator itr = nodeList.iterator();
        while (itr.hasNext()) {
            XmlElement2 pt = (XmlElement2) itr.next();
            XmlElement2 vNode = (XmlElement2) pt.selectNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:v");
            String nodeValue = vNode.getText();
            if (numberCache) {
                // values are dates on a date axis, or when the axis or cache has a non-general number format
                boolean data = (valAxisNode != null) && ("dateAx".equals(valAxisNode.getName()));
                // A category axis with a number format counts as dates unless the format contains
                // "general", ignoring case. For example, m/d/yyyy gives dates while General gives
                // numbers.
                if (!data && valAxisNode != null && "catAx".equals(valAxisNode.getName())) {
                    XmlElement2 axisFormat = (XmlElement2) valAxisNode.selectNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:numFmt");
                    if (axisFormat != null) {
                        String code = axisFormat.readAttributeValue("formatCode");
                        if (code != null)
                            data = !StringUtils2.containsSubstring(code.toLowerCase(), "general");
                    }
                }

                // The cache's own format code is checked only when the axis has not already marked
                // the values as dates.
                if (!data) {
                    XmlElement2 formatCodeNode = (XmlElement2) cacheNode.selectNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:formatCode");
                    if (formatCodeNode != null && formatCodeNode.getText() != null) {
                        String cacheCode = formatCodeNode.getText().toLowerCase();
                        if (!StringUtils2.containsSubstring(cacheCode, "general"))
                            data = true;
                    }
                }

                if (data) {
                    Double val = Double.valueOf(nodeValue);
                    // Treats the cached number as a spreadsheet date serial; a non-numeric c:v
                    // makes Double.valueOf throw NumberFormatException.
                    Date dt = ExcelNumberFormat.fromSerial(val);
                    values.add(new InterpretedValue(nodeValue, dt));
                    type = "date";
                } else {
                    Double val = Double.valueOf(nodeValue);
                    values.add(new InterpretedValue(nodeValue, val));
                    type = "number";
                }
            } else {
                // String literals stay as text, and their type is category.
                values.add(new InterpretedValue(nodeValue, nodeValue));
                type = "category";
            }
        }

        return type;

    }

    /**
     * Resolves the c:numRef or c:strRef formula of a data node against worksheet tables in doc,
     * adding one InterpretedValue per cell and returning the type of the last cell read.
     */
    private static String readReferenceValues(XmlElement2 chartElm, ArrayList values, Document doc, int cntSeries, int index) {
        XmlElement2 numReference = (XmlElement2) chartElm.selectNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:numRef");
        if (numReference == null) {
            numReference = (XmlElement2) chartElm.selectNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:strRef");
        }
        String formula = numReference.selectNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:f").getText();
        int i = formula.indexOf('!');
        // Everything before the first '!' is the sheet name. A quoted name such as 'Sheet 1' loses
        // its first and last characters, becoming Sheet 1.
        String sheetName = formula.substring(0, i);
        if (sheetName.startsWith("'")) {
            // Sheet names with spaces MUST be enclosed in single quotes
            sheetName = sheetName.substring(1, sheetName.length() - 1);
        }
        int j = formula.indexOf(':', i);
        // With no ':' after the '!', the formula names one cell, for example Sheet1!$B$2 gives B2
        // after stripSheetRef.
        String topLeft = (j == -1) ? formula.substring(i + 1) : formula.substring(i + 1, j);
        topLeft = stripSheetRef(topLeft);
        String type = null;
        // single cell
        if (j == -1) {
            // Each worksheet element is expected to be followed directly by its ElementTable. The
            // scan stops at the worksheet with that name, and the next element is taken as its
            // table.
            Iterator elmItr = doc.getBody().iterator();
            while (elmItr.hasNext()) {
                Element elm = (Element) elmItr.next();
                if (elm instanceof ElementWorksheet && ((ElementWorksheet) elm).getName().equals(sheetName)) {
                    break;
                }
            }
            // Throws both when no worksheet has the name, which exhausts the iterator, and when
            // the matching worksheet is the last body element.
            if (!elmItr.hasNext()) {
                throw new RuntimeException("Expected ElementTable after ElementWorksheet.");
            }
            ElementTable table = (ElementTable) elmItr.next();
            Diagnostics.checkpoint();
            CellRanges.CellRef cell = new CellRanges.CellRef(topLeft);
            ElementRow row = table.getRow(cell.getRow().getIndex());
            ElementCell cel = row.getCell(cell.getColumn().getIndex());
            type = readCellValue(values, cntSeries, index, cel);
        } else {
            Iterator elmItr = doc.getBody().iterator();
            while (elmItr.hasNext()) {
                Element elm = (Element) elmItr.next();
                if (elm instanceof ElementWorksheet && ((ElementWorksheet) elm).getName().equals(sheetName)) {
                    break;
                }
            }
            if (!elmItr.hasNext()) {
                throw new RuntimeException("Expected ElementTable after ElementWorksheet.");
            }
            ElementTable table = (ElementTable) elmItr.next();
            String bottomRight = formula.substring(j + 1);
            bottomRight = stripSheetRef(bottomRight);
            CellRanges.CellRef[] refs = CellRanges.parseRanges(topLeft + ":" + bottomRight);
            // Orders the two corners so refs[0] holds the smaller row and column and refs[1] the
            // larger; a range written as B4:A2 is therefore read like A2:B4.
            int temp = Math.max(refs[0].getColumn().getIndex(), refs[1].getColumn().getIndex());
            refs[0].getColumn().setIndex(Math.min(refs[0].getColumn().getIndex(), refs[1].getColumn().getIndex()));
            refs[1].getColumn().setIndex(temp);
            temp = Math.max(refs[0].getRow().getIndex(), refs[1].getRow().getIndex());
            refs[0].getRow().setIndex(Math.min(refs[0].getRow().getIndex(), refs[1].getRow().getIndex()));
            refs[1].getRow().setIndex(temp);
            int cntMin = refs[0].getRow().getIndex();
            int cntMax = refs[1].getRow().getIndex();
            int idxMin = refs[0].getColumn().getIndex();
            int idxMax = refs[1].getColumn().getIndex();
            // Reads the range row by row and, within each row, left to right, so a two-column
            // range interleaves the columns in the values list.
            for (int iCntr = cntMin; iCntr <= cntMax; iCntr++) {
                ElementRow row = table.getRow(iCntr);
                for (int jCntr = idxMin; jCntr <= idxMax; jCntr++) {
                    ElementCell cel = row.findCell(jCntr);
                    type = readCellValue(values, cntSeries, index, cel);
                }
            }
        }
        return type;
    }

    /**
     * Drops the '$' markers around the letter part of a cell reference. For example, $A$1 gives A1
     * and $AB$12 gives AB12. A reference with no digit is returned unchanged.
     */
    private static String stripSheetRef(String ref) {
        // Remove the '$' absolute-reference markers around the column part
        int ci = 0;
        while ((ci < ref.length()) && !Character.isDigit(ref.charAt(ci))) {
            ci++;
        }
        if (ci == ref.length()) {
            return ref;
        }
        String begins = ref.substring(0, ci);

        if (begins.charAt(begins.length() - 1) == '$') {
            begins = begins.substring(0, begins.length() - 1);
        }
        if (begins.charAt(0) == '$') {
            begins = begins.substring(1);
        }
        // Digits and anything after them are kept as they are.
        String ends = ref.substring(ci);
        return begins + ends;
    }

    /**
     * Cells with state 1 and format type 14 are read as date serials, other cells with state 1 as
     * numbers, and every other cell as category text.
     */
    private static String readCellValue(ArrayList values, int cntSeries, int index, ElementCell celRef) {
        String type;
        if (celRef.getState() == 1 && celRef.getProps().getFormatType() == 14) {
            String text = readCellText(celRef);
            Double val = Double.valueOf(text);
            Date dt = ExcelNumberFormat.fromSerial(val);
            values.add(new InterpretedValue(text, dt));
            type = "date";
        } else if (celRef.getState() == 1) {
            type = readNumericCell(celRef, values);
        } else {
            String val = readCellText(celRef);
            values.add(new InterpretedValue(val, val));
            type = "category";
        }
        return type;
    }

    /**
     * Parses the cell text as a number. Empty text records the value 0.0 and returns category.
     * Other non-numeric text is logged and stored with a null value, which buildChartModel skips
     * when it builds plot points.
     */
    private static String readNumericCell(ElementCell celRef, List values) {
        String text = readCellText(celRef);
        Double val = null;
        try {
            val = Double.valueOf(text);
        } catch (Exception e) {
            if (StringUtils2.isNullOrEmpty(text)) {
                values.add(new InterpretedValue("0.0", Double.valueOf(0.0)));
                return "category";
            } else {
                logger.warn("Invalid value encountered in chart data: " + text + ". Expected a number.");
            }
        }
        values.add(new InterpretedValue(text, val));
        return "number";
    }

    /**
     * Prefers the cell's formatted value. Otherwise it scans the cell's paragraphs and takes the
     * first ElementText of each, so the last paragraph that has text wins. A cell with no text at
     * all yields an empty string, never null.
     */
    private static String readCellText(ElementCell celRef) {
        String val = celRef.getFormattedValue();
        if (val == null) {
            Iterator paraItr = celRef.iterator2();
            while (paraItr.hasNext()) {
                Element paraElm = (Element) paraItr.next();
                if (!(paraElm instanceof ElementPara)) {
                    continue;
                }
                ElementPara para = (ElementPara) paraElm;
                Iterator elmItr = para.getElements().iterator();
                while (elmItr.hasNext()) {
                    Element element = (Element) elmItr.next();
                    if (element instanceof ElementText) {
                        val = ((ElementText) element).getText();
                        break;
                    }
                }
            }
            if (val == null) {
                val = "";
            }
        }
        return val;
    }

    /**
     * Returns a literal c:tx/c:v name, or null when the series has neither that nor a
     * c:tx/c:strRef.
     */
    private static String readSeriesName(XmlElement2 xmlSeries, Document doc) {
        XmlElement2 chartElmXmlSeriesStrRef = (XmlElement2) xmlSeries.selectNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                "./c:tx/c:strRef");
        if (chartElmXmlSeriesStrRef == null) {
            XmlElement2 txV = (XmlElement2) xmlSeries.selectNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                    "c:tx/c:v");
            if (txV == null) {
                return null;
            }
            return txV.getText();
        } else {
            // A referenced name is resolved from the top-left cell of its formula only, using the
            // same sheet-name and '$' handling as readReferenceValues.
            String formula = chartElmXmlSeriesStrRef.selectNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                    "./c:f").getText();
            int i = formula.indexOf('!');
            String sheetName = formula.substring(0, i);
            if (sheetName.startsWith("'")) {
                // Sheet names with spaces MUST be enclosed in single quotes
                sheetName = sheetName.substring(1, sheetName.length() - 1);
            }
            int j = formula.indexOf(':', i);
            String topLeftStr = (j == -1) ? formula.substring(i + 1) : formula.substring(i + 1, j);
            topLeftStr = stripSheetRef(topLeftStr);
            Iterator elmItr = doc.getBody().iterator();
            while (elmItr.hasNext()) {
                Element elm = (Element) elmItr.next();
                if (elm instanceof ElementWorksheet && ((ElementWorksheet) elm).getName().equals(sheetName)) {
                    break;
                }
            }
            ElementTable tbl = (ElementTable) elmItr.next();
            CellRanges.CellRef sel = new CellRanges.CellRef(topLeftStr);
            int cnt = sel.getRow().getIndex();
            int idx = sel.getColumn().getIndex();
            // A row or column index of -1 skips the lookup and returns "#REF!", leaving the
            // reference in the XML.
            if (cnt != -1 && idx != -1) {
                ElementRow row = tbl.getRow(cnt);
                ElementCell cel = row.getCell(idx);
                // The same text lookup as readCellText, except that no empty-string fallback is
                // applied here.
                String val = cel.getFormattedValue();
                if (val == null) {
                    Iterator paraItr = cel.iterator2();
                    while (paraItr.hasNext()) {
                        Element paraElm = (Element) paraItr.next();
                        if (!(paraElm instanceof ElementPara)) {
                            continue;
                        }
                        ElementPara para = (ElementPara) paraElm;
                        Iterator elmItr2 = para.getElements().iterator();
                        while (elmItr2.hasNext()) {
                            Element element = (Element) elmItr2.next();
                            if (element instanceof ElementText) {
                                val = ((ElementText) element).getText();
                                break;
                            }
                        }
                    }
                }
                // Replaces the name reference with a literal c:v holding the resolved text, so
                // later reads of this chart XML find a literal name.
                chartElmXmlSeriesStrRef.detach();
                ((XmlElement2) xmlSeries.selectNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:tx"))
                        .addChildElement("http://schemas.openxmlformats.org/drawingml/2006/chart", "c:v").setText(val);
                return val;
            }
            return "#REF!";
        }
    }

    /**
     * Stores the drawing part's name and bytes together, replacing both.
     */
    public void setDrawingXml(String name, byte[] xml) {
        drawingXmlName = name;
        drawingXmlBytes = xml;
    }

    public String getDrawingXmlName() {
        return drawingXmlName;
    }

    public byte[] getDrawingXmlBytes() {
        return drawingXmlBytes;
    }

    /**
     * Stores the style part's name and bytes together, replacing both.
     */
    public void setStyleXml(String name, byte[] xml) {
        styleName = name;
        styleBytes = xml;
    }

    public String getStyleName() {
        return styleName;
    }

    public byte[] getStyleBytes() {
        return styleBytes;
    }

    /**
     * Also used by renumberCharts and saveRels to store the chart relationships XML under a colors
     * part name.
     */
    public void setColorsPart(String name, String xml) {
        colorsPartName = name;
        colorsRelsXml = xml;
    }

    public boolean hasColorsPart() {
        return colorsPartName != null;
    }

    /**
     * Sets the Target of the relationship with Id rel in colorsRelsXml to name and serializes the
     * result back; colorsRelsXml must be set.
     */
    public void setColorsRelTarget(String rel, String name) {
        XmlDocument colorsRelsDoc = parseXml(colorsRelsXml);
        XmlElement2 colRelEl = (XmlElement2) colorsRelsDoc.selectNodeWithNamespace("r",
                "http://schemas.openxmlformats.org/package/2006/relationships",
                "//r:Relationship[@Id='" + rel + "']");
        colRelEl.removeAttribute("Target");
        colRelEl.setAttribute("Target", name);

        try {
            colorsRelsXml = colorsRelsDoc.toXmlString(false);
        } catch (TinyException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Replaces the chart number found in the image part names with newIndex. It then updates the
     * matching relationship targets, stores the relationships under a colors part name built from
     * newIndex, and renumbers the source path and its package relationship. When findChartNumber
     * finds no digits, nothing changes.
     */
    public void renumberCharts(int newIndex) {

        String oldIndex = findChartNumber();
        if (oldIndex.isEmpty())
            return;

        HashMap cellValues = new HashMap();

        for (Iterator itr = getCellValues().entrySet().iterator(); itr.hasNext(); ) {
            Map.Entry e = (Map.Entry) itr.next();

            String key = (String) e.getKey();
            // String.replace changes every occurrence. With an old number of 12 and a newIndex of
            // 5, a key ending in image12.png becomes image5.png; digits elsewhere in the key that
            // match are replaced as well.
            String keyNew = key.replace(oldIndex, String.valueOf(newIndex));
            cellValues.put(keyNew, e.getValue());

            String fileName = key.substring(key.lastIndexOf("/") + 1, key.length());
            String fileNameNew = keyNew.substring(keyNew.lastIndexOf("/") + 1, keyNew.length());

            // Passes the bare file names, so only a relationship whose Target equals the old file
            // name exactly is rewritten.
            updateChartRel(fileName, fileNameNew);
        }

        // The renamed keys go into a new map, so maps shared with copies made by copyAt keep their
        // old keys.
        imageData = cellValues;
        // With newIndex 5, this stores the current chart relationships XML under the name
        // chart5.xml.rels.
        setColorsPart(String.format("chart%s.xml.rels", newIndex), getTitle());

        String sourcePath = getSourcePath();
        if (!StringUtils.isEmpty(sourcePath)) {
            sourcePath = sourcePath.replace(oldIndex, String.valueOf(newIndex));
            this.sourcePath = sourcePath;
            // The package relationship Target is the new source path with "word" replaced by "..".
            // For example, word/embeddings/Book5.xlsx gives ../embeddings/Book5.xlsx.
            updatePackageRel("http://schemas.openxmlformats.org/officeDocument/2006/relationships/package", sourcePath.replace("word", ".."));
        }
    }

    /**
     * Returns the first run of digits in the first image key visited that has any digits. For
     * example, media/image12.png gives 12. With several keys, the key used depends on the HashMap
     * iteration order. An empty or null map gives an empty string.
     */
    public String findChartNumber() {
        if (getCellValues() == null) return "";

        Iterator itr = getCellValues().entrySet().iterator();
        while (itr.hasNext()) {
            String key = (String) ((Map.Entry) itr.next()).getKey();

            Matcher m = Pattern.compile("[0-9]+").matcher(key);
            if (m.find()) {
                return m.group(0);
            }
        }
        return "";
    }

    /**
     * Points the first relationship of the given type at target and saves; it does nothing when
     * there is no relationships XML or no such relationship.
     */
    private void updatePackageRel(String type, String target) {

        if (chartRelsXml == null) return;

        Relationships relationships = Relationships.createFromXml(chartRelsXml, Relationships.class);
        Relationship relationship = relationships.findByType(type);

        if (relationship == null) return;

        relationship.setTarget(target);

        saveRels(relationships);
    }

    /**
     * Renames the Target of the relationship whose Target equals fileName; it does nothing when
     * there is no relationships XML or no match.
     */
    private void updateChartRel(String fileName, String fileNameNew) {

        if (chartRelsXml == null) return;

        Relationships relationships = Relationships.createFromXml(chartRelsXml, Relationships.class);
        Relationship relationship = relationships.findByTarget(fileName);

        if (relationship == null) return;

        relationship.setTarget(fileNameNew);

        saveRels(relationships);
    }

    /**
     * Writes the same relationships XML to chartRelsXml and colorsRelsXml, keeping the current
     * colors part name.
     */
    private void saveRels(Relationships relationships) {
        String relsXml = relationships.toXmlElement().toString();
        setChartRelsXml(relsXml);
        setColorsPart(getColorsPartName(), relsXml);
    }

    public String getColorsPartName() {
        return colorsPartName;
    }

    public String getColorsRelsXml() {
        return colorsRelsXml;
    }

    public boolean hasDrawingPart() {
        return drawingPart != null;
    }

    public ChartDrawingPart getDrawingPart() {
        return drawingPart;
    }

    public void setDrawingPart(ChartDrawingPart part) {
        drawingPart = part;
    }

    /**
     * Builds a new array one element longer instead of changing the old one, so an array shared
     * with a copy is left unchanged.
     */
    public void addImagePart(ImagePart part) {
        ImagePart[] newParts = new ImagePart[imageParts.length + 1];
        System.arraycopy(imageParts, 0, newParts, 0, imageParts.length);
        imageParts = newParts;
        imageParts[imageParts.length - 1] = part;
    }

    /**
     * The null check covers an imageParts value supplied as null through the props constructor
     * path.
     */
    public boolean hasImageParts() {
        return (imageParts != null && imageParts.length > 0);
    }

    public ImagePart[] getImageParts() {
        return imageParts;
    }

    /**
     * A chart drawing part that carries its XML as text.
     */
    public static class ChartDrawingPart
            extends Part {
        private String xml;
        private ImagePart[] images;

        public ChartDrawingPart(String name, String contentType, String xml) {
            super(name, contentType);
            this.xml = xml;
        }

        public String getXml() {
            return xml;
        }

        /**
         * True only when the images array is non-null and non-empty.
         */
        public boolean hasImages() {
            return (images != null && images.length > 0);
        }

        public ImagePart[] getImages() {
            return images;
        }
    }

    /**
     * Base of the extra package parts: a part name and a content type, both fixed at construction.
     */
    public static abstract class Part {
        protected String partName;
        protected String contentType;

        public Part(String partName, String contentType) {
            this.partName = partName;
            this.contentType = contentType;
        }

        public String getPartName() {
            return partName;
        }

        public String getContentType() {
            return contentType;
        }
    }

    /**
     * A binary package part, such as an image, held as raw bytes.
     */
    public static class ImagePart
            extends Part {
        private byte[] data;

        public ImagePart(String name, String contentType, byte[] data) {
            super(name, contentType);
            this.data = data;
        }

        public byte[] getData() {
            return data;
        }
    }

    /**
     * Every chart element is listed under the fixed name "charts".
     */
    @Override
    public String queryableName() {
        return "charts";
    }

    /**
     * Gives read and write access to every formula in one chart XML. Changes made through the
     * NativeChartFormula objects edit the parsed document this updater holds, and toXmlString then
     * returns the edited XML.
     */
    public static class ChartFormulaUpdater {

        /**
         * The leading // matches c:f elements at any depth, so series names, categories and values
         * are all included.
         */
        private static final String formulaXPath = "//c:f";
        ArrayList formulas = new ArrayList();
        /**
         * Parsed once in the constructor and shared by every NativeChartFormula created from it.
         */
        XmlDocument xmlDoc;

        /**
         * Creates a new instance of ChartFormulaUpdater to read and write formulas to a chart XML doc
         *
         * @param chartXml chart XML doc
         */
        public ChartFormulaUpdater(String chartXml) {
            // Get all <c:f> nodes using XPath
            xmlDoc = parseXml(chartXml);
            XmlNodeList formulaNodesList = xmlDoc.selectNodesWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", formulaXPath);
            Iterator formulaIterator = formulaNodesList.iterator();

            // Create a NativeChartFormula class containing the formula for each node
            while (formulaIterator.hasNext()) {
                XmlElement2 formulaNode = (XmlElement2) formulaIterator.next();

                formulas.add(new NativeChartFormula(formulaNode));
            }
        }

        /**
         * Returns all of the formulas in the chart
         *
         * @return array list of NativeChartFormula objects
         */
        public ArrayList getFormulas() {
            return formulas;
        }

        /**
         * Serializes the held document, including any setFormula changes; serialize failures are
         * rethrown as RuntimeException.
         */
        public String toXmlString() {
            try {
                return xmlDoc.toXmlString(false);
            } catch (TinyException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
    }

    /**
     * Wraps one node of the updater's parsed document, so setFormula changes what the updater
     * serializes rather than a separate copy.
     */
    public static class NativeChartFormula {
        private XmlElement2 formulaNode;

        /**
         * Creates an object for access to a native chart formula
         *
         * @param formulaNode XmlElement2 node that contains an <f> tag
         */
        public NativeChartFormula(XmlElement2 formulaNode) {
            this.formulaNode = formulaNode;
        }

        /**
         * Returns the value of the <f> node
         */
        public String getFormula() {
            return formulaNode.getText();
        }

        /**
         * Sets the formula
         *
         * @param formula formula string to set
         */
        public void setFormula(String formula) {
            formulaNode.setText(formula);
        }
    }

    /**
     * Pairs the text of a data point with its interpreted value. The text is what writeCacheValues
     * writes into a literal cache. The value is a Double, a Date or a String, or null for
     * unparsable numeric cells, which are skipped as plot points.
     */
    private static class InterpretedValue {
        private String text;

        private Object value;

        public InterpretedValue(String text, Object value) {
            this.text = text;
            this.value = value;
        }

    }
}
