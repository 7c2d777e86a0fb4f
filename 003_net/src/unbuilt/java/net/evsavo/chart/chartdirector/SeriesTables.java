/*
 * Static helpers for chart series: fixed color tables combined into palettes sized by series
 * count, null filling and unboxing of value arrays, two small numeric formulas, and conversion of
 * DrawingML text-body XML into ChartDirector markup strings. The static initializer fills the
 * palette arrays once when the class loads, and palettesBySeriesCount maps each series count from
 * 1 to 30 onto one of them. defaultRichText relies on parseHundredths for font sizes and
 * parseOffsetMinutes for rotation. All state is static, and the palette arrays are non-final
 * fields shared by every caller.
 */
package net.evsavo.chart.chartdirector;

import java.util.Iterator;

import net.evsavo.env.xml.XmlElement2;

import org.apache.log4j.Logger;

/**
 * Helper methods for series (graphs): conversions from the DrawingML chart XML to the strings
 * used by the ChartDirector API, and the default series color tables.
 */
public class SeriesTables
{
    public static Logger    logger          = Logger.getLogger( SeriesTables.class );

    /**
     * Color tables used as building blocks for the palettes; most hold six values, but
     * lightShade5, lightShade6 and lightShade7 hold five, and each of those only fills a five-slot
     * block at the end of a palette.
     */
    static final int[] baseColors = new int[]{
            5210557,
            12603469,
            10206041,
            8414370,
            4959430,
            16225862
        };
    static final int[] darkShade6 = new int[]{
            4551335,
            11159107,
            9020750,
            7428239,
            4298927,
            14386237
        };
    static final int[] lightShade3 = new int[]{
            9677263,
            13734802,
            12176790,
            11115453,
            9552853,
            16364944
        };
    static final int[] darkShade4 = new int[]{
            4221340,
            10371390,
            8362568,
            6902149,
            3968419,
            13400888
        };
    static final int[] lightShade5 = new int[]{
            11188951,
            14265001,
            13031084,
            12234953,
            11128540
        };
    static final int[] darkShade3 = new int[]{
            3957908,
            9846075,
            7967300,
            6507902,
            3770011,
            12743989
        };
    static final int[] darkShade7 = new int[]{
            4815025,
            11749959,
            9547603,
            7822743,
            4628921,
            15174721
        };
    static final int[] lightShade2 = new int[]{
            8297416,
            13270653,
            11454083,
            10193331,
            8174543,
            16296569
        };
    static final int[] lightShade6 = new int[]{
            11977692,
            14530229,
            13491128,
            12827344,
            11916512
        };
    static final int[] darkShade2 = new int[]{
            3760270,
            9452088,
            7638081,
            6244729,
            3572117,
            12218418
        };
    static final int[] lightShade7 = new int[]{
            12372191,
            14728380,
            13754046,
            13156564,
            12310499
        };
    static final int[] darkShade1 = new int[]{
            3693962,
            9189430,
            7440703,
            6047606,
            3505553,
            11955505
        };
    static final int[] darkShade5 = new int[]{
            4353441,
            10765120,
            8691531,
            7099530,
            4166313,
            13860666
        };
    static final int[] darkShade8 = new int[]{
            4946868,
            12012617,
            9744981,
            8019866,
            4695229,
            15503170
        };
    static final int[] lightShade1 = new int[]{
            7574725,
            13136754,
            11125625,
            9732270,
            7387085,
            16295278
        };
    static final int[] lightShade4 = new int[]{
            10597588,
            14066080,
            12636836,
            11774148,
            10537689,
            16367262
        };

    /**
     * palettesBySeriesCount maps a count n to index n-1: counts 1 to 5 share palette5, 6 uses
     * palette6, 7 to 11 use palette11, and so on up to 30; a count below 1 or above 30 falls
     * outside that array.
     */
    static int[]    palette5  = new int[5];
    static int[]    palette6  = new int[6];
    static int[]    palette11 = new int[11];
    static int[]    palette12 = new int[12];
    static int[]    palette17 = new int[17];
    static int[]    palette18 = new int[18];
    static int[]    palette23 = new int[23];
    static int[]    palette24 = new int[24];
    static int[]    palette29 = new int[29];
    static int[]    palette30 = new int[30];

