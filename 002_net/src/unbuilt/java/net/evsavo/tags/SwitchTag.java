package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.Element;

/** This tag handles the wr:switch tag.
 */
public class SwitchTag extends BaseTag {

    /** The notEmpty attribute. */
    public static final String PROP_NOT_EMPTY = "notEmpty";

    /**
     * SwitchTag declares no fields; level and the attributes come through the base copy
     * constructor.
     */
    SwitchTag(SwitchTag orig) {
        super(orig);
    }

    /** Create a wr:switch xml tag element.
     *
     * @param props the attributes specified for this tag (name/value pairs).
     * @param hasSelect True if this has a select attribute.
     * @param level The level of this tag.
     * @param hasContent True if there is content to this element.
     * @throws TagException on invalid attributes passed in.
     */
    public SwitchTag(Map props, boolean hasSelect, int level, boolean hasContent) throws TagException {
        // The 21 is the same value getXmlType returns. level is kept and shown by toString.
        super(props, 21, level);
		// A select with no content is rejected. A switch without a select passes this check.
		if (hasSelect && !hasContent)
			throw new TagException(11, toText());
    }

    /** Get the name of this node (such as "div" or "switch").
     * @return The name of this node.
     */
    public String tagNodeName() {
        return "switch";
    }

    /** Convert the Element to corresponding text (including all children elements).
     * @return This Element as text.
     */
    public String toText() throws TagException {
        return toTagText("<wr:switch", 21, false);
    }

    /** Convert to a simple text representation of a tag (no attributes or children).
     * This formats the &lt;tag&gt; content into something a human might expect.
     * <p>Only tags need to implement it (and INLINES).
     *
     * @param indent The indenting, in spaces.
     * @return The tag formated into a simple text format.
     *
     */
    public String toDisplay(int indent) {
        return toDisplay(indent, "[switch:");
    }

    /** Create an exact copy of this node (all children, grandchildren, etc.).
     *
     * @param insideDW True if the copy goes inside the document, else outside.
     * @return A duplicate of this node.
     */
    public Element dup(boolean insideDW) {
        return new SwitchTag(this);
    }

    /** Get the xml type of this Element.
     *
     * @return The xml type.
     */
    public int getXmlType() {
        return 21;
    }

    /** Return the type and the key attributes.
     *
     * @return The type and the key attributes.
     */
    public String toString() {
        // The level in brackets tells nested switch tags apart.
        return "<wr:switch[" + level + "]>";
    }
}
