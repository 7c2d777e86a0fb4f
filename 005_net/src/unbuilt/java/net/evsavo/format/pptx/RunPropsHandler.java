/*
 * Sorts a run property element by its parent, as ParagraphPropsHandler does: parents accepted by
 * isRunPropTag send it to runProps, a:pPr to paraProps, and a:defRPr to defRunProps. Whatever the
 * parent, the element then becomes currentRunProps and the RUN_PROPS state is entered.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class RunPropsHandler extends OfficeMLHandler {

	@Override
	public void onStartTag(PptxImporter reader, String namespace, OfficeMLAttributes attributes) {
    	XmlElement child = (XmlElement) reader.xmlStack.getLast();
    	String parentTag = reader.xmlStack.getParent().getTagName();
    	if (reader.isRunPropTag(parentTag)) {
        	reader.runProps.addChild(child);
        } else if (parentTag.equals("a:pPr")) {
        	reader.paraProps.addChild(child);
        } else if (parentTag.equals("a:defRPr")) {
        	reader.defRunProps.addChild(child);
        } else if (reader.isRunPropTag(parentTag)) {
            reader.runProps.addChild(child);
        }
    	reader.currentRunProps = child;
    	reader.pushState(PptxImporter.RUN_PROPS);
	}
	
}
