/*
 * Walks every element of a document once, in iterator order, to tie related elements together and
 * to record which header resources are in use, then prunes the header. The constructor clears the
 * used flags of fonts, styles, lists and list indexes and re-marks a fixed set of defaults. visit
 * is called for each element: it merges runs of char and text elements, links vertically merged
 * cells, numbers pictures, and collects sections and blocks. close must run after the last visit,
 * because it works from what the visits gathered: it trims unused resources, chains section
 * headers and renumbers block z-indexes. process drives this sequence and can also drop hidden
 * worksheets.
 */
package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.DocumentValidator;
import net.evsavo.document.ElementList;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.ParaList;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.PointInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.field.ElementFieldIndex;
import net.evsavo.document.element.field.ElementFieldTOC;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.word.ElementAlternateContent;
import net.evsavo.document.Property;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.TagException;

import org.apache.log4j.Logger;

/**
 * Links merged cells, sections and headers, merges adjacent char and text elements
 * and removes unused styles, fonts, lists, etc.
 */
public class RelateNodeVisitor {
    private DocHeader docHeader;
    /**
     * Text boxes, pictures and charts in visit order; close rewrites their z-indexes.
     */
    private ArrayList blocks;
    /**
     * The header's own section, then every section and worksheet met, in document order; close
     * links headers along this order.
     */
    private ArrayList sections;
    /**
     * Set from the header's section in the constructor; a hard column break is kept only when this
     * section has columns.
     */
    private ElementSection currentSection;
    private boolean pushPadding;
    private boolean markStyles;
    private boolean removeClosed;
    /**
     * First cells of vertical merges, keyed by reference id, so that later child cells can be
     * bound to the same cell object.
     */
    private Map cellsByRef;

    private static Logger logger = Logger.getLogger(RelateNodeVisitor.class);

    /**
     * Initialize
     *
     * @param header the document header.
     */
    public RelateNodeVisitor(DocHeader header, boolean markStyles, boolean pushPaddingToCells, boolean removeClosed) {
        this.markStyles = markStyles;
        this.removeClosed = removeClosed;
        cellsByRef = new HashMap();
        blocks = new ArrayList();
        sections = new ArrayList();
        pushPadding = pushPaddingToCells;
        docHeader = header;
        currentSection = docHeader.getSection();
        sections.add(currentSection);
        Iterator it;
        Iterator itp;
        // Every used flag starts false so that only what the visits and the defaults below mark
        // survives close; for fonts the bold, italic and both variants are cleared too.
        for (it = docHeader.fontCollection().iterator(); it.hasNext(); ) {
            FontAttributes fa = (FontAttributes) it.next();
            fa.setUsed(false);// default
            fa.setBoldUsed(false);
            fa.setItalicUsed(false);
            fa.setBothUsed(false);
        }
        for (it = docHeader.styleValues().iterator(); it.hasNext(); ) {
            ParaStyle ps = (ParaStyle) it.next();
            ps.setUsed(false);// default
        }
        for (it = docHeader.listIndexValues().iterator(); it.hasNext(); ) {
            ParaListIndex pl = (ParaListIndex) it.next();
            pl.setUsed(false);// default
        }
        for (it = docHeader.listValues().iterator(); it.hasNext(); ) {
            ParaList pl = (ParaList) it.next();
            pl.setUsed(false);// default
            for (itp = pl.sublistValues().iterator(); itp.hasNext(); ) {
                ParaSubList psl = (ParaSubList) itp.next();
                psl.setUsed(false);// default
            }
        }
        // Font 0 and the fonts named in the four font slots of the document's default char
        // properties are always kept.
        FontAttributes fa = docHeader.getFont(0);
        if (fa != null)
            fa.setUsed(true); // default
        markFontUsed(0);
        markFontUsed(2);
        markFontUsed(3);
        markFontUsed(1);
        ParaStyle ps = docHeader.getStyle(0);
        if (ps != null)
            ps.setUsed(true); // default
        // Style number 0 and a fixed set of built-in style names are kept even when no element
        // refers to them.
        for (it = docHeader.styleValues().iterator(); it.hasNext(); ) {
            ps = (ParaStyle) it.next();
            if ((ps.getNum() == 0) || (ps.getName().equals("Normal")) || (ps.getName().equals("Default Paragraph Font")) ||
                    (ps.getName().equals("Normal Table")) || (ps.getName().equals("No List")) ||
                    (ps.getName().equals("Hyperlink")))
                ps.setUsed(true); // default
        }
    }

