package app.print;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementLine;
import net.evsavo.document.ElementPara;

/**
 * This handles drawing text runs.
 * A text run is characters that share the same display & same styles & same alignment
 * and are on the same line.
 *
 * @class TextRunDrawer
 */
public class TextRunDrawer implements Drawable
{
   /** Text to draw. */
   private String text; 
   /** X position of text to draw. */
   private float x;
   /** Y position of text to draw. */
   private float y;
   /** Character properties used to draw the text. */
   private ElementChar elementChar;
   /** The font name used to draw the text. */
   private String fontName;
   /** The line the text is on. */
   private ElementLine line;
   /** Width of the entire text. */
   private int textWidth; 
   private float lineWidth; 
   private boolean drawString;
   /** Spacing between lines of text. */
   private float spacing; 
   /** Determines how to display the text (normal or caps). */
   private int allCaps; 

   /** Background color to use with the text. */
   private net.evsavo.document.RgbColor background; 
   /** Foreground color to use with the text. */
   private net.evsavo.document.RgbColor foreground;

   /** The last character drawn is a space character to the right. */
   private boolean trailingSpace; 

   /** Medium line stroke (used when drawing underlines and strike throughs). */
   private final static BasicStroke mediumStroke = new BasicStroke(10f);
   /** Thick line stroke (used when drawing thick underlines). */
   private final static BasicStroke thickStroke = new BasicStroke(20f);

   /**
    * Constructor.
    * Calculates & sets the foreground & background color to use when drawing the text.
    * The background color is the character back color if set, else the paragraph background
    * if it has one, else the passed in background if useParentsColor is set.
    *
    * @param name The font name used to draw the text.
    * @param line The line of text to be drawn.
    * @param elementChar The character properties used to draw the text.
    * @param startX The starting X coordinate.
    * @param startY The starting Y coordinate.
    * @param text The text to draw.
    * @param textWidth The width of the text that will be draw.
    * @param lineWidth The width of the line where the text is drawn.
    * @param drawString Not stored.
    * @param spacing The spacing between lines of text.
    * @param allCaps Detemines how to display the text (normal or caps).
    * @param para The paragraph style or null for none.
    * @param useParentsColor Indicates to use the parents (cell) background color.
    * @param background The parent's background color.
    */
   public TextRunDrawer(String name, ElementLine line, ElementChar elementChar, int startX, int startY, String text, int textWidth, 
      float lineWidth, boolean drawString, float spacing, int allCaps, ElementPara para, boolean useParentsColor, 
      net.evsavo.document.RgbColor background)
   {
      this.text = text;
      x = startX;
      y = startY;
 		this.elementChar = elementChar;
      this.fontName = name;
      this.line = line;
      this.textWidth = textWidth;
      this.lineWidth = lineWidth;
      this.drawString = this.drawString;
      this.spacing = spacing;
      this.allCaps = allCaps;
      this.trailingSpace = false;

      // if a back color is specified, use that, else the paragraph background,
      // else if parent color specified, use that.
      this.background = null;
      // The background is chosen in this order: the character back color, then a filled paragraph
      // background, then the parent's color only when useParentsColor is set. Otherwise it stays
      // null and no background is painted.
      if (elementChar.getBackColor().isSet())
         this.background = elementChar.getBackColor().getValue();
      else if (para != null && para.getProps().getBackground() != null && para.getProps().getBackground().getFillType().isFilled())
         this.background = para.getProps().getBackground().getFillColor();
      else if (useParentsColor)
         this.background = background;

      // The chosen background is handed to the character's foreground color before that color is
      // read. When no background was chosen, this step is skipped.
      if (this.background != null)
         elementChar.getForeColor().getValue().setAutoContrast(this.background); // auto contrast if needed
      this.foreground = elementChar.getForeColor().getValue();

   }

