package net.evsavo.datasource.literal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import net.evsavo.datasource.OrderReport;
import net.evsavo.env.DataSourceException;

import org.junit.jupiter.api.Test;

/** Values the caller hands in (the data and its map) fill the order report; an unknown ${var} is the source's own error. */
class LiteralDataSourceTest {
    @Test
    void fillsTheOrderReport() throws Exception {
        List<String> items = List.of("Pen costs 1.50", "Ink costs 4.25", "Paper costs 3.00");
        LiteralDataSource data = new LiteralDataSource(items);
        data.setMap(Map.of("customer", "Ada Lovelace", "items", items, "count", items.size(), "many", true, "tooMany", false));
        assertEquals(OrderReport.ORDER, OrderReport.lines("order-literal.rtf", data));
        DataSourceException e = assertThrows(DataSourceException.class,
                () -> OrderReport.lines(OrderReport.rtf("<wr:out select=\"${nobody}\"/>"), data));
        assertTrue(e.getMessage().startsWith("unknown variable ${nobody}"), e.getMessage());
    }

    @Test
    void forEachOverALoopVariableHoldingAListGivesOneRowPerElement() throws Exception {
        LiteralDataSource data = new LiteralDataSource(List.of());
        data.setMap(Map.of("orders", List.of(List.of("Pen", "Ink"), List.of("Paper"))));
        assertEquals(List.of("Order:", "Pen", "Ink", "Order:", "Paper"), OrderReport.lines(OrderReport.rtf("<wr:forEach select=\"${orders}\" "
                + "var=\"o\">\\par Order:\\par <wr:forEach select=\"${o}\" var=\"i\">\\par <wr:out select=\"${i}\"/>\\par </wr:forEach>"
                + "\\par </wr:forEach>"), data));
    }

    @Test
    void aStepThatDoesNotDivideTheRowsEndsAtTheLastRow() throws Exception {
        LiteralDataSource data = new LiteralDataSource(List.of());
        data.setMap(Map.of("items", List.of("Pen", "Ink", "Paper")));
        assertEquals(List.of("[Pen][Paper]"), OrderReport.lines(OrderReport.rtf(
                "<wr:forEach select=\"${items}\" var=\"i\" step=\"2\">[<wr:out select=\"${i}\"/>]</wr:forEach>"), data));
    }
}
