package net.evsavo.document;

import java.io.Serializable;

/**
 * Class that represents a border for a cell or entire table.
 */
@SuppressWarnings("serial")
public final class BorderProperty implements Serializable
{
    /**
     * Shared instance with all seven sides set to Border.NONE. Its display and offsetFrom are
     * null, so withDefaults(null) returns this with null in both, unlike every other result of
     * withDefaults.
     */
    public static BorderProperty EMPTY = new BorderProperty(Border.NONE, Border.NONE, Border.NONE, Border.NONE, Border.NONE, Border.NONE, Border.NONE);

    public static final String SIDE_LEFT = "left";
    public static final String SIDE_TOP = "top";
    public static final String SIDE_RIGHT = "right";
    public static final String SIDE_BOTTOM = "bottom";
    public static final String SIDE_HORIZONTAL = "horizontal";
    public static final String SIDE_VERTICAL = "vertical";
    public static final String SIDE_BETWEEN = "between";
    /**
     * withColor uses this when strSides is null. Sides are matched with contains, so the
     * separators play no part in the match.
     */
    private static final String ALL_SIDES = "left;top;right;bottom;horizontal;vertical;between";

    // values for display: on which pages the border is shown.
    public static final String ALL_PAGES = "allPages";
    public static final String FIRST_PAGE = "firstPage";
    public static final String NOT_FIRST_PAGE = "notFirstPage";

    /** offsetFrom indicating the offset shifts the border based on the page margin. */
    public static final String PAGE = "page";

    /** offsetFrom indicating the offset shifts the border based on the text. */
    public static final String TEXT = "text";

    private final Border top;
    private final Border left;
    private final Border bottom;
    private final Border right;
    private final Border horizontal;
    private final Border vertical;
    private final Border between;

    /**
     * On which pages the border is displayed. This may be
     * <p/>
     * allPages - applied on all pages
     * firstPage - applied on only the first page
     * notFirstPage - applied on all but the first page
     * <p/>
     * null means allPages.
     */
    private final String display;

    /**
     * Describes whether the border moves with the page of the text.
     * This may be
     * <p/>
     * page - move the border on the page
     * text - move the border with the text
     * <p/>
     * null means page.
     */
    private final String offsetFrom;

    /**
     * To construct a border property with left, top, right and bottom.
     *
     * @param left     the left border to use
     * @param top      the top border to use
     * @param right    the right border to use
     * @param bottom   the bottom border to use
     */
    public BorderProperty(Border left, Border top, Border right, Border bottom) {
        // horizontal, vertical and between are left null, and so are display and offsetFrom.
        this(left, top, right, bottom, null, null, null);
    }

    /**
     * display and offsetFrom are always null here. Every copy built through this constructor loses
     * them.
     */
    public BorderProperty(Border left, Border top, Border right, Border bottom, Border horizontal, Border vertical, Border between)
    {
        this.offsetFrom = null;
        this.display = null;
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
        this.horizontal = horizontal;
        this.vertical = vertical;
        this.between = between;
    }

    /**
     * To construct a border property with all settings.
     *
     * @param display   on which pages the border is displayed
     * @param offsetFrom describes whether the border moves with the page of the text
     * @param left     the left border to use
     * @param top      the top border to use
     * @param right    the right border to use
     * @param bottom   the bottom border to use
     * @param horizontal   the horizontal border
     * @param vertical     the vertical border
     * @param between  the between border
     */
    public BorderProperty(String display, String offsetFrom, Border left, Border top, Border right, Border bottom, Border horizontal, Border vertical, Border between)
    {
        this.display = display;
        this.offsetFrom = offsetFrom;
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
        this.horizontal = horizontal;
        this.vertical = vertical;
        this.between = between;
    }

    /**
     * To construct a copy, but change any border that is not null.
     *
     * @param left     the left border to use
     * @param top      the top border to use
     * @param right    the right border to use
     * @param bottom   the bottom border to use
     * @param horizontal   the horizontal border
     * @param vertical     the vertical border
     * @param between  the between border
     * @return a new BorderProperty which a copy of this except for any non-null parameter.
     */
    public BorderProperty withBorders(Border left, Border top, Border right, Border bottom, Border horizontal, Border vertical, Border between)
    {
        // A null argument keeps the current side, so no side can be cleared back to null this way.
        // The result has null display and offsetFrom, whatever this object held.
        return new BorderProperty(
                left != null ? left : this.left,
                top != null ? top : this.top,
                right != null ? right : this.right,
                bottom != null ? bottom : this.bottom,
                horizontal != null ? horizontal : this.horizontal,
                vertical != null ? vertical : this.vertical,
                between != null ? between : this.between);
    }

