package net.evsavo.engine;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;

/**
 * Processor for SwitchTag elements.
 */
class SwitchProcessor extends TagProcessor {
    SwitchProcessor(SwitchTag tag, DataSourceRegistry registry, ProcessContext context) {
        super(tag, registry, context);
    }

    Object evaluate() throws DataSourceException, TagException {
        return run();
    }

    @Override
    protected Object execute() throws DataSourceException, TagException {
        // A switch without a node returns null and registers nothing on the data node.
        if (!tag.hasNode()) return null;
        // The switch is registered before the value is read through the out tag built below.
        dataNode.addSwitch((SwitchTag)tag, dataNodes);
        return dataNode.getOut(createOutTag(), dataNodes, context.getLocale(), eventHandler);
    }
}