    /**
     * Looks up the font name held in slot id of the document's default char properties and marks
     * that font used; unlike registerFont, an unknown name is ignored rather than added.
     */
    private void markFontUsed(int id) {
        FontAttributes fa;
        fa = docHeader.getFont(docHeader.getCharProps().getFont().getFont(id).getValue());
        if (fa != null)
            fa.setUsed(true);
    }

    /**
     * Visit the element.
     *
     * @param elem the element to do whatever to.
     */
    public void visit(DocumentElementIterator it, Element elem) throws TagException {
        ElementTable table;

        // it.remove() deletes the current element from the document while iteration goes on;
        // several cases use recentElement(1) to reach the element one step back.
        switch (elem.getType()) {
            case Element.TYPE_BREAK:
                // A hard column break is dropped when currentSection is not set up with columns.
                if (((ElementBreak) elem).getBreak() == ElementBreak.HARD_COLUMN) {
                    if (!currentSection.getColumns().isColumns())
                        it.remove();
                }
                break;
            case Element.TYPE_CELL:
                ElementCell ecell = (ElementCell) elem;
                // First and last flags are cleared here and set again at the row end, after all
                // cells of the row have been seen.
                ecell.setFirstCell(false);
                ecell.setLastCell(false);
                if (ecell.isFirstVertMerged()) {
                    cellsByRef.put(elem.getReferenceId(), ecell);
                }
                // The child's parent is swapped for the cell recorded under the same reference id,
                // so the parent must come earlier in the document; with no recorded cell the
                // lookup yields null and the parent becomes null.
                if (ecell.isChildVertMerged()) {
                    ecell.setVertMergeParent((ElementCell) cellsByRef.get(ecell.getVertMergeParent().getReferenceId()));
                }
                break;
            case Element.TYPE_CHAR:
                ElementChar ec = (ElementChar) elem;
                // All four font slots of the run are recorded as used.
                registerFont(0, ec);
                registerFont(1, ec);
                registerFont(3, ec);
                registerFont(2, ec);
                if (ec.getStyle().isSet())
                    markStyleUsed(ec.getStyle().getValue());
                // When the previous element is also a char, the current one is assigned onto it
                // with MODE_ASSIGN and removed, so a run of consecutive char elements collapses
                // into the first of them.
                Element elem1Back = it.recentElement(1);
                if (elem1Back instanceof ElementChar) {
                    ((ElementChar) elem1Back).assign(ec, Property.MODE_ASSIGN);
                    it.remove();
                }
                break;
            case Element.TYPE_TEXT:
                // append the text to the text element before it
                Element prevText = it.recentElement(1);
                // For example, text "ab" followed by text "c" leaves one element holding "abc".
                if (prevText instanceof ElementText) {
                    ((ElementText) prevText).append(((ElementText) elem).getText());
                    it.remove();
                }
                break;
            case Element.TYPE_PARA:
                ElementPara elemp = (ElementPara) elem;
                ElementList elemlist = elemp.getElementBody();
                // The body never shrinks below one element: a body of text, char, char becomes
                // just the text, and a body of char, char becomes a single char.
                if (elemlist.size() > 1) {
                    Element elemList = elemlist.getLastElement();
                    if (elemList instanceof ElementChar) {
                        // The body list is changed directly rather than through it.remove(), so
                        // the change is bracketed by flushLevels and restartLevels on the
                        // iterator.
                        it.flushLevels();
                        // drop the trailing char elements of the paragraph
                        while (elemlist.size() > 1 && (elemlist.getLastElement() instanceof ElementChar)) {
                            elemlist.removeLastElement();
                        }
                        it.restartLevels();
                    }
                }
                ElementPara elem1 = (ElementPara) elem;
                // One right-to-left paragraph is enough to flag the whole document as holding RTL
                // content.
                if (elem1.getProps().getBidi().getValue())
                    docHeader.setSomeRtlContent(true);
                markStyleUsed(elem1.getProps().getStyle().getValue());
                markListUsed((ElementPara) elem);
                break;
            case Element.TYPE_SECTION:
                // Sections are only collected here; their headers are linked in close.
                sections.add((ElementSection) elem);
                break;
            case Element.TYPE_TEXTBOX:
                blocks.add(elem);
                break;
            case Element.TYPE_PICT:
                ElementPict pict = (ElementPict) elem;
                // Pictures are numbered from the header's counter in the order they are visited.
                pict.setNum(docHeader.nextPictNum());
                blocks.add(elem);
                break;
            case Element.TYPE_CHART:
                blocks.add(elem);
                break;
            case Element.TYPE_TABLE:
                table = (ElementTable) elem;
                // With pushPadding set, the table's padding is pushed down to its cells.
                if (pushPadding)
                    table.pushPaddingToCells();
                if (((ElementTable) elem).getProps().getStyle().isSet())
                    markStyleUsed(((ElementTable) elem).getProps().getStyle().getValue());
                break;
            case Element.TYPE_TABLE_END:
                table = ((ElementTableEnd) elem).getTable();
                // A header row at index 3 means at least four rows are marked as repeating
                // headings; this only logs a warning.
                if ((table.getNumRows() > 3) && (table.getRow(3).getIsHeader().getValue())) {
                    logger.warn("Table in template has more than 3 rows marked as Heading Rows Repeat");
                }
                ElementRow row;
                int cp;
                // By the table end all rows and cells exist, so each cell gets its source position
                // (column, row). The column counts the grid columns covered by the cells before
                // it: horizontal spans 2, 1, 3 give columns 0, 2, 3.
                for (int irow = 0; irow < table.getNumRows(); irow++) {
                    row = table.getRow(irow);
                    cp = 0;
                    for (int ic = 0; ic < row.getNumCells(); ic++) {
                        ElementCell cell = row.getCell(ic);
                        cell.setSourceCell(new PointInt(cp, irow));
                        cp += cell.getNumHorzMerge();
                    }
                }
                break;
            case Element.TYPE_ROW_END:
                row = ((ElementRowEnd) elem).getRow();
                // The flags cleared when each cell was visited are set on the row's first and last
                // cells; an empty row is left alone.
                if (row.getNumCells() > 0) {
                    row.getCell(0).setFirstCell(true);
                    row.getLastCell().setLastCell(true);
                }
                break;
            case Element.TYPE_HEADER:
                ElementHeader head = (ElementHeader) elem;
                // The header's metadata is copied into the page header at the same index of the
                // section that getSection2 reports.
                ElementSection section2 = it.getSection2();
                PageHeader header = section2.getHeader(head.getHeaderInd());
                header.assignMeta(head.getHeader());
                break;
            case Element.TYPE_MARK:
                ElementMark mark = (ElementMark) elem;
                // Bookmarks named _GoBack are removed, and so are their ends, which are found
                // through the mark they close.
                if (mark.getName().equals("_GoBack")) {
                    DebugTrace.trace();
                    it.remove();
                }
                break;
            case Element.TYPE_MARK_END:
                ElementMarkEnd markend = (ElementMarkEnd) elem;
                if (markend.getMark().getName().equals("_GoBack")) {
                    DebugTrace.trace();
                    it.remove();
                }
                break;

            case Element.TYPE_FIELD:
                // A table of contents or an index keeps its level styles 1 to 9 even if no
                // paragraph uses them; missing level styles are skipped.
                if (elem instanceof ElementFieldTOC) {
                    for (int i = 1; i <= 9; ++i) {
                        ParaStyle style = docHeader.getStyleTOC(i);
                        if (style != null)
                            style.setUsed(true);
                    }
                }
                if (elem instanceof ElementFieldIndex) {
                    for (int i = 1; i <= 9; ++i) {
                        ParaStyle style = docHeader.getStyleIndex(i);
                        if (style != null)
                            style.setUsed(true);
                    }
                }
                break;
            case Element.TYPE_WORKSHEET:
                // Worksheets join the section list so that close can give them default headers.
                sections.add((ElementWorksheet) elem);
                break;

            case Element.TYPE_ALTERNATE_CONTENT:
            case Element.TYPE_OBJECT:
            case Element.TYPE_DRAWING:
                // These elements are taken out only when removeClosed is set.
                if (removeClosed) {
                    it.remove();
                    // An alternate content leaves its fallback (a Word 2010 text box's VML copy)
                    // in its place, where the next visits reach it, as TemplateTagVisitor does.
                    if (elem instanceof ElementAlternateContent) {
                        ElementList fallback = ((ElementAlternateContent) elem).getFallback().getElementBody();
                        for (Iterator iter = fallback.iterator(); iter.hasNext(); )
                            it.setCurrentElement((Element) iter.next());
                        // The iterator steps back once per fallback element, so the next calls of
                        // next() return those elements.
                        for (int i = 0; i < fallback.size(); i++)
                            it.previous();
                    }
                }
                break;
        }
    }

