/*
 * Value describing one package relationship: an id, a type URI, a target and a mode code, all set
 * only in the constructor. The constants below name common Open XML relationship types. parseMode
 * and getModeText convert between mode codes and the texts "Internal" and "External", and the
 * three-argument constructor assumes internal mode.
 */
package net.evsavo.format;

import java.io.Serializable;

public class Relationship implements Serializable
{
    /**
     * parseMode returns MODE_UNDEFINED for missing text, but this mode has no text form:
     * getModeText throws for it, and isInternal reports true.
     */
    public static final int MODE_UNDEFINED = 0;
    public static final int MODE_INTERNAL = 1;
    public static final int MODE_EXTERNAL = 2;

    // Common Types
    public static final String TYPE_DRAWING = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing";
    public static final String TYPE_EXTERNAL_LINK = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/externalLink";
    public static final String TYPE_HYPERLINK = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink";
    public static final String TYPE_IMAGE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image";
    public static final String TYPE_PACKAGE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/package";
    public static final String TYPE_PIVOT_CACHEDEFINITION = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotCacheDefinition";
    public static final String TYPE_PIVOT_CACHERECORDS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotCacheRecords";
    public static final String TYPE_PIVOT_TABLE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotTable";
    public static final String TYPE_STYLES = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles";
    public static final String TYPE_VBA_PROJECT = "http://schemas.microsoft.com/office/2006/relationships/vbaProject";
    public static final String TYPE_WORKSHEET = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet";

    private String id;
    private String type;
    private String target;
    private int mode;

    /**
     * Matching is exact and case-sensitive: null or empty text gives MODE_UNDEFINED, "Internal"
     * and "External" give their modes, and anything else, such as "internal", throws
     * AssertionError. That error is thrown explicitly, so it occurs even when assertions are
     * disabled.
     */
    public static int parseMode(String modeText)
    {
        if ((modeText == null) || modeText.isEmpty()) return MODE_UNDEFINED;

        if (modeText.equals("Internal"))
        {
            return MODE_INTERNAL;
        }
        else if (modeText.equals("External"))
        {
            return MODE_EXTERNAL;
        }
        else
        {
            throw new AssertionError(modeText);
        }
    }

    public Relationship(String id, String type, String target)
    {
        this(id, type, target, Relationship.MODE_INTERNAL);
    }

    /**
     * mode is stored as given, without checking it against the constants; an unlisted value only
     * shows up when getModeText throws.
     */
    public Relationship(String id, String type, String target, int mode)
    {
        this.id = id;
        this.type = type;
        this.target = target;
        this.mode = mode;
    }

    public String getId()
    {
        return id;
    }

    public String getType()
    {
        return type;
    }

    public String getTarget()
    {
        return target;
    }

    public int getMode()
    {
        return mode;
    }

    public String getModeText()
    {
        switch (mode)
        {
            case MODE_INTERNAL: return "Internal";
            case MODE_EXTERNAL: return "External";
            default: throw new AssertionError(mode);
        }
    }

    public boolean isExternal()
    {
        return mode == MODE_EXTERNAL;
    }

    /**
     * Defined as the negation of isExternal, so MODE_UNDEFINED and any unlisted mode both count as
     * internal.
     */
    public boolean isInternal()
    {
        return !isExternal();
    }
}
