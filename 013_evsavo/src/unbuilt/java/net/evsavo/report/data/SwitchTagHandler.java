/*
 * Adds a switch tag to its data source node, then reads the value back through an out tag built
 * from the switch's node and data source name.
 */
package net.evsavo.report.data;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.stylemerge.DataSourceSet;

/**
 * Generates output defined inside a &lt;switch&gt; tag
 */
class SwitchTagHandler extends TagNodeHandler {
    SwitchTagHandler( SwitchTag tag, DataSourceSet ns, ReportContext ctx ) {
        super( tag, ns, ctx );
    }

    Object createState() throws DataSourceException, TagException {
        return execute();
    }

    @Override
    protected Object evaluate() throws DataSourceException, TagException {
        // A switch without a node is not added to the data source, and evaluation yields null.
        if ( !tag.hasNode( ) )
            return null;

        node.addSwitch((SwitchTag) tag, nodes);
        return node.getOut( createOutTag(), nodes, context.getLocale(), state );
    }
}
