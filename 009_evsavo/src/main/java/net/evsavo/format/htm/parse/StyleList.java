/*
 * Keeps parsed CSS properties in insertion order in a raw ArrayList, with lookup by index or by
 * value.
 */
package net.evsavo.format.htm.parse;

import java.io.Serializable;
import java.util.ArrayList;

class StyleList implements Serializable {
    private ArrayList items;

    public StyleList() {
        initItems();
    }

    public int size() {
        return this.items.size();
    }

    public CssProperty get(int index) {
        return (CssProperty)this.items.get(index);
    }

    /**
     * Scans from index 0 and returns the first property whose getValue() equals name ignoring
     * case, or null if none; later duplicates are never returned.
     */
    public CssProperty findByName(String name) {
        CssProperty p;
        for (int i = 0; i < this.size(); i++) {
            p = this.get(i);

            if (p.getValue().equalsIgnoreCase(name)) {
                return this.get(i);
            }
        }

        return null;
    }

    private void initItems() {
        this.items = new ArrayList();
    }

    /**
     * Null properties are dropped, so size counts only real entries and get never returns null.
     */
    public void add(CssProperty property) {
        if (property != null) {
            this.items.add(property);
        }
    }
}
