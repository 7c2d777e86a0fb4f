package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.Element;

/** This tag handles the wr:link tag.
 */
public class LinkTag
    extends BaseTag
{

    /**
     * LinkTag declares no fields; level and the attributes come through the base copy constructor.
     */
    LinkTag(LinkTag orig)
    {
        super(orig);
    }

    /** Create a wr:link xml tag element.
     *
     * @param props the attributes specified for this tag (name/value pairs).
     * @param hasSelect True if this has a select attribute.
     * @param level The level of this tag.
     * @param hasContent True if there is content to this element.
     * @throws TagException on invalid attributes passed in.
     */
    public LinkTag(Map props, boolean hasSelect, int level,
                   boolean hasContent)
        throws TagException
    {
        // The 10 is the same value getXmlType returns.
        super(props, 10, level);
		// A select with no content is rejected. A link without a select passes this check.
		if (hasSelect && !hasContent)
			throw new TagException(11, toText());
    	// we have the "url" version -- switch it over to the select style
        if (containsAttribute("url"))
        {
		    // Unlike wr:import, url is copied to select without a "!" prefix, replacing any
		    // existing select, and url is then removed.
		    attributes.put("select", (String) getAttribute("url"));
		    attributes.remove("url");
        }
    }

    /** Get the name of this node (such as "div" or "link").
     * @return The name of this node.
     */
    public String tagNodeName()
    {
        return "link";
    }

    /** Convert the Element to corresponding text (including all children elements).
     * @return This Element as text.
     */
    public String toText()
        throws TagException
    {
        return toTagText("<wr:link", 10, false);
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
        return toDisplay(indent, "[link:");
    }

    /** Create an exact copy of this node (all children, grandchildren, etc.).
     *
     * @param insideDW True if the copy goes inside the document, else outside.
     * @return A duplicate of this node.
     */
    public Element dup(boolean insideDW)
    {
        // insideDW does not change the copy.
        return new LinkTag(this);
    }

    /** Get the xml type of this Element.
     *
     * @return The xml type.
     */
    public int getXmlType()
    {
        return 10;
    }

    /** Return the type and the key attributes.
     *
     * @return The type and the key attributes.
     */
    public String toString()
    {
        return "<wr:link >";
    }
}
