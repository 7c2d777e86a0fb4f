package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.document.fields.BorderFields;

/**
 * Defines all the border properties. Any of the borders may be null, meaning that side is not set.
 */
public final class BorderProperty implements Serializable {
    /** Default border settings that are used when no border are explicitly set. */
    public static BorderProperty DEFAULT =
            new BorderProperty(Border.DEFAULT, Border.DEFAULT, Border.DEFAULT, Border.DEFAULT, Border.DEFAULT,
                    Border.DEFAULT, Border.DEFAULT);

    /**
     * Side names accepted by getBorder, and by withStyle as substrings of its sides list.
     */
    public static final String LEFT = "left";
    public static final String TOP = "top";
    public static final String RIGHT = "right";
    public static final String BOTTOM = "bottom";

    public static final String HORIZONTAL = "horizontal";
    public static final String VERTICAL = "vertical";
    public static final String BETWEEN = "between";
    /**
     * Used by withStyle when sides is null. The ";" separator is never split on, because withStyle
     * only tests each name with contains.
     */
    private static final String ALL_SIDES = LEFT + ";" + TOP + ";" + RIGHT + ";" + BOTTOM + ";" + HORIZONTAL + ";"
            + VERTICAL + ";" + BETWEEN;

    /**
     * Values for display. withDefaults fills in ALL_PAGES when display is null.
     */
    public static final String ALL_PAGES = "allPages";
    public static final String FIRST_PAGE = "firstPage";
    public static final String NOT_FIRST_PAGE = "notFirstPage";
    /**
     * Values for offsetFrom. withDefaults fills in PAGE when offsetFrom is null.
     */
    public static final String PAGE = "page";
    public static final String TEXT = "text";

    private final Border topBorder;
    private final Border leftBorder;
    private final Border bottomBorder;
    private final Border rightBorder;
    private final Border horizontalBorder;
    private final Border verticalBorder;
    private final Border betweenBorder;
    private final String display;
    private final String offsetFrom;

    /**
     * Creates a object that reperesents a paragraph's borders.
     *
     * @param leftBorder   the left border
     * @param topBorder    the top border
     * @param rightBorder  the right border
     * @param bottomBorder the bottom border
     */
    public BorderProperty(final Border leftBorder, final Border topBorder, final Border rightBorder,
                          final Border bottomBorder) {
        // Horizontal, vertical and between are passed as null, so those sides stay unset.
        this(leftBorder, topBorder, rightBorder, bottomBorder, null, null, null);
    }

    /**
     * Creates a object that reperesents a paragraph's borders.
     *
     * @param leftBorder   the left border
     * @param topBorder    the top border
     * @param rightBorder  the right border
     * @param bottomBorder the bottom border
     * @param horizontalBorder    the horizontal border
     * @param verticalBorder    the vertical border
     * @param betweenBorder    the between border setting
     */
    public BorderProperty(final Border leftBorder, final Border topBorder, final Border rightBorder,
                          final Border bottomBorder
            , final Border horizontalBorder, final Border verticalBorder, final Border betweenBorder) {
        // This constructor always leaves display and offsetFrom null; only the nine-argument
        // constructor sets them.
        display = null;
        offsetFrom = null;
        this.leftBorder = leftBorder;
        this.topBorder = topBorder;
        this.rightBorder = rightBorder;
        this.bottomBorder = bottomBorder;
        this.horizontalBorder = horizontalBorder;
        this.verticalBorder = verticalBorder;
        this.betweenBorder = betweenBorder;
    }

    /**
     * Creates a object that reperesents a paragraph's borders.
     *
     * @param display   the border display value ("allPages" or "firstPage" or "notFirstPage")
     * @param offsetFrom where the border starts from ("text" or "page")
     * @param leftBorder   the left border
     * @param topBorder    the top border
     * @param rightBorder  the right border
     * @param bottomBorder the bottom border
     * @param horizontalBorder    the horizontal border
     * @param verticalBorder    the vertical border
     * @param betweenBorder the between border setting
     */
    public BorderProperty(final String display, final String offsetFrom, final Border leftBorder, final Border topBorder
            , final Border rightBorder, final Border bottomBorder
            , final Border horizontalBorder, final Border verticalBorder, final Border betweenBorder) {
        this.display = display;
        this.offsetFrom = offsetFrom;
        this.leftBorder = leftBorder;
        this.topBorder = topBorder;
        this.rightBorder = rightBorder;
        this.bottomBorder = bottomBorder;
        this.horizontalBorder = horizontalBorder;
        this.verticalBorder = verticalBorder;
        this.betweenBorder = betweenBorder;
    }

