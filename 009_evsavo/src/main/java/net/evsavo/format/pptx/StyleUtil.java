package net.evsavo.format.pptx;

import java.util.ListIterator;
import net.evsavo.util.xml.Element2;

/**
 * A utility class for evaluating style content
 */
public final class StyleUtil {

    public static final String GRAPHIC_FRAME = "p:graphicFrame";
    public static final String GRAPHIC_DATA = "a:graphicData";
    public static final String BG_FILL_STYLE_LST = "a:bgFillStyleLst";
    public static final String THEME = "a:theme";
    public static final String PIC = "p:pic";

    /**
     * Is this element one of the DrawingML options for specifying a color used in themes?
     * Examples include <code>a:srgbClr</code> and <code>a:hslClr</code>.
     *
     * @param element the name of the element
     * @return true if this element is one of the DrawingML options for specifying a color used in themes.
     */

    public static boolean isColorChoice(String element) {
        // Names match exactly, prefix included, so an element such as "srgbClr" without "a:" is
        // not a color choice.
        return element.equals("a:hslClr")
                || element.equals("a:prstClr")
                || element.equals("a:schemeClr")
                || element.equals("a:scrgbClr")
                || element.equals("a:srgbClr")
                || element.equals("a:sysClr");
    }

    /**
     * Is this element one of the possible color names specifiable in themes and master slides?
     *
     * @param element the name of the element
     * @return true if this element is one of the possible color names specifiable in themes and master slides
     */
    public static boolean isThemeColorName(String element) {
        return element.equals("a:lt1")
                || element.equals("a:lt2")
                || element.equals("a:dk1")
                || element.equals("a:dk2")
                || element.equals("a:accent1")
                || element.equals("a:accent2")
                || element.equals("a:accent3")
                || element.equals("a:accent4")
                || element.equals("a:accent5")
                || element.equals("a:accent6")
                || element.equals("a:folHlink")
                || element.equals("a:hlink");
    }

    /**
     * Returns whether this element is a band style as defined in <code>a:tblBg</code>
     *
     * @param element the name of the element
     * @return true if this element is a band style as defined in <code>a:tblBg</code>.
     */
    public static boolean isBandStyle(String element) {
        return element.equals("a:band1V")
                || element.equals("a:band2V")
                || element.equals("a:band1H")
                || element.equals("a:band2H");
    }

    /**
     * Returns whether this element is a first/last style as defined in <code>a:tblBg</code>
     *
     * @param element the name of the element
     * @return true if this element is a first/last style as defined in <code>a:tblBg</code>.
     */
    public static boolean isFirstLastStyle(String element) {
        return element.equals("a:lastCol")
                || element.equals("a:lastRow")
                || element.equals("a:firstCol")
                || element.equals("a:firstRow");
    }

    /**
     * Finds the index of the last <code>a:r</code> child of this element and removes the child
     * at that index.
     *
     * @param e the element whose text runs should be truncated
     */
    public static void truncateAfterLastRun(Element2 e) {
        // lastIndex starts at 0, so when there is no a:r child the first child is removed, and
        // removeChildAt(0) is still called on an empty list.
        int counter = 0;
        int lastIndex = 0;
        ListIterator<Element2> i = e.getChildren().listIterator();
        // get last element before new text run
        while (i.hasNext()) {
            // Later matches overwrite earlier ones; for example, children [pPr, r, r, endParaRPr]
            // give index 2.
            if (i.next().getName().equals("a:r")) lastIndex = counter;
            counter++;
        }
        e.removeChildAt(lastIndex);
    }

    /**
     * Searches any descendant of this element for a a:pPr element and gets its level
     *
     * @return Integer value of its level. Defaults to 0 if unspecified.
     */
    public static int getLevel(Element2 e) {
        // Only the first a:pPr found is consulted; a non-integer lvl throws NumberFormatException.
        Element2 pPrElement = e.findDescendant("a:pPr");
        if (pPrElement != null && pPrElement.hasAttribute("lvl")) {
            return Integer.parseInt(pPrElement.getAttribute("lvl").getValue());
        } else {
            return 0;
        }
    }

    /**
     * Get the name of the level paragraph properties element, a:lvl*pPr, where * is the level plus one.
     *
     * @return String to get the generic pPr element.
     */
    public static String getLevelPPrName(Element2 e) {
        // For example, lvl 0 gives "a:lvl1pPr" and lvl 2 gives "a:lvl3pPr".
        return "a:lvl" + (getLevel(e) + 1) + "pPr";
    }

    /**
     * Computes text spacing based on a specified font
     *
     * @param e    element containing spacing data
     * @param size the size of the font to be used
     * @return integer amount of space before
     */
    public static int computeSpacing(Element2 e, int size) {
        // Returns twips. When both a:spcPts and a:spcPct are present, the point value wins.
        Element2 spacingPts = e.findDescendant("a:spcPts");
        Element2 spacingPercentage = e.findDescendant("a:spcPct");
        if (spacingPts != null) {
            // the value is in hundredths of a point
            float points = (int) (Integer.parseInt(spacingPts.getAttribute("val").getValue()) / 100f);
            return 20 * (int) points;
        } else if (spacingPercentage != null) {
            // val is in thousandths of a percent and size in hundredths of a point; for example,
            // val 150000 with size 1800 gives 27 points and returns 540.
            float percentage = Integer.parseInt(spacingPercentage.getAttribute("val").getValue()) / 100000f;
            float points = size * percentage / 100f;
            return (int) (points * 20f);
        } else {
            return 0;
        }
    }

}