    /**
     * To construct a copy, but change any setting that is not null.
     * @param display   on which pages the border is displayed
     * @param offsetFrom describes whether the border moves with the page of the text
     * @param left     the left border to use
     * @param top      the top border to use
     * @param right    the right border to use
     * @param bottom   the bottom border to use
     * @param horizontal   the horizontal border
     * @param vertical     the vertical border
     * @param between  the between border
     * @return a new BorderProperty which a copy of this except for any non-null parameter.
     */
    public BorderProperty withDisplayAndBorders(String display, String offsetFrom, Border left, Border top, Border right, Border bottom, Border horizontal, Border vertical, Border between)
    {
        // Null keeps the current value for every setting, display and offsetFrom included. None of
        // them can be reset to null through this method.
        return new BorderProperty(
                display != null ? display : this.display,
                offsetFrom != null ? offsetFrom : this.offsetFrom,
                left != null ? left : this.left,
                top != null ? top : this.top,
                right != null ? right : this.right,
                bottom != null ? bottom : this.bottom,
                horizontal != null ? horizontal : this.horizontal,
                vertical != null ? vertical : this.vertical,
                between != null ? between : this.between);
    }

    /**
     *  To construct a copy, but change the style, width and color of some of the borders based on strSides.
     */
    public BorderProperty withColor(String strSides, Integer style, Integer dm, ColorProperty color)
    {
        // Null means every side. Matching is by substring, so "left;right" changes only those two
        // sides. A side that is null stays null and is not created.
        if (strSides == null)
            strSides = ALL_SIDES;
        // The seven-border constructor drops display and offsetFrom, as in withBorders.
        return new BorderProperty(
                strSides.contains(SIDE_LEFT) && left != null? left.withProperties(style, dm, color) : left,
                strSides.contains(SIDE_TOP) && top != null? top.withProperties(style, dm, color) : top,
                strSides.contains(SIDE_RIGHT) && right != null? right.withProperties(style, dm, color) : right,
                strSides.contains(SIDE_BOTTOM) && bottom != null? bottom.withProperties(style, dm, color) : bottom,
                strSides.contains(SIDE_HORIZONTAL) && horizontal != null? horizontal.withProperties(style, dm, color) : horizontal,
                strSides.contains(SIDE_VERTICAL) && vertical != null? vertical.withProperties(style, dm, color) : vertical,
                strSides.contains(SIDE_BETWEEN) && between != null? between.withProperties(style, dm, color) : between);
    }

    public Border getTop()
    {
        return top;
    }

    public Border getLeft()
    {
        return left;
    }

    public Border getBottom()
    {
        return bottom;
    }

    public Border getRight()
    {
        return right;
    }

    public Border getHorizontal()
    {
        return horizontal;
    }

    public Border getVertical()
    {
        return vertical;
    }

    public Border getBetween()
    {
        return between;
    }

    public String getDisplay()
    {
        return display;
    }

    public String getOffsetFrom()
    {
        return offsetFrom;
    }

    /**
     * Needs an exact side name, unlike the substring match in withColor. Any other name throws
     * IllegalArgumentException, and a null side throws NullPointerException from equals.
     */
    public Border getBorder(String side)
    {
        if (side.equals(SIDE_LEFT))
            return left;
        if (side.equals(SIDE_TOP))
            return top;
        if (side.equals(SIDE_RIGHT))
            return right;
        if (side.equals(SIDE_BOTTOM))
            return bottom;
        if (side.equals(SIDE_HORIZONTAL))
            return horizontal;
        if (side.equals(SIDE_VERTICAL))
            return vertical;
        if (side.equals(SIDE_BETWEEN))
            return between;
        throw new IllegalArgumentException("side " + side + " not a legal border side");
    }

    /**
     * Counts only the four outer sides, so the result is 0..4. horizontal, vertical and between
     * are ignored, and null or none sides do not count.
     */
    public int countBorders()
    {
        int rtn = 0;
        if ((left != null) && (!left.isNone()))
            rtn = rtn + 1;
        if ((top != null) && (!top.isNone()))
            rtn = rtn + 1;
        if ((right != null) && (!right.isNone()))
            rtn = rtn + 1;
        if ((bottom != null) && (!bottom.isNone()))
            rtn = rtn + 1;

        return rtn;
    }


