/*
 * Describes one side of a border: a type code, a width, a spacing, a shadow flag and a ThemeColor.
 * A set flag is turned on by setType, setRtfWidth, setShadowed, setSpacing and setColor, while the
 * legit flag is turned on only by setLegit and is otherwise taken over by assign or the copy
 * constructor. assign copies another border according to what the inherited calcAssignMode and
 * calcSet decide for the given mode. Equality, hashing and isNotNull all treat a border that is
 * not legit as empty, whatever its other fields hold.
 */
package net.evsavo.document;

import net.evsavo.util.AssertException;

/**
 * Define a side of the border.
 */
public class Border extends Property {
	private static final long serialVersionUID = 1L;
	
	public final static int  NONE = 0;       /**< No border  */
	public final static int  SINGLE = 1;
	public final static int  THICK = 2;                 
	public final static int  DOUBLE = 4;
	public final static int  THIN = 5;
	public final static int  INSET = 6;
	public final static int  OUTSET = 7;
	public final static int  TRIPLE = 8;
	public final static int  DOT = 9;  
	public final static int  SMALL_DASH = 10;
	public final static int  DASH = 11; 


	private int type;       /**< Border type.	*/
	private int width;      /**< Border width.	*/
	private boolean shadowed; /**< If shadow has been applied.	*/
	private int spacing;     /**< Spacing relative to text.	*/
	private ThemeColor  color;      /**< color*/

	private boolean legit;       /**< Legitimate border type.	*/
	private boolean set;     /**<Set property*/

	/**
	 * toString indexes this array by the type code, so its order must follow the constants above,
	 * e.g. DOUBLE (4) prints as DOUBLE.
	 */
	private static final String [] typeNames= { 
		"NONE",
		"SINGLE",
		"THICK",
		"",    
		"DOUBLE",
		"THIN",
		"INSET",
		"OUTSET",
		"TRIPLE",
		"DOT",  
		"SMALL_DASH",
		"DASH" 
	};


	/**
	 * Constructor that sets reasonable defaults
	 */
	public Border()  {
		// reset leaves set and legit untouched, so the constructor clears them itself after
		// calling it.
		this.reset();
		this.set = false;
		this.legit = false;
	}

	public Border(Border n){
	
		this.type = n.type; 
		this.width = n.width;
		this.shadowed = n.shadowed;
		this.spacing = n.spacing;
		this.legit = n.legit;
		this.set = n.set;
		
		this.color = new ThemeColor (n.color);
	}

	
	public void reset() {
		this.type = NONE;
		this.width = 1;
		this.shadowed = false;
		this.spacing = 0;
		this.color = ThemeColor.createBlack();
	}
	
	
	public void assign(Border rhs, int overwriting) {
		// When the mode refuses the copy, this border keeps every field, its set flag included.
		if ( calcAssignMode(set, rhs.set, overwriting) == false) return;	
		this.type = rhs.type; 
		this.width = rhs.width;
		this.shadowed = rhs.shadowed;
		this.spacing = rhs.spacing;
		this.legit = rhs.legit;
		this.color.copyFrom( rhs.color ) ;
		
		this.set = calcSet (this.set, rhs.set, overwriting);
	}

	public void setLegit (){this.legit = true;}
	public boolean isLegit () {return this.legit;}
	public boolean isSet () {return this.set;}
	public boolean isNotNull(){return (this.legit  && this.type != NONE);}

	/**
	 * @param val The type to set.
	 */
	public void setType(int val) {
		int vali = (int)val;
		// Only codes 0 to 11 pass the assertion; setting a type marks the border set but does not
		// make it legit.
		AssertException._assert(0 <= vali && vali <= 11);
		this.type  = vali;
		this.set = true;
	}
	
	/**
	 * Get the type of the border.
	 * @return the type the border
	 */
	public int getType()  {return this.type;}
	
	public int getWidth () { 
		// Gives the drawn width: 0 for NONE, three times the stored width for DOUBLE and five
		// times for TRIPLE, so a stored width of 2 gives 6 and 10; getRtfWidth returns the stored
		// value unchanged.
		switch (this.type) {
			case NONE: 
				return 0; 
				
			// DOUBLE has triple the border width
			case DOUBLE: 
				return 3*this.width; 
				
			// TRIPLE has 5 times the border width
			case TRIPLE: 
				return 5*this.width; 
			}
			
			return this.width; 
	}
	

	public void setRtfWidth (int w) {this.width = w;this.set = true;}
	public int getRtfWidth ()  {return this.width;}
	
	public boolean isShadowed ()  {return this.shadowed;}
	public void setShadowed (boolean s) {this.shadowed = s; this.set = true;}
	
	public int getSpacing ()  {return this.spacing;}
	public void setSpacing (int s) {this.spacing = s; this.set = true;}
	
	
	public void setColor(ThemeColor c) {this.color = new ThemeColor (c); this.set = true;}
	
	public ThemeColor getColor () {return this.color;}
	
	public boolean equals  (Object n) {
		if (n instanceof Border){
			Border nd = (Border) n;
		
		// Two borders that are both not legit are equal whatever their fields; once the flags
		// match, two NONE borders are equal without comparing width, spacing, shadow or color.
		if (!nd.isLegit() && !this.isLegit()) return true;
		
		if (nd.isLegit() != this.isLegit()) return false;
	
		if (nd.type != this.type) return false;
		if (this.type == NONE) return true;
		
		if (nd.width != this.width) return false;
		if (nd.shadowed != this.shadowed) return false;
		if (nd.spacing != this.spacing) return false;
		
		if(nd.color.equals(this.color) == false) return false;
		
		return true;
		
	}
		return false;
	}

	/**
	 * Mirrors equals: every non-legit border hashes to 0 and every legit NONE border to NONE, also
	 * 0, so borders that equals treats as equal hash alike; type 1, width 2, spacing 0 gives 1^2^0
	 * = 3.
	 */
	public int hashCode () {return !this.legit ? 0 : (this.type == NONE ? NONE : this.type ^ this.width ^ this.spacing);}

	public String  toString () {
	
		// -sh marks a shadow and -ilg a border that is not legit; a type outside 0 to 11 makes the
		// array lookup throw.
		String s = "{" + typeNames[this.type] + ":" + 
						this.width + ":" + this.spacing + 
						(this.shadowed ? "-sh" : "") + 
						(legit ? "" : "-ilg") + "}";
		return s;
	}

}
