/*
 * Builds an a:graphicData element that carries a uri attribute and a list of table children.
 * Callers append an empty TableElement with addChild and then fill it through getLastChild, which
 * throws if no child has been added yet.
 */
package net.evsavo.format.pptx;

import java.util.LinkedList;
import net.evsavo.util.xml.Attribute2;
import net.evsavo.util.xml.Element2;

public class GraphicData2 extends PptxNode {
    private String uri;
    private LinkedList<TableElement> children = new LinkedList<TableElement>();

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void addChild() {
        this.children.add(new TableElement());
    }

    public TableElement getLastChild() {
        return children.getLast();
    }

    public Element2 toElement() {
        Element2 e = new Element2("a:graphicData");
        e.addAttribute(new Attribute2("uri", uri));
        for (TableElement child : children) {
            e.addChild(child.toElement());
        }
        return e;
    }
}
