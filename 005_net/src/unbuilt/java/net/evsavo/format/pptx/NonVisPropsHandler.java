package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

/**
 * Sets NON_VIS_PROPS state and adds the current XML element to groupShape's non-visual properties
 * when neither inGroup nor inGraphicFrame is set, otherwise to currentShape's.
 */
class NonVisPropsHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter importer, String qName, OfficeMLReader.OfficeMLAttributes attributes) {
        importer.setState(PptxImporter.NON_VIS_PROPS);
        XmlElement element = importer.xmlStack.getLast();
        if (!importer.inGroup && !importer.inGraphicFrame)
            importer.groupShape.getNonVisPr().addChild(element);
        else
            importer.currentShape.getNonVisPr().addChild(element);
    }
}
