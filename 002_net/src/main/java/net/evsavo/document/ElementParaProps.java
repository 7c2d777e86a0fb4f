package net.evsavo.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Paragraph properties of an element. The paragraph style name is tracked separately (this.style) so the
 * tabs inherited through the style chain can be found.
 */
public class ElementParaProps implements Serializable, BorderedTableStyle {

    /**
     * Values held by spaceRule. SPACE_AUTO is the default that init() and reset() pair with a
     * spaceBetween of 240 twips.
     */
    public final static int SPACE_AUTO = 0;
    public final static int SPACE_AT_LEAST = 1;
    public final static int SPACE_EXACT = -1;

    // amount to indent the first line of a paragraph in twips (<0 means outdent).
    private net.evsavo.document.IntProperty firstIndent;
    // amount the paragraph is indented from left in twips.
    private net.evsavo.document.IntProperty leftIndent;
    // amount the paragraph is indented from right in twips.
    private net.evsavo.document.IntProperty rightIndent;
    // space in twips to add before paragraph.
    private net.evsavo.document.IntProperty spaceBefore;
    // space in twips between lines in paragraphs, interpreted according to spaceRule.
    private net.evsavo.document.IntProperty spaceBetween;
    // space rule between lines in paragraphs (SPACE_AUTO, SPACE_AT_LEAST or SPACE_EXACT)
    private net.evsavo.document.IntProperty spaceRule;
    // space in twips after paragraph
    private net.evsavo.document.IntProperty spaceAfter;
    // name of style
    private net.evsavo.document.StringProperty style;
    // alignment
    private net.evsavo.document.CharProperty align;
    // widows
    private net.evsavo.document.BoolProperty widowsOn;
    // keep all lines of paragraph together
    private net.evsavo.document.BoolProperty keepTogether;
    // keep this paragraph and next on the same page
    private net.evsavo.document.BoolProperty keepWithNext;
    // top of paragraph starts on new page
    private net.evsavo.document.BoolProperty pageBreakBefore;
    // borders
    private net.evsavo.document.Border rightBorder, topBorder, leftBorder, bottomBorder, betweenBorder;
    // background colors
    private net.evsavo.document.Background background;
    // not in props - list of tabs.
    private LinkedList tabs;
    // the header this paragraph properties is in
    private net.evsavo.document.DocumentSettings hdr;

    /**
     * Tabs start empty. hdr is used to look up styles by name, so it must be non-null before any
     * tab-through-style method runs on a paragraph whose style is set.
     */
    public ElementParaProps(net.evsavo.document.DocumentSettings hdr) {
        this.hdr = hdr;
        init();
    }

    /**
     * init() runs first so that every property assign() writes into already exists. The tab list is
     * copied, but the TabStop objects in it are shared with props.
     */
    public ElementParaProps(ElementParaProps props) {
        hdr = props.hdr;
        init();
        assign(props, Property.MODE_ASSIGN);
    }

    /**
     * Creates fresh property objects. Only spaceBetween (240), spaceRule (SPACE_AUTO), align ('l')
     * and widowsOn (true) get non-default starting values.
     */
    private void init() {
        style = new StringProperty();
        firstIndent = new IntProperty();
        leftIndent = new IntProperty();
        rightIndent = new IntProperty();
        spaceBefore = new IntProperty();
        spaceBetween = new IntProperty(240);
        spaceRule = new IntProperty(SPACE_AUTO);
        spaceAfter = new IntProperty();
        align = new CharProperty('l');	// we default to left
        widowsOn = new BoolProperty(true); // on
        keepTogether = new BoolProperty();
        keepWithNext = new BoolProperty();
        pageBreakBefore = new BoolProperty();
        rightBorder = new Border();
        topBorder = new Border();
        leftBorder = new Border();
        bottomBorder = new Border();
        betweenBorder = new Border();
        background = new Background();
        tabs = new LinkedList();
    }

