/*
 * Holds the per-level state of tag processing: the opening tag, the active for-each or logic
 * group, the scope mode and several flags. The copy constructor copies each field but shares the
 * indexes map with the source, so index changes in a copy show in the original. enterExpansion
 * switches a scope to EXPANSION mode and drops any logic group.
 */
package net.evsavo.report.data;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.report.data.foreach.ForEachGroup;
import net.evsavo.report.data.logic.LogicGroup;
import net.evsavo.tags.BaseTag;

public class TagScope
{
    public static final int NONE = -1;

    BaseTag startTag;
    ForEachGroup foreachGroup;
    LogicGroup logicGroup;
    ScopeMode mode;
    boolean skipped;
    Object value;
    boolean result;

    int depth;
    boolean done;

    Map<Integer, Integer> indexes;

    TagScope()
    {
        foreachGroup = null;
        logicGroup = null;
        depth = 0;
        skipped = false;
        done = false;
        mode = ScopeMode.DEFAULT;
        indexes = new HashMap<Integer, Integer>();
    }

    TagScope( TagScope src )
    {
        this.startTag = src.startTag;
        this.value = src.value;
        this.result = src.result;
        this.depth = src.depth;
        this.skipped = src.skipped;
        this.done = src.done;
        this.foreachGroup = src.foreachGroup;
        this.logicGroup = src.logicGroup;
        this.mode = src.mode;
        this.indexes = src.indexes;
    }

    void enterExpansion( BaseTag startTag, ForEachGroup foreachGroup )
    {
        this.logicGroup = null;
        this.startTag = startTag;
        this.foreachGroup = foreachGroup;
        this.mode = ScopeMode.EXPANSION;
    }

    /**
     * finish and getSize both read the for-each group, so they need a scope whose group has been
     * set, as enterExpansion does.
     */
    public void finish( )
    {
        foreachGroup.incrementIterationCount( );
    }

    public int getSize( )
    {
        return foreachGroup.getIterationCount( );
    }
}
