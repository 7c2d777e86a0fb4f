package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement2;

/**
 * The TableCell class represents a table cell as a part of a row within a table
 */
public class TableCell extends GraphicNode {
    private XmlElement2 cellProperties;
    private XmlElement2 textBody;

    public void setCellProperties(XmlElement2 ndTcPr) { this.cellProperties = ndTcPr; }
    public void setTextBody(XmlElement2 ndTxBody) { this.textBody = ndTxBody; }

    @Override
    public XmlElement2 toElement() {
        // Per the DrawingML schema, txBody comes before tcPr inside a:tc.
        XmlElement2 ndTc = new XmlElement2("a:tc");
        ndTc.addChild(this.textBody);
        ndTc.addChild(this.cellProperties);
        return ndTc;
    }
}
