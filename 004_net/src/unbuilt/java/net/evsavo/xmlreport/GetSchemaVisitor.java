/*
 * Walks a parsed template's main and extra bodies and writes an XML schema whose root
 * evsavo-user-tags holds a tags element, adding explanatory comments along the way. process keeps
 * a list used as a stack of open output elements: add writes each tag under the top entry, pushing
 * for tag types 6, 8 and 10 and popping for 2, 3 and 4. Tables at iterator depth two or less
 * become table, row and cell elements. main opens the two files, runs processSetup on a ProcessTxt
 * over the template and passes the output stream to its buildSchema.
 */
package net.evsavo.xmlreport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import net.evsavo.document.DocIterator;
import net.evsavo.document.DocumentBody;
import net.evsavo.document.Element;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementText;
import net.evsavo.env.DebugTrap;
import net.evsavo.env.xml.TinyWriteDocument;
import net.evsavo.env.xml.TinyWriteElement;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;

/**
 * Process the body of the document to build a UDT schema file.
 *
 */
public class GetSchemaVisitor  {

	public GetSchemaVisitor() {
		
	}

	public static void process(DocumentBody doc, OutputStream os) throws IOException, TagException {
		// create the schema on the outside
		TinyWriteDocument schema =  TinyWriteDocument.createDocument(os, false);
		schema.addComment("Evsavo Reports UDT schema file");
		TinyWriteElement schemaRoot = schema.addElement("evsavo-user-tags");
		schemaRoot.addComment("These tag elements become the tree nodes in the UDT window.\n" + 
				"You may also place a <folder> node in the list (see end of file).");

		ArrayList stack = new ArrayList();
		TinyWriteElement tags = schemaRoot.addElement("tags");
		stack.add(tags);
		// comment is cleared by the first tag that is not an end tag, so the explanation of tag
		// attributes is written once, just before that tag.
		boolean comment = true;
		int nextTable = 0;
		int diff = 0;
		DocIterator iter = new DocIterator(doc.getBody(), doc.getHeader().getExtraBodies());
		while (iter.hasNext()) {
			Element el = (Element)iter.next();
			if (el instanceof BaseTag) {
				switch(((BaseTag)el).getXmlType()) {
				// end tags
				case 2:
				case 3:
				case 4:
					// While diff is smaller than the stack depth, the end tag closes the current
					// element through add; otherwise it is written without popping and diff is
					// lowered by one.
					if (diff < stack.size()) {
						add(el, stack, false);						
						break;
					}
					DebugTrap.check();
					diff--;		// move up the tree for ending tags
					add(el, stack, true);
					break;
						
				default:
					if (comment) {
						comment = false;
						((TinyWriteElement)stack.get(stack.size() - 1)).addComment("Evsavo tags are placed using their name and attributes for their properties.\n" +
								"forEach, if, and link nodes may have tags, text, and folder nodes between the start and end node.\n" +
								"You may also add the description attribute which will be the tooltip for this node in the UDT window.");
					}
					add(el, stack, false);
					break;
				}
			} else if ((el instanceof ElementTable) && (iter.getDepth() <= 2)) {
				// The table comment is written only while nextTable is still zero; after the
				// increment the first table is named "table 1" and the second "table 2".
				if (nextTable == 0) {
					((TinyWriteElement)stack.get(stack.size() - 1)).addComment("Each table has a name, description, 1..N rows and each row has 1..N cells.\n" +
							"Each row must have the same number of cells. Merging of cells is not supported.\n" +
							"The contents of each cell can be tags, text, and/or folders.");
				}
				ElementTable table = (ElementTable)el;
				nextTable++;
				TinyWriteElement t = ((TinyWriteElement)stack.get(stack.size() - 1)).addElement("table");
				t.addAttribute("name", "table " + nextTable);
				t.addAttribute("description", "table " + nextTable + " description");
				int size = stack.size();

				for (int i = 0; i < table.getNumRows(); i++) {
					ElementRow row = table.getRow(i);
					TinyWriteElement r = t.addElement("row");
					for (int j = 0; j < row.getNumCells(); j++) {
						ElementCell cell = row.getCell(j);							
						TinyWriteElement c = r.addElement("cell");
						// Each cell gets its own one-entry list as the parent for add, and add
						// runs with decrement true, so tags inside a cell sit flat under the cell
						// and never push or pop the main stack; elements other than text and tags
						// are skipped.
						ArrayList lst = new ArrayList();
						lst.add(c);
						Iterator it = ((LinkedList)cell.getBody()).iterator();
						while (it.hasNext()) {
							Element e = (Element)it.next();
							if (e instanceof ElementText) {
								c.addElement("text").setText(((ElementText)e).getText());
							} else if (e instanceof BaseTag) {
								add(e, lst, true);
							}
						}
					}
				}
				
				// Entries above the depth recorded before the table are removed, and diff grows by
				// the number removed.
				while (size < stack.size()) {
					DebugTrap.check();
					stack.remove(stack.size() - 1);
				}
				DebugTrap.checkIf(size != stack.size());
				diff += (size - stack.size());
			}
		}
		
		((TinyWriteElement)stack.get(stack.size() - 1)).addComment("folder example:\n" +
				"<folder name='Folder name' description='Place folder description here'>\n" +
				"<out select='/node' nickname='My node'/>\n" +
				"</folder>\n");
		
		schema.complete();
	}

