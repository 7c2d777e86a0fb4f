package net.evsavo.format.htm.parse;

import net.evsavo.document.DocBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;

/**
 * Searches the last list body of a DocBody for anchors and open links.
 */
class LinkFinder {

    /**
     * May be null, in which case both searches return null.
     */
    private DocBody body;

    /**
     * Constructs a linkfinder instance bound to a DocBody.
     */
    public LinkFinder(DocBody body) {
        this.body = body;
    }

    /**
     * Searches the body, from last to first, for a StyledChar whose level has a tag name
     * equal to the anchor string, ignoring case.
     *
     * @param anchor  The anchor name to search for
     * @return The source character of the matching StyledChar, or null if none is found
     */
    public ElementChar findAnchor(String anchor) {
        if ((anchor == null) || (body == null))
            return null;
        //	Search the body for the last user of the anchor.
        ListBody listBody = body.getLastListBody();
        // Only the last list body is searched, newest first, so the closest preceding StyledChar
        // with a matching tag wins.
        for (int i = listBody.size() - 1; i >= 0; i--) {
            Element element = (Element) listBody.get(i);
            //	Check StyledChars only
            if (element instanceof StyledChar) {
                // StyledChars with no level are skipped; the tag name is compared ignoring case.
                HtmlElement2 level = ((StyledChar) element).getLevel();
                //	If the test 'anchor' is in the tag, we've found our guy
                if ((level != null) && (level.getTagName().equalsIgnoreCase(anchor)))
                    return ((StyledChar) element).getSource();
            }
        }
        return null;
    }

    /**
     * Searches a linked list for an open link element but no link end.
     *
     * @return  Finds an open link element if it is present, or returns null
     */
    public ElementLink findOpenLink() {
        if (body == null)
            return null;
        // A link end met first means the latest link is closed, so null is returned rather than an
        // earlier open link.
        for (int i = body.getLastListBody().size() - 1; i >= 0; i--) {
            Element current = (Element) body.getLastListBody().get(i);
            if (current instanceof ElementLinkEnd)
                return null;
            if (current instanceof ElementLink)
                return (ElementLink) current;
        }
        return null;
    }
}
