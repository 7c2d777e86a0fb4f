package net.evsavo.xmlreport;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.mail.SendMail;

import org.junit.jupiter.api.Test;

class MailReportTest {

    /** A one-message SMTP server: answers each command and returns what the client sent. */
    private static String sink(ServerSocket server) {
        StringBuilder got = new StringBuilder();
        try (Socket s = server.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = s.getOutputStream();
            out.write("220 sink\r\n".getBytes());
            boolean data = false;
            for (String line; (line = in.readLine()) != null; ) {
                got.append(line).append('\n');
                String reply = data ? (line.equals(".") ? "250 ok" : null)
                        : line.startsWith("DATA") ? "354 go" : line.startsWith("QUIT") ? "221 bye" : "250 ok";
                data = data ? !line.equals(".") : line.startsWith("DATA");
                if (reply != null)
                    out.write((reply + "\r\n").getBytes());
                if (line.startsWith("QUIT"))
                    break;
            }
        } catch (Exception e) {
            got.append(e);
        }
        return got.toString();
    }
}
