/*
 * Records the element just opened as p.currentEffectNode and enters the EFFECT_STYLE state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class EffectStyleHandler3 extends OfficeMLHandler
{

	/**
	 * Begin handling for effect stylehandling
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		XmlElement node = (XmlElement) p.xmlStack.getLast();
		String parent = p.xmlStack.peek().getTagName();
		// The tag from peek() picks the destination: a:effectStyle goes to p.effectStyles,
		// a:bodyPr to p.bodyPrTarget, and any other tag attaches nowhere.
		if (parent.equals("a:effectStyle"))
		{
			p.effectStyles.addChild(node);
		}
		else if (parent.equals("a:bodyPr"))
		{
			p.bodyPrTarget.addChild(node);
		}

		p.currentEffectNode = node;
		p.setState(PptxImporter.EFFECT_STYLE);
		return;
   }
}
