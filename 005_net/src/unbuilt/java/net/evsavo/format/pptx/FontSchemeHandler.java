/*
 * Passes the theme's font scheme, the current font tag and the newest stacked element to
 * addFontEntry. currentFontTag is the value MinorFontHandler sets and clears to null at its end
 * tag.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class FontSchemeHandler extends OfficeMLHandler {

	@Override
	public void onStartTag(PptxImporter reader, String namespace, OfficeMLAttributes attributes) {
    	XmlElement child = (XmlElement) reader.xmlStack.getLast();
    	PptxImporter.addFontEntry(reader.currentTheme.getFontScheme(), reader.currentFontTag, child);
	}
	
}
