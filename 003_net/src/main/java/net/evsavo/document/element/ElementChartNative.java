package net.evsavo.document.element;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import chart.ChartTypeConverter;
import net.evsavo.chart.StandardChartPlotPoint;
import net.evsavo.chart.StandardChartSeries;
import net.evsavo.chart.StandardChartCoordinateValue;
import net.evsavo.chart.StandardChartDataSet;
import net.evsavo.chart.StandardGraphDataSet;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.ExcelNumberFormat;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.ChartTagXmlConverter;
import net.evsavo.format.DrawingReferences;
import net.evsavo.format.IChartPart;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.CellReferences;
import net.evsavo.util.FileUtil;
import net.evsavo.util.TextUtil;

import org.apache.log4j.Logger;

/**
 * A native (ChartML) chart.
 */

public class ElementChartNative extends ElementPict implements DrawingReferences, IChartPart {
	/**
	 * Display sizes are in twips. Their setters keep them at 1 or more.
	 */
	private int xDisplay;
	private int yDisplay;
    private String chartXmlString;
    private String xlsxAnchorXmlString;
    private String docxDrawingElement;
    private String pptxGraphicFrameXmlString;
    private HashMap referencedFiles = new HashMap(); //path string => byte[]
    private HashMap referencedPics = new HashMap(); //r:id string => Integer index into picts
    private Integer referencedDrawing = null;   //Integer index into the word chart drawing
    private String chartRelsPart;
    /** When the Excel file was from another template is used. */
    private String excelFileName;
    private boolean excelFileInZipFile;
    private byte[] excelFileBytes;
    private Document excelDocument;
    private String docxChartRelID;
    private String xlsxChartRelID;
    private StandardChartDataSet chartData;
    private Document parentDoc;
    private String pptxChartPartFileName;
    private byte[] pptxChartPartBytes;
    private String pptxChartRelsFileName;
    private byte[] pptxChartRelsBytes;
    private final int NUMAX = 3;
    private String axisTitles[] = new String[NUMAX];     //the bottom/category, value and 2nd value axis titles (we are using the titles of axis positions 'b', 'l', and 'r').
    private static Logger log = Logger.getLogger(ElementChartNative.class);
    private String chartRelsFilename;
    private String chartRelsXmlString;
    private ChartDrawingPart chartDrawingPart;
    private ImagePart[] imageParts = new ImagePart[0];
    private ThemeOverridePart themeOverridePart;

    /**
     * Creates a new native chart from the given picture.
     * @param parentDoc the parent document. Must not be null.
     */
	public ElementChartNative(ElementPict pict, Document parentDoc) {
		super(pict);
        this.parentDoc = parentDoc;
	}

    /**
     * Creates a copy of this chart with the same parent document. The given offsets are not used.
     * @param x the X offset (in twips).
     * @param y the Y offset (in twips).
     */
    @Override
    public ElementChartNative duplicate(int x, int y) {
        DebugTrace.trace();
        // The copy takes the chart XML, rels and other fields of this chart. The referenced maps,
        // axis titles and image parts are copied, so offsets on the copy leave this chart as it is.
        ElementChartNative copy = new ElementChartNative(this, parentDoc);
        copy.xDisplay = xDisplay;
        copy.yDisplay = yDisplay;
        copy.chartXmlString = chartXmlString;
        copy.xlsxAnchorXmlString = xlsxAnchorXmlString;
        copy.docxDrawingElement = docxDrawingElement;
        copy.pptxGraphicFrameXmlString = pptxGraphicFrameXmlString;
        copy.referencedFiles = new HashMap(referencedFiles);
        copy.referencedPics = new HashMap(referencedPics);
        copy.referencedDrawing = referencedDrawing;
        copy.chartRelsPart = chartRelsPart;
        copy.excelFileName = excelFileName;
        copy.excelFileInZipFile = excelFileInZipFile;
        copy.excelFileBytes = excelFileBytes;
        copy.excelDocument = excelDocument;
        copy.docxChartRelID = docxChartRelID;
        copy.xlsxChartRelID = xlsxChartRelID;
        copy.chartData = chartData;
        copy.pptxChartPartFileName = pptxChartPartFileName;
        copy.pptxChartPartBytes = pptxChartPartBytes;
        copy.pptxChartRelsFileName = pptxChartRelsFileName;
        copy.pptxChartRelsBytes = pptxChartRelsBytes;
        copy.axisTitles = axisTitles.clone();
        copy.chartRelsFilename = chartRelsFilename;
        copy.chartRelsXmlString = chartRelsXmlString;
        copy.chartDrawingPart = chartDrawingPart;
        copy.imageParts = imageParts.clone();
        copy.themeOverridePart = themeOverridePart;
        return copy;
    }

    /**
     * The actual width to display the shape (in twips). Note that if this is a shape on the bottom of the
     * page, this may be only part of the actual shape (if the shape continues below the page bottom
     * margin this will not include the portion below the margin).
     */
	public void setDisplayWidth(int xDisplay) {
		// Zero or negative widths are raised to 1.
		this.xDisplay = Math.max(xDisplay, 1);
	}

    public int getDisplayWidth() {
		return xDisplay;
	}

    /**
     * The actual height to display the shape (in twips). Note that if this is a shape that goes off the bottom of the
     * page this may be only part of the actual shape (if the shape continues below the page bottom
     * margin this will not include the portion below the margin). In addition, if this is a shape that goes off the
     * side off the margin and is centered between the margins, this will include only the portion on the paper not
     * on the page.
     */
	public void setDisplayHeight(int yDisplay) {
		// Zero or negative heights are raised to 1.
		this.yDisplay = Math.max(yDisplay, 1);
	}

	public int getDisplayHeight() {
		return yDisplay;
	}

    /**
     * Get the type of element this is.
     *
     * @return one of the ELEMENT_XXX defines.
     */
    @Override
    public int getType() {
        return TYPE_CHART_NATIVE;
    }

    /**
     * The chart xml representation in a string.
     */
    public void setChartXmlString(String chartXmlString) {
        this.chartXmlString = chartXmlString;
    }

    @Override
    public String getChartXmlString() {
        return chartXmlString;
    }

