/*
 * Keeps fonts, palette colours and cell styles of one workbook from multiplying by reusing equal
 * ones. A colour with no exact palette match takes the next free slot from index 16 until 63.
 * After that, or when setting a slot fails, the nearest existing colour by summed channel
 * difference is used. Styles made here are kept in a list and compared attribute by attribute on
 * each request, while fonts are searched in the workbook itself.
 */
package net.evsavo.format.xls;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;

import app.poi.style.ColorWrapper;
import app.poi.wrap.CellStyleWrapper;
import app.poi.wrap.FontWrapper;
import app.poi.wrap.PaletteWrapper;
import app.poi.wrap.WorkbookWrapper;

import net.evsavo.env.DebugTrace;

public class XlsStyleCache
{

    /**
     * Every style this cache created, in creation order; lookups scan it from the start.
     */
    private ArrayList       styles;
    /**
     * Next palette slot to overwrite. It only grows, so slots below 16 are never written.
     */
    private short           nextColorIndex = 16; //first colour we get to edit

    public XlsStyleCache()
    {
        styles = new ArrayList();
    }

    /**
     * Returns a workbook font with exactly these attributes, creating and setting up a new one
     * when findFont2 finds none.
     */
    public static FontWrapper findOrCreateFont(WorkbookWrapper wb, short boldWeight,short color,short fontHeightInPoints,
                                     String name,boolean italic,boolean strikeout,short typeOffset,byte underline)
    {
        FontWrapper newFont = wb.findFont2(boldWeight, color, fontHeightInPoints, name, italic, strikeout, typeOffset, underline);
        if (newFont != null)
            return newFont;

        newFont = wb.createFont2();
        newFont.setBoldWeight(boldWeight);
        newFont.setColor2(color);
        newFont.setFontHeight2(fontHeightInPoints);
        newFont.setFontName2(name);
        newFont.setItalic2(italic);
        newFont.setStrikeout2(strikeout);
        newFont.setTypeOffset2(typeOffset);
        newFont.setUnderline2(underline);
        return newFont;
    }

    /**
     * An exact palette match wins. Otherwise the colour overwrites slot nextColorIndex while that
     * is below 63, giving 47 new colours in slots 16 to 62.
     */
    public short getColorIndex(WorkbookWrapper wb,byte R,byte G, byte B)
    {
        PaletteWrapper palette = wb.getCustomPalette2();
        ColorWrapper color = palette.findColor2(R, G, B);
        if (color != null)
            return(color.getIndex());

        try
        {
            if (nextColorIndex < 63)
            {
                palette.setColorAtIndex2(nextColorIndex,R,G,B);
                return(nextColorIndex++);
            }
            else
                return (nearestColorIndex(palette,R,G,B));
        }
        catch (Exception ex)
        {
            DebugTrace.trace();
            return nearestColorIndex(palette,R,G,B);
        }
    }

    /**
     * Scans slots 8 to 62 using the sum of absolute channel differences, after masking the bytes
     * to 0 to 255. Ties keep the lower slot; for example, (250, 0, 0) against (255, 0, 0) differs
     * by 5.
     */
    private short nearestColorIndex(PaletteWrapper palette,byte R,byte G, byte B)
    {
        short bestColor = 8;
        int bestDiff = 255 * 3;
        for (short idx = 8;idx < 63;idx++)
        {
            ColorWrapper curColor = palette.getColor2(idx);
            int diff = Math.abs((R & 0xff) - curColor.getRgbTriplet()[0]) +
                    Math.abs((G & 0xff) - curColor.getRgbTriplet()[1]) +
                    Math.abs((B & 0xff) - curColor.getRgbTriplet()[2]);
            if (diff < bestDiff)
            {
                bestColor = idx;
                bestDiff = diff;
            }
        }
        return bestColor;
    }

