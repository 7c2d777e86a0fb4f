/*
 * Container for chart style types; StyleThumbnailSet has no members.
 */
package net.evsavo.chart;

public class ChartStyles
{

    public static class StyleThumbnailSet
    {
    }

}
