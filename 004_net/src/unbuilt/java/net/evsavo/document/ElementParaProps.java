package net.evsavo.document;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;
import net.evsavo.env.DebugTrap;

/**
 * Stores all the possible paragraph properties for a paragraph.
 * <b>Note: </b> each paragraph independently stores its properties; the copy constructor creates
 * its own border and shading objects rather than sharing them.
 */
public class ElementParaProps implements Serializable
{
    /**
     * Values for spaceRule. The default spaceRule of 0 is SPACE_AUTO.
     */
    public static final int SPACE_AUTO = 0;
    public static final int SPACE_AT_LEAST = 1;
    public static final int SPACE_EXACT = -1;

    // the style of the paragraph.
    private StringProperty style;

    private IntProperty firstIndent;
    private IntProperty leftIndent;
    private IntProperty rightIndent;
    private IntProperty spaceBefore;
    private IntProperty spaceBetween;
    private IntProperty spaceRule;
    private IntProperty spaceAfter;
    private CharProperty align;
    private BoolProperty widowsOn;
    private BoolProperty keepTogether;
    private BoolProperty keepWithNext;
    private BoolProperty pageBreakBefore;
    private Border rightBorder;
    private Border topBorder;
    private Border leftBorder;
    private Border bottomBorder;
    private Border betweenBorder;
    private Shading background;
    /**
     * Holds TabStop objects kept sorted by position, as addTab() maintains. The tab searches
     * depend on that order. An entry with align 'x' marks a position cleared by this paragraph.
     */
    private LinkedList tabs;

    /**
     * Used to look up styles by name and to read the default tab interval. Any tab lookup that
     * reaches a style, or getNextTab() without a table stop, needs it non-null.
     */
    private DocumentModel hdr;

    /**
     * Create a new ElementParaProps specifying the DocumentModel object that is containing it.
     *
     * @param hdr the header that contains us.
     */
    public ElementParaProps(DocumentModel hdr) {
        this.hdr = hdr;

        style = new StringProperty();
        firstIndent = new IntProperty();
        leftIndent = new IntProperty();
        rightIndent = new IntProperty();
        spaceBefore = new IntProperty();
        // 240 twips is 1/6 inch (240 / 1440). With spaceRule 0, which is SPACE_AUTO, this is the
        // default line spacing.
        spaceBetween = new IntProperty(240);
        spaceRule = new IntProperty(0);
        spaceAfter = new IntProperty();
        align = new CharProperty('l');
        widowsOn = new BoolProperty(true);
        keepTogether = new BoolProperty();
        keepWithNext = new BoolProperty();
        pageBreakBefore = new BoolProperty();
        rightBorder = new Border();
        topBorder = new Border();
        leftBorder = new Border();
        bottomBorder = new Border();
        betweenBorder = new Border();
        background = new Shading();
        tabs = new LinkedList();
    }

    /**
     * Create a new ElementParaProps and copy all the para props to it.
     */
    public ElementParaProps(ElementParaProps props) {
        // The DocumentModel is shared, not copied, so style lookups resolve against the same
        // model.
        hdr = props.hdr;

        style  = new StringProperty(props.style);
        firstIndent  = new IntProperty(props.firstIndent);
        leftIndent  = new IntProperty(props.leftIndent);
        rightIndent  = new IntProperty(props.rightIndent);
        spaceBefore  = new IntProperty(props.spaceBefore);
        spaceBetween  = new IntProperty(props.spaceBetween);
        spaceRule  = new IntProperty(props.spaceRule);
        spaceAfter  = new IntProperty(props.spaceAfter);
        align  = new CharProperty(props.align);
        widowsOn  = new BoolProperty(props.widowsOn);
        keepTogether  = new BoolProperty(props.keepTogether);
        keepWithNext  = new BoolProperty(props.keepWithNext);
        pageBreakBefore  = new BoolProperty(props.pageBreakBefore);
        rightBorder  = new Border(props.rightBorder);
        topBorder  = new Border(props.topBorder);
        leftBorder  = new Border(props.leftBorder);
        bottomBorder  = new Border(props.bottomBorder);
        betweenBorder  = new Border(props.betweenBorder);
        background  = new Shading(props.background);
        // The list itself is new, but it holds the same TabStop objects as props. Adding or
        // deleting tabs on one leaves the other's list unchanged.
        tabs  = new LinkedList(props.tabs);
    }

    /**
     * Copies all the paragraph properties from props.
     *
     * @param props the ElementParaProps to copy the values from.
     */
    public void assign(ElementParaProps props) {
        hdr = props.hdr;

        style.assign(props.style);
        firstIndent.assign(props.firstIndent);
        leftIndent.assign(props.leftIndent);
        rightIndent.assign(props.rightIndent);
        spaceBefore.assign(props.spaceBefore);
        spaceBetween.assign(props.spaceBetween);
        spaceRule.assign(props.spaceRule);
        spaceAfter.assign(props.spaceAfter);
        align.assign(props.align);
        widowsOn.assign(props.widowsOn);
        keepTogether.assign(props.keepTogether);
        keepWithNext.assign(props.keepWithNext);
        pageBreakBefore.assign(props.pageBreakBefore);
        rightBorder.assign(props.rightBorder);
        topBorder.assign(props.topBorder);
        leftBorder.assign(props.leftBorder);
        bottomBorder.assign(props.bottomBorder);
        betweenBorder.assign(props.betweenBorder);
        background.assign(props.background);
        // The other properties are assigned into this object's existing instances, but tabs gets a
        // new list holding props' TabStop objects.
        tabs  = new LinkedList(props.tabs);
    }

