package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles the &lt;a:prstGeom&gt; element and adds it to the geometry of the current shape.
 * <br>Contains handler for avLst
 *
 */
class PresetGeometryHandler extends ElementHandler {

    /**
     * The SAX callback for the opening tag ("&lt;a:prstGeom&gt;").
     *
     * @param handler    the parser to which this handler belongs
     * @param name       the element's name
     * @param attributes  the element's attributes
     */
    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attributes) {
        XmlElement2 prstGeom = handler.elementStack.getLast();

        handler.currentShape.getSpPr().addChild(prstGeom);

        handler.setHandlers(PptxParser.prstGeomHandlers);
        // prstGeomNode points at this geometry so that its avLst children can attach to it.
        handler.prstGeomNode = prstGeom;
    }

    /**
     * Inside a picture, the geometry is also kept on the picture, once its avLst children are
     * read.
     */
    @Override
    void endElement(PptxParser handler, String name) {
        if (handler.elementStack.containsTag("p:pic"))
            handler.picture.setPrstGeom(PptxParser.toXmlElement(handler.prstGeomNode));
    }
}