   /**
    * Draws the text using the parm Graphics2D.
    *
    * @param g Graphics2D to draw to.
    */
   public void draw(Graphics2D g)
   {
      drawBackground(g);

      // all caps and small caps are drawn in upper case.
      String drawText = text;
      // Small caps are drawn as plain upper case, the same as all caps.
      if (elementChar.getAllCaps().getValue() || elementChar.getSmallCaps().getValue())
         drawText = text.toUpperCase();

      Font font = createFont();
      Color fc = new Color(foreground.getRed(), foreground.getGreen(), foreground.getBlue());

      // Underline and strike-through lengths come from the supplied text width, not from measuring
      // drawText.
      float ww = textWidth;

      g.setColor(fc);
      g.setFont(font);
      // y is the baseline. The background band and the decorations are placed relative to it using
      // the line's ascent and descent.
      g.drawString(drawText, x, y);

      drawStrikeThrough(g, ww);
      drawUnderline(g, drawText, font, ww);
   }

   /**
    * Draw the background color behind the text. 
    *
    * @param g Graphics2D to draw to.
    */
   private void drawBackground(Graphics2D g)
   {
      // without a background color, draw nothing.
      if (background != null)
      {
         g.setColor(new Color(background.getRed(), background.getGreen(), background.getBlue()));
         // The band covers the whole line's ascent plus descent, not just this run's font, so
         // every run on the line gets the same height.
         g.fillRect((int) x, (int) (y - line.getAscent()), textWidth, line.getAscent() + line.getDescent());
      }
   }

   /**
    * Draws the underlines for a word.
    *
    * @param g Graphics2D to draw to.
    * @param drawText Text to print.
    * @param font Font used for text.
    * @param ww Length of the underline (Same as the text length).
    */
   private void drawUnderline(Graphics2D g, String drawText, Font font, float ww)
   {
      // Zero means no underline. Values 1 to 4 select single, double, words-only and thick. Any
      // other value changes color and stroke but draws nothing.
      if (elementChar.getUnderline().getValue() == 0)
         return;

      // text with a trailing space - strip off the extra space.
      if (trailingSpace)
         ww -= line.getSpaceWidth();

      // check if underline color set. If not, revert to text color.
      net.evsavo.document.RgbColor rgb;
      // An unset underline color falls back to the character's foreground value, not to the
      // contrast-adjusted foreground field.
      if (elementChar.getUnderColor().isSet())
         rgb = elementChar.getUnderColor().getValue();
      else
         rgb = elementChar.getForeColor().getValue();

      Color fc = new Color(rgb.getRed(), rgb.getGreen(), rgb.getBlue());
      Color savefc = g.getColor();
      g.setColor(fc);

      Stroke saveobj = g.getStroke();

      // only draw when there is a length.
      if (ww > 0)
      {
         // distance of the underline above the bottom of the descent.
         float thick = 28;

         switch (elementChar.getUnderline().getValue())
         {
            default:
               break;

            case 1:
               g.setStroke(mediumStroke);
               g.drawLine((int) x, (int) (y + line.getDescent() - thick), (int) (x + ww), (int) (y + line.getDescent() - thick));
               break;

            case 2:
               g.setStroke(mediumStroke);
               g.drawLine((int) x, (int) (y + line.getDescent() - thick), (int) (x + ww), (int) (y + line.getDescent() - thick));
               // The second line of a double underline sits one unit below the descent, at the
               // bottom of the line band.
               g.drawLine((int) x, (int) (y + line.getDescent() + 1), (int) (x + ww), (int) (y + line.getDescent() + 1));
               break;

            case 3:
               // underline the words only, not the spaces.
               g.setStroke(mediumStroke);
               boolean inSpace = false;
               int thisX = (int) x;
               // Words-only positions are measured with the font and advance by one space width
               // per space character, so they do not use ww beyond the length check.
               int spaceLen = (int) font.getStringBounds(" ", g.getFontRenderContext()).getWidth();
               int start = 0;
               while (start < drawText.length())
               {
                  // skip past any spaces.
                  while (start < drawText.length() && drawText.charAt(start) == ' ')
                  {
                     start++;
                     thisX += spaceLen;
                  }
                  if (start >= drawText.length())
                     break;

                  int end = drawText.indexOf(' ', start);
                  if (end == -1)
                     end = drawText.length();

                  String text = drawText.substring(start, end);
                  int length = (int) font.getStringBounds(text, g.getFontRenderContext()).getWidth();
                  g.drawLine(thisX, (int) (y + line.getDescent() - thick), thisX + length, (int) (y + line.getDescent() - thick));
                  thisX += length;
                  // This adds the width of the space that ended the word, and start then skips
                  // that same space.
                  thisX += spaceLen;
                  start = end + 1;
               }
               break;

            case 4:
               g.setStroke(thickStroke);
               g.drawLine((int) x, (int) (y + line.getDescent() - thick), (int) (x + ww), (int) (y + line.getDescent() - thick));
               break;
         }
      }

      // restore the graphics colors
      g.setColor(savefc);
      // Color and stroke are both restored, so later drawables start from the state they had
      // before.
      g.setStroke(saveobj);
   }	

