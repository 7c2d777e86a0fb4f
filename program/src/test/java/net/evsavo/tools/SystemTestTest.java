package net.evsavo.tools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SystemTestTest {

    @Test
    void formatterMeasuresAtTheFontSizeAndMissingBitmapsFail(@TempDir Path noBitmaps) throws Exception {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream outBuf = new ByteArrayOutputStream(), errBuf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(outBuf, true, "UTF-8"));
        System.setErr(new PrintStream(errBuf, true, "UTF-8"));
        try {
            SystemTest.main(new String[] {noBitmaps.toString()});
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String stdout = outBuf.toString("UTF-8"), stderr = errBuf.toString("UTF-8");

        // the fonts here may differ from the expected ones; a formatter line's ascent must still be the
        // ascent that the same engine measures for the font at that size
        Set<String> ascents = new HashSet<>();
        Matcher m = Pattern.compile("ERROR - (.+?pt) ascent should be \\S+ but is returning (\\S+)").matcher(stderr);
        while (m.find())
            ascents.add(m.group(1) + "=" + m.group(2));
        m = Pattern.compile("ERROR - (.+?pt) formatter ascent should be \\S+ but is returning (\\S+)").matcher(stderr);
        while (m.find())
            assertTrue(ascents.contains(m.group(1) + "=" + m.group(2)), m.group());

        assertTrue(stderr.contains("ERROR - could not load file"), stderr);
        assertFalse(stdout.contains("all bitmaps processed successfully"), stdout);
    }
}
