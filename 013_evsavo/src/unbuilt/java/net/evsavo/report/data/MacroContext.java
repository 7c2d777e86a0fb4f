package net.evsavo.report.data;

import java.util.Locale;

import net.evsavo.document.DocHeader;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.MacroState;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.stylemerge.DataSourceSet;

/**
 * Context record used to calculate a macro.
 */
public class MacroContext
{
    /**
     * The current character we are in.
     */
    public ElementChar charElement;
    /**
     * The current cell we are in.
     */
    public ElementCell cellElement;
    /**
     * The current locale.
     */
    public Locale locale;
    /**
     * The current tag we are in, if we are in a tag.
     */
    public BaseTag tag;
    /**
     * The current value.
     */
    public Object value;
    /**
     * The current header/footer we are in, if we are in one.
     */
    public DocHeader header;
    /**
     * The current text, defaults to empty string.
     */
    public String text;
    public MacroState macroState;
    public DataSourceSet dataSources;
    ReportProperties properties;

    public MacroContext( )
    {
        // text starts as an empty string rather than null.
        text = "";
    }

    public MacroContext( ElementChar charOn, ElementCell cellOn )
    {
        text = "";
        charElement = charOn;
        cellElement = cellOn;
    }

    protected MacroState getMacroState( )
    {
        return macroState;
    }

    protected DataSourceSet getDataSources( )
    {
        return dataSources;
    }

    protected ReportProperties getProperties( )
    {
        return properties;
    }

    /**
     * dataSources and tag must be non-null, and the evaluation must return a non-null value
     * because toString is called on it.
     */
    public String evaluateMacro( String macro, BaseTag tag ) throws DataSourceException
    {
        // Read through the getter, so a subclass override of getMacroState applies.
        MacroState macroState = getMacroState( );
        // The node is looked up by the tag's datasource, and the whole node set is passed
        // alongside it.
        String result = MacroEvaluator.evaluate( macroState, macro, null, getDataSources( ).getNode( tag.getDatasource( ) ), getDataSources( ).getNodes( ), locale, getProperties( ) ).toString( );
        return result;
    }

    public ElementChar getCharElement( ) {
        return charElement;
    }
}
