package app.diagram;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;

public class DiagramRelinker {
/**
		Sets up the relationships for the diagram data files by assigning
		them the given relationship ids and renumbering the file entries
		to look like an office document.
		@param diagram Diagram whose files we're going to renumber and assign
		id's.
		@param relationshipIds A list of relationship id's to associate, in order, with the files
		of the diagram.
		@param xmlns Namespace prefix used to select the element that references the diagram.
		@param ns Namespace URI bound to the prefix.
		@param attr Path of the element that references the diagram.
	*/
	public static void renumber(
										ElementDrawing diagram, 
										ArrayList relationshipIds, 
										String xmlns, 
										String ns, 
										String attr)
	{
		// The counter rises even when the referencing element is not found, so ids and names can
		// skip numbers.
		diagramCount++;
		
		/*
			Renumber associated files and link their id's:
		*/
		Iterator fileIt = diagram.getDrawingFiles().iterator();
		
		// Prepare the diagram's doc representation:
		XmlDocument diagramDoc = null;
		try {
			diagramDoc = XmlDocument.parse(
				new ByteArrayInputStream(diagram.getXmlDrawing().getBytes("UTF8")));

			// Dig around for the element that references the diagram:
			XmlElement2 xOld = (XmlElement2)diagramDoc.selectNodeWithNamespaces(xmlns, ns, attr);
			if(xOld == null) return;
			
			// Reassign its {id,name}:
			xOld.addAttribute2("id",Integer.toString(diagramCount));
			xOld.addAttribute2("name", "Diagram " + diagramCount);
			
			// Revive the lost associations between the renamed files and the <dgm:relIds> element
			XmlElement2 relIds = (XmlElement2) diagramDoc.selectNodeWithNamespaces(
				"dgm",
				"http://schemas.openxmlformats.org/drawingml/2006/diagram",
				"//dgm:relIds");
			int index = -1;
			
			// Files and relationshipIds are paired by position, so the list needs at least as many
			// ids as the diagram has files.
			for(; fileIt.hasNext();) {
				index++;
				
				ElementDrawing.DrawingFile f = (ElementDrawing.DrawingFile)fileIt.next();
				
				// Extract the filename's suffix; we'll assign a new one:
				String filename = f.getFilename();
				int extensionLoc = filename.lastIndexOf('.');
				int slashLoc = filename.lastIndexOf('/');
				String label = "";
				
				// Associate the filename with relationship id:
				String relId = (String) relationshipIds.get(index);
				// A type matching none of the four suffixes adds no relIds attribute and leaves
				// the label empty.
				if(f.getType().endsWith("diagramData")) {
					label = "data";
					relIds.addAttributeNs("r:dm","http://schemas.openxmlformats.org/officeDocument/2006/relationships", relId);
				}
				else if(f.getType().endsWith("diagramLayout")) {
					label = "layout";
					relIds.addAttributeNs("r:lo","http://schemas.openxmlformats.org/officeDocument/2006/relationships", relId);
				}
				else if(f.getType().endsWith("diagramQuickStyle")) {
					label = "quickStyle";
					relIds.addAttributeNs("r:qs","http://schemas.openxmlformats.org/officeDocument/2006/relationships", relId);
				}
				else if(f.getType().endsWith("diagramColors")) {
					label = "colors";
					relIds.addAttributeNs("r:cs","http://schemas.openxmlformats.org/officeDocument/2006/relationships", relId);
				}
				
				// Assign a new one:
				f.setFilename(
					filename.substring(0,slashLoc+1) + label + diagramCount + filename.substring(extensionLoc));
				f.setId(relId);
				// The XML is reserialised after every file, so the last write holds all relIds
				// attributes.
				diagram.setXmlDrawing(diagramDoc.toXmlString(false));
			}
		} 
		catch(TinyException e) {
			// Parse and encoding failures are rethrown unchecked with only the message kept.
			throw new RuntimeException(e.getMessage());
		}
		catch(UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage());
		}
		
	}
	
	/**
	 * Counts how many diagrams were renumbered.
	 */
	private static int diagramCount = 0;
}
