package net.evsavo.document.element;

import net.evsavo.document.element.field.ElementField;
import net.evsavo.env.DebugTrace;
import net.evsavo.util.AssertException;

/**
 * The start of a hyperlink.</p>
 */
public class ElementLink extends Element {

    /**
     * A URL link.
     */
    public static final int HYPERLINK = 0;
    /**
     * A bookmark within the doc.
     */
    public static final int BOOKMARK = 1;
    /**
     * Drill down.
     */
    public static final int DRILL_DOWN = 2;

    /**
     * The target (url or bookmark).
     */
    private String url;
    /**
     * The type.
     */
    private int linkType;
    /**
     * The r-ID (docx only).
     */
    private String rId;

    /**
     * Creates a link from a HYPERLINK or REF field code.
     */
    public static ElementLink factory(String contents) {

        // parts[0] is the field name; the remaining parts are switches and their arguments.
        String[] parts = ElementField.parseOptions(contents);
        boolean bookmark = false;
        int type;
        String target = null;
        // The first plain argument becomes the URL. A \l switch turns the link into a bookmark and
        // makes the part after it the target, even if a URL was already found.
        if (parts[0].equals("HYPERLINK")) {
            type = ElementLink.HYPERLINK;
            for (int off = 1; off < parts.length; off++) {
                if (parts[off].equals("\\l")) {
                    type = ElementLink.BOOKMARK;
                    // A trailing \l with no part after it throws ArrayIndexOutOfBoundsException.
                    target = parts[++off];
                } else if (parts[off].equals("\\m") || parts[off].equals("\\n") || parts[off].equals("\\o")) {
                    //ignored
                } else if (parts[off].equals("\\t")) {
                    DebugTrace.trace();
                    // Skips the argument of \t so it is not taken as the target.
                    off++;
                } else if (target == null) {
                    target = parts[off];
                }
            }
        } else if (parts[0].equals("REF")) {
            // A REF field always gives a bookmark. Its switches add nothing to the link.
            type = ElementLink.BOOKMARK;
            for (int off = 1; off < parts.length; off++) {
                if (parts[off].equals("\\d")) {
                    off++;
                } else if (parts[off].equals("\\f")) {
                } else if (parts[off].equals("\\n")) {
                } else if (parts[off].equals("\\p")) {
                } else if (parts[off].equals("\\r")) {
                } else if (parts[off].equals("\\t")) {
                } else if (parts[off].equals("\\w")) {
                } else if (parts[off].equals("\\h")) {
                    bookmark = true;
                } else {
                    // Later plain parts overwrite earlier ones, so the last one wins.
                    target = parts[off];
                    DebugTrace.traceIf(parts[off].indexOf(' ') != -1);
                }
            }
        } else {
            // Any field name other than HYPERLINK or REF yields null after the assert.
            AssertException._assert(false);
            return null;
        }

        // A field with no target yields null after the assert.
        if (target == null) {
            AssertException._assert(false);
            return null;
        }
        return new ElementLink(target, type);
    }

    /**
     * Constructs a link start element.
     *
     * @param u           The url.
     * @param newLinkType The linkType.
     */
    public ElementLink(String u, int newLinkType) {
        // Trims surrounding blanks; u must be non-null.
        url = u.trim();
        linkType = newLinkType;
    }

    /**
     * A link built with an r-ID is always a HYPERLINK.
     */
    public ElementLink(String u, String newRId) {
        url = u.trim();
        rId = newRId;
        linkType = HYPERLINK;
    }

    /**
     * Leaves the URL null, which equals, hashCode and toString do not allow for.
     */
    private ElementLink() {
    }

    /**
     * copy constructor.
     */
    public ElementLink(ElementLink eLink) {
        super(eLink);
        url = eLink.url;
        linkType = eLink.linkType;
        rId = eLink.rId;
    }

    /**
     * Standard compare function.
     *
     * @param o The object to compare this to.
     * @return true if and only if the two objects are equivalent (not necessarily same object).
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ElementLink)) return false;

        final ElementLink eLink = (ElementLink) o;

        // The r-ID is not compared; only the type and the URL decide equality.
        if (linkType != eLink.linkType) return false;
        if (!url.equals(eLink.url)) return false;

        return true;
    }

    /**
     * Standard hashcode function.
     *
     * @return A hashcode for this object.
     */
    public int hashCode() {
        // For example, URL "a" (hash 97) as a HYPERLINK gives 97 * 29 + 0 = 2813.
        return (url.hashCode() * 29) + linkType;
    }


    /**
     * Makes a duplicate of this node, with the start and end values set.
     *
     * @param start The starting character in the node we are building (ignored for link).
     * @param end   The after end character in the node.
     */
    public ElementLink duplicate(int start, int end) {
        return new ElementLink(this);
    }


    /**
     * Returns the element type (ElementType.TEXT, ElementType.BITMAP, etc).
     *
     * @return The element's type.
     */
    public int getType() {
        return TYPE_LINK;
    }

    /**
     * The url or bookmark id.
     *
     * @return The link.
     */
    public String getUrl() {
        return url;
    }

    /**
     * The type of link.
     *
     * @return The link type.
     */
    public int getLinkType() {
        return linkType;
    }

    /**
     * Gets the common _rID value of this element (DOCX only).
     *
     * @return The element's _rId.
     */
    public String get_rId() {
        return rId;
    }

    /**
     * Sets the common _rID value of this element (DOCX only).
     *
     * @param val The (new) value for the element's _rId.
     */
    public void set_rId(String val) {
        rId = val;
    }

    /**
     * A description of this node in english.
     */
    public String toString() {
        return "{link:" + url + "}";
    }

}
