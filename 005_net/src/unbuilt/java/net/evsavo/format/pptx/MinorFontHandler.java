/*
 * Opens the minor font group by entering the MINOR_FONT state, adding the element to the theme's
 * font scheme, and setting currentFontTag to a:minorFont. FontSchemeHandler reads that tag until
 * this handler's end tag resets it to null.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class MinorFontHandler extends OfficeMLHandler {

	@Override
	public void onStartTag(PptxImporter reader, String namespace, OfficeMLAttributes attributes) {
		reader.pushState(PptxImporter.MINOR_FONT);
		XmlElement child = (XmlElement) reader.xmlStack.getLast();
		reader.currentTheme.getFontScheme().addChild(child);
		reader.currentFontTag = "a:minorFont";
		
	}

	@Override
	void onEndTag(PptxImporter reader, String namespace) {
		reader.currentFontTag = null;
	}
}
