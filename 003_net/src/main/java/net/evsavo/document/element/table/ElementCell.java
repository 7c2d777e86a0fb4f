package net.evsavo.document.element.table;

import layout2.CharWidthProvider;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Date;
import java.util.ListIterator;

import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.ElementList;
import net.evsavo.document.Hyperlink;
import net.evsavo.document.PointInt;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.PageLinks;
import net.evsavo.document.Property;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.util.AssertException;
import net.evsavo.util.xml.XmlElement;

/**
 * A table cell. It holds a body of elements, its properties, and horizontal and vertical merge
 * info. It also links to its continuation pieces on the previous and next pages. For typed cells
 * it holds a value, formula and range alongside the rendered body.
 */
public class ElementCell extends Element implements PageLinks {
    /**
     * Cell contents are the body.
     */
    public static final int CELL_TYPE_BODY = 0;

    /**
     * Cell contents are a number.
     */
    public static final int CELL_TYPE_NUMBER = 1;

    /**
     * Cell contents are a formula, and the method {@link #getValue} will return the result of the formula.
     */
    public static final int CELL_TYPE_FORMULA = 2;

    /**
     * Cell contents are a boolean.
     */
    public static final int CELL_TYPE_BOOLEAN = 3;

    public static final int CELL_TYPE_ERROR = 4;

    /**
     * Nothing in the cell.
     */
    public static final int CELL_TYPE_EMPTY = 5;

    /**
     * Cell is actually a date/time.
     */
    public static final int CELL_TYPE_DATETIME = 6;

    private ElementList body;
    private ElementCellProps props;
    private RectangleInt crop;

    private int yMaxLineOn;
    private int numVertMerge;
    private ElementCell firstVertMerge;
    private boolean lastVertMerged;
    private int numHorzMerge;
    private boolean firstCell;
    private boolean lastCell;
    private Object visitorData;
    private RectangleInt rect;
    private int cellType;
    private String formula;
    private net.evsavo.util.CellReferences.Range range;
    private Object value;
    private Hyperlink hyperlink;
    /**
     * This cell's source cell.
     */
    private PointInt sourceCell;

    // If assigned, the original XmlTree cell body, rather than of the parsed doc.
    private XmlElement txBody;

    // If assigned, the original XmlTree cell properties, rather than of the parsed doc.
    private XmlElement tcPr;

    private ElementCell previousPage;
    private ElementCell nextPage;

    private ElementCell vertMergePrevPage;
    private ElementCell vertMergeNextPage;

    /**
     * One formatter shared by every cell. It has no grouping and at most 15 fractional digits, and
     * trailing zeros are dropped: 2.50 formats as "2.5" and 3.0 as "3".
     */
    private static DecimalFormat valueFormat = new DecimalFormat("#.###############");

    /**
     * Shared date-only formatter in the default style and locale, so a date/time value loses its
     * time part in getValueAsString.
     */
    private static DateFormat dateFormat = DateFormat.getDateInstance();

    /**
     * A new cell spans only itself horizontally (numHorzMerge 1), is in no vertical merge, has
     * border-less default props and an empty body.
     */
    public ElementCell() {
        super();
        props = new ElementCellProps(false);
        crop = null;
        body = new ElementList();

        yMaxLineOn = 0;
        numVertMerge = 0;
        firstVertMerge = null;
        lastVertMerged = false;
        numHorzMerge = 1;
        lastCell = false;
        firstCell = false;
        visitorData = null;
        rect = null;

        this.cellType = CELL_TYPE_BODY;
        this.formula = null;
        this.range = null;
        this.value = null;

        this.tcPr = null;
        this.txBody = null;
        this.hyperlink = null;
        this.sourceCell = null;
    }

    /**
     * Create a cell from an existing one.
     *
     * @param src  the cell to copy.
     * @param copy true to copy the body, else the new cell gets an empty body.
     * @param deep true to copy the properties, else they are shared.
     */
    public ElementCell(ElementCell src, boolean copy, boolean deep) {
        super(src);
        // assign only replaces the body when copy is true. Otherwise the new cell still has no
        // body of its own, hence the empty list below.
        this.assign(src, copy, deep);
        if (!copy)
            this.body = new ElementList();
    }

