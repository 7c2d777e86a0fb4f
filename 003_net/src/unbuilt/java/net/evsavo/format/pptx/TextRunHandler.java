/*
 * Handles a text run in two phases. Start may prepare paragraph and character formatting, then
 * records the run element, attaches it under paragraphElem, and creates a fresh a:t element. End
 * appends that a:t to the run and returns to paraRunProps. It relies on parser.textbox and
 * paragraphElem having been set by enclosing handlers.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementChar;
import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class TextRunHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, OfficeMLAttributes attr) {
        // Formatting setup runs for every run on a normal slide, but on layouts and masters only
        // for shapes that are not placeholders.
        if (parser.currentSlide instanceof SlideNormal
                || ((parser.currentSlide instanceof SlideLayout
                || parser.currentSlide instanceof SlideMaster)
                && !parser.currentShape.isPlaceholder())) {
            if (parser.currentSlide instanceof SlideNormal) {
                String layoutfn = parser.findLayoutFile(parser.currentNormal);
                parser.section.getLayoutFilename().setValue(layoutfn);
            }
            parser.createBulletList();
            int defaultSize = parser.getDefaultFontSize();
            parser.currentPos().setFontSize(defaultSize);

            parser.applyIndents();
            parser.applyAlignment();
            parser.textbox.getPHIdx().setValue(parser.currentShape.getPHidx());
            parser.textbox.getPHType().setValue(parser.currentShape.getPHtype());

            parser.currentPos().elementChar = new ElementChar(parser.currentPos().charFormat);
        }

        parser.fillElem = (XmlElement) parser.elementStack.getLast();
        parser.setState(PptxParser.runTextPropsB);
        parser.paragraphElem.addChild(parser.fillElem);
        parser.rPrElem = new XmlElement("a:t");
    }

    @Override
    void endElement(PptxParser parser, String qName) {
        parser.setState(PptxParser.paraRunProps);
        parser.fillElem.addChild(parser.rPrElem);
        parser.fillElem = null;
    }
}
