package net.evsavo.xmlreport;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.env.Checks;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.macro.IMacroState;
import support.ElementBuilder;

public class DataSourceApplier implements TagVisitor {
	public enum LinkType {LINK_NONE, LINK_GOOD, LINK_EMPTY}

	private Map dataSources;
	private ProcessReport report;
	private BaseTag currentTag;
	private int format = DataSourceApplier.convertFormat;
	private ElementBuilder elementBuilder = new ElementBuilder();
	private static String[] data;
	private Stack statePool = new Stack<>();

	/**
	 * Takes a state from the pool and fills it from the current tag, or creates a new one when the pool is empty.
	 */
	private synchronized EvsavoMacroState obtainMacroState() {
		if (statePool.size() == 0)
			return new EvsavoMacroState(currentTag, report.getEventHandler());

		// A reused state keeps the event handler it was created with; only the XML type and
		// attributes are refreshed from the current tag.
		EvsavoMacroState state = (EvsavoMacroState) statePool.pop();
		if (currentTag != null) {
			state.xmlType = currentTag.getXmlType();
			state.attributes = currentTag.getAttributes();
		} else {
			Checks.trap();
			// The attributes stay null here, as left by releaseMacroState.
			state.xmlType = 0;
		}
		return state;
	}

	/**
	 * Returns a state to the pool for reuse.
	 */
	private synchronized void releaseMacroState(EvsavoMacroState state) {
		// Drops the tag's attribute map so a pooled state holds no reference to it until
		// obtainMacroState fills it again.
		state.attributes = null;
		statePool.push(state);
	}

	/**
	 * Looks up a data source by name; an empty name gives the first data source.
	 */
	private DataSourceProvider getDataSource(String s) {
		DataSourceProvider provider = (DataSourceProvider) dataSources.get(s);
		if (provider != null)
			return provider;
		// Only an unknown empty name falls back to the first value the map iterates. With no data
		// sources at all, next() throws NoSuchElementException.
		if (s.length() == 0)
			return (DataSourceProvider) dataSources.values().iterator().next();
		throw new RuntimeException("ERROR: Data source name \"" + s + "\" does not exist.");
	}

	private enum TextModeSetting {TEXT_MODE_IGNORE, TEXT_MODE_LINEBREAK, TEXT_MODE_PARAGRAPH}

	private enum RemoveParaSetting {REMOVE_NADA, REMOVE_NO, REMOVE_YES}

	public static class EvsavoMacroState implements IMacroState {
		private Map attributes;
		private EvsavoEventHandler eventHandler;
		private int xmlType;

		public EvsavoMacroState(BaseTag tag, EvsavoEventHandler coll) {
			eventHandler = coll;
			// A null tag leaves this empty map, so a new state never returns null attributes.
			attributes = new HashMap();
			if (tag != null) {
				xmlType = tag.getXmlType();
				attributes = tag.getAttributes();
			}
		}

		@Override
		public EvsavoEventHandler getEventHandler() {
			return eventHandler;
		}

		/**
		 * @return the XML type
		 */
		@Override
		public int getXmlType() {
			return xmlType;
		}

		/**
		 * @return the attributes
		 */
		@Override
		public Map getAttributes() {
			return attributes;
		}
	}

	private static class TagStart {
		ElementPara paragraph = null;
		ElementChar character = null;
	}

	private class TableData {

	}
}
