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

import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.Diagnostics;
import net.evsavo.xmlreport.ProcessDocx;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.ProcessXlsx;
import net.evsavo.xmlreport.UdtUpdate;

/**
 * Utility to update the pods in template files.
 */
public class UpdatePods {

    /**
     * Main routine to run this.
     *
     * @param args command line.
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        // Initialization runs before the property check, so the property lookup below happens
        // after it.
        ProcessReport.init();

        // The tool runs only when "update-pods" is exactly "on". A missing value or any other
        // value, including "ON", prints the notice and exits.
        String pods = EvsavoWrapper.getProperty("update-pods");
        if (! "on".equals(pods)) {
            System.err.println("UpdatePods is deprecated. Please contact Acme support if you need it turned on.");
            return;
        }

        // Two file specs are required. Every argument after them is a GUID filter.
        if (args.length < 2) {
            System.out.println("usage: rdlx_file template_file [guid]");
            System.out.println("The file specs can have wildcards. You can have 0 - N guids. If 0, then all pods will be updated.");
            return;
        }

        // Each spec can be one existing file, a directory (its entries) or a wildcard pattern.
        // See getAllFiles.
        String[] podFiles = getAllFiles(args[0]);
        String[] files = getAllFiles(args[1]);

        System.out.println("reading pod files:");
        List<UdtUpdate> lstPods = new ArrayList<UdtUpdate>();
        // Pods from every matching file are joined in file order. Duplicates are kept.
        for (int ind = 0; ind < podFiles.length; ind++) {
            String fileOn = podFiles[ind];
            System.out.println("  " + new File(fileOn).getAbsolutePath());
            FileInputStream file = new FileInputStream(fileOn);
            UdtUpdate[] rtn = UdtUpdate.factory(file);
            lstPods.addAll(Arrays.asList(rtn));
            file.close();
        }

        // if guid specified, they only want those.
        if (args.length > 2) {
            // GUIDs are every argument from the third one onward.
            List<String> lstGuids = new ArrayList<String>();
            lstGuids.addAll(Arrays.asList(args).subList(2, args.length));
            if (lstGuids.size() > 0) {
                Iterator<UdtUpdate> it = lstPods.iterator();
                while (it.hasNext()) {
                    UdtUpdate podOn = it.next();
                    // The match is exact, case-sensitive equality with getGuid(). Any pod whose
                    // GUID is not listed is dropped.
                    if (! lstGuids.contains(podOn.getGuid()))
                        it.remove();
                }
            }
        }
        // If no pods were read or no GUID matched, the run ends before any template is opened, so
        // no template is rewritten.
        if (lstPods.size() == 0) {
            System.out.println("no Pods specified");
            return;
        }

        System.out.println("Updating templates:");
        UdtUpdate[] arrPods = lstPods.toArray(new UdtUpdate[lstPods.size()]);
        for (int ind = 0; ind < files.length; ind++) {
            String fileOn = files[ind];
            // The extension is the text after the last '.', lowercased. For example, "Report.DOCX"
            // gives "docx". A name with no '.' gives the whole name.
            String ext = fileOn.substring(fileOn.lastIndexOf('.') + 1).toLowerCase().trim();
            // 1 = Word, 2 = Excel
            int type;
            if (ext.equals("docx") || ext.equals("dotx") || ext.equals("docm") || ext.equals("dotm")) {
                type = 1;
            } else if (ext.equals("xlsx") || ext.equals("xlsm")) {
                Diagnostics.trace();
                type = 2;
            } else {
                // An unknown extension ends the whole run, not just this file. Earlier templates
                // are already rewritten and later ones are left untouched.
                Diagnostics.trace();
                System.out.println("Unknown file extension: " + ext);
                return;
            }

            System.out.println("  " + new File(fileOn).getAbsolutePath());
            FileInputStream file = new FileInputStream(fileOn);
            ProcessReport report;
            if (type == 1)
                report = new ProcessDocx(file);
            else
                report = new ProcessXlsx(file);
            // This is set before processSetup so that it applies while the pods are updated.
            report.setPreservePodFraming(true);

            // The order is fixed: setup, update the pods, then complete. Only after that is the
            // output ready.
            report.processSetup();
            report.updatePods(arrPods);
            report.processComplete();
            // The input is fully read and closed before the same path is reopened for writing.
            // FileOutputStream truncates the file when it opens.
            file.close();

            // The template is overwritten in place, with no backup. The cast below requires
            // getReport() to return a ByteArrayOutputStream; anything else throws
            // ClassCastException.
            FileOutputStream updatedFile = new FileOutputStream(fileOn);
            ((ByteArrayOutputStream) report.getReport()).writeTo(updatedFile);
            updatedFile.flush();
            updatedFile.close();

            report.close();
        }

        System.out.println("Updating complete!");
    }


    /**
     * Get all of the file(s) matching the file spec.
     *
     * @param fileSpec a file spec - may contain wildcards. Note wildcards are always *?. The directory is the part
     *                 before the last '/' or '\'. Example: foo.dll, c:\temp\*.dll
     * @return Array of the names of the files matching fileSpec.
     */
    public static String[] getAllFiles(String fileSpec) {
        // An existing path is taken literally before any wildcard handling.
        if (new File(fileSpec).exists()) {
            if (new File(fileSpec).isFile()) {
                return new String[]{fileSpec};
            } else if (new File(fileSpec).isDirectory()) {
                Diagnostics.trace();
                // For a directory, the entry names are joined with fileSpec, and subdirectories
                // are included.
                return joinDir(new File(fileSpec), new File(fileSpec).list());
            }
        }

        // The directory ends at whichever separator comes last. For example, "c:\temp\*.dll"
        // splits into "c:\temp" and "*.dll".
        int pos1 = fileSpec.lastIndexOf('/');
        int pos2 = fileSpec.lastIndexOf('\\');
        int pos;
        if (pos1 == -1)
            pos = pos2;
        else if (pos2 == -1)
            pos = pos1;
        else
            pos = Math.max(pos1, pos2);

        // With no separator, the pattern is matched in the working directory.
        if (pos == -1)
            return new File(".").list(new WildcardFilter(fileSpec));

        Diagnostics.trace();
        // The returned names are joined with the directory part.
        File dir = new File(fileSpec.substring(0, pos));
        return joinDir(dir, dir.list(new WildcardFilter(fileSpec.substring(pos + 1))));
    }

