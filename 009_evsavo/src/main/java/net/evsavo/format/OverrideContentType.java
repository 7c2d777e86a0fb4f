/*
 * Content-type entry written as an Override tag, keyed by its PartName attribute; otherwise the
 * same as the Default kind.
 */
package net.evsavo.format;

public class OverrideContentType extends ContentType {
    public OverrideContentType(final String name, final String value) {
        super(name, value);
    }

    @Override
    public String getTagName() {
        return "Override";
    }

    @Override
    public String getKeyAttribute() {
        return "PartName";
    }
}