	/**
     * Get the axis titles as a concatenation of all titles in the axis. These are extracted from the chartXmlString.
	 */
	public void setAxisTitles() throws UnsupportedEncodingException, TinyException {
	    final String axisParent = "/c:chartSpace/c:chart/c:plotArea/";
	    final String axisSelect = "(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axPos/@val ='";
		// Indices 0, 1 and 2 hold the axis at position b, l and r. Only catAx, dateAx and valAx
		// children of plotArea are matched.
		String[] xpaths = {axisParent+"*["+axisSelect+"b')]", axisParent+"*["+axisSelect+"l')]", axisParent+"*["+axisSelect+"r')]"};
		InputStream is = new ByteArrayInputStream(getChartXmlString().getBytes("UTF8"));
        XmlDocument xmlDoc = XmlDocument.parse(is);
        // Every call resets all three titles first, so titles removed from the XML do not carry
        // over from an earlier call.
        for (int ind= 0; ind < xpaths.length; ind++) {
            axisTitles[ind] = null;
	        XmlElement2 axis = (XmlElement2)xmlDoc.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", xpaths[ind]);
	        if (axis != null) {
	            XmlElement2 txElem = (XmlElement2)axis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:title/c:tx");
	            if (txElem != null) {
	                String title = ChartTagXmlConverter.getTitleText(txElem);
	                // An axis whose title text is empty keeps null.
	                if (title.length() > 0)
	                    axisTitles[ind] = title;
	                else
				        DebugTrace.trace();
	            } else if (axis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:title") != null)
					axisTitles[ind] = "Axis Title";
	        }
        }
	}
	public String getAxisTitle(int ind) {
		return axisTitles[ind];
	}

    /**
     * The xl/drawings/drawing#.xml anchor (drawingml elements) that be placed within a <xdr:wsDr> element in an xl/drawings/drawing1.xml file.
     * This anchor element is already populated except that the r:id value under the c:chart element still needs to be
     * filled in.  See setXlsxAnchorChartRelID(String newRelID).
     * The 'anchor' (the <xdr:twoCellAnchor>, <xdr:oneCellAnchor>, or <xdr:absoluteAnchor> element) should be:
     * * Added as a child of the `<xdr:wsDr>` element.
     */
    public void setXlsxAnchorXmlString(String xlsxTwoCellAnchorXmlString) {
        this.xlsxAnchorXmlString = xlsxTwoCellAnchorXmlString;
    }

    public String getXlsxAnchorXmlString() {
        return xlsxAnchorXmlString;
    }

    /**
     * Sets the r:id for this Excel specific chart that was dropped into the body of the document. Part of the
     * process for setting an Excel specific chart that was dropped into the body in the template. This
     * should be called once setXlsxAnchorXmlString is called.
     */
    public void setXlsxAnchorChartRelID(String newRelID) {
        XmlDocument xmlDoc;
        try {
            xmlDoc = XmlDocument.parse(new ByteArrayInputStream(xlsxAnchorXmlString.getBytes("UTF8")));
        } catch (TinyException e){
            if (log.isDebugEnabled()) log.debug("Error reading xml string.", e);
            throw new RuntimeException("Error reading xml string.", e);
        } catch (UnsupportedEncodingException e) {
            if (log.isDebugEnabled()) log.debug("Error reading xml string.", e);
            throw new RuntimeException("Error reading xml string.", e);
        }
        // setXlsxAnchorXmlString must have been called first. Only the first c:chart in the anchor
        // gets the r:id, and the stored string is replaced by the re-serialized XML.
        XmlElement2 chartElement = (XmlElement2) xmlDoc.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "//c:chart");
        chartElement.addAttributeNs("r:id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", newRelID);
        try {
            xlsxAnchorXmlString = xmlDoc.toXmlString(false);
        } catch (TinyException e){
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * The docx `<w:drawing>` element that be placed within a `<w:pict>` element in an word/document.xml file.
     * This `<w:drawing>` element is already populated except that the r:id value under the `<c:chart>` element still needs to be
     * filled in.  See setDocxDrawingChartRelID(String newRelID).
     */
    public void setDocxDrawingElement(String docxDrawingElement) {
        this.docxDrawingElement = docxDrawingElement;
    }

    public String getDocxDrawingElement() {
        return docxDrawingElement;
    }

    /**
     * Sets the r:id for this Excel specific chart that was dropped into the body of the document. Part of the
     * process for setting an Excel specific chart that was dropped into the body in the template. This
     * should be called once setDocxDrawingElement is called.
     */
    public void setDocxDrawingChartRelID(String newRelID) {
        XmlDocument xmlDoc;
        try {
            xmlDoc = XmlDocument.parse(new ByteArrayInputStream(docxDrawingElement.getBytes("UTF8")));
        } catch (TinyException e){
            if (log.isDebugEnabled()) log.debug("Error reading xml string.", e);
            throw new RuntimeException("Error reading xml string.", e);
        } catch (UnsupportedEncodingException e) {
            if (log.isDebugEnabled()) log.debug("Error reading xml string.", e);
            throw new RuntimeException("Error reading xml string.", e);
        }
        // setDocxDrawingElement must have been called first. Only the first c:chart gets the r:id,
        // and the stored element is replaced by the re-serialized XML.
        XmlElement2 chartElement = (XmlElement2) xmlDoc.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "//c:chart");
        chartElement.addAttributeNs("r:id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", newRelID);
        try {
            docxDrawingElement = xmlDoc.toXmlString(false);
        } catch (TinyException e){
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public void setPptxGraphicFrame(String pptxGraphicFrameXmlString) {
        this.pptxGraphicFrameXmlString = pptxGraphicFrameXmlString;
    }

    /**
     * Fix the 'r:id' for the chart element in the pptx:graphicFrame node.
     * @param chartRelId the chart r:id
     */
    public void setPptxGraphicFrameChartRelID(String chartRelId) {
        XmlDocument xmlDoc;
        try {
            xmlDoc = XmlDocument.parse(new ByteArrayInputStream(pptxGraphicFrameXmlString.getBytes("UTF8")));
        } catch (TinyException e){
            if (log.isDebugEnabled()) log.debug("Error reading xml string.", e);
            throw new RuntimeException("Error reading xml string.", e);
        } catch (UnsupportedEncodingException e) {
            if (log.isDebugEnabled()) log.debug("Error reading xml string.", e);
            throw new RuntimeException("Error reading xml string.", e);
        }
        // setPptxGraphicFrame must have been called first. Only the first c:chart gets the r:id.
        XmlElement2 chartElement = (XmlElement2) xmlDoc.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "//c:chart");
        chartElement.addAttributeNs("r:id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", chartRelId);
        try {
            pptxGraphicFrameXmlString = xmlDoc.toXmlString(false);
        } catch (TinyException e){
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public String getPptxGraphicFrame() {
        return pptxGraphicFrameXmlString;
    }

    /**
     * Add a file that is referenced via the chart rel xml.
     *
     * @param path the file path (the path included in the chart rel xml file to refer to
     *   a file as read from the zip file).
     * @param fileData the file data
     */
    public void addReferencedFile(String path, byte[] fileData) {
        referencedFiles.put(path, fileData);//path string => byte[]
    }

    /**
     * The list of files that are referenced via the chart rel xml.
     * @return map where key is the path as included in this file,
     * the value is an byte[] of the file data.
     */
    @Override
    public HashMap getReferencedFiles() {
        return referencedFiles;
    }

    /**
     * Add a pict that is referenced via the chart rel xml.
     * @param r_id the string value in the r:id (the path included in the chart rel xml file to refer to
     *   a file as read from the zip file).
     * @param ind the index in Document.getPicts() of this pict.
     */
    public void addReferencedPic(int ind, String r_id) {
        referencedPics.put(r_id, new Integer(ind));//r:id string => Integer index into picts
    }

    /**
     * The list of pictures that are referenced via the chart rel xml.
     * @return map where key is the r:id, value is an Integer of the index into Document.getPicts().
     */
    @Override
    public HashMap getReferencedPics() {
        return referencedPics;
    }

    /**
     * Update the chartRelsPart to point at the updated pict names as saved in the Dox.
     * @param header the document we are saving who's pict list is correct.
     */
    public void updateReferencedPicRels(DocHeader header) throws TinyException {
        Iterator iter = referencedPics.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry pict = (Map.Entry)iter.next();
            String r_id = (String)pict.getKey();
            DocHeader.PictData data = header.getPicture(((Integer) pict.getValue()).intValue());

            XmlDocument xmlDoc;
            try {
                // The rels XML is parsed and stored again for every entry, so each pass works on
                // the result of the one before.
                xmlDoc = XmlDocument.parse(new ByteArrayInputStream(getChartRelsPart().getBytes("UTF8")));
            } catch (Exception ex) {
                throw new RuntimeException("Unexpected error processing chart relationship XML.");
            }
            // Each r:id key must match a Relationship Id in chartRelsPart.
            XmlElement2 relElem = (XmlElement2) xmlDoc.selectNodeWithNamespaces("ns", "http://schemas.openxmlformats.org/package/2006/relationships", "//ns:Relationship[@Id = '" + r_id + "']");
            String filename = relElem.readAttribute("Target");
            // Only the file name of the Target changes and its directory is kept. Example:
            // ../media/image1.png with a header file name image7.png becomes ../media/image7.png.
            // A Target without '/' is replaced by the bare file name.
            String sPathOnly = filename.substring(0, filename.lastIndexOf('/') + 1);
            relElem.addAttribute2("Target", sPathOnly + data.getFilename());
            setChartRelsPart(xmlDoc.toXmlString(false));
        }
    }

    /**
     * Increment all index values by the given offset. This is used when we are inserting this element by repeat.
     * @param offset the count we are increasing all index values by.
     */
    public void offsetReferencedPicInds(int offset) {
        Iterator iter = referencedPics.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry pict = (Map.Entry)iter.next();
            // Replacing a value through Map.Entry.setValue does not change the map's structure, so
            // it is allowed while iterating. Example: index 2 with offset 3 becomes 5.
            pict.setValue(new Integer(((Integer)pict.getValue()).intValue() + offset));
        }
    }

    /**
     * Add a drawing reference that is referenced via the chart rel xml.
     * @param ind the index in Document.getChartDrawings() of the drawing.
     */
    public void addReferencedDrawing(int ind) {
        referencedDrawing = new Integer(ind);
    }

    /**
     * The index into document.getChartDrawings().
     * @return the index into the list of chart drawings (user shapes) from the template word document.
     */
    @Override
    public int getRefDrawingInd() {
        // Only call this after addReferencedDrawing(). Without it referencedDrawing is null and
        // unboxing throws NullPointerException.
        return referencedDrawing.intValue();
    }

    /**
     * Update the chartRels to point at the updated drawing name as saved in the Dox.
     * @param header the document we are saving who's drawing list is correct.
     */
    public void updateReferencedDrawingRel(DocHeader header) throws TinyException {
        // A chart without a referenced drawing leaves the rels unchanged.
        if (referencedDrawing == null)
            return;

        XmlDocument xmlDoc;
        try {
            xmlDoc = XmlDocument.parse(new ByteArrayInputStream(getChartRelsPart().getBytes("UTF8")));
        } catch (Exception ex) {
            throw new RuntimeException("Unexpected error processing chart relationship XML.");
        }
        XmlElement2 relElem = (XmlElement2) xmlDoc.selectNodeWithNamespaces("ns", "http://schemas.openxmlformats.org/package/2006/relationships", "//ns:Relationship[@Type = 'http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes']");
        String filename = relElem.readAttribute("Target");
        String sPathOnly = filename.substring(0, filename.lastIndexOf('/') + 1);
        // Unlike updateReferencedPicRels, the whole Target is replaced by the header's drawing
        // filename and no directory is kept. Only the first chartUserShapes relationship is
        // changed.
        relElem.addAttribute2("Target", header.getChartDrawing(referencedDrawing.intValue()).filename);
        setChartRelsPart(xmlDoc.toXmlString(false));
    }

    /**
     * Increment the index values by the given offset. This is used when we are inserting this element by repeat.
     * @param offset the count we are increasing all index values by.
     */
    public void offsetReferencedDrawingInd(int offset) {
        if (referencedDrawing == null)
            return;

        // With no drawing the index stays null, so later offsets do not create one.
        referencedDrawing = new Integer(referencedDrawing.intValue() + offset);
    }

    /**
     * Set the main contents of the part that should control the rels for this pict.
     * @param data the xml defining the rels.
     */
    public void setChartRelsPart(String data) {
        this.chartRelsPart = data;
    }

    @Override
    public String getChartRelsPart() {
        return chartRelsPart;
    }

    /**
     * Set this to the document that contains the Excel file, when this element is being
     * used with a different Excel file in the template than in the data file.
     * @param excelFileName the full path of the file as found in the zip file or in the Word doc (currently the
     * path in the word doc).
     * @param excelDocument the document that contains the Excel data file.
     */
    public void setExcelFile(String excelFileName, Document excelDocument) {
        this.excelFileName = excelFileName;
        this.excelDocument = excelDocument;
    }

    /**
     * Set this to the byte[] of the Excel file, when this element is being
     * used with a different Excel file in the template than in the data file.
     * @param excelFileName the full path of the file as found in the zip file or in the Word doc (currently the
     * path in the word doc).
     * @param excelFileBytes the binary data of the file.
     * @param excelFileInZipFile true if the file was not provided in the template, and was found in the zip file.
     */
    public void setExcelFile(String excelFileName, byte[] excelFileBytes, boolean excelFileInZipFile) {
        this.excelFileName = excelFileName;
        this.excelFileBytes = excelFileBytes;
        this.excelFileInZipFile = excelFileInZipFile;
    }

    /**
     * Return the name of the Excel file name for the chart (<em>if</em> it is different from the
     * excel file in the data file).
     * @return null if it is the same file or the name of the Excel file in the template, as found in Word (null if stored as an object).
     */
    public String getExcelFileName() {
        return excelFileName;
    }

    /**
     * Return the raw bytes to the Excel file name for the chart (<em>if</em> it is different from the
     * excel file in the data file).
     * @return null if it is the same file or the name of the Excel file in the template, as found in Word (null if stored as an object).
     */
    public byte[] getExcelFileBytes() {
        return excelFileBytes;
    }

    public boolean isExcelFileInZipFile() {
        return excelFileInZipFile;
    }

    /**
     * Return the Excel file for the chart  (<em>if</em> it is different from the
     * excel file in the data file).
     * @return null if it is the same file or the Excel file in the template, as found in Word (null if stored as an object).
     */
    public Document getExcelDocument() {
        return excelDocument;
    }

    /**
     * Set the r:id to the chart that was used in the Docx.
     * @param docxChartRelID the r:id.
     */
    public void setDocxChartRelIDOnly(String docxChartRelID) {
        this.docxChartRelID = docxChartRelID;
    }

    public String getDocxChartRelIDOnly() {
       return docxChartRelID;
    }

    /**
     * Set the r:id to the chart that was used in the xlsx.
     * @param xlsxChartRelID the r:id.
     */
    public void setXlsxChartRelIDOnly(String xlsxChartRelID) {
        this.xlsxChartRelID = xlsxChartRelID;
    }

    /**
     * Return the r:id to the chart that was used in the xlsx.
     * @return the r:id.
     */
    public String getXlsxChartRelIDOnly() {
       return xlsxChartRelID;
    }

    /** Returns true if there is valid chart data for this chart - false if the chart data is not available for 
	 * a chart on the native chart engine. */
    public boolean hasChartData() {
        return chartData != null;
    }

    /**
     * The StandardChartDataSet from the spreadsheet or other document we are filling in the chart with.
     */
    public StandardChartDataSet getChartData() {
        return chartData;
    }

    /**
     * Reads the chart data from the chart xml and the given document, and replaces the cell references in the
     * chart xml with literal values.
	 * @param dox Document   the dox file of the data source.
     * @throws TemplateParseException Thrown if there is an error parsing the document.
     */
    public void update(Document dox) throws TemplateParseException {
		XmlDocument xmlDoc;
        try {
			xmlDoc = XmlDocument.parse(new ByteArrayInputStream(chartXmlString.getBytes("UTF8")));
        } catch (TinyException e){
            if (log.isDebugEnabled()) log.debug("Error reading xml string.", e);
            throw new RuntimeException("Error reading xml string.", e);
        } catch (UnsupportedEncodingException e) {
            if (log.isDebugEnabled()) log.debug("Error reading xml string.", e);
            throw new RuntimeException("Error reading xml string.", e);
        }

		String chartTitle = null;
		XmlElement2 titleElement = (XmlElement2)xmlDoc.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "/c:chartSpace/c:chart/c:title/c:tx");
		if (titleElement != null)
			chartTitle = ChartTagXmlConverter.getTitleText(titleElement);

		XmlElement2 plotAreaElement = (XmlElement2) xmlDoc.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "/c:chartSpace/c:chart/c:plotArea");
		ArrayList chartTypeAndIndices = ChartTagXmlConverter.findChartElements(plotAreaElement, null);
		ArrayList graphDataSets = new ArrayList();
		Iterator chartTypeIter = chartTypeAndIndices.iterator();
		int seriesIndex = 0;
		while (chartTypeIter.hasNext()) {
			ChartTagXmlConverter.ChartMLElementAndIndex chartTypeInfo = (ChartTagXmlConverter.ChartMLElementAndIndex)chartTypeIter.next();
			XmlElement2 chartTypeElement = chartTypeInfo.getElement();
			String valueAxis = ChartTagXmlConverter.getValueAxisSide(plotAreaElement, chartTypeElement);
			String categoryAxis = ChartTagXmlConverter.getCategoryAxisSide(plotAreaElement, chartTypeElement);
			// Every chart group uses 100 except a bubbleChart, where c:bubbleScale/@val must be
			// present and must be an integer.
			int bubbleScale = 100;
			if (chartTypeElement.getName().equals("bubbleChart")) {
				XmlElement2 scaleElement = (XmlElement2) chartTypeElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:bubbleScale");
				bubbleScale = Integer.parseInt(scaleElement.readAttribute("val"));
			}

			XmlNodeList axIdElements = chartTypeElement.selectNodesWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId");
			ArrayList axisElements = new ArrayList();
			for (Iterator iterator = axIdElements.iterator(); iterator.hasNext();) {
				XmlElement2 axIdElement = (XmlElement2) iterator.next();
				String axisId = axIdElement.readAttribute("val");
				// Chart group elements also carry c:axId children but no c:axPos. Requiring
				// c:axPos keeps only the axis definitions, which are collected in c:axId order.
				axisElements.add(plotAreaElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + axisId + "' and c:axPos]"));
			}

			XmlNodeList serElements = chartTypeElement.selectNodesWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:ser");
			ArrayList seriesList = new ArrayList();
			for (Iterator iterator = serElements.iterator(); iterator.hasNext();) {
				XmlElement2 serElement = (XmlElement2) iterator.next();
				// A separate Excel document set through setExcelFile(String, Document) replaces
				// the data document for every cell lookup, including the series name.
				Document refDox = dox;
				if (excelDocument != null)
					refDox = excelDocument;
				String seriesIndexName = String.valueOf(seriesIndex++);
				String seriesName = readSeriesName(serElement, refDox);

				String shapeFillColor = null;
				String lineColor = null;
				String lineDash = null;
				String lineWidth = null;
			    boolean markerShow = true;
				byte imageData[] = null;

				XmlElement2 shapeElement = (XmlElement2) serElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
				if (shapeElement != null) {
					XmlElement2 elementShapeFill = (XmlElement2) shapeElement.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill/a:srgbClr");
					if (elementShapeFill != null)
						shapeFillColor = elementShapeFill.readAttribute("val");
					XmlElement2 elementLine = (XmlElement2) shapeElement.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln");
					if (elementLine != null) {
						if (elementLine.hasAttribute("w"))
							lineWidth = elementLine.readAttribute("w");
						XmlElement2 elementLineColor = (XmlElement2) elementLine.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill/a:srgbClr");
						if (elementLineColor != null)
							lineColor = elementLineColor.readAttribute("val");
						XmlElement2 elementLineDash = (XmlElement2) elementLine.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:prstDash");
						if (elementLineDash != null)
							lineDash = elementLineDash.readAttribute("val");
					}
				}

				XmlElement2 markerElement = (XmlElement2) serElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:marker");
				if (markerElement != null) {
					String markerStyle = "square";
					XmlElement2 elementMarkerStyle = (XmlElement2) markerElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:symbol");
					if (elementMarkerStyle != null)
						markerStyle = elementMarkerStyle.readAttribute("val");
				    // Without c:symbol the style counts as "square", so the marker stays shown.
				    // Only an explicit "none" hides it.
				    markerShow = !markerStyle.equals("none");

					XmlElement2 markerSpElement = (XmlElement2) markerElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
					if (markerSpElement != null) {
						// A picture marker needs a:blipFill and a:blip, and the blip's r:embed
						// must name a relationship in chartRelsPart.
						if ("picture".equals(markerStyle)) {
							XmlElement2 markerFillType = (XmlElement2) markerSpElement.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:blipFill");
							XmlElement2 markerBlip = (XmlElement2) markerFillType.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:blip");
							String r_id = markerBlip.readAttributeNs("embed", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
							XmlDocument markerRels;
							try {
								markerRels = XmlDocument.parse(new ByteArrayInputStream(chartRelsPart.getBytes("UTF8")));
							} catch (Exception ex) {
								throw new RuntimeException(ex);
							}
							XmlElement2 chartRel = (XmlElement2) markerRels.selectNodeWithNamespaces("r", "http://schemas.openxmlformats.org/package/2006/relationships", "//r:Relationship[@Id = '" + r_id + "']");
							// Example: a Target of ../media/image1.png becomes \media\image1.png
							// after the separator change and after dropping the two leading dots.
							// That matches a referenced file key such as word\media\image1.png.
							// When several keys contain the name, the last one iterated wins, and
							// HashMap order is unspecified.
							String filename = FileUtil.toWindowsSeparators(chartRel.readAttribute("Target"));
							if (filename.startsWith("..\\"))
								filename = filename.substring(2);
				    	    Iterator files = referencedFiles.entrySet().iterator();
					        while (files.hasNext()) {
		        			    Map.Entry file = (Map.Entry)files.next();
					            if (TextUtil.containsSubstring(FileUtil.toWindowsSeparators((String)file.getKey()), filename)) {
					                imageData = (byte[])file.getValue();
					            }
				    	    }
						} else {
							// A solid marker fill replaces any fill colour read from the series
							// c:spPr above.
							XmlElement2 markerSolidFill = (XmlElement2) markerSpElement.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill/a:srgbClr");
							if (markerSolidFill != null)
								shapeFillColor = markerSolidFill.readAttribute("val");
						}
					}
				}

				XmlNodeList dataElements = serElement.getChildren();
				ArrayList pointsXraw = new ArrayList();
				ArrayList pointsYraw = new ArrayList();
				ArrayList bubbleSizesRaw = new ArrayList(); // aka dBubbles

				// a pointer to the target values ArrayList
				ArrayList target;
				// the axis element for this values branch
				XmlElement2 lit;

				String pointsXtype = null;
				String pointsYtype = null;
				String dBubblesType = null;
				int dataIndex = 0;

				for (Iterator iterator1 = dataElements.iterator(); iterator1.hasNext();) {
					XmlElement2 serHeadElement = (XmlElement2) iterator1.next();
					target = null;
					lit = null;
					// The first c:axId of the chart group is taken as the axis for X or category
					// values, and the second as the axis for Y values. readLiteralValues uses it
					// only to decide whether numbers are dates.
					if (serHeadElement.getName().equals("cat") || serHeadElement.getName().equals("xVal")) {
						target = pointsXraw;
						if (axisElements.size() > 0)
							lit = (XmlElement2)axisElements.get(0);
					} else if (serHeadElement.getName().equals("val") || serHeadElement.getName().equals("yVal")) {
						target = pointsYraw;
						if (axisElements.size() > 0)
							lit = (XmlElement2)axisElements.get(1);
					} else if (serHeadElement.getName().equals("bubbleSize"))
						target = bubbleSizesRaw;
					else
						continue;
					// Only the first child of the cat, val, xVal, yVal or bubbleSize element
					// decides between literal and referenced reading.
					XmlElement2 sourceElement = (XmlElement2) serHeadElement.getChildren().iterator().next();
					String localName = sourceElement.getName();
					String type;
					if (localName.equals("numLit") || localName.equals("strLit")) {
						// Literal data is read but left unchanged in the XML.
						type = readLiteralValues(serHeadElement, target, lit, graphDataSets.size(), dataIndex);
					} else {
						type = readReferencedValues(serHeadElement, target, refDox, graphDataSets.size(), dataIndex);
						// Runs after readReferencedValues because convertToLiteral empties the
						// reference element. The values just read from refDox are written back as
						// a numLit or strLit, so the chart XML stored at the end of update() no
						// longer depends on the worksheet.
						convertToLiteral(serHeadElement, sourceElement, target);
					}

					if (target == pointsXraw)
						pointsXtype = type;
					else if (target == pointsYraw)
						pointsYtype = type;
					else if (target == bubbleSizesRaw)
						dBubblesType = type;
					dataIndex++;
				}

				int xValType = axisTypeCode(pointsXtype);
				int yValType = axisTypeCode(pointsYtype);
				int bubValType = axisTypeCode(dBubblesType);

				ArrayList points = new ArrayList();
				boolean plotXraw = pointsXraw.size() > 0;
				// One point is built per Y value. The X value at the same index is used, or the
				// 0-based index i when the series has no cat or xVal values.
				for (int i = 0; i < pointsYraw.size(); i++) {
					StandardChartPlotPoint point;
					Object yvalue = ((InterpretedValue) pointsYraw.get(i)).value;
					Object xvalue =	plotXraw ? ((InterpretedValue) pointsXraw.get(i)).value : Integer.valueOf(i);
					if (bubbleSizesRaw.size() < 1)
						point = new StandardChartPlotPoint(new StandardChartCoordinateValue(xValType, xvalue), new StandardChartCoordinateValue(yValType, yvalue));
					else {
						// Bubble sizes are read by point index, so the bubbleSize list must be at
						// least as long as the Y values. Example: a bubble size of 314.16 gives
						// sqrt(314.16/π) = 10, which is halved to 5.0 at a bubble scale of 100, or
						// 2.5 at a scale of 50.
						Number bubble = (Number) ((InterpretedValue) bubbleSizesRaw.get(i)).value;
						// radius of a circle with the bubble's area, scaled by the chart's bubble scale percentage
						double xRadius = Math.sqrt(bubble.doubleValue()/Math.PI)/2*(bubbleScale/100.0);
						Double bubbleRadius = new Double(xRadius);
						point = new StandardChartPlotPoint(new StandardChartCoordinateValue(xValType, xvalue), new StandardChartCoordinateValue(yValType, yvalue), new StandardChartCoordinateValue(bubValType, bubbleRadius));
					}
					points.add(point);
				}
				seriesList.add(new StandardChartSeries(valueAxis, seriesName, shapeFillColor, lineColor, lineDash, true, lineWidth, null, markerShow, imageData, seriesIndexName, points, null));
			}
			String[] names = null;
			try {
				names = ChartTypeConverter.resolveType(chartTypeElement);
			} catch (ChartTypeConverter.ChartTypeConversionException e) {
				throw new TemplateParseException("Could not get chart-tag graph type of chartml chart while updating native chart.", e);
			}
			// The first two names returned by ChartTypeConverter set the graph type of this chart
			// group. A group it cannot resolve aborts update() with TemplateParseException.
			graphDataSets.add(new StandardGraphDataSet(names[0], names[1], valueAxis, categoryAxis, seriesList, null));
		}
        chartData = new StandardChartDataSet(graphDataSets);
		// axisTitles is filled only by setAxisTitles(), so call it before update(). Otherwise all
		// three axis titles passed on here are null.
		String xAxisTitle = axisTitles[0];
		String yAxisTitle = axisTitles[1];
		String yAxisTitle2 = axisTitles[2];
		chartData.setTitles(chartTitle, xAxisTitle, yAxisTitle, yAxisTitle2);
        try {
            // Serializing here keeps the literal values written by convertToLiteral and
            // readSeriesName, so after update() the chart XML carries data instead of cell
            // references.
            chartXmlString = xmlDoc.toXmlString(false);
        } catch (TinyException e){
            throw new RuntimeException(e.getMessage(), e);
        }
	}

