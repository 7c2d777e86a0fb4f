package net.evsavo.format.drawingml.shape;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import net.evsavo.util.LengthUnits;

/**
 * This class defines the outline properties for a shape.
 *
 */
@XmlRootElement(name = "ln")
public class OutlineProps extends FillableProperty {

    /**
     * Read from the w attribute in EMU. It stays 0 when the attribute is absent.
     */
    @XmlAttribute(name = "w")
    private int width;

    public int getWidthTwips() {
        return LengthUnits.emuToTwips((float) width);
    }
}
