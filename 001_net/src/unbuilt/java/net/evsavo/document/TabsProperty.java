package net.evsavo.document;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import net.evsavo.document.element.ElementParaProps;
import net.evsavo.env.Checks;

/** A list of TabAttribute's. */
public class TabsProperty extends Property {
	private ElementParaProps	parent;
	/** The tab properties. */
	private List 				tabs;
	/** TRUE if the property has been set. */
	private boolean 			set;
	/**
	 * Creates an empty list of tabs.
	 * 
	 * @param	parent	the paragraph properties these tabs belong to.
	 */
	public TabsProperty(ElementParaProps parent) {
		this.parent = parent;
		tabs = new ArrayList();
	}

	/**
	 * The tabs are copied one by one into new objects. The parent paragraph properties are shared.
	 */
	public TabsProperty(TabsProperty other) { 
		parent = other.parent;
		tabs = new ArrayList();
		for (Iterator iter = other.tabs.iterator(); iter.hasNext(); )
			tabs.add(new TabAttributes((TabAttributes)iter.next()));
		set = other.set;
	}

	/**
	 * Assigns the properties of another group of tabs to this group. The "other" tabs may be a parent style
	 * with properties set that need to be transferred to this.
	 * 
	 * @param other		tabs to set.
	 * @param	flags			flags controlling the way the assignment is done
	 *							(see the F_A_* constants).
	 */
	public void assign(TabsProperty other, int flags) {
		// Equality here includes the set flag and the tab list, but each tab's own set flag is
		// ignored.
		boolean dirty = this.equals(other);
		boolean assigned = false;
		// 0x400: do not update the values
		if (calcAssignMode(set, other.set, flags) && ((flags & 0x400) == 0) && (other != this)) {
			tabs.clear();
			for (Iterator iter = other.tabs.iterator(); iter.hasNext(); ) {
				TabAttributes tab = (TabAttributes)iter.next();
				TabAttributes a = new TabAttributes(tab);
				// since we are not in constructor, we have to set set=false before assign call.
				// this ensures items not set in the base don't get set in a new object (only
				// values set should be copied).
				a.setNotDirty();
				a.assign(tab, flags);
				tabs.add(a);
			}
			assigned = true;
		}
		set = calcSet(dirty, set, other.set, assigned, flags);		   
	}

	/** 
	 * Causes this property to be no longer set. It will now be the same as just created.
	 */
	@Override
	public void reset() {
		tabs.clear();
		set = false;
	}

	/**
	 * Returns if the property is set (dirty). The list is considered set if it is flagged set or if
	 * any of the subitems are set.
	 * @return true if set, else false.
	 */
	@Override
	public boolean isSet() {
		if (set)
			return true;
		for (Iterator iter = tabs.iterator(); iter.hasNext(); ) {
			TabAttributes tab = (TabAttributes)iter.next();
			if (tab.isSet())
				return true;
		}
		return false;
	}

	/** Clear all tabs. */
	public void clearTabs() {
		tabs.clear();
		set = true;
	}
	
	/** Return the number of tabs defined. */
	public int getNumTabs() {
		return tabs.size();
	}

	/** Return true if any tabs are defined (other than those being cleared). */
	public boolean hasSetTabs() {
		if (tabs.size() == 0)
			return false;
		for (ListIterator iter = tabs.listIterator(); iter.hasNext(); ) {
			TabAttributes tab = (TabAttributes)iter.next();
			if (tab.getTabStop() != TabAttributes.TAB_STOP_CLEAR)
				return true;
		}
		return false;
	}

	/**
	 * Returns a tab based on its position in the tab list. The tabs must be in sequential order.
	 * @param index the sequential position of the tab to retrieve, the first tab is (0).
	 * @return the tab information
	 */
	public TabAttributes getTab(int index) {
		return (TabAttributes)tabs.get(index);
	}

	/**
	 * Delete a tab.
	 * @param index index in the tab array of the item to remove (first item in array is index 0)
	 */
	public void deleteTab(int index) {
		tabs.remove(index);
		set = true;
	}

	/** 
	 * Returns a list of TabAttributes. This is not the real list contained by this item, but a copy so
	 * changes are not reflected. 
	 */
	public List getListTabs() {
		if (tabs == null)
			return new ArrayList();
		// The list is new, but it holds the same TabAttributes objects. Changing a tab through it
		// changes this property.
		return new ArrayList(tabs);
	}

	/**
	 * Adds a tab at a specified location to the list of tabs.
	 * @param position location (in TWIPs/1/20 point) of the new tab.
	 * @param tabStop the type of tab (see TAB_STOP_* constants)
	 * @param leader the type of leader for the tab (see LEADER_* constants).
	 */
	public void addTab(int position, char tabStop, char leader) {
		addTab(new TabAttributes(position, tabStop, leader));
	}
	
