package net.evsavo.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.model.TabsPropertyData;
import net.evsavo.env.Diagnostics;

/**
 * A TabsProperty holds a list of tabs.
 * Its IPropParent member variable is used to find the header and the
 * style chain when looking further for tabs.
 */
public final class TabsProperty implements Serializable {
	/**
	 * May be null; the TabsPropertyData constructor always leaves it null. getTabOrDefault checks
	 * for null, but isTabDefinedAt calls it directly and needs a parent with a header.
	 */
	private final IPropParent parent;

    private final List<TabAttributes> tabs;

    /**
     * Creates a tabs property for the given parent, copying the tabs of another property.
     * @param parent tab property parent
     * @param newTabs property whose tabs are copied; may be null
     */
    public TabsProperty(IPropParent parent, TabsProperty newTabs) {
    	this.parent = parent;
	    // A new list, so later changes to this property leave newTabs unchanged. The TabAttributes
	    // objects themselves are shared.
	    this.tabs = new ArrayList<TabAttributes>();
	    if (newTabs != null && newTabs.tabs != null)
		    tabs.addAll(newTabs.tabs);
    }
    public TabsProperty(IPropParent parent, TabAttributes tab) {
    	this.parent = parent;
		this.tabs = new ArrayList<TabAttributes>();
		tabs.add(tab);
	}
    /**
     * Only this constructor sorts, using the natural order of TabAttributes; the others keep the
     * order they were given. list must not be null.
     */
    public TabsProperty(ElementParaProps parent, List<TabAttributes> list) {
        this.parent = parent;
        this.tabs = new ArrayList<TabAttributes>(list);
	    Collections.sort(tabs);
    }

    public int getTabCount() {
        return tabs.size();
    }

	/**
	 * Returns true if at least one real tab exists--that is a tab whose alignment is not 'x'
	 * @return true if at least one real tab exists
	 */
	public boolean hasVisibleTabs() {
		if (tabs.size() == 0)
			return false;
		final Iterator iter = tabs.iterator();
		while (iter.hasNext()) {
			final TabAttributes tab = (TabAttributes) iter.next();
			if (tab.getAlignment() != 'x')
				return true;
		}
		return false;
	}

	public TabAttributes getTab(int index) {
		return tabs.get(index);
	}


	/**
	 * Given a position X, returns the first real tab after X.
	 * Real tabs are tabs whose alignment is not 'x' (not clear tabs).
	 * Returns null if no tabs are set after X. Note that this does
	 * not reflect the global property "default tab stop".
	 * @param x
	 * @return first real tab after x or null
	 */
	public TabAttributes findNextTab(int x) {
		// Scans every tab, so the result does not depend on list order. Only positions strictly
		// greater than x qualify. With tabs at 720 and 1440 and x = 720, the result is 1440.
		TabAttributes foundTab = null;
		int foundPos = Integer.MAX_VALUE;
		final Iterator iter = tabs.iterator();
		while (iter.hasNext()) {
			final TabAttributes tab = (TabAttributes) iter.next();
			if (tab.getAlignment() == 'x')
				continue;
			final int pos = tab.getPosition();
			if (pos <= x)
				continue;
			if (pos <= foundPos) {
				// The condition is true when an earlier candidate is replaced. That only happens
				// when tabs are not in ascending position order or two tabs share a position. With
				// equal positions, the later tab wins.
				Diagnostics.trap(foundTab != null);
				foundTab = tab;
				foundPos = foundTab.getPosition();
			}
		}
		return foundTab;
	}

	/**
	 * Finds and returns TabAttributes at point x.
	 * @param x
	 * @return tab properties, or null if that tab is not set
	 */
	public TabAttributes findTabAt(final int x) {
		// Matches tabs of any alignment, clear tabs included, and returns the first match in list
		// order.
		final Iterator iter = tabs.iterator();
		while (iter.hasNext()) {
			final TabAttributes tab = (TabAttributes) iter.next();
			if (tab.getPosition() == x)
				return tab;
		}
		return null;
	}

