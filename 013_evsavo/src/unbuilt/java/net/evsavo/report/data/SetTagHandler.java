/*
 * Applies a set tag to the node of its data source, passing the set's nodes, the locale resolved
 * from the report and context, and this handler's macro state. The work happens in the node's
 * addSet call, so createState always returns null.
 */
package net.evsavo.report.data;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.LocaleResolver;
import net.evsavo.xmlreport.stylemerge.DataSourceSet;

/**
 * Evaluates a &lt;set&gt; tag against its data source.
 */
class SetTagHandler extends TagNodeHandler {
    SetTagHandler( SetTag tag, DataSourceSet ns, ReportContext ctx ) {
        super( tag, ns, ctx );
    }

    Object createState() throws DataSourceException, TagException {
        return execute();
    }

    @Override
    protected Object evaluate() throws DataSourceException {
        node.addSet( ( SetTag ) tag, nodes, LocaleResolver.resolve( context.getReport(), context.getLocale( ) ), state );
        return null;
    }
}
