/*
 * A start tag only pushes the END state onto the importer; no element or attribute is kept.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;

class EndHandler extends OfficeMLHandler {

	@Override
	public void onStartTag(PptxImporter reader, String namespace, OfficeMLAttributes attributes) {
      reader.pushState(PptxImporter.END);
	}

}
