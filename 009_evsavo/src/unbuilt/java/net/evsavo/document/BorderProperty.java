package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.document.model.TableBorders;

/**
 * 이 class 는 테이블 셀의 테두리 속성을 나타냅니다.
 *
 */
public final class BorderProperty implements Serializable {
    /**
     * Shared instance with all seven edges set to Border.DEFAULT. withDefaults returns this object
     * itself for a null input, not a copy.
     */
    public static BorderProperty DEFAULT = new BorderProperty(Border.DEFAULT, Border.DEFAULT, Border.DEFAULT,
            Border.DEFAULT, Border.DEFAULT, Border.DEFAULT, Border.DEFAULT);
    public static final String LEFT = "left";
    public static final String TOP = "top";
    public static final String RIGHT = "right";
    public static final String BOTTOM = "bottom";
    public static final String HORIZONTAL = "horizontal";
    public static final String VERTICAL = "vertical";
    public static final String BETWEEN = "between";

    /**
     * Used when withSides gets a null side list. Sides are matched by substring, so any separator
     * works, and the ';' joins are only for reading.
     */
    private static final String ALL_SIDES = LEFT + ";" + TOP + ";" + RIGHT + ";" + BOTTOM + ";" + HORIZONTAL + ";"
            + VERTICAL + ";" + BETWEEN;
    private final Border top;
    private final Border left;
    private final Border bottom;
    private final Border right;
    // table border properties:
    private final Border horizontal;
    private final Border vertical;
    private final Border between;

    /**
     * Leaves the three interior edges null. overlay treats null as "not specified" and keeps the
     * base edge in that position.
     */
    public BorderProperty(Border left, Border top, Border right, Border bottom) {
        this(left, top, right, bottom, null, null, null);
    }

