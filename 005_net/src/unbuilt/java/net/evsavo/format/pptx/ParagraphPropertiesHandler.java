/*
 * Files the element from xmlStack.getLast() into placeholderElement, paragraphProps or
 * defaultRunProps, chosen by the tag of the element from getCurrent().
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Handler for paragraph properties
 */
class ParagraphPropertiesHandler extends OfficeMLHandler
{
	@Override
	public void onStartTag(PptxImporter importer, String localName, OfficeMLAttributes attributes)
	{
		XmlElement current = importer.xmlStack.getLast();
		XmlElement parent = importer.xmlStack.getCurrent();
		String tag = parent.getTagName();
		// The placeholder test runs first and takes precedence over a:pPr and a:defRPr; any other
		// parent tag adds nothing.
		if (importer.isPlaceholderChildTag(tag))
			importer.placeholderElement.addChild(current);
		else if (tag.equals("a:pPr"))
			importer.paragraphProps.addChild(current);
		else if (tag.equals("a:defRPr"))
			importer.defaultRunProps.addChild(current);
	}
}
