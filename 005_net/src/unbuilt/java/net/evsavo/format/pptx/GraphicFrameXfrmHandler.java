/*
 * On the start tag, the element just opened becomes the xfrm of the current shape. That shape must
 * be a GraphicFrame for the cast to succeed. On the end tag, the cx and cy extents of the first
 * a:ext descendant are converted with OfficeMLReader.convertUnits and written to
 * p.graphicFrameSize.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.ppt.GraphicFrame;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.XmlElement;

class GraphicFrameXfrmHandler extends OfficeMLHandler
{

	/**
	 * Begin frame xfrm handling.
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		XmlElement node = (XmlElement) p.xmlStack.getLast();
		((GraphicFrame)p.currentShape).setXfrm(node);
		p.setState(PptxImporter.GRAPHIC_FRAME_XFRM);
		return;
   }

	/**
	 * End xfrm handling.
	 */
	@Override
	void onEndTag(PptxImporter p, String tag) throws TinyException, WordMLException
	{
		// The xfrm is read back from the shape, so the size is only updated when the shape holds
		// one.
		XmlElement xfrm = p.currentShape.getXfrm();
		if (xfrm != null)
		{
			XmlElement ext = xfrm.getFirstDescendent("a:ext");
			// cx and cy must be integer strings, or Integer.parseInt throws NumberFormatException.
			int cx = Integer.parseInt(ext.getAttribute("cx").getValue());
			int cy = Integer.parseInt(ext.getAttribute("cy").getValue());
			// A zero size is raised to 1.
			p.graphicFrameSize.getWidth().setValue(Math.max(OfficeMLReader.convertUnits(cx), 1));
			// For example, if convertUnits returns 0, Math.max(0, 1) stores 1.
			p.graphicFrameSize.getHeight().setValue(Math.max(OfficeMLReader.convertUnits(cy), 1));
		}
	}
}
