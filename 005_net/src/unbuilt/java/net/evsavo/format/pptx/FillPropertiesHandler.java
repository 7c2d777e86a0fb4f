/*
 * Routes a fill-related element to the collection that matches the tag of the element from
 * getCurrent(). The targets are fills, table cell properties, border lines, line styles, run
 * properties, fill style lists, shape visual properties and background properties.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class FillPropertiesHandler extends OfficeMLHandler
{
	@Override
	public void onStartTag(PptxImporter importer, String localName, OfficeMLAttributes attributes)
	{
		XmlElement current = importer.xmlStack.getLast();
		XmlElement parent = importer.xmlStack.getCurrent();
		String tag = parent.getTagName();
		// The six border-line tags a:lnB, a:lnT, a:lnR, a:lnL, a:lnBlToTr and a:lnTlToBr all go to
		// borderElements. Both fill style list tags go to fillStyles. The p:spPr branch needs
		// currentShape to be set. An unlisted parent adds nothing.
		if (tag.equals("a:fill"))
			importer.fills.addChild(current);
		else if (tag.equals("a:tcPr"))
			importer.getTextState().cellFormat.getTcPr().addChild(current);
		else if (tag.equals("a:lnB"))
			importer.borderElements.addChild(current);
		else if (tag.equals("a:lnT"))
			importer.borderElements.addChild(current);
		else if (tag.equals("a:lnR"))
			importer.borderElements.addChild(current);
		else if (tag.equals("a:lnL"))
			importer.borderElements.addChild(current);
		else if (tag.equals("a:lnBlToTr"))
			importer.borderElements.addChild(current);
		else if (tag.equals("a:lnTlToBr"))
			importer.borderElements.addChild(current);
		else if (tag.equals("a:ln"))
			importer.lineStyles.addChild(current);
		else if (tag.equals("a:defRPr"))
			importer.defaultRunProps.addChild(current);
		else if (tag.equals("a:rPr"))
			importer.runProperties.addChild(current);
		else if (tag.equals("a:fillStyleLst"))
			importer.fillStyles.addChild(current);
		else if (tag.equals("a:bgFillStyleLst"))
			importer.fillStyles.addChild(current);
		else if (tag.equals("p:spPr"))
			importer.currentShape.getVisPr().addChild(current);
		else if (tag.equals("a:endParaRPr"))
			importer.endParaRunProps.addChild(current);
		else if (tag.equals("p:bgPr"))
			importer.bgProps.addChild(current);
		// This flag is cleared on every call, whether or not a branch matched.
		importer.hasPendingFill = false;
	}
}
