/*
 * Reads a whole input file into memory, base64 encodes or decodes it with Base64Encoder and writes
 * the result to an output file. With two arguments it encodes the first path into the second; with
 * three, the first must be -e or -d and the two paths follow. Every message printed comes from
 * LocaleUtil resources, and ProcessReport.init runs before the arguments are checked.
 */
package net.evsavo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.env.Base64Encoder;
import net.evsavo.xmlreport.LocaleUtil;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.SetupException;

/**
 * Command line tool that base64 encodes or decodes a file.
 * <p/>
 * base64 encoding:<br>
 * &nbsp;&nbsp;java -classpath . net.evsavo.util.UUEncode
 * input.file input.file.uu<br>
 * base64 encoding:<br>
 * &nbsp;&nbsp;java -classpath . net.evsavo.util.UUEncode -e
 * input.file input.file.uu<br>
 * base64 decoding:<br>
 * &nbsp;&nbsp;java -classpath . net.evsavo.util.UUEncode -d
 * input.file.uu input.file<br>
 */
public class UUEncode {
    public static void main(String[] args) throws LicenseException, SetupException {
        // init system
        ProcessReport.init();

        if (args.length != 2 && args.length != 3) {
            System.out.println(LocaleUtil.getResource("util.uuencode.usage"));
            return;
        }

        // Only a three-argument call whose first word is -d decodes: "-d a.uu a" gives decoding
        // true, in a.uu and out a, while "-x a b" fails the next check and prints the usage text.
        boolean decoding = (args.length == 3 && args[0].equals("-d"));
        if (args.length == 3 && !decoding && !args[0].equals("-e")) {
            System.out.println(LocaleUtil.getResource("util.uuencode.usage"));
            return;
        }

        String in = (args.length == 3 ? args[1] : args[0]);
        String out = (args.length == 3 ? args[2] : args[1]);
        if (decoding)
            System.out.println(LocaleUtil.formatMessage("util.uuencode.decode", new Object[]{in, out}));
        else
            System.out.println(LocaleUtil.formatMessage("util.uuencode.encode", new Object[]{in, out}));

        // inFile is pointed at the output path just before that file is opened, so a
        // FileNotFoundException reports whichever of the two files failed to open.
        File inFile = null;
        try {
            // read file
            inFile = new File(in);
            InputStream ifp = new FileInputStream(in);

            // open output file - always writing
            inFile = new File(out);
            OutputStream ofp = new FileOutputStream(out);

            // spin through file
            int byteCount = ifp.available();
            byte[] inBuffer = new byte[byteCount];
            int len;
            int index = 0;
            while (byteCount > 0) {
                len = ifp.read(inBuffer, index, byteCount);
                if (len == -1)
                    break;
                index += len;
                byteCount -= len;
            }
            byte[] out1;
            if (!decoding)
                out1 = net.evsavo.env.Base64Encoder.encode(inBuffer, true);
            else
                out1 = net.evsavo.env.Base64Encoder.decode(inBuffer);
            ofp.write(out1);

            ifp.close();
            ofp.close();
            System.out.println(LocaleUtil.formatMessageWithArg("util.uuencode.done", out));
        } catch (java.io.FileNotFoundException e) {
            System.err.println(LocaleUtil.formatMessageWithArg("error.fileNotFound", inFile.getAbsolutePath()));
            e.printStackTrace();
        } catch (Throwable e) {
            System.err.println(LocaleUtil.formatMessageWithArg("error.exception", e.getMessage()));
            e.printStackTrace();
        }
    }
}
