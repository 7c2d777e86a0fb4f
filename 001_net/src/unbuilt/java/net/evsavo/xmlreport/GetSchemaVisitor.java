/*
 * Turns a template document into an XML schema file that lists its tags and tables. process walks
 * the body with a BodyIterator and writes through an XmlDocumentWriter, and add places one element
 * per tag. Open elements are kept in the list parents, used as a stack whose last entry receives
 * the next node. Tags of XML types 6, 8, 10 and 24 push their node and types 2, 3, 4 and 25 pop
 * it, so nested tags come out nested. Table cell contents go on a separate stack, and main opens
 * the two files and asks a ProcessTxt report to build the schema.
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

import net.evsavo.document.BodyIterator;
import net.evsavo.document.Document;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlWriterFactory;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.xml.XmlDocumentWriter;
import net.evsavo.util.xml.XmlElementWriter;

/**
 * Writes a UDT schema file listing the tags and tables of a template.<br>
 *
 */
public class GetSchemaVisitor
{
    /**
     * Writes the schema of the tags and tables in document to schema.
     *
     * @param document the document (the template).
     * @param schema   the stream to write the schema to.
     * @throws IOException  if there is an I/O (file read) error.
     * @throws TagException if there is an error in the data.
     */
    public static void process(Document document, OutputStream schema) throws IOException, TagException
    {
        try
        {
            // Every TinyException raised while writing, from here to the end of the try block, is
            // turned into a TagException by the catch below.
            XmlDocumentWriter w = XmlWriterFactory.createWriter(schema, false);
            XmlElementWriter node = w.addComment("Acme Docs UDT schema file");
            node = w.addElement("evsavo-user-tags");
            node.addComment("These tag elements become the tree nodes in the UDT window.\nYou may also" +
                " place a <folder> node in the list (see end of file).");
            // Seeded with the "tags" element, so the stack is never empty and a closing tag with
            // no open node still has somewhere to go.
            ArrayList parents = new ArrayList();
            parents.add(node.addElement("tags"));

            // first limits the tag explanation comment to one, and tables numbers the table
            // elements from 1.
            boolean first = true;
            int tables = 0;
            int parentDepth = 0;
            BodyIterator nextIterator = new BodyIterator(document);
            while (nextIterator.hasNext())
            {
                Element frag = nextIterator.next();
                if (frag instanceof BaseTag)
                {
                    BaseTag tag = (BaseTag) frag;
                    // The XML type alone picks the case: 2, 3, 4 and 25 are treated as closing
                    // tags, and every other type as an opening or plain tag.
                    switch(tag.getXmlType())
                    {
                    case 2:
                    case 3:
                    case 4:
                    case 25:
                    // parents.size() > 1 means some node was pushed above "tags"; only then may a
                    // closing tag pop, otherwise it would pop the root "tags" element.
                    if (parentDepth < parents.size() && parents.size() > 1)
                        add(frag, parents, false);
                    else
                    {
                      // do as if on root node
                      Checks.trap();
                  	  // An unmatched closing tag is written inline under the current top, so the
                  	  // stack is left as it is.
                  	  parentDepth--;
                   	  add(frag, parents, true);
                    }
                    break;

                    default:
                        // The comment goes on the current top of the stack just before the first
                        // non-closing tag, even if that tag is nested.
                        if (first)
                        {
                            first = false;
                            node = (XmlElementWriter) parents.get(parents.size() - 1);
                            node = node.addComment("Acme tags are placed using their name and attributes for their properties.\nforEach, if, and link nodes may have tags, text, and folder nodes between the start and end node.\nYou may also add the description attribute which will be the tooltip for this node in the UDT window.");
                          }
                        add(frag, parents, false);
                    }
                    
                }

                else if (frag instanceof ElementTable && nextIterator.getDepth() <= 2)        // save room by not displaying sub-tables.
                {
                    // The explanatory comment is written only once, just before the first table.
                    if (tables == 0)
                    {
                        // first table, add comment.
                        node = (XmlElementWriter) parents.get(parents.size() - 1);
                        node.addComment("Each table has a name, description, 1..N rows and each row has 1..N cells.\nEach row must have the same number of cells. Merging of cells is not supported.\nThe contents of each cell can be tags, text, and/or folders.");
                    }
                    ElementTable table = (ElementTable) frag;

                    tables++;
                    node = (XmlElementWriter) parents.get(parents.size() - 1);
                    // Tables are named by a running count, so the second table written gets name
                    // "table 2" and description "table 2 description".
                    XmlElementWriter tableNode = node.addElement("table");
                    tableNode.addAttribute("name", "table " + tables);
                    tableNode.addAttribute("description", "table " + tables + " description");
                    int size = parents.size();

                    for (int i = 0; i < table.getNumRows(); i++)
                    {
                        ElementRow row = table.getRow(i);
                        XmlElementWriter rowNode = tableNode.addElement("row");
                        for (int j = 0; j < row.getNumCells(); j++)
                        {
                            ElementCell cell = row.getCell(j);
                            XmlElementWriter cellNode = rowNode.addElement("cell");
                            // Each cell gets its own stack holding only the cell element, and its
                            // tags are added inline, so they stay flat inside the cell and cannot
                            // change the main parents.
                            ArrayList cellParents = new ArrayList();
                            cellParents.add(cellNode);
                            for (Element frag2 : (Iterable<Element>) cell.getBody())
                            {
                                if (frag2 instanceof ElementText)
                                {
                                    // Plain text in a cell becomes a text element; body elements
                                    // that are neither text nor tags are skipped.
                                    cellNode.addElement("text").setText(((ElementText) frag2).getText());
                                }
                                else if (frag2 instanceof BaseTag)
                                    add(frag2, cellParents, true);
                            }
                        }
                    }
                    while (size < parents.size())
                    {
                        // cleanup any missing end tags.
                        Checks.trap();
                        parents.remove(parents.size() - 1);
                    }
                    // if any tags were missing in the cell(s) the size of parents is different and parentDepth must be fixed.
                    Checks.trapIf(size != parents.size());
                    parentDepth += size - parents.size();
                }
            }
            
            // Whatever element is on top of the stack at the end, normally "tags", gets the folder
            // example comment.
            node = (XmlElementWriter) parents.get(parents.size() - 1);
            node.addComment("folder example:\n" +
                "<folder name='Folder name' description='Place folder description here'>\n" +
                "<out select='/node' nickname='My node'/>\n" +
                "</folder>\n");

            w.complete();
        }
        catch (TinyException e)
        {
            // The TinyException is wrapped as a TagException with code 8, keeping its message and
            // the cause.
            throw new TagException(8, e.getMessage(), null, e);
        }
    }


