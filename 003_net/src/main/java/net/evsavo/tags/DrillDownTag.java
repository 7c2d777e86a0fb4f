package net.evsavo.tags;

import java.util.Map;

/**
 * The &lt;wr:drillDown&gt; tag. It is ended by a {@link EndDrillDownTag}.
 */
public class DrillDownTag extends BaseTag {
    public final static String PROP_VARIABLES = "variables";

    DrillDownTag(DrillDownTag org) {
        super(org);
    }

    public DrillDownTag(Map att, boolean hasSelect, int level, boolean closedOnSelect) throws TagException {
        super(att, 24, level);

        // The reverse of the case rule: a select is allowed only if it was closed on the select.
        if (hasSelect && !closedOnSelect)
            throw new TagException(11, this);
    }

    @Override
    public DrillDownTag duplicate(int newXmlType, int newLevel) {
        return new DrillDownTag(this);
    }

    @Override
    public String tagNodeName() {
        return "drillDown";
    }

    @Override
    public String toText() throws TagException {
        return toTagText("<wr:drillDown", 24, false);
    }

    /**
     * Returns a segment of text for displaying in a text area. This is the nickname if set, else the
     * node's file name without path and extension.
     *
     * @return The display text.
     */
    @Override
    public String toDisplay(int idx) {
        String retText;

        // A non-empty nickname always takes precedence over the node.
        if (attributes.containsKey("nickname") && attributes.get("nickname").length() > 0)
            retText = checkLength(attributes.get("nickname"));
        else {
            String o = getNode();
            if (o != null && o.length() > 0) {
                // For example, the node "reports/sub/Detail.docx" loses ".docx", then everything
                // up to the last '/', giving "Detail".
                int position = o.lastIndexOf('.');
                if (position != -1)
                    o = o.substring(0, position);
                o = o.substring(o.lastIndexOf('/') + 1);
                // Both '/' and '\\' separators are stripped, so either path style gives the bare
                // name.
                o = o.substring(o.lastIndexOf('\\') + 1);
                o = o.trim();
                if (o.length() > 0)
                    return o;
            }
            // Reached when the node is null, empty, or reduces to blank text.
            retText = toDisplay(idx, "[drillDown");
        }

        return retText;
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
