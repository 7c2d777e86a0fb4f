/*
 * Parses a semicolon-separated list of option phrases once, at construction, so that each query
 * can report whether its fixed phrase was present.
 */
package net.evsavo.tags;

import java.util.HashMap;
import java.util.Map;

public class ErrorHandling
{
    private Map<String, Boolean> options = new HashMap<String, Boolean>();
    ErrorHandling(String eh)
    {
        // Entries are not trimmed, so the input "A; B" stores " b" with a leading space, and no
        // query matches that key.
        String[] sStrings = eh.split(";");
        for(int i = 0; i < sStrings.length; i++)
            options.put(sStrings[i].toLowerCase(), true);
    }
    public boolean ignoreType()
    {
        return hasOption("Ignore type error");
    }
    public boolean ignoreFormatting()
    {
        return hasOption("Ignore formatting error");
    }
    public boolean ignoreSelect()
    {
        return hasOption("Ignore select error");
    }
    public boolean nodeMustExist()
    {
        return hasOption("Node must exist");
    }
    public boolean nodeMustNotReturnNull()
    {
        return hasOption("Node must not return NULL");
    }
    public boolean reportError()
    {
        return hasOption("Treat warning as error");
    }
    private boolean hasOption(String option)
    {
        // Both sides are lowercased, so "NODE MUST EXIST" in the input satisfies nodeMustExist.
        return options.containsKey(option.toLowerCase());
    }
}
