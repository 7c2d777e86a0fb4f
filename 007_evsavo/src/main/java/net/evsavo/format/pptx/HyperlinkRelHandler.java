/*
 * Resolves a relationship id from the owner part into a link target. A wrdp target becomes an
 * inline hyperlink string stored in linkTarget, and inHyperlink is set. Any other target is kept
 * as the parser's link.
 */
package net.evsavo.format.pptx;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.document.element.ElementLink;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.Relationship;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.format.wordml.WordMLException;

/**
 *         Handles a Linked relationship.
 */
class HyperlinkRelHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) throws WordMLException {
        // Try to read the relationship.
        Relationship rid = parser.ownerContext.getRelationships().getById(attrs.getAttribute("r:id"));
        // An id that is absent from the owner part's relationships is ignored, and no parser state
        // changes.
        if (rid == null)
            return;

        ElementLink link = new ElementLink(rid.getTarget(), 0);
        if (link == null)
            return;

        if (link.getUrl().startsWith("wrdp://")) {
            // tableIndex is set to 2 only while it is still -1; any earlier value is kept.
            if (parser.tableIndex == -1)
                parser.tableIndex = 2;

            String linkStr = link.getUrl();
            linkStr = EvsavoWrapper.replace(linkStr, "wrdp://", "");
            linkStr = EvsavoWrapper.decodeURLforPPT(linkStr);
            // Keeps the text up to and including the last '>'. With no '>', lastIndexOf gives -1,
            // so the string becomes empty.
            linkStr = linkStr.substring(0, linkStr.lastIndexOf('>') + 1);

            // Reject links that select a local PDF file.
            if (linkStr != null) {
                // Matches a select attribute whose quoted value starts with a drive letter, a
                // colon and a backslash and ends in pdf. Such a link stops the whole import with
                // an exception.
                Pattern p1 = Pattern.compile(".*select=[\"'][a-zA-Z]:\\\\.*.pdf[\"'].*");
                Matcher m = p1.matcher(linkStr);
                if (m.matches()) {
                    throw new WordMLException(WordMLException.TYPE_GENERAL, "Importing PDF is not supported for PPTX.", 1);
                }
            }

            parser.linkTarget = linkStr;
            parser.inHyperlink = true;
        } else
        {
            parser.link = link;
        }
    }
}
