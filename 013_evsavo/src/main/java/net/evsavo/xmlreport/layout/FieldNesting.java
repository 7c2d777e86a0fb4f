package net.evsavo.xmlreport.layout;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;

/**
 * Tracks field start (ElementField) and end (ElementFieldEnd) tags, reporting
 * the elements that lie inside tracked fields.
 */
class FieldNesting {
    /** The depth within nested fields. */
    private int nestingDepth;

    /**
     * Return if the element passed in should be ignored after updating this
     * object's internal state.
     *
     * @param element the current document element
     * @return true if the element is inside a tracked field or ends one
     */
    boolean isInsideField(Element element) {
        // Outside any field only a field start can change the state.
        if (nestingDepth == 0 && !(element instanceof ElementField))
            return false;

        if (element instanceof ElementField) {
            // A simple field at top level is not counted, so its content is not ignored; inside a
            // tracked field every field counts so the ends balance.
            if (nestingDepth > 0 || !((ElementField) element).isSimple()) // if we are already in a field, or this field is tracked, keep track.
                ++nestingDepth;
        }

        boolean isEnd = element instanceof ElementFieldEnd;
        if (isEnd)
            --nestingDepth;
        // The end that closes a field is itself reported as inside.
        return nestingDepth > 0 || isEnd;
    }
}
