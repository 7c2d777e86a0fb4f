/*
 * Walks every element of a Document with an ElementCursor and writes an XML schema of its tags and
 * shallow tables, interleaved with explanatory comments. The nodes list acts as a stack of
 * builders, and each tag is written under the last builder. Tags of types 6, 8, 10 and 24 push
 * themselves so that following tags nest inside them, while types 2, 3, 4 and 25 pop. Tables get
 * one element per row and per cell, and each cell's contents are written flat. main opens the
 * template and schema files, sets up a ProcessTxt report and calls its buildSchema.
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
import java.util.Map;

import net.evsavo.document.ElementCursor;
import net.evsavo.document.Document;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.XmlElementBuilder;
import net.evsavo.env.xml.XmlStreamWriter;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;

/**
 * Writes a UDT schema file describing the tags and tables of a template.
 *
 */
public class GetSchemaVisitor {
    /**
    * Processes a Document and writes the UDT schema describing its tags and tables.
    * @param doc  The document to search.
    * @param out  The stream to send the result to.
    *
    * @throws java.io.IOException
    * @throws net.evsavo.tags.TagException
     */
    public static void process(Document doc, OutputStream out) throws IOException, TagException {
        XmlStreamWriter writer = XmlStreamWriter.create(out, false);
        writer.addComment("Evsavo Reports UDT schema file");
        XmlElementBuilder root = writer.addElement("evsavo-user-tags");
        root.addComment("These tag elements become the tree nodes in the UDT window.\n" +
                "You may also place a <folder> node in the list (see end of file).");
        // this holds the current node we're adding to and all the parents of that node
        ArrayList nodes = new ArrayList();
        // The base of the builder stack; tags outside any open block are written here.
        nodes.add(root.addElement("tags"));            // structural node

        // Makes the tag-usage comment appear only once, just before the first tag that is not a
        // closing type.
        boolean first = true;
        // Counts tables written so far; it both names them "table 1", "table 2", … and emits the
        // table comment only once.
        int numTables = 0;
        int currentLevel = 0;
        for (ElementCursor cursor = new ElementCursor(doc); cursor.hasNext(); ) {
            Element e = cursor.next();

            if (e instanceof BaseTag) {
                switch (((BaseTag)e).getXmlType()) {
                    case 2:
                    case 3:
                    case 4:
                    case 25:
                        // Normally currentLevel is 0 and nodes holds at least the base, so the
                        // closing tag is written and pops the stack; otherwise it is written with
                        // single=true and nothing is popped.
                        if (currentLevel < nodes.size()) {
                            add(e, nodes, false);
                        } else {
                            Checks.trap();
                            currentLevel--;
                            add(e, nodes, true);        // structural node
                        }
                        break;
                    default:
                        if (first) {
                            first = false;
                            XmlElementBuilder n = (XmlElementBuilder)nodes.get(nodes.size() - 1);
                            n.addComment("Evsavo tags are placed using their name and attributes for their properties.\n" +
                                    "forEach, if, and link nodes may have tags, text, and folder nodes between " +
                                    "the start and end node.\n" +
                                    "You may also add the description attribute which will be the tooltip for " +
                                    "this node in the UDT window.");
                        }
                        add(e, nodes, false);
                }
            } else if (e instanceof ElementTable && cursor.depth() <= 2) {
                if (numTables == 0) {
                    XmlElementBuilder n = (XmlElementBuilder)nodes.get(nodes.size() - 1);
                    n.addComment("Each table has a name, description, 1..N rows and each row has 1..N cells.\n" +
                            "Each row must have the same number of cells. Merging of cells is not supported.\n" +
                            "The contents of each cell can be tags, text, and/or folders.");
                }
                // Records the stack height before the table so any levels left open afterwards can
                // be trimmed back to it.
                int firstLevel = nodes.size();

                ElementTable table = (ElementTable)e;
                numTables++;
                XmlElementBuilder tableElement = ((XmlElementBuilder)nodes.get(nodes.size() - 1)).addElement("table");
                tableElement.setAttribute("name", "table " + numTables);
                tableElement.setAttribute("description", "table " + numTables + " description");

                for (int rowPos = 0; rowPos < table.getNumRows(); rowPos++) {
                    ElementRow row = table.getRow(rowPos);
                    XmlElementBuilder rowElement = tableElement.addElement("row");

                    for (int cellPos = 0; cellPos < row.getNumCells(); cellPos++) {
                        ElementCell cell = row.getCell(cellPos);
                        XmlElementBuilder cellElement = rowElement.addElement("cell");

                        // A one-entry stack rooted at the cell, so tags inside a cell never touch
                        // the main nodes stack.
                        ArrayList cells = new ArrayList();
                        cells.add(cellElement);

                        for (Iterator pr = cell.getBody().iterator(); pr.hasNext(); ) {
                            Element child = (Element)pr.next();
                            // Text runs become <text> children; anything that is neither text nor
                            // a tag is skipped.
                            if (child instanceof ElementText) {
                                cellElement.addElement("text").addText(((ElementText)child).getText());
                                continue;
                            }

                            if (!(child instanceof BaseTag))
                                continue;

                            // With single=true the tag and its attributes are written but nothing
                            // is pushed, so a cell's tags stay flat under the cell element.
                            add(child, cells, true);        // structural node
                        }
                    }
                }
                // The table code above uses only the separate cells list, so this normally removes
                // nothing; any extra levels are cut back to firstLevel.
                while (firstLevel < nodes.size()) {
                    Checks.trap();
                    nodes.remove(nodes.size() - 1);        // structural node
                }
                Checks.trap(firstLevel != nodes.size());
                currentLevel += firstLevel - nodes.size();
            }
        }

        // The folder example goes into whichever builder is innermost at the end, which is the
        // base "tags" element when every opened block was closed.
        XmlElementBuilder n = (XmlElementBuilder)nodes.get(nodes.size() - 1);
        n.addComment("folder example:\n" +
                "<folder name='Folder name' description='Place folder description here'>\n" +
                "<out select='/node' nickname='My node'/>\n" +
                "</folder>\n");

        writer.close();
    }

