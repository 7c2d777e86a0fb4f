/*
 * Converts an office document to PDF with the PDFNet library as one output-builder engine, and
 * accepts only ProcessPdf reports. buildReport copies the source stream into a temporary office
 * file, has convertToPdf write a second temporary PDF file, then copies that file to the output
 * stream; both files are deleted in a finally block. Before each conversion it puts the directory
 * holding PDFNet on the JVM's native library search path and initialises PDFNet, and it terminates
 * PDFNet afterwards. The page count of the last converted document stays on the instance for
 * getPageCount.
 */
package net.evsavo.env;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Convert;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.PDFNet;
import com.pdftron.sdf.SDFDoc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Vector;

import net.evsavo.format.IOutputBuilderEngine;
import net.evsavo.util.Pair;
import net.evsavo.xmlreport.ProcessPdf;
import net.evsavo.xmlreport.ProcessReport;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class PDFTronOutputBuilder implements IOutputBuilderEngine
{
    /**
     * Passed to PDFNet.initialize at the start of every conversion.
     */
    private static final String licenseKey = "YOUR_PDFTRON_LICENSE_KEY";

    private static final Logger logger = Logger.getLogger(PDFTronOutputBuilder.class);
    /**
     * Starts at 1 and is overwritten by each conversion that reaches the page count, so
     * getPageCount returns 1 until then; every call on this instance shares it.
     */
    private int pageCount = 1;


    //Note: Java does not give you a way to add a path to the start of your library loading search path.
    //This code circumvents that via accessing a portion of the language not in the public API to modify the 
    //private variable that stores the library paths that are searched.
    public static void addToLibraryPath(String path) throws IOException
    {
        try
        {
            // Reads the ClassLoader's private usr_paths array by reflection; if the path is
            // already listed the method returns early, so repeated calls add it only once.
            Field usr_paths = ClassLoader.class.getDeclaredField("usr_paths");
            usr_paths.setAccessible(true);

            String[] paths = (String[]) usr_paths.get(null);
            for (String value : paths) {
                if (path.equals(value))
                    return;
            }
            // Makes a copy one slot longer with the new path last and swaps it into the static
            // field; for example [/usr/lib] plus /opt/pdf gives [/usr/lib, /opt/pdf].
            String newpaths[] = new String[paths.length + 1];
                
            System.arraycopy(paths, 0, newpaths, 0, paths.length);
            newpaths[paths.length] = path;
            usr_paths.set(null, newpaths);

            // Appends to the java.library.path property too, so anything that reads the property
            // later sees the same directory.
            System.setProperty("java.library.path", System.getProperty("java.library.path") + File.pathSeparator + path);
        }
        catch (IllegalAccessException e)
        {
            // Reflection failures become IOException, which loadPdfNetLibrary logs without
            // stopping the conversion.
            throw new IOException("Failed to get permissions to set library path");
        }
        catch (NoSuchFieldException e)
        {
            throw new IOException("Failed to get field handle to set library path");
        }
    }

    @Override
    public void buildReport(ProcessReport report, InputStream sourceDocument, OutputStream generatedDocument) throws EvsavoException
    {
        // Stays null if creating the temp files throws, and then the finally block skips deletion.
        Pair<File, File> tempFiles = null;

        try
        {
            tempFiles = createTempFiles(report);
            File officeFile = tempFiles.first;
            File pdfFile = tempFiles.second;

            try (FileOutputStream out = new FileOutputStream(officeFile))
            {
                // The try-with-resources closes the office file before convertToPdf reads it by
                // path.
                IOUtils.copy(sourceDocument, out);
            }

            convertToPdf(officeFile, pdfFile);

            try (FileInputStream in = new FileInputStream(pdfFile))
            {
                // The caller owns both streams; this method reads sourceDocument and writes
                // generatedDocument but closes neither.
                IOUtils.copy(in, generatedDocument);
            }
        }
        catch (PDFNetException | IOException e)
        {
            // PDFNet and I/O failures both surface as EvsavoException, with the original kept as
            // the cause.
            throw new EvsavoException(e.getLocalizedMessage(), e);
        }
        finally
        {
            // Runs on success and failure alike; deleteTempFile only logs, so if the first file
            // cannot be deleted the second is still tried.
            if (tempFiles != null)
            {
                deleteTempFile(tempFiles.first);
                deleteTempFile(tempFiles.second);
            }
        }
    }

    @Override
    public boolean canBuild(ProcessReport report)
    {
        // Only ProcessPdf reports are handled; every other report type, and null, gives false.
        return report instanceof ProcessPdf;
    }

    public int getPageCount()
    {
        return pageCount;
    }

    private void convertToPdf(File officeFile, File pdfFile) throws PDFNetException
    {
        // Initialise and terminate bracket each conversion, so PDFNet is started and stopped once
        // per buildReport call.
        initializePdfNet();

        //convert
        PDFDoc pdfdoc = new PDFDoc();
        Convert.officeToPdf(pdfdoc, officeFile.getAbsolutePath(), null);
        // Writes to the temporary PDF path that createTempFiles already made, which buildReport
        // then reads back.
        pdfdoc.save(pdfFile.getAbsolutePath(), SDFDoc.SaveMode.INCREMENTAL, null);
        // Read before close, while the document is still open.
        pageCount = pdfdoc.getPageCount();
        pdfdoc.close();

        terminatePdfNet();
    }

    private Pair<File, File> createTempFiles(ProcessReport report) throws IOException
    {
        String tempFilePrefix = "Examplesoft_TempIntermediate_";
        // The office file takes the report's template type as its extension; a type string of
        // docx, for example, gives a name ending in .docx.
        File officeFile = File.createTempFile(tempFilePrefix, "." + report.getTemplateTypeString());
        File pdfFile = File.createTempFile(tempFilePrefix, ".pdf");

        return new Pair<>(officeFile, pdfFile);
    }

    private void deleteTempFile(File f)
    {
        // Accepts null and never throws; a failed delete is only logged.
        if (f != null && !f.delete())
            logger.warn(f.getAbsolutePath() + ": unable to delete");
    }

    private void initializePdfNet()
    {
        // Runs before initialize, so the library directory is on the search path first.
        loadPdfNetLibrary();

        try
        {
            // A missing class or native library is swallowed without logging, and the conversion
            // still goes ahead; any other exception is logged as a warning.
            PDFNet.initialize(licenseKey);
        }
        catch (NoClassDefFoundError | UnsatisfiedLinkError e)
        {
            // ignored
        }
        catch (Exception e)
        {
            logger.warn(e.getLocalizedMessage(), e);
        }
    }

    //Determines whether PDFNet is already loaded on the JVM.
    private boolean isPdfNetLoaded()
    {
        try
        {
            // Scans the system class loader's private list of loaded native library names; any
            // entry containing PDFNetC counts as loaded. If the field can't be reached, it logs
            // and returns false, so the path setup still runs.
            Field libraries = ClassLoader.class.getDeclaredField("loadedLibraryNames");
            libraries.setAccessible(true);
            Vector<String> list = (Vector<String>) libraries.get(ClassLoader.getSystemClassLoader());
            for (String lib : list)
                if (lib.contains("PDFNetC"))
                    return true;

            return false;
        }
        catch (NoSuchFieldException | IllegalAccessException e)
        {
            logger.warn(e.getLocalizedMessage(), e);
            return false;
        }
    }

    //Adds the directory holding the PDFNet jar to the native library path.
    private void loadPdfNetLibrary()
    {
        //bail if PDFNet has already been loaded.
        if (isPdfNetLoaded())
            return;

        String dir = null;
        try
        {
            // Parent directory of the jar or class folder PDFNet was loaded from: a jar at
            // /opt/app/lib/PDFNet.jar gives /opt/app/lib. It stays null if the location is not a
            // valid URI.
            dir = new File(PDFNet.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath()).getParent();
        }
        catch (URISyntaxException e)
        {
            logger.warn(e.getLocalizedMessage(), e);
        }

        try
        {
            // A failure to extend the path is only logged; initialisation is still attempted.
            addToLibraryPath(dir);
        }
        catch (IOException e)
        {
            logger.warn(e.getLocalizedMessage(), e);
        }
    }

    private void terminatePdfNet()
    {
        try
        {
            // Errors from terminate, a missing class included, are logged and not rethrown, so a
            // conversion that has already saved its output still completes.
            PDFNet.terminate();
        }
        catch (NoClassDefFoundError | Exception e)
        {
            logger.warn(e.getLocalizedMessage(), e);
        }
    }
}
