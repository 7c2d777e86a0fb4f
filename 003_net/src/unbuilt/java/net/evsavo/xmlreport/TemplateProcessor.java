package net.evsavo.xmlreport;

import app.template.DataSourceStack;
import app.template.TagStack;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.ElementStackWalker;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.NumberFormatter;
import net.evsavo.util.TextUtil;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.util.xml.XmlElementWriter;

import org.apache.log4j.Logger;

public class TemplateProcessor implements ElementHandler {
    private DataSourceStack dataSourceStack;
    private ProcessReport processReport;
    private Locale locale;
    private DocHeader docHeader;
    private ElementStackWalker elementStackWalker;
    private int count = 0;
    private static Logger logger;
    private static Random random;
    private ElementMarkEnd markEnd;
    /** Stack of data mode xml elements being written. */
    private LinkedList elementStack;
    private static int instanceCounter;
    private int instanceId = TemplateProcessor.instanceCounter;
    private TagStack tagStack = new TagStack();

    /**
     * Macro state for a tag - the event handler plus the tag's xml type and attributes.
     */
    public static class EvsavoMacroState implements IMacroState {
        /** Event handler for macro evaluation. */
        private EvsavoEventHandler eventHandler;
        /** Tag xml type. */
        private int xmlType;
        /** Attributes in the tag. */
        private Map attributes;

        /**
         * Create state from tag.
         *
         * @param tag tag to read from (may be null).
         * @param eventHandler owning event handler.
         */
        public EvsavoMacroState(final BaseTag tag, final EvsavoEventHandler eventHandler) {
            this.eventHandler = eventHandler;
            this.attributes = new HashMap();
            // A null tag leaves an empty attribute map and an xml type of 0.
            if (tag != null) {
                this.xmlType = tag.getXmlType();
                this.attributes = tag.getAttributes();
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

    /**
     * Write data node in data mode.
     *
     * @param tag specifying tag.
     * @param value value to set as node value (may be null).
     * @return new element or null (if not in data mode).
     * @throws DataSourceException if reading the tag throws.
     * @throws TinyException if TinyTree throws.
     */
    private XmlElementWriter writeDataNode(final BaseTag tag, final String value)
            throws DataSourceException, TinyException {
        // nothing to write if not in data mode
        if (processReport.getDataMode() == 0)
            return null;

        // A nickname wrapped in brackets loses them first, so "[Total]" becomes "Total". The
        // length check leaves a lone "[" as it is, and "[]" becomes empty and falls back to the
        // tag's node name.
        String xmlName = tag.getAttribute("nickname");
        if ((xmlName.length() > 1) && (xmlName.charAt(0) == '[') && (xmlName.charAt(xmlName.length() - 1) == ']'))
            xmlName = xmlName.substring(1, xmlName.length() - 1);
        xmlName = TextUtil.toXmlName(xmlName);
        if ((xmlName == null) || (xmlName.length() == 0))
            xmlName = tag.tagNodeName();
        // The node is added as a child of the innermost element being written, so elementStack
        // must hold at least one writer in data mode.
        XmlElementWriter el = ((XmlElementWriter) elementStack.getLast()).addChild(xmlName);
        // Data mode is a bit set. Bit 4 copies every tag attribute; only without it does bit 2
        // write the node path as "select". Bit 1 adds the text, and only when a value is given.
        if ((processReport.getDataMode() & 4) != 0) {
            for (Map.Entry entry : (Set<Map.Entry>) tag.getAttributes().entrySet()) {
                el.setAttribute((String) entry.getKey(), (String) entry.getValue());
            }
        } else if ((processReport.getDataMode() & 2) != 0) {
            // node paths are output as a single attribute
            DebugTrace.trace();
            el.setAttribute("select", tag.getNode());
        }
        if (((processReport.getDataMode() & 1) != 0) && (value != null))
            el.setText2(value);
        return el;
    }

}