    /**
     * Writes the tag as a child of the innermost builder, named by tagNodeName and carrying all
     * its attributes; unless single is set, it then adjusts the stack according to the tag's type.
     */
    private static void add(Element e, ArrayList nodes, boolean single) {
        BaseTag tag = (BaseTag)e;

        XmlElementBuilder parent = (XmlElementBuilder)nodes.get(nodes.size() - 1);
        XmlElementBuilder element = parent.addElement(tag.tagNodeName());
        Map attrs = tag.getAttributes();

        for (Iterator pr = attrs.entrySet().iterator(); pr.hasNext(); ) {
            Map.Entry me = (Map.Entry)pr.next();
            // Keys and values are cast to String, so a non-String map entry throws
            // ClassCastException.
            element.setAttribute((String)me.getKey(), (String)me.getValue());
        }

        if (single)
            return;

        switch (tag.getXmlType()) {
            case 2:
            case 3:
            case 4:
            case 25:
                // The closing tag has already been written inside the block it ends. Example: a
                // type 6 tag, then a plain tag, then a type 2 tag puts both later tags under the
                // type 6 element and then returns to the outer level.
                nodes.remove(nodes.size() - 1);        // structural node
                break;
            case 6:
            case 8:
            case 10:
            case 24:
                // Following tags become children of this element until a tag of a closing type
                // pops it; a placeholder text child is seeded first.
                nodes.add(element);                    // structural node
                element.addElement("text").addText("optionally add text and/or tags here");
                break;
            default:
                break;
        }
    }


    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: GetSchemaVisitor template_file schema_file");
            return;
        }

        FileInputStream tmplt;
        try {
            // On a missing file, the absolute path is printed before the exception is rethrown.
            tmplt = new FileInputStream(args[0]);
        } catch (FileNotFoundException ex) {
            System.err.println("File not found: " + new File(args[0]).getAbsolutePath());
            throw ex;
        }
        System.out.println("Template: " + new File(args[0]).getAbsolutePath());

        OutputStream out;
        try {
            out = new FileOutputStream(args[1]);
        } catch (FileNotFoundException ex) {
            System.err.println("File not found: " + new File(args[1]).getAbsolutePath());
            throw ex;
        }
        System.out.println("  Report: " + new File(args[1]).getAbsolutePath());

        // The template is parsed as a ProcessTxt report, and processSetup runs before the schema
        // is built.
        ProcessReportAPI report = new ProcessTxt(tmplt);
        report.processSetup();

        report.buildSchema(out);

        out.close();
        System.out.println("Schema file created");
    }
}
