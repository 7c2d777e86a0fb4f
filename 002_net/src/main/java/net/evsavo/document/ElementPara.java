package net.evsavo.document;

import java.awt.Rectangle;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import net.evsavo.env.TraceException;

public class ElementPara extends ElementLine {
    /**
     * serial code version for serialization \ deserialization
     */
    private static final long serialVersionUID = 1L;
    /**
     * text for the bullet for this para - if a bullet
     */
    private String bullet;
    /**
     * x value for the bullet for this para - if a bullet
     */
    private int bulletX;
    private IntProperty listIndex;
    private IntProperty listLevel;
    private IntProperty outlineLevel;
    /**
     * the screen rectangle(s) for the para (after layout, if > 1 this extends onto next page)
     */
    private LinkedList rects;
    private boolean collapsed;
    private int numLines;
    /**
     * for lists, the list numbers (if any)
     */
    private int[] listNumber;
    // page number, set from the field results (see setResult)
    private int pageNum = 1;
    /**
     * space between lines
     */
    int betweenLineSpaceAfterPara = 0;
    // if style applied at the paragraph level (special case if bullet w/a style applied)
    boolean styleApplied = false;
    /**
     * unique ID among other paras
     */
    private int refId;
    /**
     * next para ID (used for setting refId)
     */
    private static int nextRefId = 1000;
    /**
     * Pptx paragraph xml.
     */
    private PropertyProperty pPr;
    /**
     * Pptx run (end of paragraph) xml.
     */
    private PropertyProperty endParaRPr;
    /**
     * direct paragraph style properties for this para
     */
    ElementParaProps props;

    private BoolProperty ltr;


    /**
     * Create a para.
     *
     * @param subDocument (doc/subdoc.) container this para belongs on.
     */
    public ElementPara(SubDocument subDocument) {
        this(subDocument.getHeader());
    }


    /**
     * Create a para with a direct set of paragraph properties.
     *
     * @param settings (doc/subdoc.) container this para belongs on.
     */
    public ElementPara(DocumentSettings settings) {
        super();
        assignRefId(this);
        append(settings);
        ltr = new BoolProperty(settings.getCharProps().getLtr().getValue());
        if (settings.getParaProps() != null)
            assign(settings.getParaProps(), Property.MODE_INIT_DEST_UNSET);
    }


    /**
     * Copy constructor. append(null) must run before assign(eo) because it creates the list,
     * outline, direction and pptx property objects and the rects list that assign writes into.
     * Without it those fields are still null and the copy fails. A new refId is always drawn here,
     * so a copy never shares the source's id.
     */
    public ElementPara(ElementPara eo, boolean deepCopy) {
        super.assign(eo);
        assignRefId(this);
        append(null);
        // With deepCopy false the copy shares the source's ElementParaProps instance, so a change
        // made through either para's getProps() shows in both.
        if (deepCopy)
            props = new ElementParaProps(eo.props);
        else
            props = eo.props;
        assign(eo);
    }


    /**
     * Both forms share props with this para. Only a shallow dup keeps this para's refId; otherwise
     * the copy gets a fresh one.
     */
    public Element copy(boolean shallow) {
        ElementPara ret = new ElementPara(this, false);
        if (shallow)
            ret.refId = refId;
        return (ret);
    }


    public void resetFormatting() {
        super.resetFormatting();
        if (rects != null)
            rects.clear();
        numLines = 1;
    }


    /**
     * Assign a unique refid to the para.
     *
     * @param epara the para to assign the id to
     */
    private static synchronized void assignRefId(ElementPara epara) {
        // The counter is static and shared by every para, hence the lock. Ids start at 1000 and go
        // up by one for the life of the class. Past Integer.MAX_VALUE they wrap to negative
        // values.
        epara.refId = nextRefId++;
    }


    /**
     * Get a unique id for this para.
     */
    public int getRefId() {
        return refId;
    }


    public int hashCode() {
        return (System.identityHashCode(this));
    }


    public void resetContentMetrics() {
        super.resetContentMetrics();
        if (rects != null)
            rects.clear();
    }


