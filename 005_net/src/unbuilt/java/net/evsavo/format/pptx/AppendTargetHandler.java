package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class AppendTargetHandler extends OfficeMLHandler
{

	/**
	 * Appends the current element to the append target.
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		// Adds the newest element on xmlStack to appendTarget; the state is left unchanged, so the
		// surrounding state stays active.
		p.appendTarget.addChild((XmlElement)p.xmlStack.getLast());
		return;
	}
}
