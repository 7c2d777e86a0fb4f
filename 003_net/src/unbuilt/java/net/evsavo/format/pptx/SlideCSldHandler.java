/*
 * Records the opened element as the current slide's cSld and switches to STATE_SLIDE_CSLD. For
 * normal slides it first seeds the position's container with a new paragraph and character
 * element, then resolves the slide's layout and that layout's master.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.xmlreport.ProcessPptx;

class SlideCSldHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser pptx, String name, OfficeMLAttributes atts) {
        pptx.currentSlide.setCSld(pptx.elementStack.getLast());
        if (pptx.currentSlide instanceof SlideNormal) {
            pptx.currentPos().container.add(new ElementPara(pptx.document.getHeader()));
            pptx.currentPos().container.add(new ElementChar());
            String fullLayoutName = pptx.getLayoutFilename(pptx.currentNormal);
            SlideLayout layout = pptx.presentation.getLayout(fullLayoutName);
            // The layout and master lookups are used without null checks, so the layout file name
            // must resolve to both.
            SlideMaster master = pptx.presentation.getMaster(layout.getMasterName());
            // Unless the report processor is a ProcessPptx, master static body elements are added
            // before the layout's, so layout content follows master content.
            if (!(pptx.processReport instanceof ProcessPptx)) {
                for (Element element : master.getStaticContentBody())
                    pptx.currentPos().container.add(element);
                for (Element element : layout.getStaticContentBody())
                    pptx.currentPos().container.add(element);
            }
        }
        pptx.setState(PptxParser.STATE_SLIDE_CSLD);
    }

    @Override
    void endElement(PptxParser pptx, String name) {
    }
}
