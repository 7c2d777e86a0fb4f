/*
 * Keeps a spreadsheet's workbook-wide data in plain lists that a reader fills in document order
 * and later code reads by position. Add methods append, getLast methods return the entry just
 * appended so the reader can fill it in, and numeric getters index straight into the lists, so an
 * index stored elsewhere, such as a cell format's font number, stays valid only while entries keep
 * their places. Lookups by name, relationship id or format code scan in order and return the first
 * match. Number format ids and codes sit in two lists that addNumberFormat keeps the same length.
 */
package net.evsavo.document.element.excel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import net.evsavo.document.Background;
import net.evsavo.document.BoolProperty;
import net.evsavo.document.IntProperty;
import net.evsavo.document.RgbColor;
import net.evsavo.document.StringProperty;
import net.evsavo.document.TableStyle;
import net.evsavo.document.XlsBorder;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.xlsx.TableDefinition;

/**
 * The workbook part of a spreadsheet document: its sheets, defined names, the style tables
 * (number formats, fonts, fills, borders, cell formats, cell styles, dxf styles), the indexed
 * color palette and the pivot caches. Style entries are referred to by their index in the tables,
 * in the order the reader added them.
 */
public class ElementWorkbook implements Serializable {

    /**
     * the first custom number format id; lower ids are the built-in formats.
     */
    private static final int FIRST_CUSTOM_NUM_FORMAT = 164;

    /**
     * the sheets, in workbook order.
     */
    private ArrayList sheets;

    /**
     * the defined names, in document order.
     */
    private ArrayList definedNames;

    /**
     * number format ids (Integer) and their format codes (String), at the same index.
     */
    private ArrayList numFormatIds;
    private ArrayList numFormatCodes;

    /**
     * XlsFont entries; a cell format's font value is an index into this list.
     */
    private ArrayList fonts;
    /**
     * Background entries, indexed by a cell format's fill value.
     */
    private ArrayList fills;
    /**
     * XlsBorder entries, indexed by a cell format's border value.
     */
    private ArrayList borders;
    /**
     * XlsCellFormat entries of named styles (cellStyleXfs), filled through addCellStyleFormat.
     */
    private ArrayList cellStyleFormats;
    /**
     * XlsCellFormat entries (cellXfs); the style index stored on a cell is a position here, read
     * through getCellFormat.
     */
    private ArrayList cellFormats;
    /**
     * XlsCellStyle entries, searched by built-in id in getNormalCellStyle.
     */
    private ArrayList cellStyles;
    /**
     * TableStyle entries added through addDxfStyle.
     */
    private ArrayList dxfStyles;

    /**
     * the custom indexed colors (RgbColor), in index order.
     */
    private ArrayList palette;

    /**
     * PivotCache entries, found by relationship id.
     */
    private ArrayList pivotCaches;

    /**
     * the tables (TableDefinition) of all sheets, in the order the table parts were read.
     */
    private ArrayList tables;

    /**
     * the index of the first sheet shown in the tab bar.
     */
    private IntProperty firstSheet;

    /**
     * the index of the selected sheet.
     */
    private IntProperty activeTab;

    private StringProperty codeName;

    /**
     * the workbookProtection element, as XML.
     */
    private StringProperty workbookProtection;

    /**
     * the connections part of the workbook, if any.
     */
    private XmlDocument connections;

    /**
     * Starts every list empty and both sheet indexes at 0; connections stays null until
     * setConnections is called.
     */
    public ElementWorkbook() {
        sheets = new ArrayList();
        definedNames = new ArrayList();
        numFormatIds = new ArrayList();
        numFormatCodes = new ArrayList();
        fonts = new ArrayList();
        fills = new ArrayList();
        borders = new ArrayList();
        cellStyleFormats = new ArrayList();
        cellFormats = new ArrayList();
        cellStyles = new ArrayList();
        dxfStyles = new ArrayList();
        palette = new ArrayList();
        pivotCaches = new ArrayList();
        tables = new ArrayList();
        firstSheet = new IntProperty(0);
        activeTab = new IntProperty(0);
        codeName = new StringProperty();
        workbookProtection = new StringProperty();
    }

