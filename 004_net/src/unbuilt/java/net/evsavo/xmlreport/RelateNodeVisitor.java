package net.evsavo.xmlreport;

import java.awt.Point;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import net.evsavo.bean.BeanProviderException;
import net.evsavo.datasource.DataSourceException;
import net.evsavo.document.DocIterator;
import net.evsavo.document.DocumentBody;
import net.evsavo.document.DocumentModel;
import net.evsavo.document.Element;
import net.evsavo.document.ElementBlock;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementFieldIndex;
import net.evsavo.document.ElementFieldTOC;
import net.evsavo.document.ElementHeader;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementStack;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementText;
import net.evsavo.document.FontInfo;
import net.evsavo.document.ListIndexInfo;
import net.evsavo.document.ListInfo;
import net.evsavo.document.ListLevelInfo;
import net.evsavo.document.StyleInfo;
import net.evsavo.document.Worksheet;
import net.evsavo.env.DebugTrap;
import net.evsavo.tags.TagException;

import org.apache.log4j.Logger;

/**
 * Does the following:
 * 1) Copies data from the input document body to the output
 * 2) Hooks up fonts, styles, lists, etc (drops unused). This is done by searching for them in the model - as the data items are created.
 */
public class RelateNodeVisitor implements ElementProcessor {
    /**
     * Our output document.
     */
    private DocumentModel model;

    /**
     * Current table and current paragraph we are adding elements into.
     */
    private ElementStack stack;

    /**
     * List of all pictures and shapes, whose ZLevels we will compress before exiting.
     */
    private ArrayList blocks;

    /**
     * A list of all the sections so we can pass the Header info forward to the second (and later) ones without any,
     * so those will have them saved in our output document. We treat the first one differently.
     */
    private ArrayList sections;

    /**
     * The section currently being processed.
     */
    private ElementSection currentSection;

    /**
     * If true, the padding of each table is pushed down into its cells.
     */
    private boolean widthTwips;

    /**
     * Maps the identity hash of each template cell that starts a vertical merge to its copy, so that
     * the merged child cells can point at the copy.
     */
    private Map mergeParents;

    /**
     * Logger for this class.
     */
    private static Logger logger = Logger.getLogger(RelateNodeVisitor.class);

    /**
     * constructor.
     *
     * @param template   the document we are converting.
     * @param model      the output form of our data.
     */
    public RelateNodeVisitor(DocumentBody template, DocumentBody model, boolean outputStyles, boolean widthTwips) {
        // The constructor clears every usage flag and then marks the entries that must survive.
        // finish() later removes whatever is still unmarked.
        mergeParents = new HashMap();

        blocks = new ArrayList();
        sections = new ArrayList();
        this.widthTwips = widthTwips;

        // model is the header of the output body, while the stack writes into that body's element
        // list.
        this.model = model.getHeader();
        stack = new ElementStack(model.getBody(), model.getHeader().getSection());
        currentSection = ((DocumentModel) this.model).getSection();
        // The first section is recorded here. finish() handles it apart from the sections that
        // follow.
        sections.add(currentSection);

        for (Iterator iter = ((DocumentModel) this.model).getSortedFonts().iterator(); iter.hasNext(); ) {
            FontInfo fontInfo = (FontInfo) iter.next();
            fontInfo.setUsed(false);
            fontInfo.setBoldUsed(false);
            fontInfo.setItalicUsed(false);
            fontInfo.setBothUsed(false);
        }

        for (Iterator iter = ((DocumentModel) this.model).getSortedStyles().iterator(); iter.hasNext(); ) {
            StyleInfo fi = (StyleInfo) iter.next();
            fi.setUsed(false);
        }

        for (Iterator iter = ((DocumentModel) this.model).getSortedListIndexes().iterator(); iter.hasNext(); ) {
            ListIndexInfo fi = (ListIndexInfo) iter.next();
            fi.setUsed(false);
        }
        for (Iterator iter = ((DocumentModel) this.model).getSortedLists().iterator(); iter.hasNext(); ) {
            ListInfo fi = (ListInfo) iter.next();
            fi.setUsed(false);
            for (Iterator iter2 = fi.sublistValues().iterator(); iter2.hasNext(); )
                ((ListLevelInfo) iter2.next()).setUsed(false);
        }

        // always keep the zero entry
        FontInfo fInfo = ((DocumentModel) this.model).getFont(0);
        if (fInfo != null)
            fInfo.setUsed(true);
        // findFont is not null-checked here, so each default character font slot must name a font
        // that already exists in the font table.
        fInfo = this.model.findFont(this.model.getCharProps().getFont(3).getValue());
        fInfo.setUsed(true);
        fInfo = this.model.findFont(this.model.getCharProps().getFont(2).getValue());
        fInfo.setUsed(true);
        fInfo = this.model.findFont(this.model.getCharProps().getFont(1).getValue());
        fInfo.setUsed(true);
        fInfo = this.model.findFont(this.model.getCharProps().getFont(3).getValue());
        fInfo.setUsed(true);
        fInfo = this.model.findFont(this.model.getCharProps().getFont(4).getValue());
        fInfo.setUsed(true);
        StyleInfo sInfo = ((DocumentModel) this.model).getStyle2(0);
        if (sInfo != null)
            sInfo.setUsed(true);

        // Style number 0 and these named built-in styles are kept even if no element refers to
        // them.
        for (Iterator iter = ((DocumentModel) this.model).getSortedStyles().iterator(); iter.hasNext(); ) {
            StyleInfo st = (StyleInfo) iter.next();
            if ((st.getNum() == 0) || st.getName().equals("Normal") || st.getName().equals("Default Paragraph Font") ||
                    st.getName().equals("Normal Table") || st.getName().equals("No List"))
                st.setUsed(true);
        }
    }

