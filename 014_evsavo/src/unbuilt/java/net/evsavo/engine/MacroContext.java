package net.evsavo.engine;

import java.util.Locale;

import net.evsavo.document.DocHeader;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.MacroState;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;

/**
 * Holder of the objects that might be needed when evaluating a macro or equation.
 */
public class MacroContext {
    /** The current tag. */
    public BaseTag tag;
    /** The current value of the tag. */
    public Object value;
    /** The current document header. */
    public DocHeader header;
    /** The character we are sitting on. */
    public ElementChar charOn;
    /** The current cell. */
    public ElementCell cellOn;
    /** The current locale. */
    public Locale locale;
    /** Prefix, empty by default. */
    public String prefix = "";

    /** The current macro state. */
    public MacroState state;

    /** The namespaces that are "visible" from the current code. */
    public DataSourceRegistry namespaces;

    /** The properties in use. */
    ReportProperties properties;

    /**
     * All fields except prefix start null. Callers set the ones a macro needs.
     */
    public MacroContext() {
    }

    /**
     * Constructor taking both the character on and the cell on.
     */
    public MacroContext(ElementChar charOn, ElementCell cellOn) {
        // The tag, value, locale and namespaces stay null until set.
        this.charOn = charOn;
        this.cellOn = cellOn;
    }

    /** The current macro state. */
    protected MacroState getState() {
        return state;
    }

    /** The namespaces that are "visible" from the current code. */
    protected DataSourceRegistry getNamespaces() {
        return namespaces;
    }

    /** The properties in use. */
    protected ReportProperties getProperties() {
        return properties;
    }

    /**
     * Evaluates the given macro.
     */
    public String evaluateMacro(String macro, BaseTag tag) throws DataSourceException {
        MacroState macroState = getState();
        // State, namespaces and properties must be set first. The tag's data source is looked up
        // by name, and all data sources are passed as well.
        String result = MacroEvaluator.evaluate(macroState, macro, null,
                        getNamespaces().getDataSource(tag.getDatasource()),
                        getNamespaces().getDataSources(), locale, getProperties()).toString();
        return result;
    }

    public ElementChar getCharOn() {
        return charOn;
    }
}
