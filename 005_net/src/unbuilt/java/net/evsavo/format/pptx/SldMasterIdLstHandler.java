/*
 * Records the opened element as the current slide master ID list and switches to SLD_MASTER_ID_LST
 * state. Only when its parent is p:presentation is the list also set on the presentation. Lists
 * found under any other parent are tracked but not registered there.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * <p/>
 * <p> Pick up any p:sldMasterIdLst element; remember it for later.
 */
class SldMasterIdLstHandler extends OfficeMLHandler {

    @Override
    public void onStartTag(PptxImporter i, String elementName,
        OfficeMLAttributes attributes) {

        final XmlElement child = (XmlElement)i.xmlStack.getLast();
        final XmlElement parent = i.xmlStack.getParent();
        if (parent.getTagName().equals("p:presentation")) {
            i.presentation.setSldMasterIdLst(child);
        }

        i.sldMasterIdLstElement = child;
        i.setState(i.SLD_MASTER_ID_LST);
    }

}
