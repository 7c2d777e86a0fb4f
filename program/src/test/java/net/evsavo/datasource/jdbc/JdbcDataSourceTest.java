package net.evsavo.datasource.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.datasource.OrderReport;
import net.evsavo.env.DataSourceException;

import org.junit.jupiter.api.Test;

/** SQL over JDBC (H2 in memory) fills the order report with a nested forEach; a bad column is the source's own error. */
class JdbcDataSourceTest {
    @Test
    void fillsTheOrderReport() throws Exception {
        JdbcDataSource db = new JdbcDataSource("org.h2.Driver",
                "jdbc:h2:mem:order;MODE=PostgreSQL;INIT=RUNSCRIPT FROM 'classpath:behind/order.sql'", "sa", "");
        assertEquals(List.of("First customer: Ada Lovelace", "Customer 1: Ada Lovelace", "Item: Pen costs 1.50", "Item: Ink costs 4.25",
                "Item: Paper costs 3.00", "Customer 2: Charles Babbage", "Item: Gear costs 12.00", "Some item costs over 10",
                "Total items: 4"), OrderReport.lines("order-sql.rtf", db));
        DataSourceException e = assertThrows(DataSourceException.class,
                () -> OrderReport.lines(OrderReport.rtf("<wr:out select=\"SELECT nam FROM customers\"/>"), db));
        assertTrue(e.getMessage().startsWith("Error on executeSelect"), e.getMessage());
        db.close();
    }

    @Test
    void substitutionModeOnAnUnknownDatabaseBindsAValueWithAQuote() throws Exception {
        JdbcDataSource db = new JdbcDataSource("org.h2.Driver",
                "jdbc:h2:mem:who;MODE=PostgreSQL;INIT=RUNSCRIPT FROM 'classpath:behind/order.sql'", "sa", "");
        db.setParamMode(0);
        db.setMap(new HashMap<>(Map.of("who", "O'Brien")));
        assertEquals(List.of("2"), OrderReport.lines(OrderReport.rtf("<wr:out select=\"SELECT count(*) FROM customers WHERE name != '${who}'\"/>"), db));
        db.close();
    }
}
