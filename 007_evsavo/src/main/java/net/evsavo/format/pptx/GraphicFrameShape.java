/*
 * Represents a p:graphicFrame shape whose transform is set from outside through setXfrm. toElement
 * writes its children in a fixed order: non-visual properties, shape properties, the style
 * reference if one exists, the transform, and finally the a:graphic built from the graphic
 * container.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement2;

public class GraphicFrameShape extends ShapeBase {
    @Override
    protected String tagName() {
        return "p:graphicFrame";
    }

    private XmlElement2 xfrm;

    public void setXfrm(XmlElement2 ndXfrm) {
        this.xfrm = ndXfrm;
    }

    @Override
    public XmlElement2 getTransform() {
        return xfrm;
    }

    private XmlElement2 graphic;

    public void setGraphic(XmlElement2 ndGraphic) {
        this.graphic = ndGraphic;
    }

    public XmlElement2 getGraphic() {
        return graphic;
    }

    /**
     * The container is created with the frame and never reassigned, so getGraphicContainer never
     * returns null.
     */
    private GraphicContainer graphicContainer = new GraphicContainer();

    public GraphicContainer getGraphicContainer() {
        return graphicContainer;
    }

    @Override
    public XmlElement2 toElement() {
        XmlElement2 ndGraphicFrame = new XmlElement2("p:graphicFrame");
        ndGraphicFrame.addChild(getNvSpPr());
        ndGraphicFrame.addChild(getSpPr());

        if (hasStyleRef())
            ndGraphicFrame.addChild(getStyleRef());
        ndGraphicFrame.addChild(getTransform());
        ndGraphicFrame.addChild(graphicContainer.toElement());
        return ndGraphicFrame;
    }
}
