package net.evsavo.report.data;

import net.evsavo.datasource.InputDataContainer;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.stylemerge.DataSourceSet;

/**
 * Resolves &lt;out&gt; tags to a stream by delegating to the data source tag infrastructure.
 */
class OutStreamHandler extends TagNodeHandler {
    OutStreamHandler( OutTag tag, DataSourceSet ns, ReportContext ctx ) {
        super( tag, ns, ctx );
    }

    /**
     * Evaluates the out tag.
     * @return the output stream container
     */
    InputDataContainer createState( ) throws DataSourceException, TagException {
        // The result is cast, so any type from getOutStream other than InputDataContainer raises
        // ClassCastException.
        return ( InputDataContainer ) execute( );
    }

    @Override
    protected Object evaluate( ) throws DataSourceException {
        // Passes this handler's macro state, so the node evaluates with the state built for this
        // tag.
        return node.getOutStream( ( OutTag ) tag, nodes, state );
    }
}
