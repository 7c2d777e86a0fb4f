package net.evsavo.format.wordml;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import net.evsavo.document.Document;
import net.evsavo.document.ElementList;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.TableStyles;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.document.element.word.ElementPermEnd;
import net.evsavo.document.element.word.ElementPermStart;
import net.evsavo.document.element.word.FootnoteProperty;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OpcPackageReader;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.AssertException;

import org.apache.log4j.Logger;

public class WordMLReader extends OfficeMLReader {
    private static Map blockHandlers;

    private static Map assertHandlers;

    private static Map addHandlers;

    private static Map txbxContentHandlers;

    private static Map assignHandlers;

    private static Map fldCharHandlers;

    private static Map fldSimpleHandlers;

    private static Map equalsHandlers;

    private static Map factoryHandlers;

    private static Map getHandlers;

    private static Map getBottomHandlers;

    private static Map tblHandlers;

    private static Map tblPrHandlers;

    private static Map tblStylePrHandlers;

    protected Document document;

    private TableStyles tableStyles;

    private TableStyle currentTableStyle;

    private ElementSection section;

    /**
     * Open bookmarks as MarkPair entries, removed when their end is read.
     */
    public ArrayList elements;

    private ParaStyle paraStyle;

    private FootnoteProperty footnoteProperty;

    /**
     * Current table nesting depth, raised and lowered by tblControl.
     */
    private int height = 0;

    private ByteArrayOutputStream binaryBuffer;

    private boolean enabled;

    private int listIndex;

    protected int count;

    protected ArrayList items;

    private LinkedList stack;

    private boolean pending;

    private OpcPackageReader opcReader;

    private XmlSaxHandler saxHandler;

    private int dpi = 96;

    private Map idMap = new HashMap<>();

    private Map nameMap = new HashMap<>();

    private Map valueMap = new HashMap<>();

    private static Logger logger = Logger.getLogger(WordMLReader.class);

    private static String[] sides;

    /**
     * Base class for element handlers. Each hook does nothing unless a subclass overrides it.
     */
    private abstract static class WordMLControl {
        void applyText(WordMLReader reader, String path, String textContent) throws WordMLException {
        }

        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) throws TinyException, WordMLException {
        }

