/*
 * Holds a text rotation as an angle, two flags and a set marker, and converts it to and from six
 * numbered presets. applyPreset writes the angle and flags for a preset; getPreset buckets the
 * angle and reads the flags back. equals and hashCode ignore the set marker, so an unset rotation
 * equals a set one with the same values.
 */
package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.env.DebugTrap;
import net.evsavo.util.AssertException;

/** A Text Rotation is used to store how the text should be rotated in a cell.
 @internal
 */
public class TextRotation  implements Serializable
    {
    private static final long serialVersionUID = 1;
    private int angle;
    private boolean charsRotated;
    private boolean bottomUp;
    /**
     * Raised by applyPreset and setAngle, copied by assign, and never cleared here.
     */
    private boolean isSet;

    public TextRotation()
        {
        angle = 0;
        bottomUp = false;
        charsRotated = false;
        isSet = false;
        }

    public TextRotation(TextRotation other)
        {
        assign(other);
        }

    public void assign(TextRotation other)
        {
        angle = other.angle;
        charsRotated = other.charsRotated;
        bottomUp = other.bottomUp;
        isSet = other.isSet;
        }

    public void applyPreset(int iPreset)
        {
        // Raised before the switch, so it is raised even when the default branch is taken.
        isSet = true;
        switch (iPreset)
            {
            case 1:     // bottom up
                angle = 270;
                charsRotated = false;
                bottomUp = false;
                break;

            case 4:     // top down
                angle = 90;
                charsRotated = false;
                bottomUp = false;
                break;

            // Stored as 90 degrees with bottomUp true; getPreset tests bottomUp before
            // charsRotated, which is how 3 comes back rather than 5.
            case 3:     // bottom up, characters rotated
                DebugTrap.check();
                angle = 90;
                charsRotated = true;
                bottomUp = true;
                break;

            case 5:     // top down, characters rotated
                angle = 90;
                charsRotated = true;
                bottomUp = false;
                break;

            case 2:     // horizontal, characters rotated
                angle = 0;
                charsRotated = true;
                bottomUp = false;
                break;

            case 0:     // horizontal
                angle = 0;
                charsRotated = false;
                bottomUp = false;
                break;

            default:
                AssertException._assert(false);
            }
        }

    public int getPreset()
        {
        int iAngle;
        // Angles up to 45 or from 315 count as horizontal, above 45 through 180 as 90, and the
        // rest as 270. For example, 300 falls into the 270 bucket and gives preset 1 whatever the
        // flags.
        if ((angle <= 45) || (315 <= angle))
            iAngle = 0;
        else if (angle <= 180)
            iAngle = 90;
        else
            iAngle = 270;

        if (iAngle == 0)
            {
            if (charsRotated)
                return(2);
            else
                return(0);
            }

        if (iAngle == 270)
            return(1);

        if (bottomUp)
            return(3);

        if (charsRotated)
            return(5);

        else
            return(4);
        }

    public int getAngle()
        {
        return angle;
        }

    public void setAngle(int a)
        {
        angle = a;
        isSet = true;
        }

    public boolean isVertical()
        {
        // Uses the same bounds as getPreset, so it is true exactly when getPreset returns neither
        // 0 nor 2.
        return (45 < angle && angle < 315);
        }

    public boolean isSet()
        {
        return isSet;
        }

    public boolean equals(Object o)
        {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TextRotation rotation = (TextRotation) o;

        if (angle != rotation.angle) return false;
        if (bottomUp != rotation.bottomUp) return false;
        if (charsRotated != rotation.charsRotated) return false;

        return true;
        }

    public int hashCode()
        {
        // The flags are XORed in as bits 0x200 and 0x400, and isSet is left out, matching equals.
        return angle ^ (charsRotated ? 0x200 : 0) ^ (bottomUp ? 0x400 : 0);
        }
    }
