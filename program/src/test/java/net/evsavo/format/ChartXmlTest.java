package net.evsavo.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.evsavo.document.HSLColor;
import net.evsavo.document.RgbColor;

class ChartXmlTest {

    @Test
    void fillsAColumnChartWithTheSampleSeries(@TempDir Path dir) throws Exception {
        String c = "http://schemas.openxmlformats.org/drawingml/2006/chart";
        Path in = Files.writeString(dir.resolve("chart1.xml"), "<c:chartSpace xmlns:c=\"" + c + "\"><c:chart><c:plotArea>"
                + "<c:barChart><c:barDir val=\"col\"/><c:grouping val=\"clustered\"/><c:ser><c:idx val=\"0\"/><c:order val=\"0\"/>"
                + "<c:tx><c:v>Price</c:v></c:tx></c:ser><c:axId val=\"1\"/><c:axId val=\"2\"/></c:barChart>"
                + "<c:catAx><c:axId val=\"1\"/><c:axPos val=\"b\"/><c:crossAx val=\"2\"/></c:catAx>"
                + "<c:valAx><c:axId val=\"2\"/><c:axPos val=\"l\"/><c:crossAx val=\"1\"/></c:valAx></c:plotArea></c:chart></c:chartSpace>");
        Path out = dir.resolve("out.xml");
        ChartXml.main(new String[] {in.toString(), out.toString()});

        String xml = Files.readString(out, StandardCharsets.UTF_8);
        assertEquals(3, xml.split("<c:ser>").length - 1, xml);
        assertTrue(xml.contains("<c:v>Series 3</c:v>") && xml.contains("<c:v>category 2</c:v>") && !xml.contains("Price"), xml);
    }

    @Test
    void pureRedComesBackRedFromHsl() {
        // red's hue is 1.0, the end of the circle, which must wrap to the first sector
        assertEquals(new RgbColor(255, 0, 0), new HSLColor(new RgbColor(255, 0, 0)).toRgb());
    }
}
