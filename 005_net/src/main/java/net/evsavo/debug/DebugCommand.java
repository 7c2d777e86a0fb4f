/*
 * Carries one debugger instruction: an execute mode, optional breakpoint guids and two flags
 * choosing whether to pause at the start of an import break-out or of an import datasource.
 */
package net.evsavo.debug;

public class DebugCommand
{
    /**
     * Values meant for execute; nothing in this class checks that execute is one of them.
     */
    public static final int STOP = 0;
    public static final int STEP = 1;
    public static final int GO = 2;

    private int execute;
    private long[] breakpointGuids;

    private boolean breakOnImportBreakOutStart;
    private boolean breakOnImportDatasourceStart;

    public DebugCommand(int execute, long breakpointGuids[], boolean breakOnImportBreakOutStart, boolean breakOnImportDatasourceStart)
    {
        this.execute = execute;
        // The caller's array is stored as is, and getBreakpointGuids hands back that same array.
        this.breakpointGuids = breakpointGuids;
        this.breakOnImportBreakOutStart = breakOnImportBreakOutStart;
        this.breakOnImportDatasourceStart = breakOnImportDatasourceStart;
    }

    /**
     * Without a guid array, breakpointGuids stays null.
     */
    public DebugCommand(int execute, boolean breakOnImportBreakOutStart, boolean breakOnImportDatasourceStart)
    {
        this.execute = execute;
        this.breakOnImportBreakOutStart = breakOnImportBreakOutStart;
        this.breakOnImportDatasourceStart = breakOnImportDatasourceStart;
    }

    public int getExecute()
    {
        return execute;
    }

    public long[] getBreakpointGuids()
    {
        return breakpointGuids;
    }

    public boolean isBreakOnImportBreakOutStart()
    {
        return breakOnImportBreakOutStart;
    }

    public boolean isBreakOnImportDatasourceStart()
    {
        return breakOnImportDatasourceStart;
    }
}
