/*
 * Declares a text renderer contract: setters for position, size, font and locale, width and height
 * getters, and block and measure calls over chunk positions that can throw IOException.
 */
package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.Locale;

public interface ReportRenderer {
  void setPosition(int x, int y);

  void setSize(int cx, int cy);

  void setFont(String fontFamily, float pointSize, int style, int xRDevice, int yRDevice);

  void setLocale(Locale locale);

  int getWidth2();

  int getHeight();

  TextMetrics getBlock(int chunkFrom, boolean noSpaceSplit) throws IOException;

  int measureText(int chunkTo, int chunkFrom) throws IOException;
}
