package net.evsavo.document;

import java.util.Locale;

/**
 * A property holding a Locale value.
 */
public class LocaleProperty extends Property {
	private Locale value;
	private boolean set;

	/**
	 * Public constructor to create a LocaleProperty - empty and !isSet.
	 */
	public LocaleProperty() {
		value = null;
		set = false;
	}

	/**
	 * Public constructor to create a LocaleProperty with a value - not marked as set.
	 *
	 * @param val the value.
	 */
	public LocaleProperty(Locale val) {
		// The value is stored, but the property still reports !isSet() until setValue or assign
		// marks it.
		value = append(val);
		set = false;
	}

	/**
	 * Public constructor.
	 *
	 * @param copy the source object
	 */
	public LocaleProperty(LocaleProperty copy) {
		value = append(copy.value);
		set = copy.set;
	}

	/**
	 * Copy the source object to us.
	 *
	 * @param src  the source object
	 * @param mode combination of duplicate flags - controls merges/replaces
	 */
	public void assign(LocaleProperty src, int mode) {
		boolean matches = true;	// true when not comparing values, else whether the values are equal.
		if (!useEqual(mode))
			matches = true;
		else if (value == null)
			matches = (src.value == null);
		else
			matches = value.equals(src.value);

		boolean change = false;		// are we actually changing the stored value?
		// The value is copied only when calcAssignMode allows it and bit 0x400 of mode is clear.
		// The set flag is recomputed either way.
		if (calcAssignMode(set, src.set, mode)) {
			if ((mode & 0x400)==0) {
				change = true;
				value = src.value;
			}
		}

		set = calcSet(matches, set, src.set, change, mode);
	}

	/**
	 * Throws away any current setting or value. This marks the property as !isSet().
	 */
	@Override
	public void reset() {
		value = null;
		set = false;
	}

	/**
	 * Get the Locale value of this property.
	 *
	 * @return the stored Locale value.
	 */
	public Locale getValue() {
		return value;
	}

	/**
	 * Gets the Locale value associated with this property as a Open XML <a.lang> string.
	 *
	 * @return the Open XML locale string.
	 */
	public String getOpenXmlLocale() {
		// value must be non-null here. With no country, only the language is returned,
		// upper-cased, e.g. "EN". With a country, the language is lower-cased and the country
		// upper-cased, e.g. "en-US".
		String country = value.getCountry();
		if ((country == null) || (country.length() == 0))
			return value.getLanguage().toUpperCase();

		return value.getLanguage().toLowerCase() + "-" + country.toUpperCase();
	}

	/**
	 * Set the Locale property to a specific value.
	 *
	 * @param val the new value.
	 */
	public void setValue(Locale val) {
		value = append(val);
		set = true;
	}

	/**
	 * Set the Locale property to a specific value, but do NOT mark the property as "set" or "dirty".
	 *
	 * @param val the new value.
	 */
	public void setValueNoDirty(Locale val) {
		// Unlike setValue, this skips append and leaves the set flag as it was.
		value = val;
	}

	/**
	 * Has a value been set for this element (or is it the default)?
	 *
	 * @return true if it is set, and false if not (this is the default).
	 */
	@Override
	public boolean isSet() {
		return set;
	}

	/**
	 * Calculate the value to store from a new value. For a Locale the new value is returned unchanged.
	 *
	 * @param val the new data value.
	 * @return the value to store.
	 */
	private static Locale append(Locale val) {
		return val;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		LocaleProperty localeProp = (LocaleProperty) o;

		// Equal locales with different set flags are not equal. hashCode adds 31 when set, to stay
		// consistent with this.
		if (set != localeProp.set) return false;
		if (value != null ? !value.equals(localeProp.value) : localeProp.value != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result;
		result = (value != null ? value.hashCode() : 0);
		result = result + (set ? 31 : 0);
		return result;
	}
}
