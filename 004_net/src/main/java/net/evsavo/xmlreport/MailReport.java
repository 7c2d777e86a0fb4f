package net.evsavo.xmlreport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import net.evsavo.env.mail.SendMail;
import net.evsavo.format.txt.TxtOutputBuilder;
import net.evsavo.util.LicenseException;

/**
 * This takes a TXT report and runs it through the reporting engine to produce TXT, HTML, PDF and
 * RTF files and emails the report to the passed in email address.
 */
public class MailReport {
  /**
   * Run the program.
   *
   * @param args String args[4], args[0] is the name of the text (.txt) report template, args[1] is
   *             the name of the XML (.xml) report data input, args[2] and args[3] are the email
   *             address and name to send the results to.
   */
  public static void main(String[] args) throws LicenseException, SetupException {
    net.evsavo.xmlreport.ProcessReport.init();

    if (args.length != 4) {
      System.out.println(LocaleUtil.getResource("report.mail.usage"));
      return;
    }

    System.out.println(LocaleUtil.formatMessage("report.mail.start", new Object[]{new File(args[0]).getAbsolutePath(),
      new File(args[1]).getAbsolutePath(), args[2], args[3]}));
    // Tracks which of the two input files is being opened, so the file-not-found message can name
    // the right path.
    File foo = null;
    try {
      // first make TXT file
      foo = new File(args[0]);
      FileInputStream fooIn = new FileInputStream(args[0]);
      foo = new File(args[1]);
      FileInputStream xmlIn = new FileInputStream(args[1]);
      ByteArrayOutputStream fooOut = new ByteArrayOutputStream();
      ProcessTxtAPI procTxt = new ProcessTxt(fooIn, xmlIn, fooOut);
      procTxt.process();
      xmlIn.close();
      fooIn.close();

      // next make HTML
      fooIn = new FileInputStream(args[0]);
      xmlIn = new FileInputStream(args[1]);
      ByteArrayOutputStream htmlOut = new ByteArrayOutputStream();
      ProcessHtmlAPI procHtml = new ProcessHtml(fooIn, xmlIn, htmlOut);
      // The two nulls are passed as the style arguments.
      procHtml.setCss(2, null, null);
      procHtml.process();
      xmlIn.close();
      fooIn.close();

      // next make PDF
      fooIn = new FileInputStream(args[0]);
      xmlIn = new FileInputStream(args[1]);
      ByteArrayOutputStream pdfOut = new ByteArrayOutputStream();
      ProcessPdfAPI procPdf = new ProcessPdf(fooIn, xmlIn, pdfOut);
      procPdf.process();
      xmlIn.close();
      fooIn.close();

      // next make RTF
      fooIn = new FileInputStream(args[0]);
      xmlIn = new FileInputStream(args[1]);
      ByteArrayOutputStream rtfOut = new ByteArrayOutputStream();
      ProcessRtfAPI procRtf = new ProcessRtf(fooIn, xmlIn, rtfOut);
      procRtf.process();
      xmlIn.close();
      fooIn.close();

      // now mail the results of it all.
      SendMail email = new SendMail(LocaleUtil.getProperty("mail.server"));
      email.setFrom(LocaleUtil.getProperty("mail.from.email"), LocaleUtil.getProperty("mail.from.name"));
      email.addTo(args[2], args[3]);
      email.setSubject(LocaleUtil.getProperty("mail.subject"));
      // The text and HTML reports become the message bodies. The RTF and PDF reports are attached
      // as files.
      email.setText(fooOut.toByteArray());
      email.setTextCharset(TxtOutputBuilder.encoding(((ProcessTxt) procTxt).docToken, procTxt));
      email.setHtml(htmlOut.toByteArray());
      email.setFile("file.rtf", rtfOut.toByteArray(), "application/msword");
      email.setFile("file.pdf", pdfOut.toByteArray(), "application/pdf");
      email.send();

      fooOut.close();
      htmlOut.close();
      rtfOut.close();
    } catch (FileNotFoundException failure) {
      System.err.println(LocaleUtil.formatMessageWithArg("error.fileNotFound", foo.getAbsolutePath()));
      failure.printStackTrace();
    } catch (Throwable failure) {
      // Any other failure, including errors from mail sending, is printed and not rethrown, so
      // main still returns normally.
      System.err.println(LocaleUtil.formatMessageWithArg("error.exception", failure.getMessage()));
      failure.printStackTrace();
    }
    System.out.println(LocaleUtil.formatMessage("report.mail.usage", new Object[] {args[2], args[3]}));
  }

}
