package net.evsavo.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.evsavo.tags.OutTag;

import org.junit.jupiter.api.Test;

class OutTagFormatTest {

    @Test
    void formatsAnOutTagValueWithPatternOrLocale() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            OutTagFormat.main(new String[] {"1234.5", "NUMBER", "#,##0.00"});
            OutTagFormat.main(new String[] {"1234.5", "CURRENCY", "en_US"});
            OutTagFormat.main(new String[] {"12abc", "NUMBER"});
        } finally {
            System.setOut(old);
        }
        String out = buf.toString("UTF-8");
        assertTrue(out.contains("format=\"#,##0.00\"/> = 1,234.50"), out);
        assertTrue(out.contains("type=\"CURRENCY\"/> = $1,234.50"), out);
        assertTrue(out.contains("OutTag threw java.lang.NumberFormatException")
                && out.contains("NumberFormat.parse(12abc) failed"), out);
    }

    @Test
    void outTagFormatScalesByThousandsForATrailingComma() throws Exception {
        Map<String, String> pars = new HashMap<>();
        pars.put("type", "NUMBER");
        pars.put("format", "#,##0,");
        assertEquals("1,235", new OutTag(pars, true, false).formatText("1234567", null, Locale.US, false, false).getText());
    }
}
