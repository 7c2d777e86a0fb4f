package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class PathEndHandler extends OfficeMLHandler
{

	/**
	 * Appends the element to the path target when its parent is a path.
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		XmlElement node = (XmlElement) p.xmlStack.getLast();
		// Attached only when the parent tag is a:path; unlike PathHandler3, this handler sets
		// neither currentPath nor the state.
		if (p.xmlStack.peek().getTagName().equals("a:path"))
		{
			p.pathTarget.addChild(node); // Add path stuff immediately
		}
		return;
   }
}
