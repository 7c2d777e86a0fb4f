/*
 * Files a paragraph-properties element by its parent: list properties when isPropsTag accepts it,
 * paragraph properties under a:pPr, and default paragraph properties under a:defPPr.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class ParaPropsHandler extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes attributes)
    {
        XmlElement elem = importer.xmlStack.getLast();
        String parent = importer.xmlStack.getPrevious().getTagName();
        if (importer.isPropsTag(parent))
        {
            importer.listProps.addChild(elem);
        }
        else if (parent.equals("a:pPr"))
        {
            importer.paraProps.addChild(elem);
        }
        else if (parent.equals("a:defPPr"))
        {
            importer.defParaProps.addChild(elem);
        }

        // Whatever the parent, the element becomes current so that nested property handlers can
        // find it.
        importer.currentParaProps = elem;
        importer.enterState(PptxImporter.PARA_PROPS_STATE);
    }
}
