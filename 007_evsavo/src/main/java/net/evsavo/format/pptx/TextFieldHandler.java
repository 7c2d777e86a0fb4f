/*
 * Reads an a:fld text field inside a paragraph. The start handler runs for slides, and for layouts
 * and masters whose current shape has no placeholder. In those cases it applies the paragraph's
 * list, spacing, indent and alignment formatting and its placeholder index and type to the text
 * box. In every case it records the field element, attaches it to the paragraph and creates a
 * detached a:t node for its text. The end handler attaches that node and returns to the
 * paragraph-content handlers.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementChar;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles a a:fld node.
 */
class TextFieldHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        // <a:fld
        if ((parser.ownerContext instanceof Slide) || ((parser.ownerContext instanceof SlideLayout) || (parser.ownerContext instanceof SlideMaster)) && !parser.currentShape.hasPlaceholder()) {
            // Only slides record a layout file name, which is looked up from slideRef.
            if (parser.ownerContext instanceof Slide)
            {
                String filename = parser.findLayoutFilename(parser.slideRef);
                parser.currentSection.getLayoutFilename().setValue(filename);
            }

            // Any paragraph markup applies to all text in that paragraph, so this
            // is where we do the paragraph markup conversion.
            parser.applyListParagraph();
            // applySpacing takes the font size, so the size is read first.
            int sz = parser.getFontSize();
            parser.currentRenderState().applySpacing(sz);
            parser.applyIndents();
            parser.applyAlignment();

            parser.textbox.getPHIdx().setValue(parser.currentShape.getPhIdx());
            parser.textbox.getPHType().setValue(parser.currentShape.getPhType());
            parser.currentRenderState().runProps = new ElementChar(parser.currentRenderState().charProps);
        }

        parser.fldNode = parser.elementStack.getLast();

        parser.setHandlers(parser.fldHandlers);
        parser.paragraphNode.addChild(parser.fldNode);
        // The new a:t is attached to the field only in endElement, after the field's content has
        // been read.
        parser.fldTextNode = new XmlElement2("a:t");
    }

    @Override
    void endElement(PptxParser parser, String qName) {
        parser.setHandlers(parser.paraContentHandlers);

        parser.fldNode.addChild(parser.fldTextNode);
        parser.fldNode = null;
    }
}