    /**
     * Process the element, copying it (where needed) and adding it to the working stack of the output document.
     * @param node The original Element object.
     * @param iter the iterator over the template.
     * @param flags Processing hint flags
     * @return the iterator to continue with.
     */
    public DocIterator process2(Element node, DocIterator iter, int flags) throws TagException {
        switch (node.getTypeCode()) {
            case 3:
                ElementChar charOrg = ((ElementChar) node);
                // This registers the fonts in slots 3, 4, 2 and 1 of the run, so each one survives
                // font removal in finish().
                add(3, charOrg);
                add(4, charOrg);
                add(2, charOrg);
                add(1, charOrg);
                if ((charOrg.getStyle() != null) && (charOrg.getStyle().length() > 0)) {
                    calculateCellWidths(charOrg.getStyle());
                }

                // When the stack top is already a character element, the new run is assigned into
                // it and nothing is pushed.
                Element nodeC2 = this.stack.peekElement();
                if (nodeC2 instanceof ElementChar) //as long as it is a span, it may contain text or pict elements.
                {
                    ((ElementChar) nodeC2).assign((ElementChar) node);
                    return iter;
                }
                break;

            case 5:
                // The copy leaves the template field untouched. TOC and index fields keep any of
                // their level 1 to 9 styles that exist.
                node = node.copy(true);
                if (node instanceof ElementFieldTOC)
                    for (int ii = 1; ii <= 9; ii++) {
                        StyleInfo fi = this.model.findTocStyle(ii);
                        if (fi != null)
                            fi.setUsed(true);

                    }

                if (node instanceof ElementFieldIndex)
                    for (int ii = 1; ii <= 9; ii++) {
                        StyleInfo fi = this.model.findIndexStyle(ii);
                        if (fi != null)
                            fi.setUsed(true);
                    }

                break;

            case 6:
                LinkedList ll = this.stack.currentList();
                // This trims trailing character elements from the current list, stopping at a
                // paragraph or when fewer than two entries remain.
                while ((ll.size() >= 2) && (ll.getLast() instanceof ElementChar) && !(ll.get(ll.size() - 2) instanceof ElementPara))
                    ll.removeLast();
                ElementPara elPara = (ElementPara) node;
                // Any right-to-left paragraph turns the document-wide ltr flag off. Nothing here
                // ever turns it back on.
                if (!elPara.getLtr().getValue())
                    this.model.getCharProps().getLtr().setValue(false);
                calculateCellWidths(elPara.getProps().getStyle().getValue());
                addSublist(elPara);
                break;

            case 9:
                Element nodeC = this.stack.peekElement();
                // Consecutive text is appended to the existing text element instead of being
                // pushed as a new one.
                if (nodeC instanceof ElementText)   //as long as it is a span, it may contain text or pict elements.
                {
                    ((ElementText) nodeC).append(((ElementText) node).getText());
                    return iter;
                }
                break;

            case 7:
                {
                    ((ElementPict) node).setNum(this.model.nextPicId());
                    blocks.add(node);
                    break;
                }

            case 21:
                // The header goes to the most recently seen section.
                currentSection.getHeader(((ElementHeader) node).getHeaderInd()).setHeader(((ElementHeader) node).getHeader());
                break;

            case 20:
                // The section is copied, made current and recorded in order, so finish() can pass
                // headers forward.
                node = new ElementSection((ElementSection) node, false);
                currentSection = (ElementSection) node;
                sections.add(currentSection);
                break;

            case 15:
                // Padding is pushed into the template table's cells before the copy, so the copy
                // carries it.
                if (widthTwips)
                    ((ElementTable) node).pushPaddingToCells();
                node = node.copy(true);
                String style = ((ElementTable) node).getProps().getStyle();
                if (style != null)
                    this.calculateCellWidths(style);
                break;

            case 16:
                node = node.copy(true);
                break;

            case 2:
                ElementCell cell = (ElementCell) node;
                cell = (ElementCell) cell.copy(true); // make a copy we can modify
                // First and last flags are cleared here and set again when the row is closed by
                // type 18.
                cell.setFirstCell(false);
                cell.setLastCell(false);
                // The map is keyed by template object identity rather than equals(). A child cell
                // finds its template parent's copy only if that parent was processed earlier;
                // otherwise it gets null.
                if (cell.isFirstVertMerged())
                    mergeParents.put(new Integer(System.identityHashCode(node)), cell);
                if (cell.isChildVertMerged())
                    cell.setVertMergeParent((ElementCell) mergeParents.get(new Integer(System.identityHashCode(cell.getVertMergeParent()))));

                node = cell;
                break;

            case 17:
                {
                    ElementTable tEl = this.stack.currentTable();
                    // Widths come from the section text width unless the stack holds a flag two
                    // levels below the top. Nested tables are sized from their parent cell by
                    // assign().
                    if (!this.stack.hasFlagAt(this.stack.depth() - 2))
                        this.assign(tEl, this.currentSection.getTextWidth());
                    if (tEl.getNumRows() > 3 && tEl.getRow(3).getProps().getIsHeader().getValue())
                        logger.warn("Table in template has more than 3 rows marked as Heading Rows Repeat");
                    for (int ii = 0; ii < tEl.getNumRows(); ii++) {
                        ElementRow row = tEl.getRow(ii);
                        int nextCol = 0;
                        for (int ji = 0; ji < row.getNumCells(); ji++) {
                            ElementCell rCell = row.getCell(ji);
                            // The source column advances by each cell's horizontal merge count.
                            // For example, cells spanning 2, 1 and 3 get columns 0, 2 and 3.
                            rCell.setSourceCell(new Point(nextCol, ii));
                            nextCol += rCell.getNumHorzMerge();
                        }
                    }
                    break;
                }
            case 18:
                {
                    ElementRow trEl = this.stack.currentRow();
                    if (trEl.getNumCells() > 0) {
                        // Once the row is complete, its first and last cells are marked.
                        trEl.getCell(0).setFirstCell(true);
                        trEl.getLastCell().setLastCell(true);
                    }
                    break;
                }
            case 29:
                node = node.copy(true);
                blocks.add(node);
                break;
            default:
                break;
        }
        // Every case that did not return early pushes the node. Cases with no copy step push the
        // template element itself.
        this.stack.addElement(node);
        return iter;
    }

