/*
 * Collects master ID elements: an element whose parent on the XML stack is p:sldMasterIdLst is
 * appended to masterIdList, and any other element routed here is ignored.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class MasterIdListHandler extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes attributes)
    {
        XmlElement elem = importer.xmlStack.getLast();
        String parent = importer.xmlStack.getPrevious().getTagName();

        if (parent.equals("p:sldMasterIdLst"))
            importer.masterIdList.addChild(elem);
    }
}
