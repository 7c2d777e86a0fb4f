/*
 * Holds one import record, made of an int type, a tag, a filename and a list of child records,
 * forming a tree that getChildren exposes as an array.
 */
package net.evsavo.xmlreport;

import java.util.ArrayList;
import java.util.List;

public class ImportInfo {
    public static final int IMPORT_TYPE_0 = 0;
    public static final int IMPORT_TYPE_1 = 1;
    public static final int IMPORT_TYPE_2 = 2;
    public static final int IMPORT_TYPE_3 = 3;
    public static final int IMPORT_TYPE_4 = 4;

    private int type;
    private String tag;
    private String filename;
    /**
     * Raw list: addChildren must be given only ImportInfo elements, or the array copy in
     * getChildren fails with ArrayStoreException.
     */
    private List children;

    public ImportInfo(int type, String tag, String filename) {
        this.type = type;
        this.tag = tag;
        this.filename = filename;
        children = new ArrayList();
    }

    public void addChildren(List list) {
        children.addAll(list);
    }

    public int getType() {
        return type;
    }

    public String getTag() {
        return tag;
    }

    public String getFilename() {
        return filename;
    }

    public ImportInfo[] getChildren() {
        // Builds a new array on each call, so changing it does not change the list.
        return (ImportInfo[]) children.toArray(new ImportInfo[children.size()]);
    }

}