	/**
	 * Tags of types 16, 17, 18 and 5 are dropped; any other tag becomes an element named by
	 * tagNodeName under the top of the stack, with every attribute copied as a string.
	 */
	private static void add(Element e, ArrayList stack, boolean decrement) {
		BaseTag tag = (BaseTag)e;
		
		if ((tag.getXmlType() == 16) || 
				(tag.getXmlType() == 17) || 
				(tag.getXmlType() == 18) || 
				(tag.getXmlType() == 5)) {
			return;		// these tags are not written to the schema
		}
		
		TinyWriteElement x = ((TinyWriteElement)stack.get(stack.size() - 1)).addElement(tag.tagNodeName());
		Iterator it = tag.getAttributes().entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry me = (Map.Entry)it.next();
			x.addAttribute((String)me.getKey(), (String)me.getValue());
		}

		// With decrement false the stack moves too: an end tag is written as the last child of its
		// open element and then pops it, and a start tag is pushed with a placeholder text child
		// so later tags nest inside it.
		if (!decrement) {
			switch(tag.getXmlType()) {
				// end tags
			case 2:
			case 3:
			case 4:
				stack.remove(stack.size() - 1);
				break;
					
				// start tags
			case 6:
			case 8:
			case 10:
				stack.add(x);
				x.addElement("text").setText("optionally add text and/or tags here");
				break;
			}
		}
	}

	
	/**
	 * main function so that we can be called at the command line.
	 * 
	 * @param args The template file and the schema file.
	 */
	public static void main(final String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: GetSchemaVisitor template_file schema_file");
            return;
        }

        ProcessReportAPI p;
        FileInputStream tis = null;
        try {
        	tis = new FileInputStream(args[0]);
        } catch (FileNotFoundException e) {
		    System.err.println("File not found: " + new File(args[0]).getAbsolutePath());
			throw e;
        }
        System.out.println("Template: " + new File(args[0]).getAbsolutePath());
        FileOutputStream tos = null;
        try {
        	tos = new FileOutputStream(args[1]);
        } catch (FileNotFoundException e) {
		    System.err.println("File not found: " + new File(args[1]).getAbsolutePath());
			throw e;
        }
        System.out.println("  Report: " + new File(args[1]).getAbsolutePath());
        p = new ProcessTxt(tis);
        p.processSetup();
        p.buildSchema(tos);
        tos.close();
        System.out.println("Schema file created");
    }	
}