    /**
     * Duplicate a cell from this one.
     *
     * @param propsMode how to set the properties of the new cell.
     * @param bodyMode  to copy the element body or not, passed to the newly created element.
     * @return the newly created cell.
     */
    public ElementCell duplicate(int propsMode, int bodyMode) {
        // The new cell starts with this cell's props shared and an empty body. propsMode 0 gives
        // fresh default props, 1 keeps the shared props and 3 gives an independent copy. Any other
        // propsMode leaves the props shared. The body is then replaced according to bodyMode.
        ElementCell dest = new ElementCell(this, false, false);
        switch (propsMode) {
            case 0:
                dest.props = new ElementCellProps(false);
                break;
            case 1:
                dest.props = this.props;
                break;
            case 3:
                dest.props = new ElementCellProps(this.props);
                break;
        }
        dest.body = copyBody(this.body, bodyMode);

        return dest;
    }

    /**
     * Gives this cell its own copy of the props, so later changes stop affecting other cells that
     * shared the same object.
     */
    public void dupProps() {
        props = new ElementCellProps(props);
    }

    /**
     * Same settings as this cell, with shared props and an empty body.
     */
    public ElementCell snapshot() {
        return new ElementCell(this, false, false);
    }

    /**
     * addBody refuses elements of this type, so a cell cannot be added directly into another
     * cell's body.
     */
    public int getType() {
        return TYPE_CELL;
    }

    public ElementCell getPreviousPage() {
        return previousPage;
    }

    public void setPreviousPage(Element ele) {
        // Anything that is not an ElementCell throws ClassCastException; null clears the link.
        this.previousPage = (ElementCell) ele;
    }

    public ElementCell getVertMergePrevPage() {
        return vertMergePrevPage;
    }

    public void setVertMergePrevPage(ElementCell ele) {
        vertMergePrevPage = ele;
    }

    public ElementCell getVertMergeNextPage() {
        return vertMergeNextPage;
    }

    public void setVertMergeNextPage(ElementCell ele) {
        vertMergeNextPage = ele;
    }

    public ElementCell getNextPage() {
        return nextPage;
    }

    public void setNextPage(Element ele) {
        this.nextPage = (ElementCell) ele;
    }

    /**
     * With deep true the props are copied, into the existing object if there is one. Otherwise
     * they are shared. crop, rect, range and sourceCell get their own copies. The merge parent,
     * visitor data, value, hyperlink and the XML nodes are shared by reference. The body is
     * replaced only when copy is true.
     */
    public void assign(ElementCell other, boolean copy, boolean deep) {
        if (deep) {
            if (this.props == null)
                this.props = new ElementCellProps(other.props);
            else
                this.props.assign(other.props, Property.MODE_ASSIGN);
        } else
            this.props = other.props;
        if (other.crop == null)
            this.crop = null;
        else
            this.crop = new RectangleInt(other.crop);

        this.yMaxLineOn = other.yMaxLineOn;
        this.numVertMerge = other.numVertMerge;
        this.firstVertMerge = other.firstVertMerge;
        this.numHorzMerge = other.numHorzMerge;
        this.lastVertMerged = other.lastVertMerged;
        this.firstCell = other.firstCell;
        this.lastCell = other.lastCell;
        this.visitorData = other.visitorData;
        if (other.rect == null)
            this.rect = null;
        else
            this.rect = new RectangleInt(other.rect);

        this.cellType = other.cellType;
        this.formula = other.formula;
        this.range = other.range == null ? null : new net.evsavo.util.CellReferences.Range(other.range);
        this.value = other.value;

        this.tcPr = other.tcPr;
        this.txBody = other.txBody;
        this.hyperlink = other.hyperlink;
        if (other.sourceCell == null)
            this.sourceCell = null;
        else if (this.sourceCell == null)
            this.sourceCell = new PointInt(other.sourceCell);
        else
            this.sourceCell.setLocation(other.sourceCell);

        if (copy)
            this.body = other.body.copyElements();
    }

