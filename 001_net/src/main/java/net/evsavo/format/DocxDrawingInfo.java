/*
 * Keeps two XML strings for one drawing: the chart XML and the docx drawing element. It can
 * rewrite the chart's relationship id inside the drawing element by parsing that string into a
 * DOM, editing the chart node, and serializing it back into the same field. The other reference
 * getters return null or throw, so this type supplies no referenced files, pictures, drawing index
 * or chart rels part.
 */
package net.evsavo.format;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import net.evsavo.env.xml.DomDocument;
import net.evsavo.env.xml.DomElement;
import net.evsavo.env.xml.TinyException;

import org.apache.log4j.Logger;

/**
 * Holds the chart xml and the docx drawing element of a drawing.
 */
public class DocxDrawingInfo implements DrawingReferences
{
    private static Logger LOG = Logger.getLogger(DocxDrawingInfo.class);

    private String chartXmlString;
    /**
     * setDocxDrawingElement must run before setDocxDrawingChartRelID, which reads this string and
     * then replaces it with the edited copy.
     */
    private String docxDrawingElement;

    @Override
    public void setChartXmlString(String chartXmlString)
    {
        this.chartXmlString = chartXmlString;
    }

    @Override
    public String getChartXmlString()
    {
        return chartXmlString;
    }



    @Override
    public void setDocxDrawingElement(String docxDrawingElement)
    {
        this.docxDrawingElement = docxDrawingElement;
    }

    @Override
    public String getDocxDrawingElement()
    {
        return docxDrawingElement;
    }

    /**
     * Set the r:id of the chart in the drawing element.
     *
     * @param relationshipId Relationship id (ex "rId2").
     */
    @Override
    public void setDocxDrawingChartRelID(String relationshipId)
    {
        DomDocument dom = parseXml(docxDrawingElement);
        // //c:chart finds the chart element at any depth. The prefix c is bound to the chart
        // namespace only for this query, so the prefix used in the stored string does not matter.
        // The cast and the next line need such an element to exist.
        DomElement chartDrawing = (DomElement) dom.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "//c:chart");
        chartDrawing.setNamespacedAttribute("r:id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", relationshipId);

        try
        {
            // The new r:id lives only in the DOM until this line writes it back over the field; if
            // serialization fails, the field keeps its old text.
            docxDrawingElement = dom.serialize();
        } catch (TinyException te)
        {
            throw new RuntimeException(te.getMessage(), te);
        }
    }

    /**
     * @return always null.
     */
    @Override
    public HashMap getReferencedFiles()
    {
        return null;
    }

    /**
     * @return always null.
     */
    @Override
    public HashMap getReferencedPics()
    {
        return null;
    }

    /**
     * Not supported.
     */
    @Override
    public int getRefDrawingInd()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * @return always null.
     */
    @Override
    public String getChartRelsPart()
    {
        return null;
    }

    private static DomDocument parseXml(String xml)
    {
        try {
            // A null or malformed string fails here; both checked failures are logged and rethrown
            // unchecked, so callers need no throws clause.
            return DomDocument.parse(new ByteArrayInputStream(xml.getBytes("UTF8")));
        }
        catch (TinyException pe)
        {
            LOG.fatal("Error reading xml string.", pe);
            throw new RuntimeException("Error reading xml string.", pe);
        }
        catch (UnsupportedEncodingException ee)
        {
            LOG.fatal("Error reading xml string.", ee);
            throw new RuntimeException("Error reading xml string.", ee);
        }
    }


}
