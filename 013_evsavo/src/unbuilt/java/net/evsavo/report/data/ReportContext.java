package net.evsavo.report.data;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.report.data.foreach.ForEachGroup;
import net.evsavo.report.data.foreach.ForEachGroupManager;
import net.evsavo.report.data.logic.LogicBlock;
import net.evsavo.report.data.logic.LogicTagProcessor;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.Pair;
import net.evsavo.util.text.TextMode;
import net.evsavo.xmlreport.ProcessReport;

/**
 * What the tag processing of a template sees of the report being built: the output document, the scopes of
 * the tags, the tables being expanded with their forEach and logic groups, and the elements tracked for removal.
 * TemplateProcessor implements it.
 */
public interface ReportContext {

    DocIterator visitElement(Element elem, DocIterator iterator, int level) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException, TableForEachExpansionHandlerException;

    void closeScopes() throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException;

    Document getDocument();

    DocBody getBody();

    DocHeader getHeader();

    ProcessReport getReport();

    Locale getLocale();

    ElementSection getSection();

    void setSection(ElementSection sect);

    ElementMark getMark();

    void setMark(ElementMark mark);

    Map<String, DataSourceProvider> getDataProviders();

    DocIterator processElement(Element elem, DocIterator iterator) throws DataSourceException, IOException, OutputLimitationException, TagException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException;

    void setCell(ElementCell cell);

    ElementCell getCell();

    void setForEachTag(ForEachTag foreachTag);

    ForEachTag getForEachTag();

    void setSkip(boolean skipFlag);

    boolean isSkipped(Element elem);

    boolean isInForEach();

    void pushScope();

    TagScope currentScope();

    TagScope findExpansionScope(ForEachTag tag);

    TagScope findEndExpansionScope(EndForEachTag tag);

    TagScope peekScope();

    TagScope popScope();

    boolean removeScope(TagScope scope);

    void setScopesFlag(boolean value);

    void setBlockDelayed(LogicBlock block, boolean delay);

    boolean isBlockDelayed(LogicBlock block);

    boolean isScopeFlagged(TagScope scope);

    TagScope findScopeForGroup(net.evsavo.report.data.logic.LogicGroup group);

    void trackElement(Element elem);

    void untrackElement(Element elem);

    void setAllEmpty(boolean allEmpty);

    boolean isAllEmpty();

    void addRowIndex(int rowIndex);

    Set<Integer> getRowIndexes();

    void clearRowIndexes();

    TextMode getTextMode();

    CellMerger createTableMerger(ElementTable table);

    CellMerger getTableMerger(ElementTable table);

    CellMerger removeTableMerger(ElementTable table);

    String formatValue(String value, String datasource) throws DataSourceException, TagException;

    void putTableMerger(ElementTable table, CellMerger merger);

    CellMergeCoordinator getContextHelper();

    Stack<ForEachGroupManager> getExpansionHandlers();

    void pushExpansionHandler(ForEachGroupManager handler);

    ForEachGroupManager peekExpansionHandler();

    Stack<LogicTagProcessor> getPendingHandlers();

    void pushPendingHandler(LogicTagProcessor handler);

    LogicTagProcessor peekPendingHandler();

    void putRowIterator(DocIterator rowIt, int rowIndex);

    DocIterator getRowIterator(int rowIndex);

    void setEndRowGroup(ForEachGroup endRowGroup);

    boolean isEndCol();

    void setEndCol(boolean endCol);

    ForEachGroup getEndRowGroup();

    void setRowDelay(boolean delay, int row);

    Pair<Boolean, Integer> getRowDelay();

    ForEachGroup findEndRowGroup(int row, int col, ElementCell destCell);

    void setExpandWithContent(boolean expandWithContent);

    boolean isExpandWithContent();

    void finishTable(ElementTable srcTable);

    TagIdRegistry getGroupState();
}
