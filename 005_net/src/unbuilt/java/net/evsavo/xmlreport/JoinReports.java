/*
 * Merges several finished PDF reports into one output stream and returns the total page count.
 * joinPdf first checks that every report is a ProcessPdf whose report stream is a
 * ByteArrayOutputStream. It then drives one PdfOutputBuilder: for each report it writes that
 * report's section, followed by the report's PDF bytes as an embedded element. main builds the
 * inputs from template files named on the command line.
 */
package net.evsavo.xmlreport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementSection;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.pdf.PdfOutputBuilder;
import net.evsavo.tags.TagException;

/** This takes a list of completed ProcessPdf objects, whose output is in ByteArrayOutputStreams, and combines them
 * into one document.
 */
public class JoinReports {
    /** create the joined document. The input is the completed ProcessReports (ProcessPdfs), each of which must have written
     * its report to a ByteArrayOutputStream. The final output is in out. We return the number of pages in the final document.
     */
    public static int joinPdf(ProcessReport[] reports, OutputStream out) throws AlreadyProcessedException, SetupException,
            IOException, OutputLimitationException {
        // All reports are validated before anything is written, so a bad entry throws
        // IllegalArgumentException with nothing sent to out.
        for (int i = 0; i < reports.length; i++) {
            if (!(reports[i] instanceof ProcessPdf))
                throw new IllegalArgumentException("All documents must be of type ProcessPdf. document[" + i + "] is of type " +
                        reports[i].getClass().getName());
            OutputStream os = reports[i].getReport();
            if (!(os instanceof ByteArrayOutputStream))
                throw new IllegalArgumentException("All output streams must be of type ByteArrayOutputStream. document[" + i + "] is of type " +
                        os.getClass().getName());
        }

        // we use a fake one so PdfOutputBuilder is happy.
        ProcessPdf procFake = new ProcessPdf(new ByteArrayInputStream(new byte[0]), out);
        // reports must hold at least one entry, because the first report's document token sets up
        // the builder that writes to out.
        PdfOutputBuilder output = new PdfOutputBuilder(reports[0].docToken, out, procFake);
        int pages = 0;
        for (int i = 0; i < reports.length; i++) {
            ElementSection section = reports[i].docToken.getHeader().getSection();
            // The section's page-break count is reset to 0 before the section is written again
            // into the joined document.
            section.setNumPageBreaksOutput(0);
            output.startElement((net.evsavo.document.element.Element) section);
            output.processElement(section);
            output.endElement(section);
            ByteArrayOutputStream out1 = (ByteArrayOutputStream) reports[i].getReport();
            // Page counts come from parsing each report's own bytes, so the returned total is the
            // sum of the pages embedded.
            ElementPdf pdf = new ElementPdf(null, new ByteArrayInputStream(out1.toByteArray()));
            pages += pdf.getNumPages();
            output.startElement((net.evsavo.document.element.Element) pdf);
            output.processElement(pdf);
            output.endElement(pdf);
        }
        // The builder is ended and closed before out is flushed.
        output.endDocument();
        output.close();
        out.flush();
        return pages;
    }

    /** test routine. Joins the passed in PDF templates into one report.
     * @param args For example:<li>
     * <code>-pdf template.pdf [template.pdf ...] report.pdf</code>
     */
    public static void main(String[] args) throws IOException, SetupException, TemplateParseException,
            DataSourceException, TagException, AlreadyProcessedException, OutputLimitationException {
        // At least three arguments are needed: the -pdf flag, one or more templates, and the
        // output file as the last argument.
        if ((args.length >= 3) && (args[0].equals("-pdf"))) {
            ProcessReport.init();
            ArrayList reps = new ArrayList();
            for (int i = 1; i < args.length - 1; i++) {
                System.out.println("Processing template " + args[i]);
                // Each template is fully processed, setup and then completion, before it is added
                // to the list to join.
                ProcessPdf proc1 = new ProcessPdf(new FileInputStream(args[i]));
                proc1.processSetup();
                proc1.processComplete();
                reps.add(proc1);
            }
            System.out.println("Creating report " + args[args.length - 1]);
            int pages = joinPdf((ProcessReport[]) reps.toArray(new ProcessReport[reps.size()]), new FileOutputStream(args[args.length - 1]));
            System.out.println("Report created, " + pages + " pages long");
        } else
            System.out.println("usage: -pdf template.pdf [template.pdf ...] report.pdf");

    }
}
