/*
 * Gives the program one access point for iText font registration, PDF reading and the library
 * version, and builds AWT colors. iTextPdfReader keeps one PdfReader open from its constructor
 * until close(), and its other methods need that reader still open.
 */
package net.evsavo.env.iText;

import com.lowagie.text.Document;
import com.lowagie.text.FontFactory;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.SimpleBookmark;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import net.evsavo.document.ThemeColor;

public class iTextSystemWrapper 
{
/**
 * Inner, not static, so it needs an enclosing instance; openReader() is the way to create one.
 */
public class iTextPdfReader 
{
    PdfReader reader;
    
  public iTextPdfReader(InputStream input) throws IOException
  {
    reader = new PdfReader(input);
  }
  public void consolidateDestinations()
  {
      reader.consolidateNamedDestinations();
  }
  public int getPageCount()
  {
      return reader.getNumberOfPages();
  }
  public List getBookmarks()
  {
      return SimpleBookmark.getBookmark(reader);
  }
  public void close() 
  {
      reader.close();
  }
}
  
  public static void registerFontDirectories()
  {
    FontFactory.registerDirectories();
  }
  public static void registerFontDirectory(String dir)
  {
    FontFactory.registerDirectory(dir);
  }
    
  /**
   * Get the registered font names.
   * @return set
   */
  public static Set getRegisteredFonts()
  {
    // Holds only the names added through the two register methods above.
    return FontFactory.getRegisteredFonts();
  }
  
  public String getVersion()
  {
      return Document.getVersion();
  }
  
  public iTextPdfReader openReader(InputStream input) throws IOException
  {
      return new iTextPdfReader(input);
  }
  
  /**
   * AWT Color throws IllegalArgumentException if any component falls outside 0 to 255.
   */
  public static Color toAwtColor(ThemeColor color)
  {
    return new Color(color.getRed(), color.getGreen(), color.getBlue());
  }
  
  public static Color createColor(int red, int green, int blue)
  {
    return new Color(red, green, blue);
  }
}