	/**
	 * Adds a tab to the list of tabs, kept in order of position.
	 * @param ta the new tab value
	 */
	public void addTab(TabAttributes ta) {
		// find where to insert it
		ListIterator iter = tabs.listIterator();
		// A new tab goes before the first tab with a larger position, so it lands after any tabs
		// at the same position. With tabs at 720 and 1440, adding 1000 inserts at index 1. The
		// list only stays sorted if every insert keeps to this order.
		int insert = tabs.size();
		while (iter.hasNext()) {
			TabAttributes t = (TabAttributes)iter.next();
			if (t.getPosition() > ta.getPosition()) {
				insert = iter.previousIndex();
				break;
			}
		}
		// The object passed in is stored as is, not copied.
		tabs.add(insert, ta);
		set = true;
	}

	/**
	 * Set a single left tab at the position passed. Clears all tabs if any exist.
	 * @param position position of the tab 
	 */
	public void setSingleTab(int position) {
		tabs.clear();
		tabs.add(new TabAttributes(position, TabAttributes.TAB_STOP_LEFT, TabAttributes.LEADER_NONE));
		set = true;
	}
	
	public void setSingleTab(TabAttributes ta) {
		tabs.clear();
		// A copy is stored, so later changes to ta do not reach this list.
		tabs.add(new TabAttributes(ta));
		set = true;
	}

	/** Returns true if this is a "virtual tab" (a single decimal tab). */
	public boolean isVirtualTab() {
		return (tabs.size() == 1) && (((TabAttributes)tabs.get(0)).getTabStop() == TabAttributes.TAB_STOP_DECIMAL);
	}
	
	/** Return all tabs, including those from the paragraph styles. */
	public List getAllTabsIncludingStyles() {
		ArrayList list = new ArrayList();

		// The style chain is merged first, then this paragraph's own tabs, so a paragraph tab
		// replaces a style tab at the same position. parent.getStyle() must not return null.
		addTab(list, parent.getStyle().getValue());
		
		mergeTabs(list, tabs);
		
		return list;
	}

	/** Merges tabs into the list in order of position. A tab at an existing position replaces that one. */
	private void mergeTabs(List list, List newTabs) {
		for (Iterator iTab = newTabs.iterator(); iTab.hasNext(); ) {
			TabAttributes ta = (TabAttributes)iTab.next();
			
			// find where to insert it
			int insert = list.size();
			ListIterator iter = list.listIterator();
			while (iter.hasNext()) {
				TabAttributes t = (TabAttributes)iter.next();
				if (t.getPosition() == ta.getPosition()) {
					// -1 marks that the tab at this position was replaced, so nothing is inserted.
					insert = -1;	// override
					list.set(iter.previousIndex(), ta);
					break;
				}
				if (t.getPosition() > ta.getPosition()) {
					insert = iter.previousIndex();
					break;
				}
			}
			if (insert != -1)
				list.add(insert, ta);
		}
	}
	
	/** Adds the tabs of a style and the styles it is based on. */
	private void addTab(List list, String styleName) {
		if (styleName == null)
			return;
		ParaStyle style = parent.getHeader().getStyle(styleName);
		if (style == null)
			return;		// error
		// The base style is merged before this style, so a derived style's tab wins at an equal
		// position.
		addTab(list, style.getBasedOn().getValue());
		// The list holds the style's own TabAttributes objects, not copies.
		mergeTabs(list, style.getPara().getProps().getTabs().tabs);
	}
	
	/**
	 * Returns a TabAttribute representing the next tab stop after a given position, or null if there is none.
	 * @param position starting position for the search for the next tab
	 * @return the next tab (after 'position') or null.
	 */
	public TabAttributes getNextTabInTable(int position) {
		List allTabs = getAllTabsIncludingStyles();
		
		TabAttributes nextTab = null;
		// Keeps the smallest position strictly after 'position' and skips clear tabs. On a tie the
		// first one wins. With tabs at 720 and 1440 and position 720, the result is 1440.
		int w = Integer.MAX_VALUE;
		for (int i = 0; i < allTabs.size(); i++) {
			TabAttributes ta = (TabAttributes)allTabs.get(i);
			if (ta.getTabStop() == TabAttributes.TAB_STOP_CLEAR)
				continue;	// not even close
			if ((ta.getPosition() <= position) || (ta.getPosition() > w))
				continue;
			Checks.I(nextTab != null);
			nextTab = ta;
			w = nextTab.getPosition();
		}
		if (nextTab == null)
			return null;
		// A copy is returned so the caller can change it without touching the list or the styles.
		return new TabAttributes(nextTab);
	}

