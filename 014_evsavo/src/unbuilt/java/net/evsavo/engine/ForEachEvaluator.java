/*
 * Turns a for-each tag into a data source iterator. execute asks the inherited dataNode for an
 * iterator over the tag and dataNodes. createEventHandler casts whatever run returns to
 * DataSourceIterator.
 */
package net.evsavo.engine;

import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;

class ForEachEvaluator extends TagProcessor {
    ForEachEvaluator(ForEachTag tag, DataSourceRegistry registry, ProcessContext ctx) {
        super(tag, registry, ctx);
    }

    DataSourceIterator createEventHandler() throws DataSourceException, TagException {
        return (DataSourceIterator)run();
    }

    @Override
    protected Object execute() throws DataSourceException {
        return dataNode.iterator((ForEachTag)tag, dataNodes);
    }

}
