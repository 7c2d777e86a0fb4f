package net.evsavo.document;

/**
 * A boolean property. It becomes set when one of its
 * setters is called.
 */

public class BoolProperty extends Property{


    private boolean value;     /**< Property value.*/
	private boolean set;       /**< Set Property */

	/**
	 * Construct a property with the value false that is not set.
	 */
	public BoolProperty () {
		this.value = false;
		this.set = false;
	}

	/**
	 * Create a specific settable property.
	 * After the call this object will contain
	 * a value and the set-state is NOT set.
	 * @param val initial value for the property
	 */
	public BoolProperty (boolean val) {
		// The value is stored but set stays false, so it reads as a default rather than an
		// explicit choice.
		this.value  = val;
		this.set = false;
	}


	public BoolProperty (BoolProperty rhs) {
		this.value = rhs.value;
		this.set = rhs.set;
	}


	/**
	 * Assign rhs to this depending on the overwrite flag.
	 *
	 * @param rhs the right hand side property
	 * @param overwriting the over writing flag.
	 */
	public void  assign(BoolProperty rhs, int overwriting){
	
		// When calcAssignMode refuses, both value and set are kept.
		if (!calcAssignMode(set, rhs.set, overwriting)) return;
		
		this.value = rhs.value;
		// The set flag is computed from the old flags, so it must follow the copy of value, which
		// does not depend on it.
		this.set = calcSet (this.set, rhs.set, overwriting);
 
	}

	/**
	 * Reset this property to false and not set.
	 */
	public void  reset () {
		
		
		this.value = false;

		this.set = false;
		}

	/**
	 * Return the property value.
	 */			
	public boolean getValue ()  {

		return this.value;
	}


	/**
	 * Set the property to the value given
	 * and mark it to set.
	 * @param val the new value for the property.
	 */
	public void  setValue (boolean val) {
		this.value = val;
		this.set = true;
	}


	/**
	 * If the property is set or not.
	 * @return whether the property has been set
	 */
	public boolean isSet()  {return this.set;}

	/**
	 * Set the property to the value given
	 * without marking it as set. 
	 * Use this for reading only
	 * @param val the new value for the property
	 */

	public void  setValueNoDirty (boolean val) {
		// The set flag is left alone, so a value that was only read does not count as explicitly
		// set.
		this.value  = val;
		}


	/**
	* Overridden from {@link Object#equals}
	*/
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		BoolProperty that = (BoolProperty) o;

		// The set flag is compared too, so equal values with different set flags are unequal.
		// getClass also keeps subclasses apart.
		if (set != that.set) return false;
		if (value != that.value) return false;

		return true;
	}

	/**
	* Overridden from {@link Object#hashCode}
	*/
	public int hashCode() {
		int result;
		// Value goes in bit 0 and set in bit 1, giving 0 to 3, for example 3 for true and set.
		result = (value ? 1 : 0);
		result = result | (set ? 2 : 0);
		return result;
	}


}
