/*
 * Handles an element whose parent may be a:r, a:br or a:fld. It stores the element as lnElem and
 * attaches it under a node picked by the parent tag, and for a:r parents it copies bold, italic,
 * strike and font size into the current character and position. It ends by checking the err
 * attribute and switching to STATE_RUN_FILL.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class RunSizeHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, OfficeMLAttributes atts) {
        pptx.lnElem = pptx.elementStack.getLast();
        XmlElement pel = pptx.elementStack.getParent();
        String parent = pel.getTagName();
        if (parent.equals("a:r")) {
            pptx.fillElem.addChild(pptx.lnElem);

            // Each formatting step checks charElement for null on its own, so a missing character
            // skips formatting but not the size below.
            if (pptx.currentPos().charElement != null)
                pptx.currentPos().charElement.setRPr(pptx.lnElem);

            // Only the value "1" sets bold or italic; any other value leaves the existing flag
            // unchanged.
            if (pptx.currentPos().charElement != null && pptx.lnElem.containsAttribute("b")) {
                String strVal = pptx.lnElem.getAttribute("b").getValue();
                if (strVal.equals("1"))
                    pptx.currentPos().charElement.getBold().setValue(true);
            }
            if (pptx.currentPos().charElement != null && pptx.lnElem.containsAttribute("i")) {
                String strVal = pptx.lnElem.getAttribute("i").getValue();
                if (strVal.equals("1"))
                    pptx.currentPos().charElement.getItalic().setValue(true);
            }
            if (pptx.currentPos().charElement != null && pptx.lnElem.containsAttribute("strike")) {
                String strVal = pptx.lnElem.getAttribute("strike").getValue();
                // strike maps sngStrike to 1, dblStrike to 2 and any other value to 0, which
                // overwrites a strike set earlier.
                int val = 0;
                if (strVal.equals("sngStrike"))
                    val = 1;
                else if (strVal.equals("dblStrike"))
                    val = 2;
                pptx.currentPos().charElement.getStrikeThrough().setValue(val);
            }
            if (pptx.lnElem.containsAttribute("sz")) {
                String strVal = pptx.lnElem.getAttribute("sz").getValue();
                // sz is passed unscaled to setFontSize, and a non-numeric value throws
                // NumberFormatException; without sz the presentation default is used.
                int size = Integer.parseInt(strVal);
                pptx.currentPos().setFontSize(size);
            } else {
                int size = pptx.presentation.get_defaultTextStyle_lvl1pPr_defaultFontSize();
                pptx.currentPos().setFontSize(size);
            }
        } else if (parent.equals("a:br")) {
            // Under a:br the element goes to tblPrElem, and under a:fld to fillElem, with no
            // character formatting read.
            pptx.tblPrElem.addChild(pptx.lnElem);
        } else if (parent.equals("a:fld")) {
            pptx.fillElem.addChild(pptx.lnElem);
        }

        String errVal = atts.getAttribute("err");
        // err="1" sets tableRowIndex to -1 whatever the parent was.
        if (errVal != null && errVal.equals("1"))
            pptx.tableRowIndex = -1;

        pptx.setState(PptxParser.STATE_RUN_FILL);
    }
}