    /**
     * Copies each property according to mode. The header and tab list are copied only when
     * Property.calcAssignMode allows it for their null state.
     */
    public void assign(net.evsavo.document.ElementParaProps props, int mode) {
        if (net.evsavo.document.Property.calcAssignMode(hdr != null, props.hdr != null, mode))
            hdr = props.hdr;
        // Skipped when both share one list, because clear() would empty the source before addAll()
        // reads it.
        if (tabs != props.tabs && net.evsavo.document.Property.calcAssignMode(tabs != null, props.tabs != null, mode)) {
            tabs.clear();
            tabs.addAll(props.tabs);
        }
        style.assign(props.style, mode);
        firstIndent.assign(props.firstIndent, mode);
        leftIndent.assign(props.leftIndent, mode);
        rightIndent.assign(props.rightIndent, mode);
        spaceBefore.assign(props.spaceBefore, mode);
        spaceBetween.assign(props.spaceBetween, mode);
        spaceRule.assign(props.spaceRule, mode);
        spaceAfter.assign(props.spaceAfter, mode);
        align.assign(props.align, mode);
        widowsOn.assign(props.widowsOn, mode);
        keepTogether.assign(props.keepTogether, mode);
        keepWithNext.assign(props.keepWithNext, mode);
        pageBreakBefore.assign(props.pageBreakBefore, mode);
        rightBorder.assign(props.rightBorder, mode);
        topBorder.assign(props.topBorder, mode);
        leftBorder.assign(props.leftBorder, mode);
        bottomBorder.assign(props.bottomBorder, mode);
        betweenBorder.assign(props.betweenBorder, mode);
        background.assign(props.background, mode);
    }

    /**
     * reset the paragraph properties to their defaults. The header is kept.
     */
    public void reset() {
        style.reset();
        firstIndent.reset();
        leftIndent.reset();
        rightIndent.reset();
        spaceBefore.reset();
        // default to 240 auto leading
        spaceBetween = new IntProperty(240);
        spaceRule = new IntProperty(SPACE_AUTO);
        spaceAfter.reset();
        align = new CharProperty('l');
        widowsOn = new BoolProperty(true); // on
        keepTogether.reset();
        keepWithNext.reset();
        pageBreakBefore.reset();
        rightBorder.reset();
        topBorder.reset();
        leftBorder.reset();
        bottomBorder.reset();
        betweenBorder.reset();
        background.reset();
        tabs.clear();
    }

    /**
     * the amount in twips to indent first line. Negative numbers indicate outdent.
     */
    public IntProperty getFirstIndent() {
        return firstIndent;
    }

    /**
     * the amount in twips the left side of the paragraph is indented.
     */
    public IntProperty getLeftIndent() {
        return leftIndent;
    }

    /**
     * the amount in twips the right side of the paragraph is indented.
     */
    public IntProperty getRightIndent() {
        return rightIndent;
    }

    /**
     * the amount in twips of extra space (leading) to add before paragraph.
     */
    public IntProperty getSpaceBefore() {
        return spaceBefore;
    }

    /**
     * the space in twips between lines, interpreted according to the space rule.
     */
    public IntProperty getSpaceBetween() {
        return spaceBetween;
    }

    /**
     * the rule for line spacing (SPACE_AUTO, SPACE_AT_LEAST or SPACE_EXACT).
     */
    public IntProperty getSpaceRule() {
        return spaceRule;
    }

    /**
     * the amount in twips of extra space (leading) to add after paragraph.
     */
    public IntProperty getSpaceAfter() {
        return spaceAfter;
    }

    /**
     * set the name of the paragraph style (i.e. the inherited attributes). If null, no style.
    */
    public void setStyle(String s) {
        style.setValue(s);
    }

    /**
     * the name of the paragraph style (i.e. the inherited attributes). If null, no style.
    */
    public StringProperty getStyle() {
        return style;
    }

    public CharProperty getAlignment() {
        return align;
    }

    public BoolProperty getWidows() {
        return widowsOn;
    }

    public BoolProperty getKeepTogether() {
        return keepTogether;
    }

    public BoolProperty getKeepWithNext() {
        return keepWithNext;
    }

    public BoolProperty getPageBreakBefore() {
        return pageBreakBefore;
    }

    public net.evsavo.document.Border getLeftBorder() {
        return leftBorder;
    }

