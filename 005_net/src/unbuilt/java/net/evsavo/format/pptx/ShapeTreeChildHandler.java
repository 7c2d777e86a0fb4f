/*
 * Appends the element at the top of the XML stack to shapeTreeRoot on each start tag, with no
 * state pushed.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class ShapeTreeChildHandler extends OfficeMLHandler {

	@Override
	public void onStartTag(PptxImporter reader, String namespace, OfficeMLAttributes attributes) {
		reader.shapeTreeRoot.addChild((XmlElement) reader.xmlStack.getLast());		
	}
}
