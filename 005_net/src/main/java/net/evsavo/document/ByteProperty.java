package net.evsavo.document;

/**
* Store a simple byte property.
*/
public class ByteProperty extends Property {
    private byte value;
    private boolean set;

/**
* Create a ByteProperty with the reset state.
*/
public ByteProperty()
{
    this.value = 0;
    this.set = false;
}

/**
* Create the object. the semantics of "is-set" are not used; it must be explicitely set.
* @param value The inital value; the is_set flag is not specified (so all starts out unset).
*/
public ByteProperty(byte value)
{
    // The given value is stored but the property starts unset; only setValue or assign marks it
    // set.
    this.value = value;
    this.set = false;
}

/**
* Copy constructor.
*/
public ByteProperty(ByteProperty dest)
{
    this.value = dest.value;
    this.set = dest.set;
}

/**
* Construct a new ByteProperty from its model equivalent.
* @param attrs the attribute set to use.
*/
public ByteProperty(net.evsavo.document.model.ByteAttributes attrs)
{
    // Model fields that are null keep the defaults, value 0 and set false.
    if (attrs.value != null)
        value = attrs.value;
    if (attrs.enabled != null)
        set = attrs.enabled;
}

/**
* Copy "src" to the current object based on the merge requirements of "mode".
*/
public void assign(ByteProperty src, int mode)
{
    // Compares only the value, not the set flag, and is taken before the value is overwritten.
    boolean isEq = value == src.value;
    boolean dirty = false;
    // Unlike Border.assign there is no early return; the set flag is recomputed even when nothing
    // is copied.
    if (Property.calcAssignMode(set, src.set, mode) && (mode & 0x400) == 0)
    {
        value = src.value;
        dirty = true;
    }
    set = calcSet(isEq, set, src.set, dirty, mode);
}

/**
* Resets the object.
*/
public void reset()
{
    this.value = 0;
    this.set = false;
}

/**
* get the property value.
* @return the value.
*/
public byte getValue()
{
    return value;
}

/**
* Set the value.
* @param v The new value.
*/
public void setValue(byte v)
{
    value = v;
    set = true;
}


/**
* Return true if the value is set.
* @return if set.
*/
public boolean isSet()
{
    return set;
}

/**
* set the property value, but DOES NOT set ANY flags.
* @param value The new value.
*/
public void setValueNoDirty(byte value)
{
    // Leaves the set flag unchanged.
    this.value = value;
}


/**
* Is this object equal to another object (are all the fields equal).
* @param o object to investigate.
* @return True if the same, false if not.
*/
public boolean equals(Object o)
{
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ByteProperty intProperty = (ByteProperty) o;

    if (set != intProperty.set) return false;
    if (value != intProperty.value) return false;

    return true;
}

/**
* create a hash of the fields.
* @return the hash value.
*/
public int hashCode()
{
    // Matches equals(); 5 set and 36 unset both hash to 36.
    return value + (set ? 31 : 0);
}

/**
* Dump object to string.
*/
public String toString()
{
    // The byte is sign-extended when cast to char, so -1 prints as character 0xFFFF.
    return value + "/" + (char) value + "(" + set + ')';
}

}
