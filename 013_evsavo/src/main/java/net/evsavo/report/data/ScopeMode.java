/*
 * Lists the scope modes, with a defensive array copy and lookup by name.
 */
package net.evsavo.report.data;

public enum ScopeMode
{
    DEFAULT,
    EXPANSION,
    LOGIC;

    public static ScopeMode[] copyValues( )
    {
        return ScopeMode.values( ).clone( );
    }

    public static ScopeMode fromName( String name )
    {
        return Enum.valueOf( ScopeMode.class, name );
    }
}
