/*
 * Base for handlers that expand report elements while a document iterator walks them. Each
 * instance builds its own table navigator from the report context, plus a for-each break handler
 * that shares that navigator. Subclasses implement expand and return the iterator to continue
 * with.
 */
package net.evsavo.report.data;

import java.io.IOException;
import java.util.Map;

import net.evsavo.document.DocIterator;
import net.evsavo.document.element.Element;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.report.data.foreach.ForEachBreakHandler;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;

/**
 * Common fields and utilities for handlers that process report elements.
 */
public abstract class ReportDataHandler {

    protected final ReportContext context;
    protected final TableNavigator  tagContext;
    protected final ForEachBreakHandler expansionHandler;

    ReportDataHandler(ReportContext ctx ) {
        this.context = ctx;
        // The navigator is created first because the break handler is constructed with it.
        this.tagContext= new TableNavigator( ctx );
        this.expansionHandler = new ForEachBreakHandler( ctx, tagContext );
    }

    /**
     * Called on each element visited by the Iterator.
     *
     * @param elem the element associated with this change
     * @param si the current iterator which will return the elem
     * @return the iterator to continue with
     */
    abstract DocIterator expand( Element elem, DocIterator si )
            throws DataSourceException, TagException, IOException, TemplateParseException,
            OutputLimitationException, InvalidImportException, TableForEachExpansionHandlerException;

    /**
     * Registers a duplicate of the element with the context's removal pass and returns the
     * iterator unchanged; skipped elements are neither duplicated nor registered.
     */
    protected DocIterator addDuplicate( Element elem, DocIterator si )
    {
        if ( context.isSkipped( elem ) ) return si;
           context.getRemovalPass( ).register( Element.dup( elem ) );
        return si;
    }

    protected Map<String, Object> getParameters2( )
    {
        return context.getReport( ).getParameters( );
    }

    /**
     * Null-safe type tests: a null tag or element yields false rather than an exception.
     */
    protected boolean isTagType( int type, BaseTag tag )
    {
        return ( ( tag != null ) && ( tag.getXmlType( ) == type ) );
    }

    protected boolean isElementType( int type, Element elem )
    {
        return ( ( elem != null ) && ( elem.getType( ) == type ) );
    }

    public ReportContext getContext( )
    {
        return context;
    }

    public TableNavigator getTagContext( )
    {
        return tagContext;
    }

    public ForEachBreakHandler getExpansionHandler( )
    {
        return expansionHandler;
    }

}
