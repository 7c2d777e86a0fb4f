package net.evsavo.datasource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.evsavo.xmlreport.BehindTheCheck;
import net.evsavo.xmlreport.ProcessTxt;

/** Test helper: a TXT report from one data source, behind the licence check, as its non-blank lines. */
public final class OrderReport {
    /** The order report as order.rtf gives it from order.xml. */
    public static final List<String> ORDER = List.of("Customer: Ada Lovelace", "Item: Pen costs 1.50", "Item: Ink costs 4.25",
            "Item: Paper costs 3.00", "Many items", "Total items: 3");

    private OrderReport() {
    }

    public static InputStream resource(String name) {
        return OrderReport.class.getResourceAsStream("/behind/" + name);
    }

    /** An RTF template holding only the given tag text (RTF's braces escaped). */
    public static InputStream rtf(String tag) {
        String rtf = "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}\\pard " + tag.replace("{", "\\{").replace("}", "\\}") + "\\par}";
        return new ByteArrayInputStream(rtf.getBytes(StandardCharsets.US_ASCII));
    }

    public static List<String> lines(String template, DataSourceProvider source) throws Exception {
        return lines(resource(template), source);
    }

    public static List<String> lines(InputStream template, DataSourceProvider source) throws Exception {
        byte[] out = BehindTheCheck.report(BehindTheCheck.driver(ProcessTxt.class), template, source);
        return Arrays.stream(new String(out, StandardCharsets.UTF_8).split("\r?\n")).map(String::trim)
                .filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }
}
