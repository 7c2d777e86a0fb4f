/*
 * Sorts the current XML element by the tag name from xmlStack.peek(): under a:camera it joins
 * cameraContainer, under a:lightRig it joins lightRigContainer, and under any other tag it stays
 * unattached.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

class SceneLightHandler extends OfficeMLHandler {
    // collects the children of a:camera and a:lightRig
    @Override
    public void onStartTag(PptxImporter importer, String qName, OfficeMLReader.OfficeMLAttributes attributes) {
        XmlElement element = importer.xmlStack.getLast();
        String cameFrom = importer.xmlStack.peek().getTagName();

        if (cameFrom.equals("a:camera"))
            importer.cameraContainer.addChild(element);
        else if (cameFrom.equals("a:lightRig"))
            importer.lightRigContainer.addChild(element);
    }
}
