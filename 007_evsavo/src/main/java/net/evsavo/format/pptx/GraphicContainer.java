/*
 * Wraps one GraphicDataContainer, created with the object, and serialises it as the only child of
 * a new a:graphic element.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement2;

public class GraphicContainer extends GraphicNode {
    private GraphicDataContainer graphicData;

    public GraphicContainer() {
        graphicData = new GraphicDataContainer();
    }

    public GraphicDataContainer getGraphicData() {
        return graphicData;
    }

    @Override
    public XmlElement2 toElement() {
        XmlElement2 ndGraphic = new XmlElement2("a:graphic");
        ndGraphic.addChild(graphicData.toElement());
        return ndGraphic;
    }
}
