/*
 * Holds the values a macro evaluation needs and a report processor; evaluateMacro borrows a state
 * from that processor and looks up data sources through it, so setReporter must be called before
 * any evaluation.
 */
package net.evsavo.xmlreport.xsnv;

import java.util.Locale;

import net.evsavo.document.DocHeader;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.ReportProcessor;

/**
 * Holds variables needed for macro evaluation.
 */
public class EvalContext {
	public String label;
	public ElementChar element;
	public ElementCell cell;
	public Locale locale;
	public BaseTag tag;
	public Object currentItem;
	public DocHeader header;

	private ReportProcessor reporter;

	public EvalContext() {
		label = "";
	}

	public void setReporter(ReportProcessor reporter) {
		this.reporter = reporter;
	}

	public String evaluateMacro(String macro, BaseTag tag) throws DataSourceException {
		ReportProcessor.MacroState state = reporter.acquireState();
		// Uses the data source named by the tag argument, not the tag field, plus all data sources
		// and the locale field.
		String result = MacroEvaluator
				.evaluate(
						state,
						macro,
						null,
						reporter.dataSources.find(tag.getDatasource()),
						reporter.dataSources.getAll(),
						locale).toString();
		// The borrowed state is handed back only after the result string is built.
		reporter.releaseState(state);
		return result;
	}

	/**
	 * Adds a new font to the document.
	 */
	public void addFont(String name) {
		// Needs the header field set first; the font is created from its name alone.
		header.addFont(new FontAttributes(name));
	}

}
