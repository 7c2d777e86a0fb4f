/*
 * Property holding a string id, an int value and a set flag; either setter marks it set, and reset
 * clears all three. assign merges another instance under a mode. equals and hashCode cover id, val
 * and set.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.Property;
import net.evsavo.env.DebugTrace;

/**
 * <p/>
 * Hierarchy:
 * Property.
 */
public class FitTextProperty extends Property {
    private String id;
    private int val;
    private boolean set;

    public FitTextProperty() {
    }

    public FitTextProperty(FitTextProperty orig) {
        id = orig.id;
        val = orig.val;
        set = orig.set;
    }

    public String getId() {
        return id;
    }

    public void setId(String v) {
        id = v;
        set = true;
    }

    public int getVal() {
        return val;
    }

    public void setVal(int v) {
        val = v;
        set = true;
    }

    public void assign(FitTextProperty prop, int mode) {
        // calcAssignMode decides from both set flags and the mode whether anything happens; when
        // it returns false this object is left untouched.
        if (!calcAssignMode(set, prop.set, mode))
            return;
        // change is true only when val and id already match prop's, with two null ids counting as
        // a match; it is passed on to calcSet.
        boolean change = (val == prop.val);
        if (change) {
            if (id != null)
                change = (id.equals(prop.id));
            else
                change = (prop.id == null);
        }

        boolean setare = false;
        // values are only copied when mode flag COPY_NONE is clear
        if ((mode & COPY_NONE) == 0) {
            id = prop.id;
            val = prop.val;
            setare = true;
        }
        // setare tells calcSet whether values were actually copied, which it uses with the other
        // flags to decide the final set state.
        set = calcSet(change, set, prop.set, setare, mode);
    }

    @Override
    public void reset() {
        DebugTrace.trace();
        id = null;
        val = 0;
        set = false;
    }

    @Override
    public boolean isSet() {
        return set;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FitTextProperty that = (FitTextProperty) o;

        if (set != that.set) return false;
        if (val != that.val) return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (id != null ? id.hashCode() : 0);
        result = 31 * result + val;
        result = 31 * result + (set ? 1 : 0);
        return result;
    }

}
