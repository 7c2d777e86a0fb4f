package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Preset text warp. Under a:bodyPr or a:effectStyle.
 */
class PresetTextWarpHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser par, String qName, AttributeMap att) {
        //  <a:prstTxWarp prst="textCircle">
        //      <a:avLst>
        //          <a:gd name="adj" fmla="val 22483354"/>
        //      </a:avLst>
        //  </a:prstTxWarp>
        XmlElement2 ndPrstTxWarp = par.elementStack.getLast();
        // a:effectStyle adds to effectStyleNode and a:bodyPr to bodyPrNode. prstTxWarpNode is set for
        // every parent before handlers switch to prstTxWarpHandlers.
        String outerElement = par.elementStack.getParent().getTagName();
        if (outerElement.equals("a:effectStyle"))
            par.effectStyleNode.addChild(ndPrstTxWarp);
        else if (outerElement.equals("a:bodyPr"))
            par.bodyPrNode.addChild(ndPrstTxWarp);
        par.prstTxWarpNode = ndPrstTxWarp;
        par.setHandlers(PptxParser.prstTxWarpHandlers);
    }
}
