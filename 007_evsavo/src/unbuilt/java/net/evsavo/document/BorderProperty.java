package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.document.fields.BorderFields;

/**
 * Defines the border properties such as line position, color, and style for all 4 sides of a cell or all side of
 * a table. <code>null</code> values for the various properties means the table or cell inherits the properties from
 * the higher level object (section or table) if mentioned, and otherwise the defaults are used
 * (auto, no, 1 line).
 */
public final class BorderProperty implements Serializable {
    /**
     * Each side is null when this level doesn't set it, which means it inherits from the section
     * or table.
     */
    private final Border topBorder;
    private final Border leftBorder;
    private final Border bottomBorder;
    private final Border rightBorder;

    /**
     * Inside lines: horizontal runs between rows and vertical between columns. Between is the
     * diagonal.
     */
    private final Border horizontalBorder;
    private final Border verticalBorder;
    private final Border betweenBorder;

    /**
     * Default border side for tables and cells.
     */
    public static BorderProperty DEFAULT = new BorderProperty(Border.DEFAULT, Border.DEFAULT, Border.DEFAULT, Border.DEFAULT,
            Border.DEFAULT, Border.DEFAULT, Border.DEFAULT);

    public static final String LEFT = "left";
    public static final String TOP = "top";
    public static final String RIGHT = "right";
    public static final String BOTTOM = "bottom";
    public static final String HORIZONTAL = "horizontal";
    public static final String VERTICAL = "vertical";
    public static final String BETWEEN = "between";

    /**
     * All seven side names joined by semicolons. withSides uses this list when no sides are given.
     */
    private static final String ALL_SIDES = LEFT + ";" + TOP + ";" + RIGHT + ";" + BOTTOM + ";" + HORIZONTAL + ";" + VERTICAL + ";" + BETWEEN;

    /**
     * Create a new border side.
     *
     * @param fields what we get back from decoding the file for this entry (set entries we have a value)
     */
    public BorderProperty(BorderFields fields) {
        // Each field takes the decoded value. A side absent from the file stays null, so it
        // inherits.
        if (fields.top != null)
            topBorder = fields.top;
        else topBorder = null;
        if (fields.left != null)
            leftBorder = fields.left;
        else leftBorder = null;
        if (fields.bottom != null)
            bottomBorder = fields.bottom;
        else bottomBorder = null;
        if (fields.right != null)
            rightBorder = fields.right;
        else rightBorder = null;
        if (fields.horizontal != null)
            horizontalBorder = fields.horizontal;
        else horizontalBorder = null;
        if (fields.vertical != null)
            verticalBorder = fields.vertical;
        else verticalBorder = null;
        if (fields.between != null)
            betweenBorder = fields.between;
        else betweenBorder = null;
    }

    /**
     * Create a new border property.
     *
     * @param left   left side border
     * @param top    top side border
     * @param right  right side border
     * @param bottom bottom border
     */
    public BorderProperty(Border left, Border top, Border right, Border bottom) {
        // The inside and diagonal borders stay null, so they inherit.
        this(left, top, right, bottom, null, null, null);
    }

    /**
     * Create a new border property. Only set the attributes you want.
     *
     * @param left       left side border (for set of vertical they will use the left side)
     * @param top        top side border (for set of horizontal they will use the top side)
     * @param right      right side border (for set of vertical they will use the right side)
     * @param bottom     bottom border (for set of horizontal they will use the bottom side)
     * @param horizontal horizontal side border (between rows in the table)
     * @param vertical   vertical side border (between columns in the table)
     * @param between    unexpected (diagonal) side border (between columns in the table)
     */
    public BorderProperty(Border left, Border top, Border right, Border bottom,
                          Border horizontal, Border vertical, Border between) {
        // Values are stored as given, and any side may be null.
        this.leftBorder = left;
        this.topBorder = top;
        this.rightBorder = right;
        this.bottomBorder = bottom;
        this.horizontalBorder = horizontal;
        this.verticalBorder = vertical;
        this.betweenBorder = between;
    }

    /**
     * Return a copy of this border property with the specified borders replaced with the new border.
     *
     * @param left       left side border (for set of vertical they will use the left side); null means use existing
     * @param top        top side border (for set of horizontal they will use the top side); null means use existing
     * @param right      right side border (for set of vertical they will use the right side); null means use existing
     * @param bottom     bottom border (for set of horizontal they will use the bottom side); null means use existing
     * @param horizontal horizontal side border (between rows in the table); null means use existing
     * @param vertical   vertical side border (between columns in the table); null means use existing
     * @param between    unexpected (diagonal) side border (between columns in the table); null means use existing
     * @return new, updated BorderProperty
     */
    public BorderProperty withBorders(Border left, Border top, Border right, Border bottom,
                                      Border horizontal, Border vertical, Border between) {
        // A null argument keeps the current side. This method can replace sides but never reset
        // one to null (inherit).
        return new BorderProperty(left != null ? left : leftBorder, top != null ? top : topBorder,
                right != null ? right : rightBorder, bottom != null ? bottom : bottomBorder,
                horizontal != null ? horizontal : horizontalBorder, vertical != null ? vertical : verticalBorder,
                between != null ? between : betweenBorder);
    }

