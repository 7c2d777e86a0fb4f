/*
 * The start tag appends the element just opened to p.scopeParent, keeps it as p.currentScopeNode
 * and enters the SCOPE_NODE state. The end tag clears that node.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class ScopeParentHandler extends OfficeMLHandler
{

	/**
	 * Begin scope node handling
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		XmlElement node = (XmlElement) p.xmlStack.getLast();
		p.currentScopeNode = node;
		p.scopeParent.addChild(node);
		p.setState(PptxImporter.SCOPE_NODE);
		return;
	}

	/**
	 * End scope node handling
	 */
	@Override
	void onEndTag(PptxImporter p, String tag)
	{
		p.currentScopeNode = null;
	}
}
