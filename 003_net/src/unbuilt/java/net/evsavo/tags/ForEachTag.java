/*
 * Opens a repeated block at a nesting level and names its loop options as attribute constants.
 * Construction hands the attribute map to BaseTag with xml type 6, folds any sort attribute into
 * the selected node, and then checks the select against closedOnSelect. toText writes the opening
 * "<wr:forEach" through toTagText.
 */
package net.evsavo.tags;

import java.util.Map;

/**
 * The &lt;wr:forEach&gt; loop tag. It is ended by a {@link EndForEachTag}.
 */
public class ForEachTag extends BaseTag{

    public static final String PROP_VAR_STATUS = "varStatus";

    public final static String PROP_BEGIN = "begin";

    public final static String PROP_STEP = "step";

    public final static String PROP_END = "end";

    public final static String PROP_RESTART = "restart";

    public final static String PROP_BREAK = "break";

    public final static String PROP_BREAK_SHEET = "sheet";
    public final static String PROP_BREAK_PAGE = "page";
    public final static String PROP_BREAK_ODD = "odd";
    public final static String PROP_BREAK_EVEN = "even";

    public final static String PROP_NAME = "name";

    public final static String PROP_ORDER = "order";

    public final static String PROP_BLOCK = "block";

    public ForEachTag(ForEachTag org) {
        super(org);
    }

    public ForEachTag(Map att, boolean hasSelect, int level, boolean closedOnSelect) throws TagException {
        super(att, 6, level);

        // a "sort" attribute becomes an "order by" clause on the node
        if (att.containsKey("sort")) {
            // The sort is read from the raw map, its ';' separators become ',' and it is appended
            // to the node. For example, sort "a;b" on node "items" gives "items order by a,b". The
            // key is then dropped from attributes.
            String order = (String) att.get("sort");
            order = order.replace(';', ',');
            setNode(getNode() + " order by " + order);
            attributes.remove("sort");
        }

        // A select that is not closed on select fails with code 11.
        if (hasSelect && !closedOnSelect)
            throw new TagException(11, this);
    }

    @Override
    public ForEachTag duplicate(int newXmlType, int newLevel) {
        return new ForEachTag(this);
    }

    @Override
    public String tagNodeName() {
        return "forEach";
    }

    @Override
    public String toText() throws TagException {
        return toTagText("<wr:forEach", 6, false);
    }

    /**
     * Returns a segment of text for displaying in a text area.
     *
     * @return The display text.
     */
    @Override
    public String toDisplay(int idx) {
        return toDisplay(idx, "[forEach:");
    }

    @Override
    public int getXmlType() {
        return 6;
    }

    @Override
    public String toString() {
        return "<wr:forEach[" + level + "]>";
    }

}
