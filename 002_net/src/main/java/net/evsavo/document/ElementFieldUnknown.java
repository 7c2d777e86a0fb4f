package net.evsavo.document;

import java.util.LinkedList;

/** 
 * Holds an unknown field in the document body.
 * Not intended for developer use.
 */

public class ElementFieldUnknown extends ElementField {
    private static final long serialVersionUID = 1L;

    /** Creates an unknown field in this document.
    * @param cmd is the full field instruction, EXCEPT does not have the { } delimiters.
    * @param body is the Word document body for this element.
    */
    public ElementFieldUnknown(String cmd, LinkedList body) {
        // No switches are parsed; the instruction and body are kept as given.
        super(cmd, body);
    }

    /** Creates a copy of this element. */
    public Element copy(boolean childrenOnly) {
        // The copy is rebuilt from cmd alone, without the body.
        return new ElementFieldUnknown(cmd, null);
    }


    public String toString() {
        StringBuffer buf = new StringBuffer("field-unknown{");

        buf.append(super.toString());

        buf.append("}");
        return buf.toString();
    }
}
