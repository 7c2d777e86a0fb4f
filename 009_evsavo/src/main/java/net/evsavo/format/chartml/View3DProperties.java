/*
 * Exposes the rotX and rotY values of a view3D element as integers, parsed from the stored text on
 * each call, and a depth percent fixed at 100 whatever the XML holds.
 */
package net.evsavo.format.chartml;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import net.evsavo.document.xml.BaseXmlProperty;
import net.evsavo.document.xml.XmlValueProperty;

@XmlRootElement(name = "view3D")
public class View3DProperties extends BaseXmlProperty {

    @XmlElement(name = "rotX")
    XmlValueProperty rotationX;

    @XmlElement(name = "rotY")
    XmlValueProperty rotationY;

    public View3DProperties() {

    }

    public int getRotationX() {
        return Integer.parseInt(rotationX.getValue());
    }

    public int getRotationY() {
        return Integer.parseInt(rotationY.getValue());
    }

    public int getDepthPercent() {
        return 100;
    }
}