    /**
     * Creates the same border, with specified bordders changed.
     *
     * @param left the left border (null if no change)
     * @param top the top border (null if no change)
     * @param right the right border (null if no change)
     * @param bottom the bottom border (null if no change)
     * @param horizontal the horizontal border (null if no change)
     * @param vertical the vertical border (null if no change)
     * @param between the between border (null if no change)
     *
     * @return the changed border
     */
    public BorderProperty withBorders(final Border left, final Border top, final Border right, final Border bottom
            , final Border horizontal, final Border vertical, final Border between) {
        // A null argument keeps the current side, so this method cannot clear a side back to null.
        // For example, withBorders(b, null, null, null, null, null, null) changes only the left
        // side. The seven-border constructor is used, so the result has null display and
        // offsetFrom even when this property had them.
        return new BorderProperty(left != null ? left : leftBorder, top != null ? top : topBorder
                , right != null ? right : rightBorder, bottom != null ? bottom : bottomBorder
                , horizontal != null ? horizontal : horizontalBorder, vertical != null ? vertical : verticalBorder
                , between != null ? between : betweenBorder);
    }

    /**
     * Creates the same border, with specified bordders changed.
     *
     * @param display the display value (null if no change)
     * @param offsetFrom where the border starts from (null if no change)
     * @param left the left border (null if no change)
     * @param top the top border (null if no change)
     * @param right the right border (null if no change)
     * @param bottom the bottom border (null if no change)
     * @param horizontal the horizontal border (null if no change)
     * @param vertical the vertical border (null if no change)
     * @param between the between border (null if no change)
     *
     * @return the changed border
     */
    public BorderProperty withDisplayAndBorders(final String display, final String offsetFrom, final Border left, final Border top
            , final Border right, final Border bottom, final Border horizontal, final Border vertical
            , final Border between) {
        // Same null-means-keep rule as withBorders, but display and offsetFrom are carried over as
        // well.
        return new BorderProperty(display != null ? display : this.display
                , offsetFrom != null ? offsetFrom : this.offsetFrom
                , left != null ? left : leftBorder, top != null ? top : topBorder
                , right != null ? right : rightBorder, bottom != null ? bottom : bottomBorder
                , horizontal != null ? horizontal : horizontalBorder, vertical != null ? vertical : verticalBorder
                , between != null ? between : betweenBorder);
    }

    /**
     * Creates the same border, with specified bordders changed.
     *
     * @param sides delimited list of the side names ({@link #LEFT}, {@link #TOP}, {@link #RIGHT}, {@link #BOTTOM},
     *              {@link #HORIZONTAL}, {@link #VERTICAL}, {@link #BETWEEN}) that we are changing. Null means all sides.
     * @param type  the border type (null if no change)
     * @param width the border width (null if no change)
     * @param color the border color (null if no change)
     *
     * @return the changed border
     */
    public BorderProperty withStyle(final String sides, Integer type, Integer width, ColorProperty color) {
        // Each side name is matched with contains, so "top;bottom" restyles only top and bottom. A
        // side that is null stays null, so the style only reaches sides that are already set.
        // Display and offsetFrom are not kept in the result.
        String s = sides == null ? ALL_SIDES : sides;
        BorderProperty rtn =
                new BorderProperty(s.contains(LEFT) && leftBorder != null ? leftBorder.withStyle(type, width, color) : leftBorder
                        , s.contains(TOP) && topBorder != null ? topBorder.withStyle(type, width, color) : topBorder
                        , s.contains(RIGHT) && rightBorder != null ? rightBorder.withStyle(type, width, color)
                        : rightBorder, s.contains(BOTTOM) && bottomBorder != null ? bottomBorder.withStyle(type, width, color)
                : bottomBorder, s.contains(HORIZONTAL) && horizontalBorder != null ? horizontalBorder.withStyle(type, width, color)
                : horizontalBorder, s.contains(VERTICAL) && verticalBorder != null ? verticalBorder.withStyle(type, width, color)
                : verticalBorder, s.contains(BETWEEN) && betweenBorder != null ? betweenBorder.withStyle(type, width, color)
                : betweenBorder);
        return rtn;
    }

    /**
     * Get the top border.
     *
     * @return the top border
     */
    public Border getTopBorder() {
        return topBorder;
    }

    /**
     * Get the left border.
     *
     * @return the left border
     */
    public Border getLeftBorder() {
        return leftBorder;
    }

