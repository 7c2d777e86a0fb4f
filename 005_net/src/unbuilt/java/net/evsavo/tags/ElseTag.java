package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.element.Element;

/**
 * One of the RDT tags supported by the template engine.  This is used internally.
 */
public class ElseTag extends BaseTag {

    /**
     * The base gets 0 for keepBags. The caller's value is kept as level instead.
     */
    public ElseTag(Map atts, boolean nodeBody, int keepBags, boolean isEmpty) throws TagException {
        super(atts, 1, 0);
        // This is set after super so it replaces whatever level the base constructor left.
        level = keepBags;
        // Construction fails unless the tag is a node body or is empty.
        if ((false == nodeBody) && (false == isEmpty))
            throw new TagException(12, this);
    }

    ElseTag(ElseTag copy) {
        super(copy);
    }

    @Override
    public ElseTag duplicate(int offset, int numtimes) {
        return new ElseTag(this);
    }

    public int getMode() {
        // An else tag always reports mode -1.
        return -1;
    }

    /**
     * @return the tag node name for this node.
     */
    @Override
    public String tagNodeName() {
        return "else";
    }

    /**
     * Convert to the tag's text.
     *
     * @return The corresponding text.
     */
    @Override
    public String toText() throws TagException {
        return toTagText("<wr:else", 1, true);
    }

    /**
     * Convert to a nice text version for this node.
     *
     * @return The corresponding text.
     */
    @Override
    public String toDisplay(int pnMaxLength) {
        return toDisplay(pnMaxLength, "[else]");
    }

    @Override
    public Element dup(boolean deep) {
        return new ElseTag(this);
    }

    @Override
    public int getXmlType() {
        return 1;
    }


    @Override
    public String toString() {
        return "<wr:else " + level + "/>";
    }

}
