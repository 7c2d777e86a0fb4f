/*
 * Captures paragraph properties. Start stores the node in pPrNode, hangs it on paragraphNode or
 * textRunNode according to its parent and routes its children to pPrHandlers. End, when the parent
 * is a:p on a slide, sets the filled node, converted with toXmlElement, on the render state's
 * paragraph.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Paragraph properties (a:pPr) under a:p or a:fld.
 */

class ParaPPrHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser par, String qName, AttributeMap att) {
        // <p:txBody>
        //    <a:bodyPr anchor="ctr" anchorCtr="0" />
        //    <a:lstStyle />
        //    <a:p>
        //        <a:pPr algn="ctr" />
        //        <a:fld id="{C764DE79-268F-4C1B-A3DF-F2BBE4BA5A2A}" type="slidenum">
        //            <a:rPr lang="en-US" smtClean="0" />
        //            <a:t>&lt;#&gt;</a:t>
        //        </a:fld>
        //    </a:p>
        // </p:txBody>
        par.pPrNode = par.elementStack.getLast();
        // Under a:p the node joins the paragraph XML and, on slides, the paragraph. Under a:fld it
        // joins textRunNode. Elsewhere it is only kept in pPrNode.
        String outerElement = par.elementStack.getParent().getTagName();
        if (outerElement.equals("a:p")) {
            par.paragraphNode.addChild(par.pPrNode);
        } else if (outerElement.equals("a:fld"))
            par.textRunNode.addChild(par.pPrNode);

        par.setHandlers(PptxParser.pPrHandlers);
    }

    /**
     * On slides, a paragraph's properties node is kept on the paragraph once its children are
     * read. By now the element is off the stack, so the last entry is its parent.
     */
    @Override
    void endElement(PptxParser par, String qName) {
        // Converting at end means properties added by the child handlers are included. An a:pPr
        // under a:fld is never set on the paragraph, because its parent is not a:p.
        if (par.elementStack.getLast().getTagName().equals("a:p") && (par.ownerContext instanceof Slide))
            par.currentRenderState().para.setPPr(PptxParser.toXmlElement(par.pPrNode));
    }
}
