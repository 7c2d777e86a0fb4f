package net.evsavo.xmlreport.tagstate;

import java.util.Locale;

import net.evsavo.document.DocHeader;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.ReportProcessor;

public class EvalContext {
    private ReportProcessor owner;

    /**
     * Must be set before evaluateMacro, which reads the owner's macro state, node stack and error
     * handler.
     */
    public void setOwner(ReportProcessor owner) {
        this.owner = owner;
    }

    /**
     * The character that the next inserted text goes in front of.
     */
    public ElementChar currentChar;

    /**
     * The cell this tag is in.
     */
    public ElementCell currentCell;

    /**
     * The locale to use for formatting.
     */
    public Locale locale;

    /**
     * The current tag being processed.
     */
    public BaseTag currentTag;

    /**
     * The raw evaluation value for currently-evaluated expression.
     */
    public Object rawValue;

    /**
     * The header we want the formatting in.
     */
    public DocHeader destHeader;

    public String pendingLiteral = "";

    public String evaluateMacro(String macro, BaseTag tag) throws DataSourceException {
        // A macro state is taken from the owner for this one evaluation and handed back
        // afterwards.
        ReportProcessor.MacroState macroState = owner.acquireMacroState();
        String result = MacroEvaluator.evaluate(macroState,
                macro, null,
                owner.nodeStack.findByName(tag.getDatasource()),
                owner.nodeStack.toArray(), locale, owner.getErrorHandler()).toString();
        owner.releaseMacroState(macroState);
        return result;
    }

    public void applyFont(String font) {
        // Registers the named font with the destination header rather than changing the current
        // character.
        destHeader.useFont(new FontAttributes(font));
    }
}