    /**
     * Get the bottom border.
     *
     * @return the bottom border
     */
    public Border getBottomBorder() {
        return bottomBorder;
    }

    /**
     * Get the right border.
     *
     * @return the right border
     */
    public Border getRightBorder() {
        return rightBorder;
    }

    /**
     * Get the horizontal border (inside border).
     *
     * @return the horizontal border
     */
    public Border getHorizontalBorder() {
        return horizontalBorder;
    }

    /**
     * Get the vertical border (inside border).
     *
     * @return the vertical border
     */
    public Border getVerticalBorder() {
        return verticalBorder;
    }

    /**
     * Get the "between" border (border between paragraphs).
     *
     * @return the between border
     */
    public Border getBetweenBorder() {
        return betweenBorder;
    }

    public String getDisplay() {
        return display;
    }

    public String getOffsetFrom() {
        return offsetFrom;
    }

    /**
     * Get the border for the specified side.
     *
     * @param side the side we are looking for ({@link #TOP}, {@link #LEFT}, {@link #BOTTOM}, {@link #RIGHT}
     *             , {@link #HORIZONTAL}, {@link #VERTICAL} or {@link #BETWEEN})
     * @return the border
     * @throws IllegalArgumentException if side is not a legal border side
     */
    public Border getBorder(String side) {
        // A null side throws NullPointerException. An unknown name falls through to the
        // IllegalArgumentException below.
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

        throw new IllegalArgumentException("side " + side + " not a legal border side");
    }

    /**
     * The number of sides (left, top, right, bottom) that are visible.
     *
     * @return the number of visible sides
     */
    public int countVisibleSides() {
        // Only the four outer sides are counted; horizontal, vertical and between are ignored. So
        // this can return 0 while isEmpty returns false. A side that is null or whose isNone is
        // true does not count.
        int rtn = 0;
        if ((leftBorder != null) && !leftBorder.isNone())
            rtn++;
        if ((topBorder != null) && !topBorder.isNone())
            rtn++;
        if ((rightBorder != null) && !rightBorder.isNone())
            rtn++;
        if ((bottomBorder != null) && !bottomBorder.isNone())
            rtn++;

        return rtn;
    }

    /**
     * Are there NO visible sides.
     *
     * @return true if no sides are visible
     */
    public boolean isEmpty() {
        // Unlike countVisibleSides, all seven borders are checked. A property with every side null
        // is empty.
        if ((topBorder != null) && !topBorder.isNone())
            return false;
        if ((leftBorder != null) && !leftBorder.isNone())
            return false;
        if ((bottomBorder != null) && !bottomBorder.isNone())
            return false;
        if ((rightBorder != null) && !rightBorder.isNone())
            return false;
        if ((horizontalBorder != null) && !horizontalBorder.isNone())
            return false;
        if ((verticalBorder != null) && !verticalBorder.isNone())
            return false;
        if ((betweenBorder != null) && !betweenBorder.isNone())
            return false;

        return true;
    }

    /**
     * Actually perform the processing to combine the results.
     */
    public static class ProcessBorder implements PropertyChaining.ProcessProperty {

        /** The left side is an edge of the table. */
        private boolean leftIsEdge;

        /** The top side is an edge of the table. */
        private boolean topIsEdge;

        /** The right side is an edge of the table. */
        private boolean rightIsEdge;

        /** The bottom side is an edge of the table. */
        private boolean bottomIsEdge;

        /**
         * Creates a new processor to update each property.
         *
         * @param leftIsEdge true if the left side is an edge of the table
         * @param topIsEdge true if the top side is an edge of the table
         * @param rightIsEdge true if the right side is an edge of the table
         * @param bottomIsEdge true if the bottom side is an edge of the table
         */
        public ProcessBorder(boolean leftIsEdge, boolean topIsEdge, boolean rightIsEdge, boolean bottomIsEdge) {
            // These flags never change after construction. process adjusts local copies, so the
            // same processor gives the same result at every level.
            this.leftIsEdge = leftIsEdge;
            this.topIsEdge = topIsEdge;
            this.rightIsEdge = rightIsEdge;
            this.bottomIsEdge = bottomIsEdge;
        }

