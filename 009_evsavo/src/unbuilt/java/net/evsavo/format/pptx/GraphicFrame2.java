/*
 * Graphic frame shape holding a location element, non-visual frame properties and a Graphic
 * created in the constructor. toElement writes nvPr, spPr, the optional style, the location and
 * the graphic, in that order, under p:graphicFrame. nvGraphicFramePr is stored but is not written
 * there.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.Element2;

public class GraphicFrame2 extends Shape2 {
    private Element2 location;
    private Element2 nvGraphicFramePr;
    private Graphic graphic;

    public GraphicFrame2() {
        graphic = new Graphic();
    }

    protected String getElementName() {
        return StyleUtil.GRAPHIC_FRAME;
    }


    /**
     * The location is set only here, so getLocation returns null until this has been called.
     */
    public void setLocation(Element2 location) {
        this.location = location;
    }

    public Element2 getLocation() {
        return location;
    }

    public void setNvGraphicFramePr(Element2 nvGraphicFramePr) {
        this.nvGraphicFramePr = nvGraphicFramePr;
    }

    public Element2 getNvGraphicFramePr() {
        return nvGraphicFramePr;
    }

    public Graphic getGraphic() {
        return graphic;
    }

    public Element2 toElement() {
        Element2 e = new Element2(StyleUtil.GRAPHIC_FRAME);
        e.addChild(getNvPr());
        e.addChild(getSpPr());
        if (hasStyle()) e.addChild(getStyle());
        e.addChild(getLocation());
        e.addChild(graphic.toElement());
        return e;
    }
}