    public net.evsavo.document.Border getTopBorder() {
        return topBorder;
    }

    public net.evsavo.document.Border getRightBorder() {
        return rightBorder;
    }

    public net.evsavo.document.Border getBottomBorder() {
        return bottomBorder;
    }

    /**
     * Always throws. Paragraph properties have no horizontal or vertical inside border, so callers
     * going through BorderedTableStyle must not ask for them.
     */
    public net.evsavo.document.Border getHorzBorder() {
        throw new UnsupportedOperationException("not supported");
    }

    public net.evsavo.document.Border getVertBorder() {
        throw new UnsupportedOperationException("not supported");
    }

    public net.evsavo.document.Border getBetweenBorder() {
        return betweenBorder;
    }

    public net.evsavo.document.Background getBackground() {
        return background;
    }

    public net.evsavo.document.DocumentSettings getHeader() {
        return hdr;
    }

    public void setHeader(net.evsavo.document.DocumentSettings hdr) {
        this.hdr = hdr;
    }

    /**
     * add a tab, kept in increasing position order.
     *
     * @param pos    - position in twips
     * @param align  - tab alignment ('x' for a cleared tab).
     * @param leader - tab leader character
     */
    public void addTab(int pos, char align, char leader) {
        // Insertion keeps the list sorted by position. A tab at a position that is already present
        // goes after the existing one, so duplicate positions can coexist here.
        net.evsavo.document.TabStop tab = new TabStop(pos, align, leader);
        ListIterator iter = tabs.listIterator();
        int end = tabs.size();
        while (iter.hasNext()) {
            if (((TabStop) iter.next()).getPosition() > pos) {
                // After next(), previousIndex() is the index of the tab just read, so the new tab
                // is inserted in front of the first tab lying beyond pos. Example: tabs at 720 and
                // 1440, adding 1000 gives index 1.
                end = iter.previousIndex();
                break;
            }
        }
        tabs.add(end, tab);
    }

    public int getNumAllTabs() {
        return tabs.size();
    }

    /**
     * returns true if any tab of this paragraph is a set tab (not a cleared tab).
     */
    public boolean hasSetTabs() {
        if (tabs.size() == 0)
            return false;
        ListIterator iter = tabs.listIterator();
        while (iter.hasNext()) {
            TabStop tab = (TabStop) iter.next();
            // An alignment of 'x' marks a cleared tab, which cancels an inherited tab rather than
            // setting one.
            if (tab.getAlign() != 'x')
                return true;
        }
        return false;
    }

    /**
     * read an existing tab entry of this paragraph.
     *
     * @param pos index into tab list.
     * @return the TabStop in the list (shared, not a copy).
     */
    public TabStop getTab(int pos) {
        // LinkedList.get throws IndexOutOfBoundsException when pos is outside
        // 0..getNumAllTabs()-1.
        return (TabStop) tabs.get(pos);
    }

    /**
     * delete a tab entry.
     *
     * @param pos index into tab list.
     */
    public void deleteTab(int pos) {
        tabs.remove(pos);
    }

    /**
     * return tabs set for this paragraph, including the inherited tabs from the paragraph style.
     */
    public LinkedList getAllTabsIncludingStyles() {
        // create list of all our style entries going up the chain
        LinkedList stack = new LinkedList();

        // Style tabs are merged first and this paragraph's tabs last, so at an equal position the
        // paragraph's tab wins. Cleared ('x') tabs stay in the result.
        mergeStyleTabs(stack, style.getValue());
        mergeTabs(stack, tabs);

        return stack;
    }

    /**
     * merge tabs into a position-ordered list; a tab at an existing position replaces it.
     */
    private void mergeTabs(LinkedList list, LinkedList addl) {
        // addl is merged one tab at a time. end becomes -1 once a tab replaced one at the same
        // position. Example: [720, 1440] merged with [1000, 1440] gives [720, 1000, 1440], with
        // the new 1440 tab.
        ListIterator iter = addl.listIterator();
        while (iter.hasNext()) {
            TabStop tab = (TabStop) iter.next();
            int end = list.size();
            for (ListIterator iter2 = list.listIterator(); iter2.hasNext(); ) {
                TabStop tab2 = (TabStop) iter2.next();
                if (tab2.getPosition() == tab.getPosition()) {
                    end = -1;
                    list.set(iter2.previousIndex(), tab);
                    break;
                }
                if (tab2.getPosition() > tab.getPosition()) {
                    end = iter2.previousIndex();
                    break;
                }
            }
            if (end != -1)
                list.add(end, tab);
        }
    }

