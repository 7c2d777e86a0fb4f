package net.evsavo.datasource.salesforce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import com.sforce.soap.enterprise.EnterpriseConnection;
import com.sforce.soap.enterprise.QueryResult;
import com.sforce.soap.enterprise.sobject.SObject;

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

    @Test
    void countQueryPrintsTheCount() throws Exception {
        // the org answers a count() query with its size and no records
        EnterpriseConnection org = new EnterpriseConnection() {
            @Override
            public QueryResult query(String soql) {
                return new QueryResult() {
                    @Override
                    public int getSize() {
                        return soql.equals("SELECT count() FROM Account") ? 3 : 0;
                    }
                };
            }
        };
        assertEquals(List.of("Accounts: 3, again 3"), OrderReport.lines(OrderReport.rtf("Accounts: <wr:out select=\"SELECT count() FROM Account\"/>"
                + "<wr:set var=\"n\" select=\"SELECT count() FROM Account\"/>, again <wr:out select=\"${n}\"/>"), new salesforceDataSource(org, false)));
    }

    @Test
    void numberOutOfARecordQueryPrintsTheFirstField() throws Exception {
        // the org answers with one record whose first field is 42
        EnterpriseConnection org = new EnterpriseConnection() {
            @Override
            public QueryResult query(String soql) {
                return new QueryResult() {
                    @Override
                    public int getSize() {
                        return 1;
                    }

                    @Override
                    public SObject[] getRecords() {
                        return new SObject[] {new SObject() {
                            @Override
                            public String toString() {
                                return "42";
                            }
                        }};
                    }
                };
            }
        };
        assertEquals(List.of("Amount: 42"), OrderReport.lines(OrderReport.rtf(
                "Amount: <wr:out select=\"SELECT Amount FROM Opportunity\" type=\"NUMBER\"/>"), new salesforceDataSource(org, false)));
    }

    @Test
    void whereParametersGoInAsSoqlLiterals() throws Exception {
        // the org counts 2 accounts only for the query with every parameter filled in as a literal
        EnterpriseConnection org = new EnterpriseConnection() {
            @Override
            public QueryResult query(String soql) {
                return new QueryResult() {
                    @Override
                    public int getSize() {
                        return soql.equals("SELECT count() FROM Account WHERE IsActive = true AND Name = 'Ada' AND CreatedDate = 1970-01-02T00:00:00Z") ? 2 : 0;
                    }
                };
            }
        };
        salesforceDataSource source = new salesforceDataSource(org, false);
        GregorianCalendar since = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        since.setTimeInMillis(24 * 3600 * 1000L);
        source.setMap(Map.of("active", "true", "name", "Ada", "since", since));
        assertEquals(List.of("Accounts: 2"), OrderReport.lines(OrderReport.rtf(
                "Accounts: <wr:out select=\"SELECT count() FROM Account WHERE IsActive = ${active} AND Name = ${name} AND CreatedDate = ${since}\"/>"), source));
    }

    @Test
    void twoSourcesEachQueryTheirOwnOrg() throws Exception {
        salesforceDataSource first = new salesforceDataSource(org(1), false);
        salesforceDataSource second = new salesforceDataSource(org(2), false);
        String template = "Accounts: <wr:out select=\"SELECT count() FROM Account\"/>";
        assertEquals(List.of("Accounts: 1"), OrderReport.lines(OrderReport.rtf(template), first));
        assertEquals(List.of("Accounts: 2"), OrderReport.lines(OrderReport.rtf(template), second));
    }

    /** An org that counts the given number for every query. */
    private static EnterpriseConnection org(int count) {
        return new EnterpriseConnection() {
            @Override
            public QueryResult query(String soql) {
                return new QueryResult() {
                    @Override
                    public int getSize() {
                        return count;
                    }
                };
            }
        };
    }
}
