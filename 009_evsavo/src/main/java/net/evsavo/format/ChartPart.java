/*
 * Holds one chart part of a document as a name, its raw XML text and a start/end index pair, and
 * can stamp a relationship id into that XML. setRelationshipId is the only method that reads the
 * XML back: it parses the stored string, adds an r:id attribute in the relationships namespace to
 * the c:chart element, and writes the reserialized text back into the same field, so setXml must
 * be called first. Parse and serialize failures surface as unchecked RuntimeExceptions.
 */
package net.evsavo.format;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;

import org.apache.log4j.Logger;

/**
 * An internal class that represents a chart part of a document.
 *
 */
public class ChartPart implements IChartPart {

    private String name;
    private String xmlContent;
    /**
     * Both indexes stay at -1 until setStartIndex or setEndIndex is called, so the getters return
     * -1 for a part whose range was never set.
     */
    private int startIndex = -1;
    private int endIndex = -1;

    // our logger
    private static Logger logger = Logger.getLogger(ChartPart.class);

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setXml(String xmlContent) {
        this.xmlContent = xmlContent;
    }

    @Override
    public String getXml() {
        return this.xmlContent;
    }

    @Override
    public void setRelationshipId(String relId) {
        XmlDocument chartXml = parseXml(this.xmlContent);
        // The query binds the c prefix to the chart namespace URI and looks for a c:chart element
        // at any depth; the cast assumes the node found is an XmlElement2.
        XmlElement2 relation = (XmlElement2) chartXml.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "//c:chart");
        relation.addAttributeNs("r:id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", relId);
        try {
            // The reserialized document replaces xmlContent, so a second call parses the already
            // stamped XML again.
            this.xmlContent = chartXml.toXmlString(false);
        } catch (TinyException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public HashMap getCellValues() {
        return null;
    }

    @Override
    public HashMap getCellFormats() {
        return null;
    }

    @Override
    public int getSeriesCount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public int getStartIndex() {
        return startIndex;
    }

    @Override
    public int getEndIndex() {
        return endIndex;
    }

    public void setStartIndex(int index) {
        startIndex = index;
    }

    public void setEndIndex(int index) {
        endIndex = index;
    }

    private static XmlDocument parseXml(String xmlString) {
        XmlDocument retval = null;
        try {
            // The string is encoded as UTF-8 bytes before parsing; a null string fails here with
            // NullPointerException, so xmlContent must be set before setRelationshipId.
            retval = XmlDocument.parse(new ByteArrayInputStream(xmlString.getBytes("UTF8")));
        } catch (TinyException e) {
            logger.fatal("Error reading xml string.", e);
            throw new RuntimeException("Error reading xml string.", e);
        } catch (UnsupportedEncodingException e) {
            logger.fatal("Error reading xml string.", e);
            throw new RuntimeException("Error reading xml string.", e);
        }
        return retval;
    }
}