    public void setTxBody(XmlElement txBody) {
        this.txBody = txBody;
    }

    public XmlElement getTxBody() {
        return txBody;
    }

    public void setTcPr(XmlElement tcPr) {
        this.tcPr = tcPr;
    }

    public XmlElement getTcPr() {
        return tcPr;
    }

    public ElementCellProps getProps() {
        return props;
    }

    public void setProps(ElementCellProps props) {
        this.props = props;
    }

    public RectangleInt getCrop() {
        return crop;
    }

    public void setCrop(RectangleInt crop) {
        this.crop = crop;
    }

    /**
     * Set the number of cells that this cell spans vertically (ie, the number of cells merged together less this cell).
     */
    public void setNumVertMerged(int num) {
        numVertMerge = num;
    }

    /**
     * Get the number of cells that this cell spans vertically (ie, the number of cells merged together less this cell).
     */
    public int getNumVertMerged() {
        return numVertMerge;
    }

    /**
     * Set the first of the vertically merged cells of which this is a part of: "this cell <i>is merged with</i> another
     * cell". Set to <code>null</code> if this cell either doesn't participate in a merge, or does (<i>ie</i>, if it's
     * the first cell in the merge).
     */
    public void setVertMergeParent(ElementCell first) {
        firstVertMerge = first;
    }

    /**
     * Get the first of the vertically merged cells of which this is a part of: "this cell <i>is merged with</i> another
     * cell". <code>null</code> if this cell either doesn't participate in a merge, or does (<i>ie</i>, if it's the first
     * cell in the merge).
     */
    public ElementCell getVertMergeParent() {
        return firstVertMerge;
    }

    /**
     * Set/unset the flag that says is is the last of the vertically merged cells of which it is a part of:
     * "this cell <i>is merged with</i> another cell". False if this cell either doesn't participate in a merge, or does
     * (<i>ie</i>, if it's the first cell in the merge).
     */
    public void setLastVertMerged(boolean val) {
        lastVertMerged = val;
    }

    /**
     * If this cell is the first of the vertically merged cells of which this is a part of: "this
     * cell <i>is merged with</i> another cell".
     */
    public boolean isFirstVertMerged() {
        // Only the head of a merge has a nonzero count; the cells below it point to it through the
        // merge parent instead.
        return (numVertMerge > 0);
    }

    /**
     * If this cell is the middle/last of the vertically merged cells of which this is a part of: "this
     * cell <i>is merged with</i> another cell". Note that if this cell is the <i>middle</i>, {@link #isLastVertMerged}
     * will return <code>false</code>.
     */
    public boolean isChildVertMerged() {
        return (firstVertMerge != null);
    }

    /**
     * Return <code>true</code> if this cell participates in a vertical merge.
     */
    public boolean isVertMerged() {
        return (numVertMerge > 0 || firstVertMerge != null);
    }

    /**
     * If this cell is the last of the vertically merged cells of which this is a part of: "this
     * cell <i>is merged with</i> another cell".
     */
    public boolean isLastVertMerged() {
        // Set explicitly by setLastVertMerged, not derived from the count or the parent.
        return lastVertMerged;
    }

    /**
     * Unset all vertical merging info (flags).
     */
    public void setNotVertMerged() {
        firstVertMerge = null;
        numVertMerge = 0;
        lastVertMerged = false;
    }

    /**
     * Return <code>true</code> if this is the first cell in the row.
     */
    public boolean isFirstCell() {
        return firstCell;
    }

    public void setFirstCell(boolean val) {
        firstCell = val;
    }

    /**
     * Return <code>true</code> if this is the last cell in the row.
     */
    public boolean isLastCell() {
        return lastCell;
    }

    public void setLastCell(boolean val) {
        lastCell = val;
    }

    public int getyMaxLineOn() {
        return yMaxLineOn;
    }

    public void setyMaxLineOn(int val) {
        yMaxLineOn = val;
    }

    public int getNumHorzMerge() {
        return numHorzMerge;
    }

    public void setNumHorzMerge(int val) {
        numHorzMerge = val;
    }

