package net.evsavo.document;

/**
 * A char property. It becomes set when one of its
 * setters is called.
 */

public class CharProperty extends Property{


      private char  value;     /**< Property value.*/
      private boolean        set;       /**< Set Property */

/** 
 * Construct a property set for the value zero.
 */
public CharProperty () {
	// Zero is the NUL character, not the digit '0'.
	this.value = 0;
	this.set = false;
}

/**
 * Create a specific settable property.
 * After the call this object will contain
 * a value and the set-state is NOT set.
 * @param val initial value for the property
 */
public CharProperty (char val) {
	this.value  = val;
	// The value is stored but set stays false, so it reads as a default.
	this.set = false;
}


public CharProperty (CharProperty rhs) {
	this.value = rhs.value;
	this.set = rhs.set;
}


/**
 * Assign rhs to this depending on the overwrite flag.
 *
 * @param rhs the right hand side property
 * @param overwriting the over writing flag.
 */
public void  assign(CharProperty rhs, int overwriting) {
	
	// When calcAssignMode refuses, both value and set are kept.
	if (!calcAssignMode (this.set, rhs.set, overwriting)) return;
	
	this.value = rhs.value;

	this.set = calcSet (this.set, rhs.set, overwriting);
	}

/**
 * Reset this property to the zero value
 */
public void  reset () {
	
	
	this.value = 0;

	this.set = false;
	}

/**
 * Return the property value.
 */			
public char getValue ()  {
	
	return this.value;
}


/**
 * Set the property to the value given
 * and mark it to set.
 * @param val the new value for the property.
 */
public void  setValue (char val) {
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

public void  setValueNoDirty (char val) {
	// The set flag is left alone, so a value that was only read does not count as explicitly set.
	this.value  = val;
	}


/**
 * Overridden from {@link Object#equals}
 */
public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    
    CharProperty that = (CharProperty) o;

    // The set flag is compared too, and getClass keeps subclasses apart.
    if (set != that.set) return false;
    if (value != that.value) return false;

    return true;
}

/**
 * Overridden from {@link Object#hashCode}
 */
public int hashCode() {
    int result;
    result = (int) value;
    // For example 'A' (65) with set gives 31*65+1, which is 2016.
    result = 31 * result + (set ? 1 : 0);
    return result;
}


}