        /**
         * Combines this level's BorderProperty into the combined result.
         *
         * @param combinedResult what we are putting the results in
         * @param thisLevel      the current level's BorderProperty
         * @param hierarchy      the chain level being processed
         * @param tableStyleSide the table style type (0 if not a table style)
         * @return the status of the processing, holding the combined border
         */
        @Override
        public PropertyChaining.ProcessStatus process(final Object combinedResult, final Object thisLevel, final int hierarchy
                , final int tableStyleSide) {
            // Both arguments must be BorderProperty or the cast throws ClassCastException.
            // thisLevel must not be null.
            BorderProperty combinedBorder = ((BorderProperty) combinedResult);
            BorderProperty thisBorder = ((BorderProperty) thisLevel);

            // When this level sets no border at all, the combined result is returned unchanged.
            if ((thisBorder.getLeftBorder() != null) || (thisBorder.getTopBorder() != null)
                    || (thisBorder.getRightBorder() != null) || (thisBorder.getBottomBorder() != null)
                    || (thisBorder.getHorizontalBorder() != null) || (thisBorder.getVerticalBorder() != null)
                    || (thisBorder.getBetweenBorder() != null)) {
                // at these levels a side that is not on an edge of the table takes the inside border
                boolean useInsideBorders = ((hierarchy == 8)
                        || (hierarchy == 2)
                        || (hierarchy == 9)
                        || (hierarchy == 1));

                // see if we are on an edge of the table (an edge that is defined as outside border)
                boolean _leftIsEdge = leftIsEdge;
                boolean _topIsEdge = topIsEdge;
                boolean _rightIsEdge = rightIsEdge;
                boolean _bottomIsEdge = bottomIsEdge;

                // certain table style types put the cell on the table's edges
                switch (tableStyleSide) {
                    // Any tableStyleSide not listed here, including 0, leaves the edge flags as
                    // given to the constructor.
                    case 1:
                    case 3:
                    case 6:
                    case 8:
                        _bottomIsEdge = true;
                        _topIsEdge = true;
                        break;
                    case 2:
                    case 4:
                    case 5:
                    case 7:
                        _rightIsEdge = true;
                        _leftIsEdge = true;
                        break;
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        _bottomIsEdge = true;
                        _rightIsEdge = true;
                        _topIsEdge = true;
                        _leftIsEdge = true;
                        break;
                }

                // With useInsideBorders true, a side that is not an edge takes an inside border:
                // left and right take this level's vertical border, top and bottom its horizontal
                // one. Example: hierarchy 8 with only rightIsEdge true gives left = vertical and
                // right = right border. withBorders keeps current sides for null arguments, so a
                // null from this level leaves the earlier level's side in place.
                combinedBorder = combinedBorder.withBorders(
                        (!_leftIsEdge && useInsideBorders) ? thisBorder.getVerticalBorder() : thisBorder.getLeftBorder()
                        , (!_topIsEdge && useInsideBorders) ? thisBorder.getHorizontalBorder() : thisBorder.getTopBorder()
                        , (!_rightIsEdge && useInsideBorders) ? thisBorder.getVerticalBorder() : thisBorder.getRightBorder()
                        , (!_bottomIsEdge && useInsideBorders) ? thisBorder.getHorizontalBorder() : thisBorder.getBottomBorder()
                        , thisBorder.getHorizontalBorder(), thisBorder.getVerticalBorder(), thisBorder.getBetweenBorder());
            }

            // The combined border is always returned with false as the second ProcessStatus
            // argument.
            return new PropertyChaining.ProcessStatus(combinedBorder, false);
        }
    }

    /**
     * Checks to see if the objects are equal. If all the border values are equal and this is the same type of
     * object then they are considerer equal. (Note: this is NOT an object equal, but an internal value equals.)
     *
     * @param o the object to check equality to.
     * @return true if the objects are equal.
     */
    @Override
    public boolean equals(final Object o) {
        // display and offsetFrom are not compared, so two properties that differ only in those are
        // equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BorderProperty that = (BorderProperty) o;

        if (topBorder != null ? !topBorder.equals(that.topBorder) : that.topBorder != null) return false;
        if (leftBorder != null ? !leftBorder.equals(that.leftBorder) : that.leftBorder != null) return false;
        if (bottomBorder != null ? !bottomBorder.equals(that.bottomBorder) : that.bottomBorder != null) return false;
        if (rightBorder != null ? !rightBorder.equals(that.rightBorder) : that.rightBorder != null) return false;
        if (horizontalBorder != null ? !horizontalBorder.equals(that.horizontalBorder) : that.horizontalBorder != null)
            return false;
        if (verticalBorder != null ? !verticalBorder.equals(that.verticalBorder) : that.verticalBorder != null)
            return false;
        if (betweenBorder != null ? !betweenBorder.equals(that.betweenBorder) : that.betweenBorder != null)
            return false;

        return true;
    }

