package net.evsavo.env;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import net.evsavo.format.FormatException;

/**
 * Implements some functions specific to POI that depend on POI verion.
 *
 */
public class PoiHelper {

    // TODO: we need to sort (replace) sheetname - useful chars: letters+blank+digits.

    /**
     * Sets the specified name for the workbook sheet. The name is cut to 31 characters.
     *
     * @param workbook is the workbook
     * @param sheetNumber is the current sheet index.
     * @param origName is the sheetname
     */
    public static void setSheetName(HSSFWorkbook workbook, int sheetNumber, String origName) {
        String newName;
        // Null or empty names become "Sheet 1". Names over 31 characters keep only their first 31,
        // so a 40-character name loses its last 9.
        if (origName == null || origName.length() == 0) {
            newName = "Sheet 1";
        } else if (origName.length() > 31) {
            newName = origName.substring(0, 31);
        } else {
            newName = origName;
        }

        // sheetNumber is 1-based, while the workbook index is 0-based.
        workbook.setSheetName(sheetNumber - 1, newName);
    }

    public static void setCellText(HSSFCell cell, String value) throws FormatException {
        HSSFRichTextString richTex = new HSSFRichTextString(value);
        // Text of 32767 characters or more is rejected before the cell is changed, so the longest
        // accepted text is 32766 characters.
        if (richTex.length() >= 32767) {
            throw new FormatException(1, "cell text length = " + richTex.length());
        }
        cell.setCellValue(richTex);
    }

}
