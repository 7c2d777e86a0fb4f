/*
 * Resolves a link for a tag of any type through dataNode.getLink. createEventHandler casts the
 * result of run to String, so a non-string result throws ClassCastException.
 */
package net.evsavo.engine;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;

class LinkEvaluator extends TagProcessor {
    LinkEvaluator(BaseTag tag, DataSourceRegistry registry, ProcessContext ctx) {
        super(tag, registry, ctx);
    }

    String createEventHandler() throws DataSourceException, TagException {
        return (String)run();
    }

    @Override
    protected Object execute() throws DataSourceException {
        Object o = dataNode.getLink(tag, dataNodes);
        return o;
    }

}
