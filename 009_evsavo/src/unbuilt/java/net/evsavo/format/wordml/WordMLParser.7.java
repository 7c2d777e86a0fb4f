/*
 * Builds a document model from WordprocessingML XML by sending each XML element to a Handler
 * object that reacts to its start tag, its text and its end tag. The handlers share the parser's
 * state: the current container with its body, table, row, property stack and pending elements, the
 * field and shape states, the open-bookmark list, the table style fields and the table nesting
 * count. Many start handlers pass another handler map to registerImageIds before the element's
 * child tags are read. Starts and ends must come in pairs: tables and table properties push onto
 * propertyStack in start() and pop in end(), a complex field goes through begin, separate and end,
 * and a bookmark end only closes a bookmark whose start was registered earlier.
 */
package net.evsavo.format.wordml;

import java.io.IOException;
import java.util.Map;
import java.util.StringTokenizer;
import net.evsavo.document.Document;
import net.evsavo.document.ListBody;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyles;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.drawing.EdgeProperty;
import net.evsavo.document.element.drawing.ReferenceFrame;
import net.evsavo.document.element.drawing.RelativeTo;
import net.evsavo.document.element.drawing.TextWrapping;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.drawing.ElementGroupShape;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.document.element.word.NumberingFormat;
import net.evsavo.document.element.word.TextDirection2;
import net.evsavo.document.element.word.VerticalAlignment;
import net.evsavo.document.element.word.ElementPermEnd;
import net.evsavo.document.element.word.ElementPermStart;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficePackage;
import net.evsavo.format.OpenXmlFormat;
import net.evsavo.util.AssertException;

/**
 * One instance is passed as the context argument to every handler call, so all handlers read and
 * write the same document, style and counter fields below.
 */
public class WordMLParser extends OpenXmlFormat {

