package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * <p/>
 * <p> If we are in a path list, keep track of the current fill.
 */
class FillPathHandler extends OfficeMLHandler {

    @Override
    public void onStartTag(PptxImporter i, String elementName,
        OfficeMLAttributes attributes) {

        // The new fill path is attached to the path list or the gradient fill, depending on its
        // parent.
        final XmlElement child = (XmlElement)i.xmlStack.getLast();
        final XmlElement parent = i.xmlStack.getParent();
        final String parentTag = parent.getTagName();
        if (parentTag.equals("a:pathLst")) {
            i.pathList.addChild(child);
        } else if (parentTag.equals("a:gradFill")) {
            i.gradFill.addChild(child);
        }

        // It becomes the current fill path and sets the state even under any other parent, where
        // it is attached nowhere.
        i.currentFillPath = child;
        i.setState(i.FILL_PATH);
    }

}
