package base;

/**
 *  Wrap an object as a typed setter and getter.
 */
public abstract class TypedHolder {


    private Object value;


    /**
     *  Get the wrapped value.
     */
    public Object getValue() {
        return value;
    }

    /**
     *  Set the wrapped value.
     */
    protected void setValue(Object value) {
        this.value = value;
    }


    /**
     *  Validity check on type
     *
     * @param obj object to be checked
     * @param clazz correct class
     */
    protected void checkType(Object obj, Class clazz) {
        // Exact class match, so a subclass of clazz is rejected too. A null obj throws
        // NullPointerException here.
        if (obj.getClass() != clazz) {
            throw new RuntimeException("Invalid object type; expected: " +
                                                  clazz.getName() + "; found: " +
                                              obj.getClass().getName());
        }
    }

}
