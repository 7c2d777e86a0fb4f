package net.evsavo.datasource.odata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.ApplicationAdapter;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.OrderReport;
import net.evsavo.datasource.odata4j.OData4jDataSource;
import net.evsavo.datasource.xml.SaxonDataSource;
import net.evsavo.env.DataSourceException;
import net.evsavo.xmlreport.BehindTheCheck;
import net.evsavo.xmlreport.ProcessTxt;

import org.core4j.Funcs;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.odata4j.producer.inmemory.InMemoryProducer;
import org.odata4j.producer.resources.DefaultODataApplication;
import org.odata4j.producer.resources.DefaultODataProducerProvider;

/** Both OData v2 clients fill the order report from a service on 127.0.0.1 (odata4j's in-memory producer under Jersey). */
class ODataServiceTest {
    static final List<String> ORDER = List.of("Customer: Ada Lovelace", "Item 1: Pen costs 1.5", "Item 2: Ink costs 4.25",
            "Item 3: Paper costs 3.0", "An item over 4");
    static HttpServer server;
    static String uri;

    public static class Customers {
        final int id;
        final String name;
        Customers(int id, String name) { this.id = id; this.name = name; }
        public String getName() { return name; }
        public int getId() { return id; }
    }

    public static class Items {
        final int id;
        final int customerId;
        final String name;
        final BigDecimal price;
        Items(int id, int customerId, String name, String price) { this.id = id; this.customerId = customerId; this.name = name; this.price = new BigDecimal(price); }
        public int getId() { return id; }
        public int getCustomerId() { return customerId; }
        public String getName() { return name; }
        public BigDecimal getPrice() { return price; }
    }

    @BeforeAll
    static void startService() throws Exception {
        InMemoryProducer producer = new InMemoryProducer("Shop");
        producer.register(Customers.class, "Customers", Funcs.constant((Iterable<Customers>) List.of(new Customers(1, "Ada Lovelace"),
                new Customers(2, "Charles Babbage"))), "Id");
        producer.register(Items.class, "Items", Funcs.constant((Iterable<Items>) List.of(new Items(1, 1, "Pen", "1.50"),
                new Items(2, 1, "Ink", "4.25"), new Items(3, 2, "Paper", "3.00"))), "Id");
        DefaultODataProducerProvider.setInstance(producer);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Shop.svc", ContainerFactory.createContainer(HttpHandler.class, new ApplicationAdapter(new DefaultODataApplication())));
        server.start();
        uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/Shop.svc/";
    }

    @AfterAll
    static void stopService() {
        server.stop(0);
    }

    static String unknownSet(DataSourceProvider source) {
        return assertThrows(DataSourceException.class,
                () -> OrderReport.lines(OrderReport.rtf("<wr:out select=\"Nothing?$top=1\"/>"), source)).getMessage();
    }

    @Test
    void olingoClientFillsTheOrderReport() throws Exception {
        ODataDataSource source = new ODataDataSource(uri);
        assertEquals(ORDER, OrderReport.lines("order-odata.rtf", source));
        assertTrue(unknownSet(source).startsWith("Connection failed"));
    }

    /** A value put into the filter may hold an apostrophe: it goes into the query doubled. */
    @Test
    void olingoFilterValueMayHoldAnApostrophe() throws Exception {
        byte[] out = BehindTheCheck.report(BehindTheCheck.driver(ProcessTxt.class), OrderReport.rtf("<wr:set var=\"x\" select=\"/v\" datasource=\"xml\"/>"
                + "<wr:forEach select=\"Items?$filter=Name ne ${x}\" var=\"it\">\\par <wr:out select=\"${it.Name}\"/>\\par </wr:forEach>"),
                List.of(new SaxonDataSource(new ByteArrayInputStream("<v>Ada's Pen</v>".getBytes(StandardCharsets.UTF_8))), new ODataDataSource(uri)),
                List.of("xml", ""));
        assertEquals(List.of("Pen", "Ink", "Paper"), List.of(new String(out, StandardCharsets.UTF_8).trim().split("\\s*\r?\n\\s*")));
    }

    @Test
    void odata4jClientFillsTheOrderReport() throws Exception {
        OData4jDataSource source = new OData4jDataSource(uri);
        assertEquals(ORDER, OrderReport.lines("order-odata.rtf", source));
        assertTrue(unknownSet(source).startsWith("Query: Nothing?$top=1 could not be evaluated with the service."));
    }

    @Test
    void odata4jNestedLoopListsEachCustomersItems() throws Exception {
        assertEquals(List.of("Ada Lovelace:", "Pen", "Ink", "Charles Babbage:", "Paper"), OrderReport.lines(OrderReport.rtf(
                "<wr:forEach select=\"Customers?$orderby=Name\" var=\"c\">\\par <wr:out select=\"${c.Name}\"/>:\\par <wr:forEach "
                + "select=\"Items?$filter=CustomerId eq ${c.Id}\" var=\"it\">\\par <wr:out select=\"${it.Name}\"/>\\par </wr:forEach>"
                + "\\par </wr:forEach>"), new OData4jDataSource(uri)));
    }

    @Test
    void odata4jForEachStartsAtItsBegin() throws Exception {
        assertEquals(List.of("Ink", "Paper"), OrderReport.lines(OrderReport.rtf("<wr:forEach select=\"Items?$orderby=Id\" var=\"it\" begin=\"1\">"
                + "\\par <wr:out select=\"${it.Name}\"/>\\par </wr:forEach>"), new OData4jDataSource(uri)));
    }

    @Test
    void odata4jQueryWithoutRowsGoesOn() throws Exception {
        assertEquals(List.of("After"), OrderReport.lines(OrderReport.rtf("<wr:query select=\"Items?$filter=Price gt 100\" var=\"q\"/>\\par After\\par"),
                new OData4jDataSource(uri)));
    }

    @Test
    void odata4jFilterValueMayHoldAnEqualsSign() throws Exception {
        assertEquals(List.of("Pen", "Ink", "Paper"), OrderReport.lines(OrderReport.rtf("<wr:forEach select=\"Items?$filter=Name ne 'a=b'\" var=\"it\">"
                + "\\par <wr:out select=\"${it.Name}\"/>\\par </wr:forEach>"), new OData4jDataSource(uri)));
    }
}
