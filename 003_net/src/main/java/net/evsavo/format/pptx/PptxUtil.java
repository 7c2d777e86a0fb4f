package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement2;

/**
 * Static functions to help in working with PPTX (avoid duplicate code).
 */
public final class PptxUtil {
    /**
     * True for the six DrawingML color tags; the match is exact and case-sensitive, including the
     * a: prefix.
     */
    public static boolean isColorElement(String elemName)
    {
      return (elemName.equals("a:hslClr") || elemName.equals("a:prstClr") || elemName.equals("a:schemeClr") || elemName.equals("a:scrgbClr") || elemName.equals("a:srgbClr") || elemName.equals("a:sysClr"));
    }

    /**
     * True for the twelve theme color slot tags, from a:lt1 through a:hlink.
     */
    public static boolean isThemeColorName(String elemName)
    {
      return (elemName.equals("a:lt1") || elemName.equals("a:lt2") || elemName.equals("a:dk1") || elemName.equals("a:dk2") || elemName.equals("a:accent1") ||
              elemName.equals("a:accent2") || elemName.equals("a:accent3") || elemName.equals("a:accent4") || elemName.equals("a:accent5") ||
              elemName.equals("a:accent6") || elemName.equals("a:folHlink") || elemName.equals("a:hlink"));
    }

    /**
     * True for the vertical and horizontal band tags only.
     */
    public static boolean isBandStyle(String elemName)
    {
      return (elemName.equals("a:band1V") || elemName.equals("a:band2V") || elemName.equals("a:band1H") || elemName.equals("a:band2H"));
    }

    /**
     * True for the first and last row and column flag tags.
     */
    public static boolean isTableStyleFlag(String elemName)
    {
      return (elemName.equals("a:lastCol") || elemName.equals("a:lastRow") || elemName.equals("a:firstCol") || elemName.equals("a:firstRow"));
    }

    /**
      * Returns the outline level of the specified element.
      *
      * @param parentElem The element who's outline level is returned. Typically it is a:txBody or a:p
      * @return the outline level, zero based.
      */
    public static int getLevel(XmlElement2 parentElem)
    {
        // Only the first a:pPr descendant is read; without it, or without lvl, the level is 0.
        XmlElement2 pPrElem = parentElem.findDescendant("a:pPr");
        if (pPrElem == null || !pPrElem.hasAttribute("lvl"))
            return 0;

        String level = pPrElem.getAttribute("lvl").getValue();
        // Integer.parseInt throws NumberFormatException when lvl is not a whole number.
        return Integer.parseInt(level);
    }

    /**
      * Returns the xml tag for the pPr for the specified element.
      *
      * @param parentElem The element who's pPr tag we are looking for. Typically it is a:txBody or a:p
      * @return the pPr tag
      */
    public static String getLevelPprTag(XmlElement2 parentElem)
    {
        int level = getLevel(parentElem);
        // Level 0 gives a:lvl1pPr and level 2 gives a:lvl3pPr.
        return "a:lvl" + (level+1) + "pPr";
    }

    /**
      * Returns the spacing given by the a:spcPts or a:spcPct descendant of the element.
      *
      * @param parentElem The element who's spacing we are looking for.
      * @param fontSize the size of the font.
      * @return the spacing, or 0 if none is set.
      */
    public static int getSpacing(XmlElement2 parentElem, int fontSize)
    {

        XmlElement2 lnSpace = parentElem.findDescendant("a:spcPts");
        XmlElement2 lnSpaceP = parentElem.findDescendant("a:spcPct");
        // a:spcPts wins when both exist. For example, val 1200 returns 1200 × 20 = 24000.
        if (lnSpace != null)
            return (int)(float)Integer.parseInt(lnSpace.getAttribute("val").getValue()) * 20;
        // With fontSize 2400 and val 150000: 2400 × 1.5 / 100 × 20 = 720.
        if (lnSpaceP != null)
            return (int)(fontSize * (Integer.parseInt(lnSpaceP.getAttribute("val").getValue()) / 100000f) / 100f * 20f);
        return 0;
    }

}
