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
        // a:effectStyle adds to pathLstNode and a:bodyPr to lstStyleNode2. rightNode is set for
        // every parent before handlers switch to avLstHandlers2.
        String outerElement = par.elementStack.getParent().getTagName();
        if (outerElement.equals("a:effectStyle"))
            par.pathLstNode.addChild(ndPrstTxWarp);
        else if (outerElement.equals("a:bodyPr"))
            par.lstStyleNode2.addChild(ndPrstTxWarp);
        par.rightNode = ndPrstTxWarp;
        par.setHandlers(PptxParser.avLstHandlers2);
    }
}
