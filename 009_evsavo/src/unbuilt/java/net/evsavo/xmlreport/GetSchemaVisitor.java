/*
 * Walks a parsed template Document with DocIterator and writes an XML description of its tags and
 * shallow tables through an XmlDocumentWriter. headStack holds the XmlWriter that new nodes go
 * under: writeTagNode pushes a node for some tag types and pops for others, so nodes between a
 * start and its end nest inside the start. Tables are written row by row and cell by cell, each
 * cell with its own small stack. main builds the template with ProcessTxt and hands schema
 * building to buildSchema.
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
import net.evsavo.document.Document;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlWriterFactory;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.xml.XmlDocumentWriter;
import net.evsavo.util.xml.XmlWriter;

public class GetSchemaVisitor {
    public static void process(Document doc, OutputStream os) throws IOException, TagException {
            try {
                    XmlDocumentWriter be = XmlWriterFactory.createWriter(os, false);
                    be.writeComment("Evsavo Reports UDT schema file");
                    // root is the top node; every later node hangs below the "tags" child that
                    // seeds headStack next.
                    XmlWriter root = be.text("evsavo-user-tags");
                    root.startElement("These tag elements become the tree nodes in the UDT window.\n" +
                            "You may also place a <folder> node in the list (see end of file).");
                    // The last element is the writer that new nodes are added under; it starts
                    // with just the "tags" node.
                    ArrayList headStack = new ArrayList();
                    headStack.add(root.text("tags"));
                    // tableCount numbers tables from 1 for their generated names and also gates
                    // the one-time table explanation.
                    int tableCount = 0;
                    int tagDepth = 0;
                    // tagSet stays true until the first tag whose type is not 2, 3, 4 or 25, so
                    // the tag explanation is written once, just before that tag.
                    boolean tagSet = true;
                    DocIterator it = new DocIterator(doc);
                    while (it.hasNext()) {
                        Element elem = it.nextElement();
                        if (elem instanceof BaseTag) {
                            // Types 2, 3, 4 and 25 are the ones writeTagNode pops the stack for
                            // when close is false.
                            switch (((BaseTag) elem).getXmlType()) {
                                case 2:
                                case 3:
                                case 4:
                                case 25:
                                    // When tagDepth has reached the stack size, the tag is written
                                    // with close true, so no pop happens, and tagDepth is
                                    // decremented.
                                    if (tagDepth >= headStack.size()) {
                                        Diagnostics.trap();
                                        --tagDepth;
                                        writeTagNode(elem, headStack, true);
                                    } else
                                        writeTagNode(elem, headStack, false);
                                    break;

                                default:
                                    if (tagSet) {
                                        tagSet = false;
                                        ((XmlWriter) headStack.get(headStack.size() - 1)).startElement("Evsavo tags are placed using their name and attributes for their properties.\n" +
                                                "forEach, if, and link nodes may have tags, text, and folder nodes between the start and end node.\n" +
                                                "You may also add the description attribute which will be the tooltip for this node in the UDT window.");
                                    }
                                    writeTagNode(elem, headStack, false);
                                    break;
                            }
                        } else if (elem instanceof ElementTable && it.depth() <= 2) {
                            // The explanation is sent only before the first table, while
                            // tableCount is still 0.
                            if (tableCount <= 0)
                                ((XmlWriter) headStack.get(headStack.size() - 1)).startElement("Each table has a name, description, 1..N rows and each row has 1..N cells.\n" +
                                        "Each row must have the same number of cells. Merging of cells is not supported.\n" +
                                        "The contents of each cell can be tags, text, and/or folders.");
                            ElementTable table = (ElementTable) elem;
                            ++tableCount;
                            XmlWriter tbl = ((XmlWriter) headStack.get(headStack.size() - 1)).text("table");
                            // Names come from the running count, e.g. the third table gets "table
                            // 3" and "table 3 description".
                            tbl.writeNamespace2("name", "table " + tableCount);
                            tbl.writeNamespace2("description", "table " + tableCount + " description");
                            // startCnt saves the stack size so anything left pushed while writing
                            // the table can be popped afterwards.
                            int startCnt = headStack.size();
                            for (int r = 0; r < table.getRowCount(); ++r) {
                                ElementRow row = table.getRow(r);
                                XmlWriter trow = tbl.text("row");
                                for (int c = 0; c < row.getCellCount(); ++c) {
                                    ElementCell cell = row.getCell(c);
                                    XmlWriter tc = trow.text("cell");
                                    // Each cell gets a fresh stack based on its own writer, and
                                    // its tags are written with close true, so nothing inside a
                                    // cell pushes or pops either stack.
                                    ArrayList cellStack = new ArrayList();
                                    cellStack.add(tc);
                                    // Only text and tag elements in a cell body are written; text
                                    // becomes a "text" child carrying the element's text, and
                                    // other elements are skipped.
                                    for (Iterator it2 = cell.getBody().iterator(); it2.hasNext();) {
                                        Element elem2 = (Element) it2.next();
                                        if (elem2 instanceof ElementText) {
                                            XmlWriter xw = tc.text("text");
                                            xw.endElement(((ElementText) elem2).getText());
                                        } else if (elem2 instanceof BaseTag) {
                                            writeTagNode(elem2, cellStack, true);
                                        }
                                    }
                                }
                            }
                            // Pops anything above startCnt so the stack returns to its size before
                            // the table.
                            for (; startCnt < headStack.size(); ) {
                                Diagnostics.trap();
                                headStack.remove(headStack.size() - 1);
                            }
                            Diagnostics.trapIf(startCnt != headStack.size());
                            // tagDepth is shifted by the difference between the saved and current
                            // stack sizes.
                            tagDepth += startCnt - headStack.size();
                        }
                    }

                    ((XmlWriter) headStack.get(headStack.size() - 1)).startElement("folder example:\n" +
                            "<folder name='Folder name' description='Place folder description here'>\n" +
                            "<out select='/node' nickname='My node'/>\n" +
                            "</folder>\n");


                    be.close();
            } catch (TinyException te) {
                // TinyException from the writer is rethrown as TagException code 8 with the
                // original as cause, so callers see only IOException or TagException.
                throw new TagException(8, te.getMessage(), null, te);
            }

    }

    /**
     * Adds a child named by tagNodeName under the top of headStack and copies each attribute entry
     * through writeNamespace2; keys and values must be Strings or the casts fail. With close true
     * it stops there. Otherwise types 2, 3, 4 and 25 pop, types 6, 8, 10 and 24 push, and other
     * types leave the stack alone.
     */
    private static void writeTagNode(Element elem, ArrayList headStack, boolean close) throws TinyException {
        BaseTag tag = (BaseTag) elem;
        XmlWriter tagNode = ((XmlWriter) headStack.get(headStack.size() - 1)).text(tag.tagNodeName());
        Map amap = tag.getAttributes();
        for (Iterator it = amap.entrySet().iterator(); it.hasNext();) {
            Map.Entry ae = (Map.Entry) it.next();
            tagNode.writeNamespace2((String)ae.getKey(), (String)ae.getValue());
        }
        if (close)
            return;
        switch (tag.getXmlType()) {
            case 2:
            case 3:
            case 4:
            case 25:
                // The node was already written under the current top, so it becomes the last child
                // of the node that was pushed, and the pop returns to the outer level.
                headStack.remove(headStack.size() - 1);
                break;

            case 6:
            case 8:
            case 10:
            case 24:
                // Pushing makes later nodes children of this one, and a placeholder "text" child
                // marks where nested content may go.
                headStack.add(tagNode);
                XmlWriter xw = tagNode.text("text");
                xw.endElement("optionally add text and/or tags here");
                break;

        }
    }

    public static void main (String[] args) throws Exception {
        // Expects exactly a template path and a schema path; any other count prints usage and
        // returns.
        if (args.length != 2)
        {
            System.err.println ("usage: GetSchemaVisitor template_file schema_file");
            return;
        }
        FileInputStream fis;
        try {
            fis = new FileInputStream(args[0]);
        } catch (FileNotFoundException e) {
            System.err.println("File not found: " + new File (args[0]).getAbsolutePath());
            // The failing path is printed in absolute form before the exception is rethrown.
            throw (e);
        }
        System.out.println("Template: " + new File (args[0]).getAbsolutePath());
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(args[1]);
        } catch (FileNotFoundException e) {
            System.err.println("File not found: " + new File (args[1]).getAbsolutePath());
            throw (e);
        }
        System.out.println("  Report: " + new File (args[1]).getAbsolutePath());

        ProcessReportAPI pr = new ProcessTxt(fis);
        // processSetup must run before buildSchema, which is given fos; fos is closed here
        // afterwards.
        pr.processSetup();
        pr.buildSchema(fos);
        fos.close();
        System.out.println ("Schema file created");
    }

}
