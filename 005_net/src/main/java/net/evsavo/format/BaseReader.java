package net.evsavo.format;

import java.io.IOException;
import java.io.InputStream;

import net.evsavo.document.Theme;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.env.xml.XmlReader;
import net.evsavo.xmlreport.ProcessReport;

/**
 * Base of the document readers that a PackageReader feeds with the XML events of a package's parts
 * (the WordML/docx reader). It names the reader's calls in the reader's own terms and maps the
 * package handler's calls (ColorRef) onto them.
 */
public abstract class BaseReader implements ColorRef {

    /**
     * The attributes of an element, keyed by our own prefix for each known namespace ("w:val").
     */
    public static class Attributes extends OpenXmlFormat.XmlAttributeMap {
        public Attributes(XmlAttributes src) {
            super(src);
        }
    }

    /**
     * @param path the path of a part within the package.
     * @return the path of that part's relationships.
     */
    public static String getRelsPath(String path) {
        return OpenXmlFormat.getRelsPath(path);
    }

    /**
     * @return the name qualified with our own prefix for the namespace, or the name alone.
     */
    protected static String getQualifiedName(String uri, String localName) {
        return OpenXmlFormat.qualifyName(uri, localName);
    }

    public abstract void finish();

    public abstract void setProcessReport(ProcessReport processReport);

    public abstract void parse(InputStream source) throws TemplateParseException, IOException;

    /**
     * @return the names of the open elements, for error messages.
     */
    public abstract String getTagPath();

    /**
     * @return the count of elements read, for error messages.
     */
    public abstract int getPosition();

    public abstract Theme getTheme();

    public abstract void setXmlReader(XmlReader reader);

    public abstract void startElement(String uri, String localName, String name, XmlAttributes attributes) throws TinyException;

    public void load(InputStream in) throws TemplateParseException, IOException {
        parse(in);
    }

    public void setReport(ProcessReport report) {
        setProcessReport(report);
    }

    public int getIndex() {
        return getPosition();
    }

    public String getColorValue() {
        return getTagPath();
    }
}
