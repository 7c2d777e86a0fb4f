/*
 * Reads a chart title element into its parts: the rich text body, the overlay flag, an x,y
 * position taken from a manual layout only when both axes use edge mode, and default text run
 * properties from txPr. Each part stays null when its element is absent, and callers test that
 * through the getters. A static helper builds a title body from plain text when the chart has no
 * rich title, using the style's text properties or a bold 18 point default.
 */
package net.evsavo.format.chartml;

import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.drawingml.shape.TextRunProperties;
import net.evsavo.format.drawingml.text.RichTextBody;

public class ChartTitle {
    private RichTextBody body;
    private String titleOverlay = null;
    private Double[] edgeModeManualLayout;
    private TextRunProperties textProps;
    private ChartStyle style;

    /**
     * Point size used as the app default for rich title bodies and for the fallback text
     * properties.
     */
    public static final double DEFAULT_CHART_TITLE_FONT_SZ_PT = 18;

    public ChartTitle(XmlElement2 element) {

        XmlElement2 titleRichText = (XmlElement2) element.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tx/c:rich");
        if (titleRichText != null) {
            //<c:title><c:tx><c:rich><a:bodyPr/><a:p><a:pPr><a:defRPr/></a:pPr><a:r><a:t>chart title</a:t></a:r></a:p></c:rich></c:tx>
            body = RichTextBody.createFromXml(titleRichText.toXml(), RichTextBody.class);
            // Passes the 18 point title default to the parsed body as its app default font size.
            body.setAppDefaultFontSize(DEFAULT_CHART_TITLE_FONT_SZ_PT);
        }

        XmlElement2 overlayElement = (XmlElement2) element.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:overlay");
        // A missing c:overlay element is recorded as off; otherwise its val attribute is kept as
        // read.
        titleOverlay = overlayElement == null ? "off" : overlayElement.readAttribute("val");

        XmlElement2 manualLayoutElement = (XmlElement2) element.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:layout/c:manualLayout");
        if (manualLayoutElement != null) {
            XmlElement2 xMode = (XmlElement2) manualLayoutElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:xMode[@val='edge']");
            XmlElement2 yMode = (XmlElement2) manualLayoutElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:yMode[@val='edge']");
            // Both xMode and yMode must be edge; if either is missing or has another value, the
            // layout array stays null and hasEdgeModeManualLayout returns false.
            if (xMode != null && yMode != null) {
                XmlElement2 xElement = (XmlElement2) manualLayoutElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:x");
                XmlElement2 y = (XmlElement2) manualLayoutElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:y");
                // Index 0 holds the val of c:x and index 1 the val of c:y, each parsed with
                // Double.valueOf.
                edgeModeManualLayout = new Double[2];
                edgeModeManualLayout[0] = Double.valueOf(xElement.readAttribute("val"));
                edgeModeManualLayout[1] = Double.valueOf(y.readAttribute("val"));
            }
        }

        XmlElement2 txPrElement = (XmlElement2) element.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:txPr");
        if (txPrElement != null) {
            // Only the defRPr found on the a:p/a:pPr path is used; textProps stays null if txPr
            // lacks it.
            XmlElement2 defRPrElement = (XmlElement2) txPrElement.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:p/a:pPr/a:defRPr");
            if (defRPrElement != null) {
                textProps = TextRunProperties.createFromXml(defRPrElement.toXml(), TextRunProperties.class);
            }
        }

    }
    public RichTextBody getTextBody() {
        return body;
    }

    public String getTitleOverlay() {
        return titleOverlay;
    }

    public boolean hasEdgeModeManualLayout() {
        return edgeModeManualLayout != null;
    }
    public Double[] getEdgeModeManualLayout() {
        return edgeModeManualLayout;
    }

    public TextRunProperties getDefaultProps() {
        return this.textProps;
    }


    /**
     * Prefers the style definition's text properties; a null style or one without defRPr falls
     * back to bold 18 point.
     */
    public static RichTextBody createDefaultTitle(String val, ChartStyle.StyleDefinition chartTitleStyle) {
        TextRunProperties textProperties = null;
        if(chartTitleStyle != null && chartTitleStyle.getTextProperties() != null)
            textProperties = chartTitleStyle.getTextProperties();
        else
            textProperties = createDefaultTextProperties();

        return RichTextBody.createBodyWithText(val, textProperties);
    }

    private static TextRunProperties createDefaultTextProperties()
     {
        TextRunProperties textProps = new TextRunProperties();
        textProps.setFontSizePts(DEFAULT_CHART_TITLE_FONT_SZ_PT);
        textProps.isBold().setValue(true);
        return textProps;
    }

}