    /**
     * Register the font of the char element as used.
     *
     * @param ec the char element.
     */
    private void registerFont(int id, ElementChar ec) {
        // A name not found in the header is taken as a user-added font and added to the import
        // fonts, so it can be marked like the others.
        String name = ec.getFont().getFont(id).getValue();
        FontAttributes fa = docHeader.getFont(name);
        if (fa == null) {
            // a user added font
            fa = new FontAttributes();
            fa.setName(name);
            docHeader.addImportFont(fa); // add this to the font collection
        }
        fa.setUsed(true);
        // Only region 0 decides the style variant, and the cases exclude each other: a run that is
        // both bold and italic sets only bothUsed, not boldUsed or italicUsed.
        if (ec.getBoldByRegion(0).getValue() && ec.getItalicByRegion(0).getValue())
            fa.setBothUsed(true);
        else if (ec.getBoldByRegion(0).getValue())
            fa.setBoldUsed(true);
        else if (ec.getItalicByRegion(0).getValue())
            fa.setItalicUsed(true);
    }

    /**
     * Marks the list index a paragraph refers to, then the list behind it. A null index, an index
     * that is neither set nor off, or a missing header entry stops the marking at that point.
     */
    private void markListUsed(ElementPara elem) {
        if (elem.getListIndex() == null)
            return;

        if (elem.getListIndex().isSet() || elem.getListIndex().isOff()) {
            ParaListIndex pli = docHeader.getListIndex(elem.getListIndex().getValue());
            if (pli == null)
                return;
            pli.setUsed(true);
            ParaList pl = docHeader.getListByIndex(elem.getListIndex().getValue());
            if (pl == null)
                return;
            useList(pl, elem);
        }
    }

