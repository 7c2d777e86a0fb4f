/*
 * Holds a Locale, which may be null, together with a set flag. setValue raises the flag, the value
 * constructor leaves it false, and setValueNoDirty changes only the value. assign copies from
 * another property only when the inherited calcAssignMode allows it for the two flags and the
 * mode, and then derives the flag with calcSet. copyLocale hands back its argument, so every path
 * stores the caller's Locale reference.
 */
package net.evsavo.document;

import java.util.Locale;

public class LocaleProperty extends Property {
    /**
     * Null means no locale; equals and hashCode both accept it.
     */
    private Locale value;
    private boolean set;

    public LocaleProperty() {
        this.value = null;
        this.set = false;
    }

    public LocaleProperty(final Locale value) {
        this.value = copyLocale(value);
        this.set = false;
    }

    public LocaleProperty(final LocaleProperty copy) {
        this.value = copyLocale(copy.value);
        this.set = copy.set;
    }

    public void assign(final LocaleProperty copy, final int assignMode) {
        boolean b = calcAssignMode(this.set, copy.set, assignMode);
        if (!b) {
            return;
        }
        this.value = copy.value;
        this.set = calcSet(this.set, copy.set, assignMode);
    }

    public Locale getValue() {
        return this.value;
    }

    public void setValue(final Locale value) {
        this.value = copyLocale(value);
        this.set = true;
    }

    public void setValueNoDirty(final Locale value) {
        this.value = value;
    }

    public boolean isSet() {
        return this.set;
    }

    /**
     * Returns the argument itself, including null.
     */
    private static Locale copyLocale(final Locale copyFrom) {
        return copyFrom;
    }

    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        final LocaleProperty that = (LocaleProperty) o;
        if (this.set != that.set) {
            return false;
        }
        // Two null values compare equal, while null against a non-null value does not.
        if (this.value != null) {
            if (!this.value.equals(that.value)) {
                return false;
            }
        } else if (that.value != null) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // A null value contributes 0, so an unset null hashes to 0 and a set null hashes to 1.
        return ((this.value != null) ? this.value.hashCode() : 0) ^ (this.set ? 1 : 0);
    }
}
