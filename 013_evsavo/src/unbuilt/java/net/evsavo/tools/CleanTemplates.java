/*
 * Cleans one or more template files from the command line and writes each cleaned result into an
 * existing output directory. main first turns the leading options into cleaning settings and a
 * list of datasources. It then expands the template specification and checks the output directory.
 * For each template it picks a file type from the extension, runs ProcessReport.clean into an
 * in-memory buffer, and only then chooses the output name. The name depends on whether cleaning
 * reported errors. ProcessReport.init runs before any of this.
 */
package net.evsavo.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.evsavo.env.Checks;
import net.evsavo.env.Logger;
import net.evsavo.util.PathUtil;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.errorhandling.CleanTemplateError;

/**
 * Command line tool that cleans templates and writes the cleaned copies to an output directory.
 */
public class CleanTemplates {
    private static final Logger log = Logger.getLogger(CleanTemplates.class);

    public static void main(String[] args) throws Exception {
        // With fewer than two arguments, main only prints usage and cleans nothing.
        if (args.length < 2) {
            System.out.println("usage [options] template_file(s) output_directory.");
            System.out.println("Options are:");
            System.out.println("  -ll link tags(powerpoint");
            System.out.println("  -ps Substitution parameter mode.");
            System.out.println("  -pp Parameter Plus parameter mode. This is the default.");
            System.out.println("  -po Parameter Only parameter mode.");
            System.out.println("  -ru Remove Unused styles, etc. OFF. The default is ON.");
            System.out.println("  -sq Smart quote OFF - remove quotes around ${vars}. The default is ON. Must be before -sql/xml.");
            System.out.println("  -tt Text tags.");
            System.out.println("  -tf Field tags (macro in Excel).");
            System.out.println("  -tp Field Plus tags (macro in Excel). This is the default.");
            System.out.println("  -tc Content Control tags (macro in Excel).");
            System.out.println("  -v9 Template was created in version 9 or earlier (forces -v14). Setting this wrong will change select types incorrectly.");
            System.out.println("  -v14 Template was created in version 14 or earlier. Setting this wrong will change formatting patterns incorrectly.");
            System.out.println("  -fe Attempt to fix evaluable expressions.");
            System.out.println("Datasources are:");
            System.out.println("  -sql:name");
            System.out.println("  -xml:name");
            return;
        }

        ProcessReport.init();

        // These defaults match the usage text: tagStyle 2 is what -tp sets, and paramMode 1 is
        // what -pp sets. A version of -1 means no -v option was given.
        boolean isRemoveUnused = true;
        int tagStyle = 2;
        List datasources = new ArrayList();
        int paramMode = 1;
        boolean smartQuote = true;
        int version = -1;
        boolean fixExpressions = false;
        int ind = 0;
        //options
        for (; ind < args.length - 2; ind++) {
            if (args[ind].equals("-ps")) {
                Checks.check();
                paramMode = 0;
            } else if (args[ind].equals("-pp")) {
                Checks.check();
                paramMode = 1;
            } else if (args[ind].equals("-po")) {
                Checks.check();
                paramMode = 2;
            } else if (args[ind].equals("-sq")) {
                smartQuote = false;
            } else if (args[ind].equals("-ru")) {
                Checks.check();
                isRemoveUnused = false;
            } else if (args[ind].equals("-tt")) {
                tagStyle = 0;
            } else if (args[ind].equals("-tf")) {
                tagStyle = 1;
            } else if (args[ind].equals("-tp")) {
                Checks.check();
                tagStyle = 2;
            } else if (args[ind].equals("-tc")) {
                tagStyle = 3;
            } else if (args[ind].equals("-ll")) {
                tagStyle = 4;
            } else if (args[ind].equals("-sql")) {
                // Each datasource captures smartQuote as it stands when its option is read, so -sq
                // only affects datasource options that come after it. A bare -sql or -xml gets an
                // empty name.
                datasources.add(new ProcessReport.CleanDatasource(1, "", smartQuote));
            } else if (args[ind].equals("-xml")) {
                datasources.add(new ProcessReport.CleanDatasource(2, "", smartQuote));
            } else if (args[ind].startsWith("-sql:")) {
                // substring(5) drops the five-character "-sql:" prefix, so "-sql:orders" names the
                // datasource "orders".
                datasources.add(new ProcessReport.CleanDatasource(1, args[ind].substring(5), smartQuote));
            } else if (args[ind].startsWith("-xml:")) {
                Checks.check();
                datasources.add(new ProcessReport.CleanDatasource(2, args[ind].substring(5), smartQuote));
            } else if (args[ind].equals("-fe")) {
                fixExpressions = true;
            } else {
                boolean isVersion = false;
                if (args[ind].startsWith("-v")) {
                    try {
                        int num = Integer.parseInt(args[ind].substring(2));
                        // Several -v options keep the smallest positive number. For example, "-v14
                        // -v9" sets 14, then min(14, 9) = 9. With no earlier version, "-v0" gives
                        // min(-1, 0) = -1, which leaves the version unset.
                        if (version <= 0 && num > 0)
                            version = num;
                        else
                            version = Math.min(version, num);
                        isVersion = true;
                    } catch (NumberFormatException e) {
                    }
                }

                // An unmatched option, including "-v" followed by non-digits, aborts with
                // IllegalArgumentException before any file is touched.
                if (!isVersion)
                    throw new IllegalArgumentException("unknown option " + args[ind]);
            }
        }

        String[] templateFiles = PathUtil.getFiles(args[args.length - 2]);
        String outDirectory = args[args.length - 1];
        File outFile = new File(outDirectory);
        // The output directory must already exist; nothing is created, and main returns before any
        // template is read.
        if (!outFile.exists() || !outFile.isDirectory()) {
            System.err.println("The directory " + outFile.getAbsolutePath() + " does not exist");
            return;
        }
        if (templateFiles.length == 0) {
            System.out.println("no files match the specification " + args[args.length - 2]);
            return;
        }
        System.out.println("Cleaning templates:");

        boolean anyErrors = false;
        for (ind = 0; ind < templateFiles.length; ind++) {
            String fileOn = templateFiles[ind];
            int filetype;
            // The extension is the text after the last dot. A name without a dot yields the whole
            // lower-cased name, which ends in the unknown-extension branch.
            String ext = fileOn.substring(fileOn.lastIndexOf('.') + 1).toLowerCase().trim();
            if (ext.equals("docx") || ext.equals("dotx") || ext.equals("rtf") || ext.equals("xml")) {
                // rtf and xml inputs get the same file type as docx, and their cleaned copy is
                // named with .docx.
                if (ext.equals("rtf") || ext.equals("xml"))
                    ext = "docx";
                filetype = 8;
            } else if (ext.equals("docm")) {
                Checks.check();
                filetype = 12;
            } else if (ext.equals("xlsx")) {
                Checks.check();
                filetype = 9;
            } else if (ext.equals("xlsm")) {
                Checks.check();
                filetype = 11;
            } else if (ext.equals("pptx")) {
                filetype = 10;
            } else {
                Checks.check();
                System.out.println("Unknown file extension: " + ext);
                // An unknown extension returns from main. Templates after it are skipped, while
                // earlier ones have already been written.
                return;
            }


            File templateFile = new File(fileOn);
            System.out.println("  original: " + templateFile.getAbsolutePath());

            FileInputStream template = new FileInputStream(templateFile);
            // The output name is the template's name placed in the output directory, with its last
            // extension replaced by ext. For example, "in/report.rtf" becomes "out/report.docx".
            String f = new File(outDirectory, templateFile.getName()).getAbsolutePath();
            int pos = f.lastIndexOf('.');
            if (pos != -1)
                f = f.substring(0, pos);
            String cleanedFileBase = f;
            String regularCleanedFile = new File(cleanedFileBase + '.' + ext).getAbsolutePath();
            // The comparison ignores case, so a clash differing only in letter case is also
            // refused. Returning here also stops all remaining templates.
            if (regularCleanedFile.toLowerCase().equals(templateFile.getAbsolutePath().toLowerCase())) {
                System.err.println("You may not overwrite the original template with the cleaned template.");
                return;
            }

            // The cleaned bytes are held in memory so the output file name can be chosen after the
            // error list is known.
            ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
            List<CleanTemplateError> errors =  ProcessReport.clean(template, tempStream, filetype, isRemoveUnused, tagStyle, (ProcessReport.CleanDatasource[])datasources.toArray(new ProcessReport.CleanDatasource[datasources.size()]), paramMode, version, fixExpressions);
            template.close();

            String cleanedFile;
            if (errors.isEmpty()) {
                cleanedFile = regularCleanedFile;
            } else {
                // A template with errors is still written, but under a "-cleaning-error" name such
                // as "out/report-cleaning-error.docx". Each error is also printed to stderr and
                // logged as a warning.
                cleanedFile = new File(cleanedFileBase + "-cleaning-error." + ext).getAbsolutePath();
                anyErrors = true;
                for (CleanTemplateError error : errors) {
                    String msg = "  cleaning error - tag: " + error.getTagText() + " | reason: " + error.getErrorMessage();
                    System.err.println(msg);
                    log.warn(msg);
                }
            }
            System.out.println("  cleaned: " + cleanedFile);

            FileOutputStream cleanedStream = new FileOutputStream(cleanedFile);
            tempStream.writeTo(cleanedStream);
            cleanedStream.close();
        }

        // anyErrors only chooses the closing message; main returns normally either way.
        if (anyErrors) {
            System.out.println("finished cleaning with errors");
        } else {
            System.out.println("cleaning complete!");
        }
    }
}
