package net.evsavo.document;

import net.evsavo.env.TraceException;
import net.evsavo.util.AssertException;

/**
 * This represents a text direction type: horizontal, vertical.
 */
public class TextDirection extends Property
{
	/**
	 * java serialization version.
	 */
	private static final long serialVersionUID = 1;
    
	/// direction flag
	static public final int TEXT_DIR_LEFT_RIGHT_TOP_BOTTOM = 0x0;
	/**
	 * These values 0..5 are the only ones setDirection accepts and the only ones
	 * getWordMLDirection returns.
	 */
	static public final int TEXT_DIR_BOTTOM_TOP_LEFT_RIGHT = 0x1;
	static public final int TEXT_DIR_LEFT_RIGHT_TOP_BOTTOM_VERTICAL = 0x2;
	static public final int TEXT_DIR_TOP_BOTTOM_LEFT_RIGHT_VERTICAL = 0x3;
	static public final int TEXT_DIR_TOP_BOTTOM_RIGHT_LEFT = 0x4;
	static public final int TEXT_DIR_TOP_BOTTOM_RIGHT_LEFT_VERTICAL = 0x5;

	/// Angle of the text, in degrees.
	private int			angle;

	/// True if each character is rotated.
	private boolean		charsRotated;

	/// If this is set then text is bottom up, not top down
	private boolean		bottomUp;

	/// True if we have explicitly set this value (and this not inherited).
	private boolean		isSet;


	// Ctors and methods -----------------------------------------------

	/**
	 * Basic ctor; sets NormalText.
	 */
	public TextDirection()
	{
		// isSet starts false so this value counts as inherited, not explicit.
		angle = 0; // default
		bottomUp = false;
		charsRotated = false;
		isSet = false;
	}


	/**
	 * A simple ctor. Just performs a deep copy of the given object into this.
	 * 
	 * @param dir
	 *            Text direction to copy into this one.
	 */
	public TextDirection(TextDirection dir)
	{
		// Fields start at Java defaults (0/false), the same as the basic ctor. If the mode check
		// in assign rejects the copy, they stay that way.
		assign(dir, Property.MODE_INIT);
	}


	/**
	 * Copies the text direction info from the source TextDirection object into this one according to mode.
	 * 
	 * @param srcDir
	 *            Text Direction to copy into this one.
	 * @param mode
	 *            Different modes: simple assign this source, or set this info to inherit its instances parent.
	 */
	public void assign(TextDirection srcDir, int mode)
	{
		// The three fields are copied together or not at all. The new isSet is derived from both
		// objects' flags.
		if (!calcAssignMode(isSet, srcDir.isSet, mode))
			return;

		angle = srcDir.angle;
		charsRotated = srcDir.charsRotated;
		bottomUp = srcDir.bottomUp;
		isSet = calcSet(isSet, srcDir.isSet, mode);
	}


	/**
	 * Compares the two directions. Note that two NormalText mean the same thing.
	 * 
	 * @return True if the desired obj is the same values as this.
	 * @param obj
	 *            Direction to compare to this.
	 */
	public boolean equals(Object obj)
	{
		// isSet is ignored, so an inherited and an explicit direction with the same values are
		// equal. The exact class must match.
		if (this == obj)
			return true;
		if ((obj == null) || (getClass() != obj.getClass()))
			return false;

		TextDirection tDir = (TextDirection) obj;
		if (angle != tDir.angle)
			return false;
		if (bottomUp != tDir.bottomUp)
			return false;
		if (charsRotated != tDir.charsRotated)
			return false;

		return true;
	}


	/**
	 * Returns a std Object hash code for this object - constent with <code>equals</code>.
	 * 
	 * @return Object hash code.
	 */
	public int hashCode()
	{
		// Angles 0..359 fit below 0x200, so the flag bits do not overlap normal angles. isSet is
		// left out, as in equals.
		return angle ^ (charsRotated ? 0x200 : 0) ^ (bottomUp ? 0x400 : 0);
	}


