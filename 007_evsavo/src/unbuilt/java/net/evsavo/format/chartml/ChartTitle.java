/*
 * Reads a chart's c:title element into a rich text body, an overlay setting, an edge-mode manual
 * position and default text run properties. It also builds a default title body for callers that
 * have only title text. The constructor does all the reading. The getters return what it found,
 * with null for the body, position or properties when their elements are absent.
 */
package net.evsavo.format.chartml;

import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.drawingml.shape.TextRunProperties;
import net.evsavo.format.drawingml.text.RichTextBody;

public class ChartTitle {
    public static final double DEFAULT_CHART_TITLE_FONT_SZ_PT = 18.0;

    private RichTextBody body;

    private TextRunProperties textProps;

    private String titleOverlay = null;

    private Double[] edgeModeManualLayout;

    private ChartStyle style;

    public ChartTitle(XmlElement2 ndTitle) {
        final XmlElement2 ndRich = (XmlElement2) ndTitle.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                "c:tx/c:rich");
        if (ndRich != null) {
            body = RichTextBody.createFromXml(ndRich.toXmlString(), RichTextBody.class);
            // The body is given DEFAULT_CHART_TITLE_FONT_SZ_PT, 18 points, as its application
            // default font size.
            body.setAppDefaultFontSize(DEFAULT_CHART_TITLE_FONT_SZ_PT);
        }
        XmlElement2 ndTitleOverlay = (XmlElement2) ndTitle.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                "c:overlay");
        // A missing c:overlay element is stored as the string off; otherwise the val attribute is
        // kept as given.
        titleOverlay = ndTitleOverlay == null ? "off" : ndTitleOverlay.getAttribute("val");

        final XmlElement2 ndManualLayout = (XmlElement2) ndTitle.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                "c:layout/c:manualLayout");
        if (ndManualLayout != null) {
            final XmlElement2 ndXModeEdge = (XmlElement2) ndManualLayout.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                    "c:xMode[@val='edge']");
            final XmlElement2 ndYModeEdge = (XmlElement2) ndManualLayout.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                    "c:yMode[@val='edge']");
            // The position is kept only when both xMode and yMode are edge. c:x and c:y must then
            // exist and be numeric. They are stored as x at index 0 and y at index 1, so x 0.3 and
            // y 0.05 give {0.3, 0.05}.
            if (ndXModeEdge != null && ndYModeEdge != null) {
                final XmlElement2 ndX = (XmlElement2) ndManualLayout.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                        "c:x");
                final XmlElement2 ndY = (XmlElement2) ndManualLayout.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                        "c:y");
                edgeModeManualLayout = new Double[2];
                edgeModeManualLayout[0] = Double.valueOf(ndX.getAttribute("val")); // x
                edgeModeManualLayout[1] = Double.valueOf(ndY.getAttribute("val")); // y
            }
        }

        // read properties from within the chart doc text properties
        final XmlElement2 txPr = (XmlElement2) ndTitle.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:txPr");
        if (txPr != null) {
            // Only the first default run properties found under a:p/a:pPr in c:txPr are read.
            final XmlElement2 shapeTextProps = (XmlElement2) txPr.selectNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:p/a:pPr/a:defRPr");
            if (shapeTextProps != null)
                textProps = TextRunProperties.createFromXml(shapeTextProps.toXmlString(), TextRunProperties.class);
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
        return textProps;
    }


    public static RichTextBody createDefaultTitle(final String titleText, final ChartStyle.StyleDefinition titleStyle) {
        TextRunProperties titleProps;
        // The style's text properties are used only when both the style and its properties exist;
        // otherwise 18-point bold defaults are built.
        if (titleStyle != null && titleStyle.getTextProperties() != null) {
            titleProps = titleStyle.getTextProperties();
        } else {
            titleProps = createDefaultTextProperties();
        }
        return RichTextBody.createBodyWithText(titleText, titleProps);
    }

    private static TextRunProperties createDefaultTextProperties() {
        // Starts from empty properties and sets only font size and bold.
        final TextRunProperties titleProps = new TextRunProperties();
        titleProps.setFontSizePts(ChartTitle.DEFAULT_CHART_TITLE_FONT_SZ_PT);
        titleProps.isBold().setValue(true);
        return titleProps;
    }
}
