package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.Element;

/** This tag handles the wr:query tag.
 */
public class QueryTag
    extends BaseTag
{

    /** Create a wr:query xml tag element.
     *
     * @param props the attributes specified for this tag (name/value pairs).
     * @param hasSelect True if this has a select attribute.
     * @param hasContent True if there is content to this element.
     * @throws TagException on invalid attributes passed in.
     */
    public QueryTag(Map props, boolean hasSelect, boolean hasContent)
        throws TagException
    {
        // The 11 is the same value getXmlType returns.
        super(props, 11, 0);
		// Neither a select nor content is rejected.
		if (!hasSelect && !hasContent)
			throw new TagException(12, toText());
    }

    /**
     * QueryTag declares no fields of its own, so the base copy constructor is all that dup needs.
     */
    QueryTag(QueryTag orig)
    {
        super(orig);
    }

    /** Get the name of this node (such as "div" or "query").
     * @return The name of this node.
     */
    public String tagNodeName()
    {
        return "query";
    }

    /** Convert the Element to corresponding text (including all children elements).
     * @return This Element as text.
     */
    public String toText()
        throws TagException
    {
        return toTagText("<wr:query", 11, true);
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
        return toDisplay(indent, "[query]");
    }

    /** Create an exact copy of this node (all children, grandchildren, etc.).
     *
     * @param insideDW True if the copy goes inside the document, else outside.
     * @return A duplicate of this node.
     */
    public Element dup(boolean insideDW)
    {
        // insideDW does not change the copy.
        return new QueryTag(this);
    }

    /** Get the xml type of this Element.
     *
     * @return The xml type.
     */
    public int getXmlType()
    {
        return 11;
    }

    /** Return the key attributes of this tag as a simple string.
     *
     * @return The key attributes of this tag.
     */
    public String toString()
    {
        return "<wr:query ... />";
    }
}
