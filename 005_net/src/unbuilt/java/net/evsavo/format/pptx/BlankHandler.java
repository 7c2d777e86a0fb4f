/*
 * Reacts to a start tag only by passing its attributes to the importer's storeAttributes.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;

class BlankHandler extends OfficeMLHandler {

	@Override
	public void onStartTag(PptxImporter reader, String namespace, OfficeMLAttributes attributes) {
		reader.storeAttributes(attributes);
	}

}
