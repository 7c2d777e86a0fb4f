/*
 * Merges several completed PDF reports into one PDF on a single output stream and returns the
 * total page count. joinPdf first checks every input, then feeds each report's section and
 * rendered bytes through one PdfOutputBuilder in order; main builds those inputs from template
 * files named on the command line.
 */
package net.evsavo.xmlreport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementSection;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.pdf.PdfOutputBuilder;
import net.evsavo.tags.TagException;

public class JoinReports {
    public static int joinPdf(ProcessReport[] docs,  OutputStream outStream) throws AlreadyProcessedException, SetupException, IOException, OutputLimitationException, TinyException {
        // Each report must be a ProcessPdf whose getReport stream is a ByteArrayOutputStream,
        // because its bytes are re-read below; a mismatch throws IllegalArgumentException before
        // anything is written.
        for (int i = 0; i < docs.length; ++i) {
            if (!(docs[i] instanceof ProcessPdf))
                throw new IllegalArgumentException("All documents must be of type ProcessPdf. document[" + i + "] is of type " + docs[i].getClass().getName());
            OutputStream os = docs[i].getReport();
            if (!(os instanceof ByteArrayOutputStream))
                throw new IllegalArgumentException("All output streams must be of type ByteArrayOutputStream. document[" + i + "] is of type " + os.getClass().getName());
        }

        // docs must hold at least one report, since docs[0].docToken seeds the builder.
        int pages = 0;
        // rpt0 comes from an empty template and writes to outStream; it is handed to the builder
        // together with the first report's docToken.
        ProcessPdf rpt0 = new ProcessPdf(new ByteArrayInputStream(new byte[0]), outStream);
        PdfOutputBuilder pdfOut = new PdfOutputBuilder(docs[0].docToken, outStream, rpt0);
        for (int i = 0; i < docs.length; ++i) {
            ElementSection sect = docs[i].docToken.getDocument().getSection();
            // Each section gets setPageBreak(0) before it is visited.
            sect.setPageBreak(0);
            pdfOut.enterElement(sect);
            pdfOut.visitSection(sect);
            pdfOut.exitElement(sect);
            ByteArrayOutputStream os = (ByteArrayOutputStream)docs[i].getReport();
            ElementPdf pdf = new ElementPdf(null, new ByteArrayInputStream(os.toByteArray()));
            // Pages are summed from the re-read bytes, e.g. reports of 3 and 5 pages return 8.
            pages += pdf.getPageCount();
            pdfOut.enterElement(pdf);
            pdfOut.visitPdf(pdf);
            pdfOut.exitElement(pdf);
        }
        // endDocument and both flushes must follow the loop; outStream is flushed but not closed
        // here.
        pdfOut.endDocument();
        pdfOut.flushOutput();
        outStream.flush();
        return pages;
    }

    public static void main(String[] args) throws IOException, SetupException, TemplateParseException, DataSourceException, TagException, AlreadyProcessedException, OutputLimitationException, TinyException {
        // The first argument must be "-pdf" and the last is the output, so "-pdf a.pdf b.pdf
        // out.pdf" joins a.pdf and b.pdf into out.pdf.
        if (args.length < 3 || !args[0].equals("-pdf")) {
            System.out.println("usage: -pdf template.pdf [template.pdf ...] report.pdf");
            return;
        }
        // init runs once before any ProcessPdf is created.
        ProcessReport.init();

        ArrayList pdfs = new ArrayList();
        for (int i = 1; i < args.length - 1; ++i) {
            System.out.println("Processing template " + args[i]);
            ProcessPdf pr = new ProcessPdf(new FileInputStream(args[i]));
            // processSetup then processComplete, in that order, since getReport, which joinPdf
            // calls, requires processComplete first.
            pr.processSetup();
            pr.processComplete();
            pdfs.add(pr);
        }
        System.out.println("Creating report " + args[args.length - 1]);
        int pages = JoinReports.joinPdf((ProcessReport[])pdfs.toArray(new ProcessReport[pdfs.size()]), new FileOutputStream(args[args.length - 1]));
        System.out.println("Report created, " + pages + " pages long");
    }
}
