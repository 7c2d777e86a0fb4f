package app.diagram;

import java.io.IOException;
import java.util.Iterator;

import net.evsavo.document.DocHeader;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * Renders DSP graphics.
 */
public class DiagramRenderer {

	/**
	 * @return The office theme for the current program context (model). Null if no
	 * theme has been parsed for the current model.
	 */
	public static ThemeParser getTheme() {
		return theme;
	}
	
	/**
	 * Returns the dpi to be used for rendering diagram images.
	 */
	public static int getDefaultDpi() {
		String strDPI = null;
		// Falls back to 96 when the property is missing, empty or not an integer.
		if((strDPI = EvsavoReports.getProperty("default.image.dpi")) == null || strDPI.length() == 0)
			return 96;
		
		try {
			return Integer.parseInt(strDPI);
		} catch(NumberFormatException e) { return 96; }
	}
	
	/**
	 * Converts English Metric Units to pixels at the given resolution.
	 */
	public static float emuToPixels(long emus, int dpi) {
		// There are 914400 EMUs per inch, so 914400 EMUs at 96 dpi give 96 pixels.
		return emus / (914400.0f / dpi);
	}
	
	/**
	 * Renders contents of the drawing file
	 */
	public static byte[] render(ElementDrawing drawing, DocHeader docHeader) 
		throws IOException, TinyException
	{
		// On Android nothing is rendered and the caller receives null.
		if(SystemWrapper.isAndroid()) {
			DebugTrace.trace();
			return null;
		}
		
		// First extract the diagram object that should tell us the shape which we're trying to render:
		ElementDrawing.DrawingFile diagramFile = findDrawingFile
		(
			drawing,
			"application/vnd.ms-office.drawingml.diagramDrawing+xml"
		);
		
		// No diagram drawing part: render the VML shape.
		if(diagramFile == null) {
			// Determine the size and location of the diagram from the VML shape image:
			// Get the Shape object.
			String vmlShape = drawing.getXmlDrawing();
			VmlShapeParser parser = new VmlShapeParser(vmlShape, docHeader);
			VmlShapeParser.Shape shape = parser.getShape();
			if(shape != null) {
				
				// Convert the margins to twips, 15 twips per pixel at 96 dpi:
				drawing.setLeft(Math.round(shape.getMarginLeft()) * (1440 / 96));
				drawing.setTop(Math.round(shape.getMarginTop()) * (1440 / 96));
				
			}
			
			return net.evsavo.env.image.ShapeRenderer.renderShape(parser, 1);
		}
		// Diagram drawing part present:
		else {
			// This must be set before DiagramDrawing is built, because SolidFill reads the theme
			// while parsing.
			ThemeParser theme = ThemeParser.parse(drawing.getThemeXml());
			DiagramRenderer.theme = theme;
			
			byte[] diagramXml = diagramFile.getFileContents();
			return net.evsavo.env.image.ShapeRenderer.renderShapes
			(
				new DiagramDrawing(new String(diagramXml, "UTF-8")),
				1
			);
		}
	}
	
	private static ElementDrawing.DrawingFile findDrawingFile
	(
		ElementDrawing drawing,
		String contentType
	) {
		ElementDrawing.DrawingFile result = null;
		// The first file whose content type matches exactly wins.
		for(Iterator it = drawing.getDrawingFiles().iterator(); it.hasNext();) {
			ElementDrawing.DrawingFile f = (ElementDrawing.DrawingFile)it.next();
			if(f.getContentType().equals(contentType)) {
				result = f;
				break;
			}
		}
		return result;
	}
	
	private static ThemeParser theme;
}
