/*
 * On start inside a text box, sets the section's layout file and applies layout, style defaults,
 * layout text and the placeholder index. It then enters TEXT_RUN, adds the stacked element as
 * runNode under paragraphNode, and builds a separate a:t element carrying the tag's attributes. On
 * end, it clears skipLayout, enters TEXT_RUN_END, and attaches runText under runNode.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementChar;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class TextRunTextHandler extends OfficeMLHandler {

	@Override
	public void onStartTag(PptxImporter reader, String namespace, OfficeMLAttributes attributes) {
		if (reader.inTextbox) {
            String ln = reader.getLayoutFilename();
            reader.currentSection.getLayoutFilename().setValue(ln);
            reader.prepareLayout();
            // The placeholder index is computed once, then set before the style and text steps and
            // applied after them.
            int phIndex = reader.computePlaceholderIndex();
            reader.setPlaceholderIndex(phIndex);
            reader.copyStyleDefaults();
            reader.applyLayoutStyle();
            reader.applyLayoutText();
            reader.applyPlaceholderIndex(phIndex);
            // A new char element is created only when skipLayout is false; charPending is cleared
            // in both cases.
            if (!reader.skipLayout)
            	reader.currentFrame().charElement = new ElementChar(reader.currentFrame().parentPara);
            reader.currentFrame().charPending = false;
        }

		reader.pushState(PptxImporter.TEXT_RUN);
		reader.runNode = (XmlElement) reader.xmlStack.getLast();
		reader.paragraphNode.addChild(reader.runNode);
		reader.runText = new XmlElement("a:t");
		PptxImporter.copyAttributes(attributes, reader.runText);
	}

	@Override
	void onEndTag(PptxImporter reader, String namespace) {
		reader.skipLayout = false;
		reader.pushState(PptxImporter.TEXT_RUN_END);
		reader.runNode.addChild(reader.runText);
	}

}
