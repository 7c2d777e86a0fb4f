/*
 * Base for visitors that walk template elements and write results into the ProcessContext's output
 * body. Subclasses implement visit, which takes an element and the iterator and returns the
 * iterator to continue with. The helpers copy elements unless the context is skipping, search
 * backwards along element links, and read the table, row and cell under the body's cursor.
 */
package net.evsavo.engine;

import java.io.IOException;
import java.util.Map;

import net.evsavo.document.DocBody;
import net.evsavo.document.DocIterator;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;

abstract class BaseVisitor {
    protected final ProcessContext context;
    BaseVisitor(ProcessContext ctx) {
        context = ctx;
    }

    abstract DocIterator visit(Element elem, DocIterator si) throws DataSourceException,
            TagException, IOException, TemplateParseException, OutputLimitationException, InvalidImportException;

    protected DocIterator copyElement(Element elem, DocIterator si) {
        // While skipping, the element is dropped. Otherwise the result of Element.dup is appended
        // rather than the element itself. The iterator is returned unchanged either way.
        if (context.isSkipping()) return si;

        context.getBody().append(Element.dup(elem));
        return si;
    }

    protected Map<String, Object> getParameters2() {
        return context.getReport().getParameters();
    }

    protected ElementChar findCharOf(Element elem) {
        // A type-35 element is cast to a paragraph end, and its paragraph's last content is
        // returned at once when it is a character. For a type-33 element, the last content of its
        // start is taken instead. In every case not returned directly, the search runs backwards
        // for a type-3 element, starting before the chosen element, and gives null if none is
        // found.
        if (elem.getType() == 35) {
            ElementPara para = ((ElementParaEnd)elem).getPara();
            elem = para.getContents().getLast();
            if (elem instanceof ElementChar) {
                return (ElementChar)elem;
            }
        } else if (elem.getType() == 33) {
            elem = ((ElementContentControlEnd)elem)
                    .getStart()
                    .getContents()
                    .getLast();
        }
        elem = findPrevOfType(3, elem);
        return elem != null ? (ElementChar)elem : null;
    }

    protected Element findPrevOfType(int type, Element elem) {
        // The search starts at the previous element, so the given element is never returned
        // itself; elem must not be null.
        elem = elem.getPrev();
        while (elem != null && !isElementOfType(type, elem)) {
            elem = elem.getPrev();
        }
        return elem;
    }

    protected boolean isTagOfType(int type, BaseTag tag) {
        return tag != null && tag.getXmlType() == type;
    }

    protected boolean isElementOfType(int type, Element elem) {
        return elem != null && elem.getType() == type;
    }

    protected Element getPenultimate() {
        DocBody body = context.getBody();
        // This is the second-to-last element; with fewer than two elements the index is below
        // zero.
        return body.getElement(body.getElementCount() - 2);
    }
    protected int getCurrentRowIndex() {
        // The cursor's position in the body is converted to a row index within the current table.
        return context.getBody().getRowIndexAt(context.getBody().indexOf(context.getBody().getCursor()));
    }

    protected int getCurrentCellIndex() {
        return context.getBody().getCellIndexAt(context.getBody().indexOf(context.getBody().getCursor()));
    }

    protected boolean isBodyFlagged() {
        return context.getBody().isFlagged();
    }
    protected ElementTable getTable() {
        return context.getBody().getCurrentTable();
    }

    protected ElementRow getCurrentRow() {
        return getTable().getRow(getCurrentRowIndex());
    }

    protected ElementCell getCurrentCell() {
        // Both the row and the cell come from the cursor position, within the body's current
        // table.
        return getTable().getRow(getCurrentRowIndex()).getCell(getCurrentCellIndex());
    }

    protected void clearBody() {
        DocBody body = context.getBody();
        // The loop relies on each removeElement call shrinking the body and ends only when the
        // body is empty.
        while(!body.isEmpty()) {
            body.removeElement();
        }
    }

}
