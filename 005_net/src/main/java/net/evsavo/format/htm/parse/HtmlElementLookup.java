package net.evsavo.format.htm.parse;

import net.evsavo.document.ElementList;
import net.evsavo.document.ElementStackWalker;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;

/**
 * Provides fast element lookups to an HtmlParser.
 *
 */
class HtmlElementLookup
    {
    /**
     * The ElementStackWalker to perform fast lookups on.
     */
    private ElementStackWalker stack;

    /**
     * Constructs a new HtmlElementLookup with the given ElementStackWalker to
     * use for fast lookups.
     *
     * @param stack The ElementStackWalker to look up elements on.
     */
    public HtmlElementLookup(ElementStackWalker stack)
        {
        this.stack = stack;
        }

    /**
     * Performs a fast lookup of an ElementChar given an HTML tag name as a String.
     *
     * @param tagname The name of the tag that was used to create the ElementChar in
     *                question.
     * @return The ElementChar if it was found, null otherwise.
     */
    public ElementChar findCharByTag(String tagname)
        {
        // A null tag name or stack gives null rather than an exception.
        if (tagname == null || stack == null)
            return null;
        ElementList ents = stack.topElements();
        // The scan runs from the newest element back, so the most recent char made by that tag
        // wins. The tag name match ignores case.
        for (int i = ents.size() - 1; i >= 0; --i)
            {
            Element ent = (Element) ents.get(i);
            if (ent instanceof HtmlChar)
                {
                HtmlTag tag = ((HtmlChar) ent).getCreatorTag();
                // This returns the char the match recorded through getPrevChar(), not the HtmlChar
                // itself.
                if (tag != null && tag.getTagName().equalsIgnoreCase(tagname))
                    return ((HtmlChar) ent).getPrevChar();
                }
            }
        return null;
        }

    /**
     * Performs a fast lookup of an ElementLink.  The enclosing link
     * element (that is, the ElementLink such that anything added now
     * would be added to that ElementLink) is returned, if found.
     * If no enclosing link element is found, null is returned.
     *
     * @return The situated ElementLink or null if none was found.
     */
    public ElementLink findLink()
        {
        if (stack == null)
            return null;
        // Only the current list is searched. Walking back, a link end met before any link means
        // the latest link is already closed, so nothing encloses the current position.
        for (int i = stack.topElements().size() - 1; i >= 0; --i)
            {
            Element ent = (Element) stack.topElements().get(i);
            if (ent instanceof ElementLinkEnd)
                return null; // Invalid link, </A> before <A>
            if (ent instanceof ElementLink)
                return (ElementLink) ent;
            }
        return null;
        }
    }