    /**
     * Stops at a null or unknown style name. The base style is merged before the style itself so
     * that derived styles override their bases.
     */
    private void mergeStyleTabs(LinkedList list, String sty) {
        if (sty == null)
            return;

        Style style = hdr.findStyleByName(sty);
        if (style == null)
            return;

        mergeStyleTabs(list, style.getBasedOn());	// add tabs from base style first
        mergeTabs(list, style.getPara().getProps().tabs);
    }

    /**
     * get the next set tab which is greater than the position, including the tabs from the style chain.
     * A tab cleared in a later list is skipped. Returns null if there is no such tab.
     */
    public TabStop getNextTabInTable(int pos) {
        // collect the tab lists, base styles first
        List lists = new ArrayList();
        // The lists end up ordered from the root base style to this paragraph. A tab can only be
        // cancelled by a cleared tab in a list after its own, which is a more derived list.
        if (tabs != null && tabs.size() > 0)
            lists.add(tabs);
        if (style.isSet()) {
            Style sty = hdr.findStyleByName(style.getValue());
            while (sty != null) {
                List tabs = sty.getPara().getProps().tabs;
                if (tabs != null && tabs.size() > 0)
                    lists.add(0, tabs);
                sty = hdr.findStyleByName(sty.getBasedOn());	// get parent
            }
        }
        TabStop best = null;
        int bestPos = Integer.MAX_VALUE;
        ListIterator iter = lists.listIterator();
        while (iter.hasNext()) {
            List l = (List) iter.next();
            ListIterator i = l.listIterator();
            while (i.hasNext()) {
                TabStop tb = (TabStop) i.next();
                // if this is a normal tab we are before the best stop
                if (tb.getAlign() != 'x' && tb.getPosition() > pos
                        && tb.getPosition() <= bestPos) {
                    // check it wasn't cleared later on
                    boolean cont = true;
                    // Starts at the list after the current one. A clear in the same list or in a
                    // base list does not cancel this tab.
                    for (ListIterator ix = lists.listIterator(iter.nextIndex()); ix.hasNext() && cont; ) {
                        List l2 = (List) ix.next();
                        for (ListIterator iy = l2.listIterator(); cont && iy.hasNext(); ) {
                            TabStop tb2 = (TabStop) iy.next();
                            if (tb2.getPosition() == tb.getPosition() && tb2.getAlign() == 'x')
                                cont = false;
                        }
                    }
                    if (cont) {
                        best = tb;
                        bestPos = best.getPosition();
                        // Each list is sorted, so the first tab that qualifies is that list's
                        // smallest candidate. Example: pos 500, the style sets 720, and the
                        // paragraph clears 720 and sets 1440, so 1440 is returned.
                        break;	// goto next list
                    }
                }
            }
        }

        if (best == null)
            return null;
        // clone so user can never pollute default paragraph properties
        return new TabStop(best);
    }

    /**
     * returns true if the tab at this position is explicitly cleared in this paragraph or its style chain.
     */
    public boolean isTabCleared(int pos) {
        // The paragraph's own tabs are checked before the style chain. The search stops at the
        // first null or unknown style name.
        if (hasClearedTab(pos, tabs))
            return true;

        // check the style chain
        String sty = style.getValue();
        if (sty == null)
            return false;
        Style style = hdr.findStyleByName(sty);
        while (style != null) {
            if (hasClearedTab(pos, style.getPara().getProps().tabs))
                return true;
            sty = style.getBasedOn();
            if (sty == null)
                return false;
            style = hdr.findStyleByName(style.getBasedOn());	// get parent
        }

        return false;
    }