    /**
     * Copies the tables of another workbook. The entries themselves are shared, the properties are
     * copied.
     */
    public ElementWorkbook(ElementWorkbook copy) {
        sheets = new ArrayList(copy.sheets);
        definedNames = new ArrayList(copy.definedNames);
        numFormatIds = new ArrayList(copy.numFormatIds);
        numFormatCodes = new ArrayList(copy.numFormatCodes);
        fonts = new ArrayList(copy.fonts);
        fills = new ArrayList(copy.fills);
        borders = new ArrayList(copy.borders);
        cellStyleFormats = new ArrayList(copy.cellStyleFormats);
        cellFormats = new ArrayList(copy.cellFormats);
        cellStyles = new ArrayList(copy.cellStyles);
        dxfStyles = new ArrayList(copy.dxfStyles);
        palette = new ArrayList(copy.palette);
        pivotCaches = new ArrayList(copy.pivotCaches);
        tables = new ArrayList(copy.tables);
        firstSheet = new IntProperty(copy.firstSheet);
        activeTab = new IntProperty(copy.activeTab);
        codeName = new StringProperty(copy.codeName);
        workbookProtection = new StringProperty(copy.workbookProtection);
        // The connections document is shared by reference, so a change to it shows in both
        // workbooks.
        connections = copy.connections;
    }

    // ---- sheets

    public void addSheet(String name, int sheetId, String relId, boolean hidden) {
        // The position in this list is the index getSheet takes, which need not equal sheetId.
        sheets.add(new Sheet(name, sheetId, relId, hidden));
    }

    public Sheet getSheet(int index) {
        return (Sheet) sheets.get(index);
    }

    public int getNumSheets() {
        return sheets.size();
    }

    /**
     * Returns the live property, so a caller that sets it changes this workbook; the same holds
     * for the other property getters.
     */
    public IntProperty getFirstSheet() {
        return firstSheet;
    }

    public IntProperty getActiveTab() {
        return activeTab;
    }

    public StringProperty getCodeName() {
        return codeName;
    }

    public StringProperty getWorkbookProtection() {
        return workbookProtection;
    }

    public void setConnections(XmlDocument connections) {
        this.connections = connections;
    }

    // ---- defined names

    public void addDefinedName(DefinedName definedName) {
        definedNames.add(definedName);
    }

    public Iterator definedNamesIterator() {
        return definedNames.iterator();
    }

    /**
     * @param name the defined name, for example "_xlnm.Print_Area".
     * @param sheetId the index of the sheet the name is local to.
     * @return the first name of that name local to that sheet, or null.
     */
    public DefinedName getDefinedNameBySheetId(String name, int sheetId) {
        for (int i = 0; i < definedNames.size(); i++) {
            DefinedName dn = (DefinedName) definedNames.get(i);
            // A workbook-wide name has an unset local sheet id and never matches, even for sheetId
            // 0.
            if (dn.getName().equals(name) && dn.getLocalSheetId().isSet() && dn.getLocalSheetId().getValue() == sheetId)
                return dn;
        }
        return null;
    }

    /**
     * The rows to repeat at the top of each printed page of a sheet, from its "_xlnm.Print_Titles"
     * name (for example "Sheet1!$1:$2" or "Sheet1!$A:$A,Sheet1!$1:$2").
     *
     * @return the first and last row (0 based), or null if the sheet has no title rows.
     */
    public int[] getHeaderRows(int sheetId) {
        DefinedName dn = getDefinedNameBySheetId("_xlnm.Print_Titles", sheetId);
        if (dn == null)
            return null;
        // Each area loses everything up to its last "!" and all "$" signs:
        // "Sheet1!$A:$A,Sheet1!$1:$2" yields "A:A", which fails to parse and is skipped, then
        // "1:2", which returns {0, 1}.
        String[] areas = dn.getValue().split(",");
        for (int i = 0; i < areas.length; i++) {
            String area = areas[i].substring(areas[i].lastIndexOf('!') + 1).replace("$", "").trim();
            int colon = area.indexOf(':');
            // No colon, as in a single cell "A1", or a colon at the start means no row range; a
            // cell range such as "A1:B2" passes this test but fails to parse below.
            if (colon <= 0)
                continue;
            try {
                int first = Integer.parseInt(area.substring(0, colon));
                int last = Integer.parseInt(area.substring(colon + 1));
                return new int[] { first - 1, last - 1 };
            } catch (NumberFormatException e) {
                // a column range, for example A:A
            }
        }
        return null;
    }

