/*
 * Collects table elements in insertion order and serialises them as children of an a:graphicData
 * element that carries the uri attribute. Callers add an empty TableElement with addItem and then
 * fill it through getLastItem.
 */
package net.evsavo.format.pptx;

import java.util.LinkedList;

import net.evsavo.util.xml.XmlAttribute2;
import net.evsavo.util.xml.XmlElement2;

public class GraphicDataContainer extends GraphicNode {
    private String uri;

    public void setUri(String uri) {
        this.uri = uri;
    }

    private LinkedList<TableElement> items;

    public GraphicDataContainer() {
        items = new LinkedList<TableElement>();
    }

    public void addItem() {
        items.add(new TableElement());
    }

    /**
     * LinkedList.getLast throws NoSuchElementException if addItem has not been called yet.
     */
    public TableElement getLastItem() {
        return items.getLast();
    }

    @Override
    public XmlElement2 toElement() {
        XmlElement2 ndGraphicData = new XmlElement2("a:graphicData");
        ndGraphicData.addAttribute(new XmlAttribute2("uri", uri));
        for (TableElement t : items) {
            ndGraphicData.addChild(t.toElement());
        }
        return ndGraphicData;
    }
}