        void handleEnd(WordMLReader reader, String path) throws TinyException, WordMLException {
            // nothing
        }
    }

    private static class tblpPrControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            reader.currentParaStatus().table.setAbsPositioned(true);
            // Distances and positions must be integer strings, otherwise Integer.parseInt throws
            // NumberFormatException.
            String leftFromText = atts.getValue("w:leftFromText");
            if (leftFromText != null)
                reader.currentParaStatus().table.getProps().getPadding().getLeft().setValue(Integer.parseInt(leftFromText));
            String topFromText = atts.getValue("w:topFromText");
            if (topFromText != null)
                reader.currentParaStatus().table.getProps().getPadding().getTop().setValue(Integer.parseInt(topFromText));
            String rightFromText = atts.getValue("w:rightFromText");
            if (rightFromText != null)
                reader.currentParaStatus().table.getProps().getPadding().getRight().setValue(Integer.parseInt(rightFromText));
            String bottomFromText = atts.getValue("w:bottomFromText");
            if (bottomFromText != null)
                reader.currentParaStatus().table.getProps().getPadding().getBottom().setValue(Integer.parseInt(bottomFromText));

            String horzAnchor = atts.getValue("w:horzAnchor");
            // Without an anchor attribute, the relative position falls back to (byte) 2. The same
            // applies to the vertical anchor.
            if (horzAnchor != null)
                reader.currentParaStatus().table.getPositionHorizontalRelative().setDocxPositionRelative(horzAnchor);
            else
                reader.currentParaStatus().table.getPositionHorizontalRelative().setValue((byte) 2);
            String vertAnchor = atts.getValue("w:vertAnchor");
            if (vertAnchor != null)
                reader.currentParaStatus().table.getPositionVerticalRelative().setDocxPositionRelative(vertAnchor);
            else
                reader.currentParaStatus().table.getPositionVerticalRelative().setValue((byte) 2);

            String tblpX = atts.getValue("w:tblpX");
            if (tblpX != null)
                reader.currentParaStatus().table.getLeft().setValue(Integer.parseInt(tblpX));
            String tblpY = atts.getValue("w:tblpY");
            if (tblpY != null)
                reader.currentParaStatus().table.getTop().setValue(Integer.parseInt(tblpY));

            // An unsupported horizontal spec traps and is not applied. An unsupported vertical
            // spec, below, is skipped without a trap.
            String tblpXSpec = atts.getValue("w:tblpXSpec");
            if (tblpXSpec != null) {
                if (!tblpXSpec.equals("left") && !tblpXSpec.equals("center") && !tblpXSpec.equals("right"))
                    Checks.trap();
                else
                    reader.currentParaStatus().table.getPositionHorizontal().setDocxJustify(tblpXSpec);
            }
            String tblpYSpec = atts.getValue("w:tblpYSpec");
            if (tblpYSpec != null && (tblpYSpec.equals("top") || tblpYSpec.equals("center") || tblpYSpec.equals("bottom")))
                reader.currentParaStatus().table.getPositionVertical().setDocxVertAlign(tblpYSpec);
        }
    }

    private static class tblStyleControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            String styleName = atts.getValue("w:val");
            ParaStyle style = reader.document.getHeader().getStyle(styleName);
            // An unknown style name is ignored. Props are copied only while a tblPr has set
            // tableProps.
            if (style != null && reader.currentParaStatus().tableProps != null) {
                if (style.getTableProps() != null)
                    reader.currentParaStatus().tableProps.assign(style.getTableProps(), 22);
                reader.currentParaStatus().tableProps.getStyle().setValue(style.getId());
            }
        }
    }

    private static class tblStylePrControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            // The TableStyles set is created on first use and attached to the current paragraph
            // style. reader.paraStyle must therefore be set whenever a tblStylePr appears.
            if (reader.tableStyles == null) {
                reader.tableStyles = new TableStyles();
                reader.paraStyle.setTblStyles(reader.tableStyles);
            }
            reader.currentTableStyle = new TableStyle(atts.getValue("w:type"));
            reader.currentParaStatus().propStack.push(reader.currentTableStyle);
            reader.pushHandlers(tblStylePrHandlers);
        }

        @Override
        void handleEnd(WordMLReader reader, String path) {
            reader.currentParaStatus().propStack.pop();
            // The table style is stored under its w:type name only at the end, after its child
            // elements have filled it.
            reader.tableStyles.setTableStyle(reader.currentTableStyle.name, reader.currentTableStyle);
            reader.currentTableStyle = null;
        }
    }

    private static class tblPrControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            reader.pushHandlers(tblPrHandlers);
            // inside a style definition the props belong to the style, else to the current table
            if (reader.paraStyle != null)
                reader.currentParaStatus().tableProps = reader.paraStyle.getTableProps();
            else
                reader.currentParaStatus().tableProps = reader.currentParaStatus().table.getProps();
            // Auto fit is switched on before any child element of tblPr is read.
            reader.currentParaStatus().tableProps.getIsAutoFit().setValue(true);
            reader.currentParaStatus().propStack.push(reader.currentParaStatus().tableProps);
        }

        @Override
        void handleEnd(WordMLReader reader, String path) {
            // tableProps is read from the top before the pop, so after this element ends it still
            // points at the props this element filled. tblControl.handleEnd reads them and then
            // resets the field to null. The cast requires the top of the stack to be an
            // ElementTableProps.
            reader.currentParaStatus().tableProps = (ElementTableProps) reader.currentParaStatus().propStack.peek();
            reader.currentParaStatus().propStack.pop();
        }
    }

    private static class tblControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            reader.pushHandlers(tblHandlers);
            // The enclosing status is saved first. The fields set below belong to the table's own
            // status.
            reader.pushParaStatus(reader.currentParaStatus());
            reader.currentParaStatus().rowIndex = 0;
            // Inside a table there is no flat element list, because content goes into cells. The
            // bookmark handlers check for this null.
            reader.currentParaStatus().elementList = null;
            reader.currentParaStatus().table = new ElementTable();
            // Level is the nesting depth. A top-level table gets 1, and a table inside one of its
            // cells gets 2.
            reader.currentParaStatus().table.setLevel(++reader.height);
            reader.currentParaStatus().propStack.push(reader.currentParaStatus().table.getProps());
        }

        @Override
        void handleEnd(WordMLReader reader, String path) {
            reader.currentParaStatus().propStack.pop();
            ElementTable table = reader.currentParaStatus().table;
            // A table with no rows is never added to the enclosing list.
            if (table.getNumRows() == 0)
                return;

            // a table directly following a table with the same style is merged into the previous one
            boolean addTable = true;
            // Merge this table into the previous one only when neither is absolutely positioned
            // and their styles match: both have no style, or both have the same style name.
            // paraStatusAt(1) is the status saved by pushParaStatus in applyAttributes, which
            // holds the list the table would be added to.
            if (!table.isAbsPositioned() && reader.paraStatusAt(1).elementList.size() > 0) {
                Element element = reader.paraStatusAt(1).elementList.getTail();
                if (element instanceof ElementTable) {
                    ElementTable previous = (ElementTable) element;
                    if (!previous.isAbsPositioned() && (table.getProps().getStyle().getValue() == null
                            && previous.getProps().getStyle().getValue() == null || table.getProps().getStyle().getValue()
                            != null
                            && table.getProps().getStyle().getValue().equals(previous.getProps().getStyle().getValue()))) {
                        for (int rowNum = 0; rowNum < table.getNumRows(); rowNum++)
                            previous.addRow(table.getRow(rowNum));
                        // The merged table keeps the previous table's grid columns and appends
                        // only the columns past its own count. With 3 previous columns and 5 new
                        // ones, columns 3 and 4 are copied.
                        Checks.trap(previous.getProps().getGridCols().size() < table.getProps().getGridCols().size());
                        for (int col = previous.getProps().getGridCols().size(); col
                                < table.getProps().getGridCols().size(); col++)
                            previous.getProps().getGridCols().add(table.getProps().getGridCols().get(col));
                        // From here on, table is the merged table, so the border pass and
                        // normalize run over all of its rows. addTable stays false because
                        // previous is already in the list.
                        table = reader.currentParaStatus().table = previous;
                        addTable = false;
                    }
                }
            }

            // cells of the last row without their own bottom border take the row's (or table's) bottom border
            for (int rowNum = 0; rowNum < table.getNumRows(); rowNum++) {
                ElementRow row = table.getRow(rowNum);
                boolean lastRow = rowNum >= table.getNumRows() - 1;
                for (int cellNum = 0; cellNum < row.getNumCells(); cellNum++) {
                    ElementCell cell = row.getCell(cellNum);
                    CellBordersSet bordersSet = (CellBordersSet) cell.getVisitorData();
                    if (bordersSet != null) {
                        if (lastRow && !bordersSet.isBottom()) {
                            ElementTableProps override = row.getProps().getOverride();
                            if (override == null)
                                override = reader.currentParaStatus().table.getProps();
                            cell.getProps().getBorder().getBottom().assign(override.getBorder().getBottom(), 30);
                        }
                        // Clearing the marker stops a later merge from applying the last-row rule
                        // again to a row that is no longer last.
                        cell.setVisitorData(null);
                    }
                }
            }

            table.normalize();
            if (reader.currentParaStatus().tableProps != null) {
                TableStyleProps props = new TableStyleProps(reader.currentParaStatus().tableProps.getTblStyleProps());
                reader.currentParaStatus().tableProps.setTblStyleProps(props);
            }
            reader.currentParaStatus().tableProps = null;
            // The status is popped before the table is added, so the table goes into the enclosing
            // list and not the one used while reading rows. height is lowered to match the
            // increment in applyAttributes.
            reader.popParaStatus();
            if (addTable)
                reader.currentParaStatus().elementList.addLinked(table);
            reader.height--;
        }
    }

    private static class hlinkControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            ElementLink elem;
            String dest = atts.getValue("w:dest");
            String bookmark = atts.getValue("w:bookmark");
            // dest takes precedence over bookmark, and an empty string counts as absent. Every
            // link started here is closed by the ElementLinkEnd added in handleEnd.
            if (dest != null && dest.length() > 0)
                elem = new ElementLink(dest, 0);
            else if (bookmark != null && bookmark.length() > 0) {
                elem = new ElementLink(atts.getValue("w:bookmark"), 1);
            } else {
                AssertException._assert(false);
                elem = new ElementLink("http://localhost", 0); // just add something
            }
            reader.currentParaStatus().elementList.addLinked(elem);
        }

        @Override
        void handleEnd(WordMLReader reader, String path) {
            reader.currentParaStatus().elementList.addLinked(new ElementLinkEnd());
        }
    }

    private static class hyperlinkControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            ElementLink elem = null;
            String anchor = atts.getValue("w:anchor");
            // An internal anchor takes precedence over an external relationship. If neither gives
            // a target, a "#" link is added so that handleEnd still has a start to close.
            if (anchor != null) {
                elem = new ElementLink(anchor, 1);
            } else {
                String rId = atts.getValue("r:id");
                if (rId != null) {
                    String url = reader.opcReader.getRelationship((Object) rId).getTarget();
                    if (url != null)
                        elem = new ElementLink(url, rId);
                }
                if (elem == null)
                    elem = new ElementLink("#", 0);
            }
            reader.currentParaStatus().elementList.addLinked(elem);
        }

        @Override
        void handleEnd(WordMLReader reader, String path) {
            reader.currentParaStatus().elementList.addLinked(new ElementLinkEnd());
        }
    }

    private static class bookmarkStartControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            ElementMark mark = new ElementMark(atts.getValue("w:name"));
            if (mark.getName().equals("_GoBack"))
                return; // do not put this mark into the doc

            // ignore a _Toc mark that directly follows another mark
            if (mark.getName().startsWith("_Toc"))
                if (reader.currentParaStatus().elementList != null)
                    if (reader.currentParaStatus().elementList.size() > 0)
                        if (reader.currentParaStatus().elementList.getTail() instanceof ElementMark)
                            return;

            // if we are in the middle of a table, we do not have a current elements
            ElementList elements = reader.currentParaStatus().elementList;
            if (elements == null)
                return;
            // A pair is recorded only for marks that were actually added to a list. An end whose
            // start was skipped therefore finds no pair and is ignored. w:id must be an integer
            // string.
            int id = Integer.parseInt(atts.getValue("w:id"));
            MarkPair pair = new MarkPair(mark, id);
            reader.elements.add(pair);
            elements.addLinked(mark);
        }
    }

    private static class bookmarkEndControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            int id = Integer.parseInt(atts.getValue("w:id"));
            // Only the first open pair with this id is closed and removed, so a repeated end for
            // the same id adds nothing.
            for (int i = 0; i < reader.elements.size(); i++) {
                MarkPair pair = (MarkPair) reader.elements.get(i);
                if (pair.bookmarkId != id)
                    continue;

                ElementList elements = reader.currentParaStatus().elementList;
                if (elements != null)
                    elements.addLinked(new ElementMarkEnd(pair.mark));
                // note - if end is on a different level (table), just drop it

                reader.elements.remove(i);
                break;
            }
        }
    }

    /**
     * An open bookmark: the mark added to the document and the id that its end element will carry.
     * It stays in reader.elements until matched.
     */
    private static class MarkPair {
        public ElementMark mark;

        public int bookmarkId;

        public MarkPair(ElementMark mark, int id) {
            this.mark = mark;
            bookmarkId = id;
        }
    }

    private static class annotationControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            String type = atts.getValue("w:type");
            // Start and end are matched by aml:id, the same way w:id is used by bookmarkStart and
            // bookmarkEnd. An end with no open start is ignored.
            if (type.equals("Word.Bookmark.Start")) {
                ElementMark mark = new ElementMark(atts.getValue("w:name"));
                int id = Integer.parseInt(atts.getValue("aml:id"));
                MarkPair pair = new MarkPair(mark, id);
                reader.elements.add(pair);
                reader.currentParaStatus().elementList.addLinked(mark);
                return;
            }

            if (type.equals("Word.Bookmark.End")) {
                int id = Integer.parseInt(atts.getValue("aml:id"));
                for (int i = 0; i < reader.elements.size(); i++) {
                    MarkPair pair = (MarkPair) reader.elements.get(i);
                    if (pair.bookmarkId == id) {
                        reader.currentParaStatus().elementList.addLinked(new ElementMarkEnd(pair.mark));
                        reader.elements.remove(i);
                        return;
                    }
                }
                return;
            }
        }
    }

    private static class fldSimpleControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            reader.setFieldStatus(reader.currentFieldStatus());
            reader.pushParaStatus(reader.currentParaStatus());
            reader.currentParaStatus().fieldStatus = reader.currentFieldStatus();
            reader.currentFieldStatus().text = new StringBuffer(atts.getValue("w:instr"));
            reader.currentParaStatus().elementList = new ElementList();
            // Depth 1 marks a simple field whose instruction comes whole from w:instr. fldChar
            // uses depths 2 and 3.
            reader.currentFieldStatus().depth = 1;

            reader.pushHandlers(fldSimpleHandlers);
        }

        @Override
        void handleEnd(WordMLReader reader, String path) throws WordMLException, TinyException {
            reader.endField(true, reader.currentParaStatus().charProps, null);
        }
    }

    private static class fldCharControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) throws WordMLException,
                                                                                        TinyException {
            String type = atts.getValue("w:fldCharType");
            // A complex field runs as begin, instruction text, an optional separate, the result,
            // then end. Depth is 2 while the instruction is read and 3 after separate.
            if (type.equals("begin")) {
                reader.setFieldStatus(reader.currentFieldStatus());
                reader.pushParaStatus(reader.currentParaStatus());
                reader.currentParaStatus().fieldStatus = reader.currentFieldStatus();
                reader.currentFieldStatus().text = new StringBuffer();
                reader.currentParaStatus().elementList = new ElementList();
                reader.currentFieldStatus().depth = 2;
                reader.currentFieldStatus().element = null;
            } else if (type.equals("separate")) {
                AssertException._assert(reader.currentFieldStatus().depth == 2);
                // Elements collected between begin and separate are discarded, so the list holds
                // only the result runs.
                reader.currentParaStatus().elementList.clear();
                reader.currentFieldStatus().depth = 3;
            } else if (type.equals("end")) {
                AssertException._assert(reader.currentFieldStatus().depth == 2 || reader.currentFieldStatus().depth == 3);

                reader.endField(false, reader.currentFieldStatus().element, reader.currentFieldStatus().name);
            } else
                AssertException._assert(false);

            // The handler set is pushed for every fldCharType, including end.
            reader.pushHandlers(fldCharHandlers);
        }
    }

    private static class ffDataControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts)
            throws TinyException, WordMLException {
            try {
                // The ffData subtree is captured as a raw fragment, and at its end the fragment is
                // stored as the field name.
                reader.saxHandler.startFragment();
            } catch (IOException e) {
                throw new WordMLException(e, 2, reader.getCurrentPath(), reader.listIndex);
            }
        }

        @Override
        void handleEnd(WordMLReader reader, String path) throws TinyException, WordMLException {
            try {
                reader.currentFieldStatus().name = reader.saxHandler.endFragment();
            } catch (IOException e) {
                throw new WordMLException(e, 2, reader.getCurrentPath(), reader.listIndex);
            }
        }
    }

    private static class instrTextControl extends WordMLControl {
        // attrs  : null
        // content: text
        @Override
        void applyText(WordMLReader reader, String path, String textContent) {
            // Character properties are taken from the first instruction chunk only, and later
            // chunks are just appended. For fldSimple the text is never empty here, so no element
            // is created.
            if (reader.currentFieldStatus().text.length() == 0) {
                reader.currentFieldStatus().element = new ElementChar();
                reader.currentFieldStatus().element.assign(reader.currentParaStatus().charProps, 47);
            }
            reader.currentFieldStatus().text.append(textContent);
        }
    }

    private static class txbxContentControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) throws WordMLException {
            // The text box body becomes the current list until the element ends, when the saved
            // status is restored.
            reader.pushParaStatus(reader.currentParaStatus());
            reader.currentParaStatus().elementList = reader.currentBlockItem().textbox.getElementBody();
            reader.pushHandlers(txbxContentHandlers);
        }

        @Override
        void handleEnd(WordMLReader reader, String path) throws TinyException, WordMLException {
            reader.popParaStatus();
        }
    }

    private static class wrapControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            String type = atts.getValue("type");
            if (type != null)
                reader.currentBlockItem().block.getWrap().setDocxWrap(type);
            else
                reader.currentBlockItem().block.getWrap().setValue((byte) 115);
        }
    }

    private static class body_permStartControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            Checks.trap();
            ElementPermStart start = createPermStart(atts, 0);
            ElementList elements = reader.currentParaStatus().elementList;
            AssertException._assert(elements == null || elements.size() == 0);
            // The start is held in pendingElements because no paragraph list exists yet at body
            // level.
            reader.currentParaStatus().pendingElements.add(start);
        }
    }

    private static class p_permStartControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            ElementPermStart start = createPermStart(atts, 1);
            reader.currentParaStatus().elementList.addLinked(start);
        }
    }

    private static class tbl_permStartControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            Checks.trap();
            ElementPermStart start = createPermStart(atts, 2);
            reader.currentParaStatus().pendingElements.add(start);
        }
    }

    private static class tr_permStartControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            Checks.trap();
            ElementPermStart start = createPermStart(atts, 3);

            reader.currentParaStatus().pendingElements.add(start);
        }
    }

    private static class tc_permStartControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            Checks.trap();
            ElementPermStart start = createPermStart(atts, 4);
            ElementList elements = reader.currentParaStatus().elementList;
            // The start is attached directly once the cell has content, otherwise it is held in
            // pendingElements.
            if ((elements != null) && (elements.size() != 0))
                elements.addLinked(start);
            else
                reader.currentParaStatus().pendingElements.add(start);
        }
    }

    private static class body_permEndControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            ElementPermEnd end = createPermEnd(atts, 0);
            ElementList elements = reader.currentParaStatus().elementList;
            // A body-level end is put inside the last paragraph. Otherwise it waits in
            // pendingElements.
            if (elements.getTail() instanceof ElementPara) {
                ((ElementPara) elements.getTail()).getElementBody().addLinked(end);
            } else {
                AssertException._assert(false);
                reader.currentParaStatus().pendingElements.add(end);
            }
        }
    }

    private static class p_permEndControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            ElementPermEnd end = createPermEnd(atts, 1);
            ElementList elements = reader.currentParaStatus().elementList;
            AssertException._assert(elements != null && elements.size() >= 2);
            elements.addLinked(end);
        }
    }

    private static class tbl_permEndControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            Checks.trap();
            ElementPermEnd end = createPermEnd(atts, 2);
            // The end goes into the last cell of the last row when one exists. Otherwise it waits
            // in pendingElements.
            if (reader.currentParaStatus().table.getNumRows() > 0 && (reader.currentParaStatus().table.getLastRow().getNumCells() > 0))
                reader.currentParaStatus().table.getLastRow().getLastCell().addBody(end);
            else {
                Checks.trap();
                reader.currentParaStatus().pendingElements.add(end);
            }
        }
    }

    private static class tr_permEndControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            Checks.trap();
            ElementPermEnd end = createPermEnd(atts, 3);
            if (reader.currentParaStatus().row.getNumCells() > 0) {
                Checks.trap();
                reader.currentParaStatus().row.getLastCell().addBody(end);
            } else {
                Checks.trap();
                reader.currentParaStatus().pendingElements.add(end);
            }
        }
    }

    private static class tc_permEndControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            Checks.trap();
            ElementPermEnd end = createPermEnd(atts, 4);
            ElementList elements = reader.currentParaStatus().elementList;
            if ((elements != null) && (elements.size() != 0))
                elements.addLinked(end);
            else {
                AssertException._assert(false);
                reader.currentParaStatus().pendingElements.add(end);
            }
        }
    }

    /**
     * Marker stored as a cell's visitor data while rows are read. tblControl.handleEnd checks the
     * bottom flag on the last row and then clears the marker.
     */
    private static class CellBordersSet {
        private boolean leftSet = false;

        private boolean bottomSet = false;

        public void setLeftSet() {
            leftSet = true;
        }

        public void setBottom() {
            bottomSet = true;
        }

        public boolean isLeftSet() {
            return (leftSet);
        }

        public boolean isBottom() {
            return (bottomSet);
        }
    }
}