    /**
     * Reset this ElementParaProps to all default properties (no properties specified).
     */
    public void reset() {
        style.reset();
        firstIndent.reset();
        leftIndent.reset();
        rightIndent.reset();
        spaceBefore.reset();
        // These four get fresh objects holding the constructor defaults rather than reset(). Any
        // IntProperty, CharProperty or BoolProperty obtained earlier from their getters no longer
        // belongs to this object.
        spaceBetween = new IntProperty(240);
        spaceRule = new IntProperty(0);
        spaceAfter.reset();
        align = new CharProperty('l');
        widowsOn = new BoolProperty(true);
        keepTogether.reset();
        keepWithNext.reset();
        pageBreakBefore.reset();
        rightBorder.reset(true);
        topBorder.reset(true);
        leftBorder.reset(true);
        bottomBorder.reset(true);
        betweenBorder.reset(true);
        background.reset(true);
        tabs.clear();
    }


    /**
     * Returns the first line's indentation, relative to the left indent.
     * For example, if the left indent is 1" and the first line indent is -0.5, the first line will
     * start at 0.5"
     *
     * @return the leading edge of first line's indent , in twips (1/1440 of an inch).
     */
    public IntProperty getFirstIndent() {
        return firstIndent;
    }

    /**
     * Returns the left paragraph indent, in twips (1/1440 of an inch). For example, if the left indent is 1" and the
     * first line indent is -0.5, the first line will
     * start at 0.5"
     *
     * @return the left indent, in twips (1/1440 of an inch).
     */
    public IntProperty getLeftIndent() {
        return leftIndent;
    }

    /**
     * Returns the right paragraph indent, in twips (1/1440 of an inch). The right edge of the lines.
     *
     * @return the right indent, in twips (1/1440 of an inch).
     */
    public IntProperty getRightIndent() {
        return rightIndent;
    }

    /**
     * Returns the amount of space to put before each paragraph, in twips (1/1440 of an inch).
     *
     * @return the amount of space to put before each paragraph, in twips (1/1440 of an inch).
     */
    public IntProperty getSpaceBefore() {
        return spaceBefore;
    }

    /**
     * Returns the space between each line, interpreted according to getSpaceRule().
     *
     * @return the (vertical) space between lines, in twips (1/1440 of an inch).
     */
    public IntProperty getSpaceBetween() {
        return spaceBetween;
    }

    /**
     * Returns the rule to interpret how to deal line spacing. Valid values are:
     * <ul><li>ElementParaProps.SPACE_AUTO</li>
     * <li>ElementParaProps.SPACE_AT_LEAST</li>
     * <li>ElementParaProps.SPACE_EXACT</li>
     * </ul>
     *
     * @return a value specifying what ruleset to use to interpret SpaceBetween.
     */
    public IntProperty getSpaceRule() {
        return spaceRule;
    }

    /**
     * Returns the amount of space to put after each paragraph, in twips (1/1440 of an inch).
     *
     * @return the amount of space to put after each paragraph, in twips (1/1440 of an inch).
     */
    public IntProperty getSpaceAfter() {
        return spaceAfter;
    }

    /**
     * Set the style.
     *
     * @param s the style name this paragraph should be based on.
     */
    public void setStyle(String s) {
        style.setValue(s);
    }

    /**
     * Returns the style.
     *
     * @return the style name this paragraph should be based on.
     */
    public StringProperty getStyle() {
        return style;
    }

    /**
     * Returns the way to align the lines horizontally (left, centered, right, or justify).
     *
     * @return a value specifying how to align each line for this paragraph.
     */
    public CharProperty getAlignment() {
        return align;
    }

    /**
     * Returns whether widows or orphans are allowed.
     *
     * @return true if no widows are allowed, false otherwise.
     */
    public BoolProperty getWidows() {
        return widowsOn;
    }

    /**
     * Returns whether to force the entire paragraph to stay on one page (true) or to allow it to print "normally".
     *
     * @return true if this paragraph must stay on one page, false otherwise.
     */
    public BoolProperty getKeepTogether() {
        return keepTogether;
    }

    /**
     * Returns whether to force this and the next paragraph to stay on the same page.
     *
     * @return true if this and the next paragraph should stay on the same page.
     */
    public BoolProperty getKeepWithNext() {
        return keepWithNext;
    }

