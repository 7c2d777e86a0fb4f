package net.evsavo.document.element.word;

import net.evsavo.document.Property;
import net.evsavo.env.Checks;

/**
 * Properties that tell how the text should be fit to the current frame or cell.
 */
public class FitTextProperty extends Property {
	/** Identifier for the textbox or table cell this applies to. */
	private String id;
	
	/** The fit value. */
	private int val;

	/** If the property is set to non default value. */
    private boolean set;

	public String getId() {
		return id;
	}

	public void setId(final String id) {
	    // Any setter marks the property as set, even when the new value equals the old one.
	    this.set = true;
		this.id = id;
	}

	public int getVal() {
		return val;
	}

	public void setVal(final int val) {
	    this.set = true;
		this.val = val;
	}

	public void assign(final FitTextProperty prop, final int assignmentMode) {
	    // calcAssignMode decides from both set flags and the mode whether anything happens. If it
	    // says no, this property is left untouched.
	    if (!calcAssignMode(set, prop.set, assignmentMode))
	        return;

	    // Computed before any copy, so it compares this property's current values with the source.
	    // A null id matches only another null id.
	    boolean allVisible = ((val == prop.val) && ((id != null) ? id.equals(prop.id) : (prop.id == null)));

	    boolean assigned = false;
        // With bit 0x400 set the values are not copied, but the set flag is still recalculated
        // below.
        if ((assignmentMode & 0x400) == 0) {
            id = prop.id;
            val = prop.val;
            assigned = true;
        }
        set = calcSet(allVisible, set, prop.set, assigned, assignmentMode);
	}

	@Override
	public void reset() {
        Checks.trap();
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

        FitTextProperty property = (FitTextProperty) o;

        // The set flag takes part in equality, so an unset default and a set property holding the
        // same values are not equal.
        if (set != property.set) return false;
        if (val != property.val) return false;
        if (id != null ? !id.equals(property.id) : property.id != null) return false;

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
