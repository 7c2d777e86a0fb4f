/*
 * Turns an OpenXML report into a PDF by running an external converter program whose path is looked
 * up once, when the class loads. canBuild accepts a report only if that program was found, the
 * template is OpenXML, the report is a ProcessPdf and it asks for neither PDF/A nor passwords.
 * buildReport writes the input stream to a temporary file and runs the program with the input and
 * output paths. It then reads all of the program's output, waits for it to exit, and copies the
 * resulting PDF to the output stream.
 */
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

public class OfficeToPdfEngine implements IOutputBuilderEngine
{
    private static Logger logger = Logger.getLogger(OfficeToPdfEngine.class);
    /**
     * Stays null when SystemWrapper finds no converter, and then canBuild always returns false.
     */
    private static File officeToPdfFile;

    static {
        String officePdf = SystemWrapper.findOfficeToPdf();
        if (officePdf != null)
            officeToPdfFile = new File(officePdf);
    }

    public static boolean isAvailable()
    {
        Diagnostics.check();
        return officeToPdfFile != null;
    }

    @Override
    public boolean canBuild(ProcessReport report)
    {
        if (officeToPdfFile == null)
            return false;

        if (!report.isTemplateTypeOpenXml() || !(report instanceof ProcessPdf))
            return false;

        ProcessPdf reportPdf = (ProcessPdf)report;
        if (reportPdf.isPdfA() ||
                !StringUtils2.isNullOrEmpty(reportPdf.getOwnerPassword()) || !StringUtils2.isNullOrEmpty(reportPdf.getUserPassword()))
            return false;

        return true;
    }

    @Override
    public void buildReport(ProcessReport report, InputStream in, OutputStream out) throws EvsavoException
    {
        try
        {
            // The temporary input file takes the report's template type as its extension.
            File tmpIntermediate = File.createTempFile("Evsavo_TempIntermediate_", "." + report.getTemplateTypeString());
            FileOutputStream tmpIntermediateOut = new FileOutputStream(tmpIntermediate);
            IOUtils.copy(in, tmpIntermediateOut);
            tmpIntermediateOut.close();

            File tmpFinal = File.createTempFile("Evsavo_TempFinal_", ".pdf");

            ProcessBuilder pb = new ProcessBuilder(officeToPdfFile.getCanonicalPath(),
                    tmpIntermediate.getCanonicalPath(), tmpFinal.getCanonicalPath());
            // Merging stderr into stdout lets one reader drain all of the program's output.
            // Reading it to the end before waitFor keeps the child from blocking on a full pipe.
            pb.redirectErrorStream(true);

            Process officeToPdf = pb.start();
            BufferedReader br = new BufferedReader(new InputStreamReader(officeToPdf.getInputStream()));
            StringBuilder error = new StringBuilder();
            for (String buff = br.readLine(); buff != null; buff = br.readLine())
                error.append(buff).append('\n');
            // Any converter output is logged as a warning; the PDF is read from tmpFinal only if the
            // converter exits with status zero.
            if (error.length() > 0)
            {
                Diagnostics.check();
                logger.warn("OfficeToPDF.exe:" + error.toString());
            }
            // The exit status is checked only after all output has been read.
            int exitCode = officeToPdf.waitFor();
            if (exitCode != 0)
                throw new IOException("OfficeToPDF.exe exited with status " + exitCode);

            // Read PDF into OutPutStream
            FileInputStream finalIn = new FileInputStream(tmpFinal);
            IOUtils.copy(finalIn, out);
            out.flush();
            finalIn.close();

            tmpIntermediate.delete();
            tmpFinal.delete();
        } catch (Exception e)
        {
            logger.error("buildReport() failed", e);
            // Every failure, including I/O and process start, is rethrown as EvsavoException
            // with the cause kept.
            throw new EvsavoException("buildReport error " + e.getMessage(), e);
        }
    }
}
