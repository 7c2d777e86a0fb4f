package net.evsavo.format.drawingml.shape;

import javax.xml.bind.annotation.XmlElement;

import net.evsavo.document.xml.BaseXmlProperty;
import net.evsavo.format.drawingml.color.BaseFill;
import net.evsavo.format.drawingml.color.GradientFill;
import net.evsavo.format.drawingml.color.PatternFill;
import net.evsavo.format.drawingml.color.SolidFill;

/**
 * Base of the DrawingML properties that may carry a fill: a solidFill, gradFill or pattFill child.
 */
public abstract class FillableProperty extends BaseXmlProperty {

    @XmlElement(name = "solidFill")
    private SolidFill solidFill;

    @XmlElement(name = "gradFill")
    private GradientFill gradientFill;

    @XmlElement(name = "pattFill")
    private PatternFill patternFill;

    /**
     * @return the fill of the element (solid, then gradient, then pattern), or null when it has none
     */
    public BaseFill getFill() {
        if (solidFill != null)
            return solidFill;
        if (gradientFill != null)
            return gradientFill;
        return patternFill;
    }
}
