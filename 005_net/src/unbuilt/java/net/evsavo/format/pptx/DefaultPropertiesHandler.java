/*
 * Files the element from xmlStack.getLast() into placeholderElement, paragraphProps or
 * defaultParaProps, chosen by the tag of the element from getCurrent().
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Handler for default properties
 */
class DefaultPropertiesHandler extends OfficeMLHandler
{
	@Override
	public void onStartTag(PptxImporter importer, String localName, OfficeMLAttributes attributes)
	{
		XmlElement current = importer.xmlStack.getLast();
		XmlElement parent = importer.xmlStack.getCurrent();
		String tag = parent.getTagName();
		// The placeholder test comes first, so a parent that passes isPlaceholderChildTag wins
		// over a:pPr; an unlisted tag adds nothing.
		if (importer.isPlaceholderChildTag(tag))
			importer.placeholderElement.addChild(current);
		else if (tag.equals("a:pPr"))
			importer.paragraphProps.addChild(current);
		else if (tag.equals("a:defPPr"))
			importer.defaultParaProps.addChild(current);
	}
}
