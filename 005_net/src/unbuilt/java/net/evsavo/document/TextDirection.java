package net.evsavo.document;

import net.evsavo.env.Checks;
import net.evsavo.util.AssertException;

/**
 * The text direction of a paragraph. This can be any of 6 directions:
 * <li>0: lrTb (angle=0, charsRotated=false & bottomUp=false)
 * <li>1: btLr (angle=270, charsRotated=false & bottomUp=false)
 * <li>2: lrTbV (angle=0, charsRotated=true & bottomUp=false)
 * <li>3: tbLrV (angle=90, charsRotated=true & bottomUp=true)
 * <li>4: tbRl (angle=90, charsRotated=false & bottomUp=false)
 * <li>5: tbRlV (angle=90, charsRotated=true & bottomUp=false)
 */
public class TextDirection extends Property {
    public static final int TEXT_DIR_LEFT_RIGHT_TOP_BOTTOM = 0;
    public static final int TEXT_DIR_BOTTOM_TOP_LEFT_RIGHT = 1;
    public static final int TEXT_DIR_LEFT_RIGHT_TOP_BOTTOM_VERTICAL = 2;
    public static final int TEXT_DIR_TOP_BOTTOM_LEFT_RIGHT_VERTICAL = 3;
    public static final int TEXT_DIR_TOP_BOTTOM_RIGHT_LEFT = 4;
    public static final int TEXT_DIR_TOP_BOTTOM_RIGHT_LEFT_VERTICAL = 5;

    /**
     * The direction of text in degrees: 0=horizontal; between 45 and 315 it is vertical.
     **/
    private int angle;
    /**
     * If the characters are rotated.
     */
    private boolean charsRotated;
    /**
     * If the text block is bottom up.
     */
    private boolean bottomUp;

    private boolean isSet;


    /**
     * Constructor.
     */
    public TextDirection() {
        angle = 0;
        bottomUp = false;
        charsRotated = false;
        isSet = false;
    }

    /**
     * Constructor.
     *
     * @param orig The property we are copying.
     */
    public TextDirection(TextDirection orig) {
        // Fields start at their defaults, so if assign returns early the copy stays in the initial
        // state.
        assign(orig, 143);
    }

    /**
     * Merge two Props into this one.
     *
     * @param props The property we copying.
     * @param flags Flags to use to determine what to transfer (ATTR_ ORed together).
     */
    public void assign(TextDirection props, int flags) {
        boolean equal;
        boolean assigned;

        // An early return leaves both the values and isSet untouched.
        if (!calcAssignMode(isSet, props.isSet, flags))
            return;

        // compare before
        if (!useEqual(flags))
            equal = true; // not using EQUAL/NOT EQUAL so use if set
        else
            equal = (angle == props.angle &&
                    charsRotated == props.charsRotated &&
                    bottomUp == props.bottomUp);

        // use it if not DIFF only
        assigned = false;
        // With the 0x400 flag bit set, the values stay as they are, but isSet is still recomputed
        // from the comparison.
        if ((flags & 0x400) == 0) {
            angle = props.angle;
            charsRotated = props.charsRotated;
            bottomUp = props.bottomUp;

            assigned = true;
        }

        isSet = calcSet(equal, isSet, props.isSet, assigned, flags);
    }

    /**
     * Force it to be reset to a clean unused state (ie, initial state).
     */
    @Override
    public void reset() {
        angle = 0;
        bottomUp = false;
        charsRotated = false;
        isSet = false;
    }


    /**
     * Set the text direction, one of the 6 directions listed in the class description.
     *
     * @param dir The text direction enumerated values.
     */
    public void setDirection(int dir) {
        isSet = true;
        // isSet is set before the switch, so an unknown dir still marks the property set while
        // leaving the angle and flags unchanged.
        switch (dir) {
            case TEXT_DIR_LEFT_RIGHT_TOP_BOTTOM:
                angle = 0;
                charsRotated = false;
                bottomUp = false;
                break;

            case TEXT_DIR_BOTTOM_TOP_LEFT_RIGHT:
                angle = 270;
                charsRotated = false;
                bottomUp = false;
                break;

            case TEXT_DIR_LEFT_RIGHT_TOP_BOTTOM_VERTICAL:
                angle = 0;
                charsRotated = true;
                bottomUp = false;
                break;

            case TEXT_DIR_TOP_BOTTOM_LEFT_RIGHT_VERTICAL:
                Checks.check();
                angle = 90;
                charsRotated = true;
                bottomUp = true;
                break;

            case TEXT_DIR_TOP_BOTTOM_RIGHT_LEFT:
                angle = 90;
                charsRotated = false;
                bottomUp = false;
                break;

            case TEXT_DIR_TOP_BOTTOM_RIGHT_LEFT_VERTICAL:
                angle = 90;
                charsRotated = true;
                bottomUp = false;
                break;

            default:
                AssertException._assert(false);
        }
    }