	/**
	 * Maps the type names returned by the value readers to ChartValue type codes. A null name,
	 * meaning no values were read, maps to -1.
	 */
	private static int axisTypeCode(String typeName) {
		int ret = -1;
		if ("category".equals(typeName)) {
			ret = 2;
		} else if ("number".equals(typeName)) {
			ret = 1;
		} else if ("date".equals(typeName)) {
			ret = 3;
		}
		return ret;
	}

	/**
	 * Replaces a numRef or strRef with literal points. The ref element is removed and a c:numLit
	 * or c:strLit is appended to serHeadElement. Each c:v gets the raw text, not the interpreted
	 * value, so dates stay as serial numbers. Example: three values give c:ptCount val="3" and
	 * c:pt idx 0, 1 and 2.
	 */
	public static void convertToLiteral(XmlElement2 serHeadElement,	XmlElement2 refElement, ArrayList list) {
		refElement.detach();
		String shortName = refElement.getName();
		// numRef becomes numLit, and strRef becomes strLit.
		shortName = TextUtil.replaceAllLiteral(shortName, "Ref", "Lit");
		XmlElement2 lit = serHeadElement.addChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "c:" + shortName);
		XmlElement2 formatCode = (XmlElement2) refElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:numCache/c:formatCode");
		if (formatCode != null) {
			formatCode.clearChildren();
			lit.appendChild(formatCode);
		}
		XmlElement2 ptCount = lit.addChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ptCount");
		ptCount.addAttribute2("val", Integer.toString(list.size()));
		for (int i = 0; i < list.size(); i++) {
			InterpretedValue value = (InterpretedValue)list.get(i);
			XmlElement2 pt = lit.addChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "c:pt");
			pt.addAttribute2("idx", Integer.toString(i));
			XmlElement2 v = pt.addChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "c:v");
			String text = value.text;
			v.setText(text);
		}
	}

	/**
	 * Reads the points of a numLit or strLit element into the list.
	 * @return "date", "number" or "category" for the type of the values read, null if there are none.
	 */
	private static String readLiteralValues(XmlElement2 serHeadElement, ArrayList list, XmlElement2 axisElement, int total, int seriesIndex) {
		String type = null;
		boolean numeric = true;
		XmlElement2 cache = (XmlElement2) serHeadElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:numLit");
		if (cache == null) {
			numeric = false;
			cache = (XmlElement2) serHeadElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:strLit");
		}
		// cache is non-null here because the caller only comes here after seeing a numLit or
		// strLit as the first child.
		XmlNodeList points = cache.selectNodesWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:pt");
		for (Iterator iterator = points.iterator(); iterator.hasNext();) {
			XmlElement2 point = (XmlElement2) iterator.next();
			String raw = ((XmlElement2) point.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:v")).getText();
			if (numeric) {
				// A numLit point is read as an Excel date serial in three cases: its axis is a
				// dateAx, its axis is a catAx whose numFmt formatCode does not contain "general",
				// or the literal's own formatCode is a date or time format. The tests ignore
				// case.
				boolean isDate = axisElement != null && "dateAx".equals(axisElement.getName());
				if (!isDate && axisElement != null && "catAx".equals(axisElement.getName())) {
					XmlElement2 numFmt = (XmlElement2) axisElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:numFmt");
					if (numFmt != null) {
						String fmtCode = numFmt.readAttribute("formatCode");
						isDate = fmtCode != null && !TextUtil.containsSubstring(fmtCode.toLowerCase(), "general");
					}
				}
				if (!isDate) {
					XmlElement2 fc = (XmlElement2) cache.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:formatCode");
					if (fc != null && fc.getText() != null && isDateFormatCode(fc.getText()))
						isDate = true;
				}
				if (isDate) {
					Date date = ExcelNumberFormat.toDate(Double.valueOf(raw));
					list.add(new InterpretedValue(raw, date));
					type = "date";
					continue;
				}
				Double dec = Double.valueOf(raw);
				list.add(new InterpretedValue(raw, dec));
				type = "number";
				continue;
			}
			// strLit points keep their text as both the raw text and the value.
			list.add(new InterpretedValue(raw, raw));
			type = "category";
		}
		return type;
	}

	/**
	 * True if the number format code has a date or time part (y, m, d, h or s outside quoted
	 * text, brackets and escaped characters).
	 */
	private static boolean isDateFormatCode(String code) {
		String stripped = code.replaceAll("\"[^\"]*\"|\\[[^\\]]*\\]|\\\\.|_.|\\*.", "").toLowerCase();
		return !TextUtil.containsSubstring(stripped, "general") && stripped.matches("(?s).*[ymdhs].*");
	}

	/**
	 * Reads the cells referenced by the numRef or strRef formula into the list.
	 * @return "date", "number" or "category" for the type of the last value read.
	 */
	private static String readReferencedValues(XmlElement2 serHeadElement, ArrayList list, Document refDox, int total, int seriesIndex) {
		XmlElement2 refElement = (XmlElement2)serHeadElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:numRef");
		if (refElement == null)
			refElement = (XmlElement2) serHeadElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:strRef");
		XmlElement2 fElement = (XmlElement2) refElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:f");
		String type = null;
		String formulaText = fElement.getText().replaceAll("^\\((.*)\\)$", "$1");
		// A Word chart without its workbook has no worksheet to read: its values are its cache,
		// as Word drew them.
		if (refDox.getWorksheet(formulaText.substring(0, formulaText.indexOf('!')).replaceAll("^'(.*)'$", "$1")) == null) {
			boolean numeric = refElement.getName().equals("numRef");
			XmlNodeList points = refElement.selectNodesWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*/c:pt/c:v");
			for (Iterator iterator = points.iterator(); iterator.hasNext();) {
				String raw = ((XmlElement2) iterator.next()).getText();
				list.add(new InterpretedValue(raw, numeric ? (Object) Double.valueOf(raw) : raw));
				type = numeric ? "number" : "category";
			}
			return type;
		}
		// a list of areas, (Sheet1!A7,Sheet1!A9), is read area by area
		for (String area : formulaText.split(",(?=[^,]*!)"))
			type = readReferencedArea(area, list, refDox, total, seriesIndex);
		return type;
	}

	/** Reads the cells of one area (Sheet1!$B$2:$B$5 or Sheet1!B2) into the list. */
	private static String readReferencedArea(String formulaText, ArrayList list, Document refDox, int total, int seriesIndex) {
		String worksheetName = null;
		String coorRangeStart = null;
		String coorRangeEnd = null;
		// The formula must contain '!'. The text before it, without its quotes, is compared with
		// ElementWorksheet.getName(). Example: Sheet1!$B$2:$B$5 gives worksheet Sheet1 and range
		// start B2.
		int bangIndex = formulaText.indexOf('!');
		worksheetName = formulaText.substring(0, bangIndex).replaceAll("^'(.*)'$", "$1");
		int colonIndex = formulaText.indexOf(':', bangIndex);
		if (colonIndex == -1) {
			coorRangeStart = formulaText.substring(bangIndex + 1);
			coorRangeStart = normalizeCellReference(coorRangeStart);
		} else {
			coorRangeStart = formulaText.substring(bangIndex + 1, colonIndex);
			coorRangeStart = normalizeCellReference(coorRangeStart);
		}
		String type = null;
		if (colonIndex == -1) {
			 ElementTable sheetTable = null;
			 // The cell table of a worksheet is the body element that directly follows its
			 // ElementWorksheet. If no worksheet matches, the loop runs out and the exception
			 // below is thrown.
			 Iterator iterator = refDox.getBody().iterator();
			 while(iterator.hasNext())
			 {
					 Element element = (Element)iterator.next();
					 if(((element instanceof ElementWorksheet)) && ((ElementWorksheet)element).getName().equals(worksheetName))
					 {
							 break;
					 }
			 }
			 if (iterator.hasNext())
				 sheetTable = (ElementTable)iterator.next();
			 else
				 throw new RuntimeException("Expected ElementTable after ElementWorksheet.");
			DebugTrace.trace();
			CellReferences.Cell cell = new CellReferences.Cell(coorRangeStart);
			int row = cell.getRow().getIndex();
			int column = cell.getColumn().getIndex();
			ElementRow rowElem = sheetTable.getRow(row);
			ElementCell cellElem = rowElem.getCell(column);
			type = addCellValue(list, total, seriesIndex, cellElem);
		} else {
			 ElementTable sheetTable = null;
			 // This is the same worksheet lookup as in the single-cell branch.
			 Iterator iterator = refDox.getBody().iterator();
			 while(iterator.hasNext())
			 {
					 Element element = (Element)iterator.next();
					 if(((element instanceof ElementWorksheet)) && ((ElementWorksheet)element).getName().equals(worksheetName))
					 {
							 break;
					 }
			 }
			 if (iterator.hasNext())
				 sheetTable = (ElementTable)iterator.next();
			 else
				 throw new RuntimeException("Expected ElementTable after ElementWorksheet.");
			coorRangeEnd = normalizeCellReference(formulaText.substring(colonIndex + 1));
			DebugTrace.trace();
			// Example: B5:A1 is reordered to A1:B5. rowMin, rowMax, columnMin and columnMax then
			// bound the block whatever corner order the formula used.
			CellReferences.Cell[] range = CellReferences.Range.parseRange(coorRangeStart + ":" + coorRangeEnd);
			CellReferences.Cell range_start = range[0];
			CellReferences.Cell range_end = range[1];
			// order the corners so that range_start is the top left and range_end the bottom right
			int columnMax = Math.max(range_start.getColumn().getIndex(), range_end.getColumn().getIndex());
			range_start.getColumn().setIndex(Math.min(range_start.getColumn().getIndex(), range_end.getColumn().getIndex()));
			range_end.getColumn().setIndex(columnMax);
			int rowMax = Math.max(range_start.getRow().getIndex(), range_end.getRow().getIndex());
			range_start.getRow().setIndex(Math.min(range_start.getRow().getIndex(), range_end.getRow().getIndex()));
			range_end.getRow().setIndex(rowMax);
			int rowMin = range_start.getRow().getIndex();
			rowMax = range_end.getRow().getIndex();
			int columnMin = range_start.getColumn().getIndex();
			columnMax = range_end.getColumn().getIndex();
			// Cells are read row by row, left to right: A1:B2 adds A1, B1, A2, B2, in that order.
			// The returned type is that of the last cell read.
			for (int i = rowMin; i <= rowMax; i++) {
				ElementRow rowElem = sheetTable.getRow(i);
				for (int j = columnMin; j <= columnMax; j++) {
					ElementCell cellElem = rowElem.getCell(j);
					type = addCellValue(list, total, seriesIndex, cellElem);
				}
			}
		}
		return type;
	}

	/** Removes the '$' absolute markers from a cell reference such as $A$1. */
	private static String normalizeCellReference(String coorRangeStart) {
		// The reference must contain a digit, and the column part is everything before the first
		// digit. Only one '$' is removed from each end of the column part, and the row part is
		// kept as it is. Example: AB$12 becomes AB12.
		int index = -1;
		for (int i = 0; i < coorRangeStart.length(); i++) {
			char c = coorRangeStart.charAt(i);
			if (Character.isDigit(c)) {
				 index = i;
				 break;
			}
		}
		String colName = coorRangeStart.substring(0, index);
		if (colName.charAt(colName.length() - 1) == '$')
			colName = colName.substring(0, colName.length() - 1);
		if (colName.charAt(0) == '$')
			colName = colName.substring(1);
		String rowName = coorRangeStart.substring(index);
		coorRangeStart = colName + rowName;
		return coorRangeStart;
	}

	private static String addCellValue(ArrayList list, int total, int seriesIndex, ElementCell cellElem) {
		String type;
		// Cells of type 1 whose number format value is 14 are converted as date serials, and other
		// type 1 cells as numbers. Every other cell type keeps its text as a category.
		if ((cellElem.getCellType() == 1) && (cellElem.getProps().getNumFormat().getValue() == 14)) {
			String rawValue = getCellText(cellElem);
			Date date = ExcelNumberFormat.toDate(Double.valueOf(rawValue));
			list.add(new InterpretedValue(rawValue, date));
			type = "date";
		}
		else if (cellElem.getCellType() == 1) {
			String rawValue = getCellText(cellElem);
			Double dec = null;
			// An empty or unparsable number is still added, with a null value. The list therefore
			// keeps one entry per cell and stays aligned by index with the other value lists of
			// the series.
			if ((rawValue != null) && (rawValue.length() > 0)) {
				try {
					dec = Double.valueOf(rawValue);
				} catch (NumberFormatException ex) {
				    DebugTrace.trace();
					log.warn("Invalid value encountered in chart data: " + rawValue + ". Expected a number.");
				}
			}
			list.add(new InterpretedValue(rawValue, dec));
			type = "number";
		} else {
			String rawValue = getCellText(cellElem);
			list.add(new InterpretedValue(rawValue, rawValue));
			type = "category";
		}
		return type;
	}

	private static String getCellText(ElementCell cellElem) {
		String rawValue = cellElem.getValueAsString();
		// Falls back to text content when the cell has no value string. Within a paragraph only
		// the first ElementText is taken, but later paragraphs overwrite earlier ones, so the last
		// paragraph with text wins. Never returns null: with no text at all the result is an empty
		// string.
		if (rawValue == null) {
			Iterator iterator2 = cellElem.iterator();
			while (iterator2.hasNext()) {
				Element elem = (Element) iterator2.next();
				if (elem instanceof ElementPara) {
					ElementPara paraElem = (ElementPara) elem;
					for (Element element : (Iterable<Element>) paraElem.getElementBody()) {
					    if (element instanceof ElementText) {
					        ElementText textElem = (ElementText) element;
					        rawValue = textElem.getText();
					        break;
					    }
					}
				}
			}
			if (rawValue == null)
				rawValue = "";
			}
		return rawValue;
	}

	private static String readSeriesName(XmlElement2 seriesElement,	Document refDox) {
		XmlElement2 ties = (XmlElement2) seriesElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:tx/c:strRef");
		// A series name given directly in c:tx/c:v is returned as it is. The result is null when
		// c:tx has neither form.
		if (ties == null) {
			XmlElement2 element = (XmlElement2) seriesElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tx/c:v");
			if (element == null)
				return null;
			return element.getText();
		}
		XmlElement2 fElement = (XmlElement2) ties.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:f");
		String formulaText = fElement.getText();
		String worksheetName = null;
		String coorRange = null;
		int bangIndex = formulaText.indexOf('!');
		worksheetName = formulaText.substring(0, bangIndex).replaceAll("^'(.*)'$", "$1");
		int colonIndex = formulaText.indexOf(':', bangIndex);
		if (colonIndex == -1) {
			coorRange = formulaText.substring(bangIndex + 1);
			coorRange = normalizeCellReference(coorRange);
		} else {
			coorRange = formulaText.substring(bangIndex + 1, colonIndex);
			coorRange = normalizeCellReference(coorRange);
		}
		String value = null;
		// A Word chart without its workbook has no worksheet to read: its name is the cached one,
		// as Word drew it.
		if (refDox.getWorksheet(worksheetName) == null) {
			XmlElement2 cached = (XmlElement2) ties.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:strCache/c:pt/c:v");
			if (cached != null)
				value = cached.getText();
		} else {
			ElementTable sheetTable = null;
			Iterator iterator = refDox.getBody().iterator();
			while (iterator.hasNext()) {
				Element elem = (Element) iterator.next();
				if ((elem instanceof ElementWorksheet) && ((ElementWorksheet) elem).getName().equals(worksheetName))
					break;
			}
			sheetTable = (ElementTable) iterator.next();
			DebugTrace.trace();
			CellReferences.Cell cell = new CellReferences.Cell(coorRange);
			int row = cell.getRow().getIndex();
			int column = cell.getColumn().getIndex();
			ElementRow rowElem = sheetTable.getRow(row);
			ElementCell cellElem = rowElem.getCell(column);
			// This is the same text lookup as getCellText but without the empty-string default, so
			// value may be null here.
			value = cellElem.getValueAsString();
			if (value == null) {
				Iterator iterator2 = cellElem.iterator();
				while (iterator2.hasNext()) {
					Element elem = (Element) iterator2.next();
					if (elem instanceof ElementPara) {
						ElementPara paraElem = (ElementPara) elem;
						for (Element element : (Iterable<Element>) paraElem.getElementBody()) {
							if (element instanceof ElementText) {
								ElementText textElem = (ElementText) element;
								value = textElem.getText();
								break;
							}
						}
					}
				}
			}
		}
		// The strRef is removed and the cell text is written as a c:v under c:tx, so after
		// update() the name no longer depends on the worksheet.
		ties.detach();
		XmlElement2 newElement = (XmlElement2) seriesElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:tx");
		XmlElement2 value_c = newElement.addChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "c:v");
		value_c.setText(value);
		return value;
	}

    public void setPptxChartPart(String fileName, byte[] bytes) {
        pptxChartPartFileName = fileName;
        pptxChartPartBytes = bytes;
    }

    public String getPptxChartPartFileName() {
        return pptxChartPartFileName;
    }

    public byte[] getPptxChartPartBytes() {
        return pptxChartPartBytes;
    }

    public void setPptxChartRels(String fileName, byte[] bytes) {
        pptxChartRelsFileName = fileName;
        pptxChartRelsBytes = bytes;
    }

    public String getPptxChartRelsFileName() {
		return pptxChartRelsFileName;
	}

	public byte[] getPptxChartRelsBytes() {
		return pptxChartRelsBytes;
	}

    /**
     * Wraps a live c:f element, so setFormula changes the owning document in place.
     */
    public static class NativeChartFormula {
        private XmlElement2 formulaElement;
        public NativeChartFormula(XmlElement2 formulaElement) {
            this.formulaElement = formulaElement;
        }
        public String getFormula() {
            return formulaElement.getText();
        }
        public void setFormula(String newFormula) {
            formulaElement.setText(newFormula);
        }
    }

    /** Holds the raw text and a 'value' (a String, Number or Date instance) together. */
    private static class InterpretedValue {
        /**
         * text is what convertToLiteral writes back into c:v, and value is what becomes the chart
         * point.
         */
        private String text;
        private Object value;

        public InterpretedValue(String text, Object value) {
            this.text = text;
            this.value = value;
        }
    }

    /**
     * Parses the chart XML once and wraps every c:f element anywhere in it. Each
     * NativeChartFormula edits that parsed tree, so toXmlString() returns the XML with every
     * change made through getFormulas().
     */
    public static class ChartFormulaUpdater {
        ArrayList formulas = new ArrayList();
        XmlDocument xmlDocument;
        public ChartFormulaUpdater(String chartXML) {
            try {
                xmlDocument = XmlDocument.parse(new ByteArrayInputStream(chartXML.getBytes("UTF8")));
            } catch (TinyException ex) {
                if (log.isDebugEnabled()) log.debug("Error reading xml string.", ex);
                throw new RuntimeException("Error reading xml string.", ex);
            } catch (UnsupportedEncodingException ex) {
                if (log.isDebugEnabled()) log.debug("Error reading xml string.", ex);
                throw new RuntimeException("Error reading xml string.", ex);
            }
            XmlNodeList formulaNodes = xmlDocument.selectNodesWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "//c:f");
            Iterator iter = formulaNodes.iterator();
            while(iter.hasNext()) {
                XmlElement2 formula = (XmlElement2)iter.next();
                formulas.add(new NativeChartFormula(formula));
            }
        }
        public ArrayList getFormulas() {
            return formulas;
        }
        public String toXmlString() {
            try {
                return xmlDocument.toXmlString(false);
            } catch (TinyException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
    }

    public void setChartRels(String filename, String xmlString) {
        this.chartRelsFilename = filename;
        this.chartRelsXmlString = xmlString;
    }

    public boolean hasChartRels() {
        // Only the file name is tested, not the XML string.
        return chartRelsFilename != null;
    }


    /**
     * Update the chart rels xml string for a newly selected filename.
     * @param rId the rId of the rels entry we are updating.
     * @param filename the new filename.
     */
    public void updateChartRels(String rId, String filename) {
        XmlDocument xmlDoc;
        try {
            // Works on chartRelsXmlString from setChartRels(), not on chartRelsPart. rId must name
            // an existing Relationship.
            xmlDoc = XmlDocument.parse(new ByteArrayInputStream(chartRelsXmlString.getBytes("UTF8")));
        } catch (TinyException e){
            if (log.isDebugEnabled()) log.debug("Error reading xml string.", e);
            throw new RuntimeException("Error reading xml string.", e);
        } catch (UnsupportedEncodingException e) {
            if (log.isDebugEnabled()) log.debug("Error reading xml string.", e);
            throw new RuntimeException("Error reading xml string.", e);
        }
        XmlElement2 relElement = (XmlElement2) xmlDoc.selectNodeWithNamespaces("r", "http://schemas.openxmlformats.org/package/2006/relationships", "//r:Relationship[@Id='" + rId + "']");
        relElement.removeAttribute("Target");
        relElement.addAttribute2("Target", filename);
        try {
            chartRelsXmlString = xmlDoc.toXmlString(false);
        } catch (TinyException e){
            throw new RuntimeException(e.getMessage(), e);
        }

    }

    public String getChartRelsFilename() {
        return chartRelsFilename;
    }

    public String getChartRelsXmlString() {
        return chartRelsXmlString;
    }

    public void setChartDrawingPart(ChartDrawingPart chartDrawingPart) {
        this.chartDrawingPart = chartDrawingPart;
    }

    public boolean hasChartDrawingPart() {
        return chartDrawingPart != null;
    }

    public ChartDrawingPart getChartDrawingPart() {
        return chartDrawingPart;
    }

    public void addImagePart(ImagePart imagePart) {
        // The array grows by one on every add and keeps insertion order.
        ImagePart[] newImageParts = new ImagePart[imageParts.length+1];
        System.arraycopy(imageParts, 0, newImageParts, 0, imageParts.length);
        imageParts = newImageParts;
        imageParts[imageParts.length-1] = imagePart;
    }

    public boolean hasImageParts() {
        return imageParts != null && imageParts.length > 0;
    }

    public ImagePart[] getImageParts() {
        return imageParts;
    }

    public ThemeOverridePart getThemeOverridePart() {
        return themeOverridePart;
    }

    // IChartPart: the chart renderer and the chart data sets read this chart through it. Its
    // members are the DrawingReferences ones under their IChartPart names: the chart xml, the
    // r:id of the drawing, the referenced files and pictures, the chart drawing and the rels part.
    @Override
    public void setName(String name) {
        setChartXmlString(name);
    }

    @Override
    public String getName() {
        return getChartXmlString();
    }

    @Override
    public void setXml(String xml) {
        setChartXmlString(xml);
    }

    @Override
    public String getXml() {
        return getChartXmlString();
    }

    @Override
    public void setRelationshipId(String relationshipId) {
        setDocxDrawingChartRelID(relationshipId);
    }

    @Override
    public HashMap getCellValues() {
        return getReferencedFiles();
    }

    @Override
    public HashMap getCellFormats() {
        return getReferencedPics();
    }

    @Override
    public int getSeriesCount() {
        return getRefDrawingInd();
    }

    @Override
    public String getTitle() {
        return getChartRelsPart();
    }

    /**
     * A native chart covers no range of series: -1, as for a chart part whose indexes are not set.
     */
    @Override
    public int getStartIndex() {
        return -1;
    }

    @Override
    public int getEndIndex() {
        return -1;
    }

    /** A file part. */
    public static abstract class Part {
        /** The file name. */
        protected String fileName;
        /** The content type. */
        protected String contentType;
        public Part(String fileName, String contentType) {
            this.fileName = fileName;
            this.contentType = contentType;
        }
        public String getFileName() {
            return fileName;
        }
        public String getContentType() {
            return contentType;
        }
    }
    public static class ThemeOverridePart extends Part {
        public ThemeOverridePart(String fileName, String contentType) {
            super(fileName, contentType);
        }
    }

    /** An part with a binary array of data. */
    public static class ImagePart extends Part {
        private byte[] data;

        public ImagePart(String fileName, String contentType, byte[] data) {
            super(fileName, contentType);
            this.data = data;
        }
        public byte[] getData() {
            return data;
        }
    }

    public static class ChartDrawingPart extends Part {
        private String filename;

        public ChartDrawingPart(String fileName, String contentType, String filename) {
            super(fileName, contentType);
            this.filename = filename;
        }
        public String getFilename() {
            return filename;
        }
    }
}