    /**
     * register the use of the font.
     */
    private void add(int num, ElementChar charOrg) {
        String fontname = charOrg.getFont(num).getValue();
        // An unknown font name is added to the output table. Bold plus italic sets only the both
        // flag, not the separate bold and italic flags.
        FontInfo font = model.findFont(fontname);
        if (font == null) {
            font = new FontInfo();
            font.setName(fontname);
            font.setNum(model.addFont(font));
        }
        font.setUsed(true);
        if (charOrg.getBold(0).getValue() && charOrg.getItalic(0).getValue())
            font.setBothUsed(true);
        else if (charOrg.getBold(0).getValue())
            font.setBoldUsed(true);
        else if (charOrg.getItalic(0).getValue())
            font.setItalicUsed(true);
    }

    /**
     * Mark the paragraph's list index and its list as used.
     */
    private void addSublist(ElementPara paraOrg) {
        // This applies when the list index holds anything other than -1.
        if (paraOrg.getListIndex().getValue() != -1) {
            this.model.getListIndex(paraOrg.getListIndex().getValue()).setUsed(true);
            append(this.model.getListByIndex(paraOrg.getListIndex().getValue()), paraOrg);
        }
    }

    /**
     * Recursively mark the list, its sublists and its list style as used, adding missing sublists.
     */
    private void append(ListInfo ul, ElementPara paraOrg) {
        ul.setUsed(true);
        ListLevelInfo uMItem = ul.getSublist(paraOrg.getListLevel().getValue());
        if (uMItem != null)
            uMItem.setUsed(true);
        else {
            // Missing levels are added from the current count up to and including the requested
            // level. For example, with 2 levels and level 4 requested, levels 2, 3 and 4 are
            // added.
            while (ul.getNumSublist() <= paraOrg.getListLevel().getValue()) {
                uMItem = new ListLevelInfo(this.model, ul.getNumSublist());
                uMItem.setUsed(true);
                ul.addSublist(uMItem);
            }
        }

        if (!ul.getListStyle().isSet())
            return;

        // This recurses through the list style's own list. A list style not defined in the
        // document is skipped.
        StyleInfo fi = this.model.findStyleByName(ul.getListStyle().getValue());
        if (fi == null)
            return;
        fi.setUsed(true);
        int listnum = fi.getPara().getListIndex().getValue();
        this.model.getListIndex(listnum).setUsed(true);
        append(this.model.getListByIndex(listnum), paraOrg);
    }

