package net.evsavo.document;

import java.io.Serializable;
import java.util.Locale;

public class LocaleProperty implements Serializable {

	/** the stored value of this property.  Access via getValue and setValue. */
	private Locale value;
	/** true if the value field has been explicitly set (and so is valid). */
	private boolean set;
	
	public LocaleProperty()
	{
		value = null;
		set = false;
	}
	
    /**
     * Stores the value but leaves it marked as not set.
     */
    public LocaleProperty( Locale aValue )
    {
		value = equals( aValue );
		set = false;
    }
	
	public LocaleProperty( LocaleProperty other )
	{
		value = equals( other.value );
		set = other.set;
	}

    /** assign from another LocaleProperty */
	public void assign( LocaleProperty other )
	{
		// Shares the Locale reference, which is harmless because Locale is immutable.
		value = other.value;
		set = other.set;
	}
    
    /** get the current value of this property. */
    public Locale getValue()
    {
    	return value;
    }
    
    /** set this property to a new value. */
    public void setValue( Locale aValue )
    {
		value = equals( aValue );
		set = true;
    }

    /** set this property to a new value without marking it as set. */
	public void setValueNoDirty( Locale aValue )
	{
		// The set flag keeps whatever value it had.
		value = aValue;
	}

    /** return true if this property has been explicitly set (has data for it). */
    public boolean isSet()
    {
        return set;
    }

    /**
     * Returns its argument unchanged. It is distinct from equals(Object) because the parameter
     * type differs.
     */
    private static Locale equals( Locale aValue )
	{
        return aValue;
    }

    @Override
    public boolean equals( Object o )
    {
        if( this == o ) return true;
        if( o == null || getClass() != o.getClass() ) return false;

        final LocaleProperty booleanProperty = ( LocaleProperty ) o;

        // The set flag is part of equality, so the same Locale set and unset compares unequal.
        if( set != booleanProperty.set ) return false;
        if( value != null ? !value.equals( booleanProperty.value ) : booleanProperty.value != null ) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result;
        result = ( value != null ? value.hashCode() : 0 );
        // Mixes in the set flag to stay consistent with equals; the set and unset forms differ in
        // the lowest bit.
        result ^= ( set ? 1 : 0 );
        return result;
    }
}
