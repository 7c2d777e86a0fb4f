/*
 * Reads a relSizeAnchor node into its from and to x and y coordinates, held as doubles, plus an
 * optional text body from the anchored shape. Each of the four coordinate elements must be present
 * and numeric, because each node's text is read directly and passed to Double.parseDouble, which
 * throws NumberFormatException on non-numeric text.
 */
package net.evsavo.format.chartml;

import net.evsavo.env.xml.XmlNode;
import net.evsavo.format.drawingml.text.TextBody;

public class TextBox {

    private TextBody textBody;
    private double fromX;
    private double fromY;
    private double toX;
    private double toY;

    public TextBox(XmlNode ndRelSizeAnchor) {
        // Coordinates are stored exactly as parsed, with no scaling or unit conversion.
        String sFromX = ndRelSizeAnchor.selectNode("cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:from/cdr:x").getText();
        fromX = Double.parseDouble(sFromX);
        String sFromY = ndRelSizeAnchor.selectNode("cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:from/cdr:y").getText();
        fromY = Double.parseDouble(sFromY);
        String sToX = ndRelSizeAnchor.selectNode("cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:to/cdr:x").getText();
        toX = Double.parseDouble(sToX);
        String sToY = ndRelSizeAnchor.selectNode("cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:to/cdr:y").getText();
        toY = Double.parseDouble(sToY);
        // The text body is optional; without a txBody element, textBody stays null.
        XmlNode ndTxBody = (XmlNode) ndRelSizeAnchor.selectNode("cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:sp/cdr:txBody");
        if (ndTxBody != null) {
            this.textBody = TextBody.createFromXml(ndTxBody.getElement(), TextBody.class);
        }
    }

    public double getFromX() {
        return fromX;
    }

    public double getFromY() {
        return fromY;
    }

    public double getToX() {
        return toX;
    }

    public double getToY() {
        return toY;
    }

    /**
     * Returns the parsed TextBody object, not the XML node its name suggests.
     */
    public TextBody getNdTxBody() {
        return textBody;
    }
}
