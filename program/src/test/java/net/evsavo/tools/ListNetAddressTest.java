package net.evsavo.tools;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.junit.jupiter.api.Test;

class ListNetAddressTest {

    @Test
    void listsTheLocalAddress() throws Exception {
        assumeTrue(hostResolves(), "this machine's host name does not resolve");
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            ListNetAddress.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString().startsWith("local address = "), buf.toString());
        assertTrue(buf.toString().contains("All IP addresses:"), buf.toString());
    }

    private static boolean hostResolves() {
        try {
            InetAddress.getByName(InetAddress.getLocalHost().getHostName());
            return true;
        } catch (UnknownHostException e) {
            return false;
        }
    }
}
