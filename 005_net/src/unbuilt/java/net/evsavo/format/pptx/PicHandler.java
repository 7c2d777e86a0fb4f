/*
 * Tracks a picture element. The start tag keeps it as p.currentPic, appends it to p.picParent and
 * passes its r:embed value to p.handleEmbed. The end tag clears p.currentPic.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.ppt.pptElementPic;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.XmlElement;

class PicHandler extends OfficeMLHandler
{

	/**
	 * Begin pic handling
	 *
	 **/
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		XmlElement pElement = (XmlElement) p.xmlStack.getLast();
		p.setState(PptxImporter.PIC);
		p.currentPic = pElement;
		p.picParent.addChild(p.currentPic);
		// handleEmbed gets true only when the current shape is a pptElementPic. In that case the
		// shape is also registered in the current shape tree, and the returned shape replaces
		// p.currentShape.
		if (p.currentShape instanceof pptElementPic)
		{
			p.handleEmbed(a.getValue("r:embed"), true);
			p.currentShape = p.currentShapeTree.addPic((pptElementPic)p.currentShape, p.currentShape.getDescr(),
				p.currentShape.getRid(), p. presentation);
		}
		else
			p.handleEmbed(a.getValue("r:embed"), false);
		return;
	}

	/**
	 * End the pic context.
	 */
	@Override
	void onEndTag(PptxImporter p, String tag) throws TinyException, WordMLException
	{
		p.currentPic = null;
	}
}
