/*
 * Evaluates an if tag against the handler's nodes and state and reports the outcome as a boolean.
 */
package net.evsavo.report.data;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.stylemerge.NamespaceContext;

class IfEvaluator extends TagNodeHandler {

    IfEvaluator(IfTag tag, NamespaceContext ns, ReportContext ctx) {
        super(tag, ns, ctx);
    }

    boolean createState() throws DataSourceException, TagException {
		// Unboxing throws NullPointerException if execution yields null.
		return (Boolean) execute();
	}

		@Override
		protected Object evaluate() throws DataSourceException {
		return node.isIf((IfTag) tag, nodes, state);
	}

};
