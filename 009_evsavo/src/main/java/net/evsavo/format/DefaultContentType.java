/*
 * Content-type entry written as a Default tag, keyed by its Extension attribute; name and value
 * pass straight to the base class.
 */
package net.evsavo.format;

public class DefaultContentType extends ContentType {
    public DefaultContentType(final String name, final String value) {
        super(name, value);
    }

    @Override
    public String getTagName() {
        return "Default";
    }

    @Override
    public String getKeyAttribute() {
        return "Extension";
    }
}
