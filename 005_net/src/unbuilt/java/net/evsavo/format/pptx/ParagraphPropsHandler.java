/*
 * Sorts a property element by its parent tag: parents accepted by isRunPropTag send it to
 * runProps, a:pPr to paraProps, and a:defRPr to defRunProps. Under any other parent it is stored
 * nowhere.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class ParagraphPropsHandler extends OfficeMLHandler {

	@Override
	public void onStartTag(PptxImporter reader, String namespace, OfficeMLAttributes attributes) {
    	XmlElement child = (XmlElement) reader.xmlStack.getLast();
    	String parentTag = reader.xmlStack.getParent().getTagName();
    	// isRunPropTag is tested first, so any parent it accepts wins over the exact-name checks
    	// below it.
    	if (reader.isRunPropTag(parentTag)) {
        	reader.runProps.addChild(child);
        } else if (parentTag.equals("a:pPr")) {
        	reader.paraProps.addChild(child);
        } else if (parentTag.equals("a:defRPr")) {
        	reader.defRunProps.addChild(child);
        }
	}
}
