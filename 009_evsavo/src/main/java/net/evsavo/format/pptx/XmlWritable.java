package net.evsavo.format.pptx;

import net.evsavo.util.xml.Element2;

/**
 * Every pptx node implements this, so a whole tree serializes by calling toElement recursively.
 */
public interface XmlWritable {

    /**
     * Returns an Element2 representing the XML Serialization of this object
     * @return Element2
     */
    public Element2 toElement();
}
