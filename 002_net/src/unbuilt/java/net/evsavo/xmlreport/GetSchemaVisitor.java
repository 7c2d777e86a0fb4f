/*
 * Writes an XML schema for the UDT editor from the tags and tables met while walking a template
 * with DocIterator. process keeps a stack of output nodes, fe, whose top is the parent for the
 * next tag. add writes a tag under that top and, depending on its XML type, pushes the new node or
 * pops the top. Tables become table, row and cell nodes whose contents bypass the stack. main
 * opens both files from the command line and delegates to ProcessTxt.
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

import net.evsavo.document.DocIterator;
import net.evsavo.document.Element;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementText;
import net.evsavo.document.SubDocument;
import net.evsavo.env.TraceException;
import net.evsavo.env.xml.TinyWriteDocument;
import net.evsavo.env.xml.TinyWriteElement;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;

/**
 * Create a schema file that gets used by the UDT editor.
 */
public class GetSchemaVisitor {

    /**
     * Write a UDT schema for the tags and tables in the template.
     *
     * @param template  What to scan the tags from.
     * @param schemaOut Where to write the schema file out to.
     * @throws IOException   If the schema cannot be written.
     * @throws TagException  If invalid tag encountered.
     */
    public static void process(SubDocument template, OutputStream schemaOut) throws IOException, TagException {

        // The node tree is built up first and output by the write() call at the end of the method.
        TinyWriteDocument outXml = TinyWriteDocument.create(schemaOut, false);
        outXml.addComment2("Acme Reports UDT schema file");
        TinyWriteElement root = outXml.addElement("evsavo-user-tags");
        root.addComment2("These tag elements become the tree nodes in the UDT window.\nYou may also place a <folder> node in the list (see end of file).");

        // each fe entry is a node parent - the top is the current node
        ArrayList fe = new ArrayList(); // of TinyWriteElement

        // tagsNode is the stack bottom, so tags outside any open parent land directly under tags.
        TinyWriteElement tagsNode = root.addElement("tags");
        fe.add(tagsNode);

        int depth = 0;

        int numTables = 0;
        boolean firstTag = true;
        for (DocIterator di = new DocIterator(template); di.hasNext(); ) {
            Element elem = (Element) di.next();
            if (elem instanceof BaseTag) {
                BaseTag tag = (BaseTag) elem;
                switch (tag.getXmlType()) {
                    case 2:
                    case 3:
                    case 4:
                    case 25:
                        // These types pop only while depth is below fe's size. With depth 0 and fe
                        // holding tagsNode plus one open parent, 0 < 2, so the tag is written
                        // under that parent and the parent is popped, leaving size 1.
                        if (depth < fe.size())
                            add(elem, fe, false);
                        else {
                            // Otherwise the tag is still written, but one=true leaves the stack as
                            // it is and depth drops by one instead.
                            TraceException.trace();
                            --depth;
                            add(elem, fe, true);
                        }
                        break;
                    default: {
                        // The explanation comment is written once, under the current parent,
                        // before the first tag of another type, even a type 5 tag that add then
                        // skips.
                        if (firstTag) {
                            firstTag = false;
                            TinyWriteElement lastNode = (TinyWriteElement) fe.get(fe.size() - 1);
                            lastNode.addComment2("Acme tags are placed using their name and attributes for their properties.\n" +
                                               "forEach, if, and link nodes may have tags, text, and folder nodes between the start and end node.\n" +
                                               "You may also add the description attribute which will be the tooltip for this node in the UDT window.");
                        }

                        add(elem, fe, false);
                    }
                }
            } else if (elem instanceof ElementTable) {
                // skip tables deeper than two levels of the iterator stack
                if (di.stackSize() > 2)
                    continue;

                if (numTables == 0) {
                    TinyWriteElement lastNode = (TinyWriteElement) fe.get(fe.size() - 1);
                    lastNode.addComment2("Each table has a name, description, 1..N rows and each row has 1..N cells.\n" +
                                       "Each row must have the same number of cells. Merging of cells is not supported.\n" +
                                       "The contents of each cell can be tags, text, and/or folders.");
                }

                ElementTable et = (ElementTable) elem;

                // Tables are numbered from 1 in document order, so the third gets name "table 3"
                // and description "table 3 description".
                ++numTables;
                TinyWriteElement tableNode = ((TinyWriteElement) fe.get(fe.size() - 1)).addElement("table");
                tableNode.addAttribute2("name", "table " + numTables);
                tableNode.addAttribute2("description", "table " + numTables + " description");
                int thisDepth = fe.size();
                // table doesn't add to stack

                // note that merging is ignored.
                for (int rNum = 0; rNum < et.getNumRows(); rNum++) {
                    ElementRow er = et.getRow(rNum);
                    TinyWriteElement rowNode = tableNode.addElement("row");
                    for (int cNum = 0; cNum < er.getNumCells(); cNum++) {
                        ElementCell ec = er.getCell(cNum);
                        TinyWriteElement cellNode = rowNode.addElement("cell");

                        // Each cell has its own one-entry stack with the cell node on top, and its
                        // tags are added with one=true, so tags inside a cell never nest. Text
                        // elements become text children and other elements are dropped.
                        ArrayList cellFe = new ArrayList();
                        cellFe.add(cellNode);
                        for (Iterator e = ec.getBody().iterator(); e.hasNext(); ) {
                            Element elemC = (Element) e.next();
                            if (elemC instanceof ElementText) {
                                cellNode.addElement("text").setText(((ElementText) elemC).getText());
                            } else if (elemC instanceof BaseTag)
                                add(elemC, cellFe, true);
                        }
                    }
                }
                // Cell tags never touch fe, so fe keeps the size recorded in thisDepth. The loop
                // trims anything above it, and any shortfall left is traced and added to depth.
                while (thisDepth < fe.size()) {
                    TraceException.trace();
                    fe.remove(fe.size() - 1);
                }
                TraceException.traceIf(thisDepth != fe.size());
                depth += thisDepth - fe.size();
            }
        }

        // add folder sample
        TinyWriteElement lastNode = (TinyWriteElement) fe.get(fe.size() - 1);
        // The folder example goes under the top of the stack, which is tagsNode when every opened
        // parent was closed.
        lastNode.addComment2("folder example:\n" +
                           "<folder name='Folder name' description='Place folder description here'>\n" +
                           "<out select='/node' nickname='My node'/>\n" +
                           "</folder>\n");

        outXml.write();
    }

