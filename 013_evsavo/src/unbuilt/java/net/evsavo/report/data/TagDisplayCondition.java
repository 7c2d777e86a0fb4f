/*
 * Decides whether a tag's output is shown from its display attribute: a missing or empty attribute
 * or always shows it, notEmpty and notNull test the value, and any other text is evaluated as an
 * expression against the tag's data source at the current node. The public entry uses a built-in
 * evaluator; the package-private overload takes another ExpressionEvaluator in its place.
 */
package net.evsavo.report.data;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.xmlreport.ExpressionNotifier;
import net.evsavo.xmlreport.stylemerge.NodeStack;

public class TagDisplayCondition {

    private static final String EMPTY = "";
    private static final String ALWAYS = "always";
    private static final String NOT_EMPTY = "notEmpty";
    private static final String NOT_NULL = "notNull";
    private static final ExpressionEvaluator DEFAULT_EVALUATOR = new DefaultExpressionEvaluator();

    private static class DefaultExpressionEvaluator implements ExpressionEvaluator {
        @Override
        public boolean evaluate2(BaseTag tag, String expression, ReportContext ctx, NodeStack nodeStack) throws DataSourceException {
            // A fresh notifier per evaluation ties expression events to this tag and the session's
            // event handler.
            final ExpressionNotifier notifier = new ExpressionNotifier(tag, ctx.getSession().getEventHandler());
            return nodeStack.getDataSource(tag.getDataSourceName()).evaluate(expression, nodeStack.getCurrentNode(), notifier);
        }
    }

    interface ExpressionEvaluator {

        boolean evaluate2(BaseTag tag, String expression, ReportContext ctx, NodeStack nodeStack) throws DataSourceException;
    }

    public static boolean isDisplayed(BaseTag tag, Object value, ReportContext ctx, NodeStack nodeStack) throws DataSourceException {
        return isDisplayed(tag, value, ctx, nodeStack, DEFAULT_EVALUATOR);
    }

    static boolean isDisplayed(BaseTag tag, Object value, ReportContext ctx, NodeStack nodeStack, ExpressionEvaluator expressionEvaluator) throws DataSourceException {
        // Matching is case-sensitive, so a value such as Always is treated as an expression rather
        // than the keyword.
        final String display = tag.containsAttribute("display") ? tag.getAttribute("display") : EMPTY;
        switch (display) {
            case EMPTY:
            case ALWAYS:
                return true;
            case NOT_EMPTY:
                // Uses toString, so a non-null value whose text is empty is still hidden.
                return value != null && !value.toString().isEmpty();
            case NOT_NULL:
                return value != null;
            default:
                // any other value is treated as an expression on the data source
                return evaluateExpression(tag, display, ctx, nodeStack, expressionEvaluator);
        }
    }

    private static boolean evaluateExpression(BaseTag tag, String display, ReportContext ctx, NodeStack nodeStack, ExpressionEvaluator expressionEvaluator) throws DataSourceException {
        return expressionEvaluator.evaluate2(tag, display, ctx, nodeStack);
    }
}
