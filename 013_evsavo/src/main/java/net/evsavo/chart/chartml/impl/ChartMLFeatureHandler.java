package net.evsavo.chart.chartml.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.document.Document;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.AttributeSet;
import net.evsavo.env.xml.XmlEventHandler;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.errorhandling.features.FeatureSupportChecker;

/**
 * ChartML Sax handler - used to look for and handle unsupported features in ChartML.
 */
public class ChartMLFeatureHandler implements XmlEventHandler {
    /**
     * The names of the currently open elements, outermost first.
     */
    private List<String> currentNodes;

    /**
     * The document that contains the chartML.
     */
    private Document document;

    /**
     * The report being processed.
     */
    private ProcessReport processReport;

    /**
     * Create the handler.
     * 
     * @param doc the doc which contains the chartML
     * @param processReport the report being processed
     */
    public ChartMLFeatureHandler(Document doc, ProcessReport processReport) {
        this.currentNodes = new ArrayList<String>();
        this.document = doc;
        this.processReport = processReport;
    }

    @Override
    public void startDocument(XmlSaxHandler handler) throws TinyException {
    }

    @Override
    public void endDocument() throws TinyException {
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws TinyException {
    }

    @Override
    public void endPrefixMapping(String prefix) throws TinyException {
    }

    @Override
    public void startElement(String uri, String localName, String qName, AttributeSet attributes) throws TinyException {
        // The check runs before qName is pushed, so the list handed to checkFeatures holds only
        // this element's ancestors, outermost first.
        if (FeatureSupportChecker.isNodeSupported(qName, this.document, this.processReport)) {
            // Only check the features of a supported node.
            Map<String, String> attrs = new HashMap<String, String>();
            for (int i = 0; i < attributes.getLength(); i++)
                attrs.put(attributes.getQNameAt(i), attributes.getValueAt(i));
            FeatureSupportChecker.checkFeatures(qName, attrs, this.currentNodes, this.document, this.processReport);
        }
        // Every element is pushed, supported or not, so that each endElement pop matches its
        // startElement.
        this.currentNodes.add(qName);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws TinyException {
        // Drops the innermost name. This relies on balanced start and end calls; an endElement on
        // an empty list throws IndexOutOfBoundsException.
        this.currentNodes.remove(this.currentNodes.size() - 1);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws TinyException {
    }

    /**
     * Returns the live list rather than a copy, so callers see it change as parsing goes on.
     */
    public List<String> getCurrentNodes() {
        return this.currentNodes;
    }

}
