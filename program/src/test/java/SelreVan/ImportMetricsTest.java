package SelreVan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.xml.bind.JAXBContext;

import net.evsavo.xmlreport.ImportInfo;

import org.junit.jupiter.api.Test;

class ImportMetricsTest {

    @Test
    void carriesTheImportTreeToJsonAndXml() throws Exception {
        ImportInfo root = new ImportInfo(ImportInfo.IMPORT_TYPE_1, "import", "main.docx");
        root.addChildren(List.of(new ImportInfo(ImportInfo.IMPORT_TYPE_2, "sub", "sub.docx")));
        ImportMetrics metrics = new ImportMetrics(root);

        assertEquals("{\"Type\":\"1\",\"Tag\":\"import\",\"FileName\":\"main.docx\",\"Children\":"
                        + "[{\"Type\":\"2\",\"Tag\":\"sub\",\"FileName\":\"sub.docx\",\"Children\":null}]}",
                new ObjectMapper().writeValueAsString(metrics));

        JAXBContext ctx = JAXBContext.newInstance(ImportMetrics.class);
        StringWriter xml = new StringWriter();
        ctx.createMarshaller().marshal(metrics, xml);
        ImportMetrics back = (ImportMetrics) ctx.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
        assertEquals("sub.docx", back.getChildren()[0].getFileName());
        assertNull(back.getChildren()[0].getChildren());
    }
}