    // ---- number formats

    public void addNumberFormat(int id, String formatCode) {
        // An id already present keeps its place and takes the new code, so both lists stay the
        // same length and aligned by index.
        int index = numFormatIds.indexOf(new Integer(id));
        if (index != -1) {
            numFormatCodes.set(index, formatCode);
            return;
        }
        numFormatIds.add(new Integer(id));
        numFormatCodes.add(formatCode);
    }

    /**
     * Adds a custom number format, unless one with that format code is already there.
     *
     * @return the id of the number format.
     */
    public int addNumberFormat(String formatCode) {
        // next ends one past the highest id seen and never below 164: with ids 14, 164 and 170 a
        // new code gets 171, while a code already stored returns the id of its first entry.
        int next = FIRST_CUSTOM_NUM_FORMAT;
        for (int i = 0; i < numFormatCodes.size(); i++) {
            int id = ((Integer) numFormatIds.get(i)).intValue();
            if (numFormatCodes.get(i).equals(formatCode))
                return id;
            next = Math.max(next, id + 1);
        }
        addNumberFormat(next, formatCode);
        return next;
    }

    /**
     * @return the format code of the number format with that id, or "" if there is none.
     */
    public String findNumberFormat(int id) {
        // Built-in ids that were never added give "" as well.
        int index = numFormatIds.indexOf(new Integer(id));
        return index == -1 ? "" : (String) numFormatCodes.get(index);
    }

    // ---- fonts

    public void addFont() {
        fonts.add(new XlsFont());
    }

    public XlsFont getFont(int index) {
        return (XlsFont) fonts.get(index);
    }

    /**
     * Must follow addFont: on an empty list the index is -1 and ArrayList throws an
     * IndexOutOfBoundsException; getLastFill, getLastBorder, getLastCellFormat and
     * getLastCellStyleFormat behave the same.
     */
    public XlsFont getLastFont() {
        return (XlsFont) fonts.get(fonts.size() - 1);
    }

    /**
     * Removes only the newest font, so the indexes of earlier fonts stay valid.
     */
    public void removeLastFont() {
        fonts.remove(fonts.size() - 1);
    }

    public int getNumFonts() {
        return fonts.size();
    }

    // ---- fills

    public void addFill() {
        fills.add(new Background());
    }

    public Background getFill(int index) {
        return (Background) fills.get(index);
    }

    public Background getLastFill() {
        return (Background) fills.get(fills.size() - 1);
    }

    public int getNumFills() {
        return fills.size();
    }

    // ---- borders

    public void addBorder() {
        borders.add(new XlsBorder());
    }

    public XlsBorder getBorder(int index) {
        return (XlsBorder) borders.get(index);
    }

    public XlsBorder getLastBorder() {
        return (XlsBorder) borders.get(borders.size() - 1);
    }

    public int getNumBorders() {
        return borders.size();
    }

    // ---- cell formats (cellXfs) and cell style formats (cellStyleXfs)

    public void addCellFormat(XlsCellFormat format) {
        cellFormats.add(format);
    }

    /**
     * @return the cell format at that index, or null if the workbook has none there (a template
     * that is no spreadsheet has an empty workbook).
     */
    public XlsCellFormat getCellFormat(int index) {
        // Negative or too-large indexes return null instead of throwing.
        if (index < 0 || index >= cellFormats.size())
            return null;
        return (XlsCellFormat) cellFormats.get(index);
    }