    /**
     * Return <code>true</code> if the cell is empty (has no contents). Note a cell <b>could </b> have an empty block (a
     * block element with no contents), in which case it would not be empty.
     */
    public boolean isEmpty() {
        // A body holding a single empty paragraph counts as empty. Anything else, even an empty
        // block, does not.
        if (body.size() == 0)
            return true;

        if (body.size() > 1)
            // for certain there's something left even if this is a para with no characters
            return false;

        if (!(body.getFirstElement() instanceof ElementPara))
            // it'd be a block or table, so, no
            return false;
        else
            return ((ElementPara) body.getFirstElement()).isEmpty();
    }

    /**
     * If the cell contains just one paragraph with just a string. If so, many internal methods can assume that the cell
     * consists of one string.
     */
    public boolean isJustText() {
        // Two shapes qualify: a paragraph holding just a text run, or a paragraph holding a
        // character-properties element followed by a text run. Text followed by char, or two text
        // runs, does not qualify.
        if (body.size() != 1)
            return false;
        if (!(body.getFirstElement() instanceof ElementPara))
            return false;
        ElementList paraBody = ((ElementPara) body.getFirstElement()).getElementBody();

        if (paraBody.size() == 0)
            return false;
        if (paraBody.size() == 1)
            return paraBody.getFirstElement() instanceof ElementText;
        if (paraBody.size() != 2)
            return false;
        return (paraBody.getFirstElement() instanceof ElementChar && paraBody.get(1) instanceof ElementText);
    }

    /**
     * Remove all soft elements from the cell body.
     */
    public void stripSoftElements() {
        body.stripAll();
    }

    public Object getVisitorData() {
        return visitorData;
    }

    public void setVisitorData(Object data) {
        visitorData = data;
    }

    /**
     * The rectangle in logical (twips) coordinates.
     */
    public RectangleInt getRect() {
        return rect;
    }

    public void setRect(RectangleInt rect) {
        if (rect == null)
            this.rect = null;
        else
            this.rect = new RectangleInt(rect);
    }

    public ListIterator iterator() {
        return body.listIterator();
    }

    /**
     * Return the list of elements within the contents of this cell.
     */
    public ElementList getBody() {
        return body;
    }

    /**
     * Get the last element in the cell body, or <code>null</code> if the body is empty.
     */
    public Element getBodyLast() {
        if (body.size() == 0)
            return null;

        return (Element) body.get(body.size() - 1);
    }

    /**
     * Remove and return the last element in the cell body.
     */
    public Element removeBodyLast() {
        return body.remove(body.size() - 1);
    }

    /**
     * Add a element to the end of this cell's body. The element <b>must not</b> be part of another
     * cell/paragraph-- live elements can't be shared.
     */
    public void addBody(Element ele) {
        // Elements of type 16 or 2 (cells) may not be added to a cell body.
        AssertException._assert(ele.getType() != Element.TYPE_ROW && ele.getType() != Element.TYPE_CELL);

        body.addLinked(ele);
    }

    /**
     * Appends to the last paragraph in the body, scanning backwards past any trailing tables or
     * blocks. A body with no paragraph fails the assertion.
     */
    public void addToLastPara(Collection eles) {
        ListIterator it = body.listIterator(body.size());
        while (it.hasPrevious()) {
            Element eleTmp = (Element) it.previous();
            if (eleTmp instanceof ElementPara) {
                ((ElementPara) eleTmp).getElementBody().addAll(eles);
                return;
            }
        }
        AssertException._assert(false); // no paragraph in the body
    }

    /**
     * Reset the cell body (the entire body is removed).
     */
    public void resetBody() {
        body.clear();
    }