    /**
     * True only if the list holds a cleared ('x') tab exactly at pos.
     */
    private static boolean hasClearedTab(int pos, LinkedList list) {
        ListIterator iter = list.listIterator();
        while (iter.hasNext()) {
            TabStop tb = (TabStop) iter.next();
            if (tb.getAlign() == 'x' && tb.getPosition() == pos)
                return true;
        }
        return false;
    }

    /**
     * adjust the tabs for an RTF list level. If the level sets a tab, a single tab at that position is
     * removed, or a cleared tab is added there if the paragraph has no tabs.
     *
     * @param level
     */
    public void adjustFromRtf(ListLevel level) {
        // A paragraph holding exactly one tab, at the level's tab position, loses it. A paragraph
        // with no tabs gets a cleared tab there. Any other tab count is left unchanged.
        if (!level.getTab().isSet())
            return;

        if (tabs.size() == 1 && getTab(0).getPosition() == level.getTab().getValue())
            deleteTab(0);
        else if (tabs.size() == 0) {
            addTab(level.getTab().getValue(), 'x', ' ');
        }
    }

    public net.evsavo.document.TabStop getNextTab(int pos) {
        net.evsavo.document.TabStop tab = getNextTabInTable(pos);
        if (tab != null)
            return tab;

        // Falls back to the next multiple of the document default tab that lies strictly past pos.
        // Example: defTab 720, pos 1000 gives 1440, and pos 1440 gives 2160. A defTab of 0 returns
        // pos itself and avoids a division by zero.
        int defTab = hdr.getDefaultTab();

        // no tab at all, make one up for use by callers
        int tb;
        if (defTab == 0)
            tb = pos;
        else
            tb = pos - pos % defTab + defTab;

        tab = new net.evsavo.document.TabStop(tb);
        return tab;
    }

    /**
     * get each tab defined for the paragraph. DO NOT MODIFY tabs as it shares the LinkedList
     * directly with the paragraph!
     */
    public java.util.ListIterator tabListIterator() {
        return tabs.listIterator();
    }

    /**
     * mark as set each property whose value differs from the properties being compared.
     */
    public void markSetIfDifferent(ElementParaProps s) {
        // Setting a property to its own value marks it as set without changing it. Style, tabs,
        // borders and background are not compared.
        if (firstIndent.getValue() != s.firstIndent.getValue())
            firstIndent.setValue(firstIndent.getValue());
        if (leftIndent.getValue() != s.leftIndent.getValue())
            leftIndent.setValue(leftIndent.getValue());
        if (rightIndent.getValue() != s.rightIndent.getValue())
            rightIndent.setValue(rightIndent.getValue());
        if (spaceBefore.getValue() != s.spaceBefore.getValue())
            spaceBefore.setValue(spaceBefore.getValue());
        // Spacing and its rule are marked together because the spacing value is interpreted by the
        // rule.
        if (spaceBetween.getValue() != s.spaceBetween.getValue() || spaceRule.getValue() != s.spaceRule.getValue()) {
            spaceBetween.setValue(spaceBetween.getValue());
            spaceRule.setValue(spaceRule.getValue());
        }
        if (spaceAfter.getValue() != s.spaceAfter.getValue())
            spaceAfter.setValue(spaceAfter.getValue());
        if (widowsOn.getValue() != s.widowsOn.getValue())
            widowsOn.setValue(widowsOn.getValue());
        if (keepTogether.getValue() != s.keepTogether.getValue())
            keepTogether.setValue(keepTogether.getValue());
        if (keepWithNext.getValue() != s.keepWithNext.getValue())
            keepWithNext.setValue(keepWithNext.getValue());
        if (pageBreakBefore.getValue() != s.pageBreakBefore.getValue())
            pageBreakBefore.setValue(pageBreakBefore.getValue());
        if (align.getValue() != s.align.getValue())
            align.setValue(align.getValue());

        // borders are not compared
    }

