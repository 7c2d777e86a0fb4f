package net.evsavo.document.element.excel;

import net.evsavo.document.Property;
import net.evsavo.document.model.FlagProps;

/**
 * This is used for items where two boolean flags are needed to set the value.
 *
 */
public class FlagProperty extends Property {
    /**
     * Null means not assigned, which is distinct from false; isFirst and isSecond read null as
     * false.
     */
    public Boolean first;
    public Boolean second;

    public FlagProperty()
    {
    }

    public FlagProperty(FlagProperty source)
    {
        first = source.first;
        second = source.second;
    }

    /**
     * First value is assigned and true.
     *
     * @return True if first value is assigned and true, false if not.
     */
    public boolean isFirst()
    {
        return first != null && first;
    }

    /**
     * Second value is assigned and true.
     *
     * @return True if second value is assigned and true, false if not.
     */
    public boolean isSecond()
    {
        return second != null && second;
    }

    /**
     * Each flag is taken from prop2 on its own, when calcAssignMode allows it given which side has
     * a value and assignMode.
     */
    public void mergeFrom(FlagProperty prop2, int assignMode)
    {
        if (calcAssignMode(first != null, prop2.first != null, assignMode))
            first = prop2.first;
        if (calcAssignMode(second != null, prop2.second != null, assignMode))
            second = prop2.second;
    }

    @Override
    public void reset()
    {
        // Both flags return to unassigned, so isSet() becomes false.
        first = second = null;
    }

    @Override
    public boolean isSet()
    {
        return first != null || second != null;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FlagProperty that = (FlagProperty)o;

        if (first != null ? !first.equals(that.first) : that.first != null) return false;
        return second != null ? second.equals(that.second) : that.second == null;

    }

    @Override
    public int hashCode()
    {
        int result = first == null ? 0 : first.hashCode();
        result = 31 * result + (second == null ? 0 : second.hashCode());
        return result;
    }

    /**
     * Only non-null flags are copied; the others stay null.
     */
    public FlagProperty(FlagProps flagProps) {
        super();
        if(flagProps.first != null) {
            first = flagProps.first;
        }
        if(flagProps.second != null) {
            second = flagProps.second;
        }
    }
}
