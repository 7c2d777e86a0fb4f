package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * otherStyle - should be just after titleStyle and bodyStyle
 */
class OtherStyleHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser par, String qName, AttributeMap att) {
        //  <p:sldLayout>
        //      <p:cSld>
        //          <p:bg>
        //          <p:spTree>
        //      <p:sldLayoutIdLst> (under sldMaster)
        //      <p:transition>
        //      <p:timing>
        //      <p:txStyles>
        //          <p:titleStyle>
        //          <p:bodyStyle>
        //          <p:otherStyle>
        //              a:defPPr...
        XmlElement2 ndOtherStyle = par.elementStack.getLast();
        // lstNode points here only while otherStyle is open; endElement clears it.
        par.lstNode = ndOtherStyle;
        // Appended in reading order, so it follows titleStyle and bodyStyle only if the source has
        // them first.
        par.masterRef.getTxStyles().addChild(ndOtherStyle);
        par.setHandlers(PptxParser.otherStyleHandlers);                 // we have <a:defPPr> - add to it
    }

    @Override
    void endElement(PptxParser par, String qName) {
        par.lstNode = null;
    }
}
