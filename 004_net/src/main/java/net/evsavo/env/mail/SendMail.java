/*
 * Collects the sender, recipients, subject, bodies and attachments through setters; send() then
 * builds a MIME message and hands it to JavaMail's Transport. The text and HTML bodies go into a
 * multipart/alternative part. That part is the first part of a multipart/mixed message, followed
 * by each attachment in the order added. Nothing is sent before send(), and because send() never
 * clears the lists, the same object can be sent again.
 */
package net.evsavo.env.mail;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * An e-mail sent through an SMTP server: a plain text and an HTML body (shown as alternatives of
 * one another) and any number of attached files.
 */
public class SendMail {

    private final String server;
    private InternetAddress from;
    private final List<InternetAddress> to = new ArrayList<InternetAddress>();
    private String subject;
    private byte[] text;
    /**
     * Applies only to the plain text body. The sender name, subject and HTML always use UTF-8.
     */
    private String textCharset = "UTF-8";
    private byte[] html;
    private final List<MimeBodyPart> files = new ArrayList<MimeBodyPart>();

    /**
     * @param server the host name of the SMTP server.
     */
    public SendMail(String server) {
        this.server = server;
    }

    public void setFrom(String email, String name) throws UnsupportedEncodingException {
        // UTF-8 is the charset used to encode a sender name with non-ASCII characters in the
        // header.
        from = new InternetAddress(email, name, "UTF-8");
    }

    public void addTo(String email, String name) throws UnsupportedEncodingException {
        // Each call adds one more recipient; duplicates are kept.
        to.add(new InternetAddress(email, name, "UTF-8"));
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /** The plain text body, in the charset of setTextCharset (UTF-8 unless set). */
    public void setText(byte[] text) {
        this.text = text;
    }

    /** The charset the plain text body's bytes are in, such as the TXT report's. */
    public void setTextCharset(String charset) {
        this.textCharset = charset;
    }

    /** The HTML body, UTF-8 encoded. */
    public void setHtml(byte[] html) {
        this.html = html;
    }

    /** Attaches a file of the given name and mime type. */
    public void setFile(String name, byte[] contents, String mimeType) throws MessagingException {
        MimeBodyPart part = new MimeBodyPart();
        // The contents are served from memory, and the mime type becomes the attachment's content
        // type.
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(contents, mimeType)));
        part.setFileName(name);
        files.add(part);
    }

    /** Builds the message and hands it to the server. */
    public void send() throws MessagingException, UnsupportedEncodingException {
        // System properties serve as defaults, so other mail settings still apply while this host
        // overrides any system value.
        Properties props = new Properties(System.getProperties());
        props.put("mail.smtp.host", server);
        MimeMessage message = new MimeMessage(Session.getInstance(props));
        if (from != null)
            message.setFrom(from);
        // Recipients appear in the order they were added.
        message.setRecipients(MimeMessage.RecipientType.TO, to.toArray(new InternetAddress[to.size()]));
        message.setSubject(subject, "UTF-8");

        MimeMultipart bodies = new MimeMultipart("alternative");
        if (text != null) {
            MimeBodyPart part = new MimeBodyPart();
            // The text is decoded from its own charset and encoded again as UTF-8. Example: bytes
            // in ISO-8859-1 end up in a UTF-8 text part.
            part.setText(new String(text, textCharset), "UTF-8");
            bodies.addBodyPart(part);
        }
        if (html != null) {
            MimeBodyPart part = new MimeBodyPart();
            // The HTML bytes are decoded as UTF-8 whatever textCharset is set to.
            part.setContent(new String(html, "UTF-8"), "text/html; charset=UTF-8");
            bodies.addBodyPart(part);
        }

        MimeMultipart mixed = new MimeMultipart("mixed");
        // A multipart can only be nested inside another through a body part, so the alternatives
        // are wrapped first.
        MimeBodyPart bodyPart = new MimeBodyPart();
        bodyPart.setContent(bodies);
        mixed.addBodyPart(bodyPart);
        for (MimeBodyPart file : files)
            mixed.addBodyPart(file);
        message.setContent(mixed);
        // Updates the headers derived from the content before the message is handed over.
        message.saveChanges();
        // The static send uses the host from the session's properties.
        Transport.send(message);
    }
}
