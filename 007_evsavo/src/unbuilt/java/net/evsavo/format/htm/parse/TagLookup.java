/*
 * Searches the current body of a DocBody backward for markers left by earlier tags. A null
 * document makes both lookups return null.
 */
package net.evsavo.format.htm.parse;

import net.evsavo.document.DocBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;

class TagLookup {

    private DocBody body;

    public TagLookup(DocBody docBody) {
        body=docBody;
    }

    /**
     * Finds the latest TagChar whose creating tag has the given name, ignoring case, and returns
     * the character recorded before it. TagChars without a tag are skipped.
     */
    public ElementChar findCreatorChar(String htmlTagName) {
        if (htmlTagName == null) return null;
        if (body == null) return null;

        ListBody lastBody=body.getCurrentBody();
        for (int i=lastBody.size() - 1; i >= 0; i--) {
            Element elem=(Element) lastBody.get(i);
            if (elem instanceof TagChar) {
                HtmlTag2 creatorTag=((TagChar) elem).getTag();
                if (creatorTag == null) continue;
                if (creatorTag.getTagName().equalsIgnoreCase(htmlTagName))
                    return ((TagChar) elem).getPrevChar();
            }
        }
        return null;
    }

    public ElementLink findLastLink() {
        if (body == null) return null;
        for (int i=body.getCurrentBody().size() - 1; i >= 0; i--) {
            Element elem=(Element) body.getCurrentBody().get(i);
            // A link end seen first means the latest link is closed, so there is no open link to
            // return.
            if (elem instanceof ElementLinkEnd) return null;
            if (elem instanceof ElementLink)
                return (ElementLink) elem;
        }
        return null;
    }
}