    /**
     * Join each entry name with its directory.
     *
     * @param dir   the directory the names are in.
     * @param names the entry names, may be null.
     * @return the joined paths, or none if names is null.
     */
    private static String[] joinDir(File dir, String[] names) {
        if (names == null)
            return new String[0];
        String[] rtn = new String[names.length];
        for (int i = 0; i < names.length; i++)
            rtn[i] = new File(dir, names[i]).getPath();
        return rtn;
    }

    /**
     * This is used to implement a wildcard search of files in a directory. It converts it to a regex.
     */
    private static class WildcardFilter implements FilenameFilter {
        /**
         * Must match the full file name to match.
         */
        private String regex;

        /**
         * Constructor - save the string match information.
         *
         * @param fileSpec file search string, using wildcards ("*" all chars, "?" one char,
         *                 no brackets).
         */
        public WildcardFilter(String fileSpec) {
            // '*' becomes ".*", '?' becomes "." and regex metacharacters are escaped. For example,
            // "a?.d*" becomes "a.\.d.*".
            StringBuffer result = new StringBuffer();
            char[] chars = fileSpec.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] == '*')
                    result.append(".*");
                else if (chars[i] == '?')
                    result.append(".");
                else if ("+()^$.{}[]|\\".indexOf(chars[i]) != -1)
                    result.append('\\').append(chars[i]); // escape it
                else
                    result.append(chars[i]);
            }
            // String.matches must match the whole name, case-sensitively, so "x.DLL" does not
            // match "*.dll".
            regex = result.toString();
        }

        /**
         * Tests the specified string to see if it matches the file spec.
         *
         * @param dir  the directory of the file, ignored.
         * @param name the simple name of the file to test.
         * @return true if the string matches, and false if not.
         */
        public boolean accept(File dir, String name) {
            //noinspection RedundantIfStatement
            if (name.matches(regex))
                return true;
            else
                return false;
        }
    } // end WildcardFilter


}
