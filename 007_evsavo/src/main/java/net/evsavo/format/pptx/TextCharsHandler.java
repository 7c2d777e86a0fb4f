package net.evsavo.format.pptx;

import net.evsavo.document.FontProperty;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementText;
import net.evsavo.util.xml.XmlElement2;

/**
 * Text characters of run
 */
class TextCharsHandler extends ElementHandler {

    /**
     * Adds a run's text to the body, after giving the run the resolved latin typeface and the text
     * fill.
     */
    @Override
    void characters(PptxParser par, String qName, String text) {
        //  <a:p>
        //      <a:r>
        //          <a:rPr lang="en-US" dirty="0" smtClean="0"/>
        //          <a:t>File Processing</a:t>
        //      </a:r>
        XmlElement2 rPr = par.textRunNode.findDescendant("a:rPr");
        XmlElement2 latin = null;
        if (rPr != null)
            latin = rPr.findDescendant("a:latin");
        if (latin == null)
            latin = par.masterLookup.getDefaultRegionProps("latin");
        String fontName = par.resolveTypeface(latin);
        // The same typeface is set for all four font regions, 0 to 3.
        for (int region = 0; region < 4; region++) {
            par.currentRenderState().runProps.getFont().getFont(region).setValue(fontName);  // set default font for each region
        }

        par.applyTextSolidFill();

        if (text.startsWith("[") && par.inHyperlink)
            // text starting with a bracket inside a hyperlink is treated as the start of a new one
            par.tableIndex = 0;

        if (!par.inHyperlink) {
            // A paragraph's runs are the character elements that follow it in the body.
            par.currentRenderState().listBody.add(par.currentRenderState().runProps);
            // Replaced by a copy right after being added, so changes for the next text leave the
            // added one unchanged.
            par.currentRenderState().runProps = new ElementChar(par.currentRenderState().runProps);
            if (par.link != null)
                // bookmark to the hyperlink
                par.currentRenderState().listBody.add(par.link);
            par.currentRenderState().listBody.add(new ElementText(text));
            par.runTextNode.appendText(text);
        } else {
            // Text starting with "[" always arrives here with tableIndex 0. Above zero, the link
            // is left and no text is added.
            if (par.tableIndex > 0) {
                // already in a link we are starting fresh - tricky.
                par.inHyperlink = false;
            } else {
                // linkTarget must be non-null here. This return also skips clearing the link
                // below.
                if (par.currentRenderState().listBody.getLastElement() instanceof ElementText && par.linkTarget.equals(((ElementText) par.currentRenderState().listBody.getLastElement()).getText())) {
                    // a new bracket is the start of a new link, so the second copy of the link text is skipped.
                    return;
                }

                par.currentRenderState().listBody.add(par.currentRenderState().runProps);
                par.currentRenderState().runProps = new ElementChar(par.currentRenderState().runProps);
                if (par.link != null)
                    // bookmark to the hyperlink
                    par.currentRenderState().listBody.add(par.link);
                par.currentRenderState().listBody.add(new ElementText(par.linkTarget));
                par.runTextNode.appendText(par.linkTarget);
            }
        }
        // The link end follows the text, and the link is cleared so the next text is not linked
        // again.
        if (par.link != null) {
            // <a:r>
            //     <a:rPr lang="en-US" dirty="0"/>
            //     <a:t>a:hlinkClick is a link to a different presentation</a:t>
            //   </a:r>
            //   <a:endParaRPr lang="en-US" dirty="0"/>
            par.link = null;
            par.currentRenderState().listBody.add(new ElementLinkEnd());
        }
    }
}
