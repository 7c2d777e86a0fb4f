/*
 * Writes a schema XML file from a template document. It holds one node per template tag, with that
 * tag's attributes, under evsavo-user-tags/tags, plus a table/row/cell structure for each table
 * found at depth two or less. process walks the document once and keeps a stack of writer nodes in
 * parents. add writes each tag under the top of that stack. Outside cells, add pushes for tag
 * types 6, 8, 10 and 24 and pops for 2, 3, 4 and 25, so block contents nest under their opening
 * node. main loads a template through ProcessTxt and asks it for the schema.
 */
package net.evsavo.xmlreport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import net.evsavo.document.Document;
import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlWriterFactory;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.xml.XmlDocumentWriter;
import net.evsavo.util.xml.XmlElementWriter;

/**
 * Visitor that walks the template looking for tags so a schema file can be built.
 *
 */
public class GetSchemaVisitor {

    /**
     * Process the document tree and build the schema file.
     *
     * @param document
     * @param out
     * @throws IOException
     * @throws TagException
     */
    public static void process(Document document, OutputStream out) throws IOException,
            TagException {
        // Output is a comment followed by evsavo-user-tags/tags, which holds one node per
        // template tag, then one table node per table, and a closing folder example.
        try {
            XmlDocumentWriter ele = XmlWriterFactory.createWriter(out, false);

            ele.addComment2("Evsavo Reports UDT schema file");

            XmlElementWriter ele2 = ele.addChild("evsavo-user-tags");
            ele2.addComment2("These tag elements become the tree nodes in the UDT window.\n" +
                    "You may also place a <folder> node in the list (see end of file).");
            // Stack of open writer nodes; the last entry receives new nodes. It starts with the
            // tags node, which the end-tag guard below never pops.
            ArrayList<XmlElementWriter> parents = new ArrayList<XmlElementWriter>();
            parents.add(ele2.addChild("tags"));
            // firstTag emits the tag comment once. tables numbers the tables and triggers the
            // once-only table comment. tags counts block ends still owed to blocks that were
            // opened inside table cells.
            boolean firstTag = true;
            int tables = 0;
            int tags = 0;
            // iterate over every element/tag in the document
            for (DocumentElementIterator iter = new DocumentElementIterator(document); iter.hasNext(); ) {
                Element next = iter.next();
                if (next instanceof BaseTag) {
                    BaseTag baseTag = (BaseTag) next;
                    switch (baseTag.getXmlType()) {
                        case 2:
                        case 3:
                        case 4:
                        case 25:
                            // A block end pops its parent only when no cell-opened block is owed
                            // an end and a parent above the tags node exists. Otherwise it is
                            // written without popping and tags drops by one. For example, with
                            // only the tags node on the stack and tags at 0, an end is written
                            // flat and tags becomes -1.
                            if (tags <= 0 && parents.size() > 1) {
                                add(next, parents, false);
                                break;
                            }
                            DebugTrace.trace();
                            tags--;
                            add(next, parents, true);
                            break;

                        default:
                            if (firstTag) {
                                firstTag = false;
                                parents.get(parents.size() - 1).addComment2(
                                        "Evsavo tags are placed using their name and attributes for their properties.\n" +
                                        "forEach, if, and link nodes may have tags, text, and folder nodes between the start " +
                                        "and end node.\nYou may also add the description attribute which will be the " +
                                        "tooltip for this node in the UDT window.");
                            }
                            add(next, parents, false);
                            break;
                    }
                } else if (next instanceof ElementTable && iter.depth() <= 2) {
                    // we only support tables at the top level or 1 level in
                    if (tables == 0)
                        parents.get(parents.size() - 1).addComment2(
                                "Each table has a name, description, 1..N rows and each row has 1..N cells.\n" +
                                        "Each row must have the same number of cells. Merging of cells is not supported.\n" +
                                        "The contents of each cell can be tags, text, and/or folders.");
                    ElementTable table = (ElementTable)next;
                    // Tables are numbered from 1 in document order, which gives names such as
                    // 'table 1' with the description 'table 1 description'.
                    tables++;
                    XmlElementWriter tableEl = parents.get(parents.size() - 1).addChild(
                            "table");
                    tableEl.setAttribute("name", "table " + tables);
                    tableEl.setAttribute("description", "table " + tables + " description");

                    int start = parents.size();
                    for (int rows = 0; rows < table.getNumRows(); rows++) {
                        ElementRow row = table.getRow(rows);
                        XmlElementWriter rowEl = tableEl.addChild("row");
                        for (int cells = 0; cells < row.getNumCells(); cells++) {
                            ElementCell cell = row.getCell(cells);
                            XmlElementWriter cellEl = rowEl.addChild("cell");
                            // Each cell gets its own one-entry parent list. Tags inside the cell
                            // are therefore written flat, directly under the cell node in
                            // cell-body order, and the outer stack is left unchanged.
                            ArrayList<XmlElementWriter> cellParents = new ArrayList<XmlElementWriter>();
                            cellParents.add(cellEl);
                            // Only text and tags in the cell body, and in its paragraphs, are
                            // written. Text becomes a text child carrying the same characters.
                            for (DocumentElementIterator cellIter = new DocumentElementIterator(cell.getBody());
                                    cellIter.hasNext(); ) {
                                Element e = cellIter.next();
                                if (e instanceof ElementText)
                                    cellEl.addChild("text").setText2(((ElementText)e).getText());
                                else if (e instanceof BaseTag)
                                    add(e, cellParents, true);
                            }
                        }
                    }

                    // Removes any parents above the height recorded in start; the next lines add
                    // the number removed to tags.
                    while (start < parents.size()) {
                        DebugTrace.trace();
                        parents.remove(parents.size() - 1);
                    }
                    DebugTrace.traceIf(start != parents.size());
                    tags += start - parents.size();
                    // The table's contents are written: the walk goes on after its end. A block
                    // that a cell opens and the table leaves open (a Word row loop, whose end is
                    // in the paragraph after the table) is counted, so its end pops nothing.
                    Element end;
                    // Skips the table's elements, which the cell pass has already written. It
                    // stops only at the ElementTableEnd of this same table, so the end of a nested
                    // table does not stop it. Suppose a cell opens a type 6 block whose type 2 end
                    // lies after the table: tags is left at 1, so that end is written without a
                    // pop and tags returns to 0. An opener and an end that are both inside the
                    // table cancel out.
                    do {
                        end = iter.next();
                        if (end instanceof BaseTag) {
                            switch (((BaseTag) end).getXmlType()) {
                                case 2:
                                case 3:
                                case 4:
                                case 25:
                                    tags--;
                                    break;
                                case 6:
                                case 8:
                                case 10:
                                case 24:
                                    tags++;
                                    break;
                            }
                        }
                    } while (!(end instanceof ElementTableEnd)
                            || ((ElementTableEnd) end).getTable() != table);
                }
            }

            // The folder example goes under whatever parent is on top after the walk, which is the
            // tags node when every block was closed.
            parents.get(parents.size()-1).addComment2(
                "folder example:\n" +
                "<folder name='Folder name' description='Place folder description here'>\n" +
                "<out select='/node' nickname='My node'/>\n" +
                "</folder>\n");
            ele.close();

        } catch (TinyException e) {
            // Writer failures surface as a TagException with code 8, keeping the message and
            // cause.
            throw new TagException(8, e.getMessage(), null, e);
        }

    }

