package net.evsavo.report.data;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.stylemerge.DataSourceSet;

/**
 * Resolves &lt;link&gt; tags by delegating to the data source tag infrastructure.
 */
class LinkTagHandler extends TagNodeHandler {
    LinkTagHandler( BaseTag tag, DataSourceSet ns, ReportContext ctx ) {
        super( tag, ns, ctx );
    }

    /**
     * Evaluates the link tag.
     * @throws DataSourceException if unable to access data source
     * @throws TagException if invalid tag
     * @return the link
     */
    String createState( ) throws DataSourceException, TagException {
        // The result is cast to String, so a non-String value from getLink raises
        // ClassCastException here.
        return ( String ) execute( );
    }

    @Override
    protected Object evaluate( ) throws DataSourceException {
        // Delegates to the node that was resolved from the tag's data source name when this
        // handler was built.
        return node.getLink( tag, nodes );
    }
}
