package net.evsavo.datasource.salesforce;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sforce.soap.enterprise.EnterpriseConnection;

import net.evsavo.datasource.OrderReport;
import net.evsavo.env.DataSourceException;

import org.junit.jupiter.api.Test;

/** A forEach reaches the query call of the Salesforce API's stand-in, and its refusal is the source's own error. */
class SalesforceDataSourceTest {
    @Test
    void forEachQueryReachesTheStandIn() {
        DataSourceException e = assertThrows(DataSourceException.class, () -> OrderReport.lines(OrderReport.rtf(
                "<wr:forEach select=\"SELECT Name FROM Product2\" var=\"p\"><wr:out select=\"${p.Name}\"/></wr:forEach>"),
                new salesforceDataSource(new EnterpriseConnection(), false)));
        assertTrue(e.getMessage().startsWith("Could not evaluate the query: SELECT Name FROM Product2"), e.getMessage());
    }
}
