package net.evsavo.document;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import net.evsavo.document.element.ElementParaProps;

/**
 * Tabs for a paragraph.
 */
public class TabsProperty extends Property {
    private ElementParaProps parent;
    private ElementDeque tabs;  // the list of tab properties
    private boolean set; // =true if manually set


    /**
     * Constructor.
     */
    public TabsProperty(ElementParaProps parent) {
        this.parent = parent;
        tabs = new ElementDeque();
    }

    /**
     * Constructor.
     *
     * @param orig The property we are copying.
     */
    public TabsProperty(TabsProperty orig) {
        parent = orig.parent;
        tabs = new ElementDeque();
        tabs.addAll(orig.tabs);

        set = orig.set;
    }


    /**
     * Merge two Props into this one.
     *
     * @param copySrc The property we copying.
     * @param flags   Flags to use to determine what to transfer (ATTR_ ORed together).
     */
    public void assign(TabsProperty copySrc, int flags) {
        boolean equal;
        boolean assigned;

        // compare before
        equal = equals(copySrc);

        // use if different, not already set, or ATTR_SET_VALUES
        assigned = false;
        // The copySrc != this check matters because tabs.clear() on a self-assign would empty the
        // list before addAll reads it. When the 0x400 flag bit is set, nothing is copied, but set
        // is still recomputed below.
        if (calcAssignMode(set, copySrc.set, flags) && (flags & 0x400) == 0)
            if (copySrc != this) {
                parent = copySrc.parent;
                tabs.clear();
                tabs.addAll(copySrc.tabs);
                assigned = true;
            }

        set = calcSet(equal, set, copySrc.set, assigned, flags);
    }


    /**
     * Force it to be reset to a clean unused state (ie, initial state).
     */
    @Override
    public void reset() {
        tabs.clear();
        set = false;
    }

    /**
     * @return True if the properties have been manually set (that is, the getXXX returns a set value)
     * or false if they need to be gotten from a different place in the hierarchy.
     */
    @Override
    public boolean isSet() {
        return (set);
    }


    /**
     * Removes all tabs and marks the property as set.
     */
    public void clearTabs() {
        // Marking the property as set makes the empty list count as a value rather than falling
        // back to inherited tabs.
        tabs.clear();
        set = true;
    }


    /**
     * @return Return how many tabs are stored.
     */
    public int getNumTabs() {
        return (tabs.size());
    }

    /**
     * @return True if we have tabs that are not cleared tabs.
     */
    public boolean hasSetTabs() {
        TabAttributes tab;

        // Returns false when the list holds only cleared ('x') tabs.
        if (tabs.size() == 0)
            return (false);

        for (ListIterator iter = tabs.listIterator();
             iter.hasNext(); ) {
            tab = (TabAttributes) iter.next();
            if (tab.getTabStop() != 'x')
                return (true);
        }

        return (false);
    }


    /**
     * Return a given tab.
     *
     * @param index The tab number (0 based) to return.
     * @return The properties of the given tab.
     */
    public TabAttributes getTab(int index) {
        return ((TabAttributes) tabs.get(index));
    }

    /**
     * Delete an existing tab.
     *
     * @param index The tab number (0 based) to delete.
     */
    public void deleteTab(int index) {
        tabs.remove(index);
        set = true;
    }

    /**
     * Return a copy of the current list of tabs: use addTab()/deleteTab() to change the tabs.
     *
     * @return All the current tabs.
     */
    // get list of tabs ordered by their position
    public List getListTabs() {
        if (tabs == null)
            return (new ArrayList());

        // Returns a new list, so adding to or removing from it does not affect this property.
        return (new ArrayList(tabs));
    }


    /**
     * Add a tab.
     *
     * @param position The position, in twips, from left of frame.
     * @param tabStop  The tab type, such as 'l' for a left tab or 'x' for a cleared tab.
     * @param leader   The leader character.
     */
    public void addTab(int position, char tabStop, char leader) {
        addTab(new TabAttributes(position, tabStop, leader));
    }

    /**
     * Add a tab.
     *
     * @param tab The tab we are adding.
     */
    public void addTab(TabAttributes tab) {
        ListIterator<?> iter;
        int i;

        // we add tabs in ASC order by position: scan the list till we reach a tab with a bigger position and add before it:
        i = tabs.size();
        // Inserts before the first tab with a strictly greater position, so an equal position goes
        // after existing ones and duplicates are kept. Example: with 720 and 1440, adding 1000
        // goes at index 1 and adding 1440 goes at index 2.
        for (iter = tabs.listIterator(); iter.hasNext(); )
            if (((TabAttributes) iter.next()).getPosition() > tab.getPosition()) {
                // previousIndex() is the index of the element just returned by next(), which is
                // the slot to insert before.
                i = iter.previousIndex();
                break;
            }

        tabs.add(i, tab);
        set = true;
    }


