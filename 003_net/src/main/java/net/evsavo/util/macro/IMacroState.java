/*
 * Declares getters only; the salesforce data source nodes receive an instance and pass it
 * unchanged to MacroEvaluator along with the text to evaluate.
 */
package net.evsavo.util.macro;

import java.util.Map;

import net.evsavo.xmlreport.EvsavoEventHandler;

/**
 * The state of the tag being processed, as macro functions and data sources see it: the event
 * handler of the report, and the XML type and attributes of the tag.
 */
public interface IMacroState {
    EvsavoEventHandler getEventHandler();

    int getXmlType();

    Map getAttributes();
}
