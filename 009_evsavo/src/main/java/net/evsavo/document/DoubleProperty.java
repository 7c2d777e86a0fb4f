package net.evsavo.document;

import net.evsavo.document.model.DoublePropertyModel;

/**
 * Manage the complex rules for double properties (2 variables - value and flag if set)<br>
 */
public class DoubleProperty extends Property {
	/**
	 * Value of the double attribute of the object.<br>
	 *
	 * @serial
	 */
	protected double value;

	/**
	 * Is the double property set?.<br><br>
	 *
	 * @serial
	 */
	protected boolean set;

	/**
	 * Constructor<br>
	 */
	public DoubleProperty() {
		// The value and the set flag are tracked separately, so a property can hold a value and
		// still be unset.
		value = 0;
		set = false;
	}

	/**
	 * Constructor<br>
	 */
	public DoubleProperty(double d) {
		// The value is stored but the property stays unset. equals still tells it apart from a set
		// property with the same value.
		value = d;
		set = false;
	}

	/**
	 * Copy constructor.<br>
	 */
	public DoubleProperty(DoubleProperty prop) {
		value = prop.value;
		set = prop.set;
	}

	/**
	 * Assign all default values from the property to this one.<br>
	 *
	 * @param prop The property to copy the values over (if not already set locally).<br>
	 */
	public void assign(DoubleProperty prop) {
		// This only fills a value that was never set locally, and the copy marks this property as
		// set.
		if (!set && prop.set)
			setValue(prop.getValue());
	}

	/**
	 * Assign all default values from the property to this one.<br>
	 * <br>
	 *
	 * @param prop The property to copy the values over (if not already set locally).<br>
	 * @param mode Additional modifiers.<br>
	 */
	public void assign(DoubleProperty prop, int mode) {
		// same compares the values before any copy overwrites value. With bit 0x400 in mode the
		// value is never copied, but calcSet still decides the flag.
		boolean same = (value == prop.value);
		boolean cleared = false;
		if (calcAssignMode(set, prop.set, mode)) {
			if ((mode & 0x400) == 0) {
				value = prop.value;
				cleared = true;
			}
		}
		set = calcSet(same, set, prop.set, cleared, mode);
	}

	/**
	 * Reset the property to the default value.<br>
	 */
	@Override
	public void reset() {
		value = 0;
		set = false;
	}

	/**
	 * Get the property value.<br>
	 *
	 * @return The property value.<br>
	 */
	public double getValue() {
		return value;
	}

	/**
	 * Set the property value.<br>
	 *
	 * @param d The property value to set.<br>
	 */
	public void setValue(double d) {
		value = d;
		set = true;
	}

	/**
	 * Set the property value without marking it as set.<br>
	 * <br>
	 * @param d The property value to set.<br>
	 */
	public void setValueNoDirty(double d) {
		// set is left unchanged, so assign(DoubleProperty) can still replace this value.
		value = d;
	}


	/**
	 * Is the property explicitly set?.<br>
	 *
	 * @return true if the property is explicitly set.<br>
	 */
	@Override
	public boolean isSet() {
		return set;
	}


	/**
	 * Compares this object to the one supplied.<br>
	 * <br>
	 *
	 * @param obj The object to compare to (it must have the same type).<br>
	 * @return true if they are equal.<br>
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if ((obj == null) || (getClass() != obj.getClass())) return false;

		final DoubleProperty doubleProperty = (DoubleProperty) obj;

		// The set flag takes part, so 5.0 unset and 5.0 set differ. Values compare with !=, so NaN
		// never equals another instance.
		if (set != doubleProperty.set) return false;
		if (value != doubleProperty.value) return false;

		return true;
	}

	/**
	 * Generate a hashCode for this object.<br>
	 * <br>
	 *
	 * @return The hash code.<br>
	 */
	@Override
	public int hashCode() {
		return (new Double(value).hashCode() | (set ? 0x02000000 : 0));
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// A set value of 2.5 prints as 2.5(true).
		return value + "(" + set + ")";
	}

	/**
	 * Create a DoubleProperty from a document model class.
	 * @param model the document model object
	 */
	public DoubleProperty(DoublePropertyModel model) {
		// Fields the model leaves null keep their Java defaults of 0 and false.
		super();
		if (model.value != null)
			value = model.value;
		if (model.set != null)
			set = model.set;
	}
}
