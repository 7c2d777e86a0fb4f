/*
 * Builds and reuses Excel fonts, palette colors and cell styles so that identical formatting
 * requests share one workbook object. Fonts are looked up through the workbook itself, while cell
 * styles are matched only against the list of styles this instance has created. A color is first
 * matched exactly in the palette, then written into a free custom slot while any remain, and
 * otherwise approximated by the closest existing entry. Callers resolve color indices and the font
 * first and pass them into getOrCreateFormat.
 */
package net.evsavo.format.xls;

import excel.CellStyleWrapper;
import excel.FontWrapper;
import excel.PaletteWrapper;
import excel.WorkbookWrapper;
import hssf.ColorHolder;

import java.util.ArrayList;
import java.util.Iterator;

import net.evsavo.env.Checks;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;

public class StyleRegistry
{
	/**
	 * Styles created by getOrCreateFormat, in creation order; this is the only pool searched for
	 * reuse, so styles already in the workbook beforehand are never matched.
	 */
	private ArrayList styles;
	/**
	 * Next palette slot to overwrite; slots 16 through 62 are handed out one per unmatched color,
	 * after which nearest-match is used.
	 */
	private short nextColorIndex = 16;
	
	public StyleRegistry()
	{
		this.styles = new ArrayList();
	}

	/**
	 * Returns a workbook font with all eight attributes equal, or creates one with every attribute
	 * set so a later identical call finds it; static because it uses no registry state.
	 */
	public static FontWrapper getOrCreateFont( WorkbookWrapper workbook, short bold, short color, short height, String name, boolean italic, boolean strike, short typeOffset, byte underline)
	{
	    FontWrapper foundFont = workbook.findFontWrapper(bold, color, height, name, italic, strike, typeOffset, underline);
	    if (foundFont != null)
	    	return foundFont;
	    else
	    {
	        FontWrapper newFont = workbook.createFontWrapper();
	        newFont.setBoldWeight(bold);
	        newFont.setColor2(color);
	        newFont.setFontHeight2(height);
	        newFont.setFontName2(name);
	        newFont.setItalic2(italic);
	        newFont.setStrikeout2(strike);
	        newFont.setTypeOffset2(typeOffset);
	        newFont.setUnderline2(underline);
	        return newFont;
	    }
	}
	
	public short getColorIndex( WorkbookWrapper workbook, byte red, byte green, byte blue)
	{
	    PaletteWrapper p = workbook.getPaletteWrapper();
	    ColorHolder foundColor = p.findColorWrapper(red, green, blue);
	    if (foundColor != null)
	        return foundColor.getIndex();
	    else
	    {
	        // A palette write that throws falls through to the nearest-color search, so the caller
	        // still gets an index.
	        try
	        {
		    	if( nextColorIndex < 63 )
		        {
		            p.setColorAtIndex2(nextColorIndex, red, green, blue);
		            // Post-increment returns the slot just written and advances the counter; once
		            // it reaches 63 the branch below is taken from then on.
		            return nextColorIndex++;
		        }
		    	else
		    		return findNearestColorIndex(p, red, green, blue);
	        }
	    	catch( Exception ex )
	    	{	// fall back to the closest existing palette entry
	    		Checks.debugHook();
	    		return findNearestColorIndex(p, red, green, blue);
	    	}
	    }    
	}

	/**
	 * Scans palette indices 8 through 62 for the smallest sum of absolute channel differences;
	 * ties keep the lower index because only a strictly smaller delta replaces the best.
	 */
	private short findNearestColorIndex( PaletteWrapper p, byte red, byte green, byte blue)
	{
	    short best = 8;
	    // Starts at the largest possible distance, 3 × 255, so any closer entry replaces the
	    // initial choice of 8.
	    int bestDelta = 255 + 255 + 255;
	    short maxindex = 63;
	    for (short index = 8; index < maxindex; index++)
	    {
	        ColorHolder foundColor = p.getColorWrapper(index);
	        // Masking with 0xff turns the signed byte into 0 to 255, e.g. byte -1 becomes 255;
	        // without it, channels above 127 would compare as negative.
	        int delta = Math.abs((red & 0xff) - foundColor.getRgbTriplet()[0]) + Math.abs((green & 0xff) - foundColor.getRgbTriplet()[1]) + Math.abs((blue & 0xff) - foundColor.getRgbTriplet()[2]);
	        if (delta < bestDelta)
	        {
	            bestDelta = delta;
	            best = index;
	        }
	    }
	    return best;
	}

