package net.evsavo.document.element;

/**
 * This interface defines a cross-platform interface for getting and setting values of "checkable" elements (eg. check
 * boxes, Open Office radio button groups).
 *
 */
public interface CheckableElement extends NamedElement {
	/**
	 * Return whether the element is currently checked or (for Open Office radio button groups) which is currently
	 * enabled.
	 *
	 * @return <code>true</code> if the flag is currently set, <code>false</code> if not.
	 */
	public boolean isChecked();

	/**
	 * Set whether the element is checked or not. It does not toggle it or check if the setting does anything, it
	 * just forces it to be in the given state.<p/>
	 * If the input region for this element is disabled (ie. at design time) then this will fail.
	 *
	 * @param checked the value to set the element to.
	 */
	public void setChecked(boolean checked);
}
