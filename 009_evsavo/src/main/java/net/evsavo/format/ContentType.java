/*
 * Base for one content-type entry: an immutable name and value pair, with each subclass choosing
 * the XML tag name and the key attribute it is written under.
 */
package net.evsavo.format;

public abstract class ContentType {
    private final String name;
    private final String value;
    
    public static final String OLE_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.oleObject";

    protected ContentType(final String name, final String value) {
        this.name = name;
        this.value = value;
    }

    public abstract String getTagName();

    public abstract String getKeyAttribute();

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