    /**
     * Marks a list, the sublist at the paragraph's level, and the styles the list refers to.
     * useStyle can lead back here; the early return on an already used sublist, together with
     * useStyle's own check, ends that recursion.
     */
    private void useList(ParaList pl, ElementPara elem) {
        ParaSubList psl;
        pl.setUsed(true);
        psl = pl.getSublist(elem.getListLevel().getValue());
        if (psl != null) {
            // if it is already used, we leave (otherwise we'll start down an endless loop)
            if (psl.isUsed())
                return;
            psl.setUsed(true);
        } else {
            // need to fill in levels
            while (pl.getNumSublist() <= elem.getListLevel().getValue()) {
                psl = new ParaSubList(docHeader, pl.getNumSublist());
                psl.setUsed(true);
                pl.addSublist(psl);
            }
        }

        // Sublist styles and the list style may pull in further lists, while the style link is
        // marked without following its list.
        Iterator its = pl.sublistValues().iterator();
        for (; its.hasNext(); ) {
            psl = (ParaSubList) its.next();
            if (psl.getStyle() != null)
                useStyle(psl.getStyle(), elem, true);
        }
        if (pl.getListStyle().isSet())
            useStyle(pl.getListStyle().getValue(), elem, true);
        if (pl.getStyleLink().isSet())
            useStyle(pl.getStyleLink().getValue(), elem, false);
    }

    /**
     * A missing or already used style ends the walk, which keeps mutual style and list references
     * from looping. Otherwise the style and the list index of its paragraph properties are marked,
     * and with useList set, the list behind that index as well.
     */
    private void useStyle(String name, ElementPara elem, boolean useList) {
        ParaStyle style = docHeader.getStyle(name);
        if (style == null || style.isUsed())
            return;
        style.setUsed(true);
        int num = style.getPara().getListIndex().getValue();
        ParaListIndex pli = docHeader.getListIndex(num);
        if (pli != null)
            pli.setUsed(true);
        if (useList) {
            ParaList pl = docHeader.getListByIndex(num);
            if (pl != null)
                useList(pl, elem);
        }
    }

