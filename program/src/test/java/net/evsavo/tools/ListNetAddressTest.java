package net.evsavo.tools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class ListNetAddressTest {

    @Test
    void listsTheLocalAddress() throws Exception {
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
}