    /**
     * Returns whether to break page before printing this paragraph.
     *
     * @return true to break page before printing this paragraph; false for normal output.
     */
    public BoolProperty getPageBreakBefore() {
        return pageBreakBefore;
    }

    /**
     * Return the description of the border to put around the left edge of the paragraph.
     *
     * @return the Border object for the left edge.
     */
    public Border getLeftBorder() {
        return leftBorder;
    }

    /**
     * Return the description of the border to put around the top edge of the paragraph.
     *
     * @return the Border object for the top edge.
     */
    public Border getTopBorder() {
        return topBorder;
    }

    /**
     * Return the description of the border to put around the right edge of the paragraph.
     *
     * @return the Border object for the right edge.
     */
    public Border getRightBorder() {
        return rightBorder;
    }

    /**
     * Return the description of the border to put around the bottom edge of the paragraph.
     *
     * @return the Border object for the bottom edge.
     */
    public Border getBottomBorder() {
        return bottomBorder;
    }

    /**
     * Return the description of the border to put between paragraphs.
     *
     * @return the Border object for the between border.
     */
    public Border getBetweenBorder() {
        return betweenBorder;
    }

    /**
     * Return the description of the background or shading to put under the paragraph.
     *
     * @return the Shading object for the paragraph background.
     */
    public Shading getBackground() {
        return background;
    }

    /**
     * Return the DocumentModel object that is the container for us.
     *
     * @return the owning DocumentModel object.
     */
    public DocumentModel getHeader() {
        return hdr;
    }

    /**
     * Specify the DocumentModel object that owns this header object.
     *
     * @param hdr the DocumentModel object that contains us.
     */
    public void setHeader(DocumentModel hdr) {
        this.hdr = hdr;
    }

    /**
     * Adds a tab stop to this tabset, keeping the list sorted by position.
     * @param position position of tab stop.
     * @param align alignment of text at tab.
     * @param leader leader character placed before the tab stop.
     */
    public void addTab(int position, char align, char leader) {
        TabStop tabStop = new TabStop(position, align, leader);

        int i;
        ListIterator iter = tabs.listIterator();
        // i defaults to the list size, so a stop beyond all existing ones is appended. A stop at
        // an existing position goes after that one. Duplicates are kept here, unlike in add().
        for (i = tabs.size(); iter.hasNext();) {
            TabStop tab = (TabStop)iter.next();

            // if we should go before this one.
            if (tab.getPosition() > position) {
                // After next(), previousIndex() is the index of the tab just read, so the new stop
                // takes its place and that tab shifts right. With stops at 720 and 1440, adding
                // 1000 inserts at index 1.
                i = iter.previousIndex();
                break;
            }
        }
        tabs.add(i, tabStop);
    }

    /**
     * Returns the number of entries in the tab list.
     * @return the number of entries in the tab list.
     */
    public int getNumAllTabs() {
        return tabs.size();
    }

    /**
     * True if there is no tab data for this paragraph.
     * @return True if the tab list is empty.
     */
    public boolean hasAnyTabs() {
        return tabs.size() == 0;
    }

    /**
     * True if this paragraph has any stored tabs that are not cleared tabs.
     * @return True if this paragraph has any stored tabs.
     */
    public boolean hasSetTabs() {
        // Entries with align 'x' only mark cleared positions and do not count as set tabs.
        if (tabs.size() == 0)
            return false;

        ListIterator iter = tabs.listIterator();
        for (; iter.hasNext();) {
            TabStop tab = (TabStop)iter.next();
            if (tab.getAlign() != 'x')
                return true;
        }

        return false;
    }

    /**
     * Returns a tab in the tabset of the paragraph.
     * @param index index of tab entry in this element (0 - (getNumAllTabs() -1))
     * @return TabStop object for requested entry.
     */
    public TabStop getTab(int index) {
        // An index outside 0 to getNumAllTabs() - 1 throws IndexOutOfBoundsException from the
        // list.
        return (TabStop)tabs.get(index);
    }

    /**
     * Deletes a tab.
     * @param index index of tab entry in this element (0 - (getNumAllTabs() -1))
     */
    public void deleteTab(int index) {
        tabs.remove(index);
    }

    /**
     * Return (a copy) of the list of all tabs that this paragraph can "see". That is, if the paragraph has
     * tabs defined at 2" and 3" and its style defines tabs stops at 2" and 1", the tab
     * list returned from this method would have them at 1", 2" and 3" because the style marks them.
     * All tabs are sorted low to high.
     *
     * @return an ordered LinkedList of all tabs visable.
     */
    public LinkedList getAllTabsIncludingStyles() {
        LinkedList pos = new LinkedList();
        addTab(pos, style.getValue());

        // Paragraph tabs are merged last, so they replace style stops at equal positions. Cleared
        // ('x') entries stay in the result as entries; they are not removed.
        add(pos, tabs);
        return pos;
    }

