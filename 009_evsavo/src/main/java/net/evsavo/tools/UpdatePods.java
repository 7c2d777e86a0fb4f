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

import net.evsavo.env.Diagnostics;
import net.evsavo.xmlreport.ProcessDocx;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.ProcessXlsx;
import net.evsavo.xmlreport.UdtUpdate;

/**
 * UpdatePods is a program that takes as an argument an rdlx file and a docx (or xlsx template) and updates the Pods
 * within the template.
 *
 */
public class UpdatePods
{
    /**
     * rdlx_file = path to Visual Studio .rdlx file
     * template_file = path to Word template or Excel file
     * guid = list of Pods to update. If missing, all Pods in template are updated.
     * <p/>
     * The file specs can have wildcards.
     */
    public static void main(String args[]) throws Exception
    {
        // With fewer than the two file specs, only the usage text is printed and no file is opened
        // or written.
        if (args.length < 2)
        {
            System.out.println("usage: rdlx_file template_file [guid]");
            System.out.println("The file specs can have wildcards. You can have 0 - N guids. If 0, then all pods " +
                    "will be updated.");
            return;
        }

        ProcessReport.init();

        // Each spec may name a file, a directory or a wildcard mask; see getAllFiles for what each
        // returns.
        String[] rdlFileNames = getAllFiles(args[0]);
        String[] reportFiles = getAllFiles(args[1]);
        System.out.println("reading pod files:");
        List<UdtUpdate> allUpdates = new ArrayList<UdtUpdate>();
        for (String fileName : rdlFileNames)
        {
            System.out.println("  " +  new File(fileName).getAbsolutePath());
            FileInputStream istr = new FileInputStream(fileName);
            UdtUpdate[] updates = UdtUpdate.factory(istr);
            allUpdates.addAll(Arrays.asList(updates));
            istr.close();
        }

        if (args.length > 2)
        {
            List<String> specGuids = new ArrayList<String>();
            // Arguments from index 2 on are guids; with none given, every pod read from the rdlx
            // files is kept.
            specGuids.addAll(Arrays.asList(args).subList(2, args.length));
            if (specGuids.size() > 0)
            {
                // keep only the Pods whose guid was specified
                for (Iterator<UdtUpdate> iterator = allUpdates.iterator(); iterator.hasNext(); )
                    if (!specGuids.contains(iterator.next().getGuid()))
                        iterator.remove();

            }
        }

        // Reached when no pod file yielded pods or none of the given guids matched a pod; no
        // template is opened or rewritten.
        if (allUpdates.size() == 0)
        {
            System.out.println("no Pods specified");
            return;
        }

        System.out.println("Updating templates:");
        // One array holds the pods from every rdlx file, and the same set is applied to each
        // template.
        UdtUpdate[] fullUpdate = allUpdates.toArray(new UdtUpdate[allUpdates.size()]);
        for (String reportFileName : reportFiles)
        {
            // 1 = docx, 2 = xlsx
            int reportType;
            // The extension is the text after the last '.', lower-cased, so "Report.DOCX" gives
            // "docx"; a name with no dot yields the whole name.
            String fileExt = reportFileName.substring(reportFileName.lastIndexOf('.') + 1).toLowerCase().trim();
            if (fileExt.equals("docx") || fileExt.equals("dotx") || fileExt.equals("docm") ||
                    fileExt.equals("dotm"))
                reportType = 1;
            else if (fileExt.equals("xlsx") || fileExt.equals("xlsm"))
            {
                Diagnostics.throwIfDebug();
                reportType = 2;
            }
            else
            {
                Diagnostics.throwIfDebug();
                System.out.println("Unknown file extension: " + fileExt);
                // An unknown extension ends the whole run; templates already processed stay
                // written, later ones are not touched.
                return;
            }

            System.out.println("  " +  new File(reportFileName).getAbsolutePath());
            FileInputStream istr = new FileInputStream(reportFileName);
            ProcessReport setup = reportType == 1 ? new ProcessDocx(istr) : new ProcessXlsx(istr);
            setup.setPreservePodFraming(true);
            setup.processSetup();
            setup.updatePods(fullUpdate);
            setup.processComplete();
            // The input is closed before the same path is opened for output, since
            // FileOutputStream truncates the file it opens.
            istr.close();

            FileOutputStream ostr = new FileOutputStream(reportFileName);
            // The cast requires getReport to return a ByteArrayOutputStream; any other stream type
            // throws ClassCastException.
            ByteArrayOutputStream byteArrayOutputStream = (ByteArrayOutputStream) setup.getReport();
            byteArrayOutputStream.writeTo(ostr);
            ostr.flush();
            ostr.close();
            setup.close();
        }

        System.out.println("Updating complete!");
    }

    /**
     * Convert a wildcard filemask to one or more actual filenames
     *
     * @param filemask the wildcard filemask
     * @return array of files matching this mask
     */
    public static String[] getAllFiles(String filemask)
    {
        // A spec naming an existing file is returned as-is, and an existing directory returns
        // the paths of its entries; anything else is treated as a mask.
        if (new File(filemask).exists())
        {
            if (new File(filemask).isFile())
            {
                String[] list = {filemask};
                return list;
            }
            else if (new File(filemask).isDirectory())
            {
                Diagnostics.throwIfDebug();
                return Arrays.stream(new File(filemask).listFiles()).map(File::getPath).toArray(String[]::new);
            }
        }

        //  assume a filemask
        int last1 = filemask.lastIndexOf('/');
        int last2 = filemask.lastIndexOf('\\');
        // Either separator counts, whichever is last: "dir/sub\*.rdlx" gives last1 3, last2 7, so
        // directory "dir/sub" and mask "*.rdlx".
        int last = last1 == -1 ? last2 : (last2 == -1 ? last1 : Math.max(last1, last2));

        // With no separator the mask is matched in the current working directory; File.list
        // returns null if the directory cannot be listed.
        if (last == -1)
            return new File(".").list(new WildcardFilter(filemask));

        Diagnostics.throwIfDebug();
        File[] files = new File(filemask.substring(0, last)).listFiles(new WildcardFilter(filemask.substring(last + 1)));
        return files == null ? new String[0] : Arrays.stream(files).map(File::getPath).toArray(String[]::new);
    }

    /**
     * Used to filter files for a filemask containing wildcards.
     */
    private static class WildcardFilter implements FilenameFilter
    {
        private String pattern;

        /**
         * Builds a regex: '*' becomes ".*", '?' becomes "." and regex metacharacters are escaped,
         * so "rep?.*x" becomes "rep.\..*x".
         */
        public WildcardFilter(String filemask)
        {
            StringBuffer sb = new StringBuffer();
            char[] c = filemask.toCharArray();
            for (int i = 0; i < c.length; ++i)
            {
                if (c[i] == '*')
                    sb.append(".*");
                else if (c[i] == '?')
                    sb.append(".");
                else if ("+()^$.{}[]|\\".indexOf(c[i]) != -1)
                    sb.append('\\').append(c[i]);
                else
                    sb.append(c[i]);
            }

            pattern = sb.toString();
        }

        @Override
        public boolean accept(File dir, String name)
        {
            // String.matches needs the whole name to match, and the match is case-sensitive.
            return name.matches(pattern);

        }
    }
}
