/*
 * Holds the attribute names the HTML parser recognizes as lower-case string constants. The class
 * is abstract and declares nothing but these constants, so it only serves as a shared place to
 * spell each name once.
 */
package net.evsavo.format.htm.parse;

/**
 * Lists all HTML attribute names recognized by the HTML parser.
 */
abstract class HtmlAttributeNames
{
   public static final String ALT="alt";
   public static final String ALIGN="align";
   public static final String BGCOLOR="bgcolor";
   public static final String BORDER="border";
   public static final String CLASS="class";
   public static final String COLOR="color";
   public static final String COLSPAN="colspan";
   public static final String FACE="face";
   public static final String HREF="href";
   public static final String ROWSPAN="rowspan";
   public static final String SIZE="size";
   public static final String SRC="src";
   public static final String STYLE="style";
   public static final String WIDTH="width";
   public static final String HEIGHT="height";
}
