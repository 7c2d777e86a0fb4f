package net.evsavo.document;

/**
 * Property holding a {@link ThemeColor}.
 */
public class ColorProperty extends Property{

	private ThemeColor value;	/**<Property value.*/
	private boolean set; 		/**<Whether the property has been set.*/
	/**
	 * This field is not copied by the copy constructor or assign and is not compared by equals.
	 */
	public  boolean setByTb;		/**<If color has been set by table color set.*/

	/** 
	 * Construct an unset property with no color.
	 */
	public ColorProperty () {
		// getValue returns null until a color is stored, and setAuto needs a non-null value.
		this.value = null;
		this.set = false;
	}
	
	/**
	 * Create a settable property holding a copy
	 * of the given color.
	 */
	public ColorProperty (ThemeColor val) {
		this.value  = new ThemeColor( val);
		this.set = false;
	}


	/**
	 * Clones an object.
	 * @param rhs
	 * 	The property to clone
	 */
	public ColorProperty (ColorProperty rhs) {
		this.value = new ThemeColor (rhs.value);
		this.set = rhs.set;
	}


	/**
	 * Assign rhs to this depending on the overwrite flag.
	 *  
	 * @param rhs Right hand side property 
	 * @param overwriting Overwriting flag.
	 */
	public void  assign(ColorProperty rhs, int overwriting) {
		
		if (!calcAssignMode (this.set, rhs.set, overwriting)) return;
		
		// A copy of rhs's ThemeColor, so a later setAuto on either property leaves the other alone.
		this.value = (rhs.value == null) ? null : new ThemeColor (rhs.value);
	
		this.set = calcSet (this.set, rhs.set, overwriting);
		
		}

	/** Reset this property to no color
	 */
	public void  reset () {
		
		
		this.value = null;
	
		this.set = false;
		}


	/** Return the property value.
	 * 
	 * @return Property value
	 */			
	public ThemeColor getValue ()  {
		return this.value;
	}


	/** Set the property to a copy of the value given
	  and mark it to set. A null value resets it to black, not set.
	  @param val, New value for the property.
	  */
	public void  setValue (ThemeColor val) {
		// Null behaves like setNull, giving black and not set.
		if (val == null) {
			this.value = ThemeColor.createBlack();
			this.set = false;
		}
		else {
			this.value = new ThemeColor (val);
			this.set = true;
			}
	}

	/** Set the property to a copy of the value given
	  without marking it as set. 
	  Use this for reading only
	  @param val, New value for the property.  
	  */
	public void  setValueNoDirty (ThemeColor val) {
		this.value  = new ThemeColor(val);
	}

	/**
	 * Is it set.
	 * @return boolean set
	 */
	public boolean isSet()  {return this.set ;}

	public void  setAuto (ThemeColor autoClr){
		// The color object is changed in place, so every holder of this reference sees the change.
		this.value.setAutoColor(true, autoClr);
		this.set = true;
	}

	public void  setNull(){
		this.value = ThemeColor.createBlack(); 
		this.set = false;
	}

	/**
	 * Overridden from {@link Object#equals}
	 */
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ColorProperty that = (ColorProperty) o;

		if (set != that.set) return false;
		// The comparison is null-safe on value, and the set flag must also match.
		if (value != null ? !value.equals(that.value) : that.value != null) return false;

		return true;
	}

	/**
	 * Overridden from {@link Object#hashCode}
	 */
	public int hashCode() {
		int result;
		result = (value != null ? value.hashCode() : 0);
		// The set flag only flips bit 0 of the color's hash.
		result = result ^ (set ? 1 : 0);
		return result;
	}
}
