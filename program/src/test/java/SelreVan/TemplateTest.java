package SelreVan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;
import java.util.TimeZone;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

class TemplateTest {

    @Test
    void readsBackWhatItWritesAsJsonAndXml() throws Exception {
        ObjectMapper json = new ObjectMapper();
        Template t = json.readValue("{\"License\":\"key-from-header\",\"Guid\":\"g1\",\"Parameters\":"
                + "[{\"Name\":\"count\",\"Value\":{\"ParamType\":\"number\",\"RawValue\":\"5\"}}]}", Template.class);
        assertEquals("key-from-header", t.getLicenseFromHeader());
        assertEquals(5, t.getParameters()[0].getValue().getValue());

        String written = json.writeValueAsString(t);
        assertTrue(written.contains("\"License\":\"key-from-header\""), written);
        assertEquals(written, json.writeValueAsString(json.readValue(written, Template.class)));

        JAXBContext ctx = JAXBContext.newInstance(Template.class);
        StringWriter xml = new StringWriter(), again = new StringWriter();
        ctx.createMarshaller().marshal(t, xml);
        ctx.createMarshaller().marshal(ctx.createUnmarshaller().unmarshal(new StringReader(xml.toString())), again);
        assertEquals(xml.toString(), again.toString());
    }

    @Test
    void dateReadsBackInAZoneOtherThanUsOrGmt() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
            Date d = new Date(1700000000000L);
            assertEquals(d, new ParamValue(d).getValue());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
