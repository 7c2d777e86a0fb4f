package net.evsavo.format.pptx;

import net.evsavo.env.xml.XmlAttribute;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement;

/**
 * A part that has an internal XML file and internal index for its ECMA numbering.
 */
public abstract class IndexedXmlPart extends BaseElement {
    /**
     * This element's place in the <elementName>idLst elements in the PresentationPart.
     */
    private int index = -1;

    /**
     * Default c'tor. Setting the index needs to be done manually.
     */
    public IndexedXmlPart() {
    }

    /**
     * C'tor that makes a copy of the object.
     *
     * @param src source object.
     */
    public IndexedXmlPart(IndexedXmlPart src) {
        // The copy keeps the source's index, so copies share its position in the ID list until
        // setIndex is called.
        super(src);
        index = src.index;
    }

    /**
     * Get an element of type tagName with the correct level (unless suppressed) in
     * the child element matching elementName
     *
     * @param tagName tag of the element to find
     * @param elementName name of the level element to search under
     * @param includeLevel is level name important
     * @return the found element or null if not found
     */
    public XmlElement selectElement(String tagName, String elementName, boolean includeLevel) {
        XmlDocument content = getDocument();
        if (content == null) {
            return null;
        }

        // "//" matches descendants at any depth, and the first match in document order is
        // returned. For example, "a:lvl1pPr" and "a:defRPr" give ".//a:lvl1pPr//a:defRPr". Names
        // need their own prefixes.
        StringBuilder select = new StringBuilder(".");
        if (includeLevel) {
            select.append("//");
            select.append(elementName);
        }

        select.append("//");
        select.append(tagName);

        return (XmlElement) content.selectSingleNode(ElementHandler.namespaces, select.toString());
    }

    /**
     * Get an attribute from the element found by selectElement.
     *
     * @param  tagName tag of element/child element to retrieve data from
     * @param  attrName name of attribute to retrieve
     * @param  levelName level of element/child element to retrieve (will be ignored if no level)
     * @param  includeLevel is level important
     * @return the attribute; its value is null if no value found
     */
    public XmlAttribute getAttribute(String tagName, String attrName, String levelName, boolean includeLevel) {
        // Never returns null. A null value covers both a missing document or element and a missing
        // attribute.
        XmlElement element = selectElement(tagName, levelName, includeLevel);
        if (element != null && element.hasAttribute(attrName)) {
            return new XmlAttribute(attrName, element.getAttribute(attrName));
        } else {
            return new XmlAttribute(attrName, null);
        }
    }

    /**
     * Set this element's place in the <elementName>idLst elements in the PresentationPart.
     */
    public void setIndex(int val) {
        index = val;
    }

    /**
     * Return this element's place in the <elementName>idLst elements in the PresentationPart.
     */
    public int getIndex() {
        return index;
    }

    public boolean hasIndex() {
        return (index != -1);
    }
}
