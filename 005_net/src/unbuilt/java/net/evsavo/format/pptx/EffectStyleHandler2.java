/*
 * Sorts the element into effectStyleList or bodyPropList according to the tag of the element from
 * getCurrent(), then keeps it as currentEffectStyle and enters STATE_EFFECT_STYLE.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Handler for children of effect styles and body properties
 */
class EffectStyleHandler2 extends OfficeMLHandler
{
	@Override
	public void onStartTag(PptxImporter importer, String localName, OfficeMLAttributes attributes)
	{
		XmlElement current = importer.xmlStack.getLast();
		XmlElement parent = importer.xmlStack.getCurrent();
		String tag = parent.getTagName();
		if (tag.equals("a:effectStyle"))
			importer.effectStyleList.addChild(current);
		else if (tag.equals("a:bodyPr"))
			importer.bodyPropList.addChild(current);
		// These two steps run for every parent tag, even one that matched neither list.
		importer.currentEffectStyle = current;
		importer.setState(PptxImporter.STATE_EFFECT_STYLE);
	}
}
