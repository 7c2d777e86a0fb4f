package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.element.Element;

/** One of the RDT tags supported by the template engine.  This is used internally.
 */
public class CaseTag extends BaseTag {

    /** Attribute name: the case applies if the case tag cell is not empty.
     */
    public static final String PROP_NOT_EMPTY = "notEmpty";

    /** Attribute name marking the default case.
     */
    public static final String PROP_DEFAULT_CASE = "defaultCase";


    CaseTag(CaseTag copy) {
        super(copy);
    }

    /**
     * keepBags goes to the base constructor. Construction fails unless the tag is a node body or
     * is empty.
     */
    public CaseTag(Map atts, boolean nodeBody, int keepBags, boolean isEmpty) throws TagException {
        super(atts, 23, keepBags);
        if ((false == nodeBody) && (false == isEmpty))
            throw new TagException(12, this);
    }

    @Override
    public CaseTag duplicate(int offset, int numtimes) {
        // offset and numtimes are ignored, so every duplicate is a plain copy.
        return new CaseTag(this);
    }

    /** @return the tag node name for this node. */
    @Override
    public String tagNodeName() {
        return "case";
    }

    /** Convert to the tag's text.
     * @return The corresponding text.
     */
    @Override
    public String toText() throws TagException {
        // The type passed here matches getXmlType.
        return toTagText("<wr:case", 23, true);
    }

    /** Convert to a nice text version for this node.
     * @return The corresponding text.
     */
    @Override
    public String toDisplay(int pnMaxLength) {
        return toDisplay(pnMaxLength, "[case:");
    }

    @Override
    public Element dup(boolean deep) {
        return new CaseTag(this);
    }

    @Override
    public int getXmlType() {
        return 23;
    }


    @Override
    public String toString() {
        // level is inherited from BaseTag and is printed only to aid inspection.
        return "<wr:case[" + level + "]>";
    }

}
