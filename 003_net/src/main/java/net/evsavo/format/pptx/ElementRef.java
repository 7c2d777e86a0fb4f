/*
 * Mutable holder pairing an XML element with an owner and a nullable index.
 */
package net.evsavo.format.pptx;

public class ElementRef {
    public ColorTransformHelper owner;
    public net.evsavo.util.xml.XmlElement2 element;
    public Integer index;
}
