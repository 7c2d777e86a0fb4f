/*
 * Turns the flat element stream of a Document into a nested tree of DocElement objects. The
 * constructor walks the elements once, with current as the list new items go into and stack as the
 * enclosing lists to return to; tables also go on a separate deque so rows and cells reach the
 * innermost table. Paragraphs have no end element, so an open paragraph is closed by the next
 * paragraph, table, cell end or text box end. Everything between a header and its end is skipped.
 */
package net.evsavo.debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.datasource.DataSourceTags;
import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.Document;
import net.evsavo.document.ElementDeque;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.Checks;
import net.evsavo.tags.BaseTag;

public class EvsavoDocument implements IHasBody
{
    private List body = new ArrayList();

    public List getBody()
    {
        return body;
    }

    public EvsavoDocument(Document document)
    {
        // Enclosing lists to return to when a container closes.
        ElementDeque stack = new ElementDeque();
        List current = body;
        ElementDeque tables = new ElementDeque();
        // Counts open headers; while it is above zero every element is dropped, so nested headers
        // are skipped as a whole.
        int textboxLevel = 0;

        for (DocumentElementIterator ec = new DocumentElementIterator(document); ec.hasNext();)
        {
            Element element = ec.next();
            switch (element.getType())
            {
                case Element.TYPE_HEADER:
                    textboxLevel++;
                    break;
                case Element.TYPE_HEADER_END:
                    textboxLevel--;
                    break;
            }

            if (textboxLevel > 0)
                continue;

            // This first switch closes whatever the incoming element implies; the second switch
            // then adds or opens the element itself.
            switch (element.getType())
            {
                // A new paragraph or table first closes the paragraph still open. This only
                // happens when current is the body of the paragraph opened last.
                case Element.TYPE_PARA:
                case Element.TYPE_TABLE:
                    // Example: PARA, TEXT a, PARA; at the second PARA the stack top is body, whose
                    // last item is the first paragraph with body equal to current, so current
                    // returns to body and the new paragraph becomes a sibling rather than a child.
                    if (isParagraphBody(stack, current))
                        current = (List) stack.popLast();
                    break;

                // If current is still the body of a paragraph in the cell being closed, this pops
                // it once so that case TYPE_CELL_END below pops back out of the cell. The break leaves only
                // the loop, so at most one extra pop happens.
                case Element.TYPE_CELL_END:
                    // The cell being closed is the last cell of the last row of the innermost
                    // table.
                    List rows = ((Table) tables.peekLast()).getBody();
                    List cells = ((Row) rows.get(rows.size() - 1)).getBody();
                    Cell lastt = (Cell) cells.get(cells.size() - 1);
                    List last = lastt.getBody();
                    for (Iterator iterator = last.iterator(); iterator.hasNext();)
                    {
                        Object o = iterator.next();
                        if (o instanceof Paragraph && ((Paragraph) o).getBody() == current)
                        {
                            current = (List) stack.popLast();
                            break;
                        }
                    }
                    break;
            }

            switch (element.getType())
            {
                // bitmap
                case Element.TYPE_PICT:
                    Checks.verify();
                    current.add(new Bitmap());
                    break;

                // chart
                case Element.TYPE_CHART:
                    current.add(new Chart());
                    break;

                // paragraph
                case Element.TYPE_PARA:
                    Paragraph paragraph = new Paragraph();
                    current.add(paragraph);
                    // Pushing the outer list lets a later PARA, TABLE, CELL_END or TEXTBOX_END
                    // return to it.
                    stack.add(current);
                    current = paragraph.getBody();
                    break;

                // table
                case Element.TYPE_TABLE:
                    Table table = new Table();
                    current.add(table);
                    tables.add(table);
                    // current does not change here: rows are reached through tables, and TABLE_END
                    // pops this entry back into current.
                    stack.add(current);
                    break;

                // table end
                case Element.TYPE_TABLE_END:
                    tables.popLast();
                    // Restores the list that was current when the table began, which is also the
                    // list holding the table.
                    current = (List) stack.popLast();
                    break;

                // cell
                case Element.TYPE_CELL:
                    Cell cell = new Cell();
                    // A ROW must come first for this table, since rows.get(-1) on an empty row
                    // list throws IndexOutOfBoundsException.
                    List rows = ((Table) tables.peekLast()).getBody();
                    Row lastRow = (Row) rows.get(rows.size() - 1);
                    lastRow.getBody().add(cell);
                    stack.add(current);
                    current = cell.getBody();
                    break;

                // row
                case Element.TYPE_ROW:
                    Row row = new Row();
                    ((Table) tables.peekLast()).getBody().add(row);
                    break;

                case Element.TYPE_CELL_END:
                    // Returns to the list that was current before TYPE_CELL; an open paragraph in
                    // the cell was already popped by the first switch.
                    current = (List) stack.popLast();
                    break;

                // text box
                case Element.TYPE_TEXTBOX:
                {
                    Checks.verify();
                    TextBox tb = new TextBox();
                    current.add(tb);
                    stack.add(current);
                    current = tb.getBody();
                    break;
                }
                // text box end
                case Element.TYPE_TEXTBOX_END:
                    Checks.verify();
                    // An open paragraph inside the text box is closed first, then the second pop
                    // leaves the text box itself.
                    if (isParagraphBody(stack, current))
                        current = (List) stack.popLast();
                    current = (List) stack.popLast();
                    break;

                // text
                case Element.TYPE_TEXT:
                    // The element is cast to ElementText, so a TYPE_TEXT element of another class
                    // would throw ClassCastException.
                    current.add(new Text(((ElementText) element).getText()));
                    break;

                // tag
                case Element.TYPE_EXT:
                    current.add(new Tag((BaseTag) element));
                    break;
            }
        }
    }

