/*
 * Holds one XML attribute as a qualified name and a string value; int values are stored as their
 * decimal text. It can recognise namespace declarations, give the name without its prefix, compare
 * itself with another attribute, and write itself as a leading space followed by name="value" with
 * the value escaped.
 */
package net.evsavo.util.xml;

import java.io.Serializable;

public class XmlAttribute2 implements Serializable {
    private String name, value;

    public XmlAttribute2(String _name, int _value) {
        this.name = _name;
        this.value = Integer.toString(_value);
    }

    public XmlAttribute2(String _name, String _value) {
        this.name = _name;
        this.value = _value;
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
        return name.startsWith("xmlns:") || name.equals("xmlns");
    }

    /**
     * The prefix is cut at the first colon, so "xmlns" gives "", "xmlns:a" gives "a" and "x:y:z"
     * gives "y:z".
     */
    public String getLocalName() {
        if (name.equals("xmlns")) return "";
        else if (name.contains(":"))
            return name.substring(name.indexOf(':') + 1);
        else
            return name;
    }

    /**
     * Both the name and the value must be equal; the identity check lets an attribute match itself
     * without comparing strings.
     */
    public boolean matches(XmlAttribute2 toTest) {
        if (toTest == null) return false;
        if (toTest == this) return true;

        return toTest.name.equals(this.name) && toTest.value.equals(this.value);
    }

    public boolean sameName(XmlAttribute2 toTest) {
        return toTest.name.equals(this.name);
    }

    @Override
    public String toString() {
        return " " + name + "=\"" + escape(value) + "\"";
    }

    /**
     * A single quote is left unescaped, since toString always wraps the value in double quotes.
     */
    private static String escape(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
