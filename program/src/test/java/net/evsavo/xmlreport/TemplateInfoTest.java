/*
 * Loads an RTF template through the TXT driver and passes it to TemplateInfoBuilder.scan, then
 * checks the variables the template uses but never declares, the names of the data sources its
 * tags refer to, and the number of tags.
 */
package net.evsavo.xmlreport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** ProcessReport.getTemplateMetrics after the licence check: TemplateInfoBuilder.scan of the set-up template. */
class TemplateInfoTest {

    @Test
    void listsTheUndeclaredVarsTheDatasourcesAndTheTags() throws Exception {
        // In RTF, \{ and \} are literal braces, so the tags read ${ownerId}, ${p} and ${cur}; cur
        // is declared by set and p by forEach, leaving ownerId as the only undeclared name.
        String rtf = "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}\\pard <wr:set var=\"cur\" select=\"/shop/currency\"/>\\par"
                + "\\pard <wr:forEach select=\"/shop/product[@owner=$\\{ownerId\\}]\" var=\"p\">\\par"
                + "\\pard <wr:out select=\"$\\{p\\}/price\"/> <wr:out select=\"$\\{cur\\}\"/>\\par\\pard </wr:forEach>\\par"
                + "\\pard <wr:out select=\"count(/shop/product)\" datasource=\"stock\"/>\\par}";
        TemplateInfo info = TemplateInfoBuilder.scan(BehindTheCheck.load(BehindTheCheck.driver(ProcessTxt.class),
                new ByteArrayInputStream(rtf.getBytes(StandardCharsets.US_ASCII))));

        // Only ownerId is reported; variables that set or forEach declare are left out, even when
        // they are used later in the template.
        assertArrayEquals(new String[] {"ownerId"}, info.getVars());
        String[] datasources = info.getDatasources();
        // The test does not rely on the order getDatasources returns, so the names are sorted
        // before comparing.
        Arrays.sort(datasources);
        // Tags without a datasource attribute are counted under "" and the last out tag
        // contributes "stock", so each name appears only once.
        assertArrayEquals(new String[] {"", "stock"}, datasources);
        assertEquals(6, info.getTags()[0].length);
    }
}