    public String toString() {
        StringBuffer parab = new StringBuffer("paraProps:{" + "sty:" + style.getValue() + ',' +
                (firstIndent.isSet() ? (",fi:" + firstIndent.getValue()) : "") +
                (leftIndent.isSet() ? (",li:" + leftIndent.getValue()) : "") +
                (rightIndent.isSet() ? (",ri:" + rightIndent.getValue()) : "") +
                (spaceBefore.isSet() ? (",sb:" + spaceBefore.getValue()) : "") +
                ",rule:" + spaceRule.getValue() +
                (spaceBetween.isSet() ? (",sl:" + spaceBetween.getValue()) : "") +
                (spaceAfter.isSet() ? (",sa:" + spaceAfter.getValue()) : "") +
                ",Aln:" + align.getValue() +
                (keepTogether.getValue() ? (",KeepTogether") : "") +
                (keepWithNext.getValue() ? (",KeepWithNext") : "") +
                (widowsOn.getValue() ? (",NoWidows," ) : "") +
                (pageBreakBefore.getValue() ? (",PgBrk," ) : ""));
        if (background.getBackPattern() != 0)
            parab.append(",").append(background.toString());
        if (leftBorder.isLegit())
            parab.append(",Lbrdr:").append(leftBorder.toString());
        if (topBorder.isLegit())
            parab.append(",Tbrdr:").append(topBorder.toString());
        if (rightBorder.isLegit())
            parab.append(",Rbrdr:").append(rightBorder.toString());
        if (bottomBorder.isLegit())
            parab.append(",Bbrdr:").append(bottomBorder.toString());
        if (betweenBorder.isLegit())
            parab.append(",Betbrdr:").append(betweenBorder.toString());
        parab.append(",tabs:").append(tabs.size()).append('[');
        ListIterator iter = tabs.listIterator();
        while (iter.hasNext()) {
            parab.append(((TabStop) iter.next()).toString()).append(";");
        }
        parab.append("]").append('}');
        return parab.toString();
    }

    /**
     * test paragraph attributes, borders, background and tabs for equality.
     *
     * @param b
     * @return true if equal, false if not.
     */
    public boolean equals(Object b) {
        // Compares values, not whether each property is set. Tabs must match in the same order.
        if (!(b instanceof ElementParaProps))
            return false;

        ElementParaProps s = (ElementParaProps) b;

        if (!append(s.style.getValue(), style.getValue()))
            return false;
        if (s.firstIndent.getValue() != firstIndent.getValue())
            return false;
        if (s.leftIndent.getValue() != leftIndent.getValue())
            return false;
        if (s.rightIndent.getValue() != rightIndent.getValue())
            return false;
        if (s.spaceBefore.getValue() != spaceBefore.getValue())
            return false;
        if (s.spaceBetween.getValue() != spaceBetween.getValue())
            return false;
        if (s.spaceRule.getValue() != spaceRule.getValue())
            return false;
        if (s.spaceAfter.getValue() != spaceAfter.getValue())
            return false;
        if (s.align.getValue() != align.getValue())
            return false;
        if (s.widowsOn.getValue() != widowsOn.getValue())
            return false;
        if (s.keepTogether.getValue() != keepTogether.getValue())
            return false;
        if (s.keepWithNext.getValue() != keepWithNext.getValue())
            return false;
        if (s.pageBreakBefore.getValue() != pageBreakBefore.getValue())
            return false;
        if (!s.rightBorder.equals(rightBorder))
            return false;
        if (!s.topBorder.equals(topBorder))
            return false;
        if (!s.leftBorder.equals(leftBorder))
            return false;
        if (!s.bottomBorder.equals(bottomBorder))
            return false;
        if (!s.betweenBorder.equals(betweenBorder))
            return false;
        if (!s.background.equals(background))
            return false;
        // True when exactly one of the two tab lists is null.
        if (s.tabs == null != (tabs == null))
            return false;
        if (tabs != null) {
            if (s.tabs.size() != tabs.size())
                return false;
            for (int i = 0; i < tabs.size(); i++) {
                if (!tabs.get(i).equals(s.tabs.get(i)))
                    return false;
            }
        }

        return true;
    }

    /**
     * Null-safe string equality: two nulls are equal, and one null is not.
     */
    private boolean append(String a, String b) {
        if (a == null && b == null)
            return true;
        if (a == null || b == null)
            return false;
        return a.equals(b);
    }

}