    /** Determine if this is the empty border (no lines on any side). */
    public boolean isNone()
    {
        // All seven sides are checked, and a null side counts as no line. A fully null object is
        // therefore none, as is EMPTY.
        if ((top != null) && (!top.isNone()))
            return false;
        else if ((left != null) && (!left.isNone()))
            return false;
        else if ((bottom != null) && (!bottom.isNone()))
            return false;
        else if ((right != null) && (!right.isNone()))
            return false;
        else if ((horizontal != null) && (!horizontal.isNone()))
            return false;
        else if ((vertical != null) && (!vertical.isNone()))
            return false;
        else if ((between != null) && (!between.isNone()))
            return false;
        else
            return true;
    }

    /**
     * Handle the updating of the border properties as part of a PropertyChaining.
     */
    public static class ProcessBorder implements PropertyChaining.ProcessProperty
    {
        /**
         * These flags are set once and never changed by process, so one instance can serve every
         * level of a chain.
         */
        private boolean leftIsEdge;
        private boolean topIsEdge;
        private boolean rightIsEdge;
        private boolean bottomIsEdge;

        /**
         * The borders for the new cell.
         * @param leftIsEdge    if the cell is along the left edge
         * @param topIsEdge     if the cell is along the top
         * @param rightIsEdge   if the cell is along the right edge
         * @param bottomIsEdge if the cell is along the bottom
         */
        public ProcessBorder(boolean leftIsEdge, boolean topIsEdge, boolean rightIsEdge, boolean bottomIsEdge)
        {
            this.leftIsEdge = leftIsEdge;
            this.topIsEdge = topIsEdge;
            this.rightIsEdge = rightIsEdge;
            this.bottomIsEdge = bottomIsEdge;
        }

        /**
         * Method called for each property at each hierarchy level.
         * @param   combinedResult  the current value for this property, this is the return from the last process call.
         * @param   thisLevel       the value for this property at the current hierarchy.
         * @param   hierarchy       the hierarchy for the current level.
         * @param   tableStyleType  the table style type we are chaining.
         * @return A class containing 1) the combined value of the properties and 2) a flag of whether to break (skip all further processing).
         */
        @Override
        public PropertyChaining.ProcessStatus process(Object combinedResult, Object thisLevel, int hierarchy, int tableStyleType)
        {
            // Both values must be BorderProperty, otherwise the cast throws ClassCastException.
            // combinedResult must not be null, because withBorders is called on it.
            BorderProperty combinedBorder = (BorderProperty) combinedResult;
            BorderProperty thisBorder = (BorderProperty) thisLevel;

            // if all values are null, this is ignored, not reset.
            if ((thisBorder.getLeft() != null) || (thisBorder.getTop() != null) || (thisBorder.getRight() != null)
                    || (thisBorder.getBottom() != null) || (thisBorder.getHorizontal() != null)
                    || (thisBorder.getVertical() != null) || (thisBorder.getBetween() != null))
            {
                // at these hierarchy levels the inside borders are used for sides that are not on the edge.
                boolean useInsideBorders = (hierarchy == 8)
                        || (hierarchy == 2)
                        || (hierarchy == 9)
                        || (hierarchy == 1);

                // local copies of the edge flags, adjusted by the table style type.
                boolean _leftIsEdge = leftIsEdge;
                // The adjustments below go into locals so the table style of one call does not
                // carry over to later calls.
                boolean _topIsEdge = topIsEdge;
                boolean _rightIsEdge = rightIsEdge;
                boolean _bottomIsEdge = bottomIsEdge;
                // Any tableStyleType not listed keeps the edge flags passed to the constructor.
                switch (tableStyleType)
                {
                    case 2:
                    case 4:
                    case 5:
                    case 7:
                        // these types use the outer left and right borders.
                        _rightIsEdge = true;
                        _leftIsEdge = true;
                        break;

                    case 1:
                    case 3:
                    case 6:
                    case 8:
                        // these types use the outer top and bottom borders.
                        _bottomIsEdge = true;
                        _topIsEdge = true;
                        break;

                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        // these types use the outer borders on all sides.
                        _bottomIsEdge = true;
                        _rightIsEdge = true;
                        _topIsEdge = true;
                        _leftIsEdge = true;
                        break;
                }

                // An outer side takes this level's matching side when it is on an edge or the
                // level does not use inside borders. Otherwise left and right take vertical, and
                // top and bottom take horizontal. Example: at hierarchy 2, with style type 0 and a
                // cell not on the left edge, left becomes thisBorder.getVertical(). Null values
                // leave the combined side unchanged. The combined result also loses display and
                // offsetFrom here.
                combinedBorder = combinedBorder.withBorders(
                        (_leftIsEdge || !useInsideBorders) ? thisBorder.getLeft() : thisBorder.getVertical(),
                        (_topIsEdge || !useInsideBorders) ? thisBorder.getTop() : thisBorder.getHorizontal(),
                        (_rightIsEdge || !useInsideBorders) ? thisBorder.getRight() : thisBorder.getVertical(),
                        (_bottomIsEdge || !useInsideBorders) ? thisBorder.getBottom() : thisBorder.getHorizontal(),
                        thisBorder.getHorizontal(), thisBorder.getVertical(), thisBorder.getBetween());
            }

            // Always false, so border processing never stops the chain early.
            return new PropertyChaining.ProcessStatus(combinedBorder, false);
        }
    }

