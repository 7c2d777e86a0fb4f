/*
 * Reads a cdr:relSizeAnchor into the two corner points of a chart-drawing shape and its optional
 * text body. All parsing happens in the constructor; the getters only return the stored values.
 */
package net.evsavo.format.chartml;

import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.drawingml.text.TextBody;

public class TextBox {
    private TextBody textBody;

    private double fromX;
    private double fromY;

    private double toX;
    private double toY;

    public TextBox(XmlElement2 ndRelSizeAnchor) {
        // Each coordinate is parsed with Double.parseDouble, which throws NumberFormatException if
        // the element text is not a number. Values are stored without scaling.
        String sFromX = ndRelSizeAnchor.selectSingleNode(new String[]{"cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:from/cdr:x"}).getInnerText();
        fromX = Double.parseDouble(sFromX);

        String sFromY = ndRelSizeAnchor.selectSingleNode(new String[]{"cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:from/cdr:y"}).getInnerText();
        fromY = Double.parseDouble(sFromY);

        String sToX = ndRelSizeAnchor.selectSingleNode(new String[]{"cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:to/cdr:x"}).getInnerText();
        toX = Double.parseDouble(sToX);
        String sToY = ndRelSizeAnchor.selectSingleNode(new String[]{"cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:to/cdr:y"}).getInnerText();
        toY = Double.parseDouble(sToY);

        XmlElement2 ndTxBody = (XmlElement2)ndRelSizeAnchor.selectSingleNode(new String[]{"cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:sp/cdr:txBody"});
        // A shape without cdr:txBody leaves textBody null, which getNdTxBody() then returns.
        if (ndTxBody != null)
            textBody = TextBody.createFromXml(ndTxBody.getXml(), TextBody.class);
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
