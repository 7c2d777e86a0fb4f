package net.evsavo.xmlreport.layout;

/**
 * Resolution rules for absolute positioning of floating elements, kept as
 * plain functions.
 */
final class PositionRules {
    private PositionRules() {
    }

    /**
     * Resolves a horizontal position that is relative to the inside/outside
     * edge of the page according to the page's parity.
     *
     * @param posHorizRel the horizontal relation
     * @param numPages    the current page number (absolute)
     * @return the resolved horizontal relation
     */
    static int resolveHorizontal(int posHorizRel, int numPages) {
        // Relation 12 becomes 14 on odd pages and 15 on even ones; 13 is the reverse. Page 3 with
        // 12 gives 14, page 4 gives 15. Other relations pass through unchanged.
        switch (posHorizRel) {
            case 12:
                return (numPages & 1) == 1 ? 14 : 15;

            case 13:
                return (numPages & 1) == 0 ? 14 : 15;

            default:
                return posHorizRel;
        }
    }

    /**
     * Resolves a vertical position that is relative to the inside/outside edge
     * of the page according to the page's parity.
     *
     * @param posVertRel the vertical relation
     * @param numPages   the current page number (absolute)
     * @return the resolved vertical relation
     */
    static int resolveVertical(int posVertRel, int numPages) {
        // Relation 24 becomes 23 on odd pages and 22 on even ones; 25 is the reverse; others pass
        // through.
        switch (posVertRel) {
            case 24:
                return (numPages & 1) == 1 ? 23
                        : 22;

            case 25:
                return (numPages & 1) == 0 ? 23
                        : 22;

            default:
                return posVertRel;
        }
    }

    /**
     * Decides whether a floating shape goes behind the text. Excel shapes
     * go behind; PowerPoint shapes always go in front; otherwise only body
     * stories qualify, depending on wrap type, z-index and vertical relation.
     *
     * @param isExcel             the story is an Excel story
     * @param isPowerPoint        the story is a PowerPoint story
     * @param storyKind           the story kind
     * @param wrapType            the wrap type
     * @param zIndex              the shape's z-index
     * @param positionVerticalRel the vertical position relation
     */
    static boolean isPlacedBehindText(boolean isExcel, boolean isPowerPoint, int storyKind, byte wrapType,
                                      long zIndex, int positionVerticalRel) {
        // Checked first, so a story flagged as both Excel and PowerPoint goes behind.
        if (isExcel)
            return true;
        if (isPowerPoint)
            return false;
        // Only story kind 0 with a wrap type other than 110, a z-index of zero or more, and
        // vertical relation 20 or 21.
        return storyKind == 0 && wrapType != 110
                && zIndex >= 0
                && (positionVerticalRel == 21
                || positionVerticalRel == 20);
    }
}
