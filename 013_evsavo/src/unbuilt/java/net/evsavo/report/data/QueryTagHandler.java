/*
 * Adds a query tag to the node of its data source together with the set's nodes; evaluation yields
 * no value, so createState always returns null.
 */
package net.evsavo.report.data;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.stylemerge.DataSourceSet;

/**
 * Creates a query against a data source.
 */
class QueryTagHandler extends TagNodeHandler {
    QueryTagHandler( QueryTag tag, DataSourceSet ns, ReportContext ctx ) {
        super( tag, ns, ctx );
    }

    Object createState() throws DataSourceException, TagException {
        return execute();
    }

    @Override
    protected Object evaluate() throws DataSourceException {
        node.addQuery((QueryTag) tag, nodes);
        return null;
    }
}