	/**
	 * Returns the first registered style whose every attribute equals the request, otherwise
	 * creates, configures and registers a new one; -1 marks a color or data format as unset.
	 */
	public CellStyleWrapper getOrCreateFormat(WorkbookWrapper workbook, 
	                                   short align, 
	                                   short borderLeft, 
	                                   short borderTop, 
	                                   short borderRight, 
	                                   short borderBottom, 
	                                   short borderLeftColor, 
	                                   short borderTopColor,
	                                   short borderRightColor, 
	                                   short borderBottomColor, 
	                                   short fillForeColor, 
	                                   short fillBackColor, 
	                                   short fillPattern,
	                                   FontWrapper font,
	                                   boolean locked,
	                                   short rotation,
	                                   boolean hidden,
	                                   short wrap, 
	                                   short verticalAlignment,
	                                   boolean shrinkToFit,
	                                   short format )
	{
	    for (Iterator it = styles.iterator(); it.hasNext();)
	    {
	        CellStyleWrapper palletCellStyle = (CellStyleWrapper)(it.next());
	        if ((palletCellStyle.getAlignmentValue() == align) &&
	            (palletCellStyle.getBorderLeft2() == borderLeft) &&
	            (palletCellStyle.getBorderTop2() == borderTop) &&
	            (palletCellStyle.getBorderRight2() == borderRight) &&
	            (palletCellStyle.getBorderBottom2() == borderBottom) &&
	            (matches(borderLeftColor, palletCellStyle.getLeftBorderColor2())) &&
	            (matches(borderTopColor, palletCellStyle.getTopBorderColor2())) &&
	            (matches(borderRightColor, palletCellStyle.getRightBorderColor2())) &&
	            (matches(borderBottomColor, palletCellStyle.getBottomBorderColor2())) &&
	            (matches(fillForeColor, palletCellStyle.getFillForegroundColor2())) &&
	            (matches(fillBackColor, palletCellStyle.getFillBackgroundColor2())) &&
	            ((fillForeColor == -1) || ((palletCellStyle.getFillPattern2() == fillPattern))) &&
	            ((fillForeColor != -1) || ((palletCellStyle.getFillPattern2() == 0))) &&
	            ((font == null) || ((palletCellStyle.getFontIndex2() == font.getIndex()))) &&
	            ((font != null) || ((palletCellStyle.getFontIndex2() == 0))) &&
	            ((palletCellStyle.getVerticalAlignment2() == verticalAlignment)) &&
	            ((format == -1) || ((palletCellStyle.getDataFormat2() == format))) &&
	            (((HSSFCellStyle) palletCellStyle.getValue()).getLocked() == locked) &&
	            (((HSSFCellStyle) palletCellStyle.getValue()).getRotation() == rotation) &&
	            (((HSSFCellStyle) palletCellStyle.getValue()).getHidden() == hidden) &&
	            (((HSSFCellStyle) palletCellStyle.getValue()).getWrapText() == (wrap != 0)) &&
	            (((HSSFCellStyle) palletCellStyle.getValue()).getShrinkToFit() == shrinkToFit))
	        {
	            return palletCellStyle;
	        }
	    }
	    CellStyleWrapper newStyle = workbook.createCellStyleWrapper();
	    newStyle.setAlignment2((short)align);
	    newStyle.setBorderLeft2(borderLeft);
	    newStyle.setBorderTop2(borderTop);
	    newStyle.setBorderRight2(borderRight);
	    newStyle.setBorderBottom2(borderBottom);
	    // Unset colors are left at the new style's defaults, which matches() accepts when the same
	    // request is looked up again.
	    if (borderLeftColor != -1)
	        newStyle.setLeftBorderColor2(borderLeftColor);
	    if (borderTopColor != -1)
	        newStyle.setTopBorderColor2(borderTopColor);
	    if (borderRightColor != -1)
	        newStyle.setRightBorderColor2(borderRightColor);
	    if (borderBottomColor != -1)
	        newStyle.setBottomBorderColor2(borderBottomColor);
	    if (fillBackColor != -1)
	        newStyle.setFillBackgroundColor2(fillBackColor);
	    if (fillForeColor != -1)
	    {
	        newStyle.setFillPattern2(fillPattern);
	        newStyle.setFillForegroundColor2(fillForeColor);
	    }
	    if (font != null)
	        newStyle.setFont2(font);
	    newStyle.setVerticalAlignment2(verticalAlignment);
	    if (format != -1)
	        newStyle.setDataFormat2(format);
	    HSSFCellStyle cellStyle = (HSSFCellStyle) newStyle.getValue();
	    cellStyle.setLocked(locked);
	    cellStyle.setRotation(rotation);
	    cellStyle.setHidden(hidden);
	    cellStyle.setWrapText(wrap != 0);
	    cellStyle.setShrinkToFit(shrinkToFit);
	    // Registering the style is what lets the next identical request reuse it instead of
	    // creating a duplicate.
	    styles.add(newStyle);
	    return newStyle;
	}

	// an unset color (-1) matches only the default palette colors
	private static boolean matches(short use, short found)
	{
	    // Any set color must equal the found index exactly.
	    if (use != -1)
	        return (found == use);
	    else
	        return ((found == 8) || (found == 64) || (found == 65));
	}

}