    // color palette for each number of series, indexed by the series count - 1
    static Object[] palettesBySeriesCount = {
            palette5,
            palette5,
            palette5,
            palette5,
            palette5,
            palette6,
            palette11,
            palette11,
            palette11,
            palette11,
            palette11,
            palette12,
            palette17,
            palette17,
            palette17,
            palette17,
            palette17,
            palette18,
            palette23,
            palette23,
            palette23,
            palette23,
            palette23,
            palette24,
            palette29,
            palette29,
            palette29,
            palette29,
            palette29,
            palette30
    };

    /**
     * Each palette is built from consecutive blocks: slots 6k to 6k+5 copy one six-value table,
     * and a closing five-slot block copies the first five values of its table. For example
     * palette11 is darkShade6 in slots 0 to 5 followed by lightShade3 entries 0 to 4 in slots 6 to
     * 10, and palette5 is the first five baseColors. palettesBySeriesCount holds references to
     * these same arrays, so lookups see what this block writes; it runs once at class load, after
     * the field initializers above.
     */
    static
    {
        for (int i = 0; i < 5; i++)
            palette5[ i ] = baseColors[ i ];
        for (int i = 0; i < 6; i++)
            palette6[ i ] = darkShade6[ i ];

        for (int i = 0; i < 6; i++)
            palette11[ i ] = darkShade6[ i ];
        for (int i = 6; i < 11; i++)
            palette11[ i ] = lightShade3[ i - 6 ];

        for (int i = 0; i < 6; i++)
            palette12[ i ] = darkShade4[ i ];
        for (int i = 6; i < 12; i++)
            palette12[ i ] = baseColors[ i - 6 ];

        for (int i = 0; i < 6; i++)
            palette17[ i ] = darkShade4[ i ];
        for (int i = 6; i < 12; i++)
            palette17[ i ] = baseColors[ i - 6 ];
        for (int i = 12; i < 17; i++)
            palette17[ i ] = lightShade5[ i - 12 ];

        for (int i = 0; i < 6; i++)
            palette18[ i ] = darkShade3[ i ];
        for (int i = 6; i < 12; i++)
            palette18[ i ] = darkShade7[ i - 6 ];
        for (int i = 12; i < 18; i++)
            palette18[ i ] = lightShade2[ i - 12 ];

        for (int i = 0; i < 6; i++)
            palette23[ i ] = darkShade3[ i ];
        for (int i = 6; i < 12; i++)
            palette23[ i ] = darkShade7[ i - 6 ];
        for (int i = 12; i < 18; i++)
            palette23[ i ] = lightShade2[ i - 12 ];
        for (int i = 18; i < 23; i++)
            palette23[ i ] = lightShade6[ i - 18 ];

        for (int i = 0; i < 6; i++)
            palette24[ i ] = darkShade2[ i ];
        for (int i = 6; i < 12; i++)
            palette24[ i ] = darkShade6[ i - 6 ];
        for (int i = 12; i < 18; i++)
            palette24[ i ] = baseColors[ i - 12 ];
        for (int i = 18; i < 24; i++)
            palette24[ i ] = lightShade3[ i - 18 ];

        for (int i = 0; i < 6; i++)
            palette29[ i ] = darkShade2[ i ];
        for (int i = 6; i < 12; i++)
            palette29[ i ] = darkShade6[ i - 6 ];
        for (int i = 12; i < 18; i++)
            palette29[ i ] = baseColors[ i - 12 ];
        for (int i = 18; i < 24; i++)
            palette29[ i ] = lightShade3[ i - 18 ];
        for (int i = 24; i < 29; i++)
            palette29[ i ] = lightShade7[ i - 24 ];

        for (int i = 0; i < 6; i++)
            palette30[ i ] = darkShade1[ i ];
        for (int i = 6; i < 12; i++)
            palette30[ i ] = darkShade5[ i - 6 ];
        for (int i = 12; i < 18; i++)
            palette30[ i ] = darkShade8[ i - 12 ];
        for (int i = 18; i < 24; i++)
            palette30[ i ] = lightShade1[ i - 18 ];
        for (int i = 24; i < 30; i++)
            palette30[ i ] = lightShade4[ i - 24 ];
    }

