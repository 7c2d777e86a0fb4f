/*
 * Escape tag element: the props constructor hands the attributes to BaseTag with type 5 and level
 * 0 and rejects a tag that is neither interruptable nor conditional, while text, display and
 * copying go through BaseTag helpers with the escape prefix.
 */
package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.element.Element;

/**
 * An escape tag.
 */
public class EscapeTag extends BaseTag {
    EscapeTag(final EscapeTag tag) {
        super(tag);
    }

    /**
     * The exception message is built by toText(), which can only run once super has stored the
     * attributes.
     */
    public EscapeTag(final Map props, boolean interruptable, boolean conditional) throws TagException {
        super(props, 5, 0);
        if (!interruptable && !conditional)
            throw new TagException(12, toText(), this);
    }

    public String tagNodeName() {
        return "escape";
    }

    public String toText() throws TagException {
        return toTagText("<wr:escape", 5, true);
    }

    public String toDisplay(int spaces) {
        return toDisplay(spaces, "[escape]");
    }

    /**
     * Always a copy through the copy constructor, whatever the arguments are.
     */
    public Element duplicate(int copyMode, int croppedHeight) {
        return new EscapeTag(this);
    }

    /**
     * Kept equal to the type number passed to super in the props constructor.
     */
    public int getXmlType() {
        return 5;
    }

    public String toString() {
        return "<wr:escape />";
    }

    public static final String TYPE_ALL = "ALL";
    public static final String TYPE_HTM = "HTM";
    public static final String TYPE_RTF = "RTF";
    public static final String TYPE_TXT = "TXT";

}
