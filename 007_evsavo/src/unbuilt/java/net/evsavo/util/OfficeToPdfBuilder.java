package net.evsavo.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import net.evsavo.env.Diagnostics;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoException;
import net.evsavo.format.IOutputBuilderEngine;
import net.evsavo.xmlreport.ProcessPdf;
import net.evsavo.xmlreport.ProcessReport;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Search for the support applications OfficeToPDF on this system. Uses this to convert OpenXML docs to PDF.
 *
 */
public class OfficeToPdfBuilder implements IOutputBuilderEngine {
    /**
     * The converter is looked up once, at class load. If it is not found, isAvailable and canBuild
     * return false for the life of the JVM.
     */
    private static File officeToPdfFile = null;

    static {
        String filename = SystemWrapper.findOfficeToPdf();
        if (filename != null)
            officeToPdfFile = new File(filename);
    }

    private static Logger log = Logger.getLogger(OfficeToPdfBuilder.class);

    static public boolean isAvailable() {
        Diagnostics.check();
        return officeToPdfFile != null;
    }

    @Override
    public boolean canBuild(final ProcessReport report) {
        // Conversion is used only for OpenXML templates written to a plain PDF: no PDF/A and
        // neither password set.
        if (officeToPdfFile == null)
            return false;

        // only OpenXML templates to a non-PDF/A PDF with no passwords set.
        return (report.isTemplateTypeOpenXml() && ((report instanceof ProcessPdf)
                && !((ProcessPdf) report).isPdfA() && StringUtil.isNullOrEmpty(((ProcessPdf) report).getOwnerPassword())
                && StringUtil.isNullOrEmpty(((ProcessPdf) report).getUserPassword())));
    }

    /**
     * Save the ProcessReport to a OpenXML document and converts it to a PDF using the OfficeToPDF utility.
     *
     * @param report the actual output factory.
     */
    @Override
    public void buildReport(final ProcessReport report, final Object data, final InputStream sourceDocument,
                            final OutputStream generatedDocument) throws EvsavoException {
        try {
            // The temp file's suffix is the template type string.
            File srcFile = File.createTempFile("Evsavo_TempIntermediate_", "." + report.getTemplateTypeString());
            FileOutputStream tempFileOutStream = new FileOutputStream(srcFile);
            IOUtils.copy(sourceDocument, tempFileOutStream);
            // Closing before the converter starts makes sure the whole document is on disk.
            tempFileOutStream.close();
            // This file is created empty, and the converter writes the PDF to this path.
            File destFile = File.createTempFile("Evsavo_TempFinal_", ".pdf");

            ProcessBuilder procBuilder = new ProcessBuilder(officeToPdfFile.getCanonicalPath(),
                     srcFile.getCanonicalPath(), destFile.getCanonicalPath());
            // Merging stderr into stdout lets one reader drain all output, so the child can't
            // stall on a full, unread pipe.
            procBuilder.redirectErrorStream(true);
            Process process = procBuilder.start();

            BufferedReader inStreamReader = new BufferedReader(
                     new InputStreamReader(process.getInputStream()));
            StringBuilder buf = new StringBuilder();
            String s;
            // The loop ends only when the process closes its output, so the PDF is read after
            // conversion finishes.
            while ((s = inStreamReader.readLine()) != null) {
                buf.append(s).append('\n');
            }
            // Any converter output is logged as a warning; the result is copied only if the
            // converter exits with status zero.
            if (buf.length() > 0) {
                Diagnostics.check();
                log.warn("OfficeToPDF.exe:" + buf.toString());
            }
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new IOException("OfficeToPDF.exe exited with status " + exitCode);
            }

            FileInputStream tempPdfFile = new FileInputStream(destFile);
            IOUtils.copy(tempPdfFile, generatedDocument);
            generatedDocument.flush();
            tempPdfFile.close();
            srcFile.delete();
            destFile.delete();
        }
        catch (Exception e) {
            // Every failure, including I/O and process start, is rethrown as EvsavoException
            // with the original cause.
            log.error("buildReport() failed", e);
            throw new EvsavoException("buildReport error " + e.getMessage(), e);
        }
    }
}
