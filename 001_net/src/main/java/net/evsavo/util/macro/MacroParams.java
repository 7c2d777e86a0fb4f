package net.evsavo.util.macro;

/**
 * Container to hold information about a macro: its value, name, label, data, type, names, aliases, arguments,
 * parameters, parameter values, prefix and suffix.
 */
public class MacroParams
{
    /**
     * All fields start null, and type starts at 0; no setter validates its input. Value, data and
     * each array are kept by reference, so later changes the caller makes to a passed object show
     * up here.
     */
    private Object value;
    private String name;
    private String label;
    private Object data;
    /**
     * Stays 0 unless setType is called; nothing here limits its range.
     */
    private int type;
    private String[] names;
    private String[] aliases;

    private Object[] arguments;
    private String[] params;
    /**
     * Nothing here keeps values the same length as params, so callers pairing them by index must
     * check that themselves.
     */
    private String[] values;

    private String prefix;
    private String suffix;

    /**
     * Create a default MacroParams.
     */
    public MacroParams()
    {
    }

    /**
     * Create a MacroParams with the value passed in and nothing else defined.
     *
     * @param value the value to use as the macro value.
     */
    public MacroParams(Object value)
    {
        // Only value is set; every other field stays null and type stays 0.
        this.value = value;
    }

    /**
     * Get the value of this macro. The value may be null.
     *
     * @return this macro's value.
     */
    public Object getValue()
    {
        return value;
    }

    /**
     * Set the value of the macro.
     *
     * @param value the value of the macro to set.
     */
    public void setValue(Object value)
    {
        this.value = value;
    }

    /**
     * The name of this macro.
     *
     * @return the name of this macro.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Set the name of this macro.
     *
     * @param name the name of the macro to set.
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Get the label for this macro.
     *
     * @return the label for this macro.
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * Set the label for this macro.
     *
     * @param label the label of this macro to set.
     */
    public void setLabel(String label)
    {
        this.label = label;
    }

    /**
     * The data of this macro (may be null).
     *
     * @return the data of this macro.
     */
    public Object getData()
    {
        return data;
    }

    /**
     * Set the data of this macro.
     *
     * @param data the data of this macro.
     */
    public void setData(Object data)
    {
        this.data = data;
    }

    /**
     * The type of macro.
     *
     * @return the type of this macro.
     */
    public int getType()
    {
        return type;
    }

    /**
     * Set the type of macro.
     *
     * @param type the type of this macro.
     */
    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * The names of the macro(s) in the set.
     *
     * @return the names of the macro.
     */
    public String[] getNames()
    {
        return names;
    }

    /**
     * Set the name(s) of the macro(s) in the set.
     *
     * @param names the name or names of this macro.
     */
    public void setNames(String[] names)
    {
        // The array is kept as passed, not copied, and getNames returns that same array, so a
        // change made through either side is seen by the other.
        this.names = names;
    }

    /**
     * The aliases for this macro (may be null).
     *
     * @return the aliases for this macro.
     */
    public String[] getAliases()
    {
        return aliases;
    }

    /**
     * Specify the aliases of this macro.
     *
     * @param aliases the aliases for this macro to set.
     */
    public void setAliases(String[] aliases)
    {
        this.aliases = aliases;
    }

    /**
     * The arguments to be passed to this macro, or null if none.
     *
     * @return the arguments for this macro.
     */
    public Object[] getArguments()
    {
        return arguments;
    }

    /**
     * Set the arguments to be passed to this macro.
     *
     * @param arguments the arguments for this macro to set.
     */
    public void setArguments(Object[] arguments)
    {
        this.arguments = arguments;
    }

    /**
     * The parameters for this macro, or null if none.
     *
     * @return the parameters for this macro.
     */
    public String[] getParams()
    {
        return params;
    }

    /**
     * Specify the parameters for this macro.
     *
     * @param params the parameters for this macro to set.
     */
    public void setParams(String[] params)
    {
        // Stored as given, so null stays null and getParams then returns null.
        this.params = params;
    }

    /**
     * The values of the associated params.
     *
     * @return the parameters values for this macro.
     */
    public String[] getValues()
    {
        return values;
    }

    /**
     * Specify the parameters values for this macro.
     *
     * @param values the parameters values for this macro.
     */
    public void setValues(String[] values)
    {
        this.values = values;
    }

    /**
     * Set the "prefix" for the macro.
     *
     * @param s the "prefix" for this macro to set.
     */
    public void setPrefix(String s)
    {
        prefix = s;
    }

    /**
     * Set the "suffix" for the macro.
     *
     * @param s the "suffix" for this macro to set.
     */
    public void setSuffix(String s)
    {
        suffix = s;
    }

}