    /**
     * Calculate a bounding box of the paragraphs, tables and blocks in this cell.
     */
    public RectangleInt getBodyRect() {
        // Bounding box of the body. Tables take their right and bottom edges from the last row.
        // Other element kinds are ignored. Example: a paragraph at (100,200) sized 50x30 and a
        // block at (80,210) sized 40x10 give (80,200,70,30).
        int x = Integer.MAX_VALUE;
        int y = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (Element ele : (Iterable<Element>) body) {
            if (ele instanceof ElementPara) {
                RectangleInt rProp = ((ElementPara) ele).getRect();
                x = Math.min(x, rProp.x);
                y = Math.min(y, rProp.y);
                right = Math.max(right, rProp.x + rProp.width);
                bottom = Math.max(bottom, rProp.y + rProp.height);
            } else if (ele instanceof ElementTable) {
                ElementTable table = (ElementTable) ele;
                x = Math.min(x, table.getXPos());
                y = Math.min(y, table.getYPos());
                RectangleInt rProp = table.getLastRow().getRect();
                right = Math.max(right, rProp.x + rProp.width);
                bottom = Math.max(bottom, rProp.y + rProp.height);
            } else if (ele instanceof ElementBlock) {
                ElementBlock block = (ElementBlock) ele;
                x = Math.min(x, block.getXPos());
                right = Math.max(right, block.getXPos() + block.getWidth().getValue());
                y = Math.min(y, block.getYPos());
                bottom = Math.max(bottom, block.getYPos() + block.getHeight().getValue());
            }
        }

        // Nothing measured leaves x at its start value; an empty box is returned instead of a huge
        // negative width.
        if (x == Integer.MAX_VALUE)
            return new RectangleInt(0, 0, 0, 0);

        return new RectangleInt(x, y, right - x, bottom - y);
    }

    /**
     * Calculate the min and max rendered width of this cell.
     *
     * @return the min and max widths.
     */
    public int[] getWidthMinMax(CharWidthProvider render) throws IOException, OutputLimitationException {
        // Each of min and max is the largest seen over all text and nested tables; the two are not
        // summed. Text is measured with the most recent character element before it, which is null
        // if none came first.
        Element ele;
        ElementChar eleChar = null;

        int[] wmm = new int[2];
        wmm[1] = wmm[0] = 0;
        for (DocumentElementIterator it = new DocumentElementIterator(body); it.hasNext(); ) {
            ele = it.next();
            if (ele instanceof ElementTable) {
                int[] wmmTable = ((ElementTable) ele).getMinMax();
                wmm[0] = Math.max(wmm[0], wmmTable[0]);
                wmm[1] = Math.max(wmm[1], wmmTable[1]);
            } else if (it.hasTable()) {
                // inside a nested table, already measured above
            } else if (ele instanceof ElementChar) {
                eleChar = (ElementChar) ele;
            } else if (ele instanceof ElementText) {
                int[] widthMinMax = render.measureWidths(eleChar, ((ElementText) ele).getText());
                wmm[0] = Math.max(wmm[0], widthMinMax[0]);
                wmm[1] = Math.max(wmm[1], widthMinMax[1]);
            }
        }
        return wmm;
    }

    public int getCellType() {
        return cellType;
    }

