package net.evsavo.format.pptx;

import java.util.LinkedList;

import net.evsavo.util.xml.Attribute2;
import net.evsavo.util.xml.Element2;
import net.evsavo.util.xml.XmlAttribute2;
import net.evsavo.util.xml.XmlElement2;

/**
 * Holds table items serialized in insertion order under a:graphicData with the stored uri.
 */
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
     * On an empty list, LinkedList.getLast throws NoSuchElementException.
     */
    public TableElement getLastItem() {
        return items.getLast();
    }

    @Override
    public XmlElement2 toElement() {
        XmlElement2 ndGraphicData = new XmlElement2("a:graphicData");
        ndGraphicData.addAttribute(new XmlAttribute2("uri", uri));
        for (TableElement t : items) {
            ndGraphicData.addChild(toXmlElement2(t.toElement()));
        }
        return ndGraphicData;
    }

    /**
     * A table item writes itself as an Element2; this copies it, with its attributes, text and
     * children, into the XmlElement2 form the graphic data node is built from.
     */
    private static XmlElement2 toXmlElement2(Element2 node) {
        XmlElement2 copy = new XmlElement2(node.getName());
        for (Attribute2 attr : node.getAttributes())
            copy.addAttribute(new XmlAttribute2(attr.getName(), attr.getValue()));
        if (node.getText() != null)
            copy.setText(node.getText());
        for (Element2 child : node.getChildren())
            copy.addChild(toXmlElement2(child));
        return copy;
    }
}
