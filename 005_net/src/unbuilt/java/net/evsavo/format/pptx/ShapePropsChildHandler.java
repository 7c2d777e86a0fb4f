package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

/**
 * Places each element read in a shape-properties context into a container chosen by the tag name
 * from xmlStack.peek(), keeps it in lastShapeProps with SHAPE_PROPS_CHILD state, and clears
 * lastShapeProps when it ends.
 */
class ShapePropsChildHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter importer, String qName, OfficeMLReader.OfficeMLAttributes attributes) {
        XmlElement element = importer.xmlStack.getLast();
        String cameFrom = importer.xmlStack.peek().getTagName();
        // Six line tags share lineContainer while a:ln uses lnContainer, both fill style lists
        // share fillStyleContainer, and p:spPr children go into currentShape's visual properties.
        // An unlisted parent such as a:effectLst attaches nothing.
        if (cameFrom.equals("p:bgPr"))
            importer.bgPrContainer.addChild(element);
        else if (cameFrom.equals("a:lnB"))
            importer.lineContainer.addChild(element);
        else if (cameFrom.equals("a:lnT"))
            importer.lineContainer.addChild(element);
        else if (cameFrom.equals("a:lnR"))
            importer.lineContainer.addChild(element);
        else if (cameFrom.equals("a:lnL"))
            importer.lineContainer.addChild(element);
        else if (cameFrom.equals("a:lnBlToTr"))
            importer.lineContainer.addChild(element);
        else if (cameFrom.equals("a:lnTlToBr"))
            importer.lineContainer.addChild(element);
        else if (cameFrom.equals("a:fillStyleLst"))
            importer.fillStyleContainer.addChild(element);
        else if (cameFrom.equals("a:bgFillStyleLst"))
            importer.fillStyleContainer.addChild(element);
        else if (cameFrom.equals("p:spPr"))
            importer.currentShape.getVisPr().addChild(element);
        else if (cameFrom.equals("a:ln"))
            importer.lnContainer.addChild(element);
        else if (cameFrom.equals("a:fillOverlay"))
            importer.fillOverlayContainer.addChild(element);

        // Set even when no branch matched above.
        importer.lastShapeProps = element;
        importer.setState(PptxImporter.SHAPE_PROPS_CHILD);
    }

    @Override
    void onEndTag(PptxImporter importer, String qName) {
        importer.lastShapeProps = null;
    }
}
