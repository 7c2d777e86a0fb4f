package net.evsavo.format.htm.parse;

import net.evsavo.document.ElementList;
import net.evsavo.document.ElementStackWalker;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;

//
// ElementFinder class
//
/**
 * Class used to search for certain document elements in the top elements of the current stack.
 */
class ElementFinder {
    /** The stack walker containing the stack of document elements to search in. */
    private ElementStackWalker stackWalker;

    /**
     * Creates an ElementFinder object using an ElementStackWalker to represent the stack of document elements to search within.
     * @param walker
     *      The ElementStackWalker object representing the stack of document elements.
     */
    public ElementFinder(ElementStackWalker walker) {
        // A null walker is allowed; both finders then return null.
        stackWalker = walker;
    }

    /**
     * Finds the char that occurs before a specified char.
     * The specified char is specified by supplying the name of the tag that created the char.
     * @param tagName
     *      The name of the element tag that created the char.
     * @return
     *      The char that occurs before the creator char.
     *      Null is returned if the creator char cannot be found.
     */
    public ElementChar findCharByCreatorTag(String tagName) {
        if (tagName == null || stackWalker == null)
            return null;

        ElementList elements = stackWalker.topElements();
        // Scans from the top of the stack downward, so the most recently added matching char wins.
        for (int i = elements.size() - 1; i >= 0; i--) {
            Element el = (Element) elements.get(i);
            if (el instanceof HtmlChar) {
                HtmlTag tag = ((HtmlChar) el).getCreatorTag();
                if (tag != null) {
                    String name = tag.getTagName();
                    // Tag names match case-insensitively. The result is the char before the
                    // creator char, which may itself be null.
                    if (name.equalsIgnoreCase(tagName))
                        return ((HtmlChar) el).getPrevChar();
                }
            }
        }
        return null;
    }

    /**
     * Finds the current ElementLink object.
     * The search will halt immediately if it encounters an ElementLinkEnd object.
     * @return
     *      The ElementLink object representing currently pending link definition if one exists; null, otherwise.
     */
    public ElementLink findLink() {
        if (stackWalker == null)
            return null;

        // Scanning stops at the first ElementLinkEnd, so a link that has already been closed is
        // never returned as pending.
        for (int i = stackWalker.topElements().size() - 1; i >= 0; i--) {
            Element el = (Element) stackWalker.topElements().get(i);
            if (el instanceof ElementLinkEnd)
                return null;
            else if (el instanceof ElementLink)
                return (ElementLink) el;
        }
        return null;
    }
}