    /**
     * Merges tabs2 into pos, keeping pos sorted by position. A tab at a position already in pos
     * replaces the existing one.
     */
    private void add(LinkedList pos, LinkedList tabs2)
    {
        ListIterator iter;

        ListIterator iterTab = tabs2.listIterator();
        for (; iterTab.hasNext();) {
            TabStop tabStop = (TabStop)iterTab.next();

            // Defaults to the end of the list, for a stop to the right of every existing one.
            int i = pos.size();
            iter = pos.listIterator();
            for (; iter.hasNext();) {
                TabStop tab = (TabStop)iter.next();

                // if this tab already exists, replace it with the new one.
                if (tab.getPosition() == tabStop.getPosition()) {
                    // -1 marks that the stop replaced an existing entry and must not also be
                    // inserted.
                    i = -1;
                    pos.set(iter.previousIndex(), tabStop);
                    break;
                }
                // if we should go before this one.
                if (tab.getPosition() > tabStop.getPosition()) {
                    i = iter.previousIndex();
                    break;
                }
            }
            if (i != -1)
                pos.add(i, tabStop);
        }
    }

    /**
     * Adds the tab stops of the named style to the list, after first adding those of the styles
     * it is based on.
     *
     * @param pos the sorted list the tab stops are added to.
     * @param name the style name, may be null.
     */
    private void addTab(LinkedList pos, String name) {
        if (name == null)
            return;

        // A style name not found in the model ends the chain quietly, and no tabs are added for
        // it.
        Style style2 = hdr.findStyleByName(name);
        if (style2 == null)
            return;

        // Base styles are merged first, so a derived style's stop at the same position replaces
        // the base one in add().
        addTab(pos, style2.getBasedOn());

        LinkedList tabs2 = style2.getPara().getProps().tabs;
        DebugTrap.checkIf(tabs2.size() > 0 && pos.size() > 0);
        add(pos, tabs2);
    }

    /**
     * Returns a copy of the nearest non-cleared tab stop after the given position, taken from the
     * paragraph's tabs or its style chain (style tabs cleared by the paragraph are skipped).
     *
     * @param position the existing position to find the next tab after.
     * @return the coresponding tab stop, or null if there are none to the right of the
     * given position.
     */

    public TabStop getNextTabInTable(int position) {
        TabStop tabStop = align(tabs, position, null);

        // Without a set style only the paragraph's own tabs are consulted. Every non-null result
        // is a new TabStop, so callers cannot alter the stored stop.
        if (!style.isSet()) {
            if (tabStop == null)
                return null;
            return new TabStop(tabStop);
        }

        TabStop tabStop2 = null;
        if (style.getValue() != null) {
            Style style2;
            // Walks from the paragraph's style out through its basedOn chain and stops at the
            // first style that yields a stop. A nearer stop in a more distant base style is
            // therefore not considered.
            for (style2 = hdr.findStyleByName(style.getValue()); style2 != null; style2 = hdr.findStyleByName(style2.getBasedOn())) {
                // Style tabs are filtered against the paragraph's own tabs. A paragraph entry with
                // align 'x' at the same position hides that style stop. The paragraph search above
                // uses no such filter.
                tabStop2 = align(style2.getPara().getProps().tabs, position, tabs);
                if (tabStop2 != null)
                    break;
                // Ends the walk before a lookup by a null name.
                if (style2.getBasedOn() == null)
                    break;
            }
        }
        if (tabStop == null && tabStop2 == null) {
            return null;
        }
        if (tabStop2 == null) {
            return new TabStop(tabStop);
        }
        if (tabStop == null) {
            return new TabStop(tabStop2);
        }
        // The nearer stop wins. On equal positions the paragraph's own stop is returned, because
        // the test is strictly greater. For example, a paragraph stop at 1440 and a style stop at
        // 1080 gives 1080.
        return new TabStop(tabStop.getPosition() > tabStop2.getPosition() ?  tabStop2 : tabStop);
    }


    private static TabStop align(LinkedList tabs2, int position, LinkedList cleared) {
        boolean flag;
        ListIterator iter;

        iter = tabs2.listIterator();
        for (; iter.hasNext();) {
            TabStop tabStop = (TabStop)iter.next();
            // Relies on tabs2 being sorted by position: the first non-cleared stop past position
            // is the nearest one. The stored TabStop itself is returned, not a copy.
            if (tabStop.getAlign() != 'x' && tabStop.getPosition() > position) {
                if (cleared == null) {
                    return tabStop;
                }
                flag = true;
                ListIterator i2;
                for (i2 = cleared.listIterator(); i2.hasNext();) {
                    TabStop tab2 = (TabStop)i2.next();
                    // A cleared entry suppresses a style stop only at exactly the same position.
                    if (tab2.getPosition() == tabStop.getPosition() && tab2.getAlign() == 'x') {
                        flag = false;
                        break;
                    }
                }
                if (flag)
                    return tabStop;
            }
        }

        return null;
    }

