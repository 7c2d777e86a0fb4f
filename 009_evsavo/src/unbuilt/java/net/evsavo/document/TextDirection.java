package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.document.model.TextDirectionData;
import net.evsavo.env.Diagnostics;
import net.evsavo.util.AssertException;

/**
 * A text direction indicates the direction that text advances on the page.
 * Note that some values indicate that the text should be rotated,
 * and some values indicate that the line order should be reversed (for instance,
 * to print the last line first)
 */
public class TextDirection implements Serializable {

	/** lrTb: left to right, top to bottom */
	public final static int LR_TB = 0;
	/** btLr: bottom to top, rotated 270 degrees */
	public final static int BT_LR = 1;

	/** lrTbV: like LR_TB, with vertical characters */
	public final static int LR_TB_V = 2;

	/** tbLrV: rotated 90 degrees, vertical and reversed */
	public final static int TB_LR_V = 3;

	/** tbRl: top to bottom (rotated 90 degrees) */
	public final static int TB_RL = 4;
	/** tbRlV: like TB_RL, with vertical characters */
	public final static int TB_RL_V = 5;


	public static final TextDirection DEFAULT = new TextDirection();


	/**
	 * Rotation of the text, 0 to 359 degrees
	 */
	private int rotation;
	
	/**
	 * True if lines should be processed in reverse order.
	 */
	private boolean reversed;

	/**
	 * True if characters should be drawn rotated.
	 */
	private boolean vertical;

	/**
	 * Creates a default text direction (left to right, top to bottom)
	 */
	public TextDirection() {
		this.rotation = 0;
		this.reversed = false;
		this.vertical = false;
	}

	/**
	 * d must not be null.
	 */
	public TextDirection(TextDirection d) {
		this.rotation = d.rotation;
		this.reversed = d.reversed;
		this.vertical = d.vertical;
	}


	/**
	 * Creates a TextDirection having exactly the given attributes.
	 * 
	 * @param rotation rotation setting
	 * @param vertical vertical setting
	 * @param reversed reversed setting
	 */
	public TextDirection(final int rotation, final boolean vertical, final boolean reversed) {
		this.rotation = rotation;
		this.vertical = vertical;
		this.reversed = reversed;
	}

	/**
	 * Constructs a text direction having the settings indicated by a direction code
	 * @param setting direction code (LR_TB, BT_LR, etc.)
	 */
	public TextDirection(final int setting) {
		// For an unknown code, if the assertion returns, the fields keep their Java defaults of 0,
		// false and false, which getDirectionCode reports as LR_TB.
		switch (setting) {
			case LR_TB:
				// horizontal, across the top, left to right
				this.rotation = 0;
				this.vertical = false;
				this.reversed = false;
				break;

			case BT_LR:
				this.rotation = 270;
				this.vertical = false;
				this.reversed = false;
				break;

			case LR_TB_V:
				this.rotation = 0;
				this.vertical = true;
				this.reversed = false;
				break;

			case TB_LR_V:
				// TB_LR_V is the only code that sets reversed.
				Diagnostics.trap();
				this.rotation = 90;
				this.vertical = true;
				this.reversed = true;
				break;

			case TB_RL:
				this.rotation = 90;
				this.vertical = false;
				this.reversed = false;
				break;

			case TB_RL_V:
				this.rotation = 90;
				this.vertical = true;
				this.reversed = false;
				break;

			default:
				AssertException._assert(false);
				break;
		}

	}

	/**
	 * Returns the direction code (LR_TB, BT_LR, etc.) that corresponds with
	 * this rotation, reversal, and vertical settings
	 * @return direction code: LR_TB, BT_LR, etc.
	 */
	public int getDirectionCode() {
		int direction;
		// Rotations 46 to 180 map to 90 and 181 to 314 map to 270. Anything else, including
		// negative values or 360 and above, maps to 0. For example, 135 gives TB_RL and 200 gives
		// BT_LR. Every constructor code maps back to itself.
		if (rotation > 45 && 315 > rotation)
			direction = rotation <= 180 ? 90 : 270;
		else
			direction = 0;
		if (direction == 0) {
			if (vertical)
				return LR_TB_V;
			else
				return LR_TB;
		} else if (direction == 270) {
			// vertical and reversed are ignored at 270. At 0, reversed is also ignored.
			return BT_LR;
		} else {
			// 90 degree rotation
			if (reversed)
				return TB_LR_V;
			if (vertical)
				return TB_RL_V;
			else
				return TB_RL;
		}
	}

	/**
	 * Returns rotation of text, 0 to 359 degrees
	 * @return rotation of text, 0 to 359 degrees
	 */
	public int getRotation() {
		return rotation;
	}

	/**
	 * Returns true if text direction is between 45 and 315 degrees (exclusive)
	 * @return true if text direction is between 45 and 315 degrees
	 */
	public boolean isSideways() {
		// Same bounds as the 90 and 270 buckets in getDirectionCode.
		return 45 < rotation && rotation < 315;
	}

	/**
	 * Returns true if characters will be vertical. Vertical characters
	 * are used to display CJK vertically
	 * @return vertical
	 */
	public boolean getVertical() {
		return vertical;
	}

	/**
	 * Returns true if lines should be processed (possibly wrapped), then
	 * drawn, in reverse order.
	 * @return reversed
	 */
	public boolean getReversed() {
		return reversed;
	}

	/**
	 * Returns a string constant indicating this text direction
	 * @return text direction name
	 */
	public String toXmlName(int version) {
		// Version 7 uses hyphenated names. TB_LR_V has no name of its own there and is written as
		// "tb-rl", so the reversal is not kept. Every other version uses the camel-case names.
		if (version == 7) {
			switch (getDirectionCode()) {
				case LR_TB:
					return "lr-tb";
				case BT_LR:
					return "bt-lr";
				case LR_TB_V:
					return "lr-tb-v";
				case TB_RL:
				case TB_LR_V:
					return "tb-rl";
				case TB_RL_V:
					return "tb-rl-v";
				default:
					AssertException._assert(false);
					return "lr-tb";
			}
		}
		else {
			switch (getDirectionCode()) {
				case LR_TB:
					return "lrTb";
				case BT_LR:
					return "btLr";
				case LR_TB_V:
					return "lrTbV";
				case TB_LR_V:
					return "tbLrV";
				case TB_RL:
					return "tbRl";
				case TB_RL_V:
					return "tbRlV";
                default:
					AssertException._assert(false);
			}
		}
		// Reached only when the default branch of the second switch returns from the assertion.
		return "lrTb";

	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final TextDirection that = (TextDirection) o;

		if (rotation != that.rotation) return false;
		if (reversed != that.reversed) return false;
		if (vertical != that.vertical) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Rotations 0 to 359 stay below 0x200, so the two flag bits never overlap the rotation.
		// For example, 90 with vertical set gives 602.
		return rotation + (vertical ? 0x200 : 0) + (reversed ? 0x400 : 0);
	}

	/**
	 * Absent source fields keep the Java defaults of 0 and false, the same as DEFAULT.
	 */
	public TextDirection(TextDirectionData source) {
        if (source.rotation != null) {
            this.rotation = source.rotation;
        }
        if (source.vertical != null) {
            this.vertical = source.vertical;
        }
        if (source.reversed != null) {
            this.reversed = source.reversed;
        }
    }
}
