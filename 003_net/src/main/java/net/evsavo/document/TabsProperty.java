package net.evsavo.document;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import net.evsavo.document.element.ElementParaProps;
import net.evsavo.env.DebugTrace;

/**
 * list of tabs.
 */

public class TabsProperty extends Property {

    /** The tabs. */
    private List tabs;
    /**
     * This is the list's own flag. isSet is also true when any single tab is set.
     */
    private boolean set;
    /**
     * the parent of this property.
     */
    private ElementParaProps parent;

    /**
     * Creates a new object.
     *
     * @param parent ElementParaProps
     */
    public TabsProperty(ElementParaProps parent) {
        super();
        this.parent = parent;
        tabs = new ArrayList();
    }

    /**
     * The tabs are copied one by one, but parent is shared with the source.
     */
    public TabsProperty(TabsProperty from) {
        super();
        parent = from.parent;

        tabs = new ArrayList();
        Iterator iter = from.tabs.iterator();
        while (iter.hasNext()) {
            tabs.add(new TabAttributes((TabAttributes) iter.next()));
        }
        set = from.set;
    }

    /**
     * Assign original from change.
     *
     * @param change   TabsProperty to overlay
     * @param setProps assign mode flags
     */
    public void assign(TabsProperty change, int setProps) {
        // Equality is taken before the list is rebuilt so that calcSet sees the prior state.
        boolean isequal = equals(change);
        boolean isChange = false;

        if (calcAssignMode(set, change.set, setProps)) {
            if ((setProps & 0x400) == 0) {
                // Clearing our list when change is this would empty the list being iterated.
                if (change != this) {    // ignore if they are the same object
                    tabs.clear();
                    Iterator iter = change.tabs.iterator();
                    while (iter.hasNext()) {
                        TabAttributes orig = (TabAttributes) iter.next();
                        // Each tab is copied, its flag is cleared, and then it is assigned from
                        // the same original. That way each tab's set flag is recomputed under
                        // setProps instead of being copied.
                        TabAttributes cur = new TabAttributes(orig);    // copy original
                        cur.setNotDirty();
                        cur.assign(orig, setProps);                    // overlay properties
                        tabs.add(cur);
                    }
                    isChange = true;
                }
            }
        }
        set = calcSet(isequal, set, change.set, isChange, setProps);
    }

    /**
     * {@inheritDoc}
     *
     * @see net.evsavo.document.Property#reset()
     */
    @Override
    public void reset() {
        tabs.clear();
        set = false;
    }

    /**
     * {@inheritDoc}
     *
     * @see net.evsavo.document.Property#isSet()
     */
    @Override
    public boolean isSet() {
        if (set)
            return true;

        for (int i = 0; i < tabs.size(); i++) {
            if (((TabAttributes) tabs.get(i)).isSet())
                return true;
        }

        return false;
    }

    /**
     * Clears the tabs from the list.
     */
    public void clearTabs() {
        tabs.clear();
        // An empty list marked as set still counts as explicitly set, unlike reset.
        set = true;
    }

    /**
     * Gets the number tabs.
     *
     * @return int (0+).
     */
    public int getNumTabs() {
        return tabs.size();
    }

    /**
     * Checks for tabs that are NOT "clear".
     *
     * @return true, if successful
     */
    public boolean hasSetTabs() {
        if (tabs.size() == 0)
            return false;

        ListIterator iter = tabs.listIterator();
        while (iter.hasNext()) {
            TabAttributes tab = (TabAttributes) iter.next();
            if (tab.getTabStop() != TabAttributes.TAB_STOP_CLEAR)
                return true;
        }

        return false;
    }


    /**
     * Gets the tab.
     *
     * @param pos int (0 thru getNumTabs()-1)
     * @return TabAttributes
     */
    public TabAttributes getTab(int pos) {
        return (TabAttributes) tabs.get(pos);
    }

    /**
     * Delete tab.
     *
     * @param index int starts at 0.
     */
    public void deleteTab(int index) {
        tabs.remove(index);
        set = true;
    }    // deleteTab

    /**
     * Returns a copy of the list of tabs.
     *
     * @return List of TabAttributes
     */
    public List getListTabs() {
        // tabs is never null after construction. The result is a new list holding the same
        // TabAttributes objects.
        if (tabs == null)
            return new ArrayList();
        return new ArrayList(tabs);
    }

    /**
     * Adds the tab.
     *
     * @param position int in twips
     * @param tabStop  char (left, center, right, clear, bar, decimal, num)
     * @param leader   char (dot, middle dot, hyphen, underscore, none)
     */
    public void addTab(int position, char tabStop, char leader) {
        addTab(new TabAttributes(position, tabStop, leader));
    }    // addTab

