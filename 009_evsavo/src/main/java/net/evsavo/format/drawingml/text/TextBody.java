package net.evsavo.format.drawingml.text;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A DrawingML text body (txBody, as in a chart drawing's shape): the same body properties and
 * paragraphs as a chart's rich text, under the element name txBody.
 */
@XmlRootElement(name = "txBody")
public class TextBody extends RichTextBody {
}
