/*
 * Walks a parsed template document and writes an XML schema listing its tags and tables, with
 * explanatory notes added through openElement along the way. process steps through the elements
 * with a DocIterator and passes each tag to writeTag, which shares a stack of writers with it:
 * tags of types 6, 8, 10, 21 and 24 push a new writer so later tags nest inside them, and types 2,
 * 3, 4, 22 and 25 pop it. Tables no deeper than depth 2 are written as table, row and cell
 * elements, and tags inside cells are written flat through a separate stack per cell. main reads a
 * template file into a ProcessTxt, runs processSetup and asks it to build the schema into a second
 * file.
 */
package net.evsavo.xmlreport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlOutputFactory;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.xml.XmlDocumentWriter;
import net.evsavo.util.xml.XmlWriter;

/**
 * Traverses the template (in token/tag form) in order to find all of the tags to create the tag schema for the template.
 */
public class GetSchemaVisitor {

    /**
     * Builds the whole schema in one pass, finishes the writer at the end, and rethrows any XML
     * writer failure as a TagException.
     */
    public static void process(Document docToken, OutputStream xmlSchema) throws IOException, TagException {
        try {
            XmlDocumentWriter doc = XmlOutputFactory.createDocumentWriter(xmlSchema, false);
            doc.openElement("Evsavo Reports UDT schema file");
            XmlWriter root = doc.startTag("evsavo-user-tags");
            root.openElement( "These tag elements become the tree nodes in the UDT window.\n" +
                "You may also place a <folder> node in the list (see end of file)." );
            // The top of this stack is the writer that receives the next tag; it starts at the
            // "tags" element, so the shared stack is never emptied by a balanced template.
            ArrayList<XmlWriter> stack = new ArrayList<XmlWriter>();
            stack.add(root.startTag("tags"));
            int numTables = 0;
            // Counts end tags that must be written without popping the shared stack; it is raised
            // only by the table handling below.
            int nestIgnore = 0;
            final String TAG_SEP_MSG = "Evsavo tags are placed using their name and attributes for their properties.\n" +
                    "forEach, if, and link nodes may have tags, text, and folder nodes between the start and end node.\n" +
                    "You may also add the description attribute which will be the tooltip for this node in the UDT window.";
            // Makes the tag-placement note appear once, just before the first tag that is not an
            // end tag.
            boolean firstTag = true;
            DocIterator di = new DocIterator(docToken);
            while (di.hasNext()) {
                Element elem = di.nextElement();
                if (elem instanceof BaseTag) {
                    BaseTag tag = (BaseTag) elem;
                    switch (tag.getXmlType()) {
                        case 2:
                        case 3:
                        case 4:
                        case 22:
                        case 25:
                            // End tags normally pop the stack through writeTag; once the stack is
                            // no larger than nestIgnore, one ignored end is consumed instead and
                            // the tag is written with inTable set, so the stack is left alone.
                            if (nestIgnore < stack.size()) {
                                writeTag(elem, stack, false);
                                continue;
                            }

                            net.evsavo.env.DebugTrap.trap();
                            nestIgnore--;
                            writeTag(elem, stack, true);
                            continue;

                    }

                    if (firstTag) {
                        firstTag = false;
                        stack.get(stack.size() - 1).openElement( TAG_SEP_MSG);
                    }

                    writeTag(elem, stack, false);
                    continue;
                }

                if (!(elem instanceof ElementTable))
                    continue;
                // Only tables at depth 2 or less are described; deeper tables are skipped along
                // with their contents.
                if (di.getDepth() > 2)
                    continue;
                // The table-format note is written once, before the first table.
                if (numTables == 0)
                    stack.get(stack.size() - 1).openElement( "Each table has a name, description, 1..N rows and each row has 1..N cells.\n" +
                    "Each row must have the same number of cells. Merging of cells is not supported.\n" +
                    "The contents of each cell can be tags, text, and/or folders.");
                ElementTable tabl = (ElementTable) elem;
                numTables++;
                XmlWriter tablElem = stack.get(stack.size() - 1).startTag("table");
                // Tables are numbered from 1 in document order, so the second table gets the name
                // "table 2" and the description "table 2 description".
                tablElem.elementWithText("name", "table " + numTables);
                tablElem.elementWithText("description", "table " + numTables + " description");
                // Records the shared stack size so it can be restored once the table is written.
                int stackDepth = stack.size();
                for (int r = 0; r < tabl.getNumRows(); r++) {
                    ElementRow row = tabl.getRow(r);
                    XmlWriter rowElem = tablElem.startTag("row");
                    for (int c = 0; c < row.getNumCells(); c++) {
                        ElementCell cell = row.getCell(c);
                        XmlWriter cellElem = rowElem.startTag("cell");
                        // Each cell gets its own stack rooted at the cell element; since writeTag
                        // is called with inTable set, it never pushes or pops, so all tags in a
                        // cell become siblings.
                        ArrayList<XmlWriter> cellStack = new ArrayList<XmlWriter>();
                        cellStack.add(cellElem);
                        for (Iterator iterator = cell.getElements().iterator(); iterator.hasNext();) {
                            Element elemCell = (Element) iterator.next();
                            // Text runs become text elements and tags go through writeTag; any
                            // other element kind in a cell is left out.
                            if (elemCell instanceof ElementText)
                                cellElem.startTag("text").endTag(((ElementText) elemCell).getText());
                            else
                            if (elemCell instanceof BaseTag)
                                writeTag(elemCell, cellStack, true);
                        }

                    }

                }

                // Trims the shared stack back to the size recorded before the table.
                for (; stackDepth < stack.size(); stack.remove(stack.size() - 1))
                    net.evsavo.env.DebugTrap.trap();

                net.evsavo.env.DebugTrap.trap(stackDepth != stack.size());
                // Adds the difference between the recorded size and the current stack size to the
                // count of end tags to ignore.
                nestIgnore += stackDepth - stack.size();
            }
            // The folder example is written into whatever writer is on top of the stack after the
            // last element.
            stack.get(stack.size() - 1).openElement( "folder example:\n<folder name='Folder name' description='Place folder description here'>\n" +
                "<out select='/node' nickname='My node'/>\n" +
                "</folder>\n" );
            doc.finish();
        }
        catch (TinyException te) {
            // Error code 8 is used, and the original message and cause are kept.
            throw new TagException(8, te.getMessage(), null, te);
        }
    }

