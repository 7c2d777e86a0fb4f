package net.evsavo.engine;

import java.io.IOException;
import java.util.Map;

import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.document.DocIterator;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.text.TextMode;

/**
 * Processing state shared by the element handlers while a document is expanded.
 */
public interface ProcessContext extends ReportContext {
    /**
     * Keys are data source names; ReportExpander hands this key set to the error handler when
     * verification is on.
     */
    Map<String, DataSourceProvider> getDataProviders();

	/**
	 * Returns the iterator to continue with; the top-level loop stops when it is null or
	 * exhausted.
	 */
	DocIterator processElement(Element elem, DocIterator iterator)
			throws DataSourceException, IOException, OutputLimitationException, TagException, TemplateParseException, InvalidImportException ;

    void setCurrentCell(ElementCell cell);

    ElementCell getCurrentCell();

    /**
     * In ReportExpander, skipping is reported while this flag is set or while a current cell is
     * set.
     */
    void setSkipFlag(boolean b);

    boolean isSkipping();

    /** Adds a new scope level, copied from the current top, on top of the loop stack. */
    void pushScope();

    /** Returns the top-most scope on the stack. */
    LoopState peekScope();

    /** Removes and returns the top-most scope level of the stack. */
    LoopState popScope();

    /** Returns top-most scope on the stack. */
    LoopState currentScope();

    /**
     * Removes the given scope from the stack.
     */
    boolean removeScope(LoopState scope);

    /**
     * Finds the {@code ForEachTag} scope that the given end tag closes, matched by loop level.
     */
    LoopState findForEachScope(EndForEachTag endTag, int blockLevel);

    /** Finds a loop state in the stack of loops based on the instance of the loop tag. */
    LoopState findScopeFor(ForEachTag tag);

    /** Returns true if a {@code ForEachTag} scope lies below the given scope on the stack. */
    boolean isInsideForEach(LoopState scope);

    /** Returns true if any scope on the stack is in column mode. */
    boolean isInColumn();

    /**
     * Registers the element with the element pruner.
     */
    void setCurrentElement(Element elem);

    /**
     * Starts as the first section of the destination document's header.
     */
    ElementSection getCurrentSection();

    void setCurrentSection(ElementSection section);

    ElementMark getCurrentMark();

    void setCurrentMark(ElementMark mark);

    /**
     * Chosen from the expand.out.text report property; values that match no case give PARAGRAPH.
     */
    TextMode getTextMode();

    CellMergeHelper getScopeHelper();
    MergeTracker getMergeTracker();
}
