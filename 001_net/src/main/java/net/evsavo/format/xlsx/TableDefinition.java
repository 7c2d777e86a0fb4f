/*
 * Holds three string properties of a worksheet table as a serializable bean. Nothing validates or
 * links the values, so a ref such as "A1:D20" is stored exactly as given.
 */
package net.evsavo.format.xlsx;

import java.io.Serializable;

/**
 * A table of a worksheet, as a table part (x:table) defines it: its display name, the range it
 * covers and the sheet that holds it. The workbook keeps them by display name.
 */
public class TableDefinition implements Serializable {

    private String displayName;

    /**
     * the range of the table, e.g. "A1:D20".
     */
    private String ref;

    /**
     * Name of the sheet that holds the table, kept as a plain string.
     */
    private String sheetName;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }
}