    /**
     * Only the seven borders are compared. Two objects that differ only in display or offsetFrom
     * are equal.
     */
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if ((o == null) || (getClass() != o.getClass()))
            return false;

        BorderProperty that = (BorderProperty) o;

        if (top != null ? !top.equals(that.top) : that.top != null)
            return false;
        if (left != null ? !left.equals(that.left) : that.left != null)
            return false;
        if (bottom != null ? !bottom.equals(that.bottom) : that.bottom != null)
            return false;
        if (right != null ? !right.equals(that.right) : that.right != null)
            return false;
        if (horizontal != null ? !horizontal.equals(that.horizontal) : that.horizontal != null)
            return false;
        if (vertical != null ? !vertical.equals(that.vertical) : that.vertical != null)
            return false;
        return between != null ? between.equals(that.between) : that.between == null;

    }

    /**
     * Uses the same seven fields as equals, so equal objects hash alike.
     */
    public int hashCode()
    {
        int result = top != null ? top.hashCode() : 0;
        result = 31 * result + (left != null ? left.hashCode() : 0);
        result = 31 * result + (bottom != null ? bottom.hashCode() : 0);
        result = 31 * result + (right != null ? right.hashCode() : 0);
        result = 31 * result + (horizontal != null ? horizontal.hashCode() : 0);
        result = 31 * result + (vertical != null ? vertical.hashCode() : 0);
        result = 31 * result + (between != null ? between.hashCode() : 0);
        return result;
    }

    /**
     * display and offsetFrom are not included.
     */
    public String toString()
    {
        return "BorderProperty{" +
                "between=" + between +
                ", top=" + top +
                ", left=" + left +
                ", bottom=" + bottom +
                ", right=" + right +
                ", horizontal=" + horizontal +
                ", vertical=" + vertical +
                '}';
    }

    /**
     * Return a scaled version of this object. A new object is created with the result.
     *
     * @param   pct     the scaling percent.
     * @return          a new object with the adjusted data.
     */
    public BorderProperty scale(double pct)
    {
        // Null sides stay null. The result has null display and offsetFrom.
        return new BorderProperty(
                left == null ? null : left.scale(pct),
                top == null ? null : top.scale(pct),
                right == null ? null : right.scale(pct),
                bottom == null ? null : bottom.scale(pct),
                horizontal == null ? null : horizontal.scale(pct),
                vertical == null ? null : vertical.scale(pct),
                between == null ? null : between.scale(pct));
    }

    /**
     * Any null value in source will be replaced by the default value, in a new object.
     * Data in source is not modified. If source is null, the default value is returned.
     *
     * @param source the source to take the source from
     * @return an object that does not have any null fields
     */
    public static BorderProperty withDefaults(BorderProperty source)
    {
        // Returns the shared EMPTY instance, not a new object.
        if (source == null)
            return EMPTY;

        Border left = source.getLeft();
        Border right = source.getRight();
        Border top = source.getTop();
        Border bottom = source.getBottom();
        Border horizontal = source.getHorizontal();
        Border vertical = source.getVertical();
        Border between = source.getBetween();
        // Every null is replaced: sides by Border.NONE, display by ALL_PAGES and offsetFrom by
        // PAGE. These match the meanings the field comments give to null.
        return new BorderProperty(
                (source.display != null) ? source.display : ALL_PAGES,
                (source.offsetFrom != null) ?  source.offsetFrom : PAGE,
                (left != null) ? left : Border.NONE,
                (top != null) ? top : Border.NONE,
                (right != null) ? right : Border.NONE,
                (bottom != null) ? bottom: Border.NONE,
                (horizontal != null) ? horizontal : Border.NONE,
                (vertical != null) ? vertical : Border.NONE,
                (between != null) ? between : Border.NONE);
    }

}
