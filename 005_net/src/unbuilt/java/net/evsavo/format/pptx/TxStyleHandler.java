/*
 * Files a text style element under the current slide's txStyles, which requires an
 * ElementSlideMaster, and also under groupElement. It keeps the element as currentTxStyle until
 * the end tag clears it, and enters the TXSTYLE state.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.ppt.ElementSlideMaster;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class TxStyleHandler extends OfficeMLHandler {

	@Override
	public void onStartTag(PptxImporter reader, String namespace, OfficeMLAttributes attributes) {
    	XmlElement child = (XmlElement) reader.xmlStack.getLast();
    	((ElementSlideMaster)reader.currentSlide).getTxStyles().addChild(child);
    	reader.currentTxStyle = child;
    	reader.groupElement.addChild(child);
    	reader.pushState(PptxImporter.TXSTYLE);
	}
	
	@Override
	void onEndTag(PptxImporter reader, String namespace) {
		reader.currentTxStyle = null;
	}
}
