package net.evsavo.xmlreport;
import app.template.TagStack;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.macro.IMacroState;

/**
 * This processor processes the template and generates the output based on the data source through a simple
 * template tag interface.
 *
 */
public class ReportTagProcessor implements ElementHandler {
    private ArrayList providers;
    private ArrayList names;
    /**
     * Main process.
     */
    private ProcessReport processReport;
    private BaseTag currentTag;
    private static int hitCounter = 0;
    private int breakpointHit = hitCounter;
    private TagStack tagStack = new TagStack();
    private static Stack statePool;

    /** Gets a macro state from our pool (if there is one), else allocs a new one. */
    private EvsavoMacroState obtainMacroState() {
        EvsavoMacroState state;
        if (this.statePool.size() == 0)
            state = new EvsavoMacroState(this.currentTag, this.processReport.getEventHandler());
        else {
            // A reused state keeps the event handler it was created with; only the type and
            // attributes are refreshed from the current tag.
            state = (EvsavoMacroState) this.statePool.pop();
            if (this.currentTag != null) {
                state.xmlType = this.currentTag.getXmlType();
                state.attributes = this.currentTag.getAttributes();
            } else {

                net.evsavo.env.DebugTrace.trace();
                // With no current tag, the type is reset to 0 and attributes stay null from
                // recycling, unlike a new state, which gets an empty map.
                state.xmlType = 0;
            }
        }
        return state;
    }

    /** Puts a macro state back into the pool. If it runs out of space, it will be garbage collected. */
    private void recycleMacroState(EvsavoMacroState state) {
        // Dropping the tag's attribute map means a pooled state holds no reference to it.
        state.attributes = null;
        this.statePool.push(state);
    }

    /** Finds the data source provider registered under the given name; an empty name gives the first one. */
    private DataSourceProvider getDataSource(String name) {
        // The names and providers lists are parallel: the name at index i belongs to the provider
        // at index i. An exact match is tried first, so a provider registered under "" wins over
        // the fallback.
        for (int i = 0; i < this.names.size(); i++) {
            if (((String) this.names.get(i)).equals(name)) {
                return (DataSourceProvider) this.providers.get(i);
            }
        }
        // A null name throws NullPointerException here, and "" with no providers throws
        // IndexOutOfBoundsException.
        if (name.equals("")) {
            return (DataSourceProvider) this.providers.get(0);
        }
        throw new RuntimeException("ERROR: Data source name \"" + name + "\" does not exist.");
    }

    public static class EvsavoMacroState implements IMacroState {
        private Map attributes;
        private EvsavoEventHandler eventHandler;
        private int xmlType;

        public EvsavoMacroState(BaseTag node, EvsavoEventHandler eventHandler) {
            this.eventHandler = eventHandler;
            // Stays empty only when there is no node; otherwise it is replaced by the node's own
            // map.
            this.attributes = new HashMap();
            if (node != null) {
                this.xmlType = node.getXmlType();
                this.attributes = node.getAttributes();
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

    private static class TagStart {
        public TagStart() {
        }

        ElementPara paragraph = null;
        ElementChar character = null;
    }

    private class TableData {

    }

    //0=not within  &lt;a..&gt;, 1=&lt;a &gt; with data, 2=&lt;a/&gt;
    public enum LinkType {LINK_NONE, LINK_GOOD, LINK_EMPTY}

    private enum TextModeSetting {TEXT_MODE_IGNORE, TEXT_MODE_LINEBREAK, TEXT_MODE_PARAGRAPH};

    private enum RemoveParaSetting {REMOVE_NADA, REMOVE_NO, REMOVE_YES}

}
