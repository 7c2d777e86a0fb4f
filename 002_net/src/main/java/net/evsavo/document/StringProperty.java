package net.evsavo.document;

//----------------------------------------------------------------------------
// StringProperty
// A document level property with a string value.
//----------------------------------------------------------------------------
public class StringProperty extends Property {
	private String value;
	private boolean set;

	public StringProperty() {
		value = null;
		set = false;
	}

	public StringProperty(String value) {
		this.value = value;
		// Stores the given value as a default; set stays false.
		set = false;
	}

	public StringProperty(StringProperty source) {
		value = source.value;
		set = source.set;
	}

	public void assign(StringProperty source, int mode) {
		// A mode that sets the state from equality compares the values before any copy; the 0x400
		// bit blocks the copy, and the set flag is recomputed either way.
		boolean valueSame = !useEqual(mode) || (value == null ? source.value == null : value.equals(source.value));
		boolean assigned = false;
		if (calcAssignMode(set, source.set, mode) && (mode & 0x400) == 0) {
			value = source.value;
			assigned = true;
		}
		set = calcSet(valueSame, set, source.set, assigned, mode);
	}

	public void reset() {
		value = null;
		set = false;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String v) {
		value = v;
		set = true;
	}

	public void setValueNoDirty(String v) {
		// Changes the value but leaves the set flag alone.
		value = v;
	}

	public boolean isSet() {
		return set;
	}

	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		final StringProperty that = (StringProperty) o;

		if (set != that.set)
			return false;
		// A null value equals only a null value.
		if (value != null ? !value.equals(that.value) : that.value != null)
			return false;

		return true;
	}

	public int hashCode() {
		int result = (value != null ? value.hashCode() : 0);
		// XOR with the set flag keeps the hash consistent with equals, which also compares set.
		result ^= (set ? 1 : 0);
		return result;
	}
}
