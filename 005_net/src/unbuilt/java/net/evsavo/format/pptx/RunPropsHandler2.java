/*
 * Files a properties element by its parent: shape visual properties under p:spPr, the current run
 * properties under a:rPr, and end-of-paragraph run properties under a:endParaRPr. In every case it
 * then enters SHAPE_PROPS_STATE and records the element as currentVisRunProps.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class RunPropsHandler2 extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes attributes)
    {
        XmlElement elem = importer.xmlStack.getLast();
        String parent = importer.xmlStack.getPrevious().getTagName();
        // currentRunProps is set by the text-run handler when its element opens, so the a:rPr
        // branch depends on that handler having run first.
        if (parent.equals("p:spPr"))
            importer.currentShape.getVisPr().addChild(elem);
        else if (parent.equals("a:rPr"))
            importer.currentRunProps.addChild(elem);
        else if (parent.equals("a:endParaRPr"))
            importer.endParaRunProps.addChild(elem);
        importer.enterState(PptxImporter.SHAPE_PROPS_STATE);
        importer.currentVisRunProps = elem;
    }
}
