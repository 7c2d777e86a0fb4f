/*
 * Like RunSizeHandler it stores the element just opened as lnElem and attaches it by parent tag.
 * For a:r, though, it reads bold, italic and strike only for non-placeholder ShapeNonTable shapes
 * on normal slides. It sets the font size only on the current bullet sublist, never on the
 * position.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class RunStartHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser pptx, String name, OfficeMLAttributes atts) {
        pptx.lnElem = pptx.elementStack.getLast();
        XmlElement pel = pptx.elementStack.getParent();
        String parent = pel.getTagName();
        if (parent.equals("a:r")) {
            pptx.fillElem.addChild(pptx.lnElem);

            // setRPr runs for every a:r parent, before the slide and shape test below.
            if (pptx.currentPos().charElement != null)
                pptx.currentPos().charElement.setRPr(pptx.lnElem);

            // Placeholders, other shape kinds and slides other than SlideNormal skip the bold,
            // italic, strike and bullet-size handling.
            if (pptx.currentSlide instanceof SlideNormal && (pptx.currentShape instanceof ShapeNonTable) &&
                    !pptx.currentShape.isPlaceholder()) {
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
                    int val = 0;
                    if (strVal.equals("sngStrike"))
                        val = 1;
                    else if (strVal.equals("dblStrike"))
                        val = 2;
                    // Values other than sngStrike and dblStrike store 0, replacing any earlier
                    // strike setting.
                    pptx.currentPos().charElement.getStrikeThrough().setValue(val);
                }
                if (pptx.hasBullets() && pptx.currentSublist() != null) {
                    String szVal = atts.getAttribute("sz");
                    if (szVal != null) {
                        // sz is read from the raw attributes and integer-divided by 100, e.g. both
                        // 1800 and 1850 give 18.
                        int size = Integer.parseInt(szVal) / 100;
                        pptx.currentSublist().getChar().getFontSize().setValue(size);
                    }
                }
            }
        } else if (parent.equals("a:br")) {
            // Under a:br the element is appended to tblPrElem, and under a:fld to fillElem.
            pptx.tblPrElem.addChild(pptx.lnElem);
        } else if (parent.equals("a:fld")) {
            pptx.fillElem.addChild(pptx.lnElem);
        }

        String errVal = atts.getAttribute("err");
        // err="1" resets tableRowIndex to -1 regardless of parent, and the state always ends as
        // STATE_RUN_FILL.
        if (errVal != null && errVal.equals("1"))
            pptx.tableRowIndex = -1;

        pptx.setState(PptxParser.STATE_RUN_FILL);
    }
}