    /**
     * Writes into the object element of the current shape state, which is used without a null
     * check, so that element must already exist when this tag starts.
     */
    private static class OleObjectHandler extends Handler {
        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) throws TinyException,
                WordMLException {
            String relationship = atts.getValue("r:id");
            // The part is loaded only when a relationship id is present. The ProgID is set in
            // every case, even when the attribute is absent.
            if (relationship != null && relationship.length() > 0) {
                // The id is stored on the object before loadPart is called with it, so the object
                // records its relationship before the part is read.
                context.getShapeState().object.setRelationshipId(relationship);
                context.loadPart(relationship);
            }

            String progId = atts.getValue("ProgID");
            context.getShapeState().object.setProgId(progId);
        }
    }

    /**
     * The note handlers all write into the shared noteProps object. The position text is stored as
     * given, without parsing.
     */
    private static class NotePositionHandler extends Handler {
        @Override
        public void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            context.noteProps.setPosition(atts.getValue("w:val"));
        }
    }

    private static class NoteNumberFormatHandler extends Handler {
        @Override
        public void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            // Each tag builds a new NumberingFormat from the w:val text and replaces any format
            // set earlier.
            context.noteProps.numberFormat = new NumberingFormat(atts.getValue("w:val"));
        }
    }

    private static class NoteIdHandler extends Handler {
        @Override
        public void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            String id = atts.getValue("w:id");
            // A missing or empty id becomes 0. A non-numeric id throws NumberFormatException.
            if (id != null && id.length() != 0) {
                context.noteProps.setId(Integer.parseInt(id));
            } else {
                // The trap is called first, and parsing then carries on with the fallback id.
                Diagnostics.trap();
                context.noteProps.setId(0);
            }
        }
    }

    /**
     * Only the start tag matters here. The revision count from w:val goes straight into the
     * document settings.
     */
    private static class RevisionHandler extends Handler {
        @Override
        public void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            // A missing or non-numeric value throws NumberFormatException.
            int value = Integer.parseInt(atts.getValue("w:val"));
            context.document.getSettings().setRevision(value);
        }
    }

    /**
     * Only character data is handled, since the start and end callbacks stay the empty defaults
     * from Handler. For the result to be only the tag's text, the stored title has to start out
     * empty.
     */
    private static class TitleHandler extends Handler {
        @Override
        public void characters(WordMLParser context, String qName, String ch) {
            // Text can arrive in pieces, so each piece is appended to the title stored so far.
            context.document.getSettings().setTitle(context.document.getSettings().getTitle() + ch);
        }
    }

    private static class SubjectHandler extends Handler {
        @Override
        public void characters(WordMLParser context, String qName, String ch) {
            // Text can arrive in pieces, so each piece is appended to the subject stored so far.
            context.document.getSettings().setSubject(context.document.getSettings().getSubject() + ch);
        }
    }

    /**
     * Each text chunk is parsed on its own, and every chunk that parses overwrites the version
     * stored before it.
     */
    private static class VersionHandler extends Handler {
        @Override
        public void characters(WordMLParser context, String qName, String ch) {
            try {
                // The value is parsed as a float and then truncated, so "12.0000" stores 12. Text
                // that does not parse leaves the version as it was.
                float version = Float.parseFloat(ch);
                context.document.getSettings().setVersion((int) version);
            } catch (NumberFormatException e) {
                // The exception is not rethrown, so text that does not parse never stops the
                // parse.
                Diagnostics.trap();
            }
        }
    }

    /**
     * Holds the elements of the shape currently being built. A has method is true only when that
     * element has been set.
     */
    private static class ElementHolder {
        /**
         * AnchorHandler sets wrapping, relativeTo and referenceFrame on this block.
         */
        public ElementBlock block;
        /**
         * Set by the textbox handlers. TextboxStyleHandler ignores its attributes while this is
         * null.
         */
        public ElementTextbox textbox;
        public ElementPict pict;
        /**
         * OleObjectHandler writes the relationship id and ProgID into this object.
         */
        public ElementObject object;
        public ElementChart chart;
        public ElementChartNative nativeChart;

        public ElementDrawing drawing;
        /**
         * These two fields have package access and no has method, unlike the fields above.
         */
        ElementShape shape;
        ElementGroupShape groupShape;

        public boolean hasChart() {
            return chart != null;
        }

        public boolean hasNativeChart() {
            return nativeChart != null;
        }

        public boolean hasDrawing() {
            return drawing != null;
        }


    }

    /**
     * Keeps an int state taken from the constants below plus an active flag. The copy constructor
     * lets a caller save a snapshot and then change the working copy.
     */
    private static class ParseState2 {
        private static final int STATE_IDLE = 0;
        private static final int STATE_TEXT = 1;
        private static final int KIND_SEPARATE = 2;
        private static final int STATE_END = 3;

        /**
         * Starts at STATE_IDLE with active false when the no-argument constructor is used.
         */
        private int state;
        private boolean active;

        private ParseState2() {
            this.state = STATE_IDLE;
            this.active = false;
        }

        /**
         * Copies both fields, so the new state can change without affecting the one it came from.
         */
        private ParseState2(ParseState2 current) {
            this.state = current.state;
            this.active = current.active;
        }
    }

    /**
     * Handles one XML element: its start tag, its text and its end tag.
     */
    private abstract static class Handler {
        /**
         * The defaults do nothing, so a subclass overrides only the callbacks its tag needs.
         */
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) throws TinyException,
                WordMLException {
        }

        void characters(WordMLParser context, String qName, String ch) throws WordMLException {
        }

        /**
         * Handlers that push onto propertyStack in start() pop in here, so every start must be
         * followed by its end for the stack to stay balanced.
         */
        void end(WordMLParser context, String qName) throws TinyException, WordMLException {
        }

        /**
         * I/O failures while skipping are rethrown as WordMLException with the file name and line
         * number.
         */
        void skip(WordMLParser context) throws WordMLException {
            try {
                context.xmlReader.skip();
            } catch (IOException e) {
                throw new WordMLException(e, 2, context.getFileName(), context.getLineNumber());
            }
        }

        /**
         * I/O failures while reading are rethrown as WordMLException with the file name and line
         * number.
         */
        String readText(WordMLParser context) throws WordMLException {
            try {
                return context.xmlReader.readText();
            } catch (IOException e) {
                throw new WordMLException(e, 2, context.getFileName(), context.getLineNumber());
            }
        }
    }

    /**
     * Applies a referenced style's properties to the table properties that the container currently
     * holds.
     */
    private static class TableStyleRefHandler extends Handler {
        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            String styleId = atts.getValue("w:val");
            // Styles are looked up among the paragraph styles. An unknown id or missing table
            // properties leaves everything unchanged.
            ParaStyle style = context.document.getSettings().getParaStyle(styleId);
            if (style != null && context.getContainer().tableProps != null) {
                // The properties are applied in place to the object held by the container, which
                // is the same object the table or style owns.
                context.getContainer().tableProps.applyStyle(style.getStyleProps());
            }
        }
    }

    private static class TableStyleHandler extends Handler {
        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            // The table style collection is created once, on the first table style, and attached
            // to the base paragraph style.
            if (context.tableStyles == null) {
                context.tableStyles = new TableStyles();
                ((TableStyle) context.baseParaStyle).setTableStyles(context.tableStyles);
            }
            // Every style definition gets a new TableStyle named Normal. Its type comes from
            // w:type, and null is passed when that attribute is missing.
            context.baseTableStyle = new TableStyle(context.document, "Normal");
            context.baseTableStyle.setType(atts.getValue("w:type"));
            // Property tags inside the style definition write into this style until end() pops it.
            context.getContainer().propertyStack.push(context.baseTableStyle);
            // Passes the paragraph handler map to registerImageIds for the tags inside the style
            // definition.
            context.registerImageIds(WordMLParser.paragraphHandlers);
        }

        @Override
        void end(WordMLParser context, String qName) {
            context.getContainer().propertyStack.pop();
            // The style is registered under its type, and a later style of the same type is added
            // with the same key.
            context.tableStyles.add(context.baseTableStyle.getType(), context.baseTableStyle);
            // Clearing the field marks that no table style is open. end() relies on start() having
            // set it, so the two must pair.
            context.baseTableStyle = null;
        }
    }

    /**
     * Picks where table property tags write to: a style's table properties or the current table's.
     * It keeps that choice on the property stack until end().
     */
    private static class TablePropsHandler extends Handler {
        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            // Passes the style handler map to registerImageIds for the child property tags.
            context.registerImageIds(WordMLParser.styleHandlers);
            // Inside a style definition the properties belong to the style. Otherwise they belong
            // to the table being parsed.
            if (context.baseParaStyle != null) {
                context.getContainer().tableProps = ((TableStyle) context.baseParaStyle).getTableProps();
            } else {
                context.getContainer().tableProps = context.getContainer().table.getTableProps();
            }
            // While this is the top of the stack, the property tags that follow write into it.
            context.getContainer().propertyStack.push(context.getContainer().tableProps);
        }

        @Override
        void end(WordMLParser context, String qName) {
            // tableProps is read from the stack top before the pop, so it still refers to the
            // properties pushed in start(), provided every child tag pushed and popped in pairs.
            context.getContainer().tableProps = (ElementTableProps) context.getContainer().propertyStack.peek();
            context.getContainer().propertyStack.pop();
        }
    }

    /**
     * Builds one table from its rows, then either appends it to the outer body or merges its rows
     * into a table just before it with the same style.
     */
    private static class TableHandler extends Handler {
        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            context.registerImageIds(WordMLParser.tableHandlers);
            // end() pops a container, so the fields reset below belong to the container that is
            // current after this call.
            context.applyTableState(context.getContainer());
            // Row index and body are reset so that nothing from an enclosing table carries into
            // this one.
            context.getContainer().rowIndex = 0;
            context.getContainer().body = null;
            // A new table object is made for every table tag. Whether it is merged into an earlier
            // table is decided only in end().
            context.getContainer().table = new ElementTable();
            // The depth counts up for each table that opens inside another one and goes back down
            // in end().
            context.getContainer().table.setNestingLevel(++context.count);
            // The table's parent is always the document, whatever its nesting depth.
            context.getContainer().table.setParent(context.document);
            // Property tags inside the table write into whatever is on top of this stack until
            // end() pops it.
            context.getContainer().propertyStack.push(context.getContainer().table.getTableProps());
        }

        /**
         * Closes the table started in start(). A table with no rows returns here and is neither
         * added nor merged.
         */
        @Override
        void end(WordMLParser context, String qName) {
            // The properties pushed in start() come off first, so the stack is balanced on both
            // exit paths below.
            context.getContainer().propertyStack.pop();
            ElementTable table = context.getContainer().table;
            // An empty table still clears tableProps, pops its container and lowers the depth, so
            // the state matches what it was before start().
            if (table.getRowCount() == 0) {
                context.getContainer().tableProps = null;
                context.popContainer();
                context.count--;
                return;
            }
            boolean addTable = true;
            // a table directly after another one with the same style is merged into that one
            if (!table.isFloating() && context.getOuterContainer(1).body.size() > 0) {
                Element element = context.getOuterContainer(1).body.last();
                if (element instanceof ElementTable) {
                    ElementTable previous = (ElementTable) element;
                    // The two tables are the same style when both have no style id or both have
                    // equal ids. A floating table on either side never merges.
                    if (!previous.isFloating() && (table.getTableProps().getStyleId() == null
                            && previous.getTableProps().getStyleId() == null
                            || table.getTableProps().getStyleId() != null
                            && table.getTableProps().getStyleId().equals(previous.getTableProps().getStyleId()))) {
                        // The rows move into the earlier table, so this table object is discarded
                        // afterwards.
                        for (int row = 0; row < table.getRowCount(); row++) {
                            // For example, if the earlier table has style id "Grid" and 2 rows and
                            // this one has "Grid" and 3 rows, the earlier table ends up with 5
                            // rows and nothing new is appended.
                            previous.addRow(table.getRow(row));
                        }
                        // The trap fires when this table has more column widths than the earlier
                        // one. The extra widths are still copied below.
                        Diagnostics.trapIf(previous.getTableProps().getColumnWidths().size()
                                < table.getTableProps().getColumnWidths().size());
                        // Only columns the earlier table lacks are copied. For example, if the
                        // earlier table has 3 widths and this one has 5, widths 3 and 4 are
                        // appended and the first three stay as they were.
                        for (int column = previous.getTableProps().getColumnWidths().size();
                                column < table.getTableProps().getColumnWidths().size(); column++) {
                            previous.getTableProps().getColumnWidths().add(table.getTableProps().getColumnWidths().get(column));
                        }
                        // The container now points at the merged table, so complete() below runs
                        // on the table that stays in the body.
                        table = context.getContainer().table = previous;
                        // With addTable false, the merged table is not appended a second time,
                        // since it is already the last element of the outer body.
                        addTable = false;
                    }
                }
            }
            // complete() runs once per table tag, so a table that takes in later rows is completed
            // again after each merge.
            table.complete();
            // tableProps is cleared so that later property tags outside the table do not write
            // into this table.
            context.getContainer().tableProps = null;
            // The append below happens after popContainer, so the table goes to whichever
            // container is current once this table's container is gone.
            context.popContainer();
            if (addTable) {
                context.getContainer().body.append(table);
            }
            // This matches the increment in start(), so nested tables see their own depth.
            context.count--;
        }
    }

    private static class CellPermEndHandler extends Handler {
        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            // The level passed to createPermEnd and createPermStart matches the handler: 0 for
            // paragraph, 1 for run, 2 for table, 3 for row and 4 for cell.
            ElementPermEnd end = WordMLParser.createPermEnd(atts, 4);
            ListBody body = context.getContainer().body;
            // The end goes into the current body when it already holds something, and is otherwise
            // queued in pendingElements.
            if (body != null && body.size() != 0) {
                body.append(end);
                return;
            }
            AssertException._assert(false);
            // pendingElements holds permission markers that had no element to attach to when their
            // tag was read.
            context.getContainer().pendingElements.add(end);
        }
    }

    private static class RowPermEndHandler extends Handler {
        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            Diagnostics.trap();
            ElementPermEnd end = WordMLParser.createPermEnd(atts, 3);
            // The end attaches to the last cell of the current row, or is queued when the row has
            // no cells yet.
            if (context.getContainer().row.getCellCount() > 0) {
                Diagnostics.trap();
                // Because the end goes to the last cell, it comes after everything that cell holds
                // so far.
                context.getContainer().row.getLastCell().addElement(end);
                return;
            }
            Diagnostics.trap();
            context.getContainer().pendingElements.add(end);
        }
    }

    private static class TablePermEndHandler extends Handler {
        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            ElementPermEnd end = WordMLParser.createPermEnd(atts, 2);
            // The end attaches to the last cell of the last row, or is queued when there is no
            // such cell.
            if (context.getContainer().table.getRowCount() > 0
                    && context.getContainer().table.getLastRow().getCellCount() > 0) {
                // Both counts are checked before getLastRow and getLastCell are called, so a table
                // without rows or cells never reaches these calls.
                context.getContainer().table.getLastRow().getLastCell().addElement(end);
                return;
            }
            Diagnostics.trap();
            context.getContainer().pendingElements.add(end);
        }
    }

    private static class RunPermEndHandler extends Handler {
        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            ElementPermEnd end = WordMLParser.createPermEnd(atts, 1);
            ListBody body = context.getContainer().body;
            // Unlike the cell and paragraph ends, there is no queue fallback here. The end is
            // appended directly to the current body.
            AssertException._assert(body != null && body.size() >= 2);
            body.append(end);
        }
    }

    private static class ParaPermEndHandler extends Handler {
        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            // body is used without a null check, so a paragraph-level end needs the container to
            // have a body.
            ElementPermEnd end = WordMLParser.createPermEnd(atts, 0);
            ListBody body = context.getContainer().body;
            // The end joins the children of the last paragraph, or is queued when the body does
            // not end in a paragraph.
            if (body.last() instanceof ElementPara) {
                ((ElementPara) body.last()).getChildren().append(end);
                return;
            }
            AssertException._assert(false);
            context.getContainer().pendingElements.add(end);
        }
    }

    private static class CellPermStartHandler extends Handler {
        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            Diagnostics.trap();
            ElementPermStart start = WordMLParser.createPermStart(atts, 4);
            ListBody body = context.getContainer().body;
            // The start goes into a non-empty body directly, and is otherwise queued in
            // pendingElements.
            if (body != null && body.size() != 0) {
                body.append(start);
                return;
            }
            context.getContainer().pendingElements.add(start);
        }
    }

    /**
     * Row starts are queued in pendingElements every time and are never placed directly. Table
     * starts are handled the same way.
     */
    private static class RowPermStartHandler extends Handler {
        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            Diagnostics.trap();
            ElementPermStart start = WordMLParser.createPermStart(atts, 3);
            context.getContainer().pendingElements.add(start);
        }
    }

    private static class TablePermStartHandler extends Handler {
        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            Diagnostics.trap();
            ElementPermStart start = WordMLParser.createPermStart(atts, 2);
            context.getContainer().pendingElements.add(start);
        }
    }

    private static class RunPermStartHandler extends Handler {
        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            ElementPermStart start = WordMLParser.createPermStart(atts, 1);
            // Run-level starts are appended straight to the current body.
            context.getContainer().body.append(start);
        }
    }

    private static class ParaPermStartHandler extends Handler {
        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            Diagnostics.trap();
            ElementPermStart start = WordMLParser.createPermStart(atts, 0);
            ListBody body = context.getContainer().body;
            // Paragraph-level starts are queued in pendingElements rather than placed in the body,
            // whatever the body holds.
            AssertException._assert(body == null || body.size() == 0);
            context.getContainer().pendingElements.add(start);
        }
    }

    private static class BookmarkEndHandler extends Handler {
        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            // Open bookmarks are matched by id. Only the first entry with that id is closed and
            // removed.
            int id = Integer.parseInt(atts.getValue("w:id"));
            int index = 0;
            // For example, with open entries with ids 4, 7 and 7 and an end with id 7, the loop
            // stops at index 1, closes that entry and removes it, and the second 7 stays open. An
            // id with no open entry does nothing.
            while (index < context.bookmarks.size()) {
                BookmarkEntry entry = context.bookmarks.get(index);
                if (entry.id != id) {
                    index++;
                    continue;
                }
                ListBody body = context.getContainer().body;
                // The entry is removed even when there is no body, which leaves that mark without
                // an end element.
                if (body != null) {
                    // The end refers to the same mark object as the registered start, which links
                    // the two in the body.
                    body.append(new ElementMarkEnd(entry.mark));
                }
                context.bookmarks.remove(index);
                break;
            }
        }
    }

    private static class BookmarkStartHandler extends Handler {
        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            // The mark is built before any filter runs, so the name is read even when the mark is
            // dropped.
            ElementMark mark = new ElementMark(atts.getValue("w:name"));
            // This mark is never registered, so its matching end finds no entry and is ignored.
            if (mark.getName().equals("_GoBack")) {
                return;
            }
            // a table of contents mark directly after another mark is dropped
            if (mark.getName().startsWith("_Toc") && context.getContainer().body != null
                    && context.getContainer().body.size() > 0
                    && context.getContainer().body.last() instanceof ElementMark) {
                // For example, a "_Toc5" mark that comes right after another mark is dropped, so
                // its later end finds no entry and adds nothing.
                return;
            }
            // With no body the mark is neither appended nor registered, so its end is ignored too.
            ListBody body = context.getContainer().body;
            if (body == null) {
                return;
            }
            // The id is parsed only after the filters above, so skipped marks never need one. A
            // missing or non-numeric id throws NumberFormatException.
            int id = Integer.parseInt(atts.getValue("w:id"));
            // The mark is registered before it is appended, so the entry holds the same object
            // that BookmarkEndHandler will close.
            context.bookmarks.add(new BookmarkEntry(mark, id));
            body.append(mark);
        }
    }

    private static class AnnotationHandler extends Handler {
        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            // type is used without a null check, so the tag must carry w:type. Types other than
            // the two bookmark forms are ignored.
            String type = atts.getValue("w:type");
            // This uses the same open-bookmark list as the start and end handlers, with the id
            // taken from the aml:id attribute.
            if (type.equals("Word.Bookmark.Start")) {
                ElementMark mark = new ElementMark(atts.getValue("w:name"));
                int id = Integer.parseInt(atts.getValue("aml:id"));
                context.bookmarks.add(new BookmarkEntry(mark, id));
                context.getContainer().body.append(mark);
            } else if (type.equals("Word.Bookmark.End")) {
                int id = Integer.parseInt(atts.getValue("aml:id"));
                // The first matching entry is closed and removed, as in BookmarkEndHandler. An id
                // with no open entry adds nothing.
                for (int index = 0; index < context.bookmarks.size(); index++) {
                    BookmarkEntry entry = context.bookmarks.get(index);
                    if (entry.id == id) {
                        context.getContainer().body.append(new ElementMarkEnd(entry.mark));
                        context.bookmarks.remove(index);
                        return;
                    }
                }
            }
        }
    }

    private static class HyperlinkHandler extends Handler {
        @Override
        public void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            ElementLink link = null;
            String anchor = atts.getValue("w:anchor");
            // An anchor wins over a relationship. The kind passed with the anchor differs from the
            // external-link fallback below.
            if (anchor != null) {
                // Kind 1 goes with internal targets, such as anchors here and bookmarks in
                // HlinkHandler. Kind 0 goes with destinations and the "#" fallback.
                link = new ElementLink(anchor, 1);
            } else {
                String relationship = atts.getValue("r:id");
                if (relationship != null) {
                    // The relationship target is used only when it is not null. Otherwise the link
                    // falls back to "#".
                    String target = context.packageFile.getRelationship(relationship).getTarget();
                    if (target != null) {
                        link = new ElementLink(target, relationship);
                    }
                }
                if (link == null) {
                    // For example, a tag with only r:id whose target is null gets a "#" link. A
                    // tag with neither attribute gets the same.
                    link = new ElementLink("#", 0);
                }
            }
            context.getContainer().body.append(link);
        }

        @Override
        void end(WordMLParser context, String qName) {
            // An end is always appended, so every link start appended in start() has a matching
            // end.
            context.getContainer().body.append(new ElementLinkEnd());
        }
    }

    private static class HlinkHandler extends Handler {
        @Override
        public void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            String dest = atts.getValue("w:dest");
            String bookmark = atts.getValue("w:bookmark");
            ElementLink link;
            // A non-empty destination takes precedence over a bookmark. A tag with neither still
            // produces a link, so the later end stays paired.
            if (dest != null && dest.length() > 0) {
                link = new ElementLink(dest, 0);
            } else if (bookmark != null && bookmark.length() > 0) {
                // The bookmark attribute is read again here and gives the same value as bookmark
                // above.
                link = new ElementLink(atts.getValue("w:bookmark"), 1);
            } else {
                AssertException._assert(false);
                link = new ElementLink("http://localhost", 0);
            }
            context.getContainer().body.append(link);
        }

        @Override
        void end(WordMLParser context, String qName) {
            context.getContainer().body.append(new ElementLinkEnd());
        }
    }

    private static class TextBuilderHandler extends Handler {
        @Override
        void characters(WordMLParser context, String qName, String ch) {
            // Text can arrive in several chunks. The format is copied from the current character
            // only on the first chunk, while the instruction is still empty.
            context.getFieldState().format = context.getFieldState().fieldChar.getFormat();
            if (context.getFieldState().instruction.length() == 0)
                context.getFieldState().fieldChar.copyFormat(context.getContainer().currentChar);

            // Chunks are appended in order, so an instruction that arrives as "PAGE" and then " \*
            // MERGEFORMAT" is stored as one string. The buffer must already exist, and
            // FieldCharHandler and SimpleFieldHandler create it.
            context.getFieldState().instruction.append(ch);
        }
    }

    private static class ContentStreamHandler extends Handler {
        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) throws TinyException,
                WordMLException {
            try {
                // The content is skipped when the tag opens, and the text read when it closes
                // becomes the field result.
                context.xmlReader.skip();
            } catch (IOException e) {
                // Errors here report errorPosition rather than the current line number.
                throw new WordMLException(e, 2, context.getFileName(), context.errorPosition);
            }
        }

        @Override
        void end(WordMLParser context, String qName) throws TinyException, WordMLException {
            try {
                // The result read here is what FieldCharHandler later passes to endField at the
                // field's end marker.
                context.getFieldState().result = context.xmlReader.readText();
            } catch (IOException e) {
                throw new WordMLException(e, 2, context.getFileName(), context.errorPosition);
            }
        }
    }

    private static class FieldCharHandler extends Handler {
        @Override
        public void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) throws WordMLException,
                TinyException {
            // type is used without a null check, so every field marker must carry w:fldCharType.
            String type = atts.getValue("w:fldCharType");
            // Complex fields arrive as begin, separate and end markers. The type is 2 between
            // begin and separate and 3 after separate.
            if (type.equals("begin")) {
                // applyShape and applyTableState run before the field state and body are replaced.
                // The new ListBody collects this field's runs.
                context.applyShape(context.getFieldState());
                context.applyTableState(context.getContainer());
                context.getContainer().fieldState = context.getFieldState();
                // Each field gets a new, empty buffer, so TextBuilderHandler's empty check sees
                // the first chunk of every field.
                context.getFieldState().instruction = new StringBuffer();
                context.getContainer().body = new ListBody();
                context.getFieldState().type = 2;
                // A new character is made for each field, and TextBuilderHandler copies the
                // current format into it.
                context.getFieldState().fieldChar = new ElementChar();
            } else if (type.equals("separate")) {
                AssertException._assert(context.getFieldState().type == 2);
                // Runs collected between begin and separate are thrown away. Only runs that come
                // after separate stay in the body for endField.
                context.getContainer().body.clear();
                context.getFieldState().type = 3;
            } else if (type.equals("end")) {
                AssertException._assert(context.getFieldState().type == 2 || context.getFieldState().type == 3);
                // endField receives false for the complex form, the field character with its
                // copied format, the format saved in the field state, and any result text read by
                // ContentStreamHandler.
                context.endField(false, context.getFieldState().fieldChar, context.getFieldState().format,
                        context.getFieldState().result);
            } else {
                AssertException._assert(false);
            }
            // Handlers are registered again after every marker, not just after begin.
            context.registerImageIds(WordMLParser.fieldCharHandlers);
        }
    }

    private static class SimpleFieldHandler extends Handler {
        @Override
        public void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            // The setup matches a complex field's begin marker, except that the instruction comes
            // from an attribute and there is no separate step.
            context.applyShape(context.getFieldState());
            context.applyTableState(context.getContainer());
            context.getContainer().fieldState = context.getFieldState();
            // A simple field carries its whole instruction in the attribute. Type 1 tells endField
            // it came from this form.
            context.getFieldState().instruction = new StringBuffer(atts.getValue("w:instr"));
            context.getContainer().body = new ListBody();
            context.getFieldState().type = 1;
            // Passes the simple-field handler map to registerImageIds for the field's child runs.
            context.registerImageIds(WordMLParser.simpleFieldHandlers);
        }

        @Override
        void end(WordMLParser context, String qName) throws WordMLException, TinyException {
            // Uses the current character format and passes no result text, unlike the
            // complex-field end.
            context.endField(true, context.getContainer().currentChar, null, null);
        }
    }

    private static class AnchorHandler extends Handler {
        @Override
        public void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            String anchorX = atts.getValue("anchorx");
            String anchorY = atts.getValue("anchory");
            String side = atts.getValue("side");
            String type = atts.getValue("type");

            // Missing attributes are passed to TextWrapping as null.
            context.getShapeState().block.wrapping = new TextWrapping(anchorX, anchorY, side, type);
            // The horizontal anchor decides relativeTo and the vertical anchor decides
            // referenceFrame, both read back from the wrapping just built.
            context.getShapeState().block.relativeTo = RelativeTo.parse(context.getShapeState().block.wrapping.getAnchorX());
            context.getShapeState().block.referenceFrame = ReferenceFrame.parse(context.getShapeState().block.wrapping.getAnchorY());
        }
    }

    private static class TextboxHandler2 extends Handler {
        @Override
        public void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) throws WordMLException {
            // The next line reads the textbox from the shape state, so startTextbox must leave it
            // set.
            context.startTextbox();
            // Paragraphs parsed inside the textbox go into the textbox body until end() pops the
            // container.
            context.getContainer().body = context.getShapeState().textbox.getBody();
            // Passes the textbox content map to registerImageIds for the paragraphs inside the
            // textbox.
            context.registerImageIds(WordMLParser.textboxContentTags);
        }

        @Override
        void end(WordMLParser context, String qName) throws TinyException, WordMLException {
            context.popContainer();
        }
    }


    private static class TextboxStyleHandler extends Handler {
        @Override
        public void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) throws WordMLException {
            ElementTextbox textbox = context.getShapeState().textbox;

            // Without a textbox in the current shape state, none of the attributes apply.
            if (textbox == null)
                return;

            // Each attribute below is applied only when it is present, and except for style also
            // non-empty, so an absent one leaves that textbox property as it was.
            String id = atts.getValue("id");
            if (id != null && id.length() > 0) {
                textbox.idProperty().setValue(id);
            }

            String inset = atts.getValue("inset");
            if (inset != null && inset.length() > 0) {
                Integer left = null;
                Integer top = null;
                Integer right = null;
                Integer bottom = null;

                // Insets are comma separated in left, top, right, bottom order, and any value left
                // out stays null. For example, "0.1in,0.05in" sets only left and top.
                StringTokenizer tokens = new StringTokenizer(inset);

                if (tokens.hasMoreTokens()) {
                    // nextToken(",") switches the delimiters to a comma, so the later calls split
                    // on commas as well.
                    left = parseMeasure(tokens.nextToken(","));
                }

                if (tokens.hasMoreTokens()) {
                    top = parseMeasure(tokens.nextToken(","));
                }

                if (tokens.hasMoreTokens()) {
                    right = parseMeasure(tokens.nextToken(","));
                }

                if (tokens.hasMoreTokens()) {
                    bottom = parseMeasure(tokens.nextToken(","));
                }

                // insets goes onto the shape state's textbox, which is the same object as textbox
                // in this method.
                context.getShapeState().textbox.insets = new EdgeProperty(left, top, right, bottom);
            }

            String insetMode = atts.getValue("insetmode");
            if (insetMode != null && insetMode.length() > 0) {
                Diagnostics.trap();
                // Values other than auto and custom leave the auto-inset property unchanged after
                // the trap call.
                if (insetMode.equals("auto")) {
                    textbox.autoInsetProperty().setValue(true);
                } else if (insetMode.equals("custom")) {
                    textbox.autoInsetProperty().setValue(false);
                } else {
                    Diagnostics.trap();
                }
            }

            String style = atts.getValue("style");
            if (style != null) {
                // applyTextboxStyle receives the whole style string first. The loop below then
                // handles the four names it knows itself.
                context.applyTextboxStyle(textbox, style);

                // The style is a list of name:value pairs separated by semicolons. For example,
                // "v-text-anchor:middle" gives the name "v-text-anchor" and the value "middle".
                StringTokenizer tokens = new StringTokenizer(style);

                while (tokens.hasMoreTokens()) {
                    String pair = tokens.nextToken(";");
                    int k = pair.indexOf((int) ':');
                    // For example, for "layout-flow:vertical", k is 11, so name is "layout-flow"
                    // and value is "vertical".
                    String name = pair.substring(0, k);
                    String value = pair.substring(k + 1);

                    if (name.equals("v-text-anchor")) {
                        // The vertical alignment is stored in the textbox's shape field.
                        context.getShapeState().textbox.shape = new VerticalAlignment(value);
                    } else if (name.equals("layout-flow")) {
                        context.getShapeState().textbox.setTextDirection(new TextDirection2(value));
                    } else if (name.equals("mso-next-textbox")) {
                        textbox.nextTextboxProperty().setValue(value);
                    } else if (name.equals("mso-fit-shape-to-text")) {
                        // Besides the usual on/off forms, the single letter "t" also counts as
                        // true.
                        boolean fitShapeText = parseOnOff(value) || value.equals("t");
                        textbox.fitShapeToTextProperty().setValue(fitShapeText);
                    } else {
                        if (Diagnostics.isDebug()) {
                            // flag style names that are neither handled nor known
                            boolean ok = false;
                            // In debug mode, a name not handled above is looked up in styleNames,
                            // and trapIf fires when it is not listed. Outside debug mode, such
                            // names are passed over.
                            for (int index = 0; index < styleNames.length; index++) {
                                if (styleNames[index].equals(name)) {
                                    ok = true;
                                    break;
                                }
                            }

                            Diagnostics.trapIf(!ok);
                        }
                    }
                }
            }

            // Passes the textbox tag map to registerImageIds for the child elements.
            context.registerImageIds(WordMLParser.textboxTags);
        }
    }


    /**
     * These handler maps are static, so every parser instance shares them.
     */
    private static Map<String, Handler> startHandlers;
    private static Map<String, Handler> endHandlers2;
    private static Map<String, Handler> fontFaceTags;
    private static Map<String, Handler> styleHandlers;
    private static Map<String, Handler> paragraphHandlers;
    private static Map<String, Handler> fieldHandlers;

    /**
     * The target of parsing: settings such as title, subject, version, revision and paragraph
     * styles are written into it, and new tables take it as their parent.
     */
    protected Document document;

    /**
     * Created once by TableStyleHandler, the first time a table style is seen. All later table
     * styles go into it.
     */
    private TableStyles tableStyles;
    /**
     * Non-null only between a table style's start and end. TableStyleHandler sets it and clears
     * it.
     */
    private TableStyle baseTableStyle;
    /**
     * When non-null, TablePropsHandler sends table properties to this style instead of to the
     * current table.
     */
    private ParaStyle baseParaStyle;
    /** Nesting depth of the table being parsed. */
    private int count = 0;


    /**
     * Resolves relationship ids to targets for hyperlinks.
     */
    protected OfficePackage packageFile;


}
