package SelreVan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

class DocumentTest {

    @Test
    void writesJsonInTheListedOrderWithoutNullsAndRoundTripsXml() throws Exception {
        Document doc = new Document();
        doc.setGuid("g1");
        doc.setOutputFormat("pdf");
        doc.setPages(new byte[][] {{1}, {2, 3}});
        assertEquals("{\"Guid\":\"g1\",\"Pages\":[\"AQ==\",\"AgM=\"],\"NumberOfPages\":0,\"OutputFormat\":\"pdf\"}",
                new ObjectMapper().writeValueAsString(doc));

        JAXBContext ctx = JAXBContext.newInstance(Document.class);
        StringWriter xml = new StringWriter();
        ctx.createMarshaller().marshal(doc, xml);
        Document back = (Document) ctx.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
        assertEquals("g1", back.getGuid());
        assertArrayEquals(new byte[] {2, 3}, back.getPages()[1]);
    }
}
