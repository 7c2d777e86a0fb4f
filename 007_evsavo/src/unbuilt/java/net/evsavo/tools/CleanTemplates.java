/*
 * Command-line tool that cleans one or more document templates into an output directory.
 * ProcessReport.init runs first; then every argument except the last two is read as an option,
 * setting tag style, parameter mode, version, flags and a list of datasources. The second-to-last
 * argument is expanded to template paths by UpdatePods.getAllFiles, and the last must name an
 * existing directory. Each template's extension selects a cleaned-type code and an output
 * extension. An output path with the same base name is built in that directory, and the input and
 * output streams plus all collected settings go to ProcessReport.clean.
 */
package net.evsavo.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.evsavo.env.Diagnostics;
import net.evsavo.xmlreport.ProcessReport;

public class CleanTemplates {
    public static void main(String[] args) throws Exception {
        // Fewer than two arguments cannot supply both the template specification and the output
        // directory, so only the usage text is printed.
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

        // read in the options
        boolean removeUnused = true;
        int tagStyle = 2; // field plus tags
        List datasources = new ArrayList();
        int paramMode = 1; // parameter plus
        // Read at the moment each datasource is created, so -sq affects only the -sql/-xml options
        // that come after it.
        boolean smartQuote = true;
        // Stays -1 when no -v option is given; the version branch below shows how several -v
        // options are combined.
        int version = -1;
        boolean fixExpressions = false;
        // Stops two short of the end because the last two arguments are the template specification
        // and the output directory, never options; an unrecognised option aborts with
        // IllegalArgumentException.
        for (int ind = 0; ind < args.length - 2; ind++) {
            if (args[ind].equals("-ps")) {
                Diagnostics.check();
                paramMode = 0; // substitution
            } else if (args[ind].equals("-pp")) {
                Diagnostics.check();
                paramMode = 1; // parameter plus
            } else if (args[ind].equals("-po")) {
                Diagnostics.check();
                paramMode = 2; // parameter only
            } else if (args[ind].equals("-sq"))
                smartQuote = false;
            else if (args[ind].equals("-ru")) {
                Diagnostics.check();
                removeUnused = false;
            } else if (args[ind].equals("-tt"))
                tagStyle = 0; // text tags
            else if (args[ind].equals("-tf"))
                tagStyle = 1; // field tags
            else if (args[ind].equals("-tp")) {
                Diagnostics.check();
                tagStyle = 2; // field plus tags
            } else if (args[ind].equals("-tc"))
                tagStyle = 3; // content control tags
            else if (args[ind].equals("-sql"))
                datasources.add(new ProcessReport.CleanDatasource(1, "", smartQuote));
            else if (args[ind].equals("-xml"))
                datasources.add(new ProcessReport.CleanDatasource(2, "", smartQuote));
            else if (args[ind].startsWith("-sql:"))
                datasources.add(new ProcessReport.CleanDatasource(1, args[ind].substring(5), smartQuote));
            else if (args[ind].startsWith("-xml:")) {
                Diagnostics.check();
                // The bare -sql and -xml forms pass an empty name; in the colon forms substring(5)
                // drops the five-character prefix, so -xml:orders yields the name orders. Code 1
                // marks the SQL form and 2 the XML form.
                datasources.add(new ProcessReport.CleanDatasource(2, args[ind].substring(5), smartQuote));
            } else if (args[ind].equals("-fe"))
                fixExpressions = true;
            else {
                boolean isVersion = false;
                if (args[ind].startsWith("-v")) {
                    try {
                        int num = Integer.parseInt(args[ind].substring(2));
                        // The first positive number replaces the initial -1, and later ones keep
                        // the minimum: -v14 then -v9 gives 14, then min(14, 9) = 9.
                        if ((version <= 0) && (num > 0))
                            version = num;
                        else
                            version = Math.min(version, num);
                        isVersion = true;
                    } catch (NumberFormatException ex) { ;
                    }
                }
                // A -v prefix with a non-integer tail, such as -vx, lands here because the
                // swallowed NumberFormatException leaves isVersion false.
                if (!isVersion)
                    throw new IllegalArgumentException("unknown option " + args[ind]);
            }
        }

        // get the template file(s)
        String[] templateFiles = UpdatePods.getAllFiles(args[args.length - 2]);
        String outDirectory = args[args.length - 1];
        File outFile = new File(outDirectory);
        if (!outFile.exists() || !outFile.isDirectory()) {
            System.err.println("The directory " + outFile.getAbsolutePath() + " does not exist");
            return;
        }
        if (templateFiles.length == 0) {
            System.out.println("no files match the specification " + args[args.length - 2]);
            return;
        }

        System.out.println("Cleaning templates:");
        for (int ind = 0; ind < templateFiles.length; ind++) {
            String fileOn = templateFiles[ind];
            // Takes the text after the last dot, lower-cased and trimmed; a name with no dot
            // yields the whole name, because lastIndexOf returns -1 and the substring starts at 0.
            String ext = fileOn.substring(fileOn.lastIndexOf('.') + 1).toLowerCase().trim();
            int cleanedType;
            if (ext.equals("docx") || ext.equals("dotx") || ext.equals("rtf") || ext.equals("xml")) {
                cleanedType = 8; // document
                // RTF and XML input is cleaned as a document and written with a .docx extension,
                // so Report.rtf becomes Report.docx in the output directory.
                if (ext.equals("rtf") || ext.equals("xml"))
                    ext = "docx";
            } else if (ext.equals("docm")) {
                Diagnostics.check();
                cleanedType = 12; // document with macros
            } else if (ext.equals("xlsx")) {
                Diagnostics.check();
                cleanedType = 9; // spreadsheet
            } else if (ext.equals("xlsm")) {
                Diagnostics.check();
                cleanedType = 11; // spreadsheet with macros
            } else if (ext.equals("pptx")) {
                Diagnostics.check();
                cleanedType = 10; // presentation
            } else {
                Diagnostics.check();
                System.out.println("Unknown file extension: " + ext);
                // An unknown extension ends the whole run, so later templates are not processed,
                // while files already cleaned stay written.
                return;
            }

            // determine names of files on disk
            File templateFile = new File(fileOn);
            System.out.println("  original: " + templateFile.getAbsolutePath());
            FileInputStream template = new FileInputStream(templateFile);
            String cleanedFile = new File(outDirectory, templateFile.getName()).getAbsolutePath();
            // Replaces the input's extension with ext; for example out/Budget.XLSX becomes
            // out/Budget.xlsx because ext was lower-cased.
            int pos = cleanedFile.lastIndexOf('.');
            if (pos != -1)
                cleanedFile = cleanedFile.substring(0, pos);
            cleanedFile += '.' + ext;
            cleanedFile = new File(cleanedFile).getAbsolutePath();
            System.out.println("  cleaned: " + cleanedFile);
            // Compared case-insensitively, so cleaning a template into its own directory is
            // refused and the run ends. The check happens before the output stream is created, so
            // the original is not truncated.
            if (cleanedFile.toLowerCase().equals(templateFile.getAbsolutePath().toLowerCase())) {
                System.err.println("You may not overwrite the original template with the cleaned template.");
                return;
            }
            FileOutputStream cleanedStream = new FileOutputStream(cleanedFile);

            // clean it
            ProcessReport.clean(template, cleanedStream, cleanedType, removeUnused, tagStyle,
                    (ProcessReport.CleanDatasource[]) datasources.toArray(new ProcessReport.CleanDatasource[datasources.size()]),
                    paramMode, version, fixExpressions);

            template.close();
            cleanedStream.close();
        }
        System.out.println("cleaning complete!");
    }
}
