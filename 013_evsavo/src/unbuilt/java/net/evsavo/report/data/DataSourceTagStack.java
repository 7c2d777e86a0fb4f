package net.evsavo.report.data;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.DataSourceTags;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagAttributes;

/**
 * Tracks the tags that are currently inside a data source tag whose data source is not supplied
 * by one of the given data providers.
 */
class DataSourceTagStack
{
    /**
     * Holds the open data source tags; the top tag decides which inner tags at its level are
     * handled.
     */
    private final Deque<BaseTag> tagStack;
    private final Map<String, DataSourceProvider> dataProviders;

    DataSourceTagStack( Map<String, DataSourceProvider> dataProviders )
    {
        // The provider map is kept by reference, so later changes to it affect needsDataSource.
        this.dataProviders = dataProviders;
        this.tagStack = new ArrayDeque<>( );
    }

    /**
     * Conditionally pushes the specified tag onto the data source stack.
     * Only tags that use a data source which is not supplied by the data providers are handled here;
     * inner tags are handled while the stack is not empty and they are on the level of the top tag.
     *
     * @param tag     the tag being added to the stack
     * @param context the tag scope instance to track current state
     * @return true if the tag should be handled, false otherwise
     */
    boolean handleTag( BaseTag tag, TagScope context )
    {
        if ( needsDataSource( tag ) )
        {
            // Only some tag types open a level; other tags that need a data source are handled
            // without being pushed.
            if ( isStackedTag( tag ) ) tagStack.push( tag );
            BaseTag startTag = context.startTag;
            // A type 23 tag inside a scope started by a type 21 tag takes that tag's datasource
            // attribute and is not handled here.
            if ( ( tag.getXmlType( ) == 23 ) && ( startTag != null ) && ( startTag.getXmlType( ) == 21 ) )
            {
                tag.getAttributes( ).put( "datasource", startTag.getAttribute( "datasource" ) );
                return false;
            }
            return true;
        }
        else
        {
            // With nothing pushed, tags that do not need a data source are never handled.
            if ( tagStack.isEmpty( ) ) return false;
            // peek is safe here because the stack is known to be non-empty; tags at any other
            // level are left alone.
            if ( ( isClosingTag( tag ) || isBlockStart( tag ) ) && ( tag.getLevel( ) == tagStack.peek( ).getLevel( ) ) )
            {
                // Only closing tags pop, so a block start at the same level keeps the current top.
                if ( isClosingTag( tag ) ) tagStack.pop( );
                return true;
            }
            else return false;
        }
    }

    private boolean isBlockStart( BaseTag tag )
    {
        switch( tag.getXmlType( ) )
        {
            case 1:
            case 23:
                return true;
            default:
                return false;
        }
    }

    private boolean isClosingTag( BaseTag tag )
    {
        switch( tag.getXmlType( ) )
        {
            case 2:
            case 3:
            case 4:
            case 22:
            case 28:
            case 30:
            case 32:
                return true;
            default:
                return false;
        }
    }

    private boolean isStackedTag( BaseTag tag )
    {
        switch( tag.getXmlType( ) )
        {
            case 6:
            case 8:
            case 10:
            case 21:
            case 27:
            case 29:
            case 31:
                return true;
            default:
                return false;
        }
    }

    private boolean needsDataSource( BaseTag tag ) {
        // True only when the tag's type uses a data source and no provider is registered under its
        // name.
        return tagUsesDataSource( tag ) && !dataProviders.containsKey( tag.getDataSourceName( ) );
    }

    private boolean tagUsesDataSource( BaseTag tag ) {
        return getTagAttributes( tag ).isUseDatasource( );
    }

    private TagAttributes getTagAttributes( BaseTag tag ) {
        return DataSourceTags.getTagAttr( DataSourceTags.tagAttrs, tag.getXmlType( ) );
    }
}