    /**
     * Linear scan, and the first cached style that matches is returned. Indention (0 when not
     * requested), shrink-to-fit, rotation and wrapping are part of the match. A dataFormat of -1
     * matches any format, and a null font matches only font index 0.
     */
    public CellStyleWrapper findOrCreateFormat(WorkbookWrapper wb, short hAlign, short borderLeft,  short borderTop,  short borderRight,
                                 short borderBottom,  short leftBorderCol, short topBorderCol,  short rightBorderCol,
                                 short bottomBorderCol,  short fillForegroundCol,  short fillBackCol,  short fillPattern,
                                 FontWrapper font,  boolean indention,  short indentionInt,  boolean shrinkToFit,
                                 short rotationDegrees,  short vAlign,  boolean wrappedText,  short dataFormat)
    {
        CellStyleWrapper s = null;
        for (Iterator itr = styles.iterator(); itr.hasNext();)
        {
            s = (CellStyleWrapper) itr.next();
			if (s.getHorizontalAlignment() != hAlign)
				continue;

            if (s.getBorderLeft2() != borderLeft ||
                    s.getBorderTop2() != borderTop ||
                    s.getBorderRight2() != borderRight ||
                    s.getBorderBottom2() != borderBottom)
                continue;

            if (!matches(leftBorderCol, s.getLeftBorderColor2()))
                continue;
            if (!matches(topBorderCol, s.getTopBorderColor2()))
                continue;
            if (!matches(rightBorderCol, s.getRightBorderColor2()))
                continue;
            if (!matches(bottomBorderCol, s.getBottomBorderColor2()))
                continue;
            if (!matches(fillForegroundCol, s.getFillForegroundColor2()))
                continue;
            if (!matches(fillBackCol, s.getFillBackgroundColor2()))
                continue;

            // With a foreground colour the pattern must match. Without one, only styles with
            // pattern 0 match, because new styles set a pattern only together with a foreground
            // colour.
            if (fillForegroundCol != -1 && s.getFillPattern2() != fillPattern)
                continue;
            // no foreground colour: the style must have no fill
            if (fillForegroundCol == -1 && s.getFillPattern2() != 0)
                continue;
            if (font != null && s.getFontIndex2() != font.getIndex())
                continue;
            if (font == null && s.getFontIndex2() != 0)
                continue;
            if (s.getVerticalAlignment2() != vAlign)
                continue;
            if (dataFormat != -1 && s.getDataFormat2() != dataFormat)
                    continue;
            HSSFCellStyle cellStyle = (HSSFCellStyle) s.getValue();
            if (cellStyle.getIndention() != (indention ? indentionInt : 0) || cellStyle.getShrinkToFit() != shrinkToFit
                    || cellStyle.getRotation() != rotationDegrees || cellStyle.getWrapText() != wrappedText)
                continue;

            return s;
        }

        // No match: the new style gets every requested attribute. Colours of -1, a null font and a
        // data format of -1 are not set, and indention is set only when requested.
        s = wb.createCellStyle2();
        s.setHorizontalAlignment(hAlign);
        s.setBorderLeft2(borderLeft);
        s.setBorderTop2(borderTop);
        s.setBorderRight2(borderRight);
        s.setBorderBottom2(borderBottom);
        if (leftBorderCol != -1)
            s.setLeftBorderColor2(leftBorderCol);
        if (topBorderCol != -1)
            s.setTopBorderColor2(topBorderCol);
        if (rightBorderCol != -1)
            s.setRightBorderColor2(rightBorderCol);
        if (bottomBorderCol != -1)
            s.setBottomBorderColor2(bottomBorderCol);
        if (fillBackCol != -1)
            s.setFillBackgroundColor2(fillBackCol);
        if (fillForegroundCol != -1)
        {
            s.setFillPattern2(fillPattern);
            s.setFillForegroundColor2(fillForegroundCol);
        }
        if (font != null)
            s.setFont2(font);
        s.setVerticalAlignment2(vAlign);
        if (dataFormat != -1)
            s.setDataFormat2(dataFormat);
        HSSFCellStyle cellStyle = (HSSFCellStyle) s.getValue();
        if (indention)
            cellStyle.setIndention(indentionInt);
        cellStyle.setShrinkToFit(shrinkToFit);
        cellStyle.setRotation(rotationDegrees);
        cellStyle.setWrapText(wrappedText);

        // Kept so later requests with equal attributes return this same style.
        styles.add(s);
        return s;
    }

    /**
     * Compare a requested colour index with the one of a style. An unset request (-1) matches
     * the indices 8, 64 and 65.
     */
    static private boolean matches(short numericCol, short required)
    {
        if (numericCol != -1)
            return (required == numericCol);

        return ((required == 8) ||
                        (required == 64) ||
                        (required == 65));
    }
}
