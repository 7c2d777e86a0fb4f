/*
 * Drives one paragraph of a shape's text. At start it may open a document paragraph with default
 * styling, and it always records the XML paragraph under txBodyElem and switches to
 * paragraphProps. At end it applies space-before and collapsing on normal slides, clears the
 * per-paragraph state, and opens a new section when the slide has a background.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.ParaStyle;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.util.xml.XmlElement;

/**
 * Starts and finishes a paragraph of a shape's text body.
 */
class ShapeTextBodyHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes xmlAttributes) {
        // Document paragraphs are built for every normal slide, but on layouts and masters only
        // for shapes that are not placeholders.
        if (pptx.currentSlide instanceof SlideNormal || ((pptx.currentSlide instanceof SlideLayout || pptx.currentSlide instanceof SlideMaster) && !pptx.currentShape.isPlaceholder())) {
            pptx.currentPos().para = new ElementPara(pptx.document.getHeader());
            ParaStyle defStyle = pptx.document.getHeader().getDefStyle(1);
            // When default style 1 exists, both the paragraph and its start character take that
            // style's properties through assign with 23.
            if (defStyle != null)
                pptx.currentPos().para.assign(defStyle.getPara(), 23);
            pptx.currentPos().body.add(pptx.currentPos().para);

            // all paras start with the default font.
            pptx.currentPos().startChar = new ElementChar(pptx.currentPos().para);
            if (defStyle != null)
                pptx.currentPos().startChar.assign(defStyle.getChar(), 23);
            else {
                // Without a default style the start font size is forced to 20, and the trace fires
                // when it was not already 20.
                net.evsavo.env.DebugTrace.traceIf(pptx.currentPos().startChar.getFontSizeByRegion(0).getValue() != 20);
                pptx.currentPos().startChar.getFontSizeByRegion(0).setValue(20);
            }
            pptx.currentPos().resetMaxFontSize();
        }

        pptx.paragraphElem = (XmlElement) pptx.elementStack.getLast();
        pptx.txBodyElem.addChild(pptx.paragraphElem);

        pptx.setHandlers(net.evsavo.format.pptx.PptxParser.paragraphProps);
    }

    @Override
    void endElement(net.evsavo.format.pptx.PptxParser pptx, String name) {
        if (pptx.currentSlide instanceof SlideNormal) {
            // Space before comes from the a:spcBef found for this paragraph's level, and
            // getSpacing sizes it against the paragraph's max font size. Nothing is set when no
            // a:spcBef is found.
            XmlElement element = pptx.findFormattingElement("a:spcBef", (ShapeNonTable) pptx.currentShape, net.evsavo.format.pptx.PptxUtil.getLevelPprTag(pptx.paragraphElem), true);
            if (element != null) {
                int space = net.evsavo.format.pptx.PptxUtil.getSpacing(element, pptx.currentPos().getMaxFontSize());
                pptx.currentPos().para.getProps().getSpacing().getBefore().setValue(space);
            }

            if (pptx.slideHasBg) {
                pptx.currentPos().para.setCollapsed(true);
            }
        }

        // These fields are cleared so the next paragraph starts fresh, which means
        // currentPos().para must not be used after this point.
        pptx.currentPos().para = null;
        pptx.paragraphElem = null;
        pptx.currentPos().runChar = null;
        pptx.currentPos().startChar = null;

        // start a new section after the paragraph.
        if (pptx.slideHasBg) {
            pptx.section = new ElementSection(pptx.document.getHeader());
            pptx.currentPos().body.add(pptx.section);

            // The flag is reset here, so only the first paragraph to end after it was set opens a
            // section.
            pptx.slideHasBg = false;
        }
        // Handlers return to textBodyProps only when the paragraph sits directly in p:txBody.
        if (pptx.elementStack.getParent().getTagName().equals("p:txBody"))
            pptx.setHandlers(net.evsavo.format.pptx.PptxParser.textBodyProps);
    }
}
