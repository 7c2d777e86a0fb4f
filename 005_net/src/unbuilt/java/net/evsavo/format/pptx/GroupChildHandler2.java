package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil;

class GroupChildHandler2 extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter importer, String qName, OfficeXmlUtil.OfficeMLAttributes attributes) {

        importer.bodyChildElem = importer.xmlStack.getLast();
        // txBodyElem must already be set, as TxBodyHandler does.
        importer.txBodyElem.addChild(importer.bodyChildElem);
        importer.setState(PptxImporter.GROUP_CHILD);
    }
}