    private void markStyleUsed(String id) {
        ParaStyle pp = docHeader.getStyle(id);
        if (pp == null)
            return;
        pp.setUsed(true);
    }

    /**
     * Walks from a style through its basedOn chain until the id is null or names no style, marking
     * each style, its paragraph's list, its slot-0 font and its linked style.
     */
    private void markChain(String id) {
        // mark the style and every style it is based on as used
        ParaStyle next;
        while (id != null) {
            next = docHeader.getStyle(id);
            if (next == null)
                break;
            next.setUsed(true);
            markListUsed(next.getPara());
            registerFont(0, next.getChar());
            if ((next.getLinkStyle().getValue() != null) && (!docHeader.getStyle(next.getLinkStyle().getValue()).isUsed()))
                markStyleUsed(next.getLinkStyle().getValue());
            id = next.getBasedOn().getValue();
        }
    }

    /**
     * Must run once, after the last visit, because it works from the flags and lists the visits
     * built.
     */
    public void close() {
        ParaList pl;
        ParaSubList psl;
        ParaListIndex pli;
        ParaStyle pa;
        FontAttributes fa;

        if (markStyles) {
            Iterator it, itp, itpp;
            // Chains are marked first so that base styles, linked styles and their lists count as
            // used before anything is removed.
            for (it = docHeader.styleCollection().iterator(); it.hasNext(); ) {
                pa = (ParaStyle) it.next();
                if (pa.isUsed()) {
                    markChain(pa.getId());
                }
            }

            // Unmarked list indexes and lists are dropped before the font pickup below, so fonts
            // of dropped lists are not kept.
            for (itp = docHeader.listIndexCollection().iterator(); itp.hasNext(); ) {
                pli = (ParaListIndex) itp.next();
                if (!pli.isUsed())
                    itp.remove();
            }
            for (itp = docHeader.listCollection().iterator(); itp.hasNext(); ) {
                pl = (ParaList) itp.next();
                if (!pl.isUsed())
                    itp.remove();
            }
            // pick up any fonts used in the list sublists
            for (itp = docHeader.listIndexValues().iterator(); itp.hasNext(); ) {
                // For each remaining list index, the ascii fonts of its sublists and of the list
                // with the same id are kept, and sublist styles have their chains marked; a list
                // index with no list of that id is skipped.
                pli = (ParaListIndex) itp.next();
                for (itpp = pli.sublistValues().iterator(); itpp.hasNext(); ) {
                    psl = (ParaSubList) itpp.next();
                    fa = docHeader.getFont(psl.getChar().getFont().getAscii().getValue());
                    if (fa != null)
                        fa.setUsed(true);
                }
                pl = docHeader.getList(pli.getId());
                DebugTrace.traceIf(pl == null);
                if (pl == null)
                    continue;
                for (itpp = pl.sublistValues().iterator(); itpp.hasNext(); ) {
                    psl = (ParaSubList) itpp.next();
                    fa = docHeader.getFont(psl.getChar().getFont().getAscii().getValue());
                    if (fa != null)
                        fa.setUsed(true);
                    if (psl.getStyle() != null) {
                        (docHeader.getStyle(psl.getStyle())).setUsed(true);
                        markChain(psl.getStyle());
                    }
                }
            }

            // Styles are removed only after the list pass, because that pass can still mark
            // styles.
            for (it = docHeader.styleCollection().iterator(); it.hasNext(); ) {
                pa = (ParaStyle) it.next();
                if (!pa.isUsed())
                    it.remove();
            }
            // The slot-0 fonts of the surviving styles are kept.
            for (it = docHeader.styleValues().iterator(); it.hasNext(); ) {
                pa = (ParaStyle) it.next();
                registerFont(0, pa.getChar());
            }

            // A used font passes its used state and its bold, italic and both flags to every
            // unused font of the same name. With two entries named alike, one used with bold, both
            // survive with bold set.
            for (it = docHeader.fontCollection().iterator(); it.hasNext(); ) {
                fa = (FontAttributes) it.next();
                if (fa.isUsed()) {
                    // also keep the unused fonts of the same name
                    Iterator ita = docHeader.fontCollection().iterator();
                    for (; ita.hasNext(); ) {
                        FontAttributes fonta = (FontAttributes) ita.next();
                        if ((!fonta.isUsed()) && (fonta.getName().equals(fa.getName()))) {
                            fonta.setUsed(true);
                            fonta.setBoldUsed(fa.isBoldUsed());
                            fonta.setItalicUsed(fa.isItalicUsed());
                            fonta.setBothUsed(fa.isBothUsed());
                        }
                    }
                }
            }
            // Any font still unmarked is removed.
            for (it = docHeader.fontCollection().iterator(); it.hasNext(); ) {
                fa = (FontAttributes) it.next();
                if (!fa.isUsed())
                    it.remove();
            }
        }

        // link up the sections so that we can inherit headers
        ElementSection pright = null;
        // The first section and every worksheet get default headers; any other section inherits
        // from the one before it, which may itself be a worksheet.
        for (Iterator it = sections.iterator(); it.hasNext(); ) {
            ElementSection psect = (ElementSection) it.next();
            if ((pright == null) || ((psect instanceof ElementWorksheet))) // worksheets don't inherit headers
                psect.copyHeaders(null); // set up defaults
            else
                psect.copyHeaders(pright);
            pright = psect;
        }

        // renumber the z indexes of the blocks to 0..n-1
        if (blocks.size() > 0) {
            // Distinct z-index values are gathered and sorted, and each block's value is replaced
            // by its rank. Values 5, 20, 5, -3 become 1, 2, 1, 0, and the header records 3 levels.
            ArrayList uindex = new ArrayList();
            for (Iterator it = blocks.iterator(); it.hasNext(); ) {
                ElementBlock element = (ElementBlock) it.next();
                boolean found = false;

                for (Iterator itp = uindex.iterator(); itp.hasNext(); ) {
                    int zindex = ((Integer) itp.next()).intValue();
                    if (zindex == element.getzIndex().getValue()) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    uindex.add(element.getzIndex().getValue());
                }
            }
            int _index[] = new int[uindex.size()];
            for (int i = 0; i < _index.length; i++) {
                _index[i] = ((Integer) uindex.get(i)).intValue();
            }
            Arrays.sort(_index);
            for (Iterator it = blocks.iterator(); it.hasNext(); ) {
                ElementBlock element = (ElementBlock) it.next();
                for (int i = 0; i < _index.length; i++) {
                    if (_index[i] == element.getzIndex().getValue()) {
                        element.getzIndex().setValue(i);
                        break;
                    }
                }
            }
            docHeader.setNumLevels(_index.length);
        }
    }