    /**
     * Return a copy of this border property with the specified sides of the borders adjusted as defined.
     *
     * @param sides one or more of the sides defined above; if null, applies to all sides
     * @param type  border type; null means use current (inherited or default) type; can be NONE if turning off one or more sides
     * @param width border width in points * 10; if null, means use current (inherited or default) width
     * @param color border color; null means use current (inherited or default) color
     * @return new, updated border property
     */
    public BorderProperty withSides(String sides, Integer type, Integer width, ColorProperty color) {
        // Null means every side, including the inside and diagonal borders.
        if (sides == null)
            sides = ALL_SIDES;
        // Sides are found with contains(), so "left;top" and "left,top" both work, and unknown
        // words are ignored. A named side that is null stays null (inherited).
        return new BorderProperty(sides.contains(LEFT) ? styled(leftBorder, type, width, color) : leftBorder,
                sides.contains(TOP) ? styled(topBorder, type, width, color) : topBorder,
                sides.contains(RIGHT) ? styled(rightBorder, type, width, color) : rightBorder,
                sides.contains(BOTTOM) ? styled(bottomBorder, type, width, color) : bottomBorder,
                sides.contains(HORIZONTAL) ? styled(horizontalBorder, type, width, color) : horizontalBorder,
                sides.contains(VERTICAL) ? styled(verticalBorder, type, width, color) : verticalBorder,
                sides.contains(BETWEEN) ? styled(betweenBorder, type, width, color) : betweenBorder);
    }

    private static Border styled(Border border, Integer type, Integer width, ColorProperty color) {
        return border != null ? border.withStyle(type, width, color) : null;
    }

    /**
     * Returns the top border.
     *
     * @return The border; null means inherit value from section or table; if none defined, uses default border
     */
    public Border getTopBorder() {
        return topBorder;
    }

    /**
     * Returns the left border.
     *
     * @return The border; null means inherit value from section or table; if none defined, uses default border
     */
    public Border getLeftBorder() {
        return leftBorder;
    }

    /**
     * Returns the bottom border.
     *
     * @return The border; null means inherit value from section or table; if none defined, uses default border
     */
    public Border getBottomBorder() {
        return bottomBorder;
    }

    /**
     * Returns the right border.
     *
     * @return The border; null means inherit value from section or table; if none defined, uses default border
     */
    public Border getRightBorder() {
        return rightBorder;
    }

    /**
     * Returns the horizontal inside lines border.
     *
     * @return The border; null means inherit value from section or table; if none defined, uses default border
     */
    public final Border getHorizontalBorder() {
        return horizontalBorder;
    }

    /**
     * Returns the vertical inside lines border.
     *
     * @return The border; null means inherit value from section or table; if none defined, uses default border
     */
    public final Border getVerticalBorder() {
        return verticalBorder;
    }

    /**
     * Returns the unexpected (diagonal) border.
     *
     * @return The border; null means inherit value from section or table; if none defined, uses default border
     */
    public final Border getBetweenBorder() {
        return betweenBorder;
    }

    /**
     * Return the named border side.
     *
     * @param side one of the constants defined above; illegal if not
     * @return the requested border
     */
    public Border getBorder(String side) {
        // Unlike withSides, this takes exactly one side name and matches it case sensitively. A
        // null side throws NullPointerException.
        if (side.equals(LEFT))
            return leftBorder;
        if (side.equals(TOP))
            return topBorder;
        if (side.equals(RIGHT))
            return rightBorder;
        if (side.equals(BOTTOM))
            return bottomBorder;
        if (side.equals(HORIZONTAL))
            return horizontalBorder;
        if (side.equals(VERTICAL))
            return verticalBorder;
        if (side.equals(BETWEEN))
            return betweenBorder;

        // Anything other than one of the seven constants ends here, including a combined list such
        // as "left;top".
        throw new IllegalArgumentException("side " + side + " not a legal border side");
    }

    /**
     * Return the number of border sides that are defined (and so don't need to be inherited).
     *
     * @return number of border sides that must have a value (not auto or none)
     */
    public int countSetSides() {
        // Only the four outer sides are counted; inside and diagonal borders are ignored. Null,
        // none and auto sides don't count.
        int rtn = 0;
        if ((leftBorder != null) && ! leftBorder.isNoneOrAuto())
            rtn++;
        if ((topBorder != null) && ! topBorder.isNoneOrAuto())
            rtn++;
        if ((rightBorder != null) && ! rightBorder.isNoneOrAuto())
            rtn++;
        if ((bottomBorder != null) && ! bottomBorder.isNoneOrAuto())
            rtn++;

        return rtn;
    }

