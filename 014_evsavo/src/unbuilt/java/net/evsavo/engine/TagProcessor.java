package net.evsavo.engine;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.MacroState;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;

/**
 * Base class for processors that evaluate a single tag against the data node of its data source.
 */
abstract class TagProcessor {
    /** Instance of the tag to be processed. */
    protected final BaseTag tag;

    /** Processing context. */
    protected final ProcessContext context;

    /** Data node of the tag's data source. */
    protected final DataSourceNode dataNode;

    /** Nodes fetched from the node stack. */
    protected final DataSourceNode[] dataNodes;

    /** Handler for registered events. */
    protected final MacroState eventHandler;

    /**
     * Creates the base processor object with the {@code DataSourceNode} chosen for the tag.
     *
     * @param tag tag for this scope.
     * @param registry node stack containing nodes for all data sources.
     * @param context processing context object.
     */
    protected TagProcessor(BaseTag tag, DataSourceRegistry registry, ProcessContext context) {
        this.tag = tag;
        this.context = context;

        // For the given tag, pull and cache the data node that will be used by this tag.
        dataNode = registry.findNode(tag.getDataSourceName());
        // Nodes are taken once here; execute uses these fields instead of asking the registry
        // again.
        dataNodes = registry.getNodes();
        // Must follow the tag and context assignments, since createEventHandler reads both fields.
        eventHandler = createEventHandler();
    }

    /**
     * Standard entry point of the processor, executes the tag and returns its result.
     *
     * @throws DataSourceException unrecoverable error talking to the data source.
     */
    protected Object run() throws DataSourceException, TagException {
        // The evaluate methods of subclasses call this and cast the result to their own return
        // type.
        try {
            return execute();
        } catch (DataSourceException | TagException ex) {
            throw ex;
        }
    }

    /**
     * Binds the report's event handler to this tag for the data node calls made in execute.
     */
    private MacroState createEventHandler() {
        return new MacroState(tag, context.getReport().getEventHandler());
    }

    /**
     * Creates an out tag that selects this tag's node from this tag's data source.
     */
    protected OutTag createOutTag() throws TagException {
        Map<String, String> map = new HashMap<>();
        // Both attributes come from this tag, so the out tag reads the same node and data source
        // the tag names.
        map.put("select", tag.getNode());
        map.put("datasource", tag.getDataSourceName());
        return (OutTag)BaseTag.factory(12, map, 0, false);
    }

    /**
     * Handles the execution of the tag against its data node.
     *
     * @return result of the tag.
     */
    protected abstract Object execute() throws DataSourceException, TagException;
}
