/*
 * Converts an incoming office document to PDF with the PDFNet library, acting as an output builder
 * that accepts only ProcessPdf reports. buildReport copies the source stream to a temp file,
 * converts it into a second temp PDF file and streams that PDF to the output; once both files
 * exist, it deletes them in a finally block. The first constructor call loads and initializes
 * PDFNet under a shared static lock. To load it, the code checks whether a library named with
 * PDFNetC is already loaded and, if not, adds the PDFNet jar's directory to the native library
 * path by reflection. terminatePDFNet clears the shared flag, so a later constructor call
 * initializes PDFNet again.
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import net.evsavo.format.IOutputBuilderEngine;
import net.evsavo.util.ImportErrorLog;
import net.evsavo.xmlreport.ProcessPdf;
import net.evsavo.xmlreport.ProcessReport;

import org.apache.commons.io.IOUtils;

public class PDFTronOutputBuilder implements IOutputBuilderEngine {

    private static final String licenseKey = "YOUR_PDFNET_LICENSE_KEY";
    private static final Logger log = Logger.getLogger(PDFTronOutputBuilder.class);

    /**
     * Shared by all instances. The constructor reads it without the lock on its first check and
     * writes it only under the lock.
     */
    private static boolean initialized = false;
    private static Object lock = new Object();

    /**
     * Starts at 1 and is overwritten by each successful convertToPdf; a failed build leaves the
     * previous value in place.
     */
    private int pageCount = 1;

    public PDFTronOutputBuilder()
    {
        /*
        Loads PDFNet only once.
         */
        if (!initialized) {
            // The second check inside the lock keeps two threads that both saw false from both
            // running initializePdfNet. The flag is set after the attempt whatever the outcome,
            // because initializePdfNet catches its own errors.
            synchronized(lock) {
                if (!initialized) {
                    initializePdfNet();
                }
                initialized = true;
            }
        }

    }

    /*
     * Add a file path to the java library path after the application has launched.
     * This relies on the usr_paths field in the ClassLoader.
     */
    private static void addLibraryPath(String path) throws IOException
    {
        try {
            // usr_paths is ClassLoader's private static array of user library directories;
            // get(null) and set(null, ...) work because the field is static.
            Field ui = ClassLoader.class.getDeclaredField("usr_paths");
            ui.setAccessible(true);
            String[] paths = (String[]) ui.get(null);
            // Returns early when the path is already listed, so repeated calls don't grow the
            // array.
            for (String pathEl : paths)
            {
                if (path.equals(pathEl))
                {
                    return;
                }
            }
            // Appends the path as the last entry (3 entries become 4, with the new path at index
            // 3), then mirrors it into the java.library.path property.
            String[] tmp = new String[paths.length+1];
            System.arraycopy(paths,0,tmp,0,paths.length);
            tmp[paths.length] = path;
            ui.set(null,tmp);
            System.setProperty("java.library.path", System.getProperty("java.library.path") + File.pathSeparator + path);
        } catch (IllegalAccessException e) {
            throw new IOException("Failed to get permissions to set library path");
        } catch (NoSuchFieldException e) {
            throw new IOException("Failed to get field handle to set library path");
        }
    }


    @Override
    public void buildReport(ProcessReport report, Object data, InputStream sourceDocument, OutputStream generatedDocument) throws EvsavoException
    {
        ImportErrorLog<File, File> tempFiles = null;
        try
        {
            // If creation throws, tempFiles stays null, and the finally block skips deletion.
            tempFiles = createTempFiles(report);
            File officeFile = tempFiles.first;
            File pdfFile = tempFiles.second;

            try (FileOutputStream out = new FileOutputStream(officeFile))
            {
                //Write the incoming document
                IOUtils.copy(sourceDocument, out);
            }

            // Writes the PDF to pdfFile and updates pageCount before the copy below reads the
            // file.
            convertToPdf(officeFile, pdfFile);

            try (FileInputStream in = new FileInputStream(pdfFile)) {
                //Copy the generated PDF to the output
                IOUtils.copy(in, generatedDocument);
            }
        } catch (PDFNetException | IOException exp) {
            // PDFNet and I/O failures are wrapped with the original exception kept as the cause.
            throw new EvsavoException(exp.getLocalizedMessage(), exp);
        } finally {
            if (tempFiles != null) {
                deleteTempFile(tempFiles.first);
                deleteTempFile(tempFiles.second);
            }
        }


    }

    @Override
    public boolean canBuild(ProcessReport report) {
        return (report instanceof ProcessPdf);
    }

    @Override
    public int getPageCount() {
        return pageCount;
    }

    private void convertToPdf(File officeFile, File pdfFile) throws PDFNetException
    {
        PDFDoc pdfdoc = new PDFDoc();
        com.pdftron.pdf.Convert.officeToPdf(pdfdoc, officeFile.getAbsolutePath(), null);
        pdfdoc.save(pdfFile.getAbsolutePath(), SDFDoc.SaveMode.INCREMENTAL, null);
        // The page count is read after saving and before close, while the document is still open.
        pageCount = pdfdoc.getPageCount();
        pdfdoc.close();
    }

    private ImportErrorLog<File, File> createTempFiles(ProcessReport report) throws IOException
    {
        String tempFilePrefix = "Evsavo_TempIntermediate_";
        // The office file's extension comes from the report's template type string; for example, a
        // type string of docx gives a name ending in .docx.
        File officeFile = File.createTempFile(tempFilePrefix, "." +  report.getTemplateTypeString());
        File pdfFile = File.createTempFile(tempFilePrefix, ".pdf");
        return new ImportErrorLog<>(officeFile, pdfFile);
    }
    private void deleteTempFile(File file) {
        //If we can't delete it, we should log it because it could eat disk space.
        if (file != null && !file.delete()) {
            log.warn(file.getAbsolutePath() + ": unable to delete");
        }
    }

    private static void initializePdfNet() {
        // The native library path is prepared before PDFNet.initialize runs.
        loadPdfNetLibrary();
        try {
            // Missing class and native link errors are swallowed silently, and other exceptions
            // are only logged, so these failures don't stop the constructor.
            PDFNet.initialize(licenseKey);
        } catch (NoClassDefFoundError e){
            // ignored
        } catch (UnsatisfiedLinkError e) {
            // ignored
        }
        catch (Exception e) {
            log.warn(e.getLocalizedMessage(), e);
        }
    }

    /*
        Checks whether a PDFNetC native library is already loaded by the system class loader.
     */
    private static boolean isPdfNetLoaded() {
        try {
            Field libraries = ClassLoader.class.getDeclaredField("loadedLibraryNames");
            libraries.setAccessible(true);
            // The field is read from the system class loader instance; the two collection types it
            // may hold are handled below.
            Object libsObject = libraries.get(ClassLoader.getSystemClassLoader());

            Iterator<String> libsIter;
            if (libsObject instanceof Vector) {
                libsIter = ((Vector<String>) libsObject).iterator();
            }
            else if (libsObject instanceof HashSet) {
                libsIter = ((HashSet<String>) libsObject).iterator();
            }
            else {
                // Any other collection type ends the search with this runtime exception, which the
                // catch below does not handle.
                throw new EvsavoRuntimeException("Unable to search through loaded libraries. Unknown type.");
            }


            while (libsIter.hasNext()) {
                String lib = libsIter.next();
                // Matches by substring, so any loaded library whose name contains PDFNetC counts
                // as loaded.
                if (lib.contains("PDFNetC")) {
                    return true;
                }
            }
            //No loaded library name contains PDFNetC
            return false;
        }
        catch (NoSuchFieldException | IllegalAccessException e) {
            log.warn(e.getLocalizedMessage(), e);
            // A reflection failure is treated as not loaded, so loadPdfNetLibrary goes on to add
            // the library path.
            return false;
        }
    }

    private static void loadPdfNetLibrary() {

        //Check to see if the library is loaded first
        if (isPdfNetLoaded()) {
            return;
        }

        String dir = null;
        try {
            // The directory holding the jar or folder that contains the PDFNet class; this
            // directory is added to the native library path.
            dir = new File(PDFNet.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath())
                    .getParent();
        } catch (URISyntaxException exp) {
            log.warn(exp.getLocalizedMessage(), exp);
        }
        try {
            addLibraryPath(dir);
        } catch (IOException exp) {
            log.warn(exp.getLocalizedMessage(), exp);
        }
    }

    public static boolean isPDFNetInitialized() {
        // Reads the flag under the same lock the constructor writes it under.
        synchronized (lock) {
            return initialized;
        }
    }

    public static void terminatePDFNet() {
        synchronized (lock) {
            // initialized is cleared only if terminate returns normally; on failure the error is
            // logged and the flag stays set.
            try {
                PDFNet.terminate();
                initialized = false;
            } catch (NoClassDefFoundError e){
                log.warn(e.getLocalizedMessage(), e);
            } catch (Exception e) {
                log.warn(e.getLocalizedMessage(), e);
            }
        }
    }

}
