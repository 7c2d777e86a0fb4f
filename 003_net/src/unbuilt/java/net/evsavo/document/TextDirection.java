package net.evsavo.document;

import net.evsavo.env.DebugTrace;
import net.evsavo.util.AssertException;

/**
 * Stores a direction as an angle, a chars-rotated flag and a bottom-up flag. setDirection expands
 * a TEXT_DIR_* value into these three fields, and getWordMLDirection maps them back. All six
 * values round-trip unchanged.
 */
public class TextDirection extends Property{
    ///<summary>
    ///Writing from left to right starting from left side of page.
    ///</summary>
    public static final int TEXT_DIR_LEFT_RIGHT_TOP_BOTTOM = 0;

    ///<summary>
    ///Writing from bottom to top starting with left side of page.
    ///</summary>
    public static final int TEXT_DIR_BOTTOM_TOP_LEFT_RIGHT = 1;

    ///<summary>
    ///Writing from left to right, but characters are vertical.
    ///</summary>
    public static final int TEXT_DIR_LEFT_RIGHT_TOP_BOTTOM_VERTICAL = 2;

    ///<summary>
    ///Writing takes place vertically from top to bottom from the left side of the page.
    ///</summary>
    public static final int TEXT_DIR_TOP_BOTTOM_LEFT_RIGHT_VERTICAL = 3;

    ///<summary>
    ///Writing takes place from top to bottom, starting from the right side of the page.
    ///</summary>
    public static final int TEXT_DIR_TOP_BOTTOM_RIGHT_LEFT = 4;

    ///<summary>
    ///Writing takes place vertically, top to bottom from right side of page, with characters vertical.
    ///</summary>
    public static final int TEXT_DIR_TOP_BOTTOM_RIGHT_LEFT_VERTICAL = 5;

    /**
    Rotation angle in degrees; 0 is the normal, non-rotated direction.
     */
    private int angle;

    /**
    True if the characters are rotated.
     */
    private boolean charsRotated;

    /**
    For normal direction, this is false so characters still read left/right. Otherwise read bottom to top.
     */
    private boolean bottomUp;

    /**
    True if we applied a new value. False if we are just taking the default.
     */
    private boolean isSet;

    public TextDirection(){
        this.angle = 0;
        this.bottomUp = false;
        this.charsRotated = false;
        isSet = false;
    }

    public TextDirection(final TextDirection copy){
        // The copy is made through assign, so which values it takes depends on the mode and on
        // copy's isSet.
        assign(copy, 143);
    }

    public void assign(final TextDirection prop,final int assignMode){
        // When calcAssignMode refuses this combination of set flags and mode, nothing changes,
        // including isSet.
        if (!calcAssignMode(this.isSet, prop.isSet, assignMode))
            return;
        boolean changed = false;
        // changed is only passed to calcSet. In modes where useEqual holds, it is true only when
        // all three fields already match prop.
        if (!useEqual(assignMode))
            changed = true;
        else
            if ((this.angle == prop.angle) && (this.charsRotated == prop.charsRotated) && (this.bottomUp == prop.bottomUp))
                changed = true;
        boolean assigned = false;
        // Mode bit 0x400 keeps the three values from being copied, but isSet is still recalculated
        // below.
        if ((assignMode & 0x400) == 0){
            this.angle = prop.angle;
            this.charsRotated = prop.charsRotated;
            this.bottomUp = prop.bottomUp;
            assigned = true;
        }
        this.isSet = calcSet(changed, this.isSet, prop.isSet, assigned, assignMode);
    }

    /**
     * Reset the property so it no longer exists.
     */
    @Override
    public void reset() {
        this.angle = 0;
        this.bottomUp = false;
        this.charsRotated = false;
        this.isSet = false;
    }

    /**
     Set this to one of our pre-defined options.
     @param direction One of the TEXT_DIR_* values.
     */
    public void setDirection(final int direction){
        // isSet is raised before the switch, so an unrecognised direction still marks the property
        // set, apart from the assert, and leaves the three fields as they were.
        isSet = true;
        switch (direction){
            case TextDirection.TEXT_DIR_LEFT_RIGHT_TOP_BOTTOM:
                this.angle = 0;
                this.charsRotated = false;
                this.bottomUp = false;
                break;
            case TextDirection.TEXT_DIR_BOTTOM_TOP_LEFT_RIGHT:
                this.angle = 270;
                this.charsRotated = false;
                this.bottomUp = false;
                break;
            case TextDirection.TEXT_DIR_LEFT_RIGHT_TOP_BOTTOM_VERTICAL:
                this.angle = 0;
                this.charsRotated = true;
                this.bottomUp = false;
                break;
            // This is the only case that sets bottomUp. getWordMLDirection relies on it to tell
            // this value apart from the other two directions at angle 90.
            case TextDirection.TEXT_DIR_TOP_BOTTOM_LEFT_RIGHT_VERTICAL:
                DebugTrace.trace();
                this.angle = 90;
                this.charsRotated = true;
                this.bottomUp = true;
                break;
            case TextDirection.TEXT_DIR_TOP_BOTTOM_RIGHT_LEFT:
                this.angle = 90;
                this.charsRotated = false;
                this.bottomUp = false;
                break;
            case TextDirection.TEXT_DIR_TOP_BOTTOM_RIGHT_LEFT_VERTICAL:
                this.angle = 90;
                this.charsRotated = true;
                this.bottomUp = false;
                break;
            default:
                AssertException._assert(false);
                break;
        }
    }

