package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.util.AssertException;

/**
 * A class that defines the properties of a border around an object. A border could be a rectangle (or analogue
 * like a circle), or a line, or even no border at all.
 * 
 *
 */
public class Border implements Serializable {
	private static final long serialVersionUID = 1L;

    private int type;

	/** The width of the border. */
	private int width;

	/** True if the border is shadowed. */
	private boolean shadowed;

	/** The space from the content inside this border to the border itself. */
	private int spacing;

	/** The color of the border. */
	private RgbColor color;

	boolean legit;

	/**
	 * A border constructor. Creates a border that is not legit.
	 */
	public Border() {
		// reset(false) leaves legit alone, so it is cleared explicitly after.
		reset(false);
		legit = false;
	};

	/**
	 * A border constructor. Creates a border that is a duplicate of the given border.
	 * @param border the border to create the new border from.
	 */
	public Border(Border border) {
		type = border.type;
		width = border.width;
		shadowed = border.shadowed;
		spacing = border.spacing;
		legit = border.legit;
		// The color is copied into a new object, so the two borders do not share it. setColor, by
		// contrast, stores the given reference.
		color = new RgbColor(border.color);
	}

	/**
	 * Resets the border to the default values.
	 * @param parm1 true to also clear the legit state.
	 */
	public void reset(boolean parm1) {
		type = 0;
		width = 1;
		shadowed = false;
		spacing = 0;
		// Each reset gets a new black color object rather than changing the existing one.
		color = RgbColor.createBlack();
		if (parm1)
			legit = false;
	};

	/** 
     * Assign a Border - does not allow null 
     * @param border the border to assign.
     */
    public void assign(Border border)
    {
		type = border.type;
		width = border.width;
		shadowed = border.shadowed;
		spacing = border.spacing;
		legit = border.legit;
		// The color is copied into the existing color object. Anyone holding the result of
		// getColor sees the change. A null border throws.
		color.copyFrom(border.color);
    }

	/** Sets the type of border.
     * @param type the type of the border.
     */
    public void setType(int type) {
		// The type must be 0 to 11, the indexes of TYPE_NAMES. toString looks up the name by type.
		AssertException._assert(0 <= type && type <= 11);  // just in case someone sends a new type in
		this.type = type;
	}

    /** Returns the type of border.
     * @return the type of border.
     */
    public int getType() {
		return type;
	}

    /** Returns the effective width of border. If the type is none, the width is zero.
     */
    public int getEffectiveWidth() {
		// Type 0 gives a width of 0. Double gives 3x and triple gives 5x, so width 10 gives 30 or
		// 50. Every other type gives the plain width.
		switch (type) {
		case 0:
			return 0;
		case 4:  // double
				return 3 * width;
	   	case 8:  // triple
   			return 5 * width;
		}
		
		return width;
	}

    /** Sets the width of border.
     * @param width the width of the border.
     */
	public void setWidth(int width) {
		this.width = width;
	}

	public int getWidth() {
		return width;
	}

	/** Returns true if the border is shadowed, false if not.
	 * @see #setShadowed(boolean)
	 * @return true if the border is shadowed, false if not.
	 */
	public boolean isShadowed() {
		return shadowed;
	}

	/** Sets the shadowed flag of the border.
	 * @param shadow the new value of the flag.
	 * @see #isShadowed()
	 */
	public void setShadowed(boolean shadow) {
		shadowed = shadow;
	}

    /**
     * Returns the spacing outside the line.
     * @return the spacing outside the line.
     */
    public int getSpacing() {
		return spacing;
	}

    /**
     * Sets the spacing outside the line.
     * @param newSpacing the spacing outside the line.
     */
	public void setSpacing(int newSpacing) {
		spacing = newSpacing;
	}

	/** Sets the color of the line.
	 * @param col the new color of the line.
	 */
	public void setColor(RgbColor col) {
		color = col;
	}

	public RgbColor getColor() {
		return color;
	}

    /**
     * Sets the border in the legit state.
     */
	public void setLegit() {
		legit = true;
	}

	public boolean isLegit() {
		return legit;
	}

	//------------------------------------------
	/** 
	 * Determines if this Border is logically equal to the object passed in. 
     * @param obj the object to compare to.
     */
	 @Override
	 public boolean equals(Object obj) {
        if(!(obj instanceof Border))
			return false;
		Border bdr = (Border) obj;
		// Two borders that are not legit are always equal, whatever their other fields. For type
		// 0, only legit and type are compared.
		if (!bdr.isLegit() && !isLegit())
			return true;
		if (bdr.isLegit() != isLegit())
			return false;
		if (bdr.type != type)
			return false;
		if (type == 0)
			return true;
		if (bdr.width != width)
			return false;
		if (bdr.shadowed != shadowed)
			return false;
		if (bdr.spacing != spacing)
			return false;
		if (!bdr.color.equals(color))
			return false;
		return true;
	}
	
    /** Calculate a hashcode for this object (Used by HashMap). 
     * @return a hashcode for this object.
     */
	@Override
	public int hashCode() {
		return !legit ? 0 : (type == 0 ? 0 : type ^ width ^ spacing);
	}	

	/**
	 * The index is the type code. Index 3 has an empty name.
	 */
	private static final String[] TYPE_NAMES = {"NONE", "SINGLE", "THICK", "", "DOUBLE", "THIN", "INSET", "OUTSET", "TRIPLE", "DOT", "SMALL_DASH", "DASH"}; 

	public String toString() {
		return "{" + TYPE_NAMES[type] + ":" + width + ":" + spacing + (shadowed ? "-sh" : "") + (legit ? "" : "-ilg") + "}";
	}
}
