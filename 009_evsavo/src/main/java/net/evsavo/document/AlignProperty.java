package net.evsavo.document;

import net.evsavo.document.model.CharHolder;

/**
 * Abstract class for an alignment property holding a single alignment character.
 */
public abstract class AlignProperty extends CharProperty {

	public static final char EXCLAMATION = '!';

	/** value used when no alignment character is given. */
	public static final char DEFAULT = '*';

	/** auto alignment value. */
	public static final char AUTO = 'a';

	public static final char ALIGN_DEFAULT = '*';
	public static final char ALIGN_ABSOLUTE = 'a';

	protected AlignProperty() {
	}

	/**
	 * Constructor.
	 *
	 * @param value alignment value.
	 */
	protected AlignProperty(final char value) {
		super(value);
	}

	/**
	 * Copy constructor.
	 *
	 * @param rhs AlignProperty to copy.
	 */
	protected AlignProperty(final AlignProperty rhs) {
		super(rhs);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;
		// Equality needs the exact same class, so two different subclasses holding the same
		// character are never equal.
		if (o == null || !this.getClass().equals(o.getClass()))
			return false;

		final AlignProperty that = (AlignProperty) o;

		if (getValue() != that.getValue())
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// The hash is the character code; for example, AUTO 'a' hashes to 97. Equal objects share
		// the same value, so they share the same hash.
		return (int) getValue();
	}

	@Override
	public String toString() {
		return "AlignProperty{" + "value=" + getValue() + '}';
	}

	public AlignProperty(final CharHolder holder) {
		// A null character in the holder falls back to DEFAULT '*'. A null holder throws
		// NullPointerException.
		super(holder.character != null ? holder.character : DEFAULT);
	}

}
