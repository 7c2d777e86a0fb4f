/*
 * Fills an RTF template whose text holds a code-page letter, sends the TXT report by mail to a
 * local one-message SMTP server, then parses what the server received back into a MIME message.
 * The server runs on another thread and meets the client only through the socket, whose port the
 * client learns from the mail.smtp.port system property. The test reads the received text only
 * after the send has returned, and its assertion is on the decoded text body.
 */
package net.evsavo.xmlreport;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.evsavo.datasource.xml.SaxonDataSource;
import net.evsavo.env.mail.SendMail;
import net.evsavo.format.txt.TxtOutputBuilder;

import org.junit.jupiter.api.Test;

class MailReportTest {

    /** A one-message SMTP server: answers each command and returns what the client sent. */
    private static String sink(ServerSocket server) {
        // Collects every line the client sent, DATA contents included, each ended by '\n' whatever
        // line ending came in.
        StringBuilder got = new StringBuilder();
        try (Socket s = server.accept()) {
            // ISO-8859-1 maps each byte to one char, so the message bytes survive into the string
            // and can be rebuilt exactly from it.
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = s.getOutputStream();
            out.write("220 sink\r\n".getBytes());
            // Whether the session is inside DATA, where lines are message text and get no reply
            // until the lone "." that ends it.
            boolean data = false;
            for (String line; (line = in.readLine()) != null; ) {
                got.append(line).append('\n');
                // Inside DATA only "." is answered; outside it DATA gets 354, QUIT gets 221 and
                // every other command, EHLO and RCPT alike, gets 250.
                String reply = data ? (line.equals(".") ? "250 ok" : null)
                        : line.startsWith("DATA") ? "354 go" : line.startsWith("QUIT") ? "221 bye" : "250 ok";
                // Enters DATA on the DATA command and leaves it on ".", so a command word that
                // appears in the message text gets no reply.
                data = data ? !line.equals(".") : line.startsWith("DATA");
                if (reply != null)
                    out.write((reply + "\r\n").getBytes());
                if (line.startsWith("QUIT"))
                    break;
            }
        } catch (Exception e) {
            // A failure goes into the returned text instead of being thrown, so the assertion's
            // message shows it.
            got.append(e);
        }
        return got.toString();
    }

    /** The TXT report, written in the template's code page, as the mail's text body: its letters kept. */
    @Test
    void mailsTheTxtReportsNonAsciiLetters() throws Exception {
        // The template declares code page 1252 and writes é as the escape \'e9, so the template
        // itself is plain ASCII.
        String rtf = "{\\rtf1\\ansi\\ansicpg1252\\deff0{\\fonttbl{\\f0 Arial;}}\\pard Caf\\'e9 <wr:out select=\"/order/customer\"/>\\par}";
        ProcessTxt p = BehindTheCheck.driver(ProcessTxt.class);
        byte[] txt = BehindTheCheck.report(p, new ByteArrayInputStream(rtf.getBytes(StandardCharsets.US_ASCII)),
                new SaxonDataSource(TxtReportTest.resource("order.xml")));
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Accepting has to run on another thread, because the send below blocks until the
            // server answers.
            CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> sink(server));
            System.setProperty("mail.smtp.port", Integer.toString(server.getLocalPort()));
            try {
                SendMail email = new SendMail("127.0.0.1");
                email.addTo("jane@example.org", "Jane Doe");
                email.setText(txt);
                // The text part's charset is the one the TXT builder chose for this report, so its
                // bytes are decoded as they were written.
                email.setTextCharset(TxtOutputBuilder.encoding(p.docToken, p));
                email.send();
            } finally {
                // Cleared even when sending fails, so later tests do not pick up this port.
                System.clearProperty("mail.smtp.port");
            }
            String mail = received.get();
            // Keeps only what follows the "DATA\n" line (5 characters), re-encoded as ISO-8859-1
            // so the original bytes come back.
            MimeMessage message = new MimeMessage(null, new ByteArrayInputStream(mail.substring(mail.indexOf("DATA\n") + 5)
                    .getBytes(StandardCharsets.ISO_8859_1)));
            // The message body is a multipart whose first part is itself a multipart; the text
            // body is that inner multipart's first part.
            MimeMultipart bodies = (MimeMultipart) ((MimeMultipart) message.getContent()).getBodyPart(0).getContent();
            // The transcript serves as the failure message.
            assertTrue(bodies.getBodyPart(0).getContent().toString().startsWith("Caf\u00e9 Ada Lovelace"), mail);
        }
    }
}
