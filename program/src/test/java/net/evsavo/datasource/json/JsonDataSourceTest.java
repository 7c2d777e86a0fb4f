package net.evsavo.datasource.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.evsavo.datasource.OrderReport;
import net.evsavo.env.DataSourceException;

import org.junit.jupiter.api.Test;

/** JSON through JSONPath fills the order report; a broken filter is the source's own error. */
class JsonDataSourceTest {
    @Test
    void fillsTheOrderReport() throws Exception {
        assertEquals(List.of("Customer: Ada Lovelace", "Item 1: Pen costs 1.5", "Item 2: Ink costs 4.25", "Item 3: Paper costs 3.0",
                "An item over 4", "Last item: Paper"),
                OrderReport.lines("order-json.rtf", new JsonDataSource(OrderReport.resource("order.json"), "UTF-8")));
        DataSourceException e = assertThrows(DataSourceException.class, () -> OrderReport.lines(
                OrderReport.rtf("<wr:out select=\"$.order.item[?(@.price &gt;)]\"/>"),
                new JsonDataSource(OrderReport.resource("order.json"), "UTF-8")));
        assertTrue(e.getMessage().startsWith("Failed to evaluate jpath expression"), e.getMessage());
    }

    @Test
    void aVariableWithAnApostropheMatchesInAFilter() throws Exception {
        String json = "{\"who\": \"O'Brien\", \"item\": [{\"by\": \"O'Brien\", \"price\": 5}, {\"by\": \"Ann\", \"price\": 7}]}";
        assertEquals(List.of("Price: 5"), OrderReport.lines(OrderReport.rtf("<wr:set var=\"v\" select=\"$.who\"/>Price: "
                + "<wr:out select=\"$.item[?(@.by == ${v})].price\"/>"), new JsonDataSource(
                new java.io.ByteArrayInputStream(json.getBytes(java.nio.charset.StandardCharsets.UTF_8)), "UTF-8")));
    }
}
