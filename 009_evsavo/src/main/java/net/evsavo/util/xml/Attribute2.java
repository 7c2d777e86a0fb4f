/*
 * Holds one XML attribute as a name and a string value. Helpers test for a prefixed namespace
 * declaration, strip a prefix, compare two attributes and write the attribute as escaped markup.
 */
package net.evsavo.util.xml;

import java.io.Serializable;

public class Attribute2 implements Serializable {

    // <attribute name="value"> is an Element2 with name = "attribute", and Attribute2
    // with name = "name", and value = "value"

    private String name;
    private String value;

    /**
     * Stores the int as its decimal text, so 42 becomes "42"; setValue(int) does the same.
     */
    public Attribute2(String name, int value) {
        this.name = name;
        this.value = Integer.toString(value);
    }

    public Attribute2(String name, String value) {
        this.name = name;
        this.value = value;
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

    public void setValue(int value) {
        this.value = Integer.toString(value);
    }


    public boolean isNamespaceDeclaration() {
        // Only the prefixed form counts: "xmlns:w" gives true, while a bare "xmlns" gives false.
        return name.startsWith("xmlns:");
    }

    public String getLocalName() {
        // Drops everything up to and including the first colon, so "w:val" gives "val"; a name
        // without a colon comes back unchanged.
        if (name.contains(":")) return name.substring(name.indexOf(':') + 1);
        else return name;
    }


    public boolean matches(Attribute2 another) {
        if (another == null) return false;
        if (another == this) return true;
        return another.name.equals(name) && another.value.equals(value);
    }

    public boolean hasSameName(Attribute2 another) {
        // The argument must not be null, because its name is read directly.
        return another.name.equals(name);
    }


    @Override
    public String toString() {
        // The ampersand is replaced first so that the entities added by the later replacements are
        // not escaped again. The result starts with a space: name a and value x"y give
        // a="x&quot;y". A null value prints as null inside the quotes.
        return " " + name + "=\"" + (value == null ? null : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")) + "\"";
    }
}
