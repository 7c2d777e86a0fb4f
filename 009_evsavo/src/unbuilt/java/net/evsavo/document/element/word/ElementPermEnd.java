package net.evsavo.document.element.word;

import net.evsavo.document.model.StringSlotProps;
import net.evsavo.document.element.Element;

/**
 * Marks the end of a perm range.
 */
public class ElementPermEnd extends ElementPerm {

    /*==============================================================*/
    /*  Constructor                                                 */
    /*==============================================================*/

    /**
     * Create a new end element with the given edit type.
     */
    public ElementPermEnd(int editType) {
        super(editType);
    }

    /*==============================================================*/
    /*  Copy constructor                                            */
    /*==============================================================*/

    /**
     * Copy an existing element.
     */
    public ElementPermEnd(ElementPermEnd src) {
        super(src);
    }

    /** Duplicate this element. */
    public ElementPermEnd copy(int startIndex, int endIndex) {
        return new ElementPermEnd(this);
    }

    /*==============================================================*/
    /*  Accessors                                                   */
    /*==============================================================*/

    @Override
    public int getType() {
        // Type code 54. ElementPermStart uses 53, so the start and end of a range can be told
        // apart by type.
        return 54;
    }

    /**
     * The fields come from the slot through ElementPerm. A null edit type or editors slot leaves
     * that field at 0 or null.
     */
    public ElementPermEnd(StringSlotProps props) {
        super(props);
    }

    @Override
    public Element duplicate(int start, int end) {
        // Delegates to copy, so duplicate and copy always produce the same kind of element.
        return copy(start, end);
    }
}