    /**
     * @return The direction as one of the TEXT_DIR_ constants.
     */
    public int getWordMLDirection() {
        // The angle is bucketed: 46 to 180 becomes 90, 181 to 314 becomes 270, and anything else,
        // including negatives and 360, becomes 0. Example: 200 gives btLr whatever the flags are.
        int dir;

        // there are 6 ways word does this (listed in the class description), they
        // correspond to the angle to rotate the text block so it is readable
        if (angle > 45 && 315 > angle)
            dir = (angle <= 180) ? 90 : 270;
        else  // TEXT_DIR_LEFT_RIGHT_TOP_BOTTOM:
            dir = 0;

        if (dir == 0)
            if (charsRotated)
                return (TEXT_DIR_LEFT_RIGHT_TOP_BOTTOM_VERTICAL);
            else
                return (TEXT_DIR_LEFT_RIGHT_TOP_BOTTOM);
        else if (dir == 270) // 360-90
            return (TEXT_DIR_BOTTOM_TOP_LEFT_RIGHT);

        // In the 90 group, bottomUp is tested before charsRotated, so bottomUp alone still yields
        // tbLrV.
        if (bottomUp)
            return (TEXT_DIR_TOP_BOTTOM_LEFT_RIGHT_VERTICAL);

        if (charsRotated)
            return (TEXT_DIR_TOP_BOTTOM_RIGHT_LEFT_VERTICAL);
        else
            return (TEXT_DIR_TOP_BOTTOM_RIGHT_LEFT);
    }

    /**
     * @return The text direction, in degrees.
     */
    public int getAngle() {
        return (angle);
    }

    /**
     * Set the degrees the paragraph is rotated.
     *
     * @param angle The degrees.
     */
    public void setAngle(int angle) {
        // No normalization is done; any value is kept and later bucketed by getWordMLDirection and
        // isVertical.
        this.angle = angle;
        this.isSet = true;
    }


    /**
     * @return True if the angle is between 45 and 315 degrees.
     */
    public boolean isVertical() {
        // Uses the same exclusive bounds as getWordMLDirection: 45 and 315 themselves are
        // horizontal.
        return (45 < angle && angle < 315);
    }

    /**
     * @return True if the characters are rotated.
     */
    public boolean isCharsRotated() {
        return (charsRotated);
    }

    /**
     * @return True if the text block is bottom up.
     */
    public boolean isBottomUp() {
        return (bottomUp);
    }

    /**
     * @return True if the properties have been manually set (that is, the getXXX returns a set value)
     * or false if they need to be gotten from a different place in the hierarchy.
     */
    @Override
    public boolean isSet() {
        return (isSet);
    }


    /**
     * @param template The template type we are saving as (if different representations, use the correct one).
     * @return The text representation.
     */
    public String getDocxValue(int template) {
        // Under template 7, tbLrV and tbRl are both written as "tb-rl", so bottomUp does not
        // survive that representation.
        if (template == 7) {
            switch (getWordMLDirection()) {
                case TEXT_DIR_LEFT_RIGHT_TOP_BOTTOM:
                    return ("lr-tb");
                case TEXT_DIR_BOTTOM_TOP_LEFT_RIGHT:
                    return ("bt-lr");
                case TEXT_DIR_LEFT_RIGHT_TOP_BOTTOM_VERTICAL:
                    return ("lr-tb-v");
                case TEXT_DIR_TOP_BOTTOM_LEFT_RIGHT_VERTICAL:
                case TEXT_DIR_TOP_BOTTOM_RIGHT_LEFT:
                    return ("tb-rl");
                case TEXT_DIR_TOP_BOTTOM_RIGHT_LEFT_VERTICAL:
                    return ("tb-rl-v");
                default:
                    // Unreachable in practice, because getWordMLDirection returns only 0 to 5; the
                    // return is a fallback after the assert.
                    AssertException._assert(false);
                    return ("lr-tb");
            }
        } else {
            switch (getWordMLDirection()) {
                case TEXT_DIR_LEFT_RIGHT_TOP_BOTTOM:
                    return ("lrTb");
                case TEXT_DIR_BOTTOM_TOP_LEFT_RIGHT:
                    return ("btLr");
                case TEXT_DIR_LEFT_RIGHT_TOP_BOTTOM_VERTICAL:
                    return ("lrTbV");
                case TEXT_DIR_TOP_BOTTOM_LEFT_RIGHT_VERTICAL:
                    return ("tbLrV");
                case TEXT_DIR_TOP_BOTTOM_RIGHT_LEFT:
                    return ("tbRl");
                case TEXT_DIR_TOP_BOTTOM_RIGHT_LEFT_VERTICAL:
                    return ("tbRlV");
                default:
                    AssertException._assert(false);
                    return ("lrTb");
            }
        }
    }


    /**
     * Determine if two TextDirections store the same data.
     *
     * @param o The other textDirection.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TextDirection that = (TextDirection) o;

        if (angle != that.angle) return false;
        if (bottomUp != that.bottomUp) return false;
        if (charsRotated != that.charsRotated) return false;
        // isSet takes part in equality, matching the 2048 term in hashCode.
        if (isSet != that.isSet) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Angles below 512 do not overlap the flag bits. Example: angle 90 with charsRotated gives
        // 602.
        return angle + (charsRotated ? 512 : 0) + (bottomUp ? 1024 : 0) + (isSet ? 2048 : 0);
    }


}
