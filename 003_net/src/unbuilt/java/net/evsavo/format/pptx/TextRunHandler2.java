/*
 * Starts a run. For normal slides and for non-placeholder layout or master shapes, it sets up
 * bullets, indents, alignment and the textbox placeholder ids, then copies startChar into a fresh
 * runChar. In every case it adds the run element under the paragraph and prepares an a:t element,
 * which the end tag attaches.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementChar;
import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class TextRunHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes atts)
    {
        if ((parser.currentSlide instanceof SlideNormal) || ((parser.currentSlide instanceof SlideLayout) || (parser.currentSlide instanceof SlideMaster)) && !parser.currentShape.isPlaceholder()) {
            if (parser.currentSlide instanceof SlideNormal) {
                // Only normal slides record their layout file name, on the current section.
                String layoutName = parser.findLayoutFile(parser.currentNormal);
                parser.section.getLayoutFilename().setValue(layoutName);
            }
            // if we are bullets (or not) make sure we know that
            parser.createBulletList();

            parser.currentPos().updateMaxFontSize(parser.getDefaultFontSize());

            parser.applyIndents();
            parser.applyAlignment();

            parser.textbox.getPHIdx().setValue(parser.currentShape.getPHidx());
            parser.textbox.getPHType().setValue(parser.currentShape.getPHtype());
            // Each run starts from the paragraph's start format, not from the previous run's
            // runChar.
            parser.currentPos().runChar = new ElementChar(parser.currentPos().startChar);
        }
        parser.fillElem = (XmlElement) parser.elementStack.getLast();
        parser.paragraphElem.addChild(parser.fillElem);
        // rPrElem gathers the text that TextContentHandler adds and is attached to fillElem only
        // at the end tag, once that text has arrived.
        parser.rPrElem = new XmlElement("a:t");
        parser.rPrElem.addAttributes(atts);
        parser.setState(PptxParser.runTextProps);
    }

    @Override
    void endElement(PptxParser parser, String name)
    {
        parser.fillElem.addChild(parser.rPrElem);
        parser.setState(PptxParser.paraRunProps);
    }
}
