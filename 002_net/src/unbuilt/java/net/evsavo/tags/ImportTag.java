package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.Element;
import net.evsavo.env.image.ImageHandler;

/** This tag handles the wr:import tag.
 */
public class ImportTag extends BaseTag
{
    /** Whether this is an inline import. */
    public static final String PROP_INLINE = "inline";
    /** The credentials needed to open this file. */
    public static final String PROP_CREDENTIALS = "credentials";
    /** Type of source (see the SOURCE_ constants). */
    public static final String PROP_SOURCE = "source";

    /** File source. */
    public static final String SOURCE_FILE = "FILE";
    /** URL source. */
    public static final String SOURCE_URL = "URL";
    /** REST source. */
    public static final String SOURCE_REST = "REST";
    /** Assembly source. */
    public static final String SOURCE_ASSEMBLY = "ASSEMBLY";
    /** SharePoint source. */
    public static final String SOURCE_SHAREPOINT = "SHAREPOINT";
    /** Evsavo extention */
    public static final String SOURCE_APP_CLASS = "APP-CLASS";
    /** Evsavo extention */
    public static final String SOURCE_SYSTEM_CLASS = "SYSTEM-CLASS";
    /** Evsavo extention */
    public static final String SOURCE_THREAD = "THREAD";

    ImportTag(ImportTag orig)
    {
        super(orig);
    }

    /**
     * These are the lower-case document extensions that the constructor rewrites to TEMPLATE. The
     * type is lower-cased before it is compared.
     */
    private static String[] CanHandle = new String[] {"docx", "htm", "html", "rtf","xlsx", "xml"};

    /** Create a wr:import xml tag element.
     *
     * @param props the attributes specified for this tag (name/value pairs).
     * @param hasSelect True if this has a select attribute.
     * @param hasContent True if there is content to this element.
     * @throws TagException on invalid attributes passed in.
     */
    public ImportTag(Map props, boolean hasSelect, boolean hasContent)
            throws TagException
    {
        super(props, 9, 0);
		// Neither a select nor content is rejected.
		if (!hasSelect && !hasContent)
			throw new TagException(12, toText());

		// we have the "url" version -- switch it over to the select style
        if (containsAttribute("url"))
        {
        	// url becomes select with a leading "!", added only when missing: "a.docx" gives
        	// "!a.docx", and "!a.docx" is kept as is. Any existing select is overwritten.
        	if (!((String) getAttribute("url")).startsWith("!"))
		        attributes.put("select", "!" + getAttribute("url"));
		    else
		        attributes.put("select", (String) getAttribute("url"));
		    // url is removed so that only the select form remains.
		    attributes.remove("url");
        }

		// if type is a document type (docx, htm, html, rtf, xlsx, xml) change to TEMPLATE
	    if (containsAttribute("type"))
        {
			// Matching ignores case, so DOCX and docx both become TEMPLATE. This runs before the
			// image check, which then sees the rewritten type.
			String typ = ((String) getAttribute("type")).toLowerCase();
			for (int i = 0; i < CanHandle.length; i++)
				if (typ.equals(CanHandle[i])) {
			        attributes.put("type", "TEMPLATE");
			        break;
				}
        }

		// if image is gif/jpg/etc, change to bitmap
	    if (containsAttribute("type") && ImageHandler.CanHandle(((String) getAttribute("type")).toLowerCase()))
	    	attributes.put("type", "BITMAP");
    }

    /** Get the name of this node (such as "div" or "import").
     * @return The name of this node.
     */
    public String tagNodeName()
    {
        return "import";
    }

    /** Convert the Element to corresponding text (including all children elements).
     * @return This Element as text.
     */
    public String toText() throws TagException
    {
        return toTagText("<wr:import", 9, true);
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
        return toDisplay(indent, "[import]");
    }

    /** Create an exact copy of this node (all children, grandchildren, etc.).
     *
     * @param insideDW True if the copy goes inside the document, else outside.
     * @return A duplicate of this node.
     */
    public Element dup(boolean insideDW)
    {
        // insideDW does not change the copy.
        return new ImportTag(this);
    }

    /** Get the xml type of this Element.
     *
     * @return The xml type.
     */
    public int getXmlType()
    {
        return 9;
    }

    /** Return the key attributes of this tag as a simple string.
     *
     * @return The key attributes of this tag.
     */
    public String toString()
    {
        return "<wr:import ... />";
    }
}
