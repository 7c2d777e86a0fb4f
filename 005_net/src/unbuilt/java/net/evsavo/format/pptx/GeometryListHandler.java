/*
 * Sorts a geometry guide element by the tag of its parent on the XML stack. Under a:avLst it joins
 * avLst, and under a:gdLst it joins gdList. Under any other parent it is stored nowhere, because
 * both tag checks are exact string matches.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class GeometryListHandler extends OfficeMLHandler {

	@Override
	public void onStartTag(PptxImporter reader, String namespace, OfficeMLAttributes attributes) {
    	XmlElement child = (XmlElement) reader.xmlStack.getLast();
    	String parentTag = reader.xmlStack.getParent().getTagName();
    	if (parentTag.equals("a:avLst")) {
        	reader.avLst.addChild(child);
        } else if (parentTag.equals("a:gdLst")) {
        	reader.gdList.addChild(child);
        }
	}
}