    /**
     * Adds the tab, keeping the list sorted by position.
     *
     * @param tab TabAttributes
     */
    public void addTab(TabAttributes tab) {
        // The tab goes before the first tab with a greater position, and after any at an equal
        // one. With tabs at 720 and 1440, adding 1000 lands at index 1 and adding 1440 at index 2.
        // Duplicates are kept. The list stays sorted only if it was sorted already.
        ListIterator iter = tabs.listIterator();
        int index = tabs.size();
        while (iter.hasNext()) {
            TabAttributes curTab = (TabAttributes) iter.next();
            if (curTab.getPosition() > tab.getPosition()) {
                // After next(), previousIndex is the index of curTab.
                index = iter.previousIndex();
                break;
            }
        }

        tabs.add(index, tab);
        set = true;
    }    // addTab

    /**
     * Sets a single left tab at position. Deletes any other tabs.
     *
     * @param position int in twips
     */
    public void setSingleTab(int position) {
        tabs.clear();
        tabs.add(new TabAttributes(position, TabAttributes.TAB_STOP_LEFT, TabAttributes.LEADER_NONE));
        set = true;
    }

    /**
     * Sets a single tab copied from source. Deletes any other tabs.
     *
     * @param source TabAttributes to copy
     */
    public void setSingleTab(TabAttributes source) {
        tabs.clear();
        tabs.add(new TabAttributes(source));
        set = true;
    }

    /**
     * Returns a list of all tabs (including styles). This is always in sorted order.
     *
     * @return List of all the tabs of this paragraph, including those from styles.
     */
    public List getAllTabsIncludingStyles() {
        // Tabs are merged starting from the base-most style, then each derived style, then this
        // paragraph's own tabs. A later level replaces a tab at the same position, and clear tabs
        // stay in the result. Needs a non-null parent.
        List alltabs = new ArrayList();
        addTab(alltabs, parent.getStyle().getValue());
        add(alltabs, tabs);
        return alltabs;
    }

    /**
     * Merge tabs in list into this list of tabs.
     *
     * @param dest List of TabAttributes - src overwrites tabs at the same position.
     * @param src  List of TabAttributes
     */
    private void add(List dest, List src) {
        // A tab at an equal position is replaced in place, and any other tab is inserted in
        // position order. dest stays sorted only if it started sorted.
        Iterator iterSrc = src.iterator();
        while (iterSrc.hasNext()) {
            TabAttributes newTab = (TabAttributes) iterSrc.next();
            int index = dest.size();
            ListIterator iter = dest.listIterator();
            while (iter.hasNext()) {
                TabAttributes curTab = (TabAttributes) iter.next();
                if (curTab.getPosition() == newTab.getPosition()) {
                    index = -1;    // replace - already there
                    dest.set(iter.previousIndex(), newTab);
                    break;
                }

                if (curTab.getPosition() > newTab.getPosition()) {
                    index = iter.previousIndex();
                    break;
                }
            }
            if (index != -1)
                dest.add(index, newTab);
        }
    }

    /**
     * Add tab (and its bases) to the tab list.
     *
     * @param tabs List of TabAttributes to add to
     * @param name name of the paragraph style (first base to add is this style)
     */
    private void addTab(List tabs, String name) {
        // Recurses to the base first so that derived styles overwrite base tabs. A missing style
        // name ends the chain quietly.
        if (name == null)
            return;
        DocHeader hdr = parent.getHeader();
        ParaStyle style = hdr.getStyle(name);
        if (style == null)
            return;

        // add base style tabs
        addTab(tabs, style.getBasedOn().getValue());

        // add our tabs
        add(tabs, style.getPara().getProps().getTabs().tabs);
    }

    /**
     * Returns the first non-clear tab after current, taken from this paragraph and its styles.
     *
     * @param current int current tab in twips
     * @return TabAttributes
     */
    public TabAttributes getNextTabInTable(int current) {

        List tabs = getAllTabsIncludingStyles();
        TabAttributes bestTab = null;
        int bestPos = Integer.MAX_VALUE;

        for (int i = 0; i < tabs.size(); i++) {
            TabAttributes curTab = (TabAttributes) tabs.get(i);
            if (curTab.getTabStop() == TabAttributes.TAB_STOP_CLEAR)
                continue;

            // With <=, a later tab at the same position replaces an earlier one.
            if (curTab.getPosition() > current && curTab.getPosition() <= bestPos) {
                DebugTrace.traceIf(bestTab != null);                    // won't trip unless 2 tabs share a position
                bestPos = curTab.getPosition();
                bestTab = curTab;
            }
        }

        if (bestTab == null)
            return null;

        // A copy is returned, so changing it never alters the stored tabs.
        return new TabAttributes(bestTab);
    } // getNextTabInTable

