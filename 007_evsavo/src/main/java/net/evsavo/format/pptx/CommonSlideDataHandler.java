/*
 * Registers each p:cSld as its owner's node and installs the handlers for its children. For slides
 * it also seeds the render state's list body with an empty paragraph and character, then, only for
 * PDF or printer output, links in the shapes of the slide's master and then of its layout. The
 * layout is found from the slide reference, and the master from that layout's filename, so both
 * must be loaded before a slide's p:cSld is parsed.
 */
package net.evsavo.format.pptx;

import java.util.Iterator;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.format.BaseParser;
import net.evsavo.xmlreport.ProcessPdf;
import net.evsavo.xmlreport.ProcessPrinter;

// handler for p:cSld, the common slide data of a slide, layout or master part

class CommonSlideDataHandler extends ElementHandler {
    // methods

    @Override
    public void startElement(PptxParser parser, String qName, BaseParser.AttributeMap attrs) {

        // The p:cSld of every slide, layout or master is registered as the owner's node.
        parser.ownerContext.setCSld(parser.elementStack.getLast());

        // add elements from layout file
        if (parser.ownerContext instanceof Slide) {
            // A slide's element list starts with an empty paragraph and character before any
            // inherited shapes.
            parser.currentRenderState().listBody.add(new ElementPara(parser.document));
            parser.currentRenderState().listBody.add(new ElementChar());

            // The layout comes from the slide reference and the master from the layout file, so
            // the layout must already be loaded.
            SlideLayout layout = parser.masterLookup.findSlideLayout(parser.resolveLayoutFilename(parser.slideRef));
            // The master is looked up by the layout's filename, not by the slide reference.
            SlideMaster master = parser.masterLookup.findSlideMaster(layout.getFilename());
            // if support for printing or pdf add elements from master
            if ((parser.report instanceof ProcessPdf) || (parser.report instanceof ProcessPrinter)) {
                // Master shapes are added before layout shapes, and only for PDF or printer
                // output.
                Iterator<Element> iterator = master.getShapes().iterator();
                while (iterator.hasNext()) {
                    Element element = iterator.next();
                    // Shapes are added with addLinked rather than add, both for the master and for
                    // the layout shapes below.
                    parser.currentRenderState().listBody.addLinked(element);
                }
                // add elements from layout
                for (iterator = layout.getShapes().iterator(); iterator.hasNext(); ) {
                    Element element = iterator.next();
                    parser.currentRenderState().listBody.addLinked(element);
                }
            }
        }
        // cSld handlers are pushed for every part type, not only slides.
        parser.setHandlers(parser.cSldHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) {
    }
}
