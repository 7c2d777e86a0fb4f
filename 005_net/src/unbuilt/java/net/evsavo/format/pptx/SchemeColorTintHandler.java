/*
 * When the parent tag passes isColorTag, adds the newest element to colorList. If the element
 * carries a val attribute and a current color exists, the value becomes that color's theme tint.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class SchemeColorTintHandler extends OfficeMLHandler {

	@Override
	public void onStartTag(PptxImporter reader, String namespace, OfficeMLAttributes attributes) {
    	XmlElement child = (XmlElement) reader.xmlStack.getLast();
    	if (reader.isColorTag(reader.xmlStack.getParent().getTagName())) {
        	reader.colorList.addChild(child);
        	String scheme = attributes.getAttribute("val");
        	if (scheme != null && reader.currentColor != null) {
        		reader.currentColor.setPptxThemeTint(scheme);
        	}
        }
	}
}