    /**
     * The hash code, consistent with equals.
     *
     * @return the hashcode for this object
     */
    @Override
    public int hashCode() {
        // Hashes the same seven borders as equals, with the usual 31 multiplier. display and
        // offsetFrom are left out to stay consistent with equals.
        int result = topBorder != null ? topBorder.hashCode() : 0;
        result = 31 * result + (leftBorder != null ? leftBorder.hashCode() : 0);
        result = 31 * result + (bottomBorder != null ? bottomBorder.hashCode() : 0);
        result = 31 * result + (rightBorder != null ? rightBorder.hashCode() : 0);
        result = 31 * result + (horizontalBorder != null ? horizontalBorder.hashCode() : 0);
        result = 31 * result + (verticalBorder != null ? verticalBorder.hashCode() : 0);
        result = 31 * result + (betweenBorder != null ? betweenBorder.hashCode() : 0);

        return result;
    }

    /**
     * Return a printable representation of border.
     *
     * @return the individual border values
     */
    @Override
    public String toString() {
        // display and offsetFrom are not printed.
        return "BorderProperty{between=" + betweenBorder + ", top=" + topBorder + ", left=" + leftBorder
                + ", bottom=" + bottomBorder + ", right=" + rightBorder + ", horizontal=" + horizontalBorder
                + ", vertical=" + verticalBorder + '}';
    }

    /**
     * Returna a new BorderProperty that is a scaled version of this Border Property.
     *
     * @param pct the percentage to scale by.
     * @return the scaled (and therefor new) border property.
     */
    public BorderProperty scale(double pct) {
        // Null sides stay null. Display and offsetFrom are not carried into the scaled copy.
        return new BorderProperty(leftBorder == null ? null : leftBorder.scale(pct)
                , topBorder == null ? null : topBorder.scale(pct)
                , rightBorder == null ? null : rightBorder.scale(pct)
                , bottomBorder == null ? null : bottomBorder.scale(pct)
                , horizontalBorder == null ? null : horizontalBorder.scale(pct)
                , verticalBorder == null ? null : verticalBorder.scale(pct)
                , betweenBorder == null ? null : betweenBorder.scale(pct)
        );
    }

    /**
     * Internal constructor to set the lists of settings.
     *
     * @param fields the border fields (from the property setting list).
     */
    public BorderProperty(final BorderFields fields) {
        // An absent field leaves its side null, the same as a null argument to the other
        // constructors. Display and offsetFrom are always null here.
        display = null;
        offsetFrom = null;
        if (fields.top != null)
            topBorder = fields.top;
        else
            topBorder = null;
        if (fields.left != null)
            leftBorder = fields.left;
        else
            leftBorder = null;
        if (fields.bottom != null)
            bottomBorder = fields.bottom;
        else
            bottomBorder = null;
        if (fields.right != null)
            rightBorder = fields.right;
        else
            rightBorder = null;
        if (fields.horizontal != null)
            horizontalBorder = fields.horizontal;
        else
            horizontalBorder = null;
        if (fields.vertical != null)
            verticalBorder = fields.vertical;
        else
            verticalBorder = null;
        if (fields.between != null)
            betweenBorder = fields.between;
        else
            betweenBorder = null;
    }

    /**
     * Build a property with the defaults filled in. Allows us to report what is actually used.
     *
     * @param b the original property
     * @return the property with defaults filled in
     */
    public static BorderProperty withDefaults(BorderProperty b) {
        // A null property yields the shared DEFAULT, whose display and offsetFrom are null. A
        // non-null property gets ALL_PAGES and PAGE filled in instead.
        if (b == null)
            return DEFAULT;

        Border left = b.getLeftBorder();
        Border right = b.getRightBorder();
        Border top = b.getTopBorder();
        Border bottom = b.getBottomBorder();
        Border horizontal = b.getHorizontalBorder();
        Border vertical = b.getVerticalBorder();
        Border between = b.getBetweenBorder();

        // Every null side is replaced by Border.DEFAULT, so the result never has a null border.
        BorderProperty rtn = new BorderProperty(b.display != null ? b.display : ALL_PAGES
                , b.offsetFrom != null ? b.offsetFrom : PAGE
                , left != null ? left : Border.DEFAULT, top != null ? top : Border.DEFAULT
                , right != null ? right : Border.DEFAULT, bottom != null ? bottom : Border.DEFAULT
                , horizontal != null ? horizontal : Border.DEFAULT, vertical != null ? vertical : Border.DEFAULT
                , between != null ? between : Border.DEFAULT);
        return rtn;
    }
}
