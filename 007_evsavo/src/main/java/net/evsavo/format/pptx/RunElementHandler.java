package net.evsavo.format.pptx;

import net.evsavo.document.element.ToggleProp;
import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Handles a:rPr within a run, a line break or a field.
 */
class RunElementHandler extends ElementHandler {
    /**
     * Handle the starting of an element.
     *
     * @param parser the parser doing this processing.
     * @param eName  The element type name
     * @param atts   The attributes attached to the element, if any
     */
    @Override
    public void startElement(final PptxParser parser, final String eName, final AttributeMap atts) {
        // The started element becomes parser.rPrNode; the run, break and field branches below
        // attach it, and child handlers later use it.
        parser.rPrNode = parser.elementStack.getLast();

        // The enclosing tag picks where rPrNode is attached. Any other parent leaves it unattached,
        // but rPrHandlers are still installed.
        String outerElement = parser.elementStack.getOuter().getTagName();
        if (outerElement.equals("a:r"))
            processsARun(parser, atts);
        else if (outerElement.equals("a:br"))
            processsABr(parser, atts);
        else if (outerElement.equals("a:fld"))
            processsAFld(parser, atts);

        // Only err="1" resets tableIndex to -1. A missing attribute or any other value leaves it
        // unchanged.
        String err = atts.getAttribute("err");
        if ((err != null) && err.equals("1"))
            parser.tableIndex = -1;

        parser.setHandlers(PptxParser.rPrHandlers);
    }

    private void processsARun(PptxParser parser, AttributeMap atts) {
        // a:r tag
        parser.textRunNode.addChild(parser.rPrNode);
        // Bold, italic and strike are copied into runProps only for a non-table shape on a slide
        // that has no placeholder (p:ph).
        if ((parser.ownerContext instanceof Slide) && (parser.currentShape instanceof Placeholder) && !parser.currentShape.hasPlaceholder()) {
            if (parser.rPrNode.hasAttribute("b") && (parser.rPrNode.getAttribute("b").getValue().equals("1")))
                parser.currentRenderState().runProps.getBold().setValue(true);
            if (parser.rPrNode.hasAttribute("i") && (parser.rPrNode.getAttribute("i").getValue().equals("1")))
                parser.currentRenderState().runProps.getItalic().setValue(true);
            // sngStrike gives 1 and dblStrike gives 2. Any other value gives 0.
            if (parser.rPrNode.hasAttribute("strike")) {
                String sStrike = parser.rPrNode.getAttribute("strike").getValue();
                int strike = 0;
                if (sStrike.equals("sngStrike"))
                    strike = 1;
                else if (sStrike.equals("dblStrike"))
                    strike = 2;
                parser.currentRenderState().runProps.getStrikeThrough().setValue(strike);
            }
            // The bullet size is set only inside a list paragraph that has a current list.
            if (parser.isListParagraph() && (parser.currentParaList() != null)) {
                String szStr = atts.getAttribute("sz");
                if (szStr != null) {
                    // Integer division truncates, so sz="1850" gives 18. A non-numeric value
                    // throws NumberFormatException.
                    int sz = Integer.parseInt(szStr) / 100;
                    parser.currentParaList().getChar().getFontSize().setValue(sz);
                }
            }
        }
    }

    /**
     * A run's properties node is kept on the run's character element once its children are read.
     * By now the element is off the stack, so the last entry is the run.
     */
    @Override
    void endElement(PptxParser parser, String eName) {
        if (parser.elementStack.getLast().getTagName().equals("a:r") && (parser.currentRenderState().runProps != null))
            parser.currentRenderState().runProps.setRPr(PptxParser.toXmlElement(parser.rPrNode));
    }

    private void processsABr(PptxParser parser, AttributeMap atts) {
        // a:br tag
        parser.brNode.addChild(parser.rPrNode);
    }

    private void processsAFld(PptxParser parser, AttributeMap atts) {
        // a:fld tag
        parser.textRunNode.addChild(parser.rPrNode);
    }

}