    /**
     * Add this tag under the current parent. Unless one is set, start tags are pushed onto the "fe" stack and end
     * tags pop it.
     *
     * @param elem What to add.
     * @param fe   Stack of parent items.
     * @param one  If true the stack is left unchanged.
     */
    private static void add(Element elem, ArrayList fe, boolean one) {
        BaseTag tag = (BaseTag) elem;
        // Type 5 tags are left out of the schema entirely, before any node is created.
        switch (tag.getXmlType()) {
            case 5:
                return;
        }
        // Every other tag, closing types included, is written under the current top with one
        // attribute per entry of its attribute map, whose keys and values are cast to String.
        TinyWriteElement tagElem = ((TinyWriteElement) fe.get(fe.size() - 1)).addElement(tag.tagNodeName());
        for (Iterator eProp = tag.getAttributes().entrySet().iterator(); eProp.hasNext(); ) {
            Map.Entry de = (Map.Entry) eProp.next();
            tagElem.addAttribute2((String) de.getKey(), (String) de.getValue());
        }

        switch (tag.getXmlType()) {
            case 2:
            case 3:
            case 4:
            case 25: {
                if (one)
                    break;
                // closes the current parent
                fe.remove(fe.size() - 1);
                break;
            }
            // These types open a parent: the node is pushed so later tags nest inside it until a
            // closing type pops it, and a placeholder text child marks where the user may add
            // content.
            case 6:
            case 8:
            case 10:
            case 24: {
                if (one)
                    break;
                // contains other data
                fe.add(tagElem);
                tagElem.addElement("text").setText("optionally add text and/or tags here");
                break;
            }
            default:
                break;
        }
    }

    /**
     * User entry point.
     *
     * @param args Command line arguments.
     */
    public static void main(String[] args) throws Exception {
        // A wrong argument count prints usage and returns normally rather than throwing.
        if (args.length != 2) {
            System.err.println("usage: GetSchemaVisitor template_file schema_file");
            return;
        }

        FileInputStream template;
        try {
            template = new FileInputStream(args[0]);
        } catch (FileNotFoundException fnf) {
            // The absolute path is printed to help locate the file, then the exception is rethrown
            // so main fails.
            System.err.println("File not found: " + new File(args[0]).getAbsolutePath());
            throw fnf;
        }
        System.out.println("Template: " + new File(args[0]).getAbsolutePath());

        OutputStream out;
        try {
            out = new FileOutputStream(args[1]);
        } catch (FileNotFoundException fnf) {
            System.err.println("File not found: " + new File(args[1]).getAbsolutePath());
            throw fnf;
        }
        System.out.println("  Report: " + new File(args[1]).getAbsolutePath());
        // processSetup runs before buildSchema is handed the output stream, which is closed once
        // buildSchema returns.
        ProcessReportAPI pr = new ProcessTxt(template);
        pr.processSetup();
        pr.buildSchema(out);
        out.close();

        System.out.println("Schema file created");
    }

}
