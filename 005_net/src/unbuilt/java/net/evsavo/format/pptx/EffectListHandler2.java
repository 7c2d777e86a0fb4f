/*
 * Records the element just opened as p.currentEffectList and enters the EFFECT_LIST state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class EffectListHandler2 extends OfficeMLHandler
{

	/**
	 * Begin effect list handling
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		XmlElement node = (XmlElement) p.xmlStack.getLast();
		String parent = p.xmlStack.peek().getTagName();
		// The element is appended to p.effectListTarget only when peek() yields a:effectLst; for
		// any other tag it is tracked but not attached.
		if (parent.equals("a:effectLst"))
		{
			p.effectListTarget.addChild(node);
		}
		p.currentEffectList = node;
		p.setState(PptxImporter.EFFECT_LIST);
		return;
   }
}
