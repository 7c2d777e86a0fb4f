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
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.document.element.word.ElementAlternateContent;
import net.evsavo.document.element.word.ElementPermEnd;
import net.evsavo.document.element.word.ElementPermStart;
import net.evsavo.document.element.word.FootnoteProperty;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OoxmlPackage;
import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.AssertException;

// Reads WordprocessingML markup. The nested controls map the tags for tables, permissions,
// bookmarks, hyperlinks, fields and wrapping onto document elements.
public class WordMLReader extends OfficeXmlUtil {
    private static Map whiteKey;
    private static Map assertKey;
    private static Map addKey;
    private static Map appendKey;
    private static Map assignKey;
    private static Map charAtKey;
    private static Map clearKey;
    private static Map duplicateKey;
    private static Map endKey;
    private static Map equalsKey;
    private static Map getKey;
    private static Map asciiKey;
    private static Map bottomKey;
    private static Map causeKey;
    private static Map cellPropsKey;
    private static Map charKey;
    protected Document document;
    private TableStyles tableStyles;
    private TableStyle tableStyle;
    /**
     * Holds the MarkPair entries of bookmarks whose end has not yet been read.
     */
    public ArrayList blockItems;
    private ParaStyle currentStyle;
    private FootnoteProperty footnoteProperty;
    /**
     * Nesting depth of the tables being read; 0 outside any table.
     */
    private int tableLevel = 0;
    private ByteArrayOutputStream outputBuffer;
    private BaseTag baseTag;
    private boolean enabled;
    private int lineNumber;
    protected int depth;
    protected ArrayList autoTagParts;
    private LinkedList pendingList;
    private LinkedList openList;
    private OoxmlPackage docPackage;
    private XmlSaxHandler fragmentHandler;
    private int dpi = 96;
    private Map lookupMap = new HashMap<>();
    private Map secondaryMap = new HashMap<>();
    private ElementAlternateContent alternateContent;
    private static String[] names;

    private static class fldSimpleControl extends WordMLControl {
        private fldSimpleControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            // The field and paragraph are pushed before instr, elements and state are reset,
            // giving the field a fresh element list. State 1 marks this simple form, apart from
            // the 2 and 3 that fldChar uses.
            tg.pushField(tg.currentField());
            tg.pushPara(tg.currentPara());
            tg.currentPara().field = tg.currentField();
            // The whole instruction comes from the w:instr attribute here. For fldChar it is built
            // up piece by piece by instrTextControl.
            tg.currentField().instr = new StringBuffer(attr.getAttribute("w:instr"));
            tg.currentPara().elements = new ElementList();
            tg.currentField().state = 1;
            tg.activateMap(duplicateKey);
        }