    /**
     * Works up this paragraphs bases to see if the tab has been cleared somewhere in the chain.
     *
     * @param position int in twips of tab
     * @return true, if successful
     */
    public boolean isTabCleared(int position) {
        // A clear tab at this exact position anywhere in the chain counts, even if a closer level
        // sets a tab there again.
        if (append(position, tabs))
            return true;
        if (parent.getStyle().getValue() == null)
            return false;

        // now check the style tabs
        DocHeader hdr = parent.getHeader();
        ParaStyle style = hdr.getStyle(parent.getStyle().getValue());
        while (style != null) {
            if (TabsProperty.append(position, style.getPara().getProps().getTabs().tabs))
                return true;

            if (style.getBasedOn().getValue() == null)
                break;
            style = hdr.getStyle(style.getBasedOn().getValue());
        }

        return false;
    } // isTabCleared

    /**
     * See if the tab has been cleared (tabstop TAB_STOP_CLEAR) in the list of tabs.
     *
     * @param position int in twips of tab
     * @param tabs     List of tabs
     * @return boolean true if cleared.
     */
    private static boolean append(int position, List tabs) {
        ListIterator iter = tabs.listIterator();
        while (iter.hasNext()) {
            TabAttributes curTab = (TabAttributes) iter.next();
            // Only an exact position match counts, and a clear tab at a nearby position does not.
            if (curTab.getTabStop() == TabAttributes.TAB_STOP_CLEAR && curTab.getPosition() == position)
                return true;
        }

        return false;
    } // append

    /**
     * Deletes a single tab at the position of the sublist's first tab, or adds a clear tab at that position when
     * there are no tabs.
     *
     * @param sublist paragraph settings
     */
    public void adjustFromRtf(ParaSubList sublist) {
        if (!sublist.getTab().isSet())
            return;

        // This acts only when this list holds one tab at the sublist's first position, or when
        // this list is empty. Any other state is left unchanged.
        if (tabs.size() == 1 && sublist.getTab().getNumTabs() > 0 && getTab(0).getPosition() == sublist.getTab().getTab(0).getPosition())
            deleteTab(0);
        else if (tabs.size() == 0 && sublist.getTab().getNumTabs() > 0)
            addTab(sublist.getTab().getTab(0).getPosition(), TabAttributes.TAB_STOP_CLEAR, TabAttributes.LEADER_NONE);
    }

    /**
     * Return the next applicable tab (set, style or default). Note: tab may come from default or styles.
     *
     * @param current int current tab in twips
     * @return TabAttributes
     */
    public TabAttributes getNextTab(int current) {

        TabAttributes tab = getNextTabInTable(current);
        if (tab != null) {
            return tab;
        }

        // no tabs left - use next default
        DocHeader hdr = parent.getHeader();
        int defTab = hdr.getDefTab();
        // A default tab of 0 would make the % below throw, so the current position is returned
        // instead.
        if (defTab == 0)
            return new TabAttributes(current);

        // Rounds down to a default stop and moves one step, so the result is always after current.
        // With defTab 720, current 1000 gives 1440, and current 720 also gives 1440.
        int pos = current - (current % defTab) + defTab;
        return new TabAttributes(pos);
    }

    /**
     * Returns an iterator pointing to the first tab.
     *
     * @return ListIterator
     */
    public ListIterator tabListIterator() {
        // The iterator is live over the internal list. Edits made through it do not touch the set
        // flag.
        return tabs.listIterator();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        final TabsProperty that = (TabsProperty) o;

        // Unlike TabAttributes.equals, this compares the set flag. The list comparison still
        // ignores each tab's own flag.
        if (set != that.set)
            return false;
        if (!tabs.equals(that.tabs))
            return false;

        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return tabs.hashCode() + (set ? 31 : 0);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        if (tabs.size() == 0)
            return "[no tabs]";

        StringBuffer buf = new StringBuffer("[");
        ListIterator iter = tabs.listIterator();
        while (iter.hasNext()) {
            buf.append(((TabAttributes) iter.next()).toString()).append(";");
        }
        // This removes the trailing ';'. The list is non-empty here because of the earlier return.
        buf.deleteCharAt(buf.length() - 1);
        buf.append("]");

        return buf.toString();
    }
}