    /**
     * Add the tag node to the schema tag list and change parents appropriately.
     *
     * @param frag    the frag containing the current BaseTag.
     * @param parents the list of parents. We may add or remove parents to this list.
     * @param inline  if true, parents is not changed.
     * @throws TinyException if there is a schema error.
     */
    private static void add(Element frag, ArrayList parents, boolean inline) throws TinyException
    {
        BaseTag tag = (BaseTag) frag;

        // The new element always goes under the current top of the stack, before the stack is
        // pushed or popped.
        XmlElementWriter parent = (XmlElementWriter) parents.get(parents.size() - 1);
        XmlElementWriter node = parent.addElement(tag.tagNodeName());

        // Keys and values are cast to String, so a non-String attribute would throw
        // ClassCastException.
        Set attribs = tag.getAttributes().entrySet();
        for (Map.Entry entry : (Set<Map.Entry>) attribs)
        {
        	node.addAttribute((String)entry.getKey(), (String)entry.getValue());
        }

        if (!inline)
        {
            switch(tag.getXmlType())
            {
            // The node is pushed so that the following tags become its children, and a placeholder
            // text child marks where content goes.
            case 6:
            case 8:
            case 10:
            case 24:
                parents.add(node);
                node = node.addElement("text");
                node.setText("optionally add text and/or tags here");
                break;

            // The closing tag's own element is written as the last child of the node it closes,
            // then that node is popped. For example, with the stack [tags, A], the closing element
            // goes under A and the stack returns to [tags].
            case 2:
            case 3:
            case 4:
            case 25:
                parents.remove(parents.size() - 1);
                break;

            default:
                break;
            }
        }
    }

    /**
     * Writes the schema file of a template.
     *
     * @param argv the command line parameters - [template_file schema_file]
     */
    public static void main(String[] argv) throws Exception
    {
        // Exactly two arguments are needed, the template path and the schema path; anything else
        // prints usage and returns.
        if (argv.length != 2)
        {
            System.err.println("usage: GetSchemaVisitor template_file schema_file");
            return;
        }

        FileInputStream templ;
        try
        {
            templ = new FileInputStream(argv[0]);
        }
        catch (FileNotFoundException e)
        {
            System.err.println("File not found: " + new File(argv[0]).getAbsolutePath());
            // The absolute path is printed first so a wrong relative path is easy to see, then the
            // exception is rethrown.
            throw e;
        }
        System.out.println("Template: " + new File(argv[0]).getAbsolutePath());

        OutputStream sch;
        try
        {
            sch = new FileOutputStream(argv[1]);
        }
        catch (FileNotFoundException e)
        {
            System.err.println("File not found: " + new File(argv[1]).getAbsolutePath());
            throw e;
        }
        System.out.println("  Report: " + new File(argv[1]).getAbsolutePath());

        // processSetup must run before buildSchema, which writes the schema to sch; sch is closed
        // only after buildSchema succeeds.
        ProcessReportAPI report = new ProcessTxt(templ);
        report.processSetup();
        report.buildSchema(sch);
        sch.close();
        System.out.println("Schema file created");
    }

}
