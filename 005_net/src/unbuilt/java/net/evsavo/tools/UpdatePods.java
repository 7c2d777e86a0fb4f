package net.evsavo.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.evsavo.env.Checks;
import net.evsavo.xmlreport.ProcessDocx;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.ProcessXlsx;
import net.evsavo.xmlreport.UdtUpdate;

/**
 * Reads pods from one or more pod files and writes them into each template, overwriting the
 * template file in place.
 */
public class UpdatePods {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("usage: rdlx_file template_file [guid]");
            System.out.println("The file specs can have wildcards. You can have 0 - N guids. If 0, then all pods will be updated.");
            return;
        }

        // Called once, before any pod file or template is read.
        ProcessReport.init();

        // Get the rdlx list. We allow for simple wildcards (* and ?).
        String[] podFiles = getAllFiles(args[0]);
        String[] templateFiles = getAllFiles(args[1]);

        System.out.println("reading pod files:");

        // Holds the UdtUpdate objects from every pod file, in file order.
        List list = new ArrayList(); // List<UdtUpdate>
        for (int i = 0; i < podFiles.length; i++) {
            String podFile = podFiles[i];
            System.out.println("  " + (new File(podFile)).getAbsolutePath());
            FileInputStream instream = new FileInputStream(podFile);
            // One pod file can yield several pods. All of them go into the same list.
            list.addAll(Arrays.asList(UdtUpdate.factory(instream)));
            instream.close();
        }

        // if we have guids, then remove the pods not in the list.
        if (args.length > 2) {
            // Every argument after the template spec is a guid. A pod is kept only if its
            // getGuid() equals one of them exactly.
            List guids = new ArrayList(); // List<string>
            guids.addAll(Arrays.asList(args).subList(2, args.length));
            if (guids.size() > 0) {
                // Removes through the iterator so the list can shrink during the walk without a
                // ConcurrentModificationException.
                for (Iterator it = list.iterator(); it.hasNext();)
                    if (!guids.contains(((UdtUpdate)it.next()).getGuid()))
                        it.remove();
            }
        }

        // If no pods are left after filtering, no template is opened or written.
        if (list.size() == 0) {
            System.out.println("no Pods specified");
            return;
        }

        System.out.println("Updating templates:");
        // Built once and passed unchanged to every template.
        UdtUpdate[] upds = (UdtUpdate[])list.toArray(new UdtUpdate[list.size()]);
        //Update the pods in each document/report.
        for (int i = 0; i < templateFiles.length; i++) {
            // set the specifics for this report.
            String fileName = templateFiles[i];

            // y'know. This eventually should be smarter...
            int type; // 1 = docx, 2 = xlsx
            // The suffix is the text after the last dot, lowercased and trimmed. For example,
            // "Report.DOCX" gives "docx". A name with no dot gives the whole name.
            String suffix = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase().trim();
            if (suffix.equals("docx") || suffix.equals("dotx") || suffix.equals("docm") || suffix.equals("dotm"))
                type = 1;
            else if (suffix.equals("xlsx") || suffix.equals("xlsm")) {
                Checks.trap();      // until Excel is complete we do not support this.
                type = 2;
            } else {
                Checks.trap();
                System.out.println("Unknown file extension: " + suffix);
                // Ends the whole run. Templates before this one have already been rewritten, and
                // the ones after it are not touched.
                return;
            }
            System.out.println("  " + (new File(fileName)).getAbsolutePath());
            // create our report object.
            FileInputStream instream = new FileInputStream(fileName);
            // type 2 is the only other value that reaches this point, so it selects ProcessXlsx.
            ProcessReport report = type == 1 ? new ProcessDocx(instream) : new ProcessXlsx(instream);
            // Keep the pod framing in the output.
            report.setPreservePodFraming(true);
            // Setup and then add the pods (so we have the field names).
            report.processSetup();
            // update the pods.
            report.updatePods(upds);
            // and do a final save for the report.
            report.processComplete();
            // Closed before the output stream below opens the same file name for writing.
            instream.close();

            // Truncates and replaces the template. The result exists only in memory until this
            // write.
            FileOutputStream outstream = new FileOutputStream(fileName);
            // The cast requires getReport() to return a ByteArrayOutputStream. Any other stream
            // type throws ClassCastException here.
            ByteArrayOutputStream b = (ByteArrayOutputStream)report.getReport();
            b.writeTo(outstream);
            outstream.flush();
            outstream.close();
            report.close();
        }

        System.out.println("Updating complete!");
    }


    /**
     * Return all the file names matching a possible wildcard expression. Note Java does not do wildcards. The spec
     * can be a filename, a partial wildcard filename, a filename prefixed by a path, or a program pathname.
     * @param spec The filename with a possible wildcard.
     * @return All matching filenames.
     */
    public static String[] getAllFiles(String spec) {
        // A spec that names an existing file is returned as given, even if it contains * or ?.
        if (new File(spec).exists()) {   // it is a file or directory
            if (new File(spec).isFile())       // it is a file
                return new String[] {spec};
            else if (new File(spec).isDirectory()) { // it is a directory
                Checks.trap(); // if the spec is a directory, what do you want here?
                // Returns the entries' paths, joined with spec.
                String[] names = new File(spec).list();
                for (int i = 0; i < names.length; i++)
                    names[i] = new File(spec, names[i]).getPath();
                return names;
            }
        }

        // see if a wildcard filename and maybe a path
        int slash = spec.lastIndexOf('/');
        int bslash = spec.lastIndexOf('\\');
        // Uses whichever separator comes last. For example, "a/b\\c*.docx" splits at the
        // backslash, which is at index 3.
        int sep = slash == -1 ? bslash : (bslash == -1 ? slash : Math.max(slash, bslash));
        if (sep == -1)
            return new File(".").list(new DosFilenameFilter(spec));   // no path
        else {
            Checks.trap(); // need to know what to do
            String[] names = new File(spec.substring(0, sep)).list(new DosFilenameFilter(spec.substring(sep + 1)));
            if (names == null)
                return new String[0];
            for (int i = 0; i < names.length; i++)
                names[i] = spec.substring(0, sep + 1) + names[i];
            return names;
        }

    }




    /**
     * Filter out filenames based on the specified filter.
     */
    private static class DosFilenameFilter implements FilenameFilter {
        /**
         * Regex built from the DOS wildcard pattern
         */
        private String pattern;

        /**
         * Constructs the new filter
         *
         * @param pattern The file name pattern, using simply DOS wildcards
         */
        public DosFilenameFilter(String pattern) {

            // Turns the DOS pattern into a regex. For example, "rep?.do*" becomes "rep.\.do.*".
            StringBuffer newPattern = new StringBuffer();
            char[] items = pattern.toCharArray();
            for(int i = 0 ; i < items.length ; i++) {
                if(items[i] == '*')            newPattern.append(".*");      // '*' in DOS means many any char
                else if(items[i] == '?')       newPattern.append(".");       // '?' in DOS means any char
                else if("+()^$.{}[]|\\".indexOf(items[i]) != -1)    // If special character, escape it
                    newPattern.append('\\').append(items[i]);
                else                                                // Else, just add it
                    newPattern.append(items[i]);
            }
            this.pattern = newPattern.toString();
        }

        @Override
        public boolean accept(File file, String s) {
            // String.matches needs the entire name to match, so "*.docx" does not accept
            // "a.docx.bak".
            return s.matches(pattern);
        }
    }

}
