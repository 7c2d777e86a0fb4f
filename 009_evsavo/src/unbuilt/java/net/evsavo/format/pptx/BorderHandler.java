/*
 * Abstract base for border elements. Start records the current element as currentBorderElement,
 * adds it to builder.borderElements and pushes STATE_BORDER, while end only clears pendingBorder.
 * Subclasses supply createBorder, which neither method here calls.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.Border;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * Collects border elements.
 *
 */
abstract class BorderHandler extends ElementHandler {

	@Override
	public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributeMap) {
		Element2 parent = builder.elementStack.getLast();
		builder.currentBorderElement = parent;
		builder.borderElements.addChild(builder.currentBorderElement);
		builder.pushState(PptxOutputBuilder2.STATE_BORDER);
	}

	protected abstract Border createBorder(PptxOutputBuilder2 builder);

	@Override
	public void endElement(PptxOutputBuilder2 builder, String name) throws TinyException {
		builder.pendingBorder = null;
	}

}
