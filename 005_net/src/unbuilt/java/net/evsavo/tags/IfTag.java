package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.element.Element;

/**
 * One of the RDT tags supported by the template engine.  This is used internally.
 */
public class IfTag extends BaseTag {

    /** Attribute name indicating that the if applies when the tag is not empty.
     */
    public static final String PROP_NOT_EMPTY = "notEmpty";

    IfTag(IfTag copy) {
        super(copy);
    }

    public IfTag(Map atts, boolean nodeBody, int keepBags, boolean isEmpty) throws TagException {
        super(atts, 8, keepBags);
        if ((nodeBody) && (false == isEmpty))
            throw new TagException(11, this);
    }

    @Override
    public IfTag duplicate(int offset, int numtimes) {
        return new IfTag(this);
    }

    /** @return the tag node name for this node. */
    @Override
    public String tagNodeName() {
        return "if";
    }

    /** Convert to the tag's text.
     * @return The corresponding text.
     */
    @Override
    public String toText() throws TagException {
        return toTagText("<wr:if", 8, false);
    }

    /** Convert to a nice text version for this node.
     * @return The corresponding text.
     */
    @Override
    public String toDisplay(int pnMaxLength) {
        return toDisplay(pnMaxLength, "[if:");
    }

    @Override
    public Element dup(boolean deep) {
        return new IfTag(this);
    }

    @Override
    public int getXmlType() {
        return 8;
    }


    @Override
    public String toString() {
        return "<wr:if[" + level + "]>";
    }

}
