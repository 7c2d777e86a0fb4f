/*
 * Turns an ElementDrawing into rendered image bytes and supplies helpers for converting sizes to
 * pixels. render takes one of two paths. Without a diagramDrawing file, it builds a Picture from
 * the drawing XML, copies the shape position onto the element and renders the picture. With such a
 * file, it first parses the theme into the static theme field, so SolidFill can resolve scheme
 * colors while the Drawing is built, and then renders the drawing. The theme field is shared by
 * all callers and keeps its last value between calls.
 */
package net.evsavo.format.drawingml;

import java.io.IOException;
import java.util.Iterator;

import net.evsavo.document.DocHeader;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.util.metafile.DrawingRenderer;
import net.evsavo.xmlreport.EvsavoReports;

public class DrawingMLGraphics {

    private static Theme theme;

    public static Theme getTheme() {return theme;}

    /**
     * 914400 EMU make one inch, so 914400 / dpi is the number of EMU per pixel. At 96 dpi that is
     * 9525, and 914400 EMU become 96 px.
     */
    public static float emuToPx(long emu, int dpi) {
        float factorEMUtoPoint = 914400.0F / dpi;
        return emu / factorEMUtoPoint;
    }

    /**
     * Falls back to 96 when the property is missing, empty or not an integer.
     */
    public static int getDPI() {
        String dpi = EvsavoReports.getProperty("default.image.dpi");
        if (dpi == null || dpi.length() == 0)
            return 96;

        try {
            return Integer.parseInt(dpi);
        } catch (NumberFormatException ex) {
            // Allow this error to go by, using 96 as the default DPI.
        }

        return 96;
    }

    public static byte[] render(ElementDrawing elementDrawing, DocHeader doc) throws IOException, TinyException {
        // On Android nothing is rendered, and null is returned after the debug check.
        if (SystemWrapper.isAndroid()) {
            Diagnostics.throwIfDebug();
            return null;
        }

        byte[] data = null;
        ElementDrawing.DrawingFile file = findFile(elementDrawing, "application/vnd.ms-office.drawingml.diagramDrawing+xml");

        if (file == null) {
            // Render a picture

            String style = elementDrawing.getXmlDrawing();
            Picture pic = new Picture(style, doc);

            Picture.Shape shape = pic.getShape();
            if (shape != null) {
                // The rounded shape position is multiplied by 15, so an x of 10.4 rounds to 10 and
                // sets left to 150.
                elementDrawing.setLeft(1 * 15 * Math.round(shape.getX()));
                elementDrawing.setTop(1 * 15 * Math.round(shape.getY()));
            }

            data = DrawingRenderer.renderPicture(pic, 1);

        } else {
            // Render a drawing obtained from a diagramDrawing file

            theme = Theme.parse(elementDrawing.getThemeXml());
            byte[] drawing = file.getFileContents();
            data = DrawingRenderer.renderDrawing(new Drawing(new String(drawing, "UTF-8")), 1);
        }

        return data;
    }

    /**
     * Returns the first file whose getContentType equals contentType, or null when none does.
     */
    private static ElementDrawing.DrawingFile findFile(ElementDrawing elementDocument, String contentType) {
        ElementDrawing.DrawingFile file = null;
        Iterator iter = elementDocument.getDrawingFiles().iterator();
        // file is reset to null after each non-matching entry, so it is null when the loop ends
        // without a match.
        while (iter.hasNext()) {
            file = (ElementDrawing.DrawingFile) iter.next();
            if (file.getContentType().equals(contentType))
                break;
            else
                file = null;
        }
        return file;
    }
}
