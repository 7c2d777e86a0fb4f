package net.evsavo.document.element;

import net.evsavo.document.element.field.ElementField;
import net.evsavo.env.Checks;
import net.evsavo.util.AssertException;

/**
 * Link start.
 */
public class ElementLink extends Element
{
	/**
	 * linkType is 0 until set, so the private constructor leaves a link as HYPERLINK.
	 */
	public static final int HYPERLINK = 0;
	public static final int BOOKMARK = 1;
	public static final int DRILL_DOWN = 2;

	/**
	 * The url provided in the link.
	 * Or the mark in the page (HYPERLINK/BOOKMARK).
	 */
	private String url;

	private int linkType;

	/**
	 * The rId in the document to this link (null if not set).
	 */
	private String rId;

	public static ElementLink factory(String str)
	{
		// parts[0] is taken as the field keyword, so an empty parts array throws here.
		String[] parts = ElementField.parseOptions(str);
		String url = null;
		int linkType;
		if (parts[0].equals("HYPERLINK"))
		{
			linkType = ElementLink.HYPERLINK;
			for (int i = 1; i < parts.length; i++)
			{
				if (parts[i].equals("\\l"))
				{
					linkType = ElementLink.BOOKMARK;
					// \l turns the link into a bookmark and takes the next part as its url,
					// replacing any earlier positional url. A trailing \l with no argument reads
					// past the array and throws.
					url = parts[++i];
				}
				else if (parts[i].equals("\\m") || parts[i].equals("\\n") || parts[i].equals("\\o"))
					continue;
				else if (parts[i].equals("\\t"))
				{
					// target switch is skipped along with its argument
					Checks.trap();
					++i;
					continue;
				}
				else if (url == null)
					url = parts[i];
			}
		}
		else if (parts[0].equals("REF"))
		{
			linkType = ElementLink.BOOKMARK;
			boolean remove = false;
			for (int i = 1; i < parts.length; i++)
			{
				// These REF switches are skipped, and \d with its separator argument.
				if ((parts[i].equals("\\d")) || parts[i].equals("\\f") || parts[i].equals("\\n") || parts[i].equals("\\p") || parts[i].equals("\\r") || parts[i].equals("\\t") || parts[i].equals("\\w"))
				{
					Checks.trap();
					if (parts[i].equals("\\d"))
						i++;
					continue;
				}
				if (parts[i].equals("\\h"))
					remove = true;
				else
				{
					// Each non-switch part replaces url, so for REF the last one wins. For
					// HYPERLINK only the first positional part is kept.
					url = parts[i];
					Checks.trap(url.indexOf(' ') != -1);
				}
			}
		}
		else
		{
			// An unknown field keyword yields null.
			AssertException._assert(false);
			return null;
		}
		if (url == null)
		{
			// A field that supplied no url yields null rather than a link with an empty url.
			AssertException._assert(false);
			return null;
		}
		return new ElementLink(url, linkType);
	}

	/**
	 * Link constructor. 
	 * @param url The url provided in the link.
	 * @param linkType The type of the link.
	 */
	public ElementLink(String url, int linkType)
	{
		// url is trimmed and must be non-null.
		this.url = url.trim();
		this.linkType = linkType;
	}

	/**
	 * Link constructor. 
	 * @param url The url provided in the link.
	 * @param rId The rId in the document
	 */
	public ElementLink(String url, String rId)
	{
		this.url = url.trim();
		// rId is stored as given. A link built this way is always a HYPERLINK.
		this.rId = rId;
		linkType = HYPERLINK;
	}

	/**
	 * Construct an ElementLink.
	 */
	private ElementLink()
	{
	}

	/**
	 * Copy Constructor. 
	 * @param e The ElementLink.
	 */
	public ElementLink(ElementLink e)
	{
		super(e);
		url = e.url;
		linkType = e.linkType;
		rId = e.rId;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object e)
	{
		if (this == e)
			return true;
		if (!(e instanceof ElementLink))
			return false;
		ElementLink eb = (ElementLink)e;
		if (linkType != eb.linkType)
			return false;
		// rId is not compared, and neither is it hashed.
		if (!url.equals(eb.url))
			return false;

		return true;
	}

	public int hashCode()
	{
		// For example, a BOOKMARK whose url hashes to 7 gives 29 * 7 + 1 = 204.
		return 29 * url.hashCode() + linkType;
	}

	public ElementLink duplicate(int start, int length)
	{
		return new ElementLink(this);
	}

	public Element dup(boolean deep)
	{
		// The fields are copied directly. url is already trimmed, so it is not trimmed again.
		ElementLink e = new ElementLink();
		e.url = url;
		e.linkType = linkType;
		e.rId = rId;
		return e;
	}

	public int getType()
	{
		return 12;
	}

	/**
	 * The url provided in the link.
	 * @return The url provided in the link.
	 */
	public String getUrl()
	{
		return url;
	}

	/**
	 * The type the link (HYPERLINK/BOOKMARK).
	 * @return See HYPERLINK/BOOKMARK.
	 */
	public int getLinkType()
	{
		return linkType;
	}

	/**
	 * The rId in the document to this link.
	 * @return The rId, or null if not set.
	 */
	public String get_rId()
	{
		return rId;
	}

	public void set_rId(String rId)
	{
		this.rId = rId;
	}

	public String toString()
	{
		return "{link:" + url + "}";
	}
}