	/**
	 * Finds first real tab after x; if there is no real tab after x, uses default tab interval
	 * to return tab specifications for default tab after x
	 * @param x
	 * @return tab properties (never null)
	 */
	public TabAttributes getTabOrDefault(int x) {
		// A default tab stop of zero yields a tab at x itself.
		final TabAttributes foundTab = findNextTab(x);
		if (foundTab != null)
			return foundTab;

		final DocHeader h = parent == null ? null : parent.getHeader();
		// 720 is the interval used when there is no parent or header.
		final int size = h == null ? 720 : h.getDefaultTabStop();
		if (size == 0)
			return new TabAttributes(x);

		// Rounds x down to a multiple of size and adds one interval, so the result is always
		// strictly after x. With size 720: x = 1000 gives 1440, x = 1440 gives 2160, and x = -100
		// gives 720. pos < x can only occur if the sum overflows int.
		final int pos = x - (x % size) + size;
		Diagnostics.trap(pos < x);
		return new TabAttributes(pos);
	}

	public ListIterator tabIterator() {
		return tabs.listIterator();
	}

	/**
	 * Returns a copy of the list of tabs.
	 * @return copy of the list of tabs
	 */
	public List<TabAttributes> getTabs() {
		if (tabs == null)
			return new ArrayList<TabAttributes>();
		else
			return new ArrayList<TabAttributes>(tabs);

	}


	/**
	 * Returns true if there is exactly one tab set, and that tab has alignment 'x'
	 * @return true if there is exactly one tab, and that tab has alignment 'x'
	 */
	public boolean hasOnlyClearTab() {
		// Two or more clear tabs give false, as does a single real tab.
		return tabs.size() == 1 && tabs.get(0).getAlignment() == 'x';
	}


	/**
	 * Returns true if a clear tab (whose alignment is 'x') exists at position x,
	 * either in this property or in the style chain of the parent.
	 * @param x position
	 * @return true if a clear tab is set at position
	 */
	public boolean isTabDefinedAt(int x) {

		// Only clear tabs count; a real tab at x does not make this true. This list is checked
		// before the style chain.
		if (hasClearTabAt(x, tabs))
			return true;

		if (parent.getName2() != null) {
			// Follows each style's next style name through the header. The walk ends when a name
			// is not found, when a style has no next style, or when a name was already visited.
			final Set<String> visitedNames = new HashSet<String>();
			visitedNames.add(parent.getName2());
			for (ParaStyle style = parent.getHeader().getStyleByName(parent.getName2());
				 style != null;
				 style = parent.getHeader().getStyleByName(style.getNextStyleName())) {
				
				final TabsProperty currentTabsProperty = style.getParaProps().getTabsValue();
				if (hasClearTabAt(x, currentTabsProperty.tabs))
					return true;
				if (style.getNextStyleName() == null)
					return false;
				if (!visitedNames.add(style.getNextStyleName()))
					return false;
			}
		}
		return false;
	}

	/**
	 * Returns true if a tab with alignment 'x' is found in list tabs at position x
	 * @param x
	 * @param tabs
	 * @return true if a clear tab is at position x
	 */
	private static boolean hasClearTabAt(int x, final List<TabAttributes> tabs) {
		final Iterator<TabAttributes> iter = tabs.iterator();
		while (iter.hasNext()) {
			final TabAttributes tab = iter.next();
			if (tab.getAlignment() == 'x' && tab.getPosition() == x)
				return true;
		}
		return false;
	}

	public IPropParent getParent() {
		return parent;
	}

	/**
	 * Compares only the tab lists. Properties with different parents but equal tabs are equal, and
	 * hashCode matches this.
	 */
	public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final TabsProperty tabsProperty = (TabsProperty) o;

        if (! tabs.equals(tabsProperty.tabs)) return false;

        return true;
    }

    public int hashCode() {
        return tabs.hashCode();
    }

    public String toString() {
	    // The empty case must return early, because deleteCharAt would otherwise remove the
	    // opening bracket.
	    if (tabs.size() == 0)
		    return "[no tabs]";
		final StringBuffer sb = new StringBuffer("[");
		final ListIterator iter = tabs.listIterator();
		while (iter.hasNext()) {
			final TabAttributes tabAttributes = (TabAttributes) iter.next();
			sb.append(tabAttributes.toString()).append(";");
		}
	    // Drops the trailing separator. Two tabs print as "[a;b]".
	    sb.deleteCharAt(sb.length() - 1);
	    sb.append("]");
	    return sb.toString();

    }

    public TabsProperty(TabsPropertyData source) {
        if (source.items != null) {
            // The source list is used directly, not copied and not sorted, so changes to either
            // list are seen by both.
            this.tabs = source.items;
        } else {
            this.tabs = new ArrayList<TabAttributes>();
        }
        this.parent = null;
    }
}
