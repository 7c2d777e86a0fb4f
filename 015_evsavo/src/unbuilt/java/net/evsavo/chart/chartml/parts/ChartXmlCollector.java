/*
 * Walks chart XML as a stream of parser events and reports each element to the feature-support
 * checker. Before each element is pushed onto the stack, the checker receives the element's name,
 * its attributes and the current stack of open ancestor names. endElement pops the stack, so its
 * depth follows the current nesting. The document, prefix and character events are ignored.
 */
package net.evsavo.chart.chartml.parts;

import java.util.ArrayList;
import java.util.List;

import net.evsavo.document.Document;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.env.xml.XmlParser;
import net.evsavo.env.xml.XmlHandler;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.errorhandling.features.FeatureSupportChecker;

/**
 * Reads chart xml, reporting feature support for each element while tracking the stack of open elements.
 */
public class ChartXmlCollector implements XmlHandler {

    private List<String> tagStack = new ArrayList<>();

    private Document document;
    private ProcessReport processReport;

    public ChartXmlCollector(net.evsavo.document.Document document, ProcessReport processReport) {
        this.document = document;
        this.processReport = processReport;
    }

    @Override
    public void startDocument(XmlParser handler) throws TinyException {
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
    public void startElement(String uri, String localName, String qName, XmlAttributes attributes) throws TinyException {
        // The report happens before the push, so the stack passed holds only the ancestors and not
        // the element itself.
        FeatureSupportChecker.reportFeatureSupport(qName, attributes.getAll(), tagStack, document, processReport);
        tagStack.add(qName);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws TinyException {
        // Removes the last entry, relying on the parser to send balanced start and end events.
        tagStack.remove(tagStack.size() - 1);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws TinyException {
    }

    /**
     * Returns the live list and not a copy, so it shows the nesting at the moment it is read.
     */
    public List<String> getTagStack(){
        return tagStack;
    }



}
