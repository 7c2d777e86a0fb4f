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
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.pdf.PdfOutputBuilder;
import net.evsavo.tags.TagException;

/**
 * Join a set of PDF reports into a single report.
 */
public class JoinReports {
    /**
     * Combine all of the input documents into one output stream and return the number of pages in the new document.
     *
     * @param documents the documents to join. all are assumed to be the same format as the first template so we use its settings.
     * @param report    the output stream to write the combined documents to.
     * @return the number of pages in the output document.
     * @throws net.evsavo.xmlreport.AlreadyProcessedException
     *          the class ProcessReportAPI has already been used to process a report/environment
     * @throws SetupException
     *          a problem occured setting up the reports environment
     * @throws java.io.IOException
     *          an I/O error occurred
     * @throws net.evsavo.env.OutputLimitationException
     *          hit a limit on the size of the output document
     * @throws net.evsavo.env.xml.TinyException
     *          a problem occurred with an XML library
     * @throws net.evsavo.format.TemplateParseException
     *          there is something wrong with the template.
     */
    public static int joinPdf(ProcessReport[] documents, OutputStream report) throws AlreadyProcessedException, SetupException, IOException, OutputLimitationException, TinyException, TemplateParseException {
        // Every input is checked before anything is written, so a bad entry fails with
        // IllegalArgumentException and no partial output. Each report is reread from memory below,
        // hence the ByteArrayOutputStream requirement. An empty array passes this loop and then
        // fails at documents[0].
        for (int ind = 0; ind < documents.length; ind++) {
            if (!(documents[ind] instanceof ProcessPdf))
                throw new IllegalArgumentException("All documents must be of type ProcessPdf. document[" + ind + "] is of type " + documents[ind].getClass().getName());
            OutputStream out = documents[ind].getReport();
            if (!(out instanceof ByteArrayOutputStream))
                throw new IllegalArgumentException("All output streams must be of type ByteArrayOutputStream. document[" + ind + "] is of type " + out.getClass().getName());
        }

        // Processor with an empty template that gives the builder a report context; all output
        // goes to report.
        ProcessPdf proc = new ProcessPdf(new ByteArrayInputStream(new byte[0]), report);
        // Output settings come from the first document's token tree, as the inputs are assumed to
        // share its format.
        PdfOutputBuilder builder = new PdfOutputBuilder(documents[0].docToken, report, proc);
        int numPages = 0;
        for (int ind = 0; ind < documents.length; ind++) {
            ElementSection sect = documents[ind].docToken.getHeader().getSection();
            // This changes the input document's own section, which stays changed after the call.
            sect.setBreakType(0);
            builder.beginElement((Element) sect);
            builder.writeSection(sect);
            builder.endElement(sect);
            ByteArrayOutputStream out = (ByteArrayOutputStream) documents[ind].getReport();
            ElementPdf elem = new ElementPdf(null, new ByteArrayInputStream(out.toByteArray()));
            // Page counts add up across inputs, e.g. 3 and 5 pages return 8.
            numPages += elem.getNumPages();
            builder.beginElement((Element) elem);
            builder.writePdf(elem);
            builder.endElement(elem);
        }
        builder.endDocument();
        builder.closeDocument();
        // Flushed but not closed; the caller keeps ownership of report.
        report.flush();
        return numPages;
    }


    /**
     * Runs the program.
     *
     * @param args Command-line arguments.
     */
    public static void main(String args[]) throws IOException, SetupException, TemplateParseException, DataSourceException, TagException, AlreadyProcessedException, OutputLimitationException, TinyException {
        // The first argument must be "-pdf" and the last is always the output, so at least one
        // template lies between them.
        if (args.length < 3 || !args[0].equals("-pdf")) {
            System.out.println("usage: -pdf template.pdf [template.pdf ...] report.pdf");
            return;
        }
        ProcessReport.init();
        ArrayList<ProcessReport> documents = new ArrayList<ProcessReport>();
        for (int ind = 1; ind < args.length - 1; ind++) {
            System.out.println("Processing template " + args[ind]);
            ProcessPdf proc = new ProcessPdf(new FileInputStream(args[ind]));
            proc.processSetup();
            // Each template is fully processed first, because joinPdf reads the finished report
            // bytes.
            proc.processComplete();
            documents.add(proc);
        }

        System.out.println("Creating report " + args[args.length - 1]);
        int numPages = joinPdf(documents.toArray(new ProcessReport[documents.size()]), new FileOutputStream(args[args.length - 1]));
        System.out.println("Report created, " + numPages + " pages long");
    }

}
