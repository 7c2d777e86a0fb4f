/*
 * Processes a set tag: createEventHandler returns the result of the inherited run(), and execute
 * adds the tag to dataNode with dataNodes, the context scope and eventHandler, then returns null.
 */
package net.evsavo.engine;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;

class SetTagHandler extends TagProcessor {

    SetTagHandler(SetTag tag, DataSourceRegistry registry, ProcessContext context) {
        super(tag, registry, context);
    }

    Object createEventHandler() throws DataSourceException, TagException {
        return run();
    }

    @Override
    protected Object execute() throws DataSourceException {
        dataNode.addSet((SetTag) tag, dataNodes, context.getScope(), eventHandler);
        return null;
    }
}
