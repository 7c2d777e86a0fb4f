package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.Element;

/** This tag handles the wr:set tag.
 */
public class SetTag
    extends BaseTag
{

    /** Create a wr:set xml tag element.
     *
     * @param props the attributes specified for this tag (name/value pairs).
     * @param hasSelect True if this has a select attribute.
     * @param hasContent True if there is content to this element.
     * @throws TagException on invalid attributes passed in.
     */
    public SetTag(Map props, boolean hasSelect, boolean hasContent)
        throws TagException
    {
        // The 14 is the same value getXmlType returns.
        super(props, 14, 0);
		// Neither a select nor content is rejected.
		if (!hasSelect && !hasContent)
			throw new TagException(12, toText());
    }

    /**
     * SetTag declares no fields of its own, so the base copy constructor is all that dup needs.
     */
    SetTag(SetTag orig)
    {
        super(orig);
    }

    /** Get the name of this node (such as "div" or "set").
     * @return The name of this node.
     */
    public String tagNodeName()
    {
        return "set";
    }

    /** Convert the Element to corresponding text (including all children elements).
     * @return This Element as text.
     */
    public String toText()
        throws TagException
    {
        return toTagText("<wr:set", 14, true);
    }

    /** Convert to a simple text representation of a tag (no attributes or children).
     * This formats the &lt;tag&gt; content into something a human might expect.
     * <p>Only tags need to implement it (and INLINES).
     *
     * @param indent The indenting, in spaces.
     * @return The tag formated into a simple text format.
     *
     */
    public String toDisplay(int indent)
    {
        return toDisplay(indent, "[set]");
    }

    /** Create an exact copy of this node (all children, grandchildren, etc.).
     *
     * @param insideDW True if the copy goes inside the document, else outside.
     * @return A duplicate of this node.
     */
    public Element dup(boolean insideDW)
    {
        // insideDW does not change the copy.
        return new SetTag(this);
    }

    /** Get the xml type of this Element.
     *
     * @return The xml type.
     */
    public int getXmlType()
    {
        return 14;
    }

    /** Return the key attributes of this tag as a simple string.
     *
     * @return The key attributes of this tag.
     */
    public String toString()
    {
        return "<wr:set ... />";
    }
}
