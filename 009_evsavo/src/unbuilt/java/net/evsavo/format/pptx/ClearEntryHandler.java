package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

/**
 * Adds an empty fill entry to the theme.
 *
 */
class ClearEntryHandler extends ElementHandler {

	@Override
	public void startElement(PptxOutputBuilder2 builder, String data, XmlAttributeMap attributeMap) {
		// A null entry keeps later entries at their positions; code reading the entries checks for
		// null.
		builder.themeElement.addEntry((FillInfo)null);
	}

}