    private void append(DocumentSettings docs) {
        props = new ElementParaProps(docs);
        rects = new LinkedList();
        reset();
    }


    /**
     * Replaces the list, outline, direction and pptx properties with new instances rather than
     * clearing them. References obtained earlier through the getters no longer belong to this
     * para. Requires rects to be non-null, which append guarantees.
     */
    public void reset() {
        resetContentMetrics();
        props.reset();
        listIndex = new IntProperty(-1);
        listLevel = new IntProperty(-1);
        outlineLevel = new IntProperty(-1);
        ltr = new BoolProperty(true);
        pPr = new PropertyProperty("a:pPr");
        endParaRPr = new PropertyProperty("a:endParaRPr");
        bullet = "*";
        bulletX = 0;
        numLines = 1;
        listNumber = null;
        pageNum = 1;
        betweenLineSpaceAfterPara = 0;
        styleApplied = false;

        rects.clear();
        collapsed = false;
    }


    /**
     * Deep copy of layout state: listNumber and each rectangle are copied, so later edits to eo do
     * not reach this para. eo.rects must not be null.
     */
    public void assign(ElementPara eo) {
        super.assign(eo);
        assign(eo, Property.MODE_ASSIGN);

        bullet = eo.bullet;
        bulletX = eo.bulletX;
        numLines = eo.numLines;
        pageNum = eo.pageNum;
        betweenLineSpaceAfterPara = eo.betweenLineSpaceAfterPara;

        styleApplied = eo.styleApplied;
        if (eo.listNumber != null) {
            listNumber = new int[eo.listNumber.length];
            System.arraycopy(eo.listNumber, 0, listNumber, 0, listNumber.length);
        } else
            listNumber = null;

        collapsed = eo.collapsed;

        rects = new LinkedList();
        Iterator it = eo.rects.iterator();
        while (it.hasNext()) {
            rects.add(new Rectangle((Rectangle) it.next()));
        }
    }


    public void assign(ElementPara eo, int props) {
        this.props.assign(eo.props, props);
        listIndex.assign(eo.listIndex, props);
        listLevel.assign(eo.listLevel, props);
        outlineLevel.assign(eo.outlineLevel, props);
        ltr.assign(eo.ltr, props);
        pPr.assign(eo.pPr, props);
        endParaRPr.assign(eo.endParaRPr, props);
    }


