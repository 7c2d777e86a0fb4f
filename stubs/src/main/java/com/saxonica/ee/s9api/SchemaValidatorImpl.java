// Stand-in for Saxon EE (com.saxonica, which no registry serves; Saxon-HE is served): only the members this
// program calls.
package com.saxonica.ee.s9api;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SchemaValidator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.type.SchemaType;

/**
 * A schema validator that keeps its settings; schema validation itself is not in this build, so every
 * request to validate throws a SaxonApiException.
 */
public class SchemaValidatorImpl extends SchemaValidator {
    private static final String NO_VALIDATION = "schema validation is not available: this build has no Saxon EE (stand-in)";
    private boolean lax;
    private ErrorListener errorListener;
    private InvalidityHandler invalidityHandler;
    private boolean collectStatistics;
    private boolean useXsiSchemaLocation = true;
    private Destination destination;
    private QName documentElementName;
    private QName documentElementTypeName;
    private boolean expandAttributeDefaults = true;
    private final java.util.Map<QName, XdmValue> parameters = new java.util.HashMap<>();

    /**
     * The processor is ignored; in Saxon EE the validator takes its configuration and schemas from
     * it.
     */
    public SchemaValidatorImpl(Processor processor) {
    }

    @Override
    public void validate(Source source) throws SaxonApiException {
        throw new SaxonApiException(NO_VALIDATION);
    }

    @Override
    public void validateMultiple(Iterable<Source> sources) throws SaxonApiException {
        throw new SaxonApiException(NO_VALIDATION);
    }

    @Override
    public Receiver getReceiver(PipelineConfiguration pipe, SerializationProperties params) throws SaxonApiException {
        throw new SaxonApiException(NO_VALIDATION);
    }

    @Override
    public void reportValidationStatistics(Destination destination) throws SaxonApiException {
        throw new SaxonApiException(NO_VALIDATION);
    }

    /**
     * Throws here, although this call only names where the validity report goes; Saxon EE records
     * the destination and writes the report during validation.
     */
    @Override
    public void setValidityReporting(Destination destination) throws SaxonApiException {
        throw new SaxonApiException(NO_VALIDATION);
    }

    @Override
    protected SchemaType getDocumentElementType() {
        // Always null, because no schema is loaded to resolve the type in; Saxon EE looks the type
        // up in its loaded schemas.
        return null;
    }

    @Override
    public void close() {
    }

    @Override
    public void setLax(boolean lax) {
        this.lax = lax;
    }

    @Override
    public boolean isLax() {
        return lax;
    }

    @Override
    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    @Override
    public ErrorListener getErrorListener() {
        return errorListener;
    }

    @Override
    public void setInvalidityHandler(InvalidityHandler invalidityHandler) {
        this.invalidityHandler = invalidityHandler;
    }

    @Override
    public InvalidityHandler getInvalidityHandler() {
        return invalidityHandler;
    }

    @Override
    public void setCollectStatistics(boolean collectStatistics) {
        this.collectStatistics = collectStatistics;
    }

    @Override
    public boolean isCollectStatistics() {
        return collectStatistics;
    }

    @Override
    public void setUseXsiSchemaLocation(boolean useXsiSchemaLocation) {
        this.useXsiSchemaLocation = useXsiSchemaLocation;
    }

    @Override
    public boolean isUseXsiSchemaLocation() {
        return useXsiSchemaLocation;
    }

    @Override
    public void setDestination(Destination destination) {
        this.destination = destination;
    }

    @Override
    public Destination getDestination() {
        return destination;
    }

    @Override
    public void setDocumentElementName(QName name) {
        documentElementName = name;
    }

    @Override
    public QName getDocumentElementName() {
        return documentElementName;
    }

    @Override
    public void setDocumentElementTypeName(QName name) {
        documentElementTypeName = name;
    }

    @Override
    public QName getDocumentElementTypeName() {
        return documentElementTypeName;
    }

    @Override
    public void setExpandAttributeDefaults(boolean expand) {
        expandAttributeDefaults = expand;
    }

    @Override
    public boolean isExpandAttributeDefaults() {
        return expandAttributeDefaults;
    }

    @Override
    public void setParameter(QName name, XdmValue value) {
        parameters.put(name, value);
    }

    @Override
    public XdmValue getParameter(QName name) {
        return parameters.get(name);
    }
}
