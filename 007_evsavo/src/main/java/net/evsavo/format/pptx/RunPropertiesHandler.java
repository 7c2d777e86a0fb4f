package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Run properties (a:rPr).
 */
class RunPropertiesHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser par, String qName, AttributeMap att) {
        //  <a:r>
        //      <a:rPr kumimoji="1" lang="en-US" altLang="ja-JP" sz="3200" dirty="0" smtClean="0"/>
        par.rPrNode = par.elementStack.getLast();
        // The parent decides where the node goes: a:r, a:br or a:fld. Under other parents it is
        // only kept in rPrNode.
        String outerElement = par.elementStack.getParent().getTagName();
        if (outerElement.equals("a:r")) {
            par.textRunNode.addChild(par.rPrNode);
            if (par.currentRenderState().runProps != null)
                par.currentRenderState().runProps.setRPr(PptxParser.toXmlElement(par.rPrNode));     // apply them now so later changes do not alter them before they get added to the document
            // Only the value "1" sets bold or italic; "0" or other values leave the copied
            // setting.
            if (par.rPrNode.hasAttribute("b") && par.rPrNode.getAttribute("b").getValue().equals("1"))
                par.currentRenderState().runProps.getBold().setValue(true);
            if (par.rPrNode.hasAttribute("i") && par.rPrNode.getAttribute("i").getValue().equals("1"))
                par.currentRenderState().runProps.getItalic().setValue(true);
            if (par.rPrNode.hasAttribute("strike")) {
                String sStrike = par.rPrNode.getAttribute("strike").getValue();
                int strike = 0;
                // sngStrike maps to 1, dblStrike to 2, and any other value, such as noStrike, to
                // 0.
                if (sStrike.equals("sngStrike"))
                    strike = 1;
                else if (sStrike.equals("dblStrike"))
                    strike = 2;
                par.currentRenderState().runProps.getStrikeThrough().setValue(strike);
            }
            if (par.rPrNode.hasAttribute("sz")) {
                // A non-numeric sz throws NumberFormatException. Without sz the default font size
                // is used.
                int sz = Integer.parseInt(par.rPrNode.getAttribute("sz").getValue());
                par.currentRenderState().applySpacing(sz);
            } else {
                int sz = par.masterLookup.getDefaultFontSize();
                par.currentRenderState().applySpacing(sz);
            }
        } else if (outerElement.equals("a:br")) {
            // <a:rPr lang="en-US" dirty="0"/>
            // <a:br/>
            par.brNode.addChild(par.rPrNode);
        } else if (outerElement.equals("a:fld")) {
            par.textRunNode.addChild(par.rPrNode);             // this has to have a a:t child.
        }

        String err = att.getAttribute("err");
        if (err != null && err.equals("1"))
            // error in field
            par.tableIndex = -1;

        // Switched for every parent, including when the node was not attached.
        par.setHandlers(PptxParser.rPrHandlers);         // convenience handlers to set run font props
    }
}
