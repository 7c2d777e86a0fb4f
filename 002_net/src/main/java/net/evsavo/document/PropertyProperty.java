/*
 * Holds one PptxAttrProperty value and a set flag; assign copies from another instance only when
 * Property.calcAssignMode allows it for the given mode, and setValue marks the value as set while
 * setValueNoDirty does not.
 */
package net.evsavo.document;

//----------------------------------------------------------------------------
// PropertyProperty
//
// A document level property with a property value.
//----------------------------------------------------------------------------
public class PropertyProperty extends Property {
	private PptxAttrProperty value;
	private boolean set;
	private String tag;

	private static final long serialVersionUID = 1;

	public PropertyProperty(String tag) {
		value = new PptxAttrProperty(tag, null);
		set = false;
		this.tag = tag;
	}

	public PropertyProperty(PptxAttrProperty value) {
		this.value = value;
		set = false;
	}

	public PropertyProperty(PropertyProperty source) {
		value = source.value;
		set = source.set;
	}

	/**
	 * With MODE_INIT_DEST_UNSET and this instance already set, calcAssignMode returns false, so
	 * neither the value nor the set flag changes.
	 */
	public void assign(PropertyProperty source, int mode) {
		if (!calcAssignMode(set, source.set, mode))
			return;

		value = source.value;
		set = calcSet(set, source.set, mode);
	}

	/**
	 * Only the tag constructor stores a tag, so reset rebuilds the value from the tag given there.
	 */
	public void reset() {
		value = new PptxAttrProperty(tag, null);
		set = false;
	}

	public PptxAttrProperty getValue() {
		return value;
	}

	public void setValue(PptxAttrProperty v) {
		value = v;
		set = true;
	}

	public void setValue(PropertyProperty source) {
		value = source.value;
		set = source.set;
	}

	public boolean isSet() {
		return set;
	}

	public void setValueNoDirty(PptxAttrProperty v) {
		value = v;
	}

	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		final PropertyProperty that = (PropertyProperty) o;

		if (set != that.set)
			return false;
		// Values match only when they are the same object, so two separate values with equal
		// content compare unequal.
		if (value != that.value)
			return false;

		return true;
	}
}
