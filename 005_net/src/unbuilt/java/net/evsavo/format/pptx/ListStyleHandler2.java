/*
 * Attaches the element by its parent in the same way as the default-run-props handler, testing
 * list props, a:pPr and a:defRPr in that order. It then makes the element currentDefaultProps and
 * enters DEFAULT_PROPS_STATE, even when no parent matched.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class ListStyleHandler2 extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes attributes)
    {
        XmlElement elem = importer.xmlStack.getLast();
        String parent = importer.xmlStack.getPrevious().getTagName();

        if (importer.isPropsTag(parent))
            importer.listProps.addChild(elem);
        else if (parent.equals("a:pPr"))
            importer.paraProps.addChild(elem);
        else if (parent.equals("a:defRPr"))
            importer.defRunProps.addChild(elem);

        importer.currentDefaultProps = elem;
        importer.enterState(PptxImporter.DEFAULT_PROPS_STATE);
    }
}