    /**
     * Set the tabs to only have a given (left) tab.
     *
     * @param position The position, in twips, from left of frame.
     */
    public void setSingleTab(int position) {
        tabs.clear();
        tabs.add(new TabAttributes(position, 'l', ' '));
        set = true;
    }

    /**
     * Set the tabs to only have a given tab.
     */
    public void setSingleTab(TabAttributes tab) {
        tabs.clear();
        // Stores a new TabAttributes built from tab rather than tab itself.
        tabs.add(new TabAttributes(tab));
        set = true;
    }


    /**
     * Return a new list of the tabs, including inherited styles.
     *
     * @return All the tabs for this element and its styles, ordered by position.
     */
    public ElementDeque getAllTabsIncludingStyles() {
        // Style tabs are merged first and this paragraph's own tabs last, so own tabs replace
        // inherited ones at the same position.
        ElementDeque tabs = new ElementDeque();

        addAll(tabs, parent.getStyle().getValue());
        add(tabs, this.tabs);

        return (tabs);
    }

    /**
     * Merges newTabs into tabs in position order. A tab at an existing position replaces that
     * entry (i = -1 skips the insert), so cleared 'x' entries also override and stay in the
     * result.
     */
    private void add(ElementDeque tabs, ElementDeque newTabs) {
        ListIterator<TabAttributes> iter;
        int i;

        for (TabAttributes tab : (Iterable<TabAttributes>) newTabs) {
            // we add tabs in ASC order by position: scan the list till we reach a tab with a bigger position and add before it:
            i = tabs.size();
            for (iter = tabs.listIterator(); iter.hasNext(); ) {
                TabAttributes cmpTab = iter.next();
                if (cmpTab.getPosition() == tab.getPosition()) {
                    i = -1;
                    tabs.set(iter.previousIndex(), tab);
                    break;
                }
                if (cmpTab.getPosition() > tab.getPosition()) {
                    i = iter.previousIndex();
                    break;
                }
            }
            if (i != -1)
                tabs.add(i, tab);
        }
    }

    /**
     * Recurses into the basedOn style before adding this style's tabs, so a derived style
     * overrides its base at equal positions. A null id or an unknown style ends the chain.
     */
    private void addAll(ElementDeque tabs, String styleId) {
        ParaStyle ps;

        if (styleId == null)
            return;

        ps = parent.getHeader().getStyle(styleId);
        if (ps == null)
            return;

        addAll(tabs, ps.getBasedOn().getValue());
        add(tabs, ps.getPara().getProps().getTabs().tabs);
    }

    /**
     * Get the next custom defined tab after the specified position.
     * This includes inherited styles.
     *
     * @param xPos The position after which we want the next tab.
     * @return A copy of the next tab, or null if there is no tab to the right of this position.
     */
    public TabAttributes getNextTabInTable(int xPos) {
        // Lists are gathered with the most-based style first and this paragraph's own tabs last,
        // because lists.add(0, ...) prepends each style further up the chain. A candidate is
        // rejected if any later list holds a cleared ('x') tab at the same position.
        List lists = new ArrayList();
        if (tabs != null && tabs.size() > 0)
            lists.add(tabs);
        if (parent.getStyle().isSet()) {
            ParaStyle ps = parent.getHeader().getStyle(parent.getStyle().getValue());
            while (ps != null) {
                List tabs = ps.getPara().getProps().getTabs().tabs;
                if (tabs != null && tabs.size() > 0)
                    lists.add(0, tabs);
                ps = parent.getHeader().getStyle(ps.getBasedOn().getValue());
            }
        }

        TabAttributes closestTab = null;
        int closestPos = Integer.MAX_VALUE;
        for (ListIterator<List> iterLists = lists.listIterator(); iterLists.hasNext(); ) {
            List tabs = iterLists.next();
            for (Iterator<?> iter = tabs.listIterator(); iter.hasNext(); ) {
                TabAttributes tab = (TabAttributes) iter.next();
                if (tab.getTabStop() == 'x')    // we have to get the real tab
                    continue;
                if (tab.getPosition() <= xPos) // we want the next tab after this position
                    continue;
                // Using <= lets a tab at the same position in a later list win. The break relies
                // on each list being in ascending position order, so the first match in a list is
                // that list's nearest. Example: xPos 1000, own tabs 720 and 1440, base style 1200,
                // gives 1200 unless a later list clears 1200.
                if (tab.getPosition() <= closestPos) {
                    boolean cleared = false;
                    for (ListIterator iterLists2 = lists.listIterator(iterLists.nextIndex()); iterLists2.hasNext() && !cleared; ) {
                        for (Iterator iter2 = ((List)iterLists2.next()).listIterator(); !cleared && iter2.hasNext(); ) {
                            TabAttributes tab2 = (TabAttributes) iter2.next();
                            if (tab2.getPosition() == tab.getPosition() && tab2.getTabStop() == 'x')
                                // this tab has been CLEARED in a style following this!
                                cleared = true;
                        }
                    }
                    if (!cleared) {
                        closestTab = tab;
                        closestPos = closestTab.getPosition();
                        break;
                    }
                }
            }
        }
        if (closestTab == null)
            return (null);

        // return a copy of the closest tab:
        return (new TabAttributes(closestTab));
    }

