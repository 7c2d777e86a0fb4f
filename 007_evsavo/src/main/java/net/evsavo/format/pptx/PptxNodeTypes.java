/*
 * Gathers stateless tag tests and paragraph helpers for the PPTX parser. The boolean predicates
 * classify DrawingML tag names by exact, case-sensitive string match. The paragraph helpers read
 * a:pPr levels and remove runs from an XmlElement2 paragraph, and spacingInTwips converts a
 * spacing element to twips. Nothing is cached, so every call walks the nodes again.
 */
package net.evsavo.format.pptx;

import java.util.ListIterator;

import net.evsavo.util.xml.XmlElement2;

/**
 * Static class which contains references to several node types in an XML document.
 *
 */
public final class PptxNodeTypes {
    /**
     * Define the color tags which can occur in an PPTX file.
     *
     * @param tag
     * @return True if the tag is a recognized color specifier.
     */
    public static boolean isColorTag( String tag ) {
        // Matching is exact, so a tag without the a: prefix or in other letter case returns false,
        // and a null tag throws NullPointerException.
        return ( tag.equals( "a:hslClr" ) ||
                 tag.equals( "a:prstClr" ) ||
                 tag.equals( "a:schemeClr" ) ||
                 tag.equals( "a:scrgbClr" ) ||
                 tag.equals( "a:srgbClr" ) ||
                 tag.equals( "a:sysClr" ) );
    }

    /**
     * Define the theme color tags.
     *
     * @param tag
     * @return True if the tag is a theme color specifier.
     */
    public static boolean isThemeColorTag( String tag ) {
        // Twelve names are accepted, using the same exact, prefix-sensitive match as isColorTag.
        return ( tag.equals( "a:lt1" ) ||
                 tag.equals( "a:lt2" ) ||
                 tag.equals( "a:dk1" ) ||
                 tag.equals( "a:dk2" ) ||
                 tag.equals( "a:accent1" ) ||
                 tag.equals( "a:accent2" ) ||
                 tag.equals( "a:accent3" ) ||
                 tag.equals( "a:accent4" ) ||
                 tag.equals( "a:accent5" ) ||
                 tag.equals( "a:accent6" ) ||
                 tag.equals( "a:folHlink" ) ||
                 tag.equals( "a:hlink" ) );
    }

    /**
     * Define colored band tags.
     *
     * @param tag
     * @return True if the tag is colored band.
     */
    public static boolean isBandTag( String tag ) {
        // Accepts band1 and band2 in both their V and H forms, matched exactly.
        return tag.equals( "a:band1V" ) ||
               tag.equals( "a:band2V" ) ||
               tag.equals( "a:band1H" ) ||
               tag.equals( "a:band2H" );

    }

    /**
     * Define colored table regions.
     *
     * @param tag
     * @return True if the tag is a table region.
     */
    public static boolean isTableRegionTag( String tag ) {
        // Only the four first and last row and column tags count. Band tags are tested separately
        // by isBandTag.
        return tag.equals( "a:lastCol" ) ||
               tag.equals( "a:lastRow" ) ||
               tag.equals( "a:firstCol" ) ||
               tag.equals( "a:firstRow" );

    }

    /**
     * Removes the child at the index of the last run in the paragraph (index 0 if there is no run).
     *
     * @param ndP
     */
    public static void setLastRunIndex( XmlElement2 ndP ) {
        // Removes the last a:r child of the paragraph. If the paragraph has no a:r, it removes
        // child 0 instead.
        int elemOn = 0;
        // Example: children a:pPr, a:r, a:r, a:endParaRPr give index 2, the position of the last
        // run.
        int index = 0;
        // The iterator is raw and each element is cast to XmlElement2, so getChildren must hold
        // only that type.
        ListIterator li = ndP.getChildren().listIterator();
        while ( li.hasNext() ) {
            XmlElement2 child = (XmlElement2) li.next();
            if ( child.getTagName().equals( "a:r" ) ) {
                index = elemOn;
            }
            elemOn++;
        }
        // Removal happens after the scan, so the list is not changed while the iterator walks it.
        ndP.removeChildAt( index );
    }

    /**
     * Returns the level from the given paragraph.
     *
     * @param ndP
     * @return the paragraph level.
     */
    public static int getParagraphLevel( XmlElement2 ndP ) {
        // lvl is zero-based and missing means level 0. A non-numeric lvl makes parseInt throw
        // NumberFormatException.
        XmlElement2 ndpPr = ndP.findDescendant( "a:pPr" );
        if ( ndpPr != null && ndpPr.hasAttribute( "lvl" ) ) {
            return Integer.parseInt( ndpPr.getAttribute( "lvl" ).getValue() );
        } else {
            return 0;
        }
    }

    /**
     * Returns a text string with the pPr tag name based on the current level of the paragraph.
     *
     * @param paragraph
     * @return current pPr tag name.
     */
    public static String getLevelPprTag( XmlElement2 paragraph ) {
        // Maps the zero-based level to the one-based style tag, so lvl 0 gives "a:lvl1pPr" and lvl
        // 2 gives "a:lvl3pPr".
        return "a:lvl" + ( ( getParagraphLevel( paragraph ) + 1 ) + "pPr" );
    }

    /**
     * Returns the spacing in twips.
     *
     * @param spc
     * @param largestFontSzInPara Example - 1000 :: font size of 10.
     * @return the spacing in twips.
     */
    public static int spacingInTwips( XmlElement2 spc, int largestFontSzInPara ) {
        // If both a:spcPts and a:spcPct are present, a:spcPts wins. If neither is present, the
        // result is 0.
        XmlElement2 spcPts = spc.findDescendant( "a:spcPts" );
        XmlElement2 spcPct = spc.findDescendant( "a:spcPct" );
        if ( spcPts != null ) {
            // val is in hundredths of a point and is truncated to whole points before the
            // conversion. For example, 1250 becomes 12pt, which is 240 twips.
            float val = Integer.parseInt( spcPts.getAttribute( "val" ).getValue() );
            // The float division and int cast truncate toward zero, so 99 gives 0 twips and -150
            // gives -20.
            return ( (int) ( val / 100 ) ) * 20;
        } else if ( spcPct != null ) {
            // val is in thousandths of a percent of the largest font size. For example, 150000
            // with a size of 1000 gives 1500, which is 15pt or 300 twips.
            float val = Integer.parseInt( spcPct.getAttribute( "val" ).getValue() );
            // val / 100000 is the factor on the font size, so 150000 means 1.5 times. temp stays
            // in hundredths of a point.
            float temp = largestFontSzInPara * ( val / 100000 );
            // temp / 100 gives points and * 20 gives twips. The cast truncates only here, so
            // fractions of a point survive until the end: 1250 × 1.5 = 1875, which is 18.75pt and
            // gives 375 twips.
            return (int) ( temp / 100 * 20 );
        } else {
            return 0;
        }
    }

    /**
     * Tag-name constants for the background fill style list and graphic data, in the same prefixed
     * form the predicates use.
     */
    public static final String BG_FILL_STYLE_LST = "a:bgFillStyleLst";

    public static final String GRAPHIC_DATA = "a:graphicData";

    /**
     * Tag-name constants for the theme root, graphic frame and picture elements. Compare them with
     * equals, as the predicates do.
     */
    public static final String THEME = "a:theme";
    public static final String GRAPHIC_FRAME = "p:graphicFrame";
    public static final String PIC = "p:pic";

}// end class PptxNodeTypes