    /**
     * Assign widths to the cells in the table. This is a recursive routine, applied to each table in turn
     * (so when it gets to the child tables it takes the width to apply from the parent cell).
     *
     * @param template the table to modify.
     * @param twipsW width of table to use in twips.
     */
    private void assign(ElementTable template, int twipsW) {
        // Widths are computed only when the table has none. Nested tables then use their
        // containing cell's width.
        if (template.getProps().getCellWidths().length == 0) {
            template.calculateWidthTwips(twipsW, false, model);
            template.calculateCellWidths(false);
        }

        for (int ii = 0; ii < template.getNumRows(); ii++) {
            ElementRow row = template.getRow(ii);
            for (int jj = 0; jj < row.getNumCells(); jj++) {
                ElementCell cell = row.getCell(jj);
                for (Iterator iter = cell.iterator(); iter.hasNext(); ) {
                    Element node = (Element) iter.next();
                    if (node instanceof ElementTable)
                        assign((ElementTable) node, cell.getProps().getWidth());
                }
            }
        }
    }

    /**
     * Mark the named style as used, if it exists.
     */
    private void calculateCellWidths(String styleName) {
        // Unknown style names are ignored. This only marks the style and does not follow its
        // basedOn chain.
        StyleInfo stylex = this.model.findStyleByName(styleName);
        if (stylex == null)
            return;

        stylex.setUsed(true);
    }