    /**
     * See if the given tab is cleared.
     * This includes inherited styles.
     *
     * @param position The tab position to check.
     * @return True if this position has been specifically cleared.
     */
    public boolean isTabCleared(int position) {
        // Checks this paragraph's list, then each style up the basedOn chain, stopping at the
        // first level with an 'x' entry at exactly this position.
        if (addTab(position, tabs))
            return (true);

        // check that it hasn't been cleared:
        if (parent.getStyle().getValue() != null) {
            ParaStyle ps = parent.getHeader().getStyle(parent.getStyle().getValue());
            while (ps != null) {
                if (addTab(position, ps.getPara().getProps().getTabs().tabs))
                    return (true);

                if (ps.getBasedOn().getValue() == null)
                    break;
                ps = parent.getHeader().getStyle(ps.getBasedOn().getValue());
            }
        }

        return (false);
    }

    // true if the list has a cleared tab at this position
    private static boolean addTab(int position, ElementDeque tabs) {
        for (ListIterator iter = tabs.listIterator(); iter.hasNext(); ) {
            TabAttributes tab = (TabAttributes) iter.next();
            if (tab.getTabStop() == 'x' && tab.getPosition() == position)
                return (true);
        }

        return (false);
    }


    /**
     * Adjusts the tabs against the tabs of an RTF paragraph sub list.
     *
     * @param para The properties we adjusting.
     */
    public void adjustFromRtf(ParaSubList para) {
        // Nothing changes unless the RTF tabs are set. A single tab matching the first RTF tab is
        // removed, an empty list gets a cleared tab at that position, and any other case is left
        // alone.
        if (!para.getTab().isSet())
            return;

        // a single tab that matches the first RTF tab is removed:
        if (this.tabs.size() == 1 && para.getTab().getNumTabs() > 0 &&
                getTab(0).getPosition() == para.getTab().getTab(0).getPosition())
            deleteTab(0);

        else if (this.tabs.size() == 0 && para.getTab().getNumTabs() > 0)
            // No tabs: clear the tab at the position of the first RTF tab:
            addTab(para.getTab().getTab(0).getPosition(), 'x', ' ');
    }


    /**
     * Get the next tab after the given position. Defined tabs (including inherited styles) are used first,
     * otherwise the next multiple of the default tab width.
     *
     * @param leftMargin The current position, in twips.
     * @return The next tab.
     */
    public TabAttributes getNextTab(int leftMargin) {
        TabAttributes tab;

        tab = getNextTabInTable(leftMargin);
        if (tab != null)    // go from one tab to the next: look for this first
            return (tab);

        int defTab = parent.getHeader().getDefTab();
        // Returning early here also avoids the modulo by zero below.
        if (defTab == 0)      // if not set, use the current position
            return (new TabAttributes(leftMargin));

        // Rounds down to a multiple of defTab, then adds one step, so the result is always past
        // leftMargin. Example: 1000 with defTab 720 gives 1000 - 280 + 720 = 1440, and 1440 gives
        // 2160.
        int position = (leftMargin - (leftMargin % defTab)) + defTab;

        return (new TabAttributes(position));
    }


    public ListIterator tabListIterator() {
        // Returns a live iterator: changes made through it skip the position ordering and do not
        // mark the property as set.
        return tabs.listIterator();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TabsProperty that = (TabsProperty) o;

        // The set flag is part of equality, so an unset empty list and a cleared (set) empty list
        // differ. hashCode includes it to match.
        if (set != that.set) return false;
        if (!tabs.equals(that.tabs)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return tabs.hashCode() + (set ? 31 : 0);
    }


    /**
     * @return String version of properties.
     */
    @Override
    public String toString() {
        StringBuffer sb;

        if (tabs.size() == 0)
            return ("[no tabs]");

        sb = new StringBuffer("[");

        for (ListIterator iter = tabs.listIterator(); iter.hasNext(); ) {
            sb.append(((TabAttributes) iter.next()).toString())
                    .append(";");
        }

        // Drops the trailing ";"; the list is known to be non-empty here.
        sb.deleteCharAt(sb.length() - 1);
        sb.append("]");

        return (sb.toString());
    }
}