    /**
     * Writes one tag under the top of the stack and, outside tables, adjusts the stack for start
     * and end tags.
     */
    private static void writeTag(Element elem, ArrayList<XmlWriter> stack, boolean inTable) throws TinyException {
        BaseTag tag = (BaseTag) elem;
        // Spaces in the node name become hyphens, so a name "a b" is written as element "a-b".
        String elementName = tag.tagNodeName().replace(' ', '-');
        XmlWriter tagElem = stack.get(stack.size() - 1).startTag(elementName);
        // Each attribute becomes a child element holding its value as text; keys and values are
        // cast to String.
        for (Object o : tag.getAttributes().entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            tagElem.elementWithText((String) entry.getKey(), (String) entry.getValue());
        }

        // Start types push the new element and give it a placeholder text child; end types pop;
        // every other type leaves the stack as it is.
        if (!inTable)
            switch (tag.getXmlType()) {
                case 2:
                case 3:
                case 4:
                case 22:
                case 25:
                    stack.remove(stack.size() - 1);
                    break;
                case 6:
                case 8:
                case 10:
                case 21:
                case 24:
                    stack.add(tagElem);
                    tagElem.startTag("text").endTag("optionally add text and/or tags here");
                    break;
            }
    }

    /**
     * Runs the program.
     *
     * @param args
     *            Command-line arguments.
     */
    public static void main(String args[]) throws Exception {
        // Exactly two arguments are required: the template file and the schema file to create.
        if (args.length != 2) {
            System.err.println("usage: GetSchemaVisitor template_file schema_file");
            return;
        }

        InputStream template;
        try {
            // On a missing file, the absolute path is printed before the exception is rethrown.
            template = new FileInputStream(args[0]);
        } catch (FileNotFoundException fnf) {
            System.err.println("File not found: " + new File(args[0]).getAbsolutePath());
            throw fnf;
        }
        System.out.println("Template: " + new File(args[0]).getAbsolutePath());

        OutputStream schema;
        try {
            schema = new FileOutputStream(args[1]);
        } catch (FileNotFoundException fnf) {
            System.err.println("File not found: " + new File(args[1]).getAbsolutePath());
            throw fnf;
        }
        System.out.println("  Report: " + new File(args[1]).getAbsolutePath());
        // processSetup must run before buildSchema; the schema is written to the opened output
        // stream, which is then closed.
        ProcessReportAPI report = new ProcessTxt(template);
        report.processSetup();
        report.buildSchema(schema);
        schema.close();
        System.out.println("Schema file created");
    }
}
