package app.attribute;

/**
 * Holds a single attribute value.
 */
public abstract class AttributeHolder
{
    private Object value;


    /**
     * @return The value of the containing attribute.
     */
    public Object getValue()
    {
        return(value);
    }

    protected void setValue(Object newValue)
    {
        this.value = newValue;
    }

    protected void checkType(Object object, Class clz)
    {
        // The class must match exactly, so a subclass of clz is rejected. A null object throws
        // NullPointerException here.
        if (object.getClass() != clz)
            throw new RuntimeException("Invalid object type; expected: " + clz.getName() + "; found: " + object.getClass().getName());
    }
}
