/*
 * Case tag for a switch block: the props constructor stores attributes and nesting level under
 * type 23 and refuses a tag that is neither interruptable nor conditional, while rendering,
 * display and copying use BaseTag helpers.
 */
package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.Element;

/**
 * A case tag within a switch.
 */
public class CaseTag extends BaseTag {
    CaseTag(final CaseTag tag) {
        super(tag);
    }

    public CaseTag(final Map props, boolean interruptable, int level, boolean conditional) throws TagException {
        super(props, 23, level);
        if (!interruptable && !conditional)
            throw new TagException(11, toText());
    }

    public String tagNodeName() {
        return "case";
    }

    public String toText() throws TagException {
        return toTagText("<wr:case", 23, true);
    }

    public String toDisplay(int spaces) {
        return toDisplay(spaces, "[case:");
    }

    public Element dup(boolean deep) {
        return new CaseTag(this);
    }

    public int getXmlType() {
        return 23;
    }

    public String toString() {
        // Shows the nesting level in brackets, e.g. level 2 gives "<wr:case[2]>".
        return "<wr:case[" + level + "]>";
    }

    public static final String PROP_NOT_EMPTY = "notEmpty";
    public static final String PROP_DEFAULT_CASE = "defaultCase";
}
