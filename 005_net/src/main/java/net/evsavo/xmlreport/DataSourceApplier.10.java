package net.evsavo.xmlreport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.document.ElementDeque;
import net.evsavo.document.element.ElementMark;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.macro.IMacroState;

/**
 * The TagVisitor implementation that applies the data sources to the report template.
 */
public class DataSourceApplier implements TagVisitor  {

	/** 
     * the report being processed; supplies the event handler for macro states.
     */
    private ProcessReport processReport;

    /** 
     * The data source providers: the first (index 0) is the default one.
     */
    ArrayList dataSourceProviders = new ArrayList();
	/** 
	 * the names of the different data source providers, in the order of dataSourceProviders.
	 */
	private ArrayList dataSourceNames = new ArrayList();

	/** the tag currently being processed */
	private BaseTag tag;
	private ElementMark currentMark = null;
 	/** the deque we currently are working on */
	private ElementDeque elementDeque;

	/**
     * Creates the macro state for the current tag.
     */
    public IMacroState getMacroState() {
 		// Each call builds a new state from the tag as it is now, so a state kept across tags
 		// still holds the old tag's type and attributes.
 		return new EvsavoMacroState(tag, processReport.getEventHandler());
    }

	/**
	 * Returns the data source provider with the given name. An empty name falls back to the
	 * default provider.
	 */
	private DataSourceProvider getDataSourceProvider(String name) {
		// Exact name matches are checked first, so a provider registered under "" wins over the
		// default fallback below. The name must not be null.
		for (int i = 0; i < dataSourceNames.size(); i++) {
			if (((String) dataSourceNames.get(i)).equals(name)) {
				return (DataSourceProvider) dataSourceProviders.get(i);
			}
		}
		if (name.equals("")) {
			// The default is only used when no provider is registered under the empty name, and it
			// needs at least one provider in the list.
			return (DataSourceProvider) dataSourceProviders.get(0);
		}
		throw new RuntimeException("ERROR: Data source name \"" + name + "\" does not exist.");
	}

	/**
	 * possible line linked settings
	 */
    public enum LinkType {
    	/** not linked */
    	LINK_NONE,
    	/** linked to good */
    	LINK_GOOD,
    	/** linked to empty */
    	LINK_EMPTY
    }
	
	/** 
	 * how to handle a paragraph (really line) break when we are creating text mode.
	 */
	private enum TextModeSetting {
		/** we are lineLinked to the next line. */
		TEXT_MODE_IGNORE,
		/** just output a line break. */
		TEXT_MODE_LINEBREAK,
		/** end the current paragraph. */
		TEXT_MODE_PARAGRAPH
	}

	/**
     * whether a paragraph should be removed.
     */
	private enum RemoveParaSetting {
		/** unknown */
		REMOVE_NADA,
		/** no, don't remove */
		REMOVE_NO,
		/** yes, remove */
		REMOVE_YES
	}

	/**
     * the macro state: event handler, xml type and attributes of a tag
     */
    public static class EvsavoMacroState implements IMacroState {

		private EvsavoEventHandler eventHandler;
		private int xmlType;
		private Map attributes;

		public EvsavoMacroState(BaseTag tag, EvsavoEventHandler eventHandler) {
		   this.eventHandler = eventHandler;
		   attributes = new HashMap();

		   // With no tag, xmlType stays 0 and the attribute map stays empty.
		   if (tag != null) {
			   xmlType = tag.getXmlType();
			   // The entries are copied into this state's own map, so later changes to the tag's
			   // map do not show here.
			   attributes.putAll (tag.getAttributes());
		   }
	   	}

		@Override
		public EvsavoEventHandler getEventHandler() {
			return eventHandler;
		}

		@Override
		public int getXmlType() {
			return xmlType;
		}

		@Override
		public Map getAttributes() {
			return attributes;
		}
	}
    
	private class TableData {
	}

}