    /**
     * Writes one tag as a child of the top of parents, named by tagNodeName and carrying every
     * attribute as a string. With insideCell set, the stack is left unchanged. Otherwise an end
     * type removes the top parent, and an opener becomes the new top and gets a placeholder text
     * child ahead of the nodes nested under it.
     */
    private static void add(Element tag, ArrayList<XmlElementWriter> parents, boolean insideCell) throws TinyException {
        BaseTag baseTag = (BaseTag)tag;
        XmlElementWriter itemEl = parents.get(parents.size() - 1).addChild(baseTag.tagNodeName());
        for (Map.Entry attrs : (Set<Map.Entry>) baseTag.getAttributes().entrySet())
            itemEl.setAttribute((String) attrs.getKey(), (String) attrs.getValue());

        if (!insideCell) {
            switch (baseTag.getXmlType()) {
                case 2:
                case 3:
                case 4:
                case 25:
                    parents.remove(parents.size() - 1);
                    break;
                case 6:
                case 8:
                case 10:
                case 24:
                    parents.add(itemEl);
                    itemEl.addChild("text").setText2("optionally add text and/or tags here");
                    break;
            }
        }

    }

    /**
     * Expects the template path, then the schema output path. With any other number of arguments
     * it prints usage and returns. A file that cannot be opened is reported with its absolute
     * path, and the exception is rethrown.
     */
    public static void main(String[] arguments) throws Exception {
        // Check the arguments
        if (arguments.length != 2) {
            System.err.println("usage: GetSchemaVisitor template_file schema_file");
            return;
        }
        // Open the template and schema files.
        FileInputStream tempIn;
        try {
            tempIn = new FileInputStream(arguments[0]);
        } catch (FileNotFoundException e) {
            System.err.println("File not found: " + new File(arguments[0]).getAbsolutePath());
            throw e;
        }
        System.out.println("Template: " + new File(arguments[0]).getAbsolutePath());
        OutputStream outDoc;
        try {
            outDoc = new FileOutputStream(arguments[1]);
        } catch (FileNotFoundException e) {
            System.err.println("File not found: " + new File(arguments[1]).getAbsolutePath());
            throw e;
        }
        System.out.println("  Report: " + new File(arguments[1]).getAbsolutePath());

        // The template is loaded with ProcessTxt and set up before buildSchema writes into the
        // output stream, which is closed afterwards.
        ProcessReportAPI processor = new ProcessTxt(tempIn);
        processor.processSetup();

        processor.buildSchema(outDoc);
        outDoc.close();
        System.out.println("Schema file created");
    }
}