    /**
     * bullet, bulletX, listNumber, pageNum, collapsed and styleApplied play no part in equality.
     * listLevel is compared only when this para's listIndex is set, and outlineLevel only when
     * this para's outlineLevel is set.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof ElementPara))
            return (false);
        ElementPara o = (ElementPara) obj;
        if (!super.equals(obj))
            return (false);
        if (!props.equals(o.props))
            return (false);

        if (o.listIndex.getValue() != listIndex.getValue())
            return (false);
        if (listIndex.isSet()  &&  o.listLevel.getValue() != listLevel.getValue())
            return (false);

        if (outlineLevel.isSet()  &&  o.outlineLevel.getValue() != outlineLevel.getValue())
            return (false);

        if (o.ltr.getValue() != ltr.getValue())
            return (false);

        if (o.numLines != numLines)
            return (false);

        if ((o.rects == null) != (rects == null))
            return (false);
        if (rects != null) {
            if (o.rects.size() != rects.size())
                return (false);
            for (int i = 0; i < rects.size(); i++) {
                if (!rects.get(i).equals(o.rects.get(i)))
                    return (false);
            }
        }

        return (true);
    }


    public int getTypeCode() {
        return (6);
    }


    /**
     * Available line width in twips. For text in a cell it is the cell width less padding and
     * borders. For vertical text the cell's height is used instead, because the lines run down the
     * cell.
     */
    public int getLineWidth(ElementSection currSection, int col, ElementTable table, ElementRow row, ElementCell cell, boolean firstLine) {
        int width;
        if (cell == null) {
            if (!currSection.isColumns())
                width = currSection.getTextWidth();
            else {
                // Clamps a column index past the last column to the last one.
                col = Math.min(col, currSection.getColumns().length - 1);
                width = currSection.getColumns()[col].getWidth();
            }
        } else {
            if (cell.getProps().getTextDirection().isVertical()) {
                Rectangle rect;
                // A first vertically merged cell that already has laid-out rects uses its own
                // first rect, which spans the merged rows. Any other cell uses the row's rect for
                // it.
                if (!cell.isFirstVertMerged() || cell.getNumRects() <= 0)
                    rect = row.getCellRect(row.cellToInd(cell));
                else
                    rect = cell.getRect(0);
                width = rect.height;
                width -= cell.getProps().getPadTop().getValue();
                width -= cell.getProps().getPadBottom().getValue();
                if (cell.getProps().getTopBorder().isNotNull())
                    width -= cell.getProps().getTopBorder().getWidth();
                if (cell.getProps().getBottomBorder().isNotNull())
                    width -= cell.getProps().getBottomBorder().getWidth();
            } else {
                width = cell.getProps().getWidthTwips();
                width -= cell.getProps().getPadLeft().getValue();
                width -= cell.getProps().getPadRight().getValue();
                if (cell.getProps().getLeftBorder().isNotNull())
                    width -= cell.getProps().getLeftBorder().getWidth();
                if (cell.getProps().getRightBorder().isNotNull())
                    width -= cell.getProps().getRightBorder().getWidth();
            }
        }

        // On the first line the first indent replaces the left indent for LTR and the right indent
        // for RTL. Example: width 9000, left 720, right 360, first 360 gives an LTR first line of
        // 8280 and 7920 for the other lines.
        if (ltr.getValue()) {
            if (firstLine)
                width -= props.getRightIndent().getValue() + props.getFirstIndent().getValue();
            else
                width -= props.getRightIndent().getValue() + props.getLeftIndent().getValue();
        } else {
            if (firstLine)
                width -= props.getLeftIndent().getValue() + props.getFirstIndent().getValue();
            else
                width -= props.getRightIndent().getValue() + props.getLeftIndent().getValue();
        }
        return (width);
    }


    public void setPPr(PptxAttrProperty pPr) {
        this.pPr.setValue(pPr);
    }


    public PropertyProperty getPPr() {
        return pPr;
    }


    public void setEndParaRPr(PptxAttrProperty endParaRPr) {
        this.endParaRPr.setValue(endParaRPr);
    }


    public PropertyProperty getEndParaRPr() {
        return endParaRPr;
    }


    public ElementParaProps getProps() {
        return props;
    }


    public IntProperty getListIndex() {
        return listIndex;
    }


    public IntProperty getListLevel() {
        return listLevel;
    }


    public IntProperty getOutlineLevel() {
        return outlineLevel;
    }


    public BoolProperty getLtr() {
        return ltr;
    }


    /**
     * Returns the left indent for the actual para. If not set directly, it comes from the list level and then from the style chain.
     */
    public int getActualLeftIndent() {
        // Lookup order is the direct value, then the list level, then the style and each style it
        // is based on. The result is 0 when none sets it. The walk stops at the first style name
        // that is not found.
        if (getProps().getLeftIndent().isSet())
            return (getProps().getLeftIndent().getValue());

        DocumentSettings docs = getProps().getHeader();
        if (getListIndex().getValue() != -1) {
            ListLevel sl = docs.getListSublist(getListIndex().getValue(), getListLevel().getValue());
            if (sl.getLeftIndent().isSet())
                return (sl.getLeftIndent().getValue());
            // A list level without its own indent is expected to take it from a style.
            TraceException.traceIf(sl.getStyle() != null && sl.getStyle().length() > 0);
        }
        String style = getProps().getStyle().isSet() ? getProps().getStyle().getValue() : null;
        while (style != null) {
            Style doc = docs.findStyleByName(style);
            if (doc == null)
                break;
            if (doc.getPara().getProps().getLeftIndent().isSet())
                return (doc.getPara().getProps().getLeftIndent().getValue());
            style = doc.getBasedOn();
        }
        return (0);
    }