    /**
     * Relates the nodes of the document and removes what is not used.
     *
     * @param doc          the application data.
     * @param markStyles   true if should only output styles/lists/etc used.
     * @param pushPadding  true if should push padding down to each cell.
     * @param hideWorksheet true if a hidden worksheet and its content are removed.
     * @param removeClosed true if the closed items are removed.
     */
    public static Document process(Document doc, boolean markStyles, boolean pushPadding, boolean hideWorksheet, boolean removeClosed)
            throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
        // The document is validated before and after the pass; every element goes through one
        // visitor and one iterator before close is called.
        DocumentValidator.validate(doc);
        RelateNodeVisitor visitor = new RelateNodeVisitor(doc.getHeader(), markStyles, pushPadding, removeClosed);

        DocumentElementIterator dtor = new DocumentElementIterator(doc);
        while (dtor.hasNext()) {
            visitor.visit(dtor, dtor.next());
        }
        visitor.close();

        // remove hidden worksheets and the content that follows them
        if (hideWorksheet) {
            // Only top-level body elements are scanned. A hidden worksheet and everything after it
            // are removed up to the next worksheet that is not hidden, so W1 (hidden), p, p, W2, p
            // becomes W2, p.
            boolean hidden = false;
            for (Iterator it = doc.getBody().iterator(); it.hasNext(); ) {
                Element elem = (Element) it.next();
                if ((elem instanceof ElementWorksheet) && (((ElementWorksheet) elem).isHidden())) {
                    it.remove();
                    hidden = true;
                } else if (elem instanceof ElementWorksheet) {
                    hidden = false;
                } else if (hidden)
                    it.remove();
            }
        }
        DocumentValidator.validate(doc);
        return doc;
    }

}
