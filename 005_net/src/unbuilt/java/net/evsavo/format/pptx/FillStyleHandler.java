/*
 * Files a fill element under the container its parent selects: background properties, the
 * fill-style list, or a shape's visual properties. Both a:fillStyleLst and a:bgFillStyleLst share
 * fillStyles. Under p:spPr or p:pic the element also becomes the current shape's blip fill
 * property. It then enters FILL_STATE and becomes currentFill.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class FillStyleHandler extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes attributes)
    {
        XmlElement elem = importer.xmlStack.getLast();

        String parent = importer.xmlStack.getPrevious().getTagName();
        // currentBgPr is set only while a background-properties element is open (see
        // ShapeGroupHandler), so this branch needs that element as its parent.
        if (parent.equals("p:bgPr"))
            importer.currentBgPr.addChild(elem);
        else if (parent.equals("a:fillStyleLst"))
            importer.fillStyles.addChild(elem);
        else if (parent.equals("a:bgFillStyleLst"))
            importer.fillStyles.addChild(elem);
        else if (parent.equals("p:spPr"))
        {
            importer.currentShape.getVisPr().addChild(elem);
            importer.currentShape.setBlipFillProp(elem);
        }

        // This is a separate if because p:pic matches none of the branches above. The picture's
        // fill is recorded on the shape but added to no container.
        if (parent.equals("p:pic"))
        {
            // Re-reads the top of the stack, which still holds the element taken at the start.
            elem = importer.xmlStack.getLast();
            importer.currentShape.setBlipFillProp(elem);
        }

        importer.enterState(PptxImporter.FILL_STATE);
        importer.currentFill = elem;
    }
}
