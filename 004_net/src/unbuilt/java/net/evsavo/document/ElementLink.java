package net.evsavo.document;

import net.evsavo.env.DebugTrap;
import net.evsavo.util.AssertException;

/**
 * A link start element built from a HYPERLINK or REF field code. url holds the target (or the
 * bookmark name) and linkType is HYPERLINK or BOOKMARK.
 */
public class ElementLink extends Element {
	public static final int HYPERLINK = 0;
	public static final int BOOKMARK = 1;

	private static final long serialVersionUID = 1L;

	private String url;
	private int linkType;

	/**
	 * Build a link from a HYPERLINK or REF field code.
	 * @param fld The field code.
	 * @return The link, or null if the field is not a usable link.
	 */
	public static ElementLink factory(String fld) {
		String[] fields;

		String url = null;
		int type;

		// parse the field options.
		fields = ElementField.parseOptions(fld);

		// fields[0] is the field name and the remaining entries are its switches and arguments.
		if (fields[0].equals("HYPERLINK")) {
			type = HYPERLINK;
			// The \l, \o and \t switches each consume the token that follows them, which is why option
			// is advanced inside the loop.
			for (int option = 1; option < fields.length; option++) {
				// extract any options we need.
				if (fields[option].equals("\\l"))
					{type = BOOKMARK; url = fields[++option];}
				else if (fields[option].equals("\\m")) {DebugTrap.check();}
				else if (fields[option].equals("\\n")) {DebugTrap.check();}
				else if (fields[option].equals("\\o")) {DebugTrap.check(); option++;}
				else if (fields[option].equals("\\t")) {DebugTrap.check(); option++;}
				else {
					// A bare token is the hyperlink target, and only one such token is expected
					// per field.
					AssertException._assert(url == null);
					url = fields[option];
				}
			}

		} else if (fields[0].equals("REF")) {
			// we are usually a bookmark type
			type = BOOKMARK;

			boolean noSuperNum = false;
			// extract any options we need.
			for (int option = 1; option < fields.length; option++) {
				if (fields[option].equals("\\d")) {option++;}
				else if (fields[option].equals("\\f")) {DebugTrap.check();}
				else if (fields[option].equals("\\h")) {noSuperNum = true;}
				else if (fields[option].equals("\\n")) {DebugTrap.check();}
				else if (fields[option].equals("\\p")) {DebugTrap.check();}
				else if (fields[option].equals("\\r")) {DebugTrap.check();}
				else if (fields[option].equals("\\t")) {DebugTrap.check();}
				else if (fields[option].equals("\\w")) {DebugTrap.check();}
				// anything else is the mark reference
				else {
					// For REF, a bare token is the bookmark name. If several appear, the last one
					// wins.
					url = fields[option];
					DebugTrap.checkIf(fields[option].indexOf(' ')!= -1);					// if there is a space in the url, it should be quoted and we should strip the quotes.
				}
			}

		} else {
			AssertException._assert(false);
			return null;
		}

		// A field with no target gives null rather than a link with a null url, because equals and
		// hashCode dereference url.
		if (url == null) {
			AssertException._assert(false);
			return null;
		}

		return new ElementLink(url, type);
	}

	public ElementLink(String url, int linkType) {
		this.url = url;
		this.linkType = linkType;
	}

	private ElementLink() {
		// do nothing
	}

	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (! (o instanceof ElementLink))
			return false;

		ElementLink el = (ElementLink) o;
		if (linkType != el.linkType)
			return false;
		if (! url.equals(el.url))
			return false;

		return true;
	}

	public int hashCode() {
		// Uses the same two fields as equals, so equal links hash alike.
		return 29 * url.hashCode() + linkType;
	}

	public Element copy(boolean keepRefId) {
		// keepRefId is ignored. Links carry no reference id.
		ElementLink el = new ElementLink();
		el.url = url;
		el.linkType = linkType;
		return el;
	}

	public int getTypeCode() {
		return 12;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @return the linkType
	 */
	public int getLinkType() {
		return linkType;
	}

	public String toString() {
		return "{link:"+url+"}";
	}
}