    /**
     * Mark the style and the styles it is based on as used, together with their lists, fonts and linked styles.
     */
    private void calculateWidthTwips(String styleName) {
        // This walks the basedOn chain until it reaches null or an unknown name. A linked style is
        // only marked, not walked.
        while (styleName != null) {
            StyleInfo stylex = this.model.findStyleByName(styleName);
            if (stylex == null)
                return;
            stylex.setUsed(true);
            this.addSublist(stylex.getPara());

            this.add(3, stylex.getChr());

            if (stylex.getLinkStyle() != null) {
                if (!this.model.findStyleByName(stylex.getLinkStyle()).isUsed())
                    this.calculateCellWidths(stylex.getLinkStyle());
            }
            styleName = stylex.getBasedOn();
        }

    }

    /**
     * Call this once after the body of the document has been processed to add the styles, list ids and fonts used by the other content in the document.
     *
     */
    public void finish() {
        StyleInfo fi;
        Iterator iter, iterf;
        FontInfo fInfo;

        // do this first, so everything the used styles depend on is marked as used too.
        for (Iterator iter2 = model.getStyleValues().iterator(); iter2.hasNext(); ) {
            fi = (StyleInfo) iter2.next();
            if (fi.isUsed())
                calculateWidthTwips(fi.getEffectiveId());
        }

        // remove unused list IDs
        for (iter = model.getListIndexValues().iterator(); iter.hasNext(); ) {
            ListIndexInfo li = (ListIndexInfo) iter.next();
            if (!li.isUsed())
                iter.remove();
        }

        // remove unused list entries
        for (iter = model.getListValues().iterator(); iter.hasNext(); ) {
            ListInfo li = (ListInfo) iter.next();
            if (!li.isUsed())
                iter.remove();
        }

        for (iter = model.getSortedListIndexes().iterator(); iter.hasNext(); ) {
            ListIndexInfo li = (ListIndexInfo) iter.next();

            // mark all fonts in effect - so later the unused fonts can be dropped.
            Iterator iter2 = li.sublistValues().iterator();
            while (iter2.hasNext()) {
                ListLevelInfo jli = (ListLevelInfo) iter2.next();
                FontInfo fi2 = model.findFont(jli.getChr().getFont(3).getValue());
                if (fi2 != null)
                    fi2.setUsed(true);
            }

            // now mark the fonts and styles of the list this index refers to
            ListInfo li2 = this.model.getList(li.getId());
            // This traps a list index that refers to a list which is no longer present.
            DebugTrap.checkIf(li2 == null);
            if (li2 != null)
                for (Iterator iter3 = li2.sublistValues().iterator(); iter3.hasNext(); ) {
                    ListLevelInfo jli = (ListLevelInfo) iter3.next();
                    FontInfo fi2 = this.model.findFont(jli.getChr().getFont(3).getValue());
                    if (fi2 != null)
                        fi2.setUsed(true);
                    if (jli.getStyle() != null) {
                        fi = this.model.findStyleByName(jli.getStyle());
                        if (fi != null)
                            fi.setUsed(true);
                        this.calculateWidthTwips(jli.getStyle());
                    }
                }
        }

        // remove unused styles
        for (iter = model.getStyleValues().iterator(); iter.hasNext(); ) {
            fi = (StyleInfo) iter.next();

            if (!fi.isUsed())
                iter.remove();
        }

        // mark all fonts in effect - so later the unused fonts can be dropped.
        for (Iterator iter2 = model.getSortedStyles().iterator(); iter2.hasNext(); ) {
            fi = (StyleInfo) iter2.next();
            add(3, fi.getChr());
        }

        // we now know which fonts are in use set the flag for every font which is the same as one used.
        for (Iterator iter2 = model.getFontValues().iterator(); iter2.hasNext(); ) {
            // Fonts sharing a display name with a used font are kept too, and they take over its
            // bold and italic flags.
            fInfo = (FontInfo) iter2.next();
            if (fInfo.isUsed()) {
                for (iterf = model.getFontValues().iterator(); iterf.hasNext(); ) {
                    FontInfo fi2 = (FontInfo) iterf.next();
                    if (!fi2.isUsed() && fi2.getDisplayName().equals(fInfo.getDisplayName())) {
                        fi2.setUsed(true);
                        fi2.setBoldUsed(fInfo.isBoldUsed());
                        fi2.setItalicUsed(fInfo.isItalicUsed());
                        fi2.setBothUsed(fInfo.isBothUsed());
                    }
                }
            }
        }

        // remove unused fonts
        for (iterf = model.getFontValues().iterator(); iterf.hasNext(); ) {
            fInfo = (FontInfo) iterf.next();
            if (!fInfo.isUsed())
                iterf.remove();
        }

        ElementSection prevSect = null;
        boolean useHeaders;
        for (Iterator iters = sections.iterator(); iters.hasNext(); ) {
            ElementSection section = (ElementSection) iters.next();
            // The first section and every worksheet keep only their own headers.
            if ((prevSect == null) || (section instanceof Worksheet)) {
                section.copyHeaders(null);
                prevSect = section;
                continue;
            }
            // determine if there are possible headers. If not then just copy the ones before, leaving any other flags alone.
            useHeaders = false;
            for (int ii = 0; ii < 8; ii++)
                if (section.getHeader(ii).isUsed()) {
                    useHeaders = true;
                    break;
                }
            // now copy them. If there were previously no possible headers then always overwrite
            // them with the new ones.
            if (useHeaders) {
                section.copyHeaders(null);
                for (int ii = 0; ii < 8; ii++)
                    if (prevSect.getHeader(ii).isUsed())
                        section.getHeader(ii).setUsed(true);
            } else
                section.copyHeaders(prevSect);
            prevSect = section;
        }

        // now translate the blocks' ZLevels into some thing more re-arrangeable
        if (blocks.size() > 0) {
            // copy the used levels into a list
            ArrayList levels = new ArrayList();
            // This collects each distinct z-level once, in the order first seen.
            for (Iterator iter2 = blocks.iterator(); iter2.hasNext(); ) {
                ElementBlock dObj = (ElementBlock) iter2.next();
                boolean found = false;
                for (Iterator iter3 = levels.iterator(); iter3.hasNext(); ) {
                    Integer lev = (Integer) iter3.next();
                    if (lev.intValue() == dObj.getZlevel()) {
                        found = true;
                        break;
                    }
                }
                if (!found)
                    levels.add(new Integer(dObj.getZlevel()));
            }

            // convert the list into an array
            int[] levels2 = new int[levels.size()];
            for (int ii = 0; ii < levels2.length; ii++) {
                levels2[ii] = ((Integer) levels.get(ii)).intValue();
            }
            Arrays.sort(levels2);  // now we'll have the values smallest to largest

            // compressed the delta ones (e.g. -9000, 0 and 17000) into 0, 1, 2...
            for (Iterator iter2 = blocks.iterator(); iter2.hasNext(); ) {
                ElementBlock dObj = (ElementBlock) iter2.next();
                for (int ii = 0; ii < levels2.length; ii++) {
                    if (levels2[ii] == dObj.getZlevel()) {
                        dObj.setZlevel(ii);
                        break;
                    }
                }
            }
            ((DocumentModel) model).setZlevelCount(levels2.length);
        }
    }

    /**
     * Copies the document body into a new body that keeps only the fonts, styles and lists that are used.
     */
    public static DocumentBody process(DocumentBody body, boolean outputStyles, boolean widthTwips) throws TagException, DataSourceException, IOException, BeanProviderException {
        // The output body starts from the template's header. finish() must run only after the
        // whole body has been visited.
        DocumentBody model = new DocumentBody(body.getHeader());
        RelateNodeVisitor tc = new RelateNodeVisitor(body, model, outputStyles, widthTwips);
        // The loop body is empty. Each element's render returns the iterator to continue with.
        for (DocIterator iter = new DocIterator(body.getBody(), body.getHeader().getSection()); iter.hasNext(); iter = ((Element) iter.next()).render(tc, iter, 0)) {
        }
        tc.finish();
        return model;
    }
}
