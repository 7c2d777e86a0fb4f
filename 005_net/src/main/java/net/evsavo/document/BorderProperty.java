package net.evsavo.document;

/**
* set of borders;
* top, left, bottom, right, between, horizontal and vertical.
*/
public class BorderProperty extends Property {

    private Border top;
    private Border left;
    private Border bottom;
    private Border right;
    private Border horizontal;
    private Border vertical;
    private Border between;

/**
* Create BorderProperty object where "between", and horizontal and vertical are optional.
*/
public BorderProperty(boolean with_horizontal, boolean with_between)
{
    top = new Border();
    left = new Border();
    bottom = new Border();
    right = new Border();

    if (with_horizontal)
    {
        horizontal = new Border();
        vertical = new Border();
    }

    if (with_between)
        between = new Border();
}

/**
* Copy constructor.
*/
public BorderProperty(BorderProperty dest)
{
    // "dest" is the source here; each side gets its own Border, and an optional side is copied
    // only when the source has it.
    top = new Border(dest.top);
    left = new Border(dest.left);
    bottom = new Border(dest.bottom);
    right = new Border(dest.right);

    if (dest.horizontal != null)
        horizontal = new Border(dest.horizontal);
    if (dest.vertical != null)
        vertical = new Border(dest.vertical);
    if (dest.between != null)
        between = new Border(dest.between);
}

/**
* Copy "src" to the current border based on the merge requirements of "mode".
*/
public void assign(BorderProperty src, int mode)
{
    // If any side of src is set, bit 0x800 is added for every side, including the sides of src
    // that are not set.
    if (src.isSet())
        mode = mode | 0x800;

    top.assign(src.top, mode);
    left.assign(src.left, mode);
    bottom.assign(src.bottom, mode);
    right.assign(src.right, mode);

    // Only sides this object has are merged. src must then have the same optional side, because
    // Border.assign reads bdr.set and a null src side throws NullPointerException.
    if (horizontal != null)
        horizontal.assign(src.horizontal, mode);
    if (vertical != null)
        vertical.assign(src.vertical, mode);
    if (between != null)
        between.assign(src.between, mode);
}

/**
* Reset the object to the empty state.
*/
public void reset()
{
    top.reset();
    left.reset();
    bottom.reset();
    right.reset();

    if (horizontal != null)
        horizontal.reset();
    if (vertical != null)
        vertical.reset();
    if (between != null)
        between.reset();
}

/**
* Get the border for the specified side ("left", "top", "right", "bottom", "horizontal", "vertical" or "between").
*
* @throws IllegalArgumentException if side is not a legal border side
*/
public Border getBorder(String side)
{
    // A null side throws NullPointerException. An unknown name falls through to the
    // IllegalArgumentException below.
    if (side.equals("left"))
        return left;
    if (side.equals("top"))
        return top;
    if (side.equals("right"))
        return right;
    if (side.equals("bottom"))
        return bottom;
    if (side.equals("horizontal"))
        return horizontal;
    if (side.equals("vertical"))
        return vertical;
    if (side.equals("between"))
        return between;

    throw new IllegalArgumentException("side " + side + " not a legal border side");
}

/**
* Get the top border object.
* @return the top border object.
*/
public Border getTop()
{
    return top;
}

/**
* Get the left border object.
* @return the left border object.
*/
public Border getLeft()
{
    return left;
}

/**
* Get the bottom border object.
* @return the bottom border object.
*/
public Border getBottom()
{
    return bottom;
}

/**
* Get the right border object.
* @return the right border object.
*/
public Border getRight()
{
    return right;
}

/**
* Get the horizontal border object (only present when BorderProperty created with_horizontal=true).
* @return the horizontal border object.
*/
public Border getHorizontal()
{
    return horizontal;
}

/**
* Get the vertical border object (only present when BorderProperty created with_horizontal=true).
* @return the vertical border object.
*/
public Border getVertical()
{
    return vertical;
}

/**
* Get the between border object (only present when BorderProperty created with_between=true).
* @return the between border object.
*/
public Border getBetween()
{
    return between;
}

/**
* Return true if any side of  Border object  is set.
* @return true if set.
*/
public boolean isSet()
{
    // Any single present side being set is enough.
    if ((horizontal != null) && horizontal.isSet())
        return true;
    if ((vertical != null) && vertical.isSet())
        return true;
    if ((between != null) && between.isSet())
        return true;
    return (top.isSet() || left.isSet() || bottom.isSet() || right.isSet());
}

/**
* Return true if ALL of the borders are none.
* @return true if all are none.
*/
public boolean isNil()
{
    // Absent optional sides are skipped, so only the present ones must be NONE or NIL.
    if ((horizontal != null) && !horizontal.isNil())
        return false;
    if ((vertical != null) && !vertical.isNil())
        return false;
    if ((between != null) && !between.isNil())
        return false;
    return (top.isNil() && left.isNil() && bottom.isNil() && right.isNil());
}

/**
* Set the type of all the borders.
* @param type the border type to use.
*/
public void setType(int type)
{
    // Goes through setType, so every present side becomes set.
    top.setType(type);
    left.setType(type);
    bottom.setType(type);
    right.setType(type);

    if (horizontal != null)
        horizontal.setType(type);
    if (vertical != null)
        vertical.setType(type);
    if (between != null)
        between.setType(type);
}

/**
* Set the width of all the borders.
* @param width border width in 1/4 of a point (1/288 of an inch). Ex: 4 is a 1 point line.
*/
public void setWidth(int width)
{
    top.setWidth(width);
    left.setWidth(width);
    bottom.setWidth(width);
    right.setWidth(width);

    if (horizontal != null)
        horizontal.setWidth(width);
    if (vertical != null)
        vertical.setWidth(width);
    if (between != null)
        between.setWidth(width);
}

/**
* Set the color of all the borders.
* @param dest the border color.
*/
public void setColor(RgbColor dest)
{
    top.getColor().setValue(dest);
    left.getColor().setValue(dest);
    bottom.getColor().setValue(dest);
    right.getColor().setValue(dest);

    if (horizontal != null)
        horizontal.getColor().setValue(dest);
    if (vertical != null)
        vertical.getColor().setValue(dest);
    if (between != null)
        between.getColor().setValue(dest);
}

/**
* Is this object equal to another object (are all the fields equal).
* @param o object to investigate.
* @return True if the same, false if not.
*/
public boolean equals(Object o)
{
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    BorderProperty that = (BorderProperty) o;

    // An optional side matches only if both are null or both are present and equal.
    if (between != null ? !between.equals(that.between) : that.between != null) return false;
    if (!bottom.equals(that.bottom)) return false;
    if (horizontal != null ? !horizontal.equals(that.horizontal) : that.horizontal != null) return false;
    if (!left.equals(that.left)) return false;
    if (!right.equals(that.right)) return false;
    if (!top.equals(that.top)) return false;
    if (vertical != null ? !vertical.equals(that.vertical) : that.vertical != null) return false;

    return true;
}

/**
* create a hash of the fields.
* @return the hash value.
*/
public int hashCode()
{
    int result;
    result = top.hashCode();
    result = 31 * result + left.hashCode();
    result = 31 * result + bottom.hashCode();
    result = 31 * result + right.hashCode();
    result = 31 * result + (horizontal != null ? horizontal.hashCode() : 0);
    result = 31 * result + (vertical != null ? vertical.hashCode() : 0);
    result = 31 * result + (between != null ? between.hashCode() : 0);
    return result;
}

/**
* Dump border to string.
*/
public String toString()
{
    // Unset sides leave empty slots between the semicolons, and Border.toString needs each set
    // side to hold a type in 0..12.
    return "BorderProperty{" +
            (top.isSet() ? "top=" + top : "") + ';' +
            (left.isSet() ? "left=" + left : "") + ';' +
            (bottom.isSet() ? "bottom=" + bottom : "") + ';' +
            (right.isSet() ? "right=" + right : "") + ';' +
            ((horizontal!=null && horizontal.isSet()) ? "horizontal=" + horizontal : "") + ';' +
            ((vertical != null && vertical.isSet()) ? "vertical=" + vertical : "") + ';' +
            ((between!=null && between.isSet()) ? "between=" + between : "") + '}';
}
}
