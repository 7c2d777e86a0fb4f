/*
 * Files a run-properties element under the collection matching its parent tag (a:defRPr, a:rPr,
 * p:spPr, a:endParaRPr, p:bgPr or a:effectStyle), then enters STATE_RUN_PROPERTIES.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class RunPropertiesHandler extends OfficeMLHandler
{
	@Override
	public void onStartTag(PptxImporter importer, String localName, OfficeMLAttributes attributes)
	{
		XmlElement current = importer.xmlStack.getLast();
		XmlElement parent = importer.xmlStack.getCurrent();
		String tag = parent.getTagName();
		// The p:spPr branch needs currentShape to be set; an unlisted parent tag adds nothing.
		if (tag.equals("a:defRPr"))
			importer.defaultRunProps.addChild(current);
		else if (tag.equals("a:rPr"))
			importer.runProperties.addChild(current);
		else if (tag.equals("p:spPr"))
			importer.currentShape.getVisPr().addChild(current);
		else if (tag.equals("a:endParaRPr"))
			importer.endParaRunProps.addChild(current);
		else if (tag.equals("p:bgPr"))
			importer.bgProps.addChild(current);
		else if (tag.equals("a:effectStyle"))
			importer.effectStyleList.addChild(current);
		// This runs for every parent tag, matched or not.
		importer.currentRunProps = current;
		importer.setState(PptxImporter.STATE_RUN_PROPERTIES);
	}
}