    /**
     * Replaces each null entry of values with 0.
     *
     * @param values    values array to fill
     * @return    true if any entry was replaced
     */
    public static boolean fillNullsWithZero( Double[] values )
    {
        return fillListWithTableT( 0.0, values );
    }

    /**
     * Replaces each null entry of values with fillValue.
     *
     * @param fillValue    the value to place in the array
     * @param values    values array to fill
     * @return    true if any entry was replaced
     */
    public static boolean fillListWithTableT( double fillValue, Double[] values )
    {
        // The array is changed in place; the result stays false for an empty array or one with no
        // nulls, and a null array throws NullPointerException. Example: {1.0, null, 3.0} with fill
        // 0.0 becomes {1.0, 0.0, 3.0} and returns true.
        boolean           markAddTable = false;
        Double     point;
        for ( int i = 0; i < values.length; i++ )
        {
            point = values[i];
            if ( point == null )
            {
                values[i] = new Double(fillValue);
                markAddTable = true;
            }
        }
        return markAddTable;
    }

    /**
     * Copies the values into a primitive array.
     *
     * @param values    values to copy
     * @return    the values as doubles
     */
    public static double[]    toDoubleArray( Double[] values )
    {
        double[] result = new double[ values.length ];
        // Each element is auto-unboxed, so a null entry throws NullPointerException; when nulls
        // are possible, run fillNullsWithZero or fillListWithTableT first.
        for ( int i = 0; i < values.length; i++ )
            result[ i ] = values[ i ];
        return result;
    }

    /**
     * Returns the plain product, so 2.5 and 4 give 10.0.
     */
    public static double    scaleByInt( double valsN, int offset )
    {
        return valsN * offset;
    }

    /**
     * The two ints are multiplied in int arithmetic before dividing, so a product beyond the int
     * range wraps first; 30 and 2 give 60 / 1440.0, about 0.0417.
     */
    public static double    fractionOfDay(int idValue, int zRow ) 
    {
        return idValue * zRow / 1440.0;
    }

