/*
 * Binds the dLblPos value of a dLbls element to a position enum, and treats a missing element or
 * an empty value as BESTFIT.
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

    @XmlType(name = "dLblPos")
    @XmlEnum()
    public enum PositionType {
        CTR,
        INEND,
        OUTEND,
        BESTFIT;

        /**
         * Returns the upper-case constant name, not the mixed-case attribute text it was read
         * from.
         */
        public String value() {
            return name();
        }

        public static PositionType fromValue(String v) {
            if (v == null || v.isEmpty()) {
                return BESTFIT;
            } else {
                // Uppercasing maps "inEnd" to INEND; any value outside the four constants makes
                // valueOf throw IllegalArgumentException.
                return valueOf(v.toUpperCase());
            }
        }
    }

    @XmlElement(name = "dLblPos")
    private XmlValueProperty dLblPos;

    public PositionType getLabelPosition() {
        if (dLblPos == null) {
            return PositionType.BESTFIT;
        } else {
            return PositionType.fromValue(dLblPos.getValue());
        }
    }

}
