package net.evsavo.tags;

import java.util.Map;

/**
 * A forEach tag, with its attributes.
 *
 */
public class ForEachTag extends BaseTag {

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

    public ForEachTag(final ForEachTag src) {
        super(src);
    }

    /**
     * Creates a forEach tag.
     * @param attributes    the tag props.
     * @param selfContained    true if this is ["/>"].
     * @param nestLevel        how deep we have forEach tags open at this point.
     * @param ignoreErrors    if true, don't throw an error for a self-contained tag.
     */
    public ForEachTag(
            final Map attributes, final boolean selfContained, final int nestLevel, final boolean ignoreErrors)
            throws TagException {
        // This type value must match the one in getXmlType and toText.
        super(attributes, 6, nestLevel);

        // old single sort syntax - change to new format
        if (attributes.containsKey("sort")) {
            // The old sort attribute becomes an "order by" clause on the node, with ';' turned
            // into ','. For example, node "items" with sort "name;price" becomes "items order by
            // name,price".
            String txt = ((String)attributes.get("sort")).replace(';', ',');
            setNode(getNode() + " order by " + txt);
            // The sort attribute is dropped so the ordering lives only in the rewritten node.
            this.attributes.remove("sort");
        }

        // A forEach needs an end tag, so the "/>" form is rejected unless errors are ignored.
        if (selfContained && !ignoreErrors)
            throw new TagException(TagException.SELF_CONTAINED, this);
    }

    /**
     * Create a copy of this forEach tag.
     * @param copyProps    not used.
     * @param copyBody     not used.
     * @return a copy of this forEach tag.
     */
    @Override
    public ForEachTag duplicate(int copyProps, int copyBody) {
        // The copy ignores copyProps and copyBody; it always copies the whole tag through the copy
        // constructor.
        return new ForEachTag(this);
    }

    /**
     * The tag node part for toDisplay.
     * @return the name of this tag for toDisplay. This is not the actual text used.
     */
    @Override
    public String tagNodeName() {
        return "ForEach";
    }

    /**
     * Creates the text of this tag.
     * @return the text for the output xml file describing a forEach tag.
     */
    @Override
    public String toText() throws TagException {
        return toTagText("<wr:forEach", 6, false);
    }

    /**
     * Returns the tag text for toDisplay.
     * @param type     how the tag is to be displayed.
     * @return the name of this tag for toDisplay. This is not the actual text used.
     */
    @Override
    public String toDisplay(int type) {
        return toDisplay(type, "[forEach:");
    }

    /**
     * Returns the type of the forEach tag, as an int.
     * @return The type of the forEach tag, as an int.
     */
    @Override
    public int getXmlType() {
        return 6;
    }

    /**
     * Debug information.
     * @return String for displaying debug information on this node.
     */
    @Override
    public String toString() {
        return "<wr:forEach[" + level + "]>";
    }

    /**
     * True if the rows should be ordered by column,  then row (i.e. across worksheet).
     * @return True if the rows should be ordered by column,  then row (i.e. across worksheet).
     */
    public boolean isColumnOrder() {
        // The comparison is case-sensitive, so "Column" means row order.
        return "column".equals(getAttribute(PROP_ORDER));
    }

    /**
     * True if the rows should be ordered by row,  then column (i.e. down worksheet).
     * @return True if the rows should be ordered by row,  then column (i.e. down worksheet).
     */
    public boolean isRowOrder() {
        // Anything other than "column", including no order attribute or "legacy", counts as row
        // order. So isRowOrder and isLegacy can both be true.
        return !isColumnOrder();
    }

    /**
     * True if the block attribute is "true".
     * @return True if the block attribute is "true".
     */
    public boolean isBlock() {
        // Only the exact lower-case "true" counts; "True" or a missing attribute gives false.
        return "true".equals(getAttribute(PROP_BLOCK));
    }

    /**
     * True if there is no order attribute or it is "legacy".
     * @return True if there is no order attribute or it is "legacy".
     */
    public boolean isLegacy() {
        // A tag with no order attribute at all is treated as legacy.
        return !containsAttribute(PROP_ORDER) || "legacy".equals(getAttribute(PROP_ORDER));
    }

}