    /**
     * Returns the first line indent for the actual para. If not set directly, it comes from the list level and then from the style chain.
     */
    public int getActualFirstIndent() {
        if (getProps().getFirstIndent().isSet())
            return (getProps().getFirstIndent().getValue());

        DocumentSettings docs = getProps().getHeader();
        if (getListIndex().getValue() != -1) {
            ListLevel sl = docs.getListSublist(getListIndex().getValue(), getListLevel().getValue());
            if (sl.getFirstIndent().isSet())
                return (sl.getFirstIndent().getValue());
            TraceException.traceIf(sl.getStyle() != null && sl.getStyle().length() > 0);
        }
        String style = getProps().getStyle().isSet() ? getProps().getStyle().getValue() : null;
        while (style != null) {
            Style doc = docs.findStyleByName(style);
            if (doc == null)
                break;
            if (doc.getPara().getProps().getFirstIndent().isSet())
                return (doc.getPara().getProps().getFirstIndent().getValue());
            style = doc.getBasedOn();
        }
        return (0);
    }


    /**
     * Returns the actual line start for the actual para, taking list numbering into account. We take in the width of a space - used if space after number.
     *
     * @param currentEndOfLine - current end of line
     * @param spaceWidth       - width of a space - if after number
     */
    public int getActualLineStart(int currentEndOfLine, int spaceWidth) {
        int firstIndent = getActualFirstIndent();
        int leftIndent = getActualLeftIndent();

        DocumentSettings docs = getProps().getHeader();
        if (getListIndex().getValue() == -1)
            return (getProps().getNextTab(props.getFirstIndent().getValue() + currentEndOfLine).getPosition());

        ListLevel sl = docs.getListSublist(getListIndex().getValue(), getListLevel().getValue());
        int listIndent = firstIndent + currentEndOfLine;
        // suffix after the number: 0 = tab, 1 = space, otherwise nothing
        if (sl.getFollow() != 0) {
            if (sl.getFollow() == 1) {
                TraceException.trace();
                return (listIndent + spaceWidth);
            }

            return (listIndent);
        }

        // Integer.MAX_VALUE marks "no candidate tab yet" and Integer.MIN_VALUE marks "no usable
        // list tab", either unset or cleared. The min() calls below only pull a real stop in from
        // these sentinels.
        int tabStop = (int) (!getProps().hasSetTabs() ? Integer.MAX_VALUE : getProps().getNextTab(listIndent).getPosition());
        int listTab = (sl.getTab().isSet() ? sl.getTab().getValue() : Integer.MIN_VALUE);
        if (getProps().isTabCleared(listTab))
            listTab = Integer.MIN_VALUE;

        TabStop nextTabStop = getProps().getNextTabInTable(leftIndent);
        // Hanging indent: the list tab lies before the left indent, and either there are no custom
        // tabs or the next custom tab also lies before the left indent. The left indent then acts
        // as the tab stop after the number. Example: first 360, left 720, end of line 200 gives
        // listIndent 560, so the line starts at 720.
        boolean isHangingIndent = (listTab < leftIndent &&
                (!getProps().hasSetTabs() || (nextTabStop != null && nextTabStop.getPosition() < leftIndent)));
        if (docs.getUseIndentAsNumberingTabStop().getValue() || isHangingIndent) {
            if (firstIndent < leftIndent && listIndent < leftIndent)
                tabStop = Math.min(tabStop, leftIndent);
        }

        if (listIndent < listTab)
            tabStop = Math.min(tabStop, listTab);

        // Neither the left indent nor the list tab applied, so the next default or custom tab
        // after the number is used.
        if (tabStop == Integer.MAX_VALUE)
            tabStop = getProps().getNextTab(listIndent).getPosition();

        return (tabStop);
    }


    /**
     * Returns the next tab position after the first indent plus the current end of line.
     *
     * @param currentEndOfLine - current end of line
     */
    public int getLineStart(int currentEndOfLine) {
        return (getProps().getNextTab(props.getFirstIndent().getValue() + currentEndOfLine).getPosition());
    }


