/*
 * ForEach tag with type 6 that keeps the level given to its props constructor, rejects an inline
 * value that is not linked, and folds a sort attribute into its node selection as an order by
 * clause before removing it from the caller's map.
 */
package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.Element;

/**
 * Loop through a Node tree. Section of a Block is repeated
 * for each node in the tree that matches the selection.
 */
public class ForEachTag extends BaseTag {
    public ForEachTag(final ForEachTag tag) {
        super(tag);
    }

    public ForEachTag(final Map props, boolean inlineValue, int level, boolean linkedValue) throws TagException {
        super(props, 6, level);
        if (inlineValue && !linkedValue)
            throw new TagException(11, toText());
        // a sort property becomes an "order by" on the select
        if (props.containsKey("sort")) {
            // Semicolons become commas, so a sort of "name;date" turns node "orders" into "orders
            // order by name,date"; a sort value that is not a String fails the cast.
            String value = ((String) props.get("sort")).replace(';', ',');
            this.setNode(this.getNode() + " order by " + value);
            // The key is removed from the map passed in, so that map must allow removal, and a
            // caller reusing it no longer sees sort.
            props.remove("sort");
        }
    }

    public String tagNodeName() {
        return "forEach";
    }

    public String toText() throws TagException {
        return toTagText("<wr:forEach", 6, false);
    }

    public String toDisplay(int spaces) {
        return toDisplay(spaces, "[forEach:");
    }

    public Element dup(boolean deep) {
        return new ForEachTag(this);
    }

    public int getXmlType() {
        return 6;
    }

    public String toString() {
        return "<wr:forEach[" + level + "]>";
    }

    public static final String PROP_VAR_STATUS = "varStatus";
    public static final String PROP_BEGIN = "begin";
    public static final String PROP_STEP = "step";
    public static final String PROP_END = "end";
    public static final String PROP_RESTART = "restart";
    public static final String PROP_BREAK = "break";
    public static final String PROP_NAME = "name";
    public static final String PROP_BREAK_SHEET = "sheet";
    public static final String PROP_BREAK_PAGE = "page";
    public static final String PROP_BREAK_ODD = "odd";
    public static final String PROP_BREAK_EVEN = "even";
    public static final String PROP_ORDER = "order";

    public static final String PROP_BLOCK = "block";

}
