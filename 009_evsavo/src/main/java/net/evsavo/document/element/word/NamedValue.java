/*
 * Immutable pair of a name and an int value. It is built directly, from another NamedValue, or
 * from a NamedValueProps whose missing parts default to null and 0. Equality and hashing use both
 * fields and treat a null name as a distinct value.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.model.NamedValueProps;

/**
 * Class for storage any sorts of properties and settings with reference to them by name.
 */
public final class NamedValue {

    private final String name;

    private final int value;

    /*==============================================================*/
    /*  Constructor                                                 */
    /*==============================================================*/

    private NamedValue() {
        // Private, so outside code always supplies a name and a value.
        this.name = null;
        this.value = 0;
    }

    public NamedValue(String name, int value) {
        this.name = name;
        this.value = value;
    }

    /**
     * A missing value becomes 0, so props without a value equal a NamedValue with value 0 and the
     * same name.
     */
    public NamedValue(NamedValueProps props) {
        if (props.name != null) this.name = props.name;
        else this.name = null;
        if (props.value != null) this.value = props.value;
        else this.value = 0;
    }

    public NamedValue(NamedValue prev) {
        this.name = prev.name;
        this.value = prev.value;
    }

    /*==============================================================*/
    /*  Compare                                                     */
    /*==============================================================*/

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NamedValue that = (NamedValue) o;

        if (value != that.value) return false;
        // Null-safe check: two null names match, while a null and a non-null name do not.
        if (name != null ? !name.equals(that.name) : that.name != null) return false;

        return true;
    }

    public int hashCode() {
        // A null name contributes 0; e.g. name null and value 5 hash to 5.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + value;
        return result;
    }

    /*==============================================================*/
    /*  Accessors                                                   */
    /*==============================================================*/

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }
}
