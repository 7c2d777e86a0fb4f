package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.Element2;

/**
 * Handler for a line style of shapes.
 */
class LineStyleHandler extends ElementHandler {

	/**
	 * Unlike LineBorderHandler, this builds no Border; it only tracks lineElement and the state.
	 */
	@Override
	public void startElement(PptxOutputBuilder2 output2, String ns, net.evsavo.format.OpenXmlFormat.XmlAttributeMap attr) {
		// add the child element to the convert state
		Element2 child = output2.elementStack.getLast();
		String parentName = output2.elementStack.getParent().getName();

		// Attached only under a:lnStyleLst or a:defRPr; under any other parent it is only cached.
		if (parentName.equals("a:lnStyleLst")) {
			output2.styleContainerElement.addChild(child);
		}
		else if (parentName.equals("a:defRPr")) {
			output2.defaultRunPropsElement.addChild(child);
		}

		// begin reading line style properties
		output2.setState(PptxOutputBuilder2.STATE_LINE);

		// cache the current line
		output2.lineElement = child;
	}

	@Override
	void endElement(PptxOutputBuilder2 output2, String ns) throws TinyException, WordMLException {
		// set the current line to null
		output2.lineElement = null;
	}

}
