package net.evsavo.document.element;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.evsavo.document.DocHeader;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.ChartProvider;

/**
 * A chart element.</p>
 */
public class ElementChart extends ElementPict implements ChartProvider {

    /**
     * The docx drawing element XML.
     */
    private String xmlDocument;
    /**
     * The chart XML.
     */
    private String xmlChart;

    /**
     * If we have filled in the embedded Excel data values.
     */
    private boolean populated;

    /**
     * Maps a referenced file name to its raw bytes. The picture map below maps a relationship id
     * in the chart rels part to a picture index in DocHeader.
     */
    private HashMap referencedFiles = new HashMap();
    private HashMap referencedPics = new HashMap();
    private Integer referencedDrawing = null;


    private String chartRelsPart;


    /**
     * The reference maps are shared with the source, not copied, so adding or offsetting
     * references on either chart affects both.
     */
    public ElementChart(ElementChart eBits) {
        super(eBits);
        assign(eBits);
    }

    public ElementChart(ElementPict eBits) {
        super(eBits);
    }

    /**
     * Both arguments are ignored; the whole chart is always copied.
     */
    public ElementChart duplicate(int eoln, int type) {
        return new ElementChart(this);
    }


    /**
     * Copies the chart data of another chart into this one.
     **/
    public void assign(ElementChart eBits) {
        xmlDocument = eBits.xmlDocument;
        xmlChart = eBits.xmlChart;
        populated = eBits.populated;
        this.chartRelsPart = eBits.chartRelsPart;
        referencedFiles = eBits.referencedFiles;
        referencedPics = eBits.referencedPics;
        referencedDrawing = eBits.referencedDrawing;
    }


    /**
     * Returns the element type (ElementType.TEXT, ElementType.BITMAP, etc).
     *
     * @return The element's type.
     */
    public int getType() {
        return 32;
    }


// -------------------- code for docx generation --------------------

    public String getDocxDrawingElement() {
        return xmlDocument;
    }

    public void setDocxDrawingElement(String drawing) {
        xmlDocument = drawing;
    }

    public void setDocxDrawingChartRelID(String val) {
        throw new RuntimeException("Not implemented.");
    }


    /**
     * Get the chart XML.
     */
    public String getChartXmlString() {
        return xmlChart;
    }

    /**
     * Set the chart XML.
     */
    public void setChartXmlString(String val) {
        xmlChart = val;
    }

    public boolean isPopulated() {
        return populated;
    }

    public void setPopulated(boolean val) {
        populated = val;
    }

    /**
     * Add a referenced file (may be a pict among other things).
     */
    public void addReferencedFile(String filename, byte[] data) {
        referencedFiles.put(filename, data);
    }

    /**
     * Return all the referenced files.
     */
    public HashMap getReferencedFiles() {
        return referencedFiles;
    }

    /**
     * Add a referenced Pict, keyed by its relationship id.
     */
    public void addReferencedPic(int pictInd, String pictRId) {
        referencedPics.put(pictRId, new Integer(pictInd));
    }

    /**
     * Return all the referenced pictures (relationship id to picture index).
     */
    public HashMap getReferencedPics() {
        return referencedPics;
    }


    /**
     * Expects the rels part to be set and every rId in the picture map to exist in it. Each
     * matching Relationship keeps its Target directory but takes the picture's current file name,
     * e.g. "../media/image1.png" with file name "image7.png" becomes "../media/image7.png".
     */
    public void updateReferencedPicRels(DocHeader dh) {

        // update any pictures rId's in the chart (<pict>).
        Iterator it = referencedPics.entrySet().iterator();
        while (it.hasNext()) {

            Map.Entry me = (Map.Entry) it.next();
            String rId = (String) me.getKey();
            int ipd = ((Integer) me.getValue()).intValue();
            DocHeader.PictData pd = dh.getPicture(ipd);

            // now update the new chart's relationship for the chart to reference the picture (right name).
            XmlDocument chartRels;
            try {
                // Parsed again on every pass so each pass sees the Target written by the one
                // before.
                chartRels = XmlDocument.parse(new ByteArrayInputStream(getChartRelsPart().getBytes("UTF8")));
            } catch (Exception e) {
                // Any parse or encoding failure becomes an unchecked exception and ends the loop.
                throw new RuntimeException("Unexpected error processing chart relationship XML.");
            }

            XmlElement2 relElement = (XmlElement2) chartRels.selectNodeNs("ns", "http://schemas.openxmlformats.org/package/2006/relationships", "//ns:Relationship[@Id = '" + rId + "']");

            String pictName = relElement.readAttribute("Target");
            // The + 1 keeps the trailing slash. With no slash, lastIndexOf gives -1 and the
            // directory is empty, so the whole Target is replaced.
            String basedir = pictName.substring(0, pictName.lastIndexOf('/') + 1);
            relElement.addAttribute2("Target", basedir + pd.getFilename());

            String chartRelsStr = chartRels.asXml();
            setChartRelsPart(chartRelsStr);
        }
    }

    /**
     * Add an offset to the index of all the referenced pictures.
     */
    public void offsetReferencedPicInds(int offset) {

        // Values are changed in place through the entry. No keys are added or removed, so
        // iterating while doing this is allowed.
        Iterator it = referencedPics.entrySet().iterator();
        while (it.hasNext()) {

            Map.Entry me = (Map.Entry) it.next();
            int ipd = ((Integer) me.getValue()).intValue();
            me.setValue(new Integer(ipd + offset));
        }
    }


    /**
     * Add a referenced index.
     */
    public void addReferencedDrawing(int chdInd) {
        referencedDrawing = new Integer(chdInd);
    }

    /**
     * Auto-unboxing throws NullPointerException if no drawing was ever added.
     */
    public int getRefDrawingInd() {
        return referencedDrawing;
    }

    /**
     * Points the chart's chartUserShapes relationship at the drawing's file name from DocHeader.
     * Only the first matching Relationship is changed.
     */
    public void updateReferencedDrawingRel(DocHeader dh) {

        if (referencedDrawing == null)
            return;

        // now update the new chart's relationship for the chart to reference the the right drawing.
        XmlDocument chartRels;
        try {
            chartRels = XmlDocument.parse(new ByteArrayInputStream(getChartRelsPart().getBytes("UTF8")));
        } catch (Exception e) {
            throw new RuntimeException("Unexpected error processing chart relationship XML.");
        }

        XmlElement2 relElement = (XmlElement2) chartRels.selectNodeNs("ns", "http://schemas.openxmlformats.org/package/2006/relationships",
                "//ns:Relationship[@Type = 'http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes']");
        String drawName = relElement.readAttribute("Target");
        String basedir = drawName.substring(0, drawName.lastIndexOf('/') + 1);
        relElement.addAttribute2("Target", basedir + dh.getChartDrawing(referencedDrawing.intValue()).filename);

        String chartRelsStr = chartRels.asXml();
        setChartRelsPart(chartRelsStr);
    }

    /**
     * Add to index of referencedDrawing.
     */
    public void offsetReferencedDrawingInd(int offset) {
        // Null means no drawing is referenced, so the offset has nothing to shift.
        if (referencedDrawing == null)
            return;
        referencedDrawing = new Integer(referencedDrawing.intValue() + offset);
    }

    public void setChartRelsPart(String s) {
        chartRelsPart = s;
    }

    public String getChartRelsPart() {
        return chartRelsPart;
    }

}
