/*
 * Adds what tag handlers need during a run to the processing base and the report event callbacks:
 * row begin and end hooks, the document position, the current tag, parameter listing, depth level,
 * scope stack state and a report state setter.
 */
package net.evsavo.report.data;

import net.evsavo.format.DocumentPosition;
import net.evsavo.tags.BaseTag;
import net.evsavo.xmlreport.ReportEvents;
import net.evsavo.xmlreport.state.ReportState;
import net.evsavo.xmlreport.stylemerge.NodeStackState;

/**
 * Extended context for tag processing.
 */
public interface ProcessingContext extends ProcessingBase, ReportEvents {

    void beginRow();
    void endRow();

    DocumentPosition getPosition();
    BaseTag getCurrentTag();

    String[] listParameters(boolean useMainList);
    int getDepthLevel();

    NodeStackState getScopeStackState();
    void setState(ReportState value);

}
