/*
 * Maps a DrawingML bodyPr element through JAXB, exposing only its rot attribute as a string that
 * defaults to "0".
 */
package net.evsavo.format.drawingml.text;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import net.evsavo.document.xml.BaseXmlProperty;

@XmlRootElement(name = "bodyPr")
public class BodyProperties extends BaseXmlProperty {

    @XmlAttribute(name="rot")
    private String rotation = "0";

    public BodyProperties() {
        //<a:bodyPr/>
    }


    public String getRotation() {
        return rotation;
    }
}