    public void addRect(Rectangle rect) {
        // Stores a copy, so the caller may reuse its rectangle. getRect and getLastRect return the
        // stored instance itself.
        rects.add(new Rectangle(rect));
    }


    public Rectangle getRect(int i) {
        return (Rectangle) rects.get(i);
    }


    public Rectangle getLastRect() {
        return (Rectangle) rects.getLast();
    }


    public void deleteRect(int i, int num) {
        // Each removal shifts later rects down, so index i is removed num times. This throws if
        // fewer than i+num rects exist.
        while (num-- > 0) {
            rects.remove(i);
        }
    }


    /**
     * One rect is kept per page the para occupies after layout.
     */
    public int getNumPages() {
        return (rects.size());
    }


    public boolean isCollapsed() {
        return (collapsed);
    }


    public void setCollapsed(boolean val) {
        collapsed = val;
    }


    public int getNumLines() {
        return (numLines);
    }


    public void setNumLines(int val) {
        numLines = val;
    }


    /**
     * for lists, the list numbers (if any)
     */
    public int[] getListNumber() {
        // Returns the internal array, so changes by the caller alter this para.
        return (listNumber);
    }


    /**
     * for lists, the list numbers (if any)
     */
    public void setListNumber(int[] num) {
        // Copies the caller's array. A null argument throws; use reset to clear the numbers.
        listNumber = new int[num.length];
        System.arraycopy(num, 0, listNumber, 0, num.length);
    }


    /**
     * page number, set from the field results (see setResult)
     */
    public int getPageNum() {
        return pageNum;
    }


    /**
     * Sets the page number of this para from the field results.
     *
     * @param fieldData - the results of a field solution pass
     * @param lastChar - last char/graph in the paragraph
     */
    public void setResult(ElementField.FieldData fieldData, ElementChar lastChar) {
        // Only the page restart value is taken. lastChar is not read.
        pageNum = fieldData.getPageRestart();
    }


    /**
     * space between lines
     */
    public int getBetweenLineSpaceAfterPara() {
        return betweenLineSpaceAfterPara;
    }


    /**
     * space between lines
     */
    public void setBetweenLineSpaceAfterPara(int val) {
        betweenLineSpaceAfterPara = val;
    }


    public boolean isStyleApplied() {
        return styleApplied;
    }


    public void setStyleApplied(boolean styleApplied) {
        this.styleApplied = styleApplied;
    }


    public String getBullet() {
        return bullet;
    }


    public void setBullet(String bullet) {
        this.bullet = bullet;
    }


    public int getBulletX() {
        return bulletX;
    }


    public void setBulletX(int bulletX) {
        this.bulletX = bulletX;
    }


    /**
     * Returns true if this para and the passed one have the same top, bottom, left and right borders.
     */
    public boolean matchingBorders(ElementPara para) {
        return (getProps().getBottomBorder().equals(para.getProps().getBottomBorder()) && getProps().getLeftBorder().equals(para.getProps().getLeftBorder())
                && getProps().getRightBorder().equals(para.getProps().getRightBorder()) && getProps().getTopBorder().equals(para.getProps().getTopBorder()));
    }


    public String toString() {
        String out = "para:" + System.identityHashCode(this) +
                props.toString() +
                (listIndex.isSet() ? (",list:" + listIndex.getValue() + "." + listLevel.getValue()) : "") +
                (outlineLevel.isSet() ? (",outline: " + outlineLevel.getValue()) : "") +
                ((numLines != 0) ? (",nLines:" + numLines) : "") +
                (ltr.getValue() ? ",LTR" : ",RTL");

        StringBuffer temp = new StringBuffer(out);

        temp.append(",rects[");
        ListIterator it = rects.listIterator();
        while (it.hasNext()) {
            Rectangle rect = (Rectangle) it.next();
            temp.append(rect.toString());
            temp.append(";");
        }
        temp.append(']');
        return (temp.toString());
    }
}
