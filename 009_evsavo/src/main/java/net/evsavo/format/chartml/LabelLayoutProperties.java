/*
 * Maps the dLblPos value of a dLbls element to a label position, with best fit as the default.
 */
package net.evsavo.format.chartml;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import net.evsavo.document.xml.BaseXmlProperty;
import net.evsavo.document.xml.XmlValueProperty;

@XmlRootElement(name = "dLbls")
public class LabelLayoutProperties extends BaseXmlProperty {
    @XmlElement(name = "dLblPos")
    private XmlValueProperty dLblPos;

    public LabelLayoutProperties() {

    }

    public PositionType getLabelPosition() {
        if (dLblPos == null)
            return PositionType.BESTFIT;

        // fromValue upper-cases the value before matching, so "inEnd" gives INEND. Null or empty
        // gives BESTFIT, and a name outside the four constants makes valueOf throw
        // IllegalArgumentException.
        return PositionType.fromValue(dLblPos.getValue());
    }

    @XmlType(name = "dLblPos")
    @XmlEnum
    public enum PositionType {
        CTR, INEND, OUTEND, BESTFIT;

        public String value() {
            return name();
        }

        public static PositionType fromValue(String v) {
            if (v == null || v.isEmpty())
                return BESTFIT;

            return valueOf(v.toUpperCase());
        }
    }
}
