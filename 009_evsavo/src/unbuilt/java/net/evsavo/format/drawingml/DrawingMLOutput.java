/*
 * Renumbers a diagram element's XML and its part files before output. Each update call takes the
 * next value of a static counter shared across calls and writes it into the root element's id and
 * name. For each drawing file, it sets the matching r:dm, r:lo, r:qs or r:cs attribute of
 * dgm:relIds to the relationship id and renames the file after its role and that number. The XML
 * is parsed from the element's style and written back to it.
 */
package net.evsavo.format.drawingml;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;

/**
 * Outputs DrawingML files.
 */
public class DrawingMLOutput {

    /**
     * Starts at 0 and is incremented before use, so the first drawing gets 1.
     */
    private static int drawingNum = 0;

    public static void update(ElementDrawing elementDrawing, ArrayList relIds, String localPart, String namespace, String qName) {
        DrawingMLOutput.drawingNum++;
        Iterator iter = elementDrawing.getFiles().iterator();

        try {
            // Replace the 'drawingNN' number string with the current drawing number.

            String style = elementDrawing.getStyle();
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(style.getBytes("UTF8")));
            XmlElement2 root = (XmlElement2) doc.selectNodeWithNamespace(localPart, namespace, qName);
            // When the requested root is absent, the counter has still advanced, but the style and
            // files are left unchanged.
            if (root == null)
                return;

            root.setAttribute("id", Integer.toString(DrawingMLOutput.drawingNum));
            root.setAttribute("name", "Diagram " + DrawingMLOutput.drawingNum);

            //	<dgm:relIds r:dm="rId2" r:lo="rId3" r:qs="rId4" r:cs="rId5"/>
            XmlElement2 dgm = (XmlElement2) doc.selectNodeWithNamespace("dgm", "http://schemas.openxmlformats.org/drawingml/2006/diagram", "//dgm:relIds");

            int i = -1;
            // Files are paired with relIds by position, so relIds needs at least as many entries
            // as there are files.
            while (iter.hasNext()) {
                ++i;
                ElementDrawing.DrawingFile file = (ElementDrawing.DrawingFile) iter.next();
                String filename = file.getFileName();
                String rId = (String) relIds.get(i);
                int index = filename.lastIndexOf('.');
                int lastSlash = filename.lastIndexOf('/');
                String target = "";

                if (file.getContentType().endsWith("diagramData")) {
                    target = "data";
                    dgm.setAttributeNs("r:dm", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", rId);
                } else if (file.getContentType().endsWith("diagramLayout")) {
                    target = "layout";
                    dgm.setAttributeNs("r:lo", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", rId);
                } else if (file.getContentType().endsWith("diagramQuickStyle")) {
                    target = "quickStyle";
                    dgm.setAttributeNs("r:qs", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", rId);
                } else if (file.getContentType().endsWith("diagramColors")) {
                    target = "colors";
                    dgm.setAttributeNs("r:cs", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", rId);
                }

                // Keeps the folder and the extension and replaces the base name. With drawing
                // number 3, "diagrams/data1.xml" of type diagramData becomes "diagrams/data3.xml".
                // A content type matching none of the four suffixes leaves target empty, giving
                // "diagrams/3.xml".
                filename = filename.substring(0, lastSlash + 1) + target + DrawingMLOutput.drawingNum + filename.substring(index);
                file.setFileName(filename);
                file.setPath(rId);
                // The XML is serialized after each file, so style reflects every attribute set so
                // far.
                style = doc.toXmlString(false);
                elementDrawing.setStyle(style);
            }
        } catch (TinyException ex) {
            // Parse and encoding failures are rethrown as unchecked exceptions carrying only the
            // message.
            throw new RuntimeException(ex.getMessage());
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }
}
