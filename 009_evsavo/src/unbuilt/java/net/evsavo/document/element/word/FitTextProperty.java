/*
 * Holds a fit-text setting as an id string and an integer value, with a flag that either setter
 * turns on. `assign` merges another instance's values into this one under control of the flags,
 * and `equals` and `hashCode` take that set flag into account.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.Property;
import net.evsavo.env.W_2;

/**
 * Fit Text Property: Compressed Text Run Properties
 */
public class FitTextProperty extends Property
{
    private String id;
    private int val;
    private boolean set;

    public FitTextProperty()
    {
    }

    /**
     * All three fields are copied, including `set`, so the copy reports the same `isSet()` as the
     * original.
     */
    public FitTextProperty(FitTextProperty orig)
    {
        id = orig.id;
        val = orig.val;
        set = orig.set;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
        this.set = true;
    }

    public int getVal() {
        return val;
    }

    public void setVal(int val) {
        this.val = val;
        this.set = true;
    }

    public void assign(FitTextProperty src, int flags)
    {
        // `calcAssignMode` sees both set flags and the flags; when it returns false this instance
        // is left unchanged.
        if (!calcAssignMode(set, src.set, flags))
            return;

        // `same` is true only when `val` and `id` both match, with two null ids counting as equal;
        // it is passed to `calcSet`.
        boolean same = val == src.val;
        if (same) {
            if (id != null)
                same = id.equals(src.id);
            else
                same = src.id == null;
        }

        boolean used = false;
        // When flag bit 0x400 is on, the values are not copied and `used` stays false, so only
        // `set` can change.
        if ((flags & 0x400) == 0) {
            used = true;
            id = src.id;
            val = src.val;

        }
        set = calcSet(same, set, src.set, used, flags);

    }

    @Override
    public void reset()
    {

        W_2.I();
        id = null;
        val = 0;
        set = false;
    }

    /**
     * Return true if value has been set using assign or setValue.
     * 
     * @return
     */
    @Override
    public boolean isSet()
    {
        return set;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        FitTextProperty that = (FitTextProperty) o;

        // Since `set` is compared, an unset instance and one explicitly set to the same values are
        // not equal.
        if (set != that.set)
            return false;
        if (val != that.val)
            return false;
        if (id != null ? !id.equals(that.id) : that.id != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + val;
        result = 31 * result + (set ? 1 : 0);
        return result;
    }

}
