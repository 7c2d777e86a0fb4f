/*
 * Adapts the TagVisitor callbacks to TagProcessor: each visit method passes its tag and document
 * iterator straight to the matching handle method and returns whatever iterator the handler gives
 * back. No state is kept beyond the processor handed in at construction, so the order of visits
 * and any position tracking rest with the caller and the processor. Each throws clause must cover
 * the checked exceptions of the handler it calls; visitElse, visitEndSwitch and visitEndLink
 * declare none, so their handlers can throw only unchecked exceptions.
 */
package net.evsavo.report.data;

import java.io.IOException;

import net.evsavo.document.DocIterator;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChart;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.BookmarkTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.ElseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.EndIfTag;
import net.evsavo.tags.EndLinkTag;
import net.evsavo.tags.EndSwitchTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.LinkTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagException;

// Forwards every visited tag to the wrapped tag processor.
class TagDelegatingVisitor implements TagVisitor {

    /**
     * Set once in the constructor and never replaced; every visit method calls into this one
     * processor.
     */
    private final TagProcessor tagHandler;

    /**
     * Package-private, so only code in this package can build the adapter; the argument is stored
     * without a null check, so a null processor fails only on the first visit with a
     * NullPointerException.
     */
    TagDelegatingVisitor(TagProcessor tagHandler) {
        this.tagHandler = tagHandler;
    }

    @Override
    public DocIterator visitOut(OutTag tag, DocIterator docIterator) throws DataSourceException, IOException, OutputLimitationException, TagException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
        // The handler's iterator is returned untouched rather than the one passed in, so any
        // iterator the handler substitutes or advances is what the caller receives.
        return tagHandler.handleOut(tag, docIterator);
    }

    @Override
    public DocIterator visitForEach(ForEachTag tag, DocIterator docIterator) throws DataSourceException, TagException {
        // The opening tags ForEach, If, Switch, Case, Set, Query, Link and Bookmark declare only
        // DataSourceException and TagException.
        return tagHandler.handleForEach(tag, docIterator);
    }

    @Override
    public DocIterator visitEndForEach(EndForEachTag tag, DocIterator docIterator) throws DataSourceException, IOException, OutputLimitationException, TagException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
        return tagHandler.handleEndForEach(tag, docIterator);
    }

    @Override
    public DocIterator visitIf(IfTag tag, DocIterator docIterator) throws DataSourceException, TagException {
        return tagHandler.handleIf(tag, docIterator);
    }

    @Override
    public DocIterator visitElse(ElseTag tag, DocIterator docIterator) {
        return tagHandler.handleElse(tag, docIterator);
    }

    @Override
    public DocIterator visitEndIf(EndIfTag tag, DocIterator docIterator) throws DataSourceException, IOException, OutputLimitationException, TagException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
        return tagHandler.handleEndIf(tag, docIterator);
    }

    @Override
    public DocIterator visitSwitch(SwitchTag tag, DocIterator docIterator) throws DataSourceException, TagException {
        return tagHandler.handleSwitch(tag, docIterator);
    }

    @Override
    public DocIterator visitCase(CaseTag tag, DocIterator docIterator) throws DataSourceException, TagException {
        return tagHandler.handleCase(tag, docIterator);
    }

    @Override
    public DocIterator visitEndSwitch(EndSwitchTag tag, DocIterator docIterator) {
        return tagHandler.handleEndSwitch(tag, docIterator);
    }

    @Override
    public DocIterator visitSet(SetTag tag, DocIterator docIterator) throws DataSourceException, TagException {
        return tagHandler.handleSet(tag, docIterator);
    }

    @Override
    public DocIterator visitQuery(QueryTag tag, DocIterator docIterator) throws DataSourceException, TagException {
        return tagHandler.handleQuery(tag, docIterator);
    }

    @Override
    public DocIterator visitImport(ImportTag tag, DocIterator docIterator) throws DataSourceException, IOException, TagException, OutputLimitationException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
        // Import declares IOException and the template-parsing exceptions alongside the
        // data-source ones, so callers of this visit must handle the same wide set as for
        // visitOut.
        return tagHandler.handleImport(tag, docIterator);
    }

    @Override
    public DocIterator visitLink(LinkTag tag, DocIterator docIterator) throws DataSourceException, TagException {
        return tagHandler.handleLink(tag, docIterator);
    }

    @Override
    public DocIterator visitEndLink(EndLinkTag tag, DocIterator docIterator) {
        return tagHandler.handleEndLink(tag, docIterator);
    }

    @Override
    public DocIterator visitBookmark(BookmarkTag tag, DocIterator docIterator) throws DataSourceException, TagException {
        return tagHandler.handleBookmark(tag, docIterator);
    }

    @Override
    public DocIterator visitChart(ChartTag tag, DocIterator docIterator, Element chart) throws DataSourceException, IOException, TagException, TemplateParseException {
        // The chart arrives typed as Element and is cast to ElementChart before delegation; any
        // other Element subtype makes this throw ClassCastException before the handler runs.
        return tagHandler.handleChart(tag, docIterator, (ElementChart) chart);
    }
}
