/*
 * Command-line tool that reads a whole file into memory, Base64 encodes it or, with -d, decodes
 * it, and writes the result to a second file. Its messages come from EvsavoReports resources, so
 * ProcessReport.init must run first; failures are printed rather than thrown.
 */
package net.evsavo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import net.evsavo.env.Base64Encoder;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.SetupException;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * UUEncode is a simple class that Base64 encodes (or decodes) a file.
 *
 */
public class UUEncode
{
    /**
     * [-e|-d] sourcefile destfile
     */
    public static void main(String[] args) throws LicenseException, SetupException
    {
            // Initialization runs before the argument check, since even the usage text comes from
            // EvsavoReports resources.
            ProcessReport.init();

            if ((args.length != 2) && (args.length != 3))
            {
                System.out.println(EvsavoReports.getResource("util.uuencode.usage"));
                return;
            }

            // Decoding needs three arguments with -d first; with two arguments the tool encodes,
            // and with three the flag must be -e or -d, otherwise the usage text is shown.
            boolean decode = (args.length == 3 && args[0].equals("-d"));
            if ((args.length == 3) && !decode && !args[0].equals("-e"))
            {
                System.out.println(EvsavoReports.getResource("util.uuencode.usage"));
                return;
            }
            // A flag shifts the file names one place, so "-d a b" and "a b" both take a as the
            // source and b as the destination.
            String sourceFile = (args.length == 3 ? args[1] : args[0]);
            String destFile = (args.length == 3 ? args[2] : args[1]);

            if (decode)
            {
                System.out.println(EvsavoReports.getResource("util.uuencode.decode", new Object[]{sourceFile, destFile}));
            }
            else
            {
                System.out.println(EvsavoReports.getResource("util.uuencode.encode", new Object[]{sourceFile, destFile}));
            }

            // fl is reassigned before each open so that a FileNotFoundException reports whichever
            // of the source or destination file failed.
            File fl = null;
        try
        {
            fl = new File(sourceFile);
            FileInputStream fiIn = new FileInputStream(sourceFile);
            fl = new File(destFile);
            FileOutputStream fiOut = new FileOutputStream(destFile);

            int len = fiIn.available();
            byte buff[] = new byte[len];

            // read may return fewer bytes than asked for, so the loop advances pos and shrinks len
            // until the buffer is full or the stream ends.
            int pos = 0, cnt;
            while (len > 0)
            {
                cnt = fiIn.read(buff, pos, len);
                if (cnt == -1)
                    break;
                pos += cnt;
                len -= cnt;
            }

            byte[] bytRet;
            if (!decode)
                bytRet = Base64Encoder.encode(buff, true);
            else
                bytRet = Base64Encoder.decode(buff);
            fiOut.write(bytRet);

            fiIn.close();
            fiOut.close();

            System.out.println(EvsavoReports.getResource("util.uuencode.done", destFile));
        }
        catch (FileNotFoundException e)
        {
                System.err.println(EvsavoReports.getResource("error.fileNotFound", fl.getAbsolutePath()));
                      e.printStackTrace();
        }
        catch (Throwable e)
        {
                      // Any other failure, including errors, is caught here, so main returns
                      // normally after printing the message and stack trace.
                      System.err.println(EvsavoReports.getResource("error.exception", e.getMessage()));
                      e.printStackTrace();
        }
    }
}
