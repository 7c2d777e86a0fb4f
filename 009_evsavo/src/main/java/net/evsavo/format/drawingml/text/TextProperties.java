/*
 * Binds a txPr element through JAXB as body properties plus a single paragraph whose defRPr acts
 * as the text's run properties. Both parts are created in the constructor, so the getter and
 * setter reach the paragraph defaults directly. setRunProperties replaces that object instead of
 * copying values into it.
 */
package net.evsavo.format.drawingml.text;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import net.evsavo.document.xml.BaseXmlProperty;
import net.evsavo.format.drawingml.shape.TextRunProperties;

/**
 * This class represents Text Properties.
 */

@XmlRootElement(name = "txPr")
public class TextProperties extends BaseXmlProperty {

    @XmlElement(name = "bodyPr")
    BodyProperties bodyProperties;

    @XmlElement(name = "p")
    RichTextBody.RichParagraph paragraph;

    public TextProperties() {
        bodyProperties = new BodyProperties();
        paragraph =  new RichTextBody.RichParagraph();
    }

    public TextRunProperties getRunProperties() {
        return paragraph.paragraphProperties.defaultProperties;
    }

    public void setRunProperties(TextRunProperties props) {
        paragraph.paragraphProperties.defaultProperties = props;
    }

    public BodyProperties getBodyProperties() {
        return bodyProperties;
    }
}
