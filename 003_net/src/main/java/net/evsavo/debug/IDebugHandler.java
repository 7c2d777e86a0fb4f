package net.evsavo.debug;

import net.evsavo.datasource.DataSourceProvider;

/**
 * The debugger attached to a report run (ProcessReport.setDebugHandler). The engine tells it
 * where processing stands and follows the DebugCommand it answers with (execute 0 ends the run).
 */
public interface IDebugHandler {
    /**
     * A data source starts.
     *
     * @param provider the data source provider, or null for an import.
     * @param state the variables of the data source.
     * @param names the names of the data sources, or null.
     * @param template the template document.
     * @param output the output so far, or null.
     */
    DebugCommand datasourceStart(DataSourceProvider provider, DebugDatasourceState state, String[] names,
                                 EvsavoDocument template, EvsavoDocument output);

    /** A tag with a breakpoint on it, or any tag while stepping or paused, is reached. */
    DebugCommand datasourceBreakpointHit(DebugDatasourceState state, String[] names, EvsavoDocument.Tag tag,
                                         EvsavoDocument template, EvsavoDocument output);

    /** The nodes of a breakout (import) start. */
    DebugCommand breakoutNodesStart(String[] arguments, EvsavoDocument template);

    /** A tag of a breakout (import) is reached while stepping or paused. */
    DebugCommand breakoutBreakpointHit(String[] arguments, EvsavoDocument.Tag tag, EvsavoDocument template,
                                       EvsavoDocument output);

    /** Processing stopped on an exception at a tag. */
    void exceptionHit(Exception ex, EvsavoDocument.Tag tag, EvsavoDocument template, EvsavoDocument output);

    /** True while the user has the run paused. */
    boolean isPaused();
}
