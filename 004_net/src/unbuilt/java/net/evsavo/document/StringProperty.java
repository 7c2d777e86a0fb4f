package net.evsavo.document;

import java.io.Serializable;

/**
 * Represents a single property that has a setting.
 */
public class StringProperty implements Serializable
	{
    private String value;
    private boolean set;
    
	public StringProperty()
		{
		value = null;
		set = false;       
		}
    
	public StringProperty(String v)
		{
		value = v;
		// The given value counts as the default, so set stays false.
		set = false;       
		}
    
	public StringProperty(StringProperty m)
		{
		value = m.value;
		set = m.set;       
		}

    public void assign(StringProperty m)
        {
		value = m.value;
		set = m.set;       
        }

    /** Reset to default value. */
    public void reset()
        {
		value = null;
		set = false;       
        }

	/** Get the current setting for the property. */
	public String getValue()
		{
		return value;
		}

	/** Set property setting. */
	public void setValue(String v)
		{
		value = v;
		set = true;
		}

	/** Set property setting without setting the dirty bit. */
	public void setValueNoDirty(String v)
		{
		// The set flag is left as it was, so a value that was set stays set.
		value = v;
		}


	/** Has this property been set? If not, the current value is the default value. */
	public boolean isSet()
		{
		return set;
		}
        
    public boolean equals(Object o)
        {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final StringProperty strProp = (StringProperty) o;

        // The set flag is compared as well, so equal values compare unequal when only one is set.
        if (set != strProp.set) return false;
        if (value != null ? !value.equals(strProp.value) : strProp.value != null) return false;

        return true;
        }

    public int hashCode() 
        {
        return ((value != null) ? value.hashCode() : 0) ^ (set ? 1 : 0); 
        }
	}
