package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.element.Element;

/**
 * One of the RDT tags supported by the template engine.  This is used internally.
 */
public class DrillDownTag extends BaseTag {

    /**
     * Attribute name for the variables passed to the drill-down.
     */
    public static final String PROP_VARIABLES = "variables";

    DrillDownTag(DrillDownTag copy) {
        super(copy);
    }

    public DrillDownTag(Map atts, boolean nodeBody, int keepBags, boolean isEmpty) throws TagException {
        super(atts, 24, keepBags);
        // This is the reverse of the case rule. A drill-down may be a node body only when it is
        // empty.
        if ((nodeBody) && (false == isEmpty))
            throw new TagException(11, this);
    }

    @Override
    public DrillDownTag duplicate(int offset, int numtimes) {
        // offset and numtimes are ignored.
        return new DrillDownTag(this);
    }

    /**
     * @return the tag node name for this node.
     */
    @Override
    public String tagNodeName() {
        return "drillDown";
    }

    /**
     * Convert to the tag's text.
     *
     * @return The corresponding text.
     */
    @Override
    public String toText() throws TagException {
        return toTagText("<wr:drillDown", 24, false);
    }

    /**
     * Convert to a nice text version for this node.
     *
     * @return The corresponding text.
     */
    @Override
    public String toDisplay(int pnMaxLength) {
        // A missing or zero-length nickname falls back to the node's file name without path or
        // extension. For example, "reports/sub.docx" becomes "sub".
        if ((false == attributes.containsKey("nickname")) || (((String) attributes.get("nickname")).length() == 0)) {
            // no nickname - use the file name of the node without path and extension
            String side;
            side = getNode();
            if ((side != null) && (side.length() > 0)) {
                int pos;

                // The extension is cut before the path. Both '/' and '\\' separators are handled.
                pos = side.lastIndexOf('.');
                if (pos != -1)
                    side = side.substring(0, pos);
                pos = side.lastIndexOf('/');
                if (pos != -1)
                    side = side.substring(pos + 1);
                pos = side.lastIndexOf('\\');
                if (pos != -1)
                    side = side.substring(pos + 1);

                // A name that is only whitespace falls through to the generic "[drillDown"
                // display.
                side = side.trim();
                if (side.length() > 0)
                    return side;
            }

            return toDisplay(pnMaxLength, "[drillDown");
        }

        // A non-empty nickname is shown as given, limited by checkLength.
        return checkLength((String) attributes.get("nickname"));
    }

    @Override
    public Element dup(boolean deep) {
        return new DrillDownTag(this);
    }

    @Override
    public int getXmlType() {
        return 24;
    }


    @Override
    public String toString() {
        return "<wr:drillDown ... >";
    }

}
