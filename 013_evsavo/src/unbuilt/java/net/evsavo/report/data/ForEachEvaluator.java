/*
 * Evaluates a for-each tag through the shared tag-node handler, yielding a data source iterator
 * for it.
 */
package net.evsavo.report.data;

import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.stylemerge.NamespaceContext;

class ForEachEvaluator extends TagNodeHandler {

    ForEachEvaluator(ForEachTag tag, NamespaceContext ns, ReportContext ctx) {
        super(tag, ns, ctx);
    }

    DataSourceIterator createState() throws DataSourceException, TagException {
		return (DataSourceIterator) execute();
	}

	@Override
		protected Object evaluate() throws DataSourceException {
		// The current node builds the iterator from this tag and the node list held by the
		// handler.
		return node.iterator((ForEachTag) tag, nodes);
	}

};
