package net.evsavo.tools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlPerfTest {

    @Test
    void printsTheXPathValueOfTheFile(@TempDir Path dir) throws Exception {
        Path xml = Files.writeString(dir.resolve("data.xml"), "<root><item>a</item><item>b</item></root>");
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            XmlPerf.main(new String[] {xml.toString(), "count(/root/item)"});
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString().contains("value = 2"), buf.toString());
    }
}
