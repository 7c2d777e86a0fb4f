package net.evsavo.datasource.dom4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
}
