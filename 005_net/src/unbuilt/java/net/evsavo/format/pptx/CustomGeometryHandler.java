/*
 * Adds the newest stacked element to pathList when its parent is a:custGeom. It then stores the
 * element in the importer's connections field and enters the CUSTOM_GEOM state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class CustomGeometryHandler extends OfficeMLHandler {

	@Override
	public void onStartTag(PptxImporter reader, String namespace, OfficeMLAttributes attributes) {
    	XmlElement child = (XmlElement) reader.xmlStack.getLast();
    	if (reader.xmlStack.getParent().getTagName().equals("a:custGeom")) {
    		reader.pathList.addChild(child);
    	}
    	// Replacing connections changes which element ConnectionListHandler adds later a:cxnLst
    	// children to.
    	reader.connections = child;
    	reader.pushState(PptxImporter.CUSTOM_GEOM);
	}
}
