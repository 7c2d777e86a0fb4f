/*
 * Records the current element as the slide's common data and, for ordinary slides, seeds the
 * current state's listBody before text is appended. The seed is an empty paragraph and a character
 * element. For PDF or printer reports, the master's elements follow, then the layout's.
 * STATE_TEXT_APPEND is pushed in every case, and endElement does nothing.
 */
package net.evsavo.format.pptx;

import java.util.Iterator;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.xmlreport.ProcessPdf;
import net.evsavo.xmlreport.ProcessPrinter;

class ParagraphHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributeMap) {
        builder.currentCommonSlide.setCSld(builder.elementStack.getLast());
        // Layout and master slides get only setCSld.
        if (builder.currentCommonSlide instanceof Slide) {
            ElementPara paragraph = new ElementPara();
            builder.currentState().listBody.addChild(paragraph);
            ElementChar character = new ElementChar();
            builder.currentState().listBody.addChild(character);
            //          Add to body master(layout) elements.
            LayoutSlide layoutSlide = builder.presentationContext.findMaster(builder.getSlideLayoutName(builder.currentSlideRef));
            MasterSlide master = builder.presentationContext.findSlide(layoutSlide.getType());
            if ((builder.report instanceof ProcessPdf)||(builder.report instanceof ProcessPrinter)) {
                for (Iterator<Element> i = master.getElements().iterator(); i.hasNext(); ) {
                    Element masterElement = i.next();
                    builder.currentState().listBody.addChild(masterElement);
                }
                for (Iterator<Element> i = layoutSlide.getElements().iterator(); i.hasNext(); ) {
                    Element layoutElement = i.next();
                    builder.currentState().listBody.addChild(layoutElement);
                }
            }
        }
        builder.pushState(PptxOutputBuilder2.STATE_TEXT_APPEND);
    }

    @Override
    void endElement(PptxOutputBuilder2 builder, String name) {

    }
}
