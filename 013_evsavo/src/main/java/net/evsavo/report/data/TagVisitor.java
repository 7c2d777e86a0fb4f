package net.evsavo.report.data;

import java.io.IOException;

import net.evsavo.document.DocIterator;
import net.evsavo.document.element.Element;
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

/**
 * Interface implemented as a visitor of tag objects.
 */
interface TagVisitor {

    /**
     * Executes an OutTag object.
     *
     * @param tag  Tag to execute.
     * @param iter Iterator for the tag object.
     * @return Iterator ready to execute the next tag.
     */
    DocIterator visitOut(OutTag tag, DocIterator iter) throws DataSourceException, IOException,
            OutputLimitationException, TagException, TemplateParseException, InvalidImportException,
            TableForEachExpansionHandlerException;

    /**
     * Executes a ForEachTag object.
     *
     * @param tag  Tag to execute.
     * @param iter Iterator for the tag object.
     * @return Iterator ready to execute the next tag.
     */
    DocIterator visitForEach(ForEachTag tag, DocIterator iter) throws DataSourceException, IOException,
            OutputLimitationException, TagException, TemplateParseException, InvalidImportException,
            TableForEachExpansionHandlerException;

    /**
     * Executes an EndForEachTag object.
     *
     * @param tag  Tag to execute.
     * @param iter Iterator for the tag object.
     * @return Iterator ready to execute the next tag.
     */
    DocIterator visitEndForEach(EndForEachTag tag, DocIterator iter) throws DataSourceException, IOException,
            OutputLimitationException, TagException, TemplateParseException, InvalidImportException,
            TableForEachExpansionHandlerException;

    /**
     * Executes an IfTag object.
     *
     * @param tag  Tag to execute.
     * @param iter Iterator for the tag object.
     * @return Iterator ready to execute the next tag.
     */
    DocIterator visitIf(IfTag tag, DocIterator iter) throws DataSourceException, IOException,
            OutputLimitationException, TagException, TemplateParseException, InvalidImportException,
            TableForEachExpansionHandlerException;

    /**
     * Executes an ElseTag object.
     *
     * @param tag  Tag to execute.
     * @param iter Iterator for the tag object.
     * @return Iterator ready to execute the next tag.
     */
    DocIterator visitElse(ElseTag tag, DocIterator iter) throws DataSourceException, IOException,
            OutputLimitationException, TagException, TemplateParseException, InvalidImportException,
            TableForEachExpansionHandlerException;

    /**
     * Executes an EndIfTag object.
     *
     * @param tag  Tag to execute.
     * @param iter Iterator for the tag object.
     * @return Iterator ready to execute the next tag.
     */
    DocIterator visitEndIf(EndIfTag tag, DocIterator iter) throws DataSourceException, IOException,
            OutputLimitationException, TagException, TemplateParseException, InvalidImportException,
            TableForEachExpansionHandlerException;

    /**
     * Executes a SwitchTag object.
     *
     * @param tag  Tag to execute.
     * @param iter Iterator for the tag object.
     * @return Iterator ready to execute the next tag.
     */
    DocIterator visitSwitch(SwitchTag tag, DocIterator iter) throws DataSourceException, IOException,
            OutputLimitationException, TagException, TemplateParseException, InvalidImportException,
            TableForEachExpansionHandlerException;

    /**
     * Executes a CaseTag object.
     *
     * @param tag  Tag to execute.
     * @param iter Iterator for the tag object.
     * @return Iterator ready to execute the next tag.
     */
    DocIterator visitCase(CaseTag tag, DocIterator iter) throws DataSourceException, IOException,
            OutputLimitationException, TagException, TemplateParseException, InvalidImportException,
            TableForEachExpansionHandlerException;

    /**
     * Executes an EndSwitchTag object.
     *
     * @param tag  Tag to execute.
     * @param iter Iterator for the tag object.
     * @return Iterator ready to execute the next tag.
     */
    DocIterator visitEndSwitch(EndSwitchTag tag, DocIterator iter) throws DataSourceException, IOException,
            OutputLimitationException, TagException, TemplateParseException, InvalidImportException,
            TableForEachExpansionHandlerException;

    /**
     * Executes a SetTag object.
     *
     * @param tag  Tag to execute.
     * @param iter Iterator for the tag object.
     * @return Iterator ready to execute the next tag.
     */
    DocIterator visitSet(SetTag tag, DocIterator iter) throws DataSourceException, IOException,
            OutputLimitationException, TagException, TemplateParseException, InvalidImportException,
            TableForEachExpansionHandlerException;

    /**
     * Executes a QueryTag object.
     *
     * @param tag  Tag to execute.
     * @param iter Iterator for the tag object.
     * @return Iterator ready to execute the next tag.
     */
    DocIterator visitQuery(QueryTag tag, DocIterator iter) throws DataSourceException, IOException,
            OutputLimitationException, TagException, TemplateParseException, InvalidImportException,
            TableForEachExpansionHandlerException;

    /**
     * Executes an ImportTag object.
     *
     * @param tag  Tag to execute.
     * @param iter Iterator for the tag object.
     * @return Iterator ready to execute the next tag.
     */
    DocIterator visitImport(ImportTag tag, DocIterator iter) throws DataSourceException, IOException, TagException,
            OutputLimitationException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException;

    /**
     * Executes a LinkTag object.
     *
     * @param tag  Tag to execute.
     * @param iter Iterator for the tag object.
     * @return Iterator ready to execute the next tag.
     */
    DocIterator visitLink(LinkTag tag, DocIterator iter) throws DataSourceException, IOException,
            OutputLimitationException, TagException, TemplateParseException, InvalidImportException,
            TableForEachExpansionHandlerException;

    /**
     * Executes the EndLink object.
     *
     * @param tag  Tag to execute.
     * @param iter Iterator for the tag object.
     * @return Iterator ready to execute the next tag.
     */
    DocIterator visitEndLink(EndLinkTag tag, DocIterator iter) throws DataSourceException, IOException,
            OutputLimitationException, TagException, TemplateParseException, InvalidImportException,
            TableForEachExpansionHandlerException;

    /**
     * Executes a BookmarkTag.
     *
     * @param tag  Tag to execute.
     * @param iter Iterator for the tag object.
     * @return Iterator ready to execute the next tag.
     */
    DocIterator visitBookmark(BookmarkTag tag, DocIterator iter) throws DataSourceException, IOException,
            OutputLimitationException, TagException, TemplateParseException, InvalidImportException,
            TableForEachExpansionHandlerException;

    /**
     * Executes a Chart tag object.
     *
     * @param tag  Tag object to execute.
     * @param iter Iterator for the tag object.
     * @param elem Element for the Chart tag.
     * @return Iterator ready to execute the next tag.
     */
    DocIterator visitChart(ChartTag tag, DocIterator iter, Element elem) throws DataSourceException, IOException,
            OutputLimitationException, TagException, TemplateParseException, InvalidImportException,
            TableForEachExpansionHandlerException;
}
