package net.evsavo.datasource.dom4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.evsavo.datasource.OrderReport;
import net.evsavo.env.DataSourceException;

import org.junit.jupiter.api.Test;

/** XML through dom4j's XPath fills the order report; a broken XPath is the source's own error. */
class Dom4jDataSourceTest {
    @Test
    void fillsTheOrderReport() throws Exception {
        assertEquals(OrderReport.ORDER, OrderReport.lines("order.rtf", new Dom4jDataSource(OrderReport.resource("order.xml"))));
        DataSourceException e = assertThrows(DataSourceException.class, () -> OrderReport.lines(
                OrderReport.rtf("<wr:out select=\"/order/item[\"/>"), new Dom4jDataSource(OrderReport.resource("order.xml"))));
        assertTrue(e.getMessage().startsWith("Invalid XPath"), e.getMessage());
    }

    @Test
    void ordersByTheFirstKeyThenTheNextAndHonoursDescending() throws Exception {
        String xml = "<o><i n='a' p='2'/><i n='b' p='1'/><i n='a' p='1'/></o>";
        assertEquals(List.of("b1 a1 a2"), OrderReport.lines(OrderReport.rtf(
                "<wr:forEach select=\"/o/i order by @n descending, @p\" var=\"it\"><wr:out select=\"${it}/@n\"/>"
                        + "<wr:out select=\"${it}/@p\"/> </wr:forEach>"),
                new Dom4jDataSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))));
    }

    @Test
    void aSetThatMatchedNothingLeavesAnOutThatUsesItEmpty() throws Exception {
        assertEquals(List.of("Customer: Ada Lovelace"), OrderReport.lines(OrderReport.rtf(
                "<wr:set var=\"v\" select=\"/order/none\"/>Customer: <wr:out select=\"/order/customer\"/>"
                        + "<wr:out select=\"/order/item[name = ${v}]/price\"/>"), new Dom4jDataSource(OrderReport.resource("order.xml"))));
    }

    @Test
    void aVariableWithAnInnerDoubleQuoteMatchesInAPredicate() throws Exception {
        String xml = "<o><n>Joe \"JJ\" Doe</n><i who='Joe \"JJ\" Doe' p='5'/><i who='Ann' p='7'/></o>";
        assertEquals(List.of("Price: 5"), OrderReport.lines(OrderReport.rtf(
                "<wr:set var=\"v\" select=\"/o/n\"/>Price: <wr:out select=\"/o/i[@who = ${v}]/@p\"/>"),
                new Dom4jDataSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))));
    }

    @Test
    void aMillisecondCountThatTheInputPatternRefusesIsReadAsADate() throws Exception {
        String xml = "<o><t>86400000</t></o>";
        assertEquals(List.of("Year: 1970"), OrderReport.lines(OrderReport.rtf(
                "Year: <wr:out select=\"/o/t\" type=\"DATE\" input=\"dd.MM.yyyy\" format=\"yyyy\"/>"),
                new Dom4jDataSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))));
    }

    @Test
    void aVariableRightAfterOneThatIsEmptyIsStillExpanded() throws Exception {
        assertEquals(List.of("Name: xAda Lovelace"), OrderReport.lines(OrderReport.rtf(
                "<wr:set var=\"_a\" select=\"string(/order/none)\"/><wr:set var=\"_b\" select=\"string(/order/customer)\"/>"
                        + "Name: <wr:out select=\"concat('x', '${_a}${_b}')\"/>"),
                new Dom4jDataSource(OrderReport.resource("order.xml"))));
    }
}
