package net.evsavo.chart;

/**
 * Title: ThumbnailStyles<br>
 * Description: Holds the style set for a thumbnail.
 */

public class ThumbnailStyles {

/**
 * Declares no fields or methods, so an instance carries no style data.
 */
static public class StyleThumbnailSet {
}
}
