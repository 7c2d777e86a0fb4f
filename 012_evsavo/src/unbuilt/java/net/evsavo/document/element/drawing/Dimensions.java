package net.evsavo.document.element.drawing;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * State related to dimensions.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class Dimensions implements Serializable {
    // Null means "not specified". The getters report 0 for it, but equals, hashCode and toString
    // keep null distinct from an explicit 0.
    private final Integer width, height;

    public Dimensions() {
        height = null;
        width = null;
    }

    public Dimensions(Integer width, Integer height) {
        this.width = width;
        this.height = height;
    }

    public Dimensions(Dimensions src) {
        // A null src throws NullPointerException.
        width = src.width;
        height = src.height;
    }

    /**
     * Creates a new instance with modified dimensions.
     * @param width Use <code>NULL</code> to keep the existing width.
     * @param height Use <code>NULL</code> to keep the existing height.
     */
    public Dimensions withSize(Integer width, Integer height) {
        // Null keeps the current value, so a specified dimension cannot be cleared back to
        // unspecified this way. For example, withSize(null, 50) on (100, null) gives (100, 50).
        return new Dimensions(width != null ? width : this.width,
                height != null ? height : this.height);
    }

    /**
     * Gets the width, or 0 if it has not been specified.
     */
    public int getWidth() {
        return toInt(width);
    }

    /**
     * Gets the height, or 0 if it has not been specified.
     */
    public int getHeight() {
        return toInt(height);
    }

    private int toInt(Integer v) {
        return v != null ? v : 0;
    }

    /**
     * Returns <code>true</code> if either the width or the height has been specified.
     */
    public boolean hasSize() {
        return width != null || height != null;
    }

    /**
     * Returns <code>true</code> if the width has been specified.
     */
    public boolean hasWidth() {
        return width != null;
    }

    /**
     * Returns <code>true</code> if the height has been specified.
     */
    public boolean hasHeight() {
        return height != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final Dimensions that = (Dimensions) o;
        return new EqualsBuilder()
                .append(width, that.width)
                .append(height, that.height)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(width)
                .append(height)
                .toHashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("width", width)
                .append("height", height)
                .toString();
    }
}
