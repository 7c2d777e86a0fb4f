/*
 * Defines what a spreadsheet parser must supply on top of OfficeXmlUtil: the index of the sheet it
 * reads and the workbook's theme. The other hooks here do nothing, so a subclass overrides only
 * the ones it uses. The SAX-style callbacks for prefix mappings, processing instructions and
 * comments are likewise empty unless overridden.
 */
package net.evsavo.format;

import net.evsavo.document.Theme;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlSaxHandler;

/**
 * Base class for the parsers of spreadsheet packages: they read one worksheet after another into
 * the document, with the styles and theme of the workbook.
 */
public abstract class SheetCursor extends OfficeXmlUtil {

    /**
     * Forget the character styles read for the previous worksheet. Does nothing unless the parser
     * keeps such styles.
     */
    public void resetStyles() {
    }

    /**
     * Set the index of the worksheet read next.
     */
    public abstract void setSheetIndex(int sheetIndex);

    /**
     * Set the normal cell style of the workbook. Does nothing unless the parser uses it.
     */
    public void setNormalCellStyle(XmlSaxHandler normalCellStyle) {
    }

    /**
     * Give each worksheet the columns of the table that follows it. Does nothing unless the parser
     * reads columns apart from their tables.
     */
    public void completeColumns() {
    }

    /**
     * @return the theme of the workbook.
     */
    public abstract Theme getTheme();

    /**
     * Answers OfficeXmlUtil's theme request with the subclass's getTheme, so both calls return the
     * same theme.
     */
    @Override
    public Theme getTheme2() {
        return getTheme();
    }

    /**
     * Namespace prefixes are resolved through qualifyName; a parser that tracks the mappings
     * overrides these.
     */
    public void startPrefixMapping(String prefix, String uri) throws TinyException {
    }

    /**
     * Empty, like its startPrefixMapping counterpart.
     */
    public void endPrefixMapping(String prefix) throws TinyException {
    }

    /**
     * A processing instruction in a part; ignored unless the parser needs it.
     */
    public void processingInstruction(String target, String data) throws TinyException {
    }

    /**
     * A comment in a part; ignored unless the parser needs it.
     */
    public void comment(String text) throws TinyException {
    }
}
