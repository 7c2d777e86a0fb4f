package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.document.model.CharHolder;

/**
 * Abstract class for an alignment property holding a single alignment character.
 */
public abstract class AlignProperty implements Serializable {

	/**
	 * The value is final and set exactly once by whichever constructor runs.
	 */
	protected final char value;

	public static final char EXCLAMATION = '!';

	/** value used when no alignment character is given. */
	public static final char DEFAULT = '*';

	/** auto alignment value. */
	public static final char AUTO = 'a';

	/**
	 * Constructor.
	 *
	 * @param value alignment value.
	 */
	protected AlignProperty(final char value) {
		this.value = value;
	}

	/**
	 * Copy constructor.
	 *
	 * @param rhs AlignProperty to copy.
	 */
	protected AlignProperty(final AlignProperty rhs) {
		this.value = rhs.value;
	}

	/**
	 * @return Character alignment value.
	 */
	public char getValue() {
		return value;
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

		if (this.value != that.value)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// The hash is the character code; for example, AUTO 'a' hashes to 97. Equal objects share
		// the same value, so they share the same hash.
		return (int) value;
	}

	@Override
	public String toString() {
		return "AlignProperty{" + "value=" + this.value + '}';
	}

	public AlignProperty(final CharHolder holder) {
		// A null character in the holder falls back to DEFAULT '*'. A null holder throws
		// NullPointerException.
		if (holder.character != null)
			this.value = holder.character;
		else
			this.value = DEFAULT;
	}

}