   /**
    * Draws the strike through if it's called for.
    *
    * @param g Graphics2D to draw to.
    * @param ww Length of the strike through (Same as the text length).
    */
   private void drawStrikeThrough(Graphics2D g, float ww)
   {
      // draw the strike thru
      Stroke saveobj = g.getStroke();
      // The stroke is set and then restored even when no strike-through is drawn.
      g.setStroke(mediumStroke);
      if (elementChar.getStrikeThrough().getValue() != 0)
      {
         // With y at 1000 and ascent 150, sy is 970 (1000 - 50 + 20). A double strike-through
         // draws at 950 and 990.
         float sy = y - (line.getAscent() / 3f) + 20f;
         switch (elementChar.getStrikeThrough().getValue())
         {
            default:
               break;
            case 1:
               g.drawLine((int) x, (int) sy, (int) (x + ww), (int) sy);
               break;
            case 2:
               g.drawLine((int) x, (int) (sy - 20), (int) (x + ww), (int) (sy - 20));
               g.drawLine((int) x, (int) (sy + 20), (int) (x + ww), (int) (sy + 20));
               break;      		
         }
      }
      g.setStroke(saveobj);
   }

   /**
    * Creates a font object based on characteristics of this object.
    * The character properties at index 1 are used when the charset value is 1, else those at index 0.
    *
    * @return java.awt.Font Current font.
    */ 
   private Font createFont()
   {
      BasicStroke drawStroke = null;
      int index = 0;
      // A charset value of 1 selects the second set of bold, italic and size properties. Any other
      // value uses index 0.
      if (elementChar.getCharset().getValue() == 1)
         index = 1; 

      Map attrMap = new HashMap();
      if (elementChar.getBold(index).getValue())
         attrMap.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
      if (elementChar.getItalic(index).getValue())
         attrMap.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);

      // Size is the displayed font size times ten, truncated to int, so 10.5 becomes 105. Bold and
      // italic are added as attributes on a plain font.
      return new Font(fontName, Font.PLAIN, (int) ((float) elementChar.getDisplayedFontSize(index) * 10.0)).deriveFont(attrMap);
   }   

   /** 
    * Sets the trailing space. 
    * This flag denotes that the last character drawn is a space character to the right.
    *
    * @param trailingSpace Determines if trailing space exists. 
    */
   public void setTrailingSpace(boolean trailingSpace)
   {
      this.trailingSpace = trailingSpace;
   }

   /** 
    * Retrieves the ElementLine to draw. 
    */
   public ElementLine getLine()
   {
      return line;
   }

   /** 
    * Converts to a string representation.
    * @return String representation of the TextRunDrawer.
    */ 
   public String toString()
   {
      String ret = "";
      return "(" + x + ", " + y + ", " + text + ")"; 
   }
}
