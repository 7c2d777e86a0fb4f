/*
 * Records the element just opened as p.currentPath and enters the PATH state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class PathHandler3 extends OfficeMLHandler
{

	/**
	 * Begin path handling
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		XmlElement node = (XmlElement) p.xmlStack.getLast();
		String parent = p.xmlStack.peek().getTagName();
		// The element goes to p.pathTarget only when peek() yields a:path.
		if (parent.equals("a:path"))
		{
			p.pathTarget.addChild(node); // Add path stuff immediately
		}
		p.currentPath = node;
		p.setState(PptxImporter.PATH);
		return;
   }
}
