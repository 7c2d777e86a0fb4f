/*
 * DrillDown tag with type 24 that keeps the nesting level given to its props constructor and, when
 * displayed, prefers a short readable name over the generic label.
 */
package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.Element;

/**
 * A drillDown tag.
 */
public class DrillDownTag extends BaseTag {
    DrillDownTag(final DrillDownTag tag) {
        super(tag);
    }

    public DrillDownTag(final Map props, boolean inlineValue, int level, boolean linkedValue) throws TagException {
        super(props, 24, level);
        // Rejects only an inline value that is not also linked; the other three flag combinations
        // are accepted.
        if (inlineValue && !linkedValue)
            throw new TagException(11, toText());
    }

    public String tagNodeName() {
        return "drillDown";
    }

    public String toText() throws TagException {
        return toTagText("<wr:drillDown", 24, false);
    }

    /**
     * Picks the first usable label: a non-empty nickname, then the node's bare file name, then the
     * generic display. For node "reports/sales.xml" the dot cut gives "reports/sales" and the
     * slash cut "sales"; a further cut after the last (char) 92 and a trim follow, and an empty
     * result falls through.
     */
    public String toDisplay(int spaces) {
        if (attributes.containsKey("nickname") && ((String) attributes.get("nickname")).length() > 0)
            return checkLength((String) attributes.get("nickname"));
        String nodeName = getNode();
        if (nodeName != null && nodeName.length() > 0) {
            // file name without directory and extension
            int ii = nodeName.lastIndexOf('.');
            if (ii != -1)
                nodeName = nodeName.substring(0, ii);
            nodeName = nodeName.substring(nodeName.lastIndexOf('/') + 1);
            String name = nodeName.substring(nodeName.lastIndexOf((char) 92) + 1).trim();
            if (name.length() > 0)
                return name;
        }
        return toDisplay(spaces, "[drillDown");
    }

    public Element dup(boolean deep) {
        return new DrillDownTag(this);
    }

    public int getXmlType() {
        return 24;
    }

    public String toString() {
        return "<wr:drillDown ... >";
    }

    public static final String PROP_VARIABLES = "variables";
}
