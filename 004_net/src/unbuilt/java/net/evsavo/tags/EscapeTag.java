package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.Element;

/**
 * The base escape tag style.
 * <p/>
 * <p/>Syntax is:<br>&lt;wr:escape allowTypes="???"/&gt;<br>
 * <p/>
 * allowTypes = Specify which escape sequences to allow in the tag they cover. Allowable values are:<br>
 * <ul>
 * <li>TXT | RTF - Only allow text macros, e.g. <tt>\t</tt> for tab.</li>
 * <li>HTM - Only allow HTML markup.</li>
 * <li>ALL - Allow all of the above.</li>
 * </ul>
 *
 */


public class EscapeTag extends BaseTag {
    /**
     * The constructor does not check allowTypes against these values; whatever is given is kept.
     */
    public static final String TYPE_ALL = "ALL";
    public static final String TYPE_HTM = "HTM";
    public static final String TYPE_RTF = "RTF";
    public static final String TYPE_TXT = "TXT";

    /**
     * Internal use only - used to clone node.
     */
    private EscapeTag(EscapeTag node) {
        super(node);
    }

    /**
     * Must be self-closing or open, otherwise error 12. Attributes are kept as given.
     */
    public EscapeTag(Map attribs, boolean singleTag, boolean open) throws TagException {
        super(attribs, 5, 0);

        if (!singleTag && !open)
            throw new TagException(12);
    }

    /**
     * Returns the XML tag for this node.
     */
    public String tagNodeName() {
        return "escape";
    }

    public String toText() throws TagException {
        // Written with type 5, the same value getXmlType returns.
        return toTagText("<wr:escape", 5, true);
    }

    /**
     * Return a description of this node. Useful for debugging.
     * @param indent How much we are indented from the left margin.
     */
    public String toDisplay(int indent) {
        return toDisplay(indent, "<escape>");
    }

    /**
     * Make a copy of this node.
     */
    public Element copy(boolean extraCopy) {
        return new EscapeTag(this);
    }

    /**
     * Returns the xmlType of this tag.
     */
    public int getXmlType() {
        return 5;
    }

    /**
     * Returns the internal text for this node (used for debugging).
     */
    public String toString() {
        return "<wr:escape />";
    }

}
