package net.evsavo.chart.chartdirector;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.format.drawingml.color.FillBrushFactory;
import net.evsavo.format.drawingml.shape.TextRunProperties;
import net.evsavo.format.drawingml.text.RichTextBody;

/**
 * This class helps format ChartML text with runs into CDML.
 */
public class ChartTextFormatter {

    private FillBrushFactory <Integer> fillBrush;

    private double dpiScale;

    public ChartTextFormatter(FillBrushFactory<Integer> fillBrushFactory, double dpiScaleFactor) {
        fillBrush = fillBrushFactory;
        dpiScale = dpiScaleFactor;
    }

    /**
     * Translate rich text formatted text into CDML
     *
     * @param textBody      ChartML text body
     * @param isVertAxis    Is for vertical axis
     * @return  Returns text decorated with CDML formatting
     */
    public String toCdml(RichTextBody textBody, boolean isVertAxis) {
        // A default size of 0 means no size attribute unless the properties set one.
        return toCdml(textBody, isVertAxis, 0);
    }

    public String toCdml(RichTextBody richTextBody, boolean isVertAxis, double defaultFontSize) {
        if (richTextBody == null)
            return null;
        StringBuffer cdmlBuf = new StringBuffer();
        cdmlBuf.append("<*block,angle=");
        int cdAngle = ChartUnits.toChartAngle(richTextBody.getBodyProperties().getRotation(), isVertAxis);
        cdmlBuf.append(String.valueOf(cdAngle));
        cdmlBuf.append("*>");

        for (RichTextBody.RichParagraph paragraph : richTextBody.getParagraphs()) {
            cdmlBuf.append("<*block*>");
            TextRunProperties defaultProperties =
                    paragraph.paragraphProperties.defaultProperties;
            StringBuffer propsBuffer = propertiesToCdml(defaultProperties, defaultFontSize);
            // Inject default paragraph properties
            cdmlBuf.append(propsBuffer);
            for (RichTextBody.RichRun run : paragraph.getRuns()) {
                StringBuffer runCdmlBuffer = runToCdml(run);
                cdmlBuf.append(runCdmlBuffer);
            }
            cdmlBuf.append("<*/*>");
        }
        cdmlBuf.append("<*/*>");
        return cdmlBuf.toString();
    }

    private StringBuffer runToCdml(RichTextBody.RichRun run) {
        StringBuffer cdmlBuf = new StringBuffer();
        cdmlBuf.append("<*block*>");
        if (run.charProperties != null) {
            TextRunProperties runProperties = run.charProperties;
            // Runs get no default size, so a run without its own size inherits the paragraph's
            // size.
            cdmlBuf.append(propertiesToCdml(runProperties, 0));
        }
        cdmlBuf.append(run.getText());
        cdmlBuf.append("<*/*>");
        return cdmlBuf;
    }

    /**
     * Builds a CDML tag encoding these properties.
     *
     * @param properties TextRunProperties
     * @param defaultFontSize font size used when the properties give none; 0 for none
     * @return StringBuffer with the CDML tag
     */
    public StringBuffer propertiesToCdml(TextRunProperties properties, double defaultFontSize) {
        // Specify font typeface if there is one.
        AttributeBlock block = new AttributeBlock();
        // Bold and italic are folded into the face name, e.g. "Arial Bold Italic". If only bold or
        // italic is set, the unset typeface value is still used.
        if (properties.getTypeface().isSet() || properties.isBold().isSet() || properties.isItalic().isSet()) {
            String typeface = properties.getTypeface().getValue();
            if (properties.isBold().getValue())
                typeface += " Bold";
            if (properties.isItalic().getValue())
                typeface += " Italic";

            block.addAttribute("font", typeface);
        }
        if (properties.isSubScript()) {
            block.addAttribute("sub", "1");
        }
        if (properties.isSuperScript()) {
            block.addAttribute("super", "1");
        }
        // Specify font size if known, scaled by the dpi factor.
        double fontSize = defaultFontSize;
        if (properties.getFontSize() != null) {
            fontSize = properties.getFontSizePts();
        }
        // The size is scaled from 96 dpi; for example, 12pt at 1.5 gives "18.0".
        if (fontSize != 0.0) {
            block.addAttribute("size", String.valueOf(fontSize * dpiScale));
        }

        // Specify font colour as a hex value
        if (properties.getFill() != null) {
            Integer fontColor = fillBrush.createFill(properties.getFill());
            String fontHexColor = ChartUnits.toHex(fontColor);
            block.addAttribute("color", fontHexColor);
        }
        return block.build();
    }

    private static class AttributeBlock {

        /**
         * A HashMap means the attribute order in the output is not fixed.
         */
        private HashMap<String, String> attributes = new HashMap<>();

        public AttributeBlock() {
        }

        public void addAttribute(String attributeName, String value) {
            attributes.put(attributeName, value);
        }

        public StringBuffer build() {
            StringBuffer out = new StringBuffer();
            out.append("<*");

            boolean first = true;
            for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                //Don't add empty attributes onto block
                if (attribute.getValue() != null && attribute.getValue().isEmpty()) {
                    continue;
                }
                //Only add comma delimiting after first attribute
                if (!first) {
                    out.append(",");
                }

                out.append(attribute.getKey());
                out.append("=");
                out.append(attribute.getValue());
                first = false;
            }

            out.append("*>");

            return out;
        }
    }

}
