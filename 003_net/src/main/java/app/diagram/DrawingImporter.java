package app.diagram;

import java.io.ByteArrayInputStream;

import net.evsavo.document.DocHeader;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.OoxmlPackage;
import net.evsavo.format.Relationship;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.FileUtil;
import net.evsavo.xmlreport.ProcessReport;

/**
 * Processes diagram resources; converts them and outputs them into an ElementDrawing structure.
 */
public class DrawingImporter { 
	
	/**
	 * Constructs a new instance of the importer using the template document that contains
	 * the diagram resources.
	 * @param pkgOoxml Template OpenXML document.
	 */
	public DrawingImporter(OoxmlPackage pkgOoxml) {
		this.ooxmlPackage = pkgOoxml;
		drawing = new ElementDrawing();
		
		// Resolve the theme part and copy it:
		String part = ooxmlPackage.getPartNameForContentType
		(
			"application/vnd.openxmlformats-officedocument.theme+xml"
		);
		// Part names begin with "/" but package entries are read without it, as the reverse join
		// for content types shows.
		if(part.startsWith("/")) part = part.substring(1);
		byte[] xmlBuffer = ooxmlPackage.readEntry(part);
		drawing.setThemeXml(new String(xmlBuffer));
	}
	
	/**
	 * Returns an object holding the information of an imported diagram.
	 */
	public ElementDrawing getDrawing() {
		return drawing;
	}

	/**
	 * Imports a diagram drawing contained in the template document together with
	 * the image embedded in it and, if requested, the drawing referenced by its
	 * data model extension.
	 */
	public void importDiagram
	(
		String relationId,
		DocHeader docHeader,
		boolean includeDataModel
	)
		throws TinyException
	{
		Relationship rel = findPartRelationship(relationId);
		DrawingFile drawingFile = loadDrawingFile(relationId, rel);
		
		XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(drawingFile.contents));
		importBlipImage(doc, drawingFile, docHeader);
		
		// The nested call passes false, so at most one data-model drawing is followed.
		if(includeDataModel) {
			
			// Track down the drawing referenced by the data model extension and import it too:
			XmlElement2 dataModelExt = (XmlElement2) doc.selectNodeWithNamespaces
			(
				"dsp",
				"http://schemas.microsoft.com/office/drawing/2008/diagram",
				"//dsp:dataModelExt"
			);
			if(dataModelExt != null && dataModelExt.hasAttribute("relId"))
				importDiagram(dataModelExt.readAttribute("relId"), docHeader, false);
		}
	}	
		
	private Relationship findPartRelationship(String relationshipId) {
		// Template types 8 and 9 resolve relationships differently. Any other type gives null, and
		// loadDrawingFile then fails on the null relationship.
		int templateType = ooxmlPackage.getTemplateType();
		switch(templateType) {
			case ProcessReport.TEMPLATE_TYPE_DOCX:
				return ooxmlPackage.findRelationship(relationshipId);
				
			case ProcessReport.TEMPLATE_TYPE_XLSX:
				return ooxmlPackage.findRecordsRelationship(relationshipId);
				
			default:
				return null;
		}
	}

	private String mediaDirectory() {
		int templateType = ooxmlPackage.getTemplateType();
		switch(templateType) {
			case ProcessReport.TEMPLATE_TYPE_DOCX:
				return "word/";

			case ProcessReport.TEMPLATE_TYPE_XLSX:
				return "xl/diagrams/";
				
			default:
				return null;
		}
	}
	
	/**
	 * Content type lookups use the part-name form, with a leading "/"; reading the entry uses the
	 * bare path.
	 */
	private DrawingFile loadDrawingFile(String relationId, Relationship rel) {
		DrawingFile result = new DrawingFile();
		result.path = FileUtil.joinPath(mediaDirectory(), rel.getTarget());
		result.contents = ooxmlPackage.readEntry(result.path);
		result.contentType = ooxmlPackage.getContentTypeForPart("/" + result.path);
		drawing.addDrawingFile(relationId, rel.getType(), result.contentType, rel.getTarget(), result.contents);
		return result;
	}
	
	private void importBlipImage(XmlDocument docDiagram, DrawingFile drawingFile, DocHeader docHeader)
	{
		XmlElement2 blip = (XmlElement2)docDiagram.selectNodeWithNamespaces
		(
			"a",
			"http://schemas.openxmlformats.org/drawingml/2006/main",
			"//a:blip"
		);
		// Drawings without an embedded image, or whose a:blip has no embed id, add no media.
		if(blip == null || !blip.hasAttribute("embed")) return;
		
		String embedId = blip.readAttribute("embed");
		
		// Resolve the "rels" file associated with the diagram drawing being converted:
		int fileNameIndex = drawingFile.path.lastIndexOf('/');
		// For "word/diagrams/drawing1.xml" this gives "word/diagrams/_rels/drawing1.xml.rels".
		String relFile = drawingFile.path.substring(0, fileNameIndex) + "/_rels/"
			+ drawingFile.path.substring(fileNameIndex + 1) + ".rels";
		
		// Resolve the physical location of the image embedded in the drawing file:
		String unsolved = ooxmlPackage.loadRelationships(relFile).getRelationship(embedId).getTarget();
		// Everything up to the first '/' is dropped, so "../media/image1.png" in word/ becomes
		// "word/media/image1.png".
		int cutoffIndex = unsolved.indexOf('/');
		String embedded = drawingFile.path.substring(0, drawingFile.path.lastIndexOf('/', fileNameIndex - 1) + 1)
			+ unsolved.substring(cutoffIndex + 1);
		byte[] pictureContent = ooxmlPackage.readEntry(embedded);
		// The stored name follows the extension that matches the picture bytes, not the one in the
		// package.
		String filePath = ImageHandler.ensureCorrectExtension(embedded, pictureContent);
		
		String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
		int fileType = HtmlImage.stringToTypeNoError(fileName);
		int pictureId = docHeader.addPicture(fileName, fileType, pictureContent);
		drawing.addMedia(new ElementDrawing.DrawingImage(embedId, pictureId));
	}
	
	private ElementDrawing drawing;
	private OoxmlPackage ooxmlPackage;

// Nested classes
	
	private static class DrawingFile {
		public String path;
		public byte[] contents;
		public String contentType;
	}
	
}
