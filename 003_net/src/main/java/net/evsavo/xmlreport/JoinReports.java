/*
 * Concatenates several already-processed PDF reports into one output PDF, and offers a
 * command-line entry that processes each template and joins the results. joinPdf first checks that
 * every input is a ProcessPdf whose report sits in a ByteArrayOutputStream. It then builds one
 * PdfOutputBuilder around the output and, for each report in array order, emits that report's
 * header section followed by the report's bytes as an embedded PDF element. The first report's
 * docToken sets up the builder, so the array must be non-empty. The summed page count of the
 * embedded PDFs is returned.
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
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.pdf.PdfOutputBuilder;
import net.evsavo.tags.TagException;

public class JoinReports {
    /**
     * The whole array is validated before anything is written, so a wrong type at any index throws
     * IllegalArgumentException while outputReport is still untouched.
     */
    public static int joinPdf(ProcessReport[] reports, OutputStream outputReport) throws AlreadyProcessedException, SetupException, IOException, OutputLimitationException, TinyException {
        for (int i = 0; i < reports.length; i++) {
            if (! (reports[i] instanceof ProcessPdf))
                throw new IllegalArgumentException("All documents must be of type ProcessPdf. document["+i+"] is of type " + reports[i].getClass().getName());
            OutputStream os = reports[i].getReport();
            if (! (os instanceof ByteArrayOutputStream))
                throw new IllegalArgumentException("All output streams must be of type ByteArrayOutputStream. document["+i+"] is of type " + os.getClass().getName());
        }

        // This ProcessPdf reads an empty input and only serves as the processor handed to the
        // builder; it shares outputReport with it.
        ProcessPdf p = new ProcessPdf(new ByteArrayInputStream(new byte[0]), outputReport);
        PdfOutputBuilder pOut = new PdfOutputBuilder(reports[0].docToken, outputReport, p);

        int numPages = 0;
        for (int j = 0; j < reports.length; j++) {
            ElementSection s = reports[j].docToken.getHeader().getSection();
            // The page-break counter is set to zero before the section goes to the builder.
            s.setNumPageBreaksOutput(0);
            pOut.handleElement((Element) s);
            pOut.visitSection(s);
            pOut.updateTablePos(s);

            ByteArrayOutputStream report = (ByteArrayOutputStream)reports[j].getReport();
            // The buffered bytes are copied and wrapped as a PDF element; for example, reports of
            // 3 and 5 pages return numPages 8.
            ElementPdf e = new ElementPdf(null, new ByteArrayInputStream(report.toByteArray()));
            numPages += e.getNumPages();
            pOut.handleElement((Element) e);
            pOut.visitPdf(e);
            pOut.updateTablePos(e);
        }
        // endDocument and then finishOutput complete the combined document, and flush pushes it
        // out; outputReport itself is left open.
        pOut.endDocument();
        pOut.finishOutput();
        outputReport.flush();
        return numPages;
    }

    public static void main(String[] args) throws IOException, SetupException, TemplateParseException, DataSourceException, TagException, AlreadyProcessedException, OutputLimitationException, TinyException {
        // Arguments are "-pdf", one or more template paths, then the output path; with fewer than
        // three arguments, or another first argument, only the usage line is printed.
        if (args.length >= 3 && args[0].equals("-pdf")) {
            ProcessReport.init();
            ArrayList list = new ArrayList();
            // Every argument between the flag and the last one is a template; "-pdf a.pdf b.pdf
            // out.pdf" processes a.pdf and b.pdf and writes out.pdf.
            for (int j = 1; j < args.length - 1; j++) {
                System.out.println("Processing template " + args[j]);
                // Each ProcessPdf gets only an input stream, and joinPdf later rejects it unless
                // getReport returns a ByteArrayOutputStream; setup and completion are called in
                // this order before it is queued.
                ProcessPdf p = new ProcessPdf(new FileInputStream(args[j]));
                p.processSetup();
                p.processComplete();
                list.add(p);
            }
            System.out.println("Creating report " + args[args.length-1]);
            int numPages = joinPdf((ProcessReport[])list.toArray(new ProcessReport[list.size()]), new FileOutputStream(args[args.length-1]));
            System.out.println("Report created, " + numPages + " pages long");
        } else {
            System.out.println("usage: -pdf template.pdf [template.pdf ...] report.pdf");
        }
    }
}
