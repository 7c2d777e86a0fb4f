package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.element.Element;

/**
 * One of the RDT tags supported by the template engine.  This is used internally.
 */
public class ForEachTag extends BaseTag {

    /**
     * Attribute name for the loop status variable.
     */
    public static final String PROP_VAR_STATUS = "varStatus";

    /**
     * These are loop attribute names. The break-related values are listed after PROP_BREAK.
     */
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

    public ForEachTag(ForEachTag copy) {
        super(copy);
    }

    /**
     * keepBags goes to the base. The sort rewrite below depends on the node the base constructor
     * set.
     */
    public ForEachTag(Map atts, boolean nodeBody, int keepBags, boolean isEmpty) throws TagException {
        super(atts, 6, keepBags);
        // a sort attribute becomes an "order by" clause on the node
        if (atts.containsKey("sort")) {
            // Semicolons become commas and the list is appended as an order-by clause. For
            // example, node "items" with sort "a;b desc" becomes "items order by a,b desc".
            String side = ((String) atts.get("sort")).replace(';', ',');
            setNode(getNode() + " order by " + side);
            // The sort is dropped from the attributes once it is folded into the node, so it is
            // not applied a second time.
            attributes.remove("sort");
        }
        // A node-body form is allowed only when it is empty. This check runs after the sort
        // rewrite.
        if ((nodeBody) && (false == isEmpty))
            throw new TagException(11, this);
    }

    @Override
    public ForEachTag duplicate(int offset, int numtimes) {
        // offset and numtimes are ignored.
        return new ForEachTag(this);
    }

    /**
     * @return the tag node name for this node.
     */
    @Override
    public String tagNodeName() {
        return "forEach";
    }

    /**
     * Convert to the tag's text.
     *
     * @return The corresponding text.
     */
    @Override
    public String toText() throws TagException {
        return toTagText("<wr:forEach", 6, false);
    }

    /**
     * Convert to a nice text version for this node.
     *
     * @return The corresponding text.
     */
    @Override
    public String toDisplay(int pnMaxLength) {
        // The display text pairs with ":forEach]" from EndForEachTag.
        return toDisplay(pnMaxLength, "[forEach:");
    }

    @Override
    public Element dup(boolean deep) {
        return new ForEachTag(this);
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
