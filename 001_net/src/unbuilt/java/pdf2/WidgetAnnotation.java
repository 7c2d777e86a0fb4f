package pdf2;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import font.truetype.SimpleFont;
import graphics.Border;
import graphics.Shading;

/**
 * <p/>
 * Defined by the PDF object model
 * <p/>
 * An interactive form field or annotation shown on a page.
 */
public class WidgetAnnotation extends PdfAnnotation {
  boolean appendFlag;

  /**
   * Sets annotationType to 2 directly, matching the super(2) call in the public constructor.
   */
  WidgetAnnotation() {
    rotation = 0;
    annotationType = 2;
  }

  /**
   * This is a widget annotation.
   *
   * @param bounds The annotation's size and place on the page.
   */
  public WidgetAnnotation(Rectangle bounds) {
    super(2);
    setRectangle(bounds);
    rotation = 0;
  }

  /**
   * Check if the value is multiple lines.
   *
   * @return true if multiple lines of entry are allowed.
   */
  public synchronized boolean isMultiline() {
    if (fieldFlags == -1)
      return false;
    // Tests bit value 4096 (1<<12) of the field flags; the -1 check above is needed because -1 has
    // every bit set and would report multiline.
    return (fieldFlags & (1<<12)) == (1<<12);
  }

  /**
   * Check if this is appended or overwrites the default value.
   *
   * @return true if this is appended, else it replaces any default text.
   */
  public synchronized boolean append() {
    return appendFlag;
  }

  /**
   * Set the value. If the field has a parent, the parent's child for the
   * same page gets the value too.
   *
   * @param s The new value.
   */
  public synchronized void setValue(String s) {
    value = s;
    if (owner != null) {
      int i = 0;
      PdfAnnotation p = (PdfAnnotation) owner.children.get(i);
      // Scans owner's children in order for one on the same page as this field; the loop ends only
      // on a match.
      while (!p.getPage().equals(getPage()))
        p = (PdfAnnotation) owner.children.get(i++);
      p.value = s;
    }
  }

  /**
   * Create a list containing this object.
   *
   * @return The annotations, this one only.
   */
  @Override
  ArrayList toList() {
    ArrayList l = new ArrayList();
    l.add(this);
    return l;
  }

  /**
   * Set the entries in the dictionary based on the values in the object.
   * Other annotation types will override.
   *
   * @param page The page this annotation is attached to.
   * @throws IOException Thrown if unable to write out the annotation.
   */
  @Override
  protected void set(PdfPage page, PdfDocument page3) throws IOException {
    HashMap map = (HashMap) dictionary.getEntries();
    map.put(new PdfName("Subtype"), new PdfName("Widget"));
    map.put(new PdfName("MK"), new PdfDictionary(getCharacteristics()));
    if (fieldFlags != -1)
      map.put(new PdfName("Ff"), new PdfNumber(fieldFlags));

    if (value != null) {
      double xsize = UnitConverter.toPoints(page.units, rectangle.width);
      double ysize = UnitConverter.toPoints(page.units, rectangle.height);
      // The appearance box is placed at the origin in points, e.g. a rectangle 2 by 1 in page
      // units of inches gives 144 by 72.
      buildAppearance(page, new Rectangle(0, 0, xsize, ysize));
      if (font == null)
        map.put(new PdfName("V"), new PdfString2(value, true));
      else
        try {
          // The encoded bytes are read back as Cp1252 so each byte becomes one char before
          // escaping; if this throws, V is left out of the dictionary.
          map.put(new PdfName("V"), new PdfString2(PdfString2.escape(new String(font.encode(value), "Cp1252"))));
        }
        catch (IOException e) {
        }
    }
    if (defaultValue != null) {
      if (font == null)
        map.put(new PdfName("DV"), new PdfString2(defaultValue, true));
      else
        try {
          // Same as V: if encoding fails, DV is left out.
          map.put(new PdfName("DV"), new PdfString2(PdfString2.escape(new String(font.encode(defaultValue), "Cp1252"))));
        }
        catch (IOException e) {
        }
    }
    if (font != null) {
      String rub = "/Rub" + font.getName();
      Color c = font.getColor();
      String color = PdfStreamWriter.formatNumber(c.getRed() / 255f) + ' ';
      color += PdfStreamWriter.formatNumber(c.getGreen() / 255f) + ' ';
      color += PdfStreamWriter.formatNumber(c.getBlue() / 255f) + " rg ";
      // A Tf size of 0 asks the viewer to auto-size the text, which is used when appendFlag is
      // set.
      String desc = rub + ' ' + (appendFlag ? "0" : (font.getSize() + "")) + ' ' + "Tf";
      desc = color + desc;
      dictionary.entries.put(new PdfName("DA"), new PdfString2(desc));
    }
    updateAppearance(page);
    super.set(page, page3);
  }

  /**
   * Update the field entries for the document, then let the base annotation do its part.
   *
   * @param document The document we're on.
   * @throws IOException Thrown if unable to write out the fields.
   */
  @Override
  void collectFields(PdfDocument document) throws IOException {
    updateFields(document);
    super.collectFields(document);
  }

  private void buildAppearance(PdfPage page, Rectangle rect) throws IOException {
    // The appearance form is built once; later calls keep the existing form.
    if (form == null) {
      Border border0 = new Border();
      Shading shading0 = new Shading();
      border0.style = border;
      border0.width = borderWidth;
      shading0.fill = shading;
      // Inner size loses the border on both sides and never goes negative, e.g. width 100 with
      // border 2 gives 96.
      double w = Math.max(0, rect.width - 2 * border0.width);
      double h = Math.max(0, rect.height - 2 * border0.width);
      // Multiline fields use a quarter of the inner height (h 40 gives 10), append mode uses 0,
      // and all others use 12.
      double fontSize = isMultiline() ? h / 4 : (append() ? 0 : 12);
      SimpleFont f = font == null ? SimpleFont.getFont("Arial", (int) fontSize, 0) : font;

      form = new PdfForm(rect);

      if (border != null || shading != null) {
        form.render(rect, border == null ? null : border0,
            shading == null ? null : shading0);
      }

      TextJustifier justifier = new TextJustifier();
      // Any alignment other than 1 or 2 falls to justification 1.
      switch (alignment) {
        case 1:
          justifier.setJustification(4);
          break;
        case 2:
          justifier.setJustification(2);
          break;
        default:
          justifier.setJustification(1);
          break;
      }
    }
  }
}
