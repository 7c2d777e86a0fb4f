package app.holder;

public abstract class ValueHolder {
	private Object value;

	/**
	 * Gets the type-specific value of the element.
	 *
	 * @return the value of the element.  Should be coerced into the correct type. 
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * Sets the type-specific value of the element.
	 *
	 * @param obj  The value of the element.  Should be correct type. 
	 */
	protected void setValue(Object obj) {
		value = obj;
	}


	/**
	 * Verifies that the object is of the expected type.
	 *
	 * @param obj what to verify
	 * @param cls class that we expect.
	 */
	protected void checkType(Object obj, Class cls) {
		// The class must match exactly, so a subclass of cls is rejected. A null obj throws
		// NullPointerException before the check is made.
		if (obj.getClass() != cls)
			throw new RuntimeException("Invalid object type; expected: " + cls.getName() + "; found: " + obj.getClass().getName());
	}

}
