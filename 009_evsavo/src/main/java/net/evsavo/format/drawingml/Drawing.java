/*
 * Reads diagram drawing XML text into a tree of shape objects and computes a combined size from
 * the shapes' positions. The constructor parses the text and looks up dsp:spTree only when the
 * root element is dsp:drawing. Each dsp:sp under that tree becomes a Shape, which builds its
 * properties, text body and text transform from child elements. A lookup that finds no element
 * leaves a null, and the getters pass that null on rather than throwing. SolidFill reads the
 * static theme in DrawingMLGraphics while it is built, so scheme colors are resolved only if that
 * theme was set before the Drawing is constructed.
 */
package net.evsavo.format.drawingml;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;

import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.XmlNodeList;

public class Drawing {

    /**
     * Null when the root is not dsp:drawing or holds no dsp:spTree; getShapes then returns null.
     */
    private ShapeTree shapeTree;

    public Drawing(String xmlText) throws TinyException {
        // The text is encoded with the platform default charset before it is handed to the XML
        // parser.
        XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(xmlText.getBytes()));
        XmlElement2 root = doc.getRoot();

        String name = root.getQualifiedName2();
        // Any other root name leaves shapeTree null instead of failing.
        if (name.equals("dsp:drawing"))
            shapeTree = findShapeTree(root);
    }

    /**
     * Scans every shape that has both an offset and extents and tracks the smallest left and top
     * edges and the largest right and bottom edges, where right is x + cx and bottom is y + cy.
     * Shapes missing either part are skipped.
     */
    public Transform2D.Extents getExtents() {
        // Starting at the extreme long values lets the first usable shape replace all four bounds.
        long left = Long.MAX_VALUE;
        long top = Long.MAX_VALUE;
        long right = Long.MIN_VALUE;
        long bottom = Long.MIN_VALUE;
        Object[] shapes = getShapes();

        for (int i = 0; i < shapes.length; i++) {
            Shape shape = (Shape) shapes[i];
            Transform2D.Offset offset = shape.getOffset();
            Transform2D.Extents extents = shape.getExtents();

            if (offset != null && extents != null) {
                long shapeXLeft = offset.getX();
                // Example: x 100 with cx 200 gives a right edge of 300.
                long shapeXRight = (shapeXLeft + extents.getCx());

                if (left > shapeXLeft)
                    left = shapeXLeft;

                if (right < shapeXRight)
                    right = shapeXRight;

                long shapeYTop = offset.getY();
                long shapeYBottom = (shapeYTop + extents.getCy());

                if (top > shapeYTop)
                    top = shapeYTop;

                if (bottom < shapeYBottom)
                    bottom = shapeYBottom;
            }
        }

        // Returns the sums left + right and top + bottom. For a single shape at x 100, cx 200, y
        // 50, cy 40 this is (100 + 300, 50 + 90) = (400, 140). With no usable shape, each sum is
        // Long.MAX_VALUE + Long.MIN_VALUE, which is -1.
        return new Transform2D.Extents((left + right), (top + bottom));
    }

    public Object[] getShapes() {
        // Returns a new array of Shape objects in the document order of the dsp:sp elements, or
        // null when no tree was found.
        return (shapeTree != null) ? shapeTree.getShapeArray() : null;
    }

    private ShapeTree findShapeTree(XmlElement2 root) {
        XmlNode node = root.selectNodeWithNamespaces("dsp", "http://schemas.microsoft.com/office/drawing/2008/diagram", "dsp:spTree");
        // When no dsp:spTree exists, the current field is returned, and it is still null while the
        // constructor runs.
        return (node != null) ? new ShapeTree((XmlElement2) node) : shapeTree;
    }

    /**
     * Holds one Shape per dsp:sp element found under the given element, built once in the
     * constructor.
     */
    private static class ShapeList {

        private ArrayList shapes;

        public ShapeList(XmlElement2 shapeTree) {
            shapes = findShapes(shapeTree);
        }

        public Object[] getShapeArray() {
            return shapes.toArray();
        }

        private ArrayList findShapes(XmlElement2 shapeTree) {
            ArrayList array = new ArrayList();
            XmlNodeList nodes = shapeTree.selectNodesWithNamespaces("dsp", "http://schemas.microsoft.com/office/drawing/2008/diagram", "dsp:sp");

            // A null node list yields an empty list, so getShapeArray then returns a zero-length
            // array.
            if (nodes != null) {
                Iterator iter = nodes.iterator();

                while (iter.hasNext()) {
                    array.add(new Shape((XmlElement2) iter.next()));
                }
            }

            return array;
        }
    }

    /**
     * Adds nothing to ShapeList; it is the list built from a dsp:spTree element.
     */
    private static class ShapeTree extends ShapeList {

        public ShapeTree(XmlElement2 shapeTree) {
            super(shapeTree);
        }
    }

    /**
     * Wraps one dsp:sp element. Geometry, position, outline and fill come from its dsp:spPr child,
     * text comes from dsp:txBody, and a separate text transform comes from dsp:txXfrm. Each getter
     * returns null when the element behind it is absent.
     */
    public static class Shape {

        private ShapeProperties shapeProperties;
        private TextBody2 textBody;
        private Transform2D textTransform2D;

        public Shape(XmlElement2 shapeElement) {
            shapeProperties = findShapeProperties(shapeElement);
            textBody = findTextBody(shapeElement);
            textTransform2D = findTextTransform2D(shapeElement);
        }

        public PresetGeometry.PresetShape getPresetShape() {
            return (shapeProperties != null) ? shapeProperties.getPresetShape() : null;
        }

        public Transform2D.Offset getOffset() {
            return (shapeProperties != null) ? shapeProperties.getOffset() : null;
        }

        public Transform2D.Extents getExtents() {
            return (shapeProperties != null) ? shapeProperties.getExtents() : null;
        }

        /**
         * Returns a list of paragraphs, each of which is itself a list of TextRun objects.
         */
        public ArrayList getText() {
            return (textBody != null) ? textBody.getParagraphs() : null;
        }

        public Transform2D getTextTransform2D() {
            return textTransform2D;
        }

        public Outline getOutline() {
            return (shapeProperties != null) ? shapeProperties.getOutline() : null;
        }

        public SolidFill getFill() {
            return (shapeProperties != null) ? shapeProperties.getFill() : null;
        }

        private ShapeProperties findShapeProperties(XmlElement2 shapeElement) {
            ShapeProperties shapeProperties = null;
            XmlNode node = shapeElement.selectNodeWithNamespaces("dsp", "http://schemas.microsoft.com/office/drawing/2008/diagram", "dsp:spPr");

            if (node != null)
                shapeProperties = new ShapeProperties((XmlElement2) node);

            return shapeProperties;
        }

        private TextBody2 findTextBody(XmlElement2 shapeElement) {
            TextBody2 textBody = null;
            XmlNode node = shapeElement.selectNodeWithNamespaces("dsp", "http://schemas.microsoft.com/office/drawing/2008/diagram", "dsp:txBody");

            if (node != null)
                textBody = new TextBody2((XmlElement2) node);

            return textBody;
        }

        private Transform2D findTextTransform2D(XmlElement2 shapeElement) {
            XmlNode node = shapeElement.selectNodeWithNamespaces("dsp", "http://schemas.microsoft.com/office/drawing/2008/diagram", "dsp:txXfrm");
            return (node != null) ? new Transform2D((XmlElement2) node) : null;
        }
    }

    /**
     * Built from dsp:spPr. Each part comes from one DrawingML child (a:prstGeom, a:xfrm, a:ln,
     * a:solidFill) and stays null when that child is missing.
     */
    private static class ShapeProperties {

        private Transform2D transform;
        private PresetGeometry geometry;
        private Outline outline;
        private SolidFill fill;

        public ShapeProperties(XmlElement2 shapePropertiesElement) {
            geometry = findGeometry(shapePropertiesElement);
            transform = findTransform(shapePropertiesElement);
            outline = findOutline(shapePropertiesElement);
            fill = findFill(shapePropertiesElement);
        }

        public PresetGeometry.PresetShape getPresetShape() {
            return (geometry != null) ? geometry.getPresetShape() : null;
        }

        public Transform2D.Offset getOffset() {
            return (transform != null) ? transform.getOffset() : null;
        }

        public Transform2D.Extents getExtents() {
            return (transform != null) ? transform.getExtents() : null;
        }

        public Outline getOutline() {
            return outline;
        }

        public SolidFill getFill() {
            return fill;
        }

        private PresetGeometry findGeometry(XmlElement2 shapePropertiesElement) {
            PresetGeometry geometry = null;
            XmlNode node = shapePropertiesElement.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:prstGeom");

            if (node != null)
                geometry = new PresetGeometry((XmlElement2) node);

            return geometry;
        }

        private Transform2D findTransform(XmlElement2 shapePropertiesElement) {
            Transform2D transform = null;
            XmlNode node = shapePropertiesElement.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:xfrm");

            if (node != null)
                transform = new Transform2D((XmlElement2) node);

            return transform;
        }

        private Outline findOutline(XmlElement2 shapePropertiesElement) {
            XmlNode node = shapePropertiesElement.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln");
            return (node != null) ? new Outline((XmlElement2) node) : null;
        }

        private SolidFill findFill(XmlElement2 shapePropertiesElement) {
            XmlNode node = shapePropertiesElement.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill");
            return (node != null) ? new SolidFill((XmlElement2) node) : null;
        }
    }

    /**
     * Turns dsp:txBody into a list with one entry per a:p element, each entry being that
     * paragraph's list of TextRun objects.
     */
    private static class TextBody2 {

        private ArrayList paragraphs;

        public TextBody2(XmlElement2 textBodyElement) {
            paragraphs = findParagraphs(textBodyElement);
        }

        public ArrayList getParagraphs() {
            return paragraphs;
        }

        private ArrayList findParagraphs(XmlElement2 textBodyElement) {
            ArrayList array = new ArrayList();
            XmlNodeList nodes = textBodyElement.selectNodesWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:p");
            Iterator iter = nodes.iterator();

            while (iter.hasNext()) {
                array.add(findRuns((XmlElement2) iter.next()));
            }

            return array;
        }

        /**
         * Builds one TextRun per a:r element, in order. A run without a:t gets empty text, and a
         * run without an sz attribute on a:rPr gets size 1200. The sz value is parsed as an int,
         * so a non-numeric value throws NumberFormatException.
         */
        private ArrayList findRuns(XmlElement2 paragraphElement) {
            ArrayList array = new ArrayList();
            XmlNodeList nodes = paragraphElement.selectNodesWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:r");
            Iterator iter = nodes.iterator();

            while (iter.hasNext()) {
                XmlElement2 runElement = (XmlElement2) iter.next();
                XmlNode node;
                String text = "";
                int fontSize = 1200;
                node = runElement.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:t");
                if (node != null)
                    text = ((XmlElement2) node).getText();

                node = runElement.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:rPr");
                if (node != null && ((XmlElement2) node).hasAttribute("sz"))
                    fontSize = Integer.parseInt(((XmlElement2) node).readAttribute("sz"));

                array.add(new TextRun(fontSize, text));
            }

            return array;
        }

        /**
         * Joins the a:t text of every run in a paragraph with no separator; runs "Hello " and
         * "world" give "Hello world".
         */
        private String collectText(XmlElement2 paragraphElement) {
            StringBuffer buffer = new StringBuffer();
            XmlNodeList nodes = paragraphElement.selectNodesWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:r");
            Iterator iter = nodes.iterator();

            while (iter.hasNext()) {
                XmlNode node = ((XmlElement2) iter.next()).selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:t");

                if (node != null)
                    buffer.append(((XmlElement2) node).getText());
            }

            return buffer.toString();
        }
    }

    /**
     * Pairs a run's size, either as read from sz or the 1200 default, with its text.
     */
    public static class TextRun {

        private int sz;
        private String text;

        public TextRun(int size, String text) {
            this.sz = size;
            this.text = text;
        }

        public int getSize() {
            return sz;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * Built from a:ln. The width comes from the w attribute and is 0 when that attribute is
     * absent; an optional a:solidFill child gives the line color.
     */
    public static class Outline {

        private SolidFill solidFill;
        private long lineWidth = 0L;

        public Outline(XmlElement2 outlineElement) {
            // Long.parseLong throws NumberFormatException on a non-numeric w.
            if (outlineElement.hasAttribute("w"))
                lineWidth = Long.parseLong(outlineElement.readAttribute("w"));

            solidFill = findSolidFill(outlineElement);
        }

        public long getLineWidth() {
            return lineWidth;
        }

        public SolidFill getFill() {
            return solidFill;
        }

        private SolidFill findSolidFill(XmlElement2 outlineElement) {
            XmlNode node = outlineElement.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill");
            return (node != null) ? new SolidFill((XmlElement2) node) : null;
        }
    }

    /**
     * Built from a:xfrm or dsp:txXfrm. The a:off child gives the position and a:ext gives the
     * size, and each is null when its child is missing.
     */
    public static class Transform2D {

        private Offset offset;
        private Extents extents;

        /**
         * A missing attribute reads as 0, while a present but non-numeric one throws
         * NumberFormatException.
         */
        private static long getAttributeAsLongOrZero(XmlElement2 element, String name) {
            return (element.hasAttribute(name)) ? Long.parseLong(element.readAttribute(name)) : 0L;
        }

        public Transform2D(XmlElement2 transformElement) {
            offset = findOffset(transformElement);
            extents = findExtents(transformElement);
        }

        public Offset getOffset() {
            return offset;
        }

        public Extents getExtents() {
            return extents;
        }

        private Offset findOffset(XmlElement2 float2DElement) {
            Offset offset = null;
            XmlNode node = float2DElement.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:off");

            if (node != null)
                offset = new Offset((XmlElement2) node);

            return offset;
        }

        private Extents findExtents(XmlElement2 float2DElement) {
            Extents extents = null;
            XmlNode node = float2DElement.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ext");

            if (node != null)
                extents = new Extents((XmlElement2) node);

            return extents;
        }

        /**
         * Holds x and y as read from a:off, with 0 for any missing attribute.
         */
        public static class Offset {

            private long x;
            private long y;

            public Offset(XmlElement2 offsetElement) {
                x = getAttributeAsLongOrZero(offsetElement, "x");
                y = getAttributeAsLongOrZero(offsetElement, "y");
            }

            public long getX() {
                return x;
            }

            public long getY() {
                return y;
            }
        }

        /**
         * Holds width cx and height cy, either read from a:ext or built directly by
         * Drawing.getExtents for the combined size.
         */
        public static class Extents {

            private long cx;
            private long cy;

            public Extents(XmlElement2 extentsElement) {
                cx = getAttributeAsLongOrZero(extentsElement, "cx");
                cy = getAttributeAsLongOrZero(extentsElement, "cy");
            }

            public Extents(long cx, long cy) {
                this.cx = cx;
                this.cy = cy;
            }

            public long getCx() {
                return cx;
            }

            public long getCy() {
                return cy;
            }
        }
    }

    public static class PresetGeometry {

        private PresetShape presetShape;

        public PresetGeometry(XmlElement2 presetGeometryElement) {
            presetShape = findPresetShape(presetGeometryElement);
        }

        public PresetShape getPresetShape() {
            return presetShape;
        }

        /**
         * Maps a prst of "rect" or "ellipse" to a marker subclass. Any other name, or a missing
         * prst, gives null, which Shape.getPresetShape passes on.
         */
        private PresetShape findPresetShape(XmlElement2 presetGeometryElement) {
            PresetShape presetShape = null;
            if (presetGeometryElement.hasAttribute("prst")) {
                String shapeName = presetGeometryElement.readAttribute("prst");
                if (shapeName.equals("rect"))
                    presetShape = new RectangleShape();
                else if (shapeName.equals("ellipse"))
                    presetShape = new EllipseShape();
            }

            return presetShape;
        }

        /**
         * Carries no data; callers tell shapes apart by which subclass they get.
         */
        public static class PresetShape {}

        public static class RectangleShape extends PresetShape {}

        public static class EllipseShape extends PresetShape {}
    }

    /**
     * Resolves an a:solidFill color, reading only an a:schemeClr child. That child's val attribute
     * names a theme color, and an optional a:alpha child sets the transparency. Without a theme or
     * a schemeClr child, the color stays the opaque black set by the RgbColor constructor.
     */
    public static class SolidFill {

        private RgbColor color;

        public SolidFill(XmlElement2 solidFillElement) {
            color = new RgbColor();
            XmlNode node = solidFillElement.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:schemeClr");
            if (node != null) {
                XmlElement2 schemeClrElement = (XmlElement2) node;
                if (schemeClrElement.hasAttribute("val")) {
                    String colorName = schemeClrElement.readAttribute("val");
                    // Static theme set by DrawingMLGraphics.render before the Drawing is parsed;
                    // when it is null, the RGB channels stay 0, 0, 0.
                    Theme theme = DrawingMLGraphics.getTheme();
                    if (theme != null) {
                        // The theme value is read as six hex digits in red, green, blue order, so
                        // "1A2B3C" gives red 26, green 43 and blue 60.
                        String rgbValue = theme.getColorScheme().getColor(colorName).getValue();
                        int red = Integer.decode("0x" + rgbValue.substring(0, 2));
                        int green = Integer.decode("0x" + rgbValue.substring(2, 4));
                        int blue = Integer.decode("0x" + rgbValue.substring(4, 6));
                        color.setR(red);
                        color.setG(green);
                        color.setB(blue);
                    }
                }
                // Read even when val is missing, because alpha is a separate child of a:schemeClr.
                String alphaValue = findColorValue("alpha", schemeClrElement);
                if (alphaValue != null) {
                    // The value is in thousandths of a percent and is scaled to 0..255, so 60000
                    // is stored as 153.
                    int alpha = (int) Math.round(Integer.parseInt(alphaValue) * 255 / 100000.0);
                    color.a = alpha;
                }
            }
        }

        public RgbColor getColor() {
            return color;
        }

        /**
         * Returns the val attribute of the child element a:<name>, or null when either the child
         * or the attribute is missing.
         */
        private String findColorValue(String name, XmlElement2 parent) {
            XmlNode node = parent.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:" + name);
            if (node != null) {
                XmlElement2 valElement = (XmlElement2) node;
                if (valElement.hasAttribute("val"))
                    return valElement.readAttribute("val");
            }
            return null;
        }
    }

    /**
     * Channels start as opaque black: r, g and b are 0 and a is 255.
     */
    public static class RgbColor {

        int a;    // 0..255
        int r;    // 0..255
        int g;    // 0..255
        int b;    // 0..255

        public RgbColor() {
            b = 0;
            g = 0;
            r = 0;
            a = 255;
        }

        public int getR() {return r;}

        public int getG() {return g;}

        public int getB() {return b;}

        public int getA() {return a;}

        public void setR(int r) {this.r = r;}

        public void setG(int g) {this.g = g;}

        public void setB(int b) {this.b = b;}

        public void setA(int a) {this.a = 2 * a;}
    }
}
