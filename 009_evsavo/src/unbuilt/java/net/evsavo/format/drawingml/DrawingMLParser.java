/*
 * Collects the package parts that make up one diagram into an ElementDrawing. The constructor
 * stores the package's theme part as the drawing's name text. Each addFile call resolves a
 * relationship id, reads the target part and records it on the drawing. It then adds the picture
 * referenced by the part's first a:blip to the document. Relationship lookup and the part root
 * folder depend on the package format value, 8 or 9, and any other value gives a null relationship
 * and a null root.
 */
package net.evsavo.format.drawingml;

import java.io.ByteArrayInputStream;

import net.evsavo.document.DocHeader;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.OfficePackage;
import net.evsavo.format.Relationship;
import net.evsavo.util.IoUtils;

/**
 * Parses DrawingML files.
 */
public class DrawingMLParser {

    private ElementDrawing drawing;
    private OfficePackage zipParser;

    public DrawingMLParser(OfficePackage zipParser) {
        this.zipParser = zipParser;
        drawing = new ElementDrawing();

        // A leading slash is removed before the name is passed to getPartBytes.
        String theme = zipParser.findPartName("application/vnd.openxmlformats-officedocument.theme+xml");

        if (theme.startsWith("/"))
            theme = theme.substring(1);

        byte[] themeData = zipParser.getPartBytes(theme);
        // The theme bytes are decoded with the platform default charset.
        drawing.setName(new String(themeData));
    }

    public ElementDrawing getDrawing() {
        return drawing;
    }

    public void addFile(String rId, DocHeader doc, boolean runRelations) throws TinyException {
        Relationship reletionship = getReletionship(rId);
        DrawingPart part = addDrawingFile(rId, reletionship);

        XmlDocument document = XmlDocument.parse(new ByteArrayInputStream(part.data));
        addEmbeddedResources(document, part, doc);

        // The recursive call passes false, so at most one dsp:dataModelExt link is followed per
        // top-level call.
        if (runRelations) {
            //	Run the relations in the 'data' file
            XmlElement2 el = (XmlElement2) document.selectNodeWithNamespace("dsp", "http://schemas.microsoft.com/office/drawing/2008/diagram", "//dsp:dataModelExt");
            if (el != null && el.hasAttribute("relId"))
                addFile(el.readAttributeValue("relId"), doc, false);
        }
    }

    private DrawingPart addDrawingFile(String relId, Relationship relationship) {
        DrawingPart part = new DrawingPart();
        // The relationship target is joined to "word/" for format 8 or to "xl/diagrams/" for
        // format 9.
        part.path = IoUtils.joinPath(getRoot(), relationship.getTarget());
        part.data = zipParser.getPartBytes(part.path);
        // The override lookup uses the path with a leading slash added.
        part.contentType = zipParser.getOverrideContentType("/" + part.path);

        drawing.addFile(relId, relationship.getType(), part.contentType, relationship.getTarget(), part.data);

        return part;
    }

    private static class DrawingPart {
        public String path;
        public byte[] data;
        public String contentType;
    }

    private void addEmbeddedResources(XmlDocument doc, DrawingPart part, DocHeader document) {
        // Only the first a:blip in the part is imported; when there is none, or it has no embed
        // attribute, nothing is added.
        XmlNode node = doc.selectNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "//a:blip");

        if (node == null || !((XmlElement2) node).hasAttribute("embed"))
            return;

        String rId = ((XmlElement2) node).readAttributeValue("embed");
        int lastSlash = part.path.lastIndexOf('/');
        // Builds the part's relationships file name, so "word/diagrams/drawing1.xml" gives
        // "word/diagrams/_rels/drawing1.xml.rels".
        String relationshipsFile = part.path.substring(0, lastSlash) + "/_rels/" + part.path.substring(lastSlash + 1) + ".rels";
        String path = zipParser.loadRelationships(relationshipsFile).getRelationship(rId).getTarget();
        // Everything up to the first '/' is dropped and the package folder is prepended. For format 8,
        // "../media/image1.png" becomes "media/image1.png" and then "word/media/image1.png";
        // format 9 prepends "xl/", giving "xl/media/image1.png".
        int index = path.indexOf('/');

        path = path.substring(index + 1);
        path = (zipParser.getFormat() == 9 ? "xl/" : getRoot()) + path;
        byte[] data = zipParser.getPartBytes(path);
        // The extension may be corrected from the image bytes before the file name is taken from
        // the path.
        path = ImageHandler.ensureCorrectExtension(path, data);

        String filename = path.substring(path.lastIndexOf('/') + 1);
        int type = HtmlImage.stringToTypeNoError(filename);
        // The index returned by addPicture is stored with the image's rId in a DrawingImage,
        // linking the drawing to that document picture.
        index = document.addPicture(filename, type, data);
        drawing.addImage(new ElementDrawing.DrawingImage(rId, index));
    }

    private Relationship getReletionship(String rId) {
        Relationship result = null;
        switch (zipParser.getFormat()) {
            case 8:
                result = zipParser.findRelationship(rId);
                break;
            case 9:
                result = zipParser.findDrawingRelationship(rId);
                break;
        }
        return result;
    }

    private String getRoot() {
        String result = null;
        switch (zipParser.getFormat()) {
            case 8:
                result = "word/";
                break;
            case 9:
                result = "xl/diagrams/";
                break;
        }
        return result;
    }
}
