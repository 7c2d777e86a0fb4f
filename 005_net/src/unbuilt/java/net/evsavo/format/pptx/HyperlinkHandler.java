package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementLink;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.format.Relationship;

/**
 * <p/>
 * <p> Create a link element for this field.
 */
class HyperlinkHandler extends OfficeMLHandler {

    @Override
    public void onStartTag(PptxImporter i, String elementName,
        OfficeMLAttributes attributes) {

        final String rid = attributes.getAttribute("r:id");
        final Relationship rel = (Relationship)(i.currentSlide.getRelsMap().get(rid));
        // An id with no matching relationship leaves all link state on the importer untouched.
        if (rel == null) {
            return;
        }
        final ElementLink elementLink = new ElementLink(rel.getTarget(), 0);
        if (elementLink == null) {
            return;
        }
        if (elementLink.getUrl().startsWith("wrdp://")) {
            // Only an unset type (-1) is replaced, so a type chosen earlier survives.
            if (i.hyperlinkType == -1) {
               i.hyperlinkType = 2;
            }

            // strip the scheme, decode, and keep everything up to the last '>' as the target
            String val = EvsavoWrapper.replace(elementLink.getUrl(), "wrdp://", "");
            val = EvsavoWrapper.decodeURLforPPT(val);
            // If the decoded text has no '>', lastIndexOf returns -1 and the target becomes an
            // empty string.
            i.pptxLinkTarget = val.substring(0, val.lastIndexOf('>') + 1);
            i.hasWrdpLink = true;
        }
        else {
            i.linkElement = elementLink;
        }
    }
}
