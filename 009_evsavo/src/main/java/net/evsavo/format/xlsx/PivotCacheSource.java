package net.evsavo.format.xlsx;

/**
 * Class for helping process of the pivot tables from the worksheet.
 *
 */
public class PivotCacheSource {
    /**
     * Plain holder with no checks; every value is null until its setter is called.
     */
    private String sheetName;
    private String relationId;
    private String reference;

    public void setSheetName(String name) {sheetName = name;}
    public String getSheetName() {return sheetName;}

    public void setRelationId(String _id) {relationId = _id;}
    public String getRelationId() {return relationId;}

    public void setReference(String _ref) {reference = _ref;}
    public String getReference() {return reference;}
}