    /**
     * True only when the last item of the list on top of stack is a Paragraph whose body is
     * current, meaning the paragraph opened last is still open; an empty stack or empty parent
     * gives false.
     */
    private boolean isParagraphBody(ElementDeque stack, List current)
    {
        if (stack.size() == 0)
            return false;
        List parent = (List) stack.peekLast();
        if (parent.isEmpty())
            return false;
        Object o = parent.get(parent.size() - 1);
        return o instanceof Paragraph && ((Paragraph) o).getBody() == current;
    }

    public static class DocElement
    {
    }

    /**
     * Containers whose children go into body; as non-static inner classes they need an enclosing
     * EvsavoDocument, which the constructor supplies.
     */
    public abstract class BodyElement extends DocElement implements IHasBody
    {
        private List body = new ElementDeque();

        public List getBody()
        {
            return body;
        }
    }

    public class Paragraph extends BodyElement
    {
        public String toString()
        {
            return "paragraph";
        }
    }

    public class Table extends BodyElement
    {
        public String toString()
        {
            return "table";
        }
    }

    public class Row extends BodyElement
    {
        public String toString()
        {
            return "row";
        }
    }

    public class Cell extends BodyElement
    {
        public String toString()
        {
            return "cell";
        }
    }

    public class TextBox extends BodyElement
    {
        public String toString()
        {
            return "text box";
        }
    }

    public class Text extends DocElement
    {
        String text;

        public Text(String text)
        {
            this.text = text;
        }

        public String getText()
        {
            return text;
        }

        public String toString()
        {
            return text;
        }
    }

    public class Bitmap extends DocElement
    {
        public String toString()
        {
            return "bitmap";
        }
    }

    public class Chart extends DocElement
    {
        public String toString()
        {
            return "chart";
        }
    }

    /**
     * Declared static, so it can be built without an EvsavoDocument instance.
     */
    public static class Tag extends DocElement
    {
        int xmlType;
        Map attributes;
        long guid;

        public Tag(BaseTag tag)
        {
            this.xmlType = tag.getXmlType();
            attributes = new HashMap();
            // putAll copies the entries into a new HashMap, so later changes to the tag's own map
            // do not show here, though the values themselves are shared.
            attributes.putAll(tag.getAttributes());
            guid = tag.getGuid();
        }

        public int getXmlType()
        {
            return xmlType;
        }

        public Map getAttributes()
        {
            return attributes;
        }

        public long getGuid()
        {
            return guid;
        }

        public String toString()
        {
            return DataSourceTags.EnumToType(xmlType) + ' ' + attributes.toString();
        }
    }
}