	/** 
	 * Returns TRUE if the tab at the position is cleared by this paragraph or its paragraph styles.
	 * @param position the position (on the tab)
	 * @return TRUE if there is a clear tab at that position.
	 */
	public boolean isTabCleared(int position) {
		if (hasClearedTabAt(position, tabs))
			return true;
		
		// With no style name there is no style chain to search.
		if (parent.getStyle().getValue() == null)
			return false;

		// Follows the basedOn chain until a name finds no style or a style has no basedOn.
		for (ParaStyle style = parent.getHeader().getStyle(parent.getStyle().getValue()); style != null; style = parent.getHeader().getStyle(style.getBasedOn().getValue())) {
			if (hasClearedTabAt(position, style.getPara().getProps().getTabs().tabs))
				return true;
			if (style.getBasedOn().getValue() == null)
				return false;
		}
		return false;
	}

	/** Return true if the position has a cleared tab. */
	private static boolean hasClearedTabAt(int position, List tabsListToCheck) {
		for (ListIterator iter = tabsListToCheck.listIterator(); iter.hasNext(); ) {
			TabAttributes tab = (TabAttributes)iter.next();
			if ((tab.getTabStop() == TabAttributes.TAB_STOP_CLEAR) && (tab.getPosition() == position))
				return true;
		}
		return false;
	}

	/** 
	 * Adjust the tabs from the tab set in RTF formatting information.
	 */
	public void adjustFromRtf(ParaSubList rtfParaSubList) {
		if (!rtfParaSubList.getTab().isSet())
			return;
		// Only the first RTF tab is looked at. A single tab at the same position is removed, and
		// with no tabs a clear tab is added at that position.
		if ((tabs.size() == 1) && (rtfParaSubList.getTab().getNumTabs() > 0) && (getTab(0).getPosition() == rtfParaSubList.getTab().getTab(0).getPosition()))
			deleteTab(0);
		else if ((tabs.size() == 0) && (rtfParaSubList.getTab().getNumTabs() > 0))
			addTab(rtfParaSubList.getTab().getTab(0).getPosition(), TabAttributes.TAB_STOP_CLEAR, TabAttributes.LEADER_NONE);
	}

	/**
	 * Returns a TabAttribute representing the next tab stop after a given position. If there is no tab,
	 * the next default tab stop is used and if the default tab is 0, the position itself.
	 */
	public TabAttributes getNextTab(int position) {
		TabAttributes tab = getNextTabInTable(position);
		if (tab != null)
			return tab;
		int defTab = parent.getHeader().getDefTab();
		
		// A zero default tab would make the % below throw ArithmeticException.
		if (defTab == 0)
			return new TabAttributes(position);
		
		// Rounds down to a default stop, then adds one. With position 1000 and defTab 720: 1000 -
		// 280 + 720 = 1440. A position exactly on a stop, such as 720, moves to the next one,
		// 1440.
		int newPos = (position - (position % defTab)) + defTab;
		return new TabAttributes(newPos);
	}

	/** Returns list iterator for tabs. */
	public ListIterator tabListIterator() {
		// The iterator works on the live list. Changes made through it do not mark the property
		// set.
		return tabs.listIterator();
	}

	/**
	 * Returns TRUE if object is the same value as this one.
	 * 
	 * @param	obj							object to check against.
	 * @return	TRUE if the object is a tabs property and is the same value as this one.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
        if (obj == null || getClass() != obj.getClass())
			return false;
	   	TabsProperty property = (TabsProperty)obj;
	   	if (set != property.set)
            return false;
	   	if (!tabs.equals(property.tabs))
            return false;
		return true;
	}
	
	/**
	 * Returns a hash code for these tabs.
	 * 
	 * @return	hash code for these tabs.
	 */
	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal properties hash the same.
		return tabs.hashCode() + (set ? 31 : 0);
	}
	
	/**
	 * For debugging. Returns a string describing the value.
	 */
	@Override
	public String toString() {
		if (tabs.size() == 0)
			return "[no tabs]";
		StringBuffer buf = new StringBuffer("[");
		for (ListIterator iter = tabs.listIterator(); iter.hasNext(); ) {
			TabAttributes tabAttributes = (TabAttributes)iter.next();
			buf.append(tabAttributes.toString()).append(";");
		}
		// The list is not empty here, so there is always a trailing ';' to remove.
		buf.deleteCharAt(buf.length() - 1);
		buf.append("]");
		return buf.toString();
	}
}
