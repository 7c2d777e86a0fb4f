package net.evsavo.document;

import java.io.Serializable;

/**
 * Class to hold a link assigned to a run of text in a paragraph. There are 3 types - external, bookmark and cell.
 */
public class Hyperlink  implements Serializable {

    public static final int EXTERNAL = 1;
    public static final int BOOKMARK = 2;
    public static final int CELL = 3;

    /**
     * One of EXTERNAL, BOOKMARK or CELL.
     */
    private int type;

    /**
     * URL or bookmark of the link.
     */
    private String url;

    /**
     * Text shown for the link. It takes no part in equals or hashCode.
     */
    private String display;
    /**
     * Tooltip for link or null if none.
     */
    private String tooltip;

    public Hyperlink(int type, String url, String display, String tooltip) {
        this.type = type;
        this.url = url;
        this.display = display;
        this.tooltip = tooltip;
    }

    /**
     * Return type
     * @return One of EXTERNAL, BOOKMARK or CELL.
     */
    public int getType() {
        return type;
    }

    /**
     * URL or bookmark of the link.
     * @return The url of the link.
     */
    public String getUrl() {
        return url;
    }

    public String getDisplay() {
        return display;
    }

    /**
     * Tooltip for link or null if none.
     */
    public String getTooltip() {
        return tooltip;
    }

    /**
     * Equality uses only type and url, and display and tooltip are ignored. Two null urls of the
     * same type compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Hyperlink hyperlink = (Hyperlink) o;

        if (type != hyperlink.type) return false;
        if (url != null ? !url.equals(hyperlink.url) : hyperlink.url != null) return false;

        return true;
    }

    /**
     * Hashes the same two fields equals compares, counting a null url as 0.
     */
    @Override
    public int hashCode() {
        int result = type;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }

}