    /**
     * defaultRichText converts DrawingML rich text into ChartDirector markup for text boxes and labels.
     *
     * @return    return a String representing the markup, or null if obj is null.
     */
    public static String    defaultRichText( XmlElement2 obj, boolean adjustAngle,  double defaultSize, double scale, boolean bold )
    {
        StringBuffer buf = new StringBuffer();
        // A null obj returns null before any markup is written.
        if (obj == null)
            return null;

        buf.append( "<*block,angle=" );
        // The text-body properties give the outer block's rotation; with no rot attribute the
        // angle is 0. This outer block wraps every paragraph that follows.
        XmlElement2 r = (XmlElement2) obj.getChild( "a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:bodyPr" );
        // For rot 5400000 the angle is -90 with adjustAngle false and -180 with it true.
        int angle = (r.hasAttribute( "rot" )  ?  parseOffsetMinutes( r.getAttribute( "rot" ), adjustAngle ) : 0);
        buf.append( String.valueOf( angle ) );
        buf.append( "*>" );
        
        // Each a:p paragraph becomes an inner block with its own font tag, followed by one block
        // per a:r run.
        Iterator iter = obj.getChildren( "a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:p" ).iterator();
        while (iter.hasNext())
        {
            XmlElement2 p = (XmlElement2) iter.next();
            buf.append( "<*block*>" );
            
            // default font for this paragraph
            double defFontSize = defaultSize;
            // These defaults hold when the paragraph has no a:pPr, no a:defRPr or no sz attribute.
            String defFont = "Calibri";
            XmlElement2 pPr = (XmlElement2) p.getChild( "a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:pPr" );
            if (pPr != null)
            {
                // The typeface comes from a:latin, and a:cs is consulted only when a:latin is
                // absent; the run loop below repeats the same lookup for each run.
                XmlElement2  defRPr = (XmlElement2) pPr.getChild( "a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:defRPr" );
                if (defRPr != null)
                {
                    // sz is in hundredths of a point, so 1200 gives 12.0.
                    if (defRPr.hasAttribute( "sz" ))
                        defFontSize =  parseHundredths( defRPr.getAttribute( "sz" ) );
            
                    XmlElement2 latin = (XmlElement2) defRPr.getChild( "a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:latin" );
                    if (latin != null)
                        defFont = latin.getAttribute( "typeface" );
                    else
                    {
                        XmlElement2 cs = (XmlElement2) defRPr.getChild( "a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:cs" );
                        if (cs != null)
                            defFont = cs.getAttribute( "typeface" );
                    }
                }
            }
            
            // The paragraph font tag always carries both font and size, with Bold appended to the
            // font name when bold is true.
            buf.append( "<*font=" + defFont );
            if (bold)
                buf.append( " Bold" );
            buf.append( "," );
            buf.append( "size=" );
            // The written size is the point size times scale, so sz 1200 with scale 1.5 writes
            // 18.0; without sz it is defaultSize times scale.
            buf.append( defFontSize * scale );
            buf.append( "*>" );
            
            Iterator iter2 = p.getChildren( "a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:r" ).iterator();
            while (iter2.hasNext())
            {
                XmlElement2 run = (XmlElement2) iter2.next();
                buf.append( "<*block*>" );            
                // Each run opens its own style tag; when rPr is absent, or has neither a typeface
                // nor sz, the tag has nothing between its opening and closing marks.
                buf.append( "<*" );
                XmlElement2 rPr = (XmlElement2) run.getChild( "a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:rPr" );
                if (rPr != null)
                {
                    // font
                    String font = null;
                    XmlElement2 latin = (XmlElement2) rPr.getChild( "a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:latin" );
                    if (latin != null)
                        font = latin.getAttribute( "typeface" );
                    else
                    {
                        XmlElement2 cs = (XmlElement2) rPr.getChild( "a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:cs" );
                        if (cs != null)
                            font = cs.getAttribute( "typeface" );
                    }
                    if (font != null)
                    {
                        buf.append( "font=" );
                        buf.append( font );
                        if (bold)
                            buf.append( " Bold" );
                    }
        
                    // size
                    if (rPr.hasAttribute( "sz" ))
                    {
                        // The comma is written only when a font came first, so a run with a size
                        // but no typeface writes just the size.
                        if (font != null)
                            buf.append( "," );
                        double sz = parseHundredths( rPr.getAttribute( "sz" ) );
                        buf.append( "size=" );
                        buf.append( sz * scale );
                    }
                }
                buf.append( "*>" );
                // The text of the run's a:t child follows its style tag, and the run's block is
                // closed right after it.
                buf.append( ((XmlElement2) run.getChild( "a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:t" )).getText() );
                buf.append( "<*/*>" );
            }
            // Closes the paragraph's block once all of its runs are written.
            buf.append( "<*/*>" );
        }

        return buf.toString();
    }

    /**
     * parseHundredths converts a string of 100ths of points to a double
     *
     * @param hundredths String to be converted
     */
    public static double parseHundredths(String hundredths )
    {
        // Integer.parseInt throws NumberFormatException for non-integer text such as 11.5; 1100
        // becomes 11.0.
        return Integer.parseInt(hundredths) / 100.0;
    }

    /**
     * Converts a DrawingML rotation (60000ths of a degree) to a negated angle in degrees,
     * optionally less a further 90 degrees.
     */
    public static int    parseOffsetMinutes( String zgNegativeGreenwichFormat, boolean previousZoneState )
    {
        // Integer division truncates toward zero before the negation, so 5430000 gives 90 and then
        // -90, or -180 with the flag set; non-numeric text throws NumberFormatException.
        int angle = -1 * (new Integer(zgNegativeGreenwichFormat).intValue() / 60000);
        if (previousZoneState)
            angle -= 90;
    
        return angle;
    }
}
