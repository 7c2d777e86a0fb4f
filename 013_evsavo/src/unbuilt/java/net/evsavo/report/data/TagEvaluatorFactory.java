/*
 * Turns each kind of template tag into its evaluated value. For each call it builds a new handler
 * for the tag, passes it the node stack and report context, and returns what the handler's
 * createState yields. The factory holds only those two references, so each evaluation sees the
 * node stack as it is when the call is made, and nothing is cached between calls.
 */
package net.evsavo.report.data;

import java.io.InputStream;

import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.stylemerge.NodeStack;

/**
 * Does the actual evaluation of a tag/expression.
 *
 */
class TagEvaluatorFactory implements DataTagEvaluator {

    /**
     * Held by reference, so changes made to the stack between calls change what later evaluations
     * resolve against.
     */
    private final NodeStack nodeStack;
    private final ReportContext context;

    TagEvaluatorFactory(NodeStack nodeStack, ReportContext context) {
        this.nodeStack = nodeStack;
        this.context = context;
    }

    @Override
    public InputStream getOutStream(OutTag tag) throws DataSourceException, TagException {
        // An out tag can be evaluated three ways, each with its own handler class: as an image
        // stream here, as a plain value in getOut, and as a data container in getOutContainer.
        return new OutImageValue(tag, nodeStack, context).createState();
    }

    @Override
    public Object getOut(OutTag tag) throws DataSourceException, TagException {
        return new OutTagHandler(tag, nodeStack, context).createState();
    }

    @Override
    public InputDataContainer getOutContainer(OutTag tag) throws DataSourceException, TagException {
        return new OutStreamHandler(tag, nodeStack, context).createState();
    }

    @Override
    public DataSourceIterator getForEachIterator(ForEachTag tag) throws DataSourceException, TagException {
        return new ForEachEvaluator(tag, nodeStack, context).createState();
    }

    @Override
    public boolean evaluateIf(IfTag tag) throws DataSourceException, TagException {
        // The handler's boolean is returned directly. A failure during evaluation propagates as an
        // exception and is not treated as false.
        return new IfEvaluator(tag, nodeStack, context).createState();
    }

    @Override
    public Object evaluateSwitch(SwitchTag tag) throws DataSourceException, TagException {
        return new SwitchTagHandler(tag, nodeStack, context).createState();
    }

    @Override
    public Object evaluateCase(CaseTag tag) throws DataSourceException, TagException {
        return new CaseTagValue(tag, nodeStack, context).createState();
    }

    @Override
    public Object evaluateSet(SetTag tag) throws DataSourceException, TagException {
        return new SetTagHandler(tag, nodeStack, context).createState();
    }

    @Override
    public Object evaluateQuery(QueryTag tag) throws DataSourceException, TagException {
        return new QueryTagHandler(tag, nodeStack, context).createState();
    }

    @Override
    public String evaluateImport(ImportTag tag) throws DataSourceException, TagException {
        return new ImportEvaluator(tag, nodeStack, context).createState();
    }

    @Override
    public String evaluateText(BaseTag tag) throws DataSourceException, TagException {
        // Any tag type is accepted here, and text evaluation goes through LinkTagHandler.
        return new LinkTagHandler(tag, nodeStack, context).createState();
    }

    @Override
    public IChartDataSet getChartDataSet(ChartTag tag) throws DataSourceException, TagException {
        return new ChartDataEvaluator(tag, nodeStack, context).createState();
    }
}
