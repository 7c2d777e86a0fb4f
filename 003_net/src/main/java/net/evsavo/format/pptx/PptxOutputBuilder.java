package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlAttribute2;

/**
 * Writes PowerPoint (.pptx) output. Holds the namespace declarations that the parts of a
 * presentation package put on their root elements.
 */
public class PptxOutputBuilder {
    public static final XmlAttribute2 XMLNS_A = new XmlAttribute2("xmlns:a", "http://schemas.openxmlformats.org/drawingml/2006/main");
    public static final XmlAttribute2 XMLNS_R = new XmlAttribute2("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
    public static final XmlAttribute2 XMLNS_P = new XmlAttribute2("xmlns:p", "http://schemas.openxmlformats.org/presentationml/2006/main");
    public static final XmlAttribute2 XMLNS_MC = new XmlAttribute2("xmlns:mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
    public static final XmlAttribute2 XMLNS_P14 = new XmlAttribute2("xmlns:p14", "http://schemas.microsoft.com/office/powerpoint/2010/main");
    public static final XmlAttribute2 XMLNS_A14 = new XmlAttribute2("xmlns:a14", "http://schemas.microsoft.com/office/drawing/2010/main");
}
