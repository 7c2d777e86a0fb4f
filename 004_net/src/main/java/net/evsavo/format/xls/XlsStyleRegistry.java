package net.evsavo.format.xls;

import java.util.ArrayList;
import java.util.Iterator;

import net.evsavo.env.DebugTrap;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;

/**
 * A wrapper to get Fonts that saves us from duplicating objects. This class uses findFont() to do this.
 *
 */
public class XlsStyleRegistry {
    /**
     * Holds only styles this registry created; styles already in the workbook are never matched
     * for reuse.
     */
    private ArrayList cellStyles;

    /**
     * The next palette color reference available for assignment. Indexes lower than this are already assigned.
     * Indexes above this were not being used in the original template (though they may be now).
     */
    private short nextColorIndex = 16;

    public XlsStyleRegistry() {
        cellStyles = new ArrayList();
    }

    /**
     * A new font is created only when no existing font matches all eight attributes.
     */
    public static HSSFFont getOrCreateFont(HSSFWorkbook wkb, short boldweight, short color, short fontHeight, String name, boolean italic, boolean strikeout, short typeOffset, byte underline) {
        HSSFFont font = wkb.findFont(boldweight >= 0x2bc,color,fontHeight,name,italic,strikeout,typeOffset,underline);
        if (null != font) return font;

        // not found, create
        font = wkb.createFont();
        font.setBold(boldweight >= 0x2bc);
        font.setColor(color);
        font.setFontHeight(fontHeight);
        font.setFontName(name);
        font.setItalic(italic);
        font.setStrikeout(strikeout);
        font.setTypeOffset(typeOffset);
        font.setUnderline(underline);

        return font;
    }

    /**
     * Get a customized palette color to use in fonts or cell fill and border colors. This method looks for a color matching the color
     * passed in, and returns it if found. Otherwise it adds the color to the custom color palette, if there is room,
     * or selects the closest available color.
     *
     * @param reg - the workbook in which color is being used.
     * @param r - red value in rgb color
     * @param g - green value in rgb color
     * @param b - blue value in rgb color
     * @return short color index
     */
    public short findOrAddColor(HSSFWorkbook reg, byte r, byte g, byte b) {
        HSSFPalette ucp = reg.getCustomPalette();

        // if it's already defined, just use it
        HSSFColor color = ucp.findColor(r, g, b);
        if (null != color) return color.getIndex();

        // not found, so add it if there is room, or choose the closest one
        try {
            // Custom colors take indexes from 16 up to two below AUTOMATIC.index; later requests
            // fall back to the nearest existing color.
            if (nextColorIndex < (HSSFColor.AUTOMATIC.index - 1)) {
                ucp.setColorAtIndex(nextColorIndex, r, g, b);
            } else {
                // no room, choose the closest one
                DebugTrap.check();
                return findNearestColorIndex(ucp, r, g, b);
            }
        } catch (Exception ex) {
            // no room, choose the closest one
            DebugTrap.check();
            return findNearestColorIndex(ucp, r, g, b);
        }

        // Returns the index just written, then advances it so the next new color gets its own
        // slot.
        return nextColorIndex++;
    }

    /**
     * Search the color palette for the closest value to the rgb color passed in. This is used when there is all
     * assignable colors used in a workbook that is then passed to us for updating.
     *
     * @param ucp - the color palette
     * @param inR - red value in rgb color
     * @param inG - green value in rgb color
     * @param inB - blue value in rgb color
     * @return short color index
     */
    private short findNearestColorIndex(HSSFPalette ucp, byte inR, byte inG, byte inB) {
        DebugTrap.check();
        // Index 8 is returned if no entry beats the starting distance of 765.
        short foundIdx = 8;
        int closestDist = 255 * 3;
        // Same upper bound as assignment. Distance sums per-channel gaps: 10,20,30 against 0,0,40
        // gives 10+20+10=40.
        for (short idx = 8; idx < (HSSFColor.AUTOMATIC.index - 1); idx++) {
            HSSFColor c = ucp.getColor(idx);
            int distance = Math.abs((inR & 0xff) - c.getTriplet()[0]) + Math.abs((inG & 0xff) - c.getTriplet()[1]) + Math.abs((inB & 0xff) - c.getTriplet()[2]);
            if (distance < closestDist) {
                closestDist = distance;
                foundIdx = idx;
            }
        }
        return foundIdx;
    }