	/**
	 * This sets the direction, and the rotation for us.
	 * 
	 * @param tdir
	 *            Text direction, from class constants.
	 */
	public void setDirection(int tdir)
	{
		// isSet is raised before the switch, so it stays true even when the default branch is hit.
		isSet = true;
		switch (tdir)
		{
		case TEXT_DIR_LEFT_RIGHT_TOP_BOTTOM: // w:TEXT_DIR_LEFT_TO_RIGHT

			angle = 0;
			charsRotated = false;
			bottomUp = false;
			break;

		case TEXT_DIR_BOTTOM_TOP_LEFT_RIGHT: // w:TEXT_DIR_LEFT_TO_RIGHT_ROTATED

			angle = 270;
			charsRotated = false;
			bottomUp = false;
			break;

		case TEXT_DIR_LEFT_RIGHT_TOP_BOTTOM_VERTICAL: // w:TEXT_DIR_LEFT_TO_RIGHT_VERTICAL

			angle = 0;
			charsRotated = true;
			bottomUp = false;
			break;

		case TEXT_DIR_TOP_BOTTOM_LEFT_RIGHT_VERTICAL: // Top to Bottom Left to Right vertical

			TraceException.trace(); // TODO: TEXT_DIR_TOP_BOTTOM_LEFT_RIGHT_VERTICAL
			angle = 90;
			charsRotated = true;
			bottomUp = true;
			break;

		case TEXT_DIR_TOP_BOTTOM_RIGHT_LEFT: // w:TEXT_DIR_TOP_TO_BOTTOM_RIGHT_TO_LEFT

			angle = 90;
			charsRotated = false;
			bottomUp = false;
			break;

		case TEXT_DIR_TOP_BOTTOM_RIGHT_LEFT_VERTICAL: // w:TEXT_DIR_TOP_TO_BOTTOM_RIGHT_TO_LEFT_VERTICAL

			angle = 90;
			charsRotated = true;
			bottomUp = false;
			break;

		default:
			AssertException._assert(false);
			break;
		}
	}

	/**
	 * Get the WordML version of the text direction property
	 * 
	 * @return the  WordML direction value
	 */
	public int getWordMLDirection()
	{
		int flipTextAngle;
		
		// The word text direction is not specified in degrees but rather
		// left to right, right to left, etc.  Therefore, it's not possible
		// to store all possible text directions in the word model.  Translate
		// the angle by either rounding to the nearest vertical direction
		// (rotate left or rotate right) or use the horizontal direction(rotate nothing).
		if (45 < angle && 315 > angle)
			flipTextAngle = angle <= 180 ? 90 : 270;
		else
			flipTextAngle = 0;
	
		// Use the basic direction, but also indicate rotated when needed
		// or use a different direction to account for 90 degree rotations.
		if (0 == flipTextAngle)
		{
			// Each value set through setDirection maps back to the same constant here, e.g. 270
			// gives BOTTOM_TOP_LEFT_RIGHT.
			if (charsRotated)
				return TEXT_DIR_LEFT_RIGHT_TOP_BOTTOM_VERTICAL;
			else
				return TEXT_DIR_LEFT_RIGHT_TOP_BOTTOM;
		}
		else if (270 == flipTextAngle)
			return TEXT_DIR_BOTTOM_TOP_LEFT_RIGHT;
		else if (bottomUp)
			return TEXT_DIR_TOP_BOTTOM_LEFT_RIGHT_VERTICAL;
		else if (charsRotated)
			return TEXT_DIR_TOP_BOTTOM_RIGHT_LEFT_VERTICAL;
		else
			return TEXT_DIR_TOP_BOTTOM_RIGHT_LEFT;	
	}	
	
	/**
	 * @return the angle
	 * 
	 */
	public int getAngle()
	{
		return angle;
	}


	/**
	 * @param angle
	 *            the angle to set
	 * 
	 * 
	 * 
	 */
	public void setAngle(int angle)
	{
		// An explicit angle marks the value as set, so assign treats it as not inherited.
		this.angle = angle;
		isSet = true;
	}


	/**
	 * Returns true if this is vertical text, that is the angle is greater than 45 and less than 315.
	 * 
	 * @return the vertical
	 * 
	 * 
	 */
	public boolean isVertical()
	{
		// 45 and 315 themselves count as horizontal.
		return ((45 < angle) && (315 > angle));
	}


	/**
	 * @return the charsRotated
	 * 
	 * 
	 * 
	 */
	public boolean isCharsRotated()
	{
		return charsRotated;
	}


	/**
	 * @return bottomUp
	 * 
	 */
	public boolean isBottomUp()
	{
		return bottomUp;
	}


	/**
	 * @return the isSet
	 * 
	 */
	public boolean isSet()
	{
		return isSet;
	}


	/**
	 * @param isSet
	 *            the isSet to set
	 * 
	 * 
	 */
	public void setSet(boolean isSet)
	{
		this.isSet = isSet;
	}

}
