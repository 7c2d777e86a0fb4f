package net.evsavo.engine;

import net.evsavo.format.DocumentPosition;
import net.evsavo.tags.BaseTag;
import net.evsavo.xmlreport.ElementVisitor;
import net.evsavo.xmlreport.RemoveMode;
import net.evsavo.xmlreport.xsnv.ElementBuildState;

/**
 * Context handed to element visitors while a document is expanded.
 */
public interface ExpandContext extends ReportContext, ElementVisitor {

    /**
     * ReportExpander implements onBegin, onEnd and setValue as no-ops and getBlockLevel as 0.
     */
    void onBegin();

    void onEnd();

    DocumentPosition getPosition();

    BaseTag getCurrentTag();

    String[] getNames(boolean useMainList);

    int getBlockLevel();

    ElementBuildState getStats();

    void setValue(RemoveMode value);
}
