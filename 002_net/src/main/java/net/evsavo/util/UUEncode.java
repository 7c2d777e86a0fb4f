/*
 * Command-line tool that reads a whole input file into memory, Base64 encodes it (no flag or -e)
 * or decodes it (-d), and writes the result to an output file, printing localized progress, usage
 * and error messages.
 */
package net.evsavo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import net.evsavo.env.Base64Encoder;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.ReportLocale;
import net.evsavo.xmlreport.SetupException;

/**
 * Base64 encodes or decodes a file.
 */
public class UUEncode {

    /**
     * @param args usage: java net.evsavo.util.UUEncode [-d|-e] file1 file2 ; file1 is decoded (-d) or encoded and written to file2.
     * @throws SetupException
     * @throws LicenseException
     */
    public static void main(String[] args) throws LicenseException, SetupException {
        ProcessReport.init();
        if ((args.length != 2) && (args.length != 3)) {
            System.out.println(ReportLocale.getResource("util.uuencode.usage"));
            return;
        }

        // With two arguments there is no flag, so the mode is encode; with three, the first must
        // be -d or -e or usage is printed.
        boolean decode = (args.length == 3) && (args[0].equals("-d"));
        if ((args.length == 3) && (!decode) && (!args[0].equals("-e"))) {
            System.out.println(ReportLocale.getResource("util.uuencode.usage"));
            return;
        }

        // Example: [-d, a, b] gives input a and output b; [a, b] gives the same files in encode
        // mode.
        String infile = (args.length == 3) ? args[1] : args[0];
        String outfile = (args.length == 3) ? args[2] : args[1];
        if (decode)
            System.out.println(ReportLocale.formatResource("util.uuencode.decode", new Object[]{infile, outfile}));
        else
            System.out.println(ReportLocale.formatResource("util.uuencode.encode", new Object[]{infile, outfile}));

        // fil is set just before each stream opens, so the not-found message names whichever file
        // failed.
        File fil = null;
        try {
            fil = new File(infile);
            FileInputStream fis = new FileInputStream(infile);
            fil = new File(outfile);
            FileOutputStream fos = new FileOutputStream(outfile);

            byte[] bytes;
            // The buffer is sized from available(), and the loop reads until that count is filled
            // or the stream ends.
            int totsz = fis.available();
            byte[] data = new byte[totsz];
            int szread;
            for (int sofar = 0; totsz > 0; sofar += szread, totsz -= szread) {
                szread = fis.read(data, sofar, totsz);
                if (szread == -1)
                    break;
            }

            if (!decode)
                bytes = Base64Encoder.encode(data, true);
            else
                bytes = Base64Encoder.decode(data);

            fos.write(bytes);
            fis.close();
            fos.close();

            System.out.println(ReportLocale.formatResource("util.uuencode.done", outfile));
        }
        catch (FileNotFoundException e) {
            System.err.println(ReportLocale.formatResource("error.fileNotFound", fil.getAbsolutePath()));
            e.printStackTrace();
        }
        catch (Throwable ex) {
            // Any other failure, such as I/O or decoding errors, prints its message and stack
            // trace; main never rethrows.
            System.err.println(ReportLocale.formatResource("error.exception", ex.getMessage()));
            ex.printStackTrace();
        }
    }
}