    /**
     * Returns true if the given tab position is defined as being cleared in this paragraph's tabs
     * or in its style chain.
     *
     * @param position the tab position to check for.
     */
    public boolean isTabCleared(int position) {
        if (append(position, tabs))
            return true;

        // if no base to be based on..
        if (style.getValue() == null)
            return false;

        Style style2;
        Style style3 = hdr.findStyleByName(style.getValue());
        for (style2 = style3; style2 != null; style2 = hdr.findStyleByName(style2.getBasedOn())) {
            // A clear anywhere in the style chain counts, even if a nearer style sets a stop at
            // that position.
            if (append(position, style2.getPara().getProps().tabs))
                return true;
            if (style2.getBasedOn() == null)
                break;
        }
        return false;
    }

    private static boolean append(int pos, LinkedList tabs2) {
        ListIterator iter;
        iter = tabs2.listIterator();
        for (; iter.hasNext();) {
            TabStop tabStop = (TabStop)iter.next();
            // Align 'x' marks a cleared tab position throughout this class.
            if (tabStop.getAlign() == 'x' && tabStop.getPosition() == pos) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adjusts the tabs of this paragraph from the tab setting of the given list level.
     *
     * @param ji the list settings associated with this paragraphs.
     */
    public void adjustFromRtf(ListLevel ji) {
        if (!ji.getTab().isSet())
            return;

        // A single paragraph tab at the list level's tab position is dropped. With no tabs at all,
        // a cleared ('x') stop is recorded at that position. Any other tab set is left as is.
        if (tabs.size() == 1 && getTab(0).getPosition() == ji.getTab().getValue())
            deleteTab(0);
        else if (tabs.size() == 0) {
            addTab(ji.getTab().getValue(), 'x', ' ');
        }
    }


    /**
     * Returns the first tab stop to the right of the given position. If none is defined, the next
     * default tab stop is returned (or one at the given position if there is no default tab).
     *
     * @param position the existing position to find the next tab after.
     * @return the coresponding tab stop.
     */
    public TabStop getNextTab(int position) {
        TabStop tabStop = getNextTabInTable(position);
        if (tabStop != null)
            return tabStop;
        int defaultTab = hdr.getDefaultTab();
        // A zero interval would make the remainder below throw ArithmeticException, so the tab is
        // placed at the given position instead.
        if (defaultTab == 0)
            return new TabStop(position);

        // The next default stop is always strictly after position: drop the remainder, then step
        // one interval. With defaultTab 720, position 1000 gives 1000 - 280 + 720 = 1440, position
        // 720 gives 1440 (not 720), and position 0 gives 720.
        int i = position - position % defaultTab + defaultTab;
        return new TabStop(i);
    }


    /**
     *  Returns a ListIterator for the tabs for the element so you can iterate through them.
     */
    public ListIterator tabListIterator() {
        // The iterator is live: changes made through it alter this paragraph's tabs, and anything
        // inserted must keep the list sorted by position for the tab searches.
        return tabs.listIterator();
    }


    /**
     * Set any properties (public) that are different to set.
     *
     * @param props properties that we should compare against to set the differences.
     */
    public void markSetIfDifferent(ElementParaProps props)
    {
        // setValue is given the property's current value, so the value does not change; only the
        // effect of setValue on the property's state matters here. Style, borders, background and
        // tabs are not compared.
        if (this.firstIndent.getValue() != props.firstIndent.getValue())
            this.firstIndent.setValue(this.firstIndent.getValue());
        if (this.leftIndent.getValue() != props.leftIndent.getValue())
            this.leftIndent.setValue(this.leftIndent.getValue());
        if (this.rightIndent.getValue() != props.rightIndent.getValue())
            this.rightIndent.setValue(this.rightIndent.getValue());
        if (this.spaceBefore.getValue() != props.spaceBefore.getValue())
            this.spaceBefore.setValue(this.spaceBefore.getValue());
        // Line spacing and its rule are marked together, because spaceBetween is interpreted
        // according to spaceRule.
        if (this.spaceBetween.getValue() != props.spaceBetween.getValue() || this.spaceRule.getValue() != props.spaceRule.getValue()) {
            this.spaceBetween.setValue(this.spaceBetween.getValue());
            this.spaceRule.setValue(this.spaceRule.getValue());
        }
        if (this.spaceAfter.getValue() != props.spaceAfter.getValue())
            this.spaceAfter.setValue(this.spaceAfter.getValue());
        if (this.widowsOn.getValue() != props.widowsOn.getValue())
            this.widowsOn.setValue(this.widowsOn.getValue());
        if (this.keepTogether.getValue() != props.keepTogether.getValue())
            this.keepTogether.setValue(this.keepTogether.getValue());
        if (this.keepWithNext.getValue() != props.keepWithNext.getValue())
            this.keepWithNext.setValue(this.keepWithNext.getValue());
        if (this.pageBreakBefore.getValue() != props.pageBreakBefore.getValue())
            this.pageBreakBefore.setValue(this.pageBreakBefore.getValue());
        if (this.align.getValue() != props.align.getValue())
            this.align.setValue(this.align.getValue());
    }

    /**
     * Sets all the properties on this object that aren't already set to the values of props,
     * without changing the dirty flag for the property.
     *
     * @param props object to use as default values for the properties of our object.
     */
    public void initUnset(ElementParaProps props) {
        // Fills only properties not set here, and does not mark them dirty. Borders, background
        // and tabs are not touched by this or the other init and assign methods below.
        if (!this.style.isSet())
            this.style.setValueNoDirty(props.style.getValue());
        if (!this.firstIndent.isSet())
            this.firstIndent.setValueNoDirty(props.firstIndent.getValue());
        if (!this.leftIndent.isSet())
            this.leftIndent.setValueNoDirty(props.leftIndent.getValue());
        if (!this.rightIndent.isSet())
            this.rightIndent.setValueNoDirty(props.rightIndent.getValue());
        if (!this.spaceBefore.isSet())
            this.spaceBefore.setValueNoDirty(props.spaceBefore.getValue());
        if (!this.spaceBetween.isSet())
            this.spaceBetween.setValueNoDirty(props.spaceBetween.getValue());
        if (!this.spaceRule.isSet())
            this.spaceRule.setValueNoDirty(props.spaceRule.getValue());
        if (!this.spaceAfter.isSet())
            this.spaceAfter.setValueNoDirty(props.spaceAfter.getValue());
        if (!this.widowsOn.isSet())
            this.widowsOn.setValueNoDirty(props.widowsOn.getValue());
        if (!this.keepTogether.isSet())
            this.keepTogether.setValueNoDirty(props.keepTogether.getValue());
        if (!this.keepWithNext.isSet())
            this.keepWithNext.setValueNoDirty(props.keepWithNext.getValue());
        if (!this.pageBreakBefore.isSet())
            this.pageBreakBefore.setValueNoDirty(props.pageBreakBefore.getValue());
        if (!this.align.isSet())
            this.align.setValueNoDirty(props.align.getValue());
    }

    /**
     * Sets values for all the properties in the object that are set for the given other object.
     * set without changing the dirty flag for the property.
     *
     * @param props object to get newer values from - values only get copied over from this object
     * if that property is actually set.
     */
    public void initIfSet(ElementParaProps props) {
        // A set property in props overwrites this one even if it was already set here.
        if (props.style.isSet())
            this.style.setValueNoDirty(props.style.getValue());
        if (props.firstIndent.isSet())
            this.firstIndent.setValueNoDirty(props.firstIndent.getValue());
        if (props.leftIndent.isSet())
            this.leftIndent.setValueNoDirty(props.leftIndent.getValue());
        if (props.rightIndent.isSet())
            this.rightIndent.setValueNoDirty(props.rightIndent.getValue());
        if (props.spaceBefore.isSet())
            this.spaceBefore.setValueNoDirty(props.spaceBefore.getValue());
        if (props.spaceBetween.isSet())
            this.spaceBetween.setValueNoDirty(props.spaceBetween.getValue());
        if (props.spaceRule.isSet())
            this.spaceRule.setValueNoDirty(props.spaceRule.getValue());
        if (props.spaceAfter.isSet())
            this.spaceAfter.setValueNoDirty(props.spaceAfter.getValue());
        if (props.widowsOn.isSet())
            this.widowsOn.setValueNoDirty(props.widowsOn.getValue());
        if (props.keepTogether.isSet())
            this.keepTogether.setValueNoDirty(props.keepTogether.getValue());
        if (props.keepWithNext.isSet())
            this.keepWithNext.setValueNoDirty(props.keepWithNext.getValue());
        if (props.pageBreakBefore.isSet())
            this.pageBreakBefore.setValueNoDirty(props.pageBreakBefore.getValue());
        if (props.align.isSet())
            this.align.setValueNoDirty(props.align.getValue());
    }

    /**
     * Sets values for all the properties in the object that aren't already set for the source
     * object to the values for the given other object.
     *
     * @param props object to get newer values from - values only get copied over from this object
     *              if that property is set there
     */
    public void initUnsetIfSet(ElementParaProps props) {
        if (!this.style.isSet() && props.style.isSet())
            this.style.setValueNoDirty(props.style.getValue());
        if (!this.firstIndent.isSet() && props.firstIndent.isSet())
            this.firstIndent.setValueNoDirty(props.firstIndent.getValue());
        if (!this.leftIndent.isSet() && props.leftIndent.isSet())
            this.leftIndent.setValueNoDirty(props.leftIndent.getValue());
        if (!this.rightIndent.isSet() && props.rightIndent.isSet())
            this.rightIndent.setValueNoDirty(props.rightIndent.getValue());
        if (!this.spaceBefore.isSet() && props.spaceBefore.isSet())
            this.spaceBefore.setValueNoDirty(props.spaceBefore.getValue());
        if (!this.spaceBetween.isSet() && props.spaceBetween.isSet())
            this.spaceBetween.setValueNoDirty(props.spaceBetween.getValue());
        if (!this.spaceRule.isSet() && props.spaceRule.isSet())
            this.spaceRule.setValueNoDirty(props.spaceRule.getValue());
        if (!this.spaceAfter.isSet() && props.spaceAfter.isSet())
            this.spaceAfter.setValueNoDirty(props.spaceAfter.getValue());
        if (!this.widowsOn.isSet() && props.widowsOn.isSet())
            this.widowsOn.setValueNoDirty(props.widowsOn.getValue());
        if (!this.keepTogether.isSet() && props.keepTogether.isSet())
            this.keepTogether.setValueNoDirty(props.keepTogether.getValue());
        if (!this.keepWithNext.isSet() && props.keepWithNext.isSet())
            this.keepWithNext.setValueNoDirty(props.keepWithNext.getValue());
        if (!this.pageBreakBefore.isSet() && props.pageBreakBefore.isSet())
            this.pageBreakBefore.setValueNoDirty(props.pageBreakBefore.getValue());
        if (!this.align.isSet() && props.align.isSet())
            this.align.setValueNoDirty(props.align.getValue());
    }

    /**
     * Sets values for all the properties in the object that aren't already set for the source
     * object to the values for the given other object. Sets the dirty-bits.
     *
     * @param props object to get newer values from - values only get copied over from this object
     *              if that property is set there
     */
    public void assignUnsetIfSet(ElementParaProps props) {
        // Selects the same properties as initUnsetIfSet but uses setValue, so the dirty state is
        // updated.
        if (!this.style.isSet() && props.style.isSet())
            this.style.setValue(props.style.getValue());
        if (!this.firstIndent.isSet() && props.firstIndent.isSet())
            this.firstIndent.setValue(props.firstIndent.getValue());
        if (!this.leftIndent.isSet() && props.leftIndent.isSet())
            this.leftIndent.setValue(props.leftIndent.getValue());
        if (!this.rightIndent.isSet() && props.rightIndent.isSet())
            this.rightIndent.setValue(props.rightIndent.getValue());
        if (!this.spaceBefore.isSet() && props.spaceBefore.isSet())
            this.spaceBefore.setValue(props.spaceBefore.getValue());
        if (!this.spaceBetween.isSet() && props.spaceBetween.isSet())
            this.spaceBetween.setValue(props.spaceBetween.getValue());
        if (!this.spaceRule.isSet() && props.spaceRule.isSet())
            this.spaceRule.setValue(props.spaceRule.getValue());
        if (!this.spaceAfter.isSet() && props.spaceAfter.isSet())
            this.spaceAfter.setValue(props.spaceAfter.getValue());
        if (!this.widowsOn.isSet() && props.widowsOn.isSet())
            this.widowsOn.setValue(props.widowsOn.getValue());
        if (!this.keepTogether.isSet() && props.keepTogether.isSet())
            this.keepTogether.setValue(props.keepTogether.getValue());
        if (!this.keepWithNext.isSet() && props.keepWithNext.isSet())
            this.keepWithNext.setValue(props.keepWithNext.getValue());
        if (!this.pageBreakBefore.isSet() && props.pageBreakBefore.isSet())
            this.pageBreakBefore.setValue(props.pageBreakBefore.getValue());
        if (!this.align.isSet() && props.align.isSet())
            this.align.setValue(props.align.getValue());
    }

    /**
     * Sets values for all the properties in the object that are set for the source
     * object to the values for the given other object. Sets the dirty-bits.
     *
     * @param props object to get newer values from - values only get copied over from source if
     *              that property is set
     */
    public void assignIfSet(ElementParaProps props) {
        if (props.style.isSet())
            this.style.setValue(props.style.getValue());
        if (props.firstIndent.isSet())
            this.firstIndent.setValue(props.firstIndent.getValue());
        if (props.leftIndent.isSet())
            this.leftIndent.setValue(props.leftIndent.getValue());
        if (props.rightIndent.isSet())
            this.rightIndent.setValue(props.rightIndent.getValue());
        if (props.spaceBefore.isSet())
            this.spaceBefore.setValue(props.spaceBefore.getValue());
        if (props.spaceBetween.isSet())
            this.spaceBetween.setValue(props.spaceBetween.getValue());
        if (props.spaceRule.isSet())
            this.spaceRule.setValue(props.spaceRule.getValue());
        if (props.spaceAfter.isSet())
            this.spaceAfter.setValue(props.spaceAfter.getValue());
        if (props.widowsOn.isSet())
            this.widowsOn.setValue(props.widowsOn.getValue());
        if (props.keepTogether.isSet())
            this.keepTogether.setValue(props.keepTogether.getValue());
        if (props.keepWithNext.isSet())
            this.keepWithNext.setValue(props.keepWithNext.getValue());
        if (props.pageBreakBefore.isSet())
            this.pageBreakBefore.setValue(props.pageBreakBefore.getValue());
        if (props.align.isSet())
            this.align.setValue(props.align.getValue());
    }

        /**
         * Returns a String that describes each of the properties in this object.
         * This method is useful for debugging only.
         *
         * @return the current values of all properties as a parsable text value.
         */
        public String toString() {
            StringBuffer buf;

            // super.toString() adds Object's class name and hash code, so two equal objects print
            // differently. The keep, widow and page-break flags appear only when true, while
            // spaceRule and alignment always appear.
            buf = new StringBuffer("paraProps:{sty:" + this.style.getValue() + "," + super.toString() + (this.firstIndent.isSet() ? ",fi:" + firstIndent.getValue() : "")
                + (this.leftIndent.isSet() ? ",li:" + leftIndent.getValue() : "") + (this.rightIndent.isSet() ? ",ri:" + rightIndent.getValue() : "")
                + (this.spaceBefore.isSet() ? ",sb:" + spaceBefore.getValue() : "") + ",rule:" + this.spaceRule.getValue() + (this.spaceBetween.isSet() ? ",sl:" + this.spaceBetween.getValue() : "")
                + (this.spaceAfter.isSet() ? ",sa:" + this.spaceAfter.getValue() : "") + ",Aln:" + this.align.getValue()
                + (this.keepTogether.getValue() ? ",KeepTogether" : "") + (this.keepWithNext.getValue() ? ",KeepWithNext" : "")
                + (this.widowsOn.getValue() ? ",NoWidows," : "") + (this.pageBreakBefore.getValue() ? ",PgBrk," : ""));
            // Background and borders are printed only when they carry something: a nonzero
            // pattern, or isLegit().
            if (this.background.getBackPattern() != 0)
                buf.append("," + this.background.toString());
            if (this.leftBorder.isLegit())
                buf.append(",Lbrdr:" + this.leftBorder.toString());
            if (this.topBorder.isLegit())
                buf.append(",Tbrdr:" + this.topBorder.toString());
            if (this.rightBorder.isLegit())
                buf.append(",Rbrdr:" + this.rightBorder.toString());
            if (this.bottomBorder.isLegit())
                buf.append(",Bbrdr:" + this.bottomBorder.toString());
            if (this.betweenBorder.isLegit())
                buf.append(",Betbrdr:" + this.betweenBorder.toString());

            buf.append(",tabs:" + this.tabs.size() + '[');
            ListIterator iter = this.tabs.listIterator();
            for (; iter.hasNext();)
                buf.append(((TabStop)iter.next()).toString() + ";");
            buf.append("]");

            buf.append("}");
            return buf.toString();
        }

        /**
         * Compares the paragraph properties to determine if they are equal or not.
         *
         * @param o an Object to compare against for equality.
         */
        public boolean equals(Object o) {
            if (! (o instanceof ElementParaProps))
                return false;

            ElementParaProps props = (ElementParaProps)o;

            // Style names are compared null-safely, so two null names are equal. Throughout,
            // values are compared but not whether they were set, so an unset property equals a set
            // one holding the same value.
            if (!this.assign(props.style.getValue(), this.style.getValue()))
                return false;
            if (props.firstIndent.getValue() != this.firstIndent.getValue())
                return false;
            if (props.leftIndent.getValue() != this.leftIndent.getValue())
                return false;
            if (props.rightIndent.getValue() != this.rightIndent.getValue())
                return false;
            if (props.spaceBefore.getValue() != this.spaceBefore.getValue())
                return false;
            if (props.spaceBetween.getValue() != this.spaceBetween.getValue())
                return false;
            if (props.spaceRule.getValue() != this.spaceRule.getValue())
                return false;
            if (props.spaceAfter.getValue() != this.spaceAfter.getValue())
                return false;
            if (props.align.getValue() != this.align.getValue())
                return false;
            if (props.widowsOn.getValue() != this.widowsOn.getValue())
                return false;
            if (props.keepTogether.getValue() != this.keepTogether.getValue())
                return false;
            if (props.keepWithNext.getValue() != this.keepWithNext.getValue())
                return false;
            if (props.pageBreakBefore.getValue() != this.pageBreakBefore.getValue())
                return false;

            if (!props.rightBorder.equals(this.rightBorder))
                return false;
            if (!props.topBorder.equals(this.topBorder))
                return false;
            if (!props.leftBorder.equals(this.leftBorder))
                return false;
            if (!props.bottomBorder.equals(this.bottomBorder))
                return false;
            if (!props.betweenBorder.equals(this.betweenBorder))
                return false;
            if (!props.background.equals(this.background))
                return false;

            // if either are null, then both have to be null to equal each other's tabs.
            if ((props.tabs == null) != (this.tabs == null))
                return false;

            if (this.tabs != null) {
                if (props.tabs.size() != this.tabs.size())
                    return false;

                // Tabs must match by count and order, entry by entry, using TabStop.equals.
                for (int i = 0; i < this.tabs.size(); ++i) {
                    if (!tabs.get(i).equals(props.tabs.get(i)))
                        return false;
                }
            }

            return true;
        }

        /**
         * Null-safe string equality: true when both are null, false when only one is null.
         */
        private boolean assign(String a, String b) {
            if (a == null && b == null)
                return true;
            if (a == null || b == null)
                return false;
            return a.equals(b);
        }

}