    /**
     * Snaps the angle to 0, 90 or 270 and returns one of the six TEXT_DIR values. For example, 46
     * to 180 gives 90, 181 to 314 gives 270, and anything up to 45 or from 315 gives 0. The angle
     * is not normalised, so -90 or 450 also give 0.
     */
    public int getWordMLDirection(){
        int rotation = 0;
        if ((this.angle > 45) && (315 > this.angle)){
            if (this.angle <= 180)
                rotation = 90;
            else
                rotation = 270;
        }
        if (rotation == 0)
            if (this.charsRotated)
                return TEXT_DIR_LEFT_RIGHT_TOP_BOTTOM_VERTICAL;
            else
                return TEXT_DIR_LEFT_RIGHT_TOP_BOTTOM;
        else
            if (rotation == 270)
                return TEXT_DIR_BOTTOM_TOP_LEFT_RIGHT;
            else
                if (this.bottomUp)
                    return TEXT_DIR_TOP_BOTTOM_LEFT_RIGHT_VERTICAL;
                else
                    if (this.charsRotated)
                        return TEXT_DIR_TOP_BOTTOM_RIGHT_LEFT_VERTICAL;
                    else
                        return TEXT_DIR_TOP_BOTTOM_RIGHT_LEFT;
    }

    /**
    Gets the angle the directions is rotated.
     */
    public int getAngle(){
        return this.angle;
    }

    /**
    Sets the angle the directions is rotated.
     */
    public void setAngle(final int value){
        this.angle = value;
        isSet = true;
    }

    /**
    Returns true if text direction is more vertical than horizontal.
     */
    public boolean isVertical(){
        // Uses the same bounds as getWordMLDirection, so this is true exactly when that method
        // returns a direction with a rotation. For example, 45 is false and 46 is true.
        return (45 < this.angle) && (this.angle < 315);
    }

    /**
    If true, then characters are rotated.
     */
    public boolean isCharsRotated(){
        return this.charsRotated;
    }

    /**
    If true, characters read bottom to top; if false, characters read top to bottom.
     */
    public boolean isBottomUp(){
        return this.bottomUp;
    }

    @Override
    public boolean isSet(){
        return isSet;
    }

    /**
     * Format 7 uses hyphenated values and every other format uses camel-case ones. In format 7,
     * TEXT_DIR_TOP_BOTTOM_LEFT_RIGHT_VERTICAL and TEXT_DIR_TOP_BOTTOM_RIGHT_LEFT both write
     * "tb-rl".
     */
    public String getDocxValue(final int format){
        String value;
        if (format == 7){
            switch (getWordMLDirection()){
                case TextDirection.TEXT_DIR_LEFT_RIGHT_TOP_BOTTOM:
                    value = "lr-tb";
                    break;
                case TextDirection.TEXT_DIR_LEFT_RIGHT_TOP_BOTTOM_VERTICAL:
                    value = "lr-tb-v";
                    break;
                case TextDirection.TEXT_DIR_BOTTOM_TOP_LEFT_RIGHT:
                    value = "bt-lr";
                    break;
                case TextDirection.TEXT_DIR_TOP_BOTTOM_LEFT_RIGHT_VERTICAL:
                case TextDirection.TEXT_DIR_TOP_BOTTOM_RIGHT_LEFT:
                    value = "tb-rl";
                    break;
                case TextDirection.TEXT_DIR_TOP_BOTTOM_RIGHT_LEFT_VERTICAL:
                    value = "tb-rl-v";
                    break;
                // getWordMLDirection returns only the six TEXT_DIR values, so this branch is not
                // reached.
                default:
                    AssertException._assert(false);
                    value = "lr-tb";
                    break;
            }
        }else
            switch (getWordMLDirection()){
                case TextDirection.TEXT_DIR_LEFT_RIGHT_TOP_BOTTOM:
                    value = "lrTb";
                    break;
                case TextDirection.TEXT_DIR_LEFT_RIGHT_TOP_BOTTOM_VERTICAL:
                    value = "lrTbV";
                    break;
                case TextDirection.TEXT_DIR_BOTTOM_TOP_LEFT_RIGHT:
                    value = "btLr";
                    break;
                case TextDirection.TEXT_DIR_TOP_BOTTOM_LEFT_RIGHT_VERTICAL:
                    value = "tbLrV";
                    break;
                case TextDirection.TEXT_DIR_TOP_BOTTOM_RIGHT_LEFT:
                    value = "tbRl";
                    break;
                case TextDirection.TEXT_DIR_TOP_BOTTOM_RIGHT_LEFT_VERTICAL:
                    value = "tbRlV";
                    break;
                default:
                    AssertException._assert(false);
                    value = "lrTb";
                    break;
            }
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if ((obj == null) || (getClass() != obj.getClass()))
            return false;
        final TextDirection other = (TextDirection) obj;
        if (angle != other.angle)
            return false;
        if (bottomUp != other.bottomUp)
            return false;
        if (charsRotated != other.charsRotated)
            return false;
        // isSet takes part in equality, so a default instance differs from one set explicitly to
        // TEXT_DIR_LEFT_RIGHT_TOP_BOTTOM.
        if (isSet != other.isSet)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals. For example, angle 90 with charsRotated gives 90 +
        // 0x200 = 602.
        return this.angle + (this.charsRotated ? 0x0200 : 0) + (this.bottomUp ? 0x0400 : 0) + (this.isSet ? 0x0800 : 0);
    }
}
