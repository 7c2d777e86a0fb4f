package net.evsavo.xmlreport;

import java.util.ArrayList;
import java.util.List;

/**
 * One node in a tree of imported items: what was imported, by which tag, and what it imports in
 * turn.
 */
public class ImportInfo {

    /**
     * Type codes stored in type. The constructor does not check that a value is one of these.
     */
    public static final int TYPE_UNDEFINED = 0;
    public static final int TYPE_TEMPLATE = 1;
    public static final int TYPE_BITMAP = 2;
    public static final int TYPE_PDF = 3;
    public static final int TYPE_TXT = 4;

    /**
     * Any of the TYPEs above.
     */
    private int type;

    /**
     * Name of the tag that imported it. This is for info purposes only.
     */
    private String tag;

    /**
     * Filename of this template/bitmap.
     */
    private String filename;

    /**
     * List of ImportInfo's imported by this template.
     */
    private List children;

    /**
     * Create the import info node for a single item.
     *
     * @param type     Any of the TYPEs above.
     * @param tag      Name of the tag that imported it.
     * @param filename Filename of this template/bitmap.
     */
    public ImportInfo(int type, String tag, String filename) {
        this.type = type;
        this.tag = tag;
        this.filename = filename;
        this.children = new ArrayList();
    }

    /**
     * Add the children for this node.
     *
     * @param children ImportInfo's imported by this template.
     */
    public void addChildren(List children) {
        // Appends, so repeated calls accumulate and duplicates are kept. A null list throws
        // NullPointerException.
        this.children.addAll(children);
    }

    /**
     * Any of the TYPEs above.
     *
     * @return the type.
     */
    public int getType() {
        return type;
    }

    /**
     * Name of the tag that imported it. This is for info purposes only.
     *
     * @return the tag name.
     */
    public String getTag() {
        return tag;
    }

    /**
     * Filename of this template/bitmap.
     *
     * @return the filename.
     */
    public String getFilename() {
        return filename;
    }

    /**
     * List of ImportInfo's imported by this template.
     *
     * @return the children, empty if there are none.
     */
    public ImportInfo[] getChildren() {
        // Returns a new array on each call, so changing it does not alter the stored list.
        return (ImportInfo[]) children.toArray(new ImportInfo[children.size()]);
    }

}
