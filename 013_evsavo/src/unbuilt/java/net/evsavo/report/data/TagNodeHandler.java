package net.evsavo.report.data;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.MacroState;
import net.evsavo.xmlreport.stylemerge.DataSourceSet;

/**
 * Handles the reading of data (and the necessary parsing/calculations to support) for a
 * specific tag class like &lt;query&gt;, &lt;out&gt;, etc..
 */
abstract class TagNodeHandler {

    protected final BaseTag tag;
    protected final ReportContext context;
    protected final DataSourceNode node;
    protected final DataSourceNode[] nodes;
    protected final MacroState state;

    protected TagNodeHandler( BaseTag tag, DataSourceSet ns, ReportContext ctx ) {
        this.tag = tag;
        this.context = ctx;
        // The node is resolved once, here, from the tag's data source name.
        this.node = ns.getNode(tag.getDataSourceName());
        this.nodes = ns.getNodes();
        // Each handler gets its own macro state, bound to this tag and the report's event handler.
        this.state = createMacroState();
    }

    /**
     * Executes the tag by calling evaluate().
     *
     * @return result from evaluate call
     * @throws DataSourceException
     * @throws TagException
     */
    protected Object execute() throws DataSourceException, TagException {
        // Both checked exceptions pass through unchanged, and unchecked ones propagate as well.
        try {
            return evaluate();
        } catch ( DataSourceException | TagException deb ) {
            throw deb;
        }
    }

    private MacroState createMacroState() {
        return new MacroState( tag, context.getReport( ).getEventHandler( ) );
    }

    /**
     * Creates an out tag that selects this tag's node from this tag's data source.
     * @return the created out tag
     */
    protected OutTag createOutTag( ) throws TagException {
        // The out tag is built from attribute values: select is this tag's node and datasource is
        // its data source name.
        Map<String, String> map = new HashMap<>();
        map.put( "select", tag.getNode( ) );
        map.put( "datasource", tag.getDataSourceName( ) );
        // The cast assumes the factory returns an OutTag for type 12.
        return (OutTag) BaseTag.factory( 12, map, 0, false );
    }

    protected abstract Object evaluate() throws DataSourceException, TagException;
}
