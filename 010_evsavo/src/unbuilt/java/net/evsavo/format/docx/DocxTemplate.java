/*
 * Loads a DOCX template by parsing its stream into a temporary ReportStyles that reports to the
 * inherited WordML template logic.
 */
package net.evsavo.format.docx;

import java.io.IOException;
import java.io.InputStream;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.ReportStyles;
import net.evsavo.format.TemplateParseException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * A DOCX template file.
 */
public class DocxTemplate extends net.evsavo.format.wordml.WordmlTemplate {

    public DocxTemplate(ReportStyles original, int runMode, ReportProperties rp) throws TemplateParseException {
        // Passes the same format code 8 that load gives to each ReportStyles it parses.
        super(original, 8, runMode, rp);
    }

    @Override
    public void load(InputStream is) throws TemplateParseException, IOException {
        // the template being parsed is swapped in only for the duration of the load
        ReportStyles original = currentTemplate;
        try {
            ReportStyles dc = new ReportStyles(8, is);
            currentTemplate = dc;
            // The handler must be set before parse so this template receives the parse callbacks.
            dc.setHandler(this);
            dc.parse();
            document.endLoad();
        } catch (TinyException mban) {
            // A TemplateParseException wrapped in a TinyException is rethrown unchanged; other
            // failures get code 2 with the current source position.
            if (mban.getCause() instanceof TemplateParseException)
                throw (TemplateParseException)mban.getCause();
            throw new TemplateParseException(mban, 2, getSourceName(), getSourcePosition());
        } finally {
            currentTemplate = original;
        }
    }
}