    /**
     * If all the borders are none or auto.
     *
     * @return true if none is none or auto
     */
    public boolean isNone() {
        // Null sides count as none, so a property with every side null returns true.
        if (topBorder != null)
            if (! topBorder.isNoneOrAuto())
                return false;
        if (leftBorder != null)
            if (! leftBorder.isNoneOrAuto())
                return false;
        if (bottomBorder != null)
            if (! bottomBorder.isNoneOrAuto())
                return false;
        if (rightBorder != null)
            if (! rightBorder.isNoneOrAuto())
                return false;
        if (horizontalBorder != null)
            if (! horizontalBorder.isNoneOrAuto())
                return false;
        if (verticalBorder != null)
            if (! verticalBorder.isNoneOrAuto())
                return false;
        if (betweenBorder != null)
            if (! betweenBorder.isNoneOrAuto())
                return false;

        return true;
    }

    /**
     * Handles determining the correct borders for processing a Table.
     */
    public static class ProcessBorder implements PropertyChaining.ProcessProperty {
        /**
         * These flags say which sides of the cell lie on the table's outside. They are set at
         * construction and process() only copies them.
         */
        private boolean leftIsEdge;
        private boolean topIsEdge;
        private boolean rightIsEdge;
        private boolean bottomIsEdge;

        public ProcessBorder(boolean leftIsEdge, boolean topIsEdge, boolean rightIsEdge, boolean bottomIsEdge) {
            this.leftIsEdge = leftIsEdge;
            this.topIsEdge = topIsEdge;
            this.rightIsEdge = rightIsEdge;
            this.bottomIsEdge = bottomIsEdge;
        }

        @Override
        public PropertyChaining.ProcessStatus process(Object combinedResult, Object thisLevel, int hierarchy, int tableStyleType) {
            BorderProperty combinedBorder = (BorderProperty) combinedResult;
            BorderProperty thisBorder = (BorderProperty) thisLevel;

            // A level that sets no border at all passes the combined result through unchanged.
            if ((thisBorder.getLeftBorder() != null)
                    || (thisBorder.getTopBorder() != null)
                    || (thisBorder.getRightBorder() != null)
                    || (thisBorder.getBottomBorder() != null)
                    || (thisBorder.getHorizontalBorder() != null)
                    || (thisBorder.getVerticalBorder() != null)
                    || (thisBorder.getBetweenBorder() != null)) {
                // set outside border to the table border
                boolean useInsideBorders = hierarchy == 8 || hierarchy == 2 || hierarchy == 9 || hierarchy == 1;
                // These are copied to locals so the style-type overrides below affect this call
                // only and never the flags for later levels. For hierarchy 1, 2, 8 or 9, a side
                // that is not an edge takes this level's inside border (vertical for left and
                // right, horizontal for top and bottom) instead of its side border.
                boolean _leftIsEdge = leftIsEdge;
                boolean _topIsEdge = topIsEdge;
                boolean _rightIsEdge = rightIsEdge;
                boolean _bottomIsEdge = bottomIsEdge;
                //Based on the style type override the data passed down for this section.
                switch (tableStyleType) {
                    // Style types 1, 3, 6 and 8 force top and bottom to be edges, 2, 4, 5 and 7
                    // force left and right, and 9 to 12 force all four. Any other type keeps the
                    // flags as passed in.
                    case 1:
                    case 3:
                    case 6:
                    case 8:
                        _bottomIsEdge = true; //set the outside top and bottom properties to edge
                        _topIsEdge = true;
                        break;
                    case 2:
                    case 4:
                    case 5:
                    case 7:
                        _rightIsEdge = true; //set the outside left and right properties to edge
                        _leftIsEdge = true;
                        break;
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        _bottomIsEdge = true; //set the outside borders to edge
                        _rightIsEdge = true;
                        _topIsEdge = true;
                        _leftIsEdge = true;
                        break;
                    default:
                        break;
                }
                // update existing borders with any new borders we have
                combinedBorder = combinedBorder.withBorders(
                        !_leftIsEdge && useInsideBorders ? thisBorder.getVerticalBorder() : thisBorder.getLeftBorder(),
                        !_topIsEdge && useInsideBorders ? thisBorder.getHorizontalBorder() : thisBorder.getTopBorder(),
                        !_rightIsEdge && useInsideBorders ? thisBorder.getVerticalBorder() : thisBorder.getRightBorder(),
                        !_bottomIsEdge && useInsideBorders ? thisBorder.getHorizontalBorder() : thisBorder.getBottomBorder(),
                        thisBorder.getHorizontalBorder(), thisBorder.getVerticalBorder(), thisBorder.getBetweenBorder());
            }

            // withBorders keeps the earlier value wherever this level gives null, so each level
            // overrides only the sides it sets.
            return new PropertyChaining.ProcessStatus(combinedBorder, false); // Not completed
        }
    }

