/*
 * Handles the text of a run. For placeholder shapes on layouts or masters, and for slide kinds
 * that are not normal, layout or master, the text only goes into the a:t element being built. For
 * everything else it resolves the Latin typeface and font size, first from the run's own a:rPr and
 * then from formatting inherited through the slide, layout or master. It applies placeholder
 * format and fill color, then appends character and text elements to the document body, handling
 * links through linkFlag and tableRowIndex. In both branches, a pending link is closed afterwards.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementText;
import net.evsavo.util.xml.XmlAttribute;
import net.evsavo.util.xml.XmlElement;

class TextContentHandler extends ElementHandler {
    @Override
    void handleAttribute(PptxParser parser, String attribute, String text)
    {
        // This test is the negation of the one in TextRunHandler2, so the else branch runs exactly
        // when that handler has prepared runChar, indents and alignment.
        if (!(parser.currentSlide instanceof SlideNormal) && (!((parser.currentSlide instanceof SlideLayout) || (parser.currentSlide instanceof SlideMaster)) || parser.currentShape.isPlaceholder())) {
            parser.rPrElem.addText(text);
        } else {
            String typeface = null;
            // fillElem holds the run element that TextRunHandler2 stored at its start, so this
            // reads the run's own properties.
            XmlElement rPr = parser.fillElem.getFirstDescendent("a:rPr");

            XmlElement fontsz = null;
            int size;
            XmlAttribute _size_ = null;

            if (rPr != null)
                fontsz = rPr.getFirstDescendent("a:latin");

            // With no a:latin on the run, the typeface is looked up at the paragraph's level tag
            // by slide kind. The final else covers SlideMaster, since only normal, layout or
            // master slides reach this branch.
            if (fontsz == null) {
                if (parser.currentSlide instanceof SlideNormal)
                    fontsz = parser.findFormattingElement("a:latin", (ShapeNonTable) parser.currentShape, PptxUtil.getLevelPprTag(parser.paragraphElem), true);
                else if (parser.currentSlide instanceof SlideLayout)
                    fontsz = parser.findLayoutFormattingElement(parser.currentLayout, "a:latin", (ShapeNonTable) parser.currentShape, PptxUtil.getLevelPprTag(parser.paragraphElem), true);
                else
                    fontsz = parser.findMasterFormattingElement(parser.currentMaster, "a:latin", (ShapeNonTable) parser.currentShape, PptxUtil.getLevelPprTag(parser.paragraphElem), true);
            }

            if (fontsz != null) {
                typeface = parser.resolveFontName(fontsz);
                // The same resolved typeface is written to font slots 0 through 3 of the run's
                // character format.
                for (int i = 0; i < 4; i++) {
                    parser.currentPos().runChar.getFont().getFont(i).setValue(typeface);
                }
            }

            // The size is read from this run's own a:rPr.
            if (rPr != null)
                _size_ = rPr.getAttribute("sz");

            if (_size_ != null) {
                // sz is parsed as a whole number, so a non-numeric value throws
                // NumberFormatException.
                size = Integer.parseInt(_size_.getValue());
            } else {
                // A placeholder inherits a:defRPr sz through the same slide, layout or master
                // lookup. Any other shape takes the presentation's default level-one size.
                if (parser.currentShape.isPlaceholder()) {
                    XmlAttribute _sz_;
                    if (parser.currentSlide instanceof SlideNormal)
                        _sz_ = parser.findFormattingAttribute("a:defRPr", "sz", (ShapeNonTable) parser.currentShape, PptxUtil.getLevelPprTag(parser.paragraphElem), true);
                    else if (parser.currentSlide instanceof SlideLayout)
                        _sz_ = parser.findLayoutFormattingAttribute(parser.currentLayout, "a:defRPr", "sz", (ShapeNonTable) parser.currentShape, PptxUtil.getLevelPprTag(parser.paragraphElem), true);
                    else
                        _sz_ = parser.findMasterFormattingAttribute(parser.currentMaster, "a:defRPr", "sz", (ShapeNonTable) parser.currentShape, PptxUtil.getLevelPprTag(parser.paragraphElem), true);
                    // The value of the inherited lookup is read directly, so this path expects an
                    // sz to be found.
                    size = Integer.parseInt(_sz_.getValue());
                } else
                    size = parser.presentation.get_defaultTextStyle_lvl1pPr_defaultFontSize();
            }

            parser.currentPos().setFontSize(size);

            parser.applyPlaceholderFormat();
            parser.applyFillColor();

            // A link run whose text starts with "[" resets tableRowIndex to 0. That sends the link
            // branch below to emit the link rather than only clearing linkFlag.
            if (text.startsWith("[") && parser.linkFlag) { // this is a hyperlink
                parser.tableRowIndex = 0;
            }

            if (!parser.linkFlag) { // normal text
                // The format element goes into the body before the text it applies to, and the
                // incoming text is also copied into the run's a:t.
                parser.currentPos().body.addLinked(parser.currentPos().runChar);
                parser.currentPos().runChar = new ElementChar(parser.currentPos().runChar); // copy so following formatting starts from this run
                parser.currentPos().body.addLinked(new ElementText(text));
                parser.rPrElem.addText(text);
            } else {    // link text
                // If tableRowIndex is above zero, the link text is dropped and only linkFlag is
                // cleared. Otherwise the body gets the format, the link if set, and lastTypeface
                // as the visible text, and a:t receives lastTypeface in place of the incoming
                // text.
                if (parser.tableRowIndex > 0) {
                    parser.linkFlag = false;
                } else {
                    parser.currentPos().body.addLinked(parser.currentPos().runChar);
                    parser.currentPos().runChar = new ElementChar(parser.currentPos().runChar); // copy so following formatting starts from this run
                    if (parser.link != null)
                        parser.currentPos().body.addLinked(parser.link);
                    parser.currentPos().body.addLinked(new ElementText(parser.lastTypeface));
                    parser.rPrElem.addText(parser.lastTypeface);
                    parser.linkFlag = false;
                }
            }
        }
        // Runs after either branch: a pending link gets an ElementLinkEnd and is cleared, so it
        // closes after a single text event.
        if (parser.link != null) {
            parser.currentPos().body.addLinked(new ElementLinkEnd());
            parser.link = null;
        }
    }
}