    public HSSFCellStyle getOrCreateCellStyle(HSSFWorkbook wkb, short alignment, short borderLeft, short borderTop, short borderRight, short borderBottom,
                                              short leftBorderColor, short topBorderColor, short rightBorderColor, short bottomBorderColor,
                                              short fillForegroundColor, short fillBackgroundColor, short fillPattern,
                                              HSSFFont font, boolean isHidden, short rotation, boolean isLocked, short indent, short valign, boolean wrapText, short dataFormat) {
        // Linear scan; the first style matching every compared attribute is reused.
        for (Iterator iterator = cellStyles.iterator(); iterator.hasNext();) {
            HSSFCellStyle style = (HSSFCellStyle)iterator.next();

            // if different in basic stuff, next
            if (style.getAlignment()!=alignment)        continue;
            if (style.getBorderLeft()!=borderLeft)      continue;
            if (style.getBorderTop()!=borderTop)        continue;
            if (style.getBorderRight()!=borderRight)    continue;
            if (style.getBorderBottom()!=borderBottom)  continue;

            // if different in border or fill colors, next
            if (!colorMatches(leftBorderColor, style.getLeftBorderColor()))             continue;
            if (!colorMatches(topBorderColor, style.getTopBorderColor()))               continue;
            if (!colorMatches(rightBorderColor, style.getRightBorderColor()))           continue;
            if (!colorMatches(bottomBorderColor, style.getBottomBorderColor()))         continue;
            if (!colorMatches(fillForegroundColor, style.getFillForegroundColor()))     continue;
            if (!colorMatches(fillBackgroundColor, style.getFillBackgroundColor()))     continue;

            // With a fill color given, the pattern must match too.
            if (fillForegroundColor != -1 && style.getFillPattern() != fillPattern) continue; // must have same pattern, unless not specified
            // With no fill color (-1), only styles with no fill pattern qualify.
            if ((fillForegroundColor == -1) && style.getFillPattern() != FillPatternType.NO_FILL.getCode()) continue; // must have no pattern if coloring not specified

            // if font doesn't match or we need one and don't have one, continue
            if (font != null && style.getFontIndex()!= font.getIndex()) continue;
            if (font == null && style.getFontIndex()!= 0) continue;

            // vertical alignment and data format must match
            if (style.getVerticalAlignment()!=valign)     continue;
            // A data format of -1 accepts any data format.
            if (dataFormat != -1 && style.getDataFormat()!=dataFormat)      continue;
            if (style.getHidden()!=isHidden || style.getLocked()!=isLocked || style.getRotation()!=rotation
                    || style.getIndention()!=indent || style.getWrapText()!=wrapText) continue;

            return style;
        }

        // Only specified values are set; a -1 color leaves the workbook default in place.
        HSSFCellStyle style = wkb.createCellStyle();
        style.setAlignment(HorizontalAlignment.forInt(alignment));
        style.setBorderLeft(BorderStyle.valueOf(borderLeft));
        style.setBorderTop(BorderStyle.valueOf(borderTop));
        style.setBorderRight(BorderStyle.valueOf(borderRight));
        style.setBorderBottom(BorderStyle.valueOf(borderBottom));
        if (leftBorderColor != -1) style.setLeftBorderColor(leftBorderColor);
        if (topBorderColor != -1) style.setTopBorderColor(topBorderColor);
        if (rightBorderColor != -1) style.setRightBorderColor(rightBorderColor);
        if (bottomBorderColor != -1) style.setBottomBorderColor(bottomBorderColor);
        if (fillBackgroundColor != -1) style.setFillBackgroundColor(fillBackgroundColor);
        // Pattern and foreground are set together, so an unspecified fill leaves no pattern and
        // still matches the no-fill rule above.
        if (fillForegroundColor != -1) {
            style.setFillPattern(FillPatternType.forInt(fillPattern));
            style.setFillForegroundColor(fillForegroundColor);
        }
        if (font != null) style.setFont(font);
        style.setVerticalAlignment(VerticalAlignment.forInt(valign));

        style.setHidden(isHidden);
        style.setLocked(isLocked);
        style.setRotation(rotation);
        style.setIndention(indent);
        style.setWrapText(wrapText);
        if (dataFormat != -1) style.setDataFormat(dataFormat);
        // Registered so a later call with the same values returns this style.
        cellStyles.add(style);

        return style;
    }

    private static boolean colorMatches(short configColor, short poiColor) {
        // if they didn't specify a color, we have to exclude any "custom" color
        if (configColor == -1) {
            // An unspecified color matches only black, automatic or index 65, so styles carrying
            // any other palette color are not reused.
            return (poiColor == HSSFColor.BLACK.index || poiColor == HSSFColor.AUTOMATIC.index || poiColor == 65);
        }

        // color specified, must be equal
        return poiColor==configColor;
     }

}