    public XlsCellFormat getLastCellFormat() {
        return (XlsCellFormat) cellFormats.get(cellFormats.size() - 1);
    }

    public void addCellStyleFormat(XlsCellFormat format) {
        cellStyleFormats.add(format);
    }

    public XlsCellFormat getLastCellStyleFormat() {
        return (XlsCellFormat) cellStyleFormats.get(cellStyleFormats.size() - 1);
    }

    // ---- cell styles and dxf styles

    public void addCellStyle(XlsCellStyle style) {
        cellStyles.add(style);
    }

    /**
     * @return the built-in "Normal" style (built-in id 0), or null if the workbook has none.
     */
    public XlsCellStyle getNormalCellStyle() {
        for (int i = 0; i < cellStyles.size(); i++) {
            XlsCellStyle style = (XlsCellStyle) cellStyles.get(i);
            // Only the built-in id is checked, so the first style with id 0 wins.
            if (style.getBuiltInId() == 0)
                return style;
        }
        return null;
    }

    public void addDxfStyle(TableStyle style) {
        dxfStyles.add(style);
    }

    // ---- palette

    public void addPalette(RgbColor color) {
        palette.add(color);
    }

    /**
     * @return the color of a custom palette index, or null if the palette has no such entry.
     */
    public RgbColor getPalette(int index) {
        if (index < 0 || index >= palette.size())
            return null;
        return (RgbColor) palette.get(index);
    }

    // ---- pivot caches

    public void addPivotCache(PivotCache cache) {
        pivotCaches.add(cache);
    }

    /**
     * @return the pivot cache of that relationship id, or null.
     */
    public PivotCache getPivotCacheByRId(String rId) {
        for (int i = 0; i < pivotCaches.size(); i++) {
            PivotCache cache = (PivotCache) pivotCaches.get(i);
            // rId is the receiver, so a cache without an id is skipped, but rId itself must not be
            // null.
            if (rId.equals(cache.getRId()))
                return cache;
        }
        return null;
    }

    // ---- tables

    public void addTable(TableDefinition table) {
        tables.add(table);
    }

    /**
     * @return the table of that display name, or null.
     */
    public TableDefinition getTable(String displayName) {
        for (int i = 0; i < tables.size(); i++) {
            TableDefinition table = (TableDefinition) tables.get(i);
            // Compared the same way: displayName must not be null, and a table without one never
            // matches.
            if (displayName.equals(table.getDisplayName()))
                return table;
        }
        return null;
    }

    /**
     * A sheet as the workbook part lists it.
     */
    public static class Sheet implements Serializable {
        private String name;
        private int sheetId;
        /**
         * the id of the relationship to the sheet's part.
         */
        private String relId;
        private boolean hidden;

        public Sheet(String name, int sheetId, String relId, boolean hidden) {
            this.name = name;
            this.sheetId = sheetId;
            this.relId = relId;
            this.hidden = hidden;
        }

        public String getName() {
            return name;
        }

        public int getSheetId() {
            return sheetId;
        }

        /**
         * Returns the relationship id, not the sheetId.
         */
        public String getId() {
            return relId;
        }

        public boolean isHidden() {
            return hidden;
        }
    }

    /**
     * A defined name: a name for a formula, for example "_xlnm.Print_Area" = "'Sheet 1'!$A$1:$D$20".
     * The local sheet id is unset for a name of the whole workbook.
     */
    public static class DefinedName implements Serializable {
        private String name;
        private String value;
        private IntProperty localSheetId;
        private BoolProperty hidden;

        /**
         * The value starts as "", and the local sheet id and hidden flag start unset until the
         * reader sets them.
         */
        public DefinedName(String name) {
            this.name = name;
            this.value = "";
            this.localSheetId = new IntProperty();
            this.hidden = new BoolProperty();
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public IntProperty getLocalSheetId() {
            return localSheetId;
        }

        public BoolProperty getHidden() {
            return hidden;
        }
    }
}
