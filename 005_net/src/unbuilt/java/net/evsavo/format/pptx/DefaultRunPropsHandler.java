/*
 * Attaches the element just opened to one of three XML collections chosen by its parent: list
 * properties when isPropsTag accepts the parent, paragraph properties under a:pPr, and default run
 * properties under a:defRPr. It sets no state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class DefaultRunPropsHandler extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes attributes)
    {
        XmlElement elem = importer.xmlStack.getLast();
        String parent = importer.xmlStack.getPrevious().getTagName();

        // isPropsTag is tested first, so if it also accepts a:pPr or a:defRPr, the list-properties
        // branch wins.
        if (importer.isPropsTag(parent))
            importer.listProps.addChild(elem);
        else if (parent.equals("a:pPr"))
            importer.paraProps.addChild(elem);
        else if (parent.equals("a:defRPr"))
            importer.defRunProps.addChild(elem);
    }
}
