/*
 * Holds a cell's body and properties, each set separately, and writes them as a:tc with the body
 * first; an unset field is passed to addChild as null.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.Element2;

public class TableCell extends PptxNode {

    private Element2 cellProperties;

    private Element2 body;

    public void setCellProperties(Element2 cellProperties) {
        this.cellProperties = cellProperties;
    }

    public void setBody(Element2 body) {
        this.body = body;
    }

    @Override
    public Element2 toElement() {
        Element2 tc = new Element2("a:tc");
        tc.addChild(body);
        tc.addChild(cellProperties);
        return tc;
    }
}
