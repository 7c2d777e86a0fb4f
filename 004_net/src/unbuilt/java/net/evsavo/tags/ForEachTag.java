package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.Element;

/**
 * The base "for-each" tag.
 * <p/>
 * <p/>Syntax is:<br>&lt;wr:forEach&gt;<br>
 * <p/>
 * &lt;wr:forEach&gt; -- begin a for loop.<br>
 * This tag defines the boundaries of a loop and takes on
 * varied attributes depending on the type of for loop.
 * Attributes of the &lt;wr:forEach&gt; tag include:
 * <p/>
 * begin = Specifies the first value for the loop.
 * <br>
 * step = The step value for the loop.
 * <br>
 * end= The number tag at which the loop should end.
 */

public class ForEachTag extends BaseTag {
    /**
     * Attribute keys. The PROP_BREAK_* constants below are the words that may appear in the break
     * list.
     */
    public static final String PROP_VAR_STATUS = "varStatus";
    public static final String PROP_BEGIN = "begin";
    public static final String PROP_STEP = "step";
    public static final String PROP_END = "end";
    public static final String PROP_RESTART = "restart";
    public static final String PROP_BREAK = "break";   // comma separated of sheet/page
    public static final String PROP_NAME = "name";

    public static final String PROP_BREAK_SHEET = "sheet";
    public static final String PROP_BREAK_PAGE = "page";
    public static final String PROP_BREAK_ODD = "odd";
    public static final String PROP_BREAK_EVEN = "even";

    /**
     * Internal use only - used to clone node.
     */
    public ForEachTag(ForEachTag node) {
        // Public, unlike the other tags' clone constructors, so code outside this class can copy a
        // forEach directly.
        super(node);
    }

    /**
     * Parsed constructor - should be used for any parsed tag.
     */
    public ForEachTag(Map attribs, boolean singleTag, int level, boolean openTag) throws TagException {
        // Unlike most tags, level goes straight to super. A self-closing tag is accepted only when
        // openTag is set, otherwise error 11 rather than 12.
        super(attribs, 6, level);

        if (singleTag && !openTag)
            throw new TagException(11);
    }

    /**
     * Returns the XML tag for this node.
     */
    public String tagNodeName() {
        return "forEach";
    }

    public String toText() throws TagException {
        return toTagText("<wr:forEach", 6, false);
    }

    /**
     * Return a description of this node. Useful for debugging.
     * @param indent How much we are indented from the left margin.
     */
    public String toDisplay(int indent) {
        // The "<forEach:" label pairs with EndForEachTag's ":forEach>" in debug output.
        return toDisplay(indent, "<forEach:");
    }

    /**
     * Make a copy of this node.
     */
    public Element copy(boolean extraCopy) {
        return new ForEachTag(this);
    }

    /**
     * Returns the xmlType of this tag.
     */
    public int getXmlType() {
        return 6;
    }

    /**
     * Returns the internal text for this node (used for debugging).
     */
    public String toString() {
        return "<wr:forEach[" + level + "]>";
    }
}