        @Override
        // @param tg WordMLReader this is operating on.
        void end2(WordMLReader tg, String name) throws WordMLException, TinyException {
            // The simple form passes the paragraph's char element for formatting, with null
            // language and result.
            tg.completeField(true, tg.currentPara().charElement, null, null);
        }
    }

    private static class ffDataControl extends WordMLControl {
        private ffDataControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) throws TinyException, WordMLException {
            try {
                // The ffData content is captured as a raw fragment. endFragment's output becomes
                // the field's result, which fldChar end passes to completeField. IO errors are
                // rethrown with the path and line number.
                tg.fragmentHandler.beginFragment();
            } catch (IOException e) {
                throw new WordMLException(e, 2, tg.getPath(), tg.lineNumber);
            }
        }

        @Override
        void end2(WordMLReader tg, String name) throws TinyException, WordMLException {
            try {
                FieldStatus fld = tg.currentField();
                fld.result = tg.fragmentHandler.endFragment();
            } catch (IOException e) {
                throw new WordMLException(e, 2, tg.getPath(), tg.lineNumber);
            }
        }
    }

    private static class fldCharControl extends WordMLControl {
        private fldCharControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) throws WordMLException, TinyException {
            // fldChar tags must arrive as begin, separate, end. State goes from 2 to 3 at
            // separate, and end accepts either, so a field with no separate still completes. Any
            // other type hits the assertion.
            String type = attr.getAttribute("w:fldCharType");
            if (type.equals("begin")) {
                tg.pushField(tg.currentField());
                tg.pushPara(tg.currentPara());
                tg.currentPara().field = tg.currentField();
                tg.currentField().instr = new StringBuffer();
                tg.currentPara().elements = new ElementList();
                tg.currentField().state = 2;
                // This element gets the run formatting when the first instruction text arrives. It
                // then carries that formatting and the language to completeField at end.
                tg.currentField().element = new ElementChar();

            } else if (type.equals("separate")) {
                AssertException._assert(tg.currentField().state == 2);
                // NOTE: ignoring the field display until the end
                tg.currentPara().elements.clear();
                tg.currentField().state = 3;
            } else if (type.equals("end")) {
                AssertException._assert(tg.currentField().state == 2 || tg.currentField().state == 3);
                tg.completeField(false, tg.currentField().element, tg.currentField().lang, tg.currentField().result);
            } else
                AssertException._assert(false);
            tg.activateMap(charAtKey);
        }
    }

    private static class wrapControl extends WordMLControl {
        private wrapControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            // A wrap with no type attribute still gets a fixed value instead of staying unset.
            String type = attr.getAttribute("type");
            if (type != null)
                tg.currentBlock().block.getWrap().setDocxWrap(type);
            else
                tg.currentBlock().block.getWrap().setValue((byte) 115);
        }
    }

    private static class instrTextControl extends WordMLControl {
        private instrTextControl() {
            super();
        }

        @Override
        void applyValue(WordMLReader tg, String name, String value) {
            // The language is picked up on every piece whose element has a locale set, so the last
            // such piece wins.
            if (tg.currentField().element.getLocale().isSet())
                tg.currentField().lang = tg.currentField().element.getLang();
            // Formatting is copied only for the first piece of instruction text, while instr is
            // still empty. Later pieces are just appended in order.
            if (tg.currentField().instr.length() == 0)
                tg.currentField().element.assign(tg.currentPara().charElement, 47);
            tg.currentField().instr.append(value);
        }
    }

    private static class hlinkControl extends WordMLControl {
        private hlinkControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            ElementLink el;
            String dest = attr.getAttribute("w:dest");
            String bkmk = attr.getAttribute("w:bookmark");
            // A non-empty w:dest wins over w:bookmark, and empty strings count as absent. The
            // second argument is 0 for a destination and 1 for a bookmark.
            if (dest != null && dest.length() > 0)
                el = new ElementLink(dest, 0);
            else if (bkmk != null && bkmk.length() > 0)
                el = new ElementLink(attr.getAttribute("w:bookmark"), 1);
            else {
                // a failsafe
                AssertException._assert(false);
                // Without assertions, a link with neither attribute still gets a start element, so
                // the ElementLinkEnd added in end2 stays paired.
                el = new ElementLink("http://localhost", 0);
            }
            tg.currentPara().elements.addLinked(el);
        }

        @Override
        void end2(WordMLReader tg, String name) {
            tg.currentPara().elements.addLinked(new ElementLinkEnd());
        }
    }

    private static class hyperlinkControl extends WordMLControl {
        private hyperlinkControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            // w:anchor takes precedence over r:id. The "#" fallback makes sure every
            // ElementLinkEnd from end2 has a start.
            String anchor = attr.getAttribute("w:anchor");
            ElementLink el = null;
            if (anchor != null)
                el = new ElementLink(anchor, 1);
            else {
                String id = attr.getAttribute("r:id");
                if (id != null) {
                    String link = tg.docPackage.findRelationship(id).getTarget();
                    if (link != null)
                        el = new ElementLink(link, id);
                }
                if (el == null)
                    el = new ElementLink("#", 0);
            }
            tg.currentPara().elements.addLinked(el);
        }

        @Override
        void end2(WordMLReader tg, String name) {
            tg.currentPara().elements.addLinked(new ElementLinkEnd());
        }
    }

    private static class annotationControl extends WordMLControl {
        private annotationControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            String type = attr.getAttribute("w:type");
            // Starts are kept in blockItems by aml:id until the matching end. An end with no
            // recorded start adds nothing, and with duplicate ids the first recorded pair is used.
            if (type.equals("Word.Bookmark.Start")) {
                ElementMark el = new ElementMark(attr.getAttribute("w:name"));
                int id = Integer.parseInt(attr.getAttribute("aml:id"));
                tg.blockItems.add(new MarkPair(el, id));
                tg.currentPara().elements.addLinked(el);
            } else if (type.equals("Word.Bookmark.End")) {
                int id = Integer.parseInt(attr.getAttribute("aml:id"));
                for (int i = 0; i < tg.blockItems.size(); ++i) {
                    MarkPair mkPr = (MarkPair) tg.blockItems.get(i);
                    if (mkPr.id == id) {
                        tg.currentPara().elements.addLinked(new ElementMarkEnd(mkPr.mark));
                        tg.blockItems.remove(i);
                        break;
                    }
                }
            }
        }
    }

    private static class bookmarkStartControl extends WordMLControl {
        private bookmarkStartControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            ElementMark el = new ElementMark(attr.getAttribute("w:name"));
            // No pair is recorded for skipped bookmarks, so their bookmarkEnd later finds no id
            // and is dropped as well.
            if (el.getName().equals("_GoBack"))
                return;
            // A _Toc bookmark directly after another mark is dropped.
            if (el.getName().startsWith("_Toc") && tg.currentPara().elements.size() > 0 && tg.currentPara().elements.getLastElement() instanceof ElementMark)
                return;
            ElementList elms = tg.currentPara().elements;
            // tblControl leaves elements null between the table tag and its content. A start seen
            // then is dropped before its id is recorded.
            if (elms == null) {
                return;
            }
            int id = Integer.parseInt(attr.getAttribute("w:id"));
            tg.blockItems.add(new MarkPair(el, id));
            elms.addLinked(el);
        }
    }

    private static class bookmarkEndControl extends WordMLControl {
        private bookmarkEndControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            int id = Integer.parseInt(attr.getAttribute("w:id"));
            // An unknown id is ignored. A matched pair is removed even when there is no list to
            // take the end marker.
            for (int i = 0; i < tg.blockItems.size(); ++i) {
                MarkPair mkPr = (MarkPair) tg.blockItems.get(i);
                if (mkPr.id == id) {
                    ElementList elms = tg.currentPara().elements;
                    if (elms != null)
                        elms.addLinked(new ElementMarkEnd(mkPr.mark));
                    tg.blockItems.remove(i);
                    return;
                }
            }
        }
    }

    private static class p_permStartControl extends WordMLControl {
        private p_permStartControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            // The second argument of createPermStart and createPermEnd follows the tag's scope: 0
            // body, 1 paragraph, 2 table, 3 row, 4 cell.
            ElementPermStart nel = createPermStart(attr, 1);

            tg.currentPara().elements.addLinked(nel);
        }
    }

    private static class body_permStartControl extends WordMLControl {
        private body_permStartControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            DebugTrace.trace();
            ElementPermStart nel = createPermStart(attr, 0);

            ElementList elms = tg.currentPara().elements;
            AssertException._assert(elms == null || elms.size() == 0);
            // At body level the start is not added to the list; it is held in pending instead.
            tg.currentPara().pending.add(nel);
        }
    }

    private static class tbl_permStartControl extends WordMLControl {
        private tbl_permStartControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            DebugTrace.trace();
            ElementPermStart nel = createPermStart(attr, 2);

            tg.currentPara().pending.add(nel);
        }
    }

    private static class tr_permStartControl extends WordMLControl {
        private tr_permStartControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            DebugTrace.trace();
            ElementPermStart nel = createPermStart(attr, 3);

            tg.currentPara().pending.add(nel);
        }
    }

    private static class tc_permStartControl extends WordMLControl {
        private tc_permStartControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            DebugTrace.trace();
            ElementPermStart nel = createPermStart(attr, 4);

            // with no elements yet it is kept pending
            ElementList elms = tg.currentPara().elements;
            // A cell-level start is added directly only once the cell's list has elements.
            if (elms == null || elms.size() == 0) {
                tg.currentPara().pending.add(nel);
            } else
                elms.addLinked(nel);
        }
    }

    private static class p_permEndControl extends WordMLControl {
        private p_permEndControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            ElementPermEnd nel = createPermEnd(attr, 1);

            ElementList elms = tg.currentPara().elements;
            AssertException._assert(elms != null && elms.size() >= 2);
            elms.addLinked(nel);
        }
    }

    private static class body_permEndControl extends WordMLControl {
        private body_permEndControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            ElementPermEnd nel = createPermEnd(attr, 0);

            ElementList elms = tg.currentPara().elements;

            {
                // goes into the last paragraph if there is one
                if (elms.getLastElement() instanceof ElementPara)
                    ((ElementPara) elms.getLastElement()).getElementBody().addLinked(nel);
                else {
                    // Without assertions, an end with no preceding paragraph is kept in pending
                    // instead of being lost.
                    AssertException._assert(false);
                    tg.currentPara().pending.add(nel);
                }
            }
        }
    }

    private static class tbl_permEndControl extends WordMLControl {
        private tbl_permEndControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            DebugTrace.trace();
            ElementPermEnd nel = createPermEnd(attr, 2);

            // The end goes into the last cell of the last row. With no rows, or an empty last row,
            // it is held in pending.
            if (tg.currentPara().layout.getNumRows() == 0 || tg.currentPara().layout.getLastRow().getNumCells() == 0) {
                // remember this for the next paragraph
                DebugTrace.trace();
                tg.currentPara().pending.add(nel);
            } else
                tg.currentPara().layout.getLastRow().getLastCell().addBody(nel);
        }
    }

    private static class tr_permEndControl extends WordMLControl {
        private tr_permEndControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            DebugTrace.trace();
            ElementPermEnd nel = createPermEnd(attr, 3);

            // With no cells yet the end waits in pending; otherwise it goes into the row's last
            // cell.
            if (tg.currentPara().row.getNumCells() == 0) {
                DebugTrace.trace();
                // remember this for the next paragraph
                tg.currentPara().pending.add(nel);
            } else {
                DebugTrace.trace();
                tg.currentPara().row.getLastCell().addBody(nel);
            }
        }
    }

    private static class tc_permEndControl extends WordMLControl {
        private tc_permEndControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            DebugTrace.trace();
            ElementPermEnd nel = createPermEnd(attr, 4);

            ElementList elms = tg.currentPara().elements;
            if (elms == null || elms.size() == 0) {
                AssertException._assert(false);
                tg.currentPara().pending.add(nel);
            } else
                elms.addLinked(nel);
        }
    }

    private static class tblControl extends WordMLControl {
        private tblControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            // The enclosing paragraph is pushed so the table's content stays apart from it.
            // tableLevel is pre-incremented, so the outermost table is level 1. The props pushed
            // here are popped first thing in end2.
            tg.activateMap(causeKey);
            tg.pushPara(tg.currentPara());
            tg.currentPara().cellIndex = 0;
            tg.currentPara().elements = null;
            tg.currentPara().layout = new ElementTable();
            tg.currentPara().layout.setLevel(++tg.tableLevel);
            tg.currentPara().propStack.push(tg.currentPara().layout.getProps());
        }

        @Override
        // @param tg WordMLReader this is operating on.
        void end2(WordMLReader tg, String name) {
            tg.currentPara().propStack.pop();
            ElementTable table = tg.currentPara().layout;
            // A table with no rows is never added to the document.
            if (table.getNumRows() == 0)
                return;

            boolean merge = false;

            // check if the table is absolutely placed, if so we won't merge
            // we can't merge if there is no previous
            if (!table.isAbsPositioned() && tg.paraAt(1).elements.size() > 0) {
                // see if these are consecutive tables.  Only tables with no paragraphs between then.
                Element el = tg.paraAt(1).elements.getLastElement();
                if (el instanceof ElementTable) {
                    ElementTable old = (ElementTable) el;
                    boolean abs = old.isAbsPositioned();

                    // merge as long as both tables have the same table style (or both have none)
                    if (!abs && ((table.getProps().getStyle().getValue() == null && old.getProps().getStyle().getValue() == null) ||
                            (table.getProps().getStyle().getValue() != null && table.getProps().getStyle().getValue().equals(old.getProps().getStyle().getValue())))) {
                        merge = true;
                        for (int r = 0; r < table.getNumRows(); ++r)
                            old.addRow(table.getRow(r));

                        // update gridcols
                        DebugTrace.traceIf(old.getProps().getGridCols().size() < table.getProps().getGridCols().size());
                        // Only the extra grid columns are copied. If the old table has 3 and the
                        // new one 5, entries 3 and 4 are appended; when the old table is wider
                        // nothing is added.
                        for (int i = old.getProps().getGridCols().size(); i < table.getProps().getGridCols().size(); ++i)
                            old.getProps().getGridCols().add(table.getProps().getGridCols().get(i));
                        table = old;
                        // After a merge, layout points at the old table, so the border pass and
                        // normalize below run on the combined rows. The merge flag keeps the old
                        // table from being added a second time.
                        tg.currentPara().layout = old;
                    }
                }
            }

            // Cells carry a CellBordersSet as visitor data. Only last-row cells without a bottom
            // border of their own get one, taken from the row override or else the table props.
            // Every visited cell has its data cleared, so rows already processed are skipped if
            // this table later absorbs another.
            for (int r = 0; r < table.getNumRows(); ++r) {
                ElementRow row = table.getRow(r);
                boolean isLast = (r >= table.getNumRows() - 1);

                // cells of the last row get the bottom border unless one was set
                for (int col = 0; col < row.getNumCells(); ++col) {
                    ElementCell c = row.getCell(col);
                    CellBordersSet bVisit = (CellBordersSet) c.getVisitorData();
                    if (bVisit == null)
                        continue;

                    if (!isLast) {
                        c.setVisitorData(null);
                        continue;
                    }

                    if (isLast && !bVisit.isBottom()) {
                        ElementTableProps pr = row.getProps().getOverride();
                        if (pr == null)
                            pr = tg.currentPara().layout.getProps();
                        c.getProps().getBorder().getBottom().assign(pr.getBorder().getBottom(), 30);
                    }
                    c.setVisitorData(null);
                }
            }
            table.normalize();

            // give the table props their own copy of the style props
            if (tg.currentPara().tableProps != null) {
                TableStyleProps props = new TableStyleProps(tg.currentPara().tableProps.getTblStyleProps());
                tg.currentPara().tableProps.setTblStyleProps(props);
            }
            tg.currentPara().tableProps = null;
            tg.clearPara();
            // The table is added after clearPara, to the element list current at that point.
            if (!merge)
                tg.currentPara().elements.addLinked(table);
            --tg.tableLevel;
        }
    }

    private static class tblPrControl extends WordMLControl {
        private tblPrControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            tg.activateMap(cellPropsKey);
            // Inside a style definition the props go to the style; otherwise they go to the table
            // being read.
            if (tg.currentStyle != null)
                tg.currentPara().tableProps = tg.currentStyle.getTableProps();
            else
                tg.currentPara().tableProps = tg.currentPara().layout.getProps();
            // unless says otherwise, we default to autofit
            tg.currentPara().tableProps.getIsAutoFit().setValueNoDirty(true);
            tg.currentPara().propStack.push(tg.currentPara().tableProps);
        }

        @Override
        void end2(WordMLReader tg, String name) {
            // tableProps is left pointing at the props pushed in start. tblControl.end2 later
            // copies their style props and clears tableProps.
            tg.currentPara().tableProps = (ElementTableProps) tg.currentPara().propStack.peek();
            tg.currentPara().propStack.pop();
        }
    }

    private static class tblStylePrControl extends WordMLControl {
        private tblStylePrControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            // TableStyles is created on the first tblStylePr and attached to currentStyle, so this
            // tag needs a current style.
            if (tg.tableStyles == null) {
                tg.tableStyles = new TableStyles();
                tg.currentStyle.setTblStyles(tg.tableStyles);
            }
            tg.tableStyle = new TableStyle(attr.getAttribute("w:type"));
            tg.currentPara().propStack.push(tg.tableStyle);
            tg.activateMap(charKey);
        }

        @Override
        void end2(WordMLReader tg, String name) {
            tg.currentPara().propStack.pop();
            // The finished style is stored under its own name once its nested tags are done.
            tg.tableStyles.setTableStyle(tg.tableStyle.getName(), tg.tableStyle);
            tg.tableStyle = null;
        }
    }

    private static class tblStyleControl extends WordMLControl {
        private tblStyleControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            String id = attr.getAttribute("w:val");
            ParaStyle s = tg.document.getHeader().getStyle(id);
            // The tag is ignored when the style is unknown or no tblPr is open. The style's props
            // are copied before its id is recorded.
            if (s != null && tg.currentPara().tableProps != null) {
                if (s.getTableProps() != null)
                    tg.currentPara().tableProps.assign(s.getTableProps(), 22);
                tg.currentPara().tableProps.getStyle().setValue(s.getId());
            }
        }
    }

    private static class tblpPrControl extends WordMLControl {
        private tblpPrControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            // Any tblpPr makes the table absolutely placed, which also keeps tblControl.end2 from
            // merging it. Missing anchors get a fixed default, and numeric attributes must parse
            // as integers.
            tg.currentPara().layout.setAbsPositioned(true);
            String val = attr.getAttribute("w:leftFromText");
            if (val != null)
                tg.currentPara().layout.getProps().getPadding().getLeft().setValue(Integer.parseInt(val));
            val = attr.getAttribute("w:topFromText");
            if (val != null)
                tg.currentPara().layout.getProps().getPadding().getTop().setValue(Integer.parseInt(val));
            val = attr.getAttribute("w:rightFromText");
            if (val != null)
                tg.currentPara().layout.getProps().getPadding().getRight().setValue(Integer.parseInt(val));
            val = attr.getAttribute("w:bottomFromText");
            if (val != null)
                tg.currentPara().layout.getProps().getPadding().getBottom().setValue(Integer.parseInt(val));
            val = attr.getAttribute("w:horzAnchor");
            if (val != null)
                tg.currentPara().layout.getPositionHorizontalRelative().setDocxPositionRelative(val);
            else
                tg.currentPara().layout.getPositionHorizontalRelative().setValue((byte) 2);
            val = attr.getAttribute("w:vertAnchor");
            if (val != null)
                tg.currentPara().layout.getPositionVerticalRelative().setDocxPositionRelative(val);
            else
                tg.currentPara().layout.getPositionVerticalRelative().setValue((byte) 2);
            val = attr.getAttribute("w:tblpX");
            if (val != null)
                tg.currentPara().layout.getLeft().setValue(Integer.parseInt(val));
            val = attr.getAttribute("w:tblpY");
            if (val != null)
                tg.currentPara().layout.getTop().setValue(Integer.parseInt(val));
            val = attr.getAttribute("w:tblpXSpec");
            if (val != null) {
                // Other tblpXSpec values leave horizontal justification unset.
                if (!val.equals("left") && !val.equals("center") && !val.equals("right")) {
                    DebugTrace.trace();
                } else
                    tg.currentPara().layout.getPositionHorizontal().setDocxJustify(val);
            }
            val = attr.getAttribute("w:tblpYSpec");
            if (val != null) {
                // Other tblpYSpec values are ignored.
                if (val.equals("top") || val.equals("center") || val.equals("bottom"))
                    tg.currentPara().layout.getPositionVertical().setDocxVertAlign(val);
            }
        }
    }

    /**
     * Controls hold no state; everything lives on the reader passed in. The defaults do nothing,
     * so each subclass overrides only the phases it handles.
     */
    private abstract static class WordMLControl {
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) throws TinyException, WordMLException {
        }

        void applyValue(WordMLReader tg, String name, String value) throws WordMLException {
        }

        /**
         * Process the ending tag
         */
        void end2(WordMLReader tg, String name) throws TinyException, WordMLException {
        }
    }

    /**
     * Pairs a bookmark element with its numeric id until the matching end tag.
     */
    private static class MarkPair {
        public ElementMark mark;
        public int id;

        public MarkPair(ElementMark mk, int id) {
            mark = mk;
            this.id = id;
        }
    }

    /**
     * isBottom reports markBottom and isBottom2 reports markLeft; tblControl.end2 reads only
     * isBottom.
     */
    private static class CellBordersSet {
        private boolean bottom = false;
        private boolean bottom2 = false;

        public void markLeft() {
            bottom = true;
        }

        public void markBottom() {
            bottom2 = true;
        }

        public boolean isBottom2() {
            return bottom;
        }

        public boolean isBottom() {
            return bottom2;
        }

        private CellBordersSet() {
        }
    }
}
