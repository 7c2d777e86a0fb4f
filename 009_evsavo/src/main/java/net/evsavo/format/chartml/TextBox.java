/*
 * Reads a shape anchored in a chart drawing: the from and to x/y coordinates of its anchor and, if
 * present, the text body of its shape. All of these are selected under the cdr prefix bound to the
 * chartDrawing namespace.
 */
package net.evsavo.format.chartml;

import net.evsavo.env.xml.XmlNode;
import net.evsavo.format.drawingml.text.TextBody;

public class TextBox {
    private double fromX;
    private double fromY;
    private double toX;
    private double toY;
    private TextBody textBody;

    public TextBox(XmlNode nd) {
        // Each coordinate is the text of its node parsed as a double, so text that is not a number
        // makes parseDouble throw NumberFormatException.
        fromX = Double.parseDouble(nd.selectNodeWithNamespaces("cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:from/cdr:x").getText());
        fromY = Double.parseDouble(nd.selectNodeWithNamespaces("cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:from/cdr:y").getText());

        toX = Double.parseDouble(nd.selectNodeWithNamespaces("cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:to/cdr:x").getText());
        toY = Double.parseDouble(nd.selectNodeWithNamespaces("cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:to/cdr:y").getText());

        XmlNode spNode = nd.selectNodeWithNamespaces("cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:sp/cdr:txBody");
        // A shape without cdr:txBody leaves textBody null, which getNdTxBody then returns.
        if (spNode != null)
            textBody = TextBody.createFromXml(spNode.getXml(), TextBody.class);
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

    public TextBody getNdTxBody() {
        return textBody;
    }
}
