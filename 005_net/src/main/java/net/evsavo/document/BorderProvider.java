package net.evsavo.document;

/**
 * An object that has a border property.
 */
public interface BorderProvider {
	/**
	 * Returns the border property held by the implementing object.
	 */
	BorderProperty getBorder();
}