    public BorderProperty(Border left, Border top, Border right, Border bottom, Border horizontal, Border vertical,
            Border between) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.horizontal = horizontal;
        this.vertical = vertical;
        this.between = between;
    }

    /**
     * 이 메소드는 기본 테두리와 특정 테두리를 겹쳐서 새로운 테두리 객체를 만듭니다.
     *
     * @param left the left edge.
     * @param top the top edge.
     * @param right the right edge.
     * @param bottom the bottom edge.
     * @param horizontal interior horizontal edges.
     * @param vertical interior vertical edges.
     * @param between the between edges.
     * @return a new BorderProperty with new edges.
     */
    public BorderProperty overlay(Border left, Border top, Border right, Border bottom, Border horizontal,
            Border vertical, Border between) {
        // Each null argument keeps this object's edge and each non-null one replaces it. This
        // object is not changed; a new one is always returned.
        return new BorderProperty(left != null ? left : this.left, top != null ? top : this.top,
                right != null ? right : this.right, bottom != null ? bottom : this.bottom,
                horizontal != null ? horizontal : this.horizontal, vertical != null ? vertical : this.vertical,
                between != null ? between : this.between);
    }

    /**
     * 이 메소드는 지정된 사이드에 주어진 설정을 겹쳐서 새로운 테두리를 생성합니다.
     * @param sides sides from ALL_SIDES (null means all sides).
     * @param size border width.
     * @param space border spacing.
     * @param color border color.
     * @return a new BorderProperty with setting(s) overlaid as specified.
     */
    public BorderProperty withSides(String sides, Integer size, Integer space, ColorProperty color) {
        // Sides are matched with contains, so "top;left" selects exactly those two edges. A
        // selected edge that is null stays null. Unselected edges are passed through as the same
        // references.
        if (sides == null)
            sides = ALL_SIDES;
        return new BorderProperty(sides.contains(LEFT) && left != null ? left.withSettings(size, space, color) : left,
                sides.contains(TOP) && top != null ? top.withSettings(size, space, color) : top,
                sides.contains(RIGHT) && right != null ? right.withSettings(size, space, color) : right,
                sides.contains(BOTTOM) && bottom != null ? bottom.withSettings(size, space, color) : bottom,
                sides.contains(HORIZONTAL) && horizontal != null ? horizontal.withSettings(size, space, color) : horizontal,
                sides.contains(VERTICAL) && vertical != null ? vertical.withSettings(size, space, color) : vertical,
                sides.contains(BETWEEN) && between != null ? between.withSettings(size, space, color) : between);
    }

    public Border getTop() {
        return top;
    }

    public Border getLeft() {
        return left;
    }

    public Border getBottom() {
        return bottom;
    }

    public Border getRight() {
        return right;
    }

    public Border getHorizontal() {
        return horizontal;
    }

    public Border getVertical() {
        return vertical;
    }

    public Border getBetween() {
        return between;
    }

    /**
     * 이 메소드는 파라미터의 이름의 테두리를 반환합니다.
     * @param side LEFT, TOP, RIGHT, BOTTOM, HORIZONTAL, VERTICAL, 또는 BETWEEN 중 하나입니다.
     * @return 해당 사이드의 테두리 (null 일 수 있습니다).
     * @throws IllegalArgumentException 올바른 사이드 이름이 아닌 경우.
     */
    public Border getSide(String side) {
        // Unlike withSides, this needs an exact, case-sensitive name and a non-null side. A name
        // such as "top;left" throws.
        if (side.equals(LEFT))
            return left;
        if (side.equals(TOP))
            return top;
        if (side.equals(RIGHT))
            return right;
        if (side.equals(BOTTOM))
            return bottom;
        if (side.equals(HORIZONTAL))
            return horizontal;
        if (side.equals(VERTICAL))
            return vertical;
        if (side.equals(BETWEEN))
            return between;
        throw new IllegalArgumentException("side " + side + " not a legal border side");
    }

    /**
     * Counts only the four outer edges; the horizontal, vertical and between edges are ignored. A
     * null edge and an edge that reports isNone are both skipped, so the result is 0 to 4.
     */
    public int countSetSides() {
        int count = 0;
        if (left != null && !left.isNone())
            count++;
        if (top != null && !top.isNone())
            count++;
        if (right != null && !right.isNone())
            count++;
        if (bottom != null && !bottom.isNone())
            count++;
        return count;
    }

    /**
     * True when all seven edges are null or none. A property with every edge null counts as none.
     */
    public boolean isNone() {
        if (top != null && !top.isNone())
            return false;
        if (left != null && !left.isNone())
            return false;
        if (bottom != null && !bottom.isNone())
            return false;
        if (right != null && !right.isNone())
            return false;
        if (horizontal != null && !horizontal.isNone())
            return false;
        if (vertical != null && !vertical.isNone())
            return false;
        return between == null || between.isNone();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        BorderProperty borderProperty = (BorderProperty) o;

        // All seven edges are compared null-safely. Keep this list in step with hashCode, which
        // uses the same fields.
        if (top != null ? !top.equals(borderProperty.top) : borderProperty.top != null)
            return false;
        if (left != null ? !left.equals(borderProperty.left) : borderProperty.left != null)
            return false;
        if (bottom != null ? !bottom.equals(borderProperty.bottom) : borderProperty.bottom != null)
            return false;
        if (right != null ? !right.equals(borderProperty.right) : borderProperty.right != null)
            return false;
        if (horizontal != null ? !horizontal.equals(borderProperty.horizontal) : borderProperty.horizontal != null)
            return false;
        if (vertical != null ? !vertical.equals(borderProperty.vertical) : borderProperty.vertical != null)
            return false;
        return between != null ? between.equals(borderProperty.between) : borderProperty.between == null;

    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, with a null edge adding 0.
        int result = top != null ? top.hashCode() : 0;
        result = 31 * result + (left != null ? left.hashCode() : 0);
        result = 31 * result + (bottom != null ? bottom.hashCode() : 0);
        result = 31 * result + (right != null ? right.hashCode() : 0);
        result = 31 * result + (horizontal != null ? horizontal.hashCode() : 0);
        result = 31 * result + (vertical != null ? vertical.hashCode() : 0);
        result = 31 * result + (between != null ? between.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "BorderProperty{" + "between=" + between + ", top=" + top + ", left=" + left + ", bottom=" + bottom
                + ", right=" + right + ", horizontal=" + horizontal + ", vertical=" + vertical + '}';
    }

    /**
     * 이 메소드는 각 테두리를 주어진 비율로 크기 조절한 새로운 BorderProperty 를 반환합니다.
     *
     * @param factor the scale factor.
     * @return the result.
     */
    public BorderProperty scale(double factor) {
        // Null edges stay null. They are not replaced with a scaled default.
        return new BorderProperty(left == null ? null : left.scale(factor), top == null ? null : top.scale(factor),
                right == null ? null : right.scale(factor), bottom == null ? null : bottom.scale(factor),
                horizontal == null ? null : horizontal.scale(factor),
                vertical == null ? null : vertical.scale(factor), between == null ? null : between.scale(factor));
    }

    /**
     * Create a BorderProperty from its IR equivalent.
     * @param b the IR equivalent.
     */
    public BorderProperty(TableBorders b) {
        // b must be non-null. Each edge reference is taken from the IR as is, and a missing edge
        // stays null.
        if (b.top != null)
            this.top = b.top;
        else
            this.top = null;
        if (b.left != null)
            this.left = b.left;
        else
            this.left = null;
        if (b.bottom != null)
            this.bottom = b.bottom;
        else
            this.bottom = null;
        if (b.right != null)
            this.right = b.right;
        else
            this.right = null;
        if (b.horizontal != null)
            this.horizontal = b.horizontal;
        else
            this.horizontal = null;
        if (b.vertical != null)
            this.vertical = b.vertical;
        else
            this.vertical = null;
        if (b.between != null)
            this.between = b.between;
        else
            this.between = null;
    }

    /**
     * 이 메소드는 누락된 보더 사이드를 기본 테두리로 채운 BorderProperty 를 반환합니다.
     * null 이 주어지면 기본값 집합을 반환합니다.
     *
     * @param inProperty the borderProperty.
     * @return the BorderProperty with defaults.
     * @see Border#DEFAULT
     */
    public static BorderProperty withDefaults(BorderProperty inProperty) {
        // Only null edges are filled with Border.DEFAULT. An edge that is set but reports isNone
        // is kept as it is.
        if (inProperty == null)
            return DEFAULT;
        Border left = inProperty.getLeft();
        Border right = inProperty.getRight();
        Border top = inProperty.getTop();
        Border bottom = inProperty.getBottom();
        Border horizontal = inProperty.getHorizontal();
        Border vertical = inProperty.getVertical();
        Border between = inProperty.getBetween();
        return new BorderProperty(left != null ? left : Border.DEFAULT, top != null ? top : Border.DEFAULT,
                right != null ? right : Border.DEFAULT, bottom != null ? bottom : Border.DEFAULT,
                horizontal != null ? horizontal : Border.DEFAULT, vertical != null ? vertical : Border.DEFAULT,
                between != null ? between : Border.DEFAULT);
    }

    /**
     * 이 클래스는 부모와 자식 테두리 속성의 병합을 처리합니다.
     */
    public static class ProcessBorder implements PropertyChaining.ProcessProperty {
        /**
         * Constructor defaults for each outer edge. process may turn more of them on for a single
         * call but never turns one off.
         */
        private boolean mirrorLeft;
        private boolean mirrorTop;
        private boolean mirrorRight;
        private boolean mirrorBottom;

        /**
         * Create a new processor.
         * @param left whether to mirror the left edge.
         * @param top whether to mirror the top edge.
         * @param right whether to mirror the right edge.
         * @param bottom whether to mirror the bottom edge.
         */
        public ProcessBorder(boolean left, boolean top, boolean right, boolean bottom) {
            mirrorLeft = left;
            mirrorTop = top;
            mirrorRight = right;
            mirrorBottom = bottom;
        }

        @Override
        public PropertyChaining.ProcessStatus process(Object pe, Object ce, int cea, int cei) {
            // if and only if we're all null leave stuff alone.
            BorderProperty parent = (BorderProperty) pe;
            // pe and ce must both be BorderProperty, and ce must be non-null.
            BorderProperty child = (BorderProperty) ce;
            // When the child has no edge at all, the parent is returned unchanged. A single
            // non-null child edge is enough to take the overlay path.
            if (child.getLeft() == null && child.getTop() == null && child.getRight() == null && child.getBottom() == null
                    && child.getHorizontal() == null && child.getVertical() == null && child.getBetween() == null)
                return new PropertyChaining.ProcessStatus(pe, false);

            // Only these four cea values enable interior substitution. In that mode, an outer edge
            // whose mirror flag is off takes the child's vertical border for left and right, and
            // its horizontal border for top and bottom. overlay keeps the parent's edge where that
            // border is null. Example: cea 8 and an unmatched cei with no mirror flags: a child
            // with a left edge set but vertical null keeps the parent's left edge.
            boolean mirrorInherits = (cea == 8 || cea == 2 || cea == 9 || cea == 1);
            // Local copies, so the per-call widening below does not leak into later calls on the
            // same processor.
            boolean mirrorLeft = this.mirrorLeft;
            boolean mirrorTop = this.mirrorTop;
            boolean mirrorRight = this.mirrorRight;
            boolean mirrorBottom = this.mirrorBottom;
            // Each listed cei value forces mirroring on for the top/bottom pair, the left/right
            // pair, or all four edges. Any other value keeps the constructor flags.
            switch (cei) {
                case 1:
                case 3:
                case 6:
                case 8:
                    mirrorBottom = true;
                    mirrorTop = true;
                    break;
                case 2:
                case 4:
                case 5:
                case 7:
                    mirrorRight = true;
                    mirrorLeft = true;
                    break;
                case 9:
                case 10:
                case 11:
                case 12:
                    mirrorBottom = true;
                    mirrorRight = true;
                    mirrorTop = true;
                    mirrorLeft = true;
                    break;
                default:
                    break;
            }
            // unmirrored edges take the interior borders when inheriting
            parent = parent.overlay(!mirrorLeft && mirrorInherits ? child.getVertical() : child.getLeft(),
                    !mirrorTop && mirrorInherits ? child.getHorizontal() : child.getTop(),
                    !mirrorRight && mirrorInherits ? child.getVertical() : child.getRight(),
                    !mirrorBottom && mirrorInherits ? child.getHorizontal() : child.getBottom(),
                    child.getHorizontal(), child.getVertical(), child.getBetween());
            // we always use the child if the child is not null - if the child is 0/null, we
            // use the parent's.
            return new PropertyChaining.ProcessStatus(parent, false);
        }
    }
}
