package net.evsavo.format.pptx;

import net.evsavo.document.FontProperty;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.util.xml.XmlAttribute2;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles the character data of a text run. On slides, and on non-placeholder shapes of layouts
 * and masters, it resolves the run's typeface and size, then emits format and text elements into
 * the current render state. Otherwise the text is only appended to runTextNode.
 */
class TextRunCharacters extends ElementHandler {
    @Override
    void characters(PptxParser parser, String qName, String text) {
        // The text goes only to runTextNode when the owner is not a Slide and either is neither a
        // layout nor a master, or the current shape is a placeholder.
        if (!(parser.ownerContext instanceof Slide) && (!(parser.ownerContext instanceof SlideLayout) && !(parser.ownerContext instanceof SlideMaster) || parser.currentShape.hasPlaceholder())) {
            parser.runTextNode.appendText(text);
        } else {
            // A run-level a:latin takes precedence. The inherited placeholder chain is consulted
            // only when the run's a:rPr has none.
            XmlElement2 rPr = parser.textRunNode.findDescendant("a:rPr");
            XmlElement2 latin = null;
            if (rPr != null)
                latin = rPr.findDescendant("a:latin");
            if (latin == null) {
                // The lookup source follows the owner: the slide chain, the layout via layoutRef,
                // or otherwise the master via masterRef.
                if (parser.ownerContext instanceof Slide)
                    latin = parser.findPropertyNode("a:latin", (Placeholder) parser.currentShape, PptxNodeTypes.getLevelPprTag(parser.paragraphNode), true);
                else if (parser.ownerContext instanceof SlideLayout)
                    latin = parser.findPropertyNodeInLayout(parser.layoutRef, "a:latin", (Placeholder) parser.currentShape, PptxNodeTypes.getLevelPprTag(parser.paragraphNode), true);
                else
                    latin = parser.findPropertyNodeInMaster(parser.masterRef, "a:latin", (Placeholder) parser.currentShape, PptxNodeTypes.getLevelPprTag(parser.paragraphNode), true);
            }
            if (latin != null) {
                String fontName = parser.resolveTypeface(latin);
                // The same typeface is written into all four font slots, indices 0 to 3. Every
                // ElementChar has its FontProperty from construction.
                for (int ii = 0; ii < 4; ++ii) {
                    parser.currentRenderState().runProps.getFont().getFont(ii).setValue(fontName);
                }
            }

            XmlAttribute2 sz_Pr = null;
            // The size is taken from the run's own a:rPr. DrawingML sizes are in hundredths of a
            // point, so "1800" is 18 pt.
            XmlElement2 rPr_para = parser.textRunNode.findDescendant("a:rPr");
            if (rPr_para != null)
                sz_Pr = rPr_para.getAttribute("sz");
            int sz;
            if (sz_Pr != null)
                sz = Integer.parseInt(sz_Pr.getValue());
            else if (parser.currentShape.hasPlaceholder()) {
                if (parser.ownerContext instanceof Slide)
                    sz_Pr = parser.findPropertyAttr("a:defRPr", "sz", (Placeholder) parser.currentShape, PptxNodeTypes.getLevelPprTag(parser.paragraphNode), true);
                else if (parser.ownerContext instanceof SlideLayout)
                    sz_Pr = parser.findPropertyAttrInLayout(parser.layoutRef, "a:defRPr", "sz", (Placeholder) parser.currentShape, PptxNodeTypes.getLevelPprTag(parser.paragraphNode), true);
                else
                    sz_Pr = parser.findPropertyAttrInMaster(parser.masterRef, "a:defRPr", "sz", (Placeholder) parser.currentShape, PptxNodeTypes.getLevelPprTag(parser.paragraphNode), true);
                // The inherited lookup must yield an sz attribute at this point.
                sz = Integer.parseInt(sz_Pr.getValue());
            } else
                sz = parser.masterLookup.getDefaultFontSize();
            parser.currentRenderState().applySpacing(sz);
            parser.applyLayoutRunDefaults();

            parser.applyTextSolidFill();

            // A hyperlink run whose text starts with "[" resets tableIndex to 0, which routes it
            // to the link-target branch below.
            if ((text.startsWith("[")) && (parser.inHyperlink)) {
                parser.tableIndex = 0;
            }

            if (!parser.inHyperlink) {
                // The current format is emitted as a marker, and a copy becomes the new current
                // format, so later changes leave the emitted one untouched.
                parser.currentRenderState().listBody.add(parser.currentRenderState().runProps);
                parser.currentRenderState().runProps = new ElementChar(parser.currentRenderState().runProps);

                // For example, "a\tb\t" yields Text("a"), Tab, Text("b"), Tab. Consecutive tabs
                // give adjacent Tab elements and never an empty Text.
                if (text.contains("\t")) {
                    // split the run at tabs, emitting a tab element for each one
                    int ii = 0;
                    while (true) {
                        int indx = text.indexOf('\t', ii);
                        if (indx == -1) {
                            if (ii < text.length()) {
                                ElementText textElem = new ElementText(text.substring(ii, text.length()));
                                parser.currentRenderState().listBody.add(textElem);
                            }
                            break;
                        } else {
                            if (ii < indx)
                                parser.currentRenderState().listBody.add(new ElementText(text.substring(ii, indx)));
                            parser.currentRenderState().listBody.add(new ElementTab());
                            ii = indx + 1;
                        }
                    }
                } else {
                    ElementText textElem = new ElementText(text);
                    parser.currentRenderState().listBody.add(textElem);
                }
                // runTextNode receives the raw text, tabs included.
                parser.runTextNode.appendText(text);
            } else if (parser.tableIndex > 0) {
                parser.inHyperlink = false;
            } else {
                // the link text has already been emitted
                if ((parser.currentRenderState().listBody.getLastElement() instanceof ElementText) && (parser.linkTarget.equals(((ElementText) parser.currentRenderState().listBody.getLastElement()).getText())))
                    return;
                parser.currentRenderState().listBody.add(parser.currentRenderState().runProps);
                parser.currentRenderState().runProps = new ElementChar(parser.currentRenderState().runProps);
                if (parser.link != null)
                    parser.currentRenderState().listBody.add(parser.link);
                // The emitted text is linkTarget, not the run's own text.
                parser.currentRenderState().listBody.add(new ElementText(parser.linkTarget));
                parser.runTextNode.appendText(parser.linkTarget);
            }
        }
        // Any pending link is closed after this one run and cleared.
        if (parser.link != null) {
            parser.currentRenderState().listBody.add(new ElementLinkEnd());
            parser.link = null;
        }
    }
}
