/*
 * Command-line tool that reads option flags, then runs ProcessReport.clean on each template
 * matched by the second-to-last argument. Each result is written into the directory named by the
 * last argument. The flags are turned into a tag mode, a parameter mode, a version limit, a
 * fix-expressions switch and a list of data sources, which are passed unchanged to every clean
 * call. Each file's extension picks a numeric template type and the extension of its output file.
 * The run stops at the first file with an unknown extension, or whose output path would equal its
 * input path, and files already processed stay written.
 */
package net.evsavo.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.evsavo.env.Diagnostics;
import net.evsavo.xmlreport.ProcessReport;

/**
 * Cleans templates, removing unused styles, etc. to speed processing.
 */
public class CleanTemplates {
	/**
	 * Cleans templates, removing unused styles, etc. to speed processing.
	 * @param args  command line arguments.
	 */
	public static void main(String [] args) throws Exception {
		// Needs at least the template specification and the output directory; any options come
		// before them.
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

		// Initialises ProcessReport before any of the clean calls below.
		ProcessReport.init();

		boolean removeUnused = true;
		int tagMode = 2;

        List<ProcessReport.CleanDatasource> datasources = new ArrayList<ProcessReport.CleanDatasource>();
        int parameterMode = 1;
        boolean smartQuote = true;
        int version = -1;
        boolean fixExpressions = false;

        // process the options
		for (int i = 0; i < args.length - 2; i++) {
			// The last two arguments are never read as options, so a flag placed after the
			// template or directory is taken as a path instead.
			if (args[i].equals("-ps")) {
				Diagnostics.note();
				parameterMode = 0;
			} else if (args[i].equals("-pp")) {
				Diagnostics.note();
				parameterMode = 1;
			} else if (args[i].equals("-po")) {
				Diagnostics.note();
				parameterMode = 2;
            } else if (args[i].equals("-sq")) {
                smartQuote = false;
            } else if (args[i].equals("-ru")) {
                Diagnostics.note();
                removeUnused = false;
            } else if (args[i].equals("-tt")) {
			    tagMode = 0;
			} else if (args[i].equals("-tf")) {
				tagMode = 1;
			} else if (args[i].equals("-ll")) {
				tagMode = 4;
			} else if (args[i].equals("-tp")) {
				Diagnostics.note();
				tagMode = 2;
			} else if (args[i].equals("-tc")) {
				tagMode = 3;
            } else if (args[i].equals("-sql")) {
                // smartQuote is captured when each data source is created, which is why -sq
                // affects only the -sql and -xml entries that come after it.
                datasources.add(new ProcessReport.CleanDatasource(1, "", smartQuote));
            } else if (args[i].equals("-xml")) {
                datasources.add(new ProcessReport.CleanDatasource(2, "", smartQuote));
            } else if (args[i].startsWith("-sql:")) {
                // substring(5) drops the five-character prefix, so "-sql:Orders" names the source
                // "Orders". A bare "-sql" or "-xml" gives an empty name.
                datasources.add(new ProcessReport.CleanDatasource(1, args[i].substring(5), smartQuote));
            } else if (args[i].startsWith("-xml:")) {
				Diagnostics.note();
                datasources.add(new ProcessReport.CleanDatasource(2, args[i].substring(5), smartQuote));
            } else if (args[i].equals("-fe")) {
                fixExpressions = true;
            } else {
                boolean found = false;
                if (args[i].startsWith("-v")) {
                    try {
                        int version2 = Integer.parseInt(args[i].substring(2));
                        // Keeps the lowest positive version seen. Starting from -1, "-v14" sets 14
                        // and a later "-v9" gives min(14, 9) = 9. A non-numeric suffix such as
                        // "-vx" leaves found false, so it is rejected as an unknown option.
                        if (version <= 0 && version2 > 0)
                            version = version2;
                        else
                            version = Math.min(version, version2);
                        found = true;
                    } catch (NumberFormatException e) {
                    }
                }
                if (!found)
				    throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}

		// get the list of templates that match our search criteria
		String[] inputs = UpdatePods.getAllFiles(args[args.length - 2]);
		String outPath = args[args.length - 1];

        File outputDir = new File(outPath);
        // The output directory must already exist; this tool does not create it.
        if (!outputDir.exists() || !outputDir.isDirectory()) {
            System.err.println("The directory " + outputDir.getAbsolutePath() + " does not exist");
            return;
        }

        if (inputs.length == 0) {
			System.out.println("no files match the specification " + args[args.length - 2]);
			return;
		}

		System.out.println("Cleaning templates:");

		// go through looking for templates to cleanup.
		for (int i = 0; i < inputs.length; i++) {
			String name = inputs[i];
			String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase().trim();
			int templateType;
			// rtf and xml inputs are written with a docx extension, while docx and dotx keep their
			// own; all four use template type 8.
			if (ext.equals("docx") || ext.equals("dotx") || ext.equals("rtf") || ext.equals("xml")) {
				if (ext.equals("rtf") || ext.equals("xml"))
                    ext = "docx";
				templateType = 8;
			} else if (ext.equals("docm")) {
				Diagnostics.note();
				templateType = 12;
			} else if (ext.equals("xlsx")) {
				Diagnostics.note();
				templateType = 9;
			} else if (ext.equals("xlsm")) {
				Diagnostics.note();
				templateType = 11;
			} else if (ext.equals("pptx")) {
				Diagnostics.note();
				templateType = 10;
			} else {
                Diagnostics.note();
				System.out.println("Unknown file extension: " + ext);
				// Returns from main, so files after an unknown extension are not cleaned, while
				// earlier ones have already been written.
				return;
			}

			File inf = new File(name);
			System.out.println("  original: " + inf.getAbsolutePath());

			FileInputStream input = new FileInputStream(inf);

			// The output path is the input's file name inside the output directory with its
			// extension replaced; for example, "in/report.rtf" becomes "report.docx" in the output
			// directory.
			String outputFile = new File(outPath, inf.getName()).getAbsolutePath();
			// strip the ext, and replace with the one we should have
			int x = outputFile.lastIndexOf('.');
			if (x != -1)
				outputFile = outputFile.substring(0, x);
			outputFile += '.' + ext;
			outputFile = new File(outputFile).getAbsolutePath();

			System.out.println("  cleaned: " + outputFile);
			// Compared case-insensitively, so "A.DOCX" and "a.docx" in the same directory count as
			// the same file.
			if (outputFile.toLowerCase().equals(inf.getAbsolutePath().toLowerCase())) {
				System.err.println("You may not overwrite the original template with the cleaned template.");
				return;
			}
			
			FileOutputStream output = new FileOutputStream(outputFile);

			// clean the file.
			ProcessReport.clean(input, output, templateType, removeUnused, tagMode, datasources.toArray(new ProcessReport.CleanDatasource[datasources.size()]),
                    parameterMode, version, fixExpressions);

			// Both streams are closed here, after clean has finished with them.
			input.close();
			output.close();
		}

		System.out.println("cleaning complete!");
		return;
	}

}
