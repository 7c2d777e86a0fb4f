package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.document.element.Element;
import net.evsavo.document.model.IndentPropertyData;

/**
 * An indent object that describes when indenting should occur and the indent size.
 */
public final class IndentProperty implements Serializable {

    /**
     * An "empty" IndentProperty containing 0s for left and right.
     */
    public static final IndentProperty EMPTY = new IndentProperty(0, 0, null, null);

    /**
     * Null means unset. EMPTY has left and right at 0 with the others null, so it counts as both
     * set and empty.
     */
    private final Integer left;
    private final Integer right;
    private final Integer firstLine;
    private final Integer hanging;


    /**
     * Copy constructor.
     * @param other IndentProperty to copy.
     */
    private IndentProperty(IndentProperty other) {
        left = other.left;
        right = other.right;
        firstLine = other.firstLine;
        hanging = other.hanging;
    }

    public IndentProperty(Integer left, Integer right, Integer firstLine, Integer hanging) {
        this.left = left;
        this.right = right;
        this.firstLine = firstLine;
        this.hanging = hanging;
    }

    /**
     * Merges the new information with this indent.  Each non-null new value replaces the current one.
     *
     * @param newLeft new left (null to keep the current one)
     * @param newRight new right (null to keep the current one)
     * @param newFirstLine new first line indent (null to keep the current one)
     * @param newHanging new hanging indent (null to keep the current one)
     */
    public IndentProperty merge(Integer newLeft, Integer newRight, Integer newFirstLine, Integer newHanging) {
        // Null keeps the current value, so merge cannot clear a field. firstLine and hanging can
        // both end up set.
        return new IndentProperty(
                newLeft != null ? newLeft : left,
                newRight != null ? newRight : right,
                newFirstLine != null ? newFirstLine : firstLine,
                newHanging != null ? newHanging : hanging);
    }

    /**
     * Gets the start indent of the text in the paragraph (left +/- special indents).
     *
     * @return Indent of the first line of a paragraph.
     */
    public int getStartIndent() {
        // left must be non-null or unboxing throws. firstLine wins over hanging when both are set.
        // Example: left 720 with firstLine 360 gives 1080, and left 720 with hanging 360 gives
        // 360.
        if (firstLine != null)
            return left + firstLine;
        else if (hanging != null)
            return left - hanging;
        else
            return left;
    }

    /**
     * Gets the left edge of the paragraph.
     *
     * @return left indent.
     */
    public Integer getLeft() {
        return left;
    }

    /**
     * Gets the right edge of the paragraph.
     *
     * @return right indent.
     */
    public Integer getRight() {
        return right;
    }

    /**
     * Gets the first line indent of a paragraph (if there is one).
     *
     * @return First line indent.
     */
    public Integer getFirstLine() {
        return firstLine;
    }

    /**
     * Gets the hanging (opposite of first line) indent (if there is one).
     *
     * @return hanging indent.
     */
    public Integer getHanging() {
        return hanging;
    }

    /**
     * Returns true if this indent contains some configuration - any indent being 0 qualifies.
     *
     * @return true if any one of the values is set
     */
    public boolean isSet() {
        // A 0 counts as set here, while isEmpty() treats it as empty.
        return left != null || right != null || firstLine != null || hanging != null;
    }

    /**
     * Returns true if this indent contains no meaningful indents (any value of 0 qualifies).
     *
     * @return true if every value is unset or 0
     */
    public boolean isEmpty() {
        return (left == null || left == 0) && (right == null || right == 0) && (firstLine == null || firstLine == 0) &&
                (hanging == null || hanging == 0);
    }

    /**
     * Get the right edge of the paragraph.
     *
     * @param trueRight true to add the start indent, false to add the left indent
     * @return the increment for the right-hand edge of the paragraph
     */
    public int getRightEdge(boolean trueRight) {
        // right and left must be non-null. Example: right 100, left 720 and firstLine 360 give
        // 1180 when trueRight is true and 820 when it is false.
        return trueRight ? right + getStartIndent() : right + left;
    }

    /**
     * Indicates whether some other object is "equal to" this one.
     *
     * @param o the reference object with which to compare.
     * @return true if this object is the same as the obj argument; false otherwise.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IndentProperty that = (IndentProperty) o;

        // Null and 0 are unequal, so EMPTY differs from an indent whose values are all null.
        if (left != null ? !left.equals(that.left) : that.left != null) return false;
        if (right != null ? !right.equals(that.right) : that.right != null) return false;
        if (firstLine != null ? !firstLine.equals(that.firstLine) : that.firstLine != null) return false;
        if (hanging != null ? !hanging.equals(that.hanging) : that.hanging != null) return false;

        return true;
    }

    /**
     * Returns a hash code value for the object. This method is supported for the benefit of hash tables.
     *
     * @return a hash code value for this object.
     */
    @Override
    public int hashCode() {
        int result = left != null ? left.hashCode() : 0;
        result = 31 * result + (right != null ? right.hashCode() : 0);
        result = 31 * result + (firstLine != null ? firstLine.hashCode() : 0);
        result = 31 * result + (hanging != null ? hanging.hashCode() : 0);
        return result;
    }

    /**
     * Returns a string representation of the object.
     *
     * @return a string representation of the object.
     */
    @Override
    public String toString() {
        return "Indent{" +
                "left=" + left +
                ", right=" + right +
                ", firstLine=" + firstLine +
                ", hanging=" + hanging +
                '}';
    }

    /**
     * Scale this indent by a given factor.
     *
     * @param scale Scale factor (0.5 would be 1/2 of the current size).
     * @return An indent property with the updated values
     */
    public IndentProperty scale(double scale) {
        // Null stays null, and only set values are scaled.
        return new IndentProperty(
            left == null ? null : Element.scaleWidth(left, scale),
            right == null ? null : Element.scaleWidth(right, scale),
            firstLine == null ? null : Element.scaleWidth(firstLine, scale),
            hanging == null ? null : Element.scaleWidth(hanging, scale)
        );
    }

	public IndentProperty( IndentPropertyData data)
	{
		// Nulls in data are kept as unset.
		left= data.left;
		right= data.right;
		firstLine= data.firstLine;
		hanging= data.hanging;
	}


}
