/*
 * Abstract OfficeXmlUtil parser that adds a sheet-number setter and a hook that runs before a
 * sheet is parsed.
 */
package net.evsavo.format;

public abstract class SheetParser extends OfficeXmlUtil
    {
    public abstract void  setSheetNumber(int sheetNum);
    public abstract void     beforeParseSheet();
    }
