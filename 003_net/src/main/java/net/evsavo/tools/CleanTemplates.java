/*
 * Cleans every template file named by the input argument and writes each result into an existing
 * output directory, keeping the input's base name. main reads the leading options into a tag mode,
 * a parameter mode, a remove-unused flag, a version and a list of CleanDatasource entries. The
 * last two arguments are always taken as the input specification and the output directory. For
 * each input file, the extension picks a file type code, an output name is built, and
 * ProcessReport.clean copies the input stream to the output stream with the chosen settings.
 */
package net.evsavo.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import net.evsavo.env.DebugTrace;
import net.evsavo.xmlreport.ProcessReport;

/**
 * Cleans templates, writing each cleaned template to an output directory.
 */
public class CleanTemplates {

	/**
	 * Driver
	 */
	public static void main(String[] args) throws Exception {
        // At least the input and the output directory are needed; with fewer arguments only the
        // usage text is printed.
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
            System.out.println("  -v9 Template was created in version 9 or earlier. Setting this wrong will change select types incorrectly.");
            System.out.println("Datasources are:");
            System.out.println("  -sql:name");
            System.out.println("  -xml:name");
            return;
        }

        ProcessReport.init();
        String output;
        String input;
        boolean remove = true;
        int mode = 2; // field plus tags
        ArrayList ds = new ArrayList();
        int lmode = 1; // parameter plus mode
        boolean bSmartQuotes = true;
        // Stays -1 unless -v9 is given, and is passed to ProcessReport.clean unchanged.
        int version = -1;

        // The bound stops two short of the end, so the input and output arguments are never parsed
        // as options; an option placed last would be taken as the input or output instead.
        for (int i = 0; i < args.length - 2; i++) {
            if (args[i].equals("-ps")) {
                DebugTrace.trace();
                lmode = 0;
            } else if (args[i].equals("-pp")) {
                DebugTrace.trace();
                lmode = 1;
            } else if (args[i].equals("-po")) {
                DebugTrace.trace();
                lmode = 2;
            } else if (args[i].equals("-sq")) {
                // Only datasources added after this option are affected, because bSmartQuotes is
                // read when each CleanDatasource is built; with "-sql:a -sq", datasource a keeps
                // smart quotes on.
                bSmartQuotes = false;
            } else if (args[i].equals("-ru")) {
                DebugTrace.trace();
                remove = false;
            } else if (args[i].equals("-tt"))
                mode = 0;
            else if (args[i].equals("-tf"))
                mode = 1;
            else if (args[i].equals("-ll"))
                mode = 4;
            else if (args[i].equals("-tp")) {
                DebugTrace.trace();
                mode = 2;
            }
            else if (args[i].equals("-tc"))
                mode = 3;
            else if (args[i].equals("-v9"))
                version = 9;
            else if (args[i].equals("-sql"))
                ds.add(new ProcessReport.CleanDatasource(1, "", bSmartQuotes));
            else if (args[i].equals("-xml")) {
                DebugTrace.trace();
                ds.add(new ProcessReport.CleanDatasource(2, "", bSmartQuotes));
            }
            else if (args[i].startsWith("-sql:")) {
                DebugTrace.trace();
                // substring(5) drops the five-character prefix, so "-sql:orders" gives the name
                // "orders"; the bare -sql and -xml forms above use an empty name.
                ds.add(new ProcessReport.CleanDatasource(1, args[i].substring(5), bSmartQuotes));
            }
            else if (args[i].startsWith("-xml:")) {
                DebugTrace.trace();
                ds.add(new ProcessReport.CleanDatasource(2, args[i].substring(5), bSmartQuotes));
            } else {
                DebugTrace.trace();
                // Any unrecognized option aborts the run before a single file is read.
                throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }

        input = args[args.length - 2];
        String[] sinput = UpdatePods.getAllFiles(input);
        output = args[args.length - 1];
        File foutput = new File(output);
        // The output must already exist as a directory; this is checked before the empty-input
        // check.
        if (!foutput.exists() || !foutput.isDirectory()) {
            DebugTrace.trace();
            System.err.println("The directory " + foutput.getAbsolutePath() + " does not exist");
            return;
        }
        if (sinput.length == 0) {
            System.out.println("no files match the specification " + input);
            return;
        }

        ProcessReport.CleanDatasource[] dsa = new ProcessReport.CleanDatasource[ds.size()];
        dsa = (ProcessReport.CleanDatasource[])ds.toArray(dsa);

        System.out.println("Cleaning templates:");
        for (int i = 0; i < sinput.length; i++) {
            // The extension is the text after the last dot, lowercased; a name with no dot gives
            // lastIndexOf of -1, so the whole name becomes the extension.
            String extension = sinput[i].substring(sinput[i].lastIndexOf('.') + 1).toLowerCase().trim();
            int fileType;
            if (extension.equals("docx") || extension.equals("dotx") || extension.equals("rtf") || extension.equals("xml")) {
                // rtf and xml inputs share the docx type code and are written with a .docx
                // extension; dotx keeps its own extension.
                if (extension.equals("rtf") || extension.equals("xml"))
                    extension = "docx";
                fileType = 8;
            } else if (extension.equals("docm")) {
                DebugTrace.trace();
                fileType = 12;
            } else if (extension.equals("xlsx")) {
                DebugTrace.trace();
                fileType = 9;
            } else if (extension.equals("xlsm")) {
                DebugTrace.trace();
                fileType = 11;
            } else if (extension.equals("pptx")) {
                DebugTrace.trace();
                fileType = 10;
            } else {
                DebugTrace.trace();
                System.out.println("Unknown file extension: " + extension);
                // Returning here ends the whole run: files already cleaned stay written and the
                // remaining files are skipped.
                return;
            }

            File inFile = new File(sinput[i]);
            System.out.println("  original: " + inFile.getAbsolutePath());
            FileInputStream fdatstream = new FileInputStream(inFile);

            // The output name swaps the input's extension for the chosen one, so "in/Report.RTF"
            // becomes "<output>/Report.docx".
            String ofname = new File(output, inFile.getName()).getAbsolutePath();
            int pos = ofname.lastIndexOf('.');
            if (pos != -1)
                ofname = ofname.substring(0, pos);
            ofname += '.' + extension;
            ofname = new File(ofname).getAbsolutePath();
            System.out.println("  cleaned: " + ofname);
            // The comparison ignores case, so writing into the input's own directory with an
            // unchanged extension is refused even if only the letter case differs.
            if (ofname.toLowerCase().equals(inFile.getAbsolutePath().toLowerCase())) {
                System.err.println("You may not overwrite the original template with the cleaned template.");
                return;
            }

            FileOutputStream ofdatstream = new FileOutputStream(ofname);

            ProcessReport.clean(fdatstream, ofdatstream, fileType, remove, mode, dsa, lmode, version);

            // Both streams are opened by this loop and closed only after clean returns.
            fdatstream.close();
            ofdatstream.close();
        }

        System.out.println("cleaning complete!");
    }

}