    public void setCellType(int cellType) {
        this.cellType = cellType;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public net.evsavo.util.CellReferences.Range getRange() {
        return range;
    }

    public void setRange(net.evsavo.util.CellReferences.Range range) {
        this.range = range;
    }

    public Object getValue() {
        return value;
    }

    public String getValueAsString() {
        if (value == null)
            return null;
        if (value instanceof Number) {
            // Numbers go through the shared valueFormat; an empty result is turned into "0".
            String s = valueFormat.format(((Number) value).doubleValue());
            if (s.length() == 0)
                s = "0";
            return s;
        }
        if (value instanceof Date)
            return dateFormat.format((Date) value);

        // Values that are neither numbers nor dates are expected to be strings. Anything else is
        // only traced, then printed with toString.
        DebugTrace.traceIf(!(value instanceof String));

        return value.toString();
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Adds one more value to the cell: the first becomes the value, later ones join it in a list.
     */
    public void addValue(Object val) {
        if (value == null)
            value = val;
        else if (value instanceof java.util.List)
            ((java.util.List) value).add(val);
        else {
            java.util.List values = new java.util.ArrayList();
            values.add(value);
            values.add(val);
            value = values;
        }
    }

    /**
     * The text of the cell's paragraphs, one line each; null if the cell is empty.
     */
    public String getDisplayText() {
        if (isEmpty())
            return null;
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < body.size(); i++) {
            if (!(body.get(i) instanceof ElementPara))
                continue;
            if (str.length() > 0)
                str.append('\n');
            str.append(((ElementPara) body.get(i)).getAllText());
        }
        return str.toString();
    }

    public Hyperlink getHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(Hyperlink hyperlink) {
        this.hyperlink = hyperlink;
    }

    public PointInt getSourceCell() {
        return sourceCell;
    }

    public void setSourceCell(PointInt sourceCell) {
        if (sourceCell == null)
            this.sourceCell = null;
        else
            this.sourceCell = new PointInt(sourceCell);
    }

    /**
     * The body, rect, crop, sourceCell and XML nodes are not compared. The merge parent is
     * compared only by whether it is null, not by which cell it is.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof ElementCell))
            return false;
        ElementCell ele = (ElementCell) obj;
        if (!ele.props.equals(this.props))
            return false;
        if (ele.numHorzMerge != this.numHorzMerge)
            return false;
        if (ele.numVertMerge != this.numVertMerge)
            return false;
        if (ele.lastVertMerged != this.lastVertMerged)
            return false;
        if (ele.firstCell != this.firstCell)
            return false;
        if (ele.lastCell != this.lastCell)
            return false;

        if (ele.firstVertMerge == null && firstVertMerge != null)
            return false;
        if (ele.firstVertMerge != null && firstVertMerge == null)
            return false;

        if (ele.cellType != this.cellType)
            return false;
        if (!equalStrings(ele.formula, this.formula))		// formula is a String--handle nulls
            return false;
        if ((this.range == null) != (ele.range == null))
            return false;
        if (this.range != null && !this.range.equals(ele.range))
            return false;
        if (ele.value != null && this.value == null)
            return false;
        if (ele.value == null && this.value != null)
            return false;
        if (ele.value != null && this.value != null && !ele.value.equals(this.value))
            return false;
        if ((this.hyperlink == null) != (ele.hyperlink == null))
            return false;
        if (this.hyperlink != null && !this.hyperlink.equals(ele.hyperlink))
            return false;

        return true;
    }

    private boolean equalStrings(String str1, String str2) {
        if (str1 == null && str2 != null)
            return false;
        if (str1 != null && str2 == null)
            return false;

        if (str1 == null)
            return true;

        return str1.equals(str2);
    }

    /**
     * Uses only fields that equals also compares, so equal cells always hash alike.
     */
    public int hashCode() {
        // we want equality to check props, so we need to include that in the hash
        return props.hashCode() ^ numVertMerge ^ (lastVertMerged ? 1 : 0);
    }


    public String toString() {
        return toString(0);
    }

    public String toString(int level) {
        // Indent is 16 spaces plus 15 per nesting level.
        StringBuffer groan = new StringBuffer("                ");
        for (int i = 0; i < level; i++)
            groan.append("               ");
        groan.append("cell:").append(System.identityHashCode(this)).append("{").append(props.toString())
                .append((numHorzMerge > 1) ? (",hMrg:" + numHorzMerge) : "")
                .append((numVertMerge > 0) ? (",VMRG_START:" + numVertMerge) : "")
                .append((firstVertMerge == null || lastVertMerged) ? "" : ",VMRG_MID")
                .append(lastVertMerged ? ",VMRG_LAST" : "").append(",body:").append(body.size());

        return groan.toString();
    }

    public String simpleHTML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<td ");
        // colspan appears only for a real horizontal span, and rowspan only on the head cell of a
        // vertical merge.
        if (numHorzMerge > 1)
            sb.append("colspan='" + numHorzMerge + "' ");
        if (numVertMerge > 0)
            sb.append("rowspan='" + numVertMerge + "' ");
        sb.append(">");

        for (DocumentElementIterator it = new DocumentElementIterator(body); it.hasNext(); ) {
            Element ele = it.next();
            if (ele instanceof ElementPara)
                sb.append(((ElementPara) ele).simpleHTML());
            else if (ele instanceof ElementTable)
                sb.append(((ElementTable) ele).simpleHTML());
        }

        sb.append("</td>");
        return sb.toString();
    }
}