    /**
     * Is this object the same as another object.
     *
     * @param o object to compare to
     * @return true if the same
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        BorderProperty that = (BorderProperty) o;

        // All seven sides are compared, null-safe. hashCode uses the same fields, so equal objects
        // hash alike.
        if (topBorder != null ? !topBorder.equals(that.topBorder) : that.topBorder != null)
            return false;
        if (leftBorder != null ? !leftBorder.equals(that.leftBorder) : that.leftBorder != null)
            return false;
        if (bottomBorder != null ? !bottomBorder.equals(that.bottomBorder) : that.bottomBorder != null)
            return false;
        if (rightBorder != null ? !rightBorder.equals(that.rightBorder) : that.rightBorder != null)
            return false;
        if (horizontalBorder != null ? !horizontalBorder.equals(that.horizontalBorder) : that.horizontalBorder != null)
            return false;
        if (verticalBorder != null ? !verticalBorder.equals(that.verticalBorder) : that.verticalBorder != null)
            return false;
        return betweenBorder != null ? betweenBorder.equals(that.betweenBorder) : that.betweenBorder == null;

    }

    /**
     * Return the hashCode for this object.
     *
     * @return the hashCode for this object
     */
    @Override
    public int hashCode() {
        int result;
        // Uses the same seven fields as equals, combined with the usual multiplier of 31.
        result = (topBorder != null ? topBorder.hashCode() : 0);
        result = 31 * result + (leftBorder != null ? leftBorder.hashCode() : 0);
        result = 31 * result + (bottomBorder != null ? bottomBorder.hashCode() : 0);
        result = 31 * result + (rightBorder != null ? rightBorder.hashCode() : 0);
        result = 31 * result + (horizontalBorder != null ? horizontalBorder.hashCode() : 0);
        result = 31 * result + (verticalBorder != null ? verticalBorder.hashCode() : 0);
        result = 31 * result + (betweenBorder != null ? betweenBorder.hashCode() : 0);
        return result;
    }

    /**
     * Return a human readable representation of this object.
     *
     * @return a human readable representation of this object
     */
    @Override
    public String toString() {
        return "BorderProperty{" +
                "between=" + betweenBorder +
                ", top=" + topBorder +
                ", left=" + leftBorder +
                ", bottom=" + bottomBorder +
                ", right=" + rightBorder +
                ", horizontal=" + horizontalBorder +
                ", vertical=" + verticalBorder +
                '}';
    }

    /**
     * Return a copy of this BorderProperty scaled (changed) by the given percent. I.e. if 1.1 then increase by 10%.
     *
     * @param pct percent to scale the margins.
     * @return new BorderProperty
     */
    public BorderProperty scale(double pct) {
        // Null sides stay null so they still inherit after scaling. Every side that is set is
        // scaled by pct.
        return new BorderProperty(leftBorder == null ? null : leftBorder.scale(pct),
                topBorder == null ? null : topBorder.scale(pct),
                rightBorder == null ? null : rightBorder.scale(pct),
                bottomBorder == null ? null : bottomBorder.scale(pct),
                horizontalBorder == null ? null : horizontalBorder.scale(pct),
                verticalBorder == null ? null : verticalBorder.scale(pct),
                betweenBorder == null ? null : betweenBorder.scale(pct));
    }

    /**
     * Gets the border objects for the given table. If this is null, returns
     * the default border properties.
     *
     * @param source the source table; if null returns the default border properties
     * @return the table's border properties; if table or no borders defined for the table, returns default
     */
    public static BorderProperty withDefaults(BorderProperty source) {
        // A null source returns the shared DEFAULT instance, not a new object.
        if (source == null)
            return BorderProperty.DEFAULT;

        Border left = source.getLeftBorder();
        Border right = source.getRightBorder();
        Border top = source.getTopBorder();
        Border bottom = source.getBottomBorder();
        Border horizontal = source.getHorizontalBorder();
        Border vertical = source.getVerticalBorder();
        Border between = source.getBetweenBorder();
        // Only null sides get Border.DEFAULT. Sides that are set, even to none or auto, are kept.
        return new BorderProperty(left != null ? left : Border.DEFAULT, top != null ? top : Border.DEFAULT,
                right != null ? right : Border.DEFAULT, bottom != null ? bottom : Border.DEFAULT,
                horizontal != null ? horizontal : Border.DEFAULT, vertical != null ? vertical : Border.DEFAULT,
                between != null ? between : Border.DEFAULT);
    }

}
