/*
 * Owns a single GraphicData2, created with the object, and writes it inside an a:graphic element.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.Element2;

public class Graphic extends PptxNode {
    private GraphicData2 graphicData = new GraphicData2();

    public GraphicData2 getGraphicData() {
        return graphicData;
    }

    public Element2 toElement() {
        Element2 e = new Element2("a:graphic");
        e.addChild(graphicData.toElement());
        return e;
    }
}
