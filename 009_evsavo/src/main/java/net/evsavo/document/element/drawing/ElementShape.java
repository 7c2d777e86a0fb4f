/*
 * Models a drawing shape whose properties live as XML fragment strings (the shape-properties text
 * and the style-reference text) and are read on demand. Each getter parses the fragment, selects a
 * node by a prefixed path using the a/wps namespace map, and turns attribute values into offsets,
 * widths, colors, caps, joins, arrows and guides. When the shape properties lack a value, several
 * getters fall back to the style reference and resolve it through the theme, so those branches
 * need a theme set first. Freeform outlines are built with beginPath, currentPath and endPath,
 * which push onto a stack and move finished paths into a list, while a ListBody holds child
 * elements such as a textbox.
 */
package net.evsavo.document.element.drawing;

import java.awt.Color;
import java.awt.geom.Path2D;
import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.evsavo.chart.ModifiedColorProperty;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.OutlineStyle;
import net.evsavo.document.RgbColor;
import net.evsavo.document.Theme;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.XmlNodeList;

/**
 * A shape such as rectangle, circle, custom shape.
 */
public class ElementShape extends ElementPict implements IElementBody {
    /**
     * Prefix map passed to every XPath selection; all select paths below use only the a and wps
     * prefixes registered in the static block.
     */
    private static final Map<String, String> NAMESPACES = new HashMap<String, String>();

    /**
     * Supplies outline styles and scheme colors for the style-reference fallbacks; the copy
     * constructor does not carry it over, so a copy has none until setTheme.
     */
    private Theme theme;
    /**
     * Tri-state: null means unset, which hasFlag reports and isFlag reads as false.
     */
    private Boolean flag;
    /**
     * Child elements of the shape; getTextbox scans it for the first textbox.
     */
    private ListBody body;

    private Note fillInfo;
    private Label lineInfo;
    private Description outlineInfo;
    /**
     * Its getLabel() text is the wps:style fragment consulted when the shape properties give no
     * width, color or cap.
     */
    private BorderSet styleRef;
    /**
     * Its getName() text is the wps:spPr fragment that nearly every getter parses, so it must be
     * set before those getters are called.
     */
    private DrawingShape shapeProps;
    private Title textProps;
    private Caption effects;
    /**
     * Finished paths in the order endPath closed them; null until the first endPath.
     */
    private List<Path> paths;
    /**
     * Open paths, innermost first: beginPath pushes at the front and endPath pops from the front,
     * so nested paths close innermost first.
     */
    private Deque<Path> pathStack;

    static {
        NAMESPACES.put("a", "http://schemas.openxmlformats.org/drawingml/2006/main");
        NAMESPACES.put("wps", "http://schemas.microsoft.com/office/word/2010/wordprocessingShape");
    }

    public ElementShape(Boolean flag) {
        init(flag);
    }

    public ElementShape(ElementPict source, Boolean flag) {
        super(source);
        init(flag);
    }

    /**
     * Shared by both non-copy constructors; the body is always bound back to this shape.
     */
    private void init(Boolean flag) {
        this.flag = flag;
        body = new ListBody(this);
    }

    /**
     * Each optional part is rebuilt through its own constructor only when present. The paths list
     * is new but holds the same Path objects as the source, so changing a Path's ops shows in both
     * shapes. The open-path stack is not copied.
     */
    public ElementShape(ElementShape shape) {
        super(shape);
        flag = shape.flag;
        body = new ListBody(this);
        if (shape.fillInfo != null)
            fillInfo = new Note(shape.fillInfo);
        if (shape.lineInfo != null)
            lineInfo = new Label(shape.lineInfo);
        if (shape.outlineInfo != null)
            outlineInfo = new Description(shape.outlineInfo);
        if (shape.styleRef != null)
            styleRef = new BorderSet(shape.styleRef);
        if (shape.shapeProps != null)
            shapeProps = new DrawingShape(shape.shapeProps);
        if (shape.textProps != null)
            textProps = new Title(shape.textProps);
        if (shape.effects != null)
            effects = new Caption(shape.effects);
        if (shape.paths != null) {
            paths = new LinkedList<Path>();
            paths.addAll(shape.paths);
        }
    }

    public Theme getTheme() {
        return theme;
    }

    public void setTheme(Theme theme) {
        this.theme = theme;
    }

    public boolean hasFlag() {
        return flag != null;
    }

    public boolean isFlag() {
        return (hasFlag() ? flag : false);
    }

    public boolean hasFillInfo() {
        return fillInfo != null;
    }

    public Note getFillInfo() {
        return fillInfo;
    }

    public void setFillInfo(Note fillInfo) {
        this.fillInfo = fillInfo;
    }

    public boolean hasLineInfo() {
        return lineInfo != null;
    }

    public Label getLineInfo() {
        return lineInfo;
    }

    public void setLineInfo(Label lineInfo) {
        this.lineInfo = lineInfo;
    }

    public boolean hasOutlineInfo() {
        return outlineInfo != null;
    }

    public Description getOutlineInfo() {
        return outlineInfo;
    }

    public void setOutlineInfo(Description outlineInfo) {
        this.outlineInfo = outlineInfo;
    }

    public boolean hasStyleRef() {
        return styleRef != null;
    }

    public BorderSet getStyleRef() {
        return styleRef;
    }

    public void setStyleRef(BorderSet styleRef) {
        this.styleRef = styleRef;
    }

    public boolean hasShapeProps() {
        return shapeProps != null;
    }

    public DrawingShape getShapeProps() {
        return shapeProps;
    }

    public void setShapeProps(DrawingShape shapeProps) {
        this.shapeProps = shapeProps;
    }

    public boolean hasTextProps() {
        return textProps != null;
    }

    public Title getTextProps() {
        return textProps;
    }

    public void setTextProps(Title textProps) {
        this.textProps = textProps;
    }

    public boolean hasEffects() {
        return effects != null;
    }

    public Caption getEffects() {
        return effects;
    }

    public void setEffects(Caption effects) {
        this.effects = effects;
    }

    /**
     * Reads x from a:off in the transform, for example x="914400" returns 914400; a missing
     * element or attribute gives 0.
     */
    public int getOffsetX() {
        int x = 0;
        XmlElement2 off = selectElement(shapeProps.getName(), "/wps:spPr/a:xfrm/a:off");
        if (off != null && off.hasAttribute("x"))
            x += Integer.valueOf(off.readAttribute("x")).intValue();
        return x;
    }

    /**
     * Same lookup as getOffsetX for the y attribute, 0 when absent.
     */
    public int getOffsetY() {
        int y = 0;
        XmlElement2 off = selectElement(shapeProps.getName(), "/wps:spPr/a:xfrm/a:off");
        if (off != null && off.hasAttribute("y"))
            y += Integer.valueOf(off.readAttribute("y")).intValue();
        return y;
    }

    /**
     * Returns the prst name of the preset geometry, or an empty string when there is no a:prstGeom
     * or no prst attribute.
     */
    public String getGeometryName() {
        String shapeType = "";
        XmlElement2 el = selectElement(shapeProps.getName(), "/wps:spPr/a:prstGeom");
        if (el != null && el.hasAttribute("prst"))
            shapeType = el.readAttribute("prst");
        return shapeType;
    }

    /**
     * An explicit w on a:ln wins over the style. Otherwise lnRef idx picks a theme outline style,
     * for example idx="2" returns getOutlineStyle(2).getWidth().
     */
    public int getLineWidth() {
        XmlElement2 el = selectElement(shapeProps.getName(), "/wps:spPr/a:ln");
        if (el != null && el.hasAttribute("w"))
            return Integer.valueOf(el.readAttribute("w"));

        // This fallback is only reached when spPr has no explicit width, and it needs a theme.
        if (styleRef != null) {
            el = selectElement(styleRef.getLabel(), "/wps:style/a:lnRef");
            if (el != null && el.hasAttribute("idx")) {
                int idx = Integer.valueOf(el.readAttribute("idx"));
                return getTheme().getOutlineStyle(idx).getWidth();
            }
        }

        // Neither source gave a width, so after Diagnostics.throwIfDebug the result is 0.
        Diagnostics.throwIfDebug();
        return 0;
    }

    /**
     * Tries sources in a fixed order: explicit RGB, then scheme color with modifiers, then
     * explicit noFill (null, meaning no line), then the style's lnRef scheme color, and finally
     * black.
     */
    public java.awt.Color getLineColor() {
        XmlElement2 el = selectElement(shapeProps.getName(), "/wps:spPr/a:ln/a:solidFill/a:srgbClr");
        if (el != null)
            return new RgbColor("0x" + el.readAttribute("val")).getJavaColor();

        el = selectElement(shapeProps.getName(), "/wps:spPr/a:ln/a:solidFill/a:schemeClr");
        // Modifiers are looked up as children of this schemeClr in shade, lumMod, lumOff order,
        // each result replacing cp before it is resolved against the theme.
        if (el != null) {
            ModifiedColorProperty cp = new ModifiedColorProperty().withSchemeColor(el.readAttribute("val"));
            el = selectElement(shapeProps.getName(), "/wps:spPr/a:ln/a:solidFill/a:schemeClr/a:shade");
            if (el != null)
                cp = cp.withShade(Integer.valueOf(el.readAttribute("val")).intValue());
            el = selectElement(shapeProps.getName(), "/wps:spPr/a:ln/a:solidFill/a:schemeClr/a:lumMod");
            if (el != null)
                cp = cp.withHue(Integer.valueOf(el.readAttribute("val")).intValue());
            el = selectElement(shapeProps.getName(), "/wps:spPr/a:ln/a:solidFill/a:schemeClr/a:lumOff");
            if (el != null)
                cp = cp.withSaturation(Integer.valueOf(el.readAttribute("val")).intValue());
            return cp.resolve(getTheme(), null).getJavaColor();
        }

        // noFill is checked only after both solid fills miss, and returning null here keeps the
        // style fallback from supplying a color.
        el = selectElement(shapeProps.getName(), "/wps:spPr/a:ln/a:noFill");
        if (el != null)
            return null;

        // The style's lnRef color takes the same three modifiers as the spPr branch.
        if (styleRef != null) {
            el = selectElement(styleRef.getLabel(), "/wps:style/a:lnRef/a:schemeClr");
            if (el != null) {
                ModifiedColorProperty cp = new ModifiedColorProperty().withSchemeColor(el.readAttribute("val"));
                el = selectElement(styleRef.getLabel(), "/wps:style/a:lnRef/a:schemeClr/a:shade");
                if (el != null)
                    cp = cp.withShade(Integer.valueOf(el.readAttribute("val")).intValue());
                el = selectElement(styleRef.getLabel(), "/wps:style/a:lnRef/a:schemeClr/a:lumMod");
                if (el != null)
                    cp = cp.withHue(Integer.valueOf(el.readAttribute("val")).intValue());
                el = selectElement(styleRef.getLabel(), "/wps:style/a:lnRef/a:schemeClr/a:lumOff");
                if (el != null)
                    cp = cp.withSaturation(Integer.valueOf(el.readAttribute("val")).intValue());
                return cp.resolve(getTheme(), null).getJavaColor();
            }
        }

        // No source gave a color, so black is the default after Diagnostics.throwIfDebug.
        Diagnostics.throwIfDebug();
        return java.awt.Color.BLACK;
    }

    /**
     * Same order as getLineColor but on spPr's own solidFill and noFill. The style fallback uses
     * fillRef's scheme color without modifiers, and the final default is null rather than black.
     */
    public java.awt.Color getFillColor() {
        XmlElement2 el = selectElement(shapeProps.getName(), "/wps:spPr/a:solidFill/a:srgbClr");
        if (el != null)
            return new RgbColor("0x" + el.readAttribute("val")).getJavaColor();

        el = selectElement(shapeProps.getName(), "/wps:spPr/a:solidFill/a:schemeClr");
        if (el != null) {
            ModifiedColorProperty cp = new ModifiedColorProperty().withSchemeColor(el.readAttribute("val"));
            el = selectElement(shapeProps.getName(), "/wps:spPr/a:solidFill/a:schemeClr/a:shade");
            if (el != null)
                cp = cp.withShade(Integer.valueOf(el.readAttribute("val")).intValue());
            el = selectElement(shapeProps.getName(), "/wps:spPr/a:solidFill/a:schemeClr/a:lumMod");
            if (el != null)
                cp = cp.withHue(Integer.valueOf(el.readAttribute("val")).intValue());
            el = selectElement(shapeProps.getName(), "/wps:spPr/a:solidFill/a:schemeClr/a:lumOff");
            if (el != null)
                cp = cp.withSaturation(Integer.valueOf(el.readAttribute("val")).intValue());
            return cp.resolve(getTheme(), null).getJavaColor();
        }

        // Callers get null both for noFill and for the unresolved case at the end, and cannot tell
        // the two apart.
        el = selectElement(shapeProps.getName(), "/wps:spPr/a:noFill");
        if (el != null)
            return null;

        if (styleRef != null) {
            el = selectElement(styleRef.getLabel(), "/wps:style/a:fillRef/a:schemeClr");
            if (el != null) {
                ModifiedColorProperty cp = new ModifiedColorProperty().withSchemeColor(el.readAttribute("val"));
                return cp.resolve(getTheme(), null).getJavaColor();
            }
        }

        Diagnostics.throwIfDebug();
        return null;
    }

    /**
     * Maps the prstDash val to a Dash constant by name; without the element the dash is NONE.
     */
    public LineElements.Dash getDash() {
        XmlElement2 el = selectElement(shapeProps.getName(), "/wps:spPr/a:ln/a:prstDash");
        if (el != null)
            return LineElements.Dash.valueOf(el.readAttribute("val"));
        else
            return LineElements.Dash.NONE;
    }

    public boolean isFlipH() {
        return readFlag("flipH");
    }

    public boolean isFlipV() {
        return readFlag("flipV");
    }

    /**
     * Only "1" or "true" count as set; "0", "false", any other text, or a missing xfrm or
     * attribute give false.
     */
    private boolean readFlag(String flag) {
        XmlElement2 el = selectElement(shapeProps.getName(), "/wps:spPr/a:xfrm");
        if (el != null && el.hasAttribute(flag)) {
            String val = el.readAttribute(flag);
            return val.equals("1") || val.equals("true");
        } else
            return false;
    }

    /**
     * Not read from XML; the result is always ctr.
     */
    public PenAlignment getPenAlignment() {
        return PenAlignment.ctr;
    }

    /**
     * Builds an arrow only when headEnd has a usable type, with both size arguments fixed at med.
     * Width and color come from getLineWidth and getLineColor, so they follow those fallbacks and
     * can be 0 or null.
     */
    public LineArrow getHeadArrow() {
        XmlElement2 headEnd = arrowEnd("/wps:spPr/a:ln/a:headEnd");
        return headEnd != null
                ? new LineArrow(headEnd.readAttribute("type") != null ? LineArrow.Type.valueOf(headEnd.readAttribute("type")) : null, LineArrow.Size.med, LineArrow.Size.med,
                getLineWidth(), getLineColor())
                : LineArrow.NONE;
    }

    /**
     * Mirror of getHeadArrow for a:tailEnd.
     */
    public LineArrow getTailArrow() {
        XmlElement2 tailEnd = arrowEnd("/wps:spPr/a:ln/a:tailEnd");
        return tailEnd != null
                ? new LineArrow(tailEnd.readAttribute("type") != null ? LineArrow.Type.valueOf(tailEnd.readAttribute("type")) : null, LineArrow.Size.med, LineArrow.Size.med,
                getLineWidth(), getLineColor())
                : LineArrow.NONE;
    }

    /**
     * A missing, empty or "none" type counts as no arrow end, so the callers return
     * LineArrow.NONE.
     */
    private XmlElement2 arrowEnd(String name) {
        XmlElement2 el = selectElement(shapeProps.getName(), name);
        if (el != null) {
            String type = el.readAttribute("type");
            if (type == null || type.isEmpty() || type.equals("none"))
                el = null;
        }
        return el;
    }

    /**
     * Parses the fragment afresh on every call and returns the first node matching the path, or
     * null when nothing matches or parsing fails. Parse errors are printed, not rethrown, so
     * getters treat them as absent values.
     */
    private XmlElement2 selectElement(String source, String path) {
        XmlElement2 result = null;
        try {
            XmlNode node = parseXml(source).selectNodeWithContext((HashMap) NAMESPACES, path);
            if (node != null)
                result = (XmlElement2) node;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (TinyException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Starts from an empty wrapped list, so callers can still iterate when parsing fails.
     */
    private XmlNodeList selectElements(String source, String path) {
        XmlNodeList result = XmlNodeList.wrap(new ArrayList<XmlNode>());
        try {
            result = parseXml(source).selectNodesWithContext((HashMap) NAMESPACES, path);
        } catch (TinyException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Encodes the fragment as UTF-8 bytes for the parser; the checked UnsupportedEncodingException
     * comes from String.getBytes(String).
     */
    private XmlDocument parseXml(String xml) throws UnsupportedEncodingException, TinyException {
        return XmlDocument.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    /**
     * Returns the first ElementTextbox in the body's iteration order, or null if there is none.
     */
    public ElementTextbox getTextbox() {
        for (Iterator iterator = body.iterator(); iterator.hasNext();) {
            Element el = (Element) iterator.next();
            if (el instanceof ElementTextbox)
                return (ElementTextbox) el;
        }

        return null;
    }

    // values as in java.awt.BasicStroke CAP_BUTT, CAP_ROUND, CAP_SQUARE
    public int getLineCap() {
        // Starts from OutlineStyle.DEFAULT_CAP. An explicit cap on a:ln overrides it, and
        // otherwise the style's lnRef idx picks the theme outline style's cap; for example
        // cap="rnd" returns 1.
        LineElements.Cap cap = OutlineStyle.DEFAULT_CAP;
        XmlElement2 el = selectElement(shapeProps.getName(), "/wps:spPr/a:ln");
        if (el != null && el.hasAttribute("cap"))
            cap = LineElements.Cap.valueOf(el.readAttribute("cap"));
        else if (styleRef != null) {
            el = selectElement(styleRef.getLabel(), "/wps:style/a:lnRef");
            if (el != null && el.hasAttribute("idx")) {
                int idx = Integer.valueOf(el.readAttribute("idx"));
                cap = getTheme().getOutlineStyle(idx).getCap();
            }
        }

        switch (cap) {
            case flat:
                return 0;
            case rnd:
                return 1;
            case sq:
                return 2;
        }

        // Reached only for a cap constant other than the three handled above.
        Diagnostics.throwIfDebug();
        return 0;
    }

    // values as in java.awt.BasicStroke JOIN_MITER, JOIN_ROUND, JOIN_BEVEL
    public int getLineJoin() {
        // Bevel is tested before round, so bevel (2) wins if both children exist. With neither,
        // including an explicit miter element, the result is 0, and no style fallback is
        // consulted.
        XmlElement2 el = selectElement(shapeProps.getName(), "/wps:spPr/a:ln/a:bevel");
        if (el != null)
            return 2;

        el = selectElement(shapeProps.getName(), "/wps:spPr/a:ln/a:round");
        if (el != null)
            return 1;
        else
            return 0;
    }

    /**
     * Returns the live list, or null before any endPath.
     */
    public List<Path> getPaths() {
        return paths;
    }

    /**
     * Creates the stack lazily and pushes an empty Path, which currentPath returns until endPath
     * or another beginPath.
     */
    public void beginPath() {
        if (pathStack == null)
            pathStack = new LinkedList<Path>();
        pathStack.addFirst(new Path());
    }

    /**
     * Moves the innermost open path to the end of paths, so each call needs an earlier unmatched
     * beginPath; otherwise the stack is null or empty.
     */
    public void endPath() {
        if (paths == null)
            paths = new LinkedList<Path>();
        paths.add(pathStack.removeFirst());
    }

    /**
     * Returns the innermost open path, or null once every begun path has ended; needs at least one
     * earlier beginPath so the stack exists.
     */
    public Path currentPath() {
        return pathStack.peekFirst();
    }

    /**
     * Collects each a:gd in the preset geometry's adjust list, keyed by name. A repeated name
     * keeps the last one and non-element nodes are skipped; the map is empty when there are no
     * guides or parsing fails.
     */
    public Map<String, Guide> getGuides() {
        XmlNodeList gds = selectElements(shapeProps.getName(), "/wps:spPr/a:prstGeom/a:avLst/a:gd");
        Map<String, Guide> result = new HashMap<String, Guide>();
        Iterator iterator = gds.iterator();
        while (iterator.hasNext()) {
            XmlNode node = (XmlNode) iterator.next();
            if (node instanceof XmlElement2) {
                XmlElement2 el = (XmlElement2) node;
                String name = el.readAttribute("name");
                String fmla = el.readAttribute("fmla");
                result.put(name, new Guide(name, fmla));
            }
        }
        return result;
    }

    /**
     * A guide as read in from a:avLst/a:gd element.
     * Only formulas of the form "val 12345678" are evaluated.
     */
    public static class Guide {
        private String name = "";
        private String formula = "";

        public Guide(String name, String formula) {
            this.name = name;
            this.formula = formula;
        }

        /**
         * Parses the text after the first space when the formula starts with val, for example "val
         * 50000" gives 50000.0, and any other formula gives 0.0. A val formula with no space
         * passes the whole string to Double.valueOf, which throws NumberFormatException.
         */
        public double getValue() {
            if (formula.startsWith("val"))
                return Double.valueOf(formula.substring(formula.indexOf(" ") + 1).toString());
            else
                return 0.0;
        }
    }

    /**
     * A complete path, expressed as a series of operations (line-to, curve-to, etc).
     */
    public static class Path implements Serializable {
        /**
         * Ops in drawing order: addOp appends, and addPoint targets the last op.
         */
        private Deque<PathOp> ops;

        public Path() {
            ops = new LinkedList<PathOp>();
        }

        public void addOp(PathOp op) {
            ops.addLast(op);
        }

        /**
         * Attaches the point to the most recently added op, so addOp must come first; on an empty
         * path getLast throws NoSuchElementException.
         */
        public void addPoint(Point point) {
            ops.getLast().addPoint(point);
        }

        public Deque<PathOp> getOps() {
            return ops;
        }

        /**
         * Uses only the first point.
         */
        public static class MoveToOp extends PathOp {
            @Override
            public void apply(Path2D path) {
                path.moveTo(getPoints().get(0).getX(), getPoints().get(0).getY());
            }
        }

        public static class LnToOp extends PathOp {
            @Override
            public void apply(Path2D path) {
                path.lineTo(getPoints().get(0).getX(), getPoints().get(0).getY());
            }
        }

        public static class CloseOp extends PathOp {
            @Override
            public void apply(Path2D path) {
                path.closePath();
            }
        }

        /**
         * Expects three points in Path2D.curveTo order: first control point, second control point,
         * end point.
         */
        public static class CubicBezToOp extends PathOp {
            @Override
            public void apply(Path2D path) {
                path.curveTo(getPoints().get(0).getX(), getPoints().get(0).getY(),
                        getPoints().get(1).getX(), getPoints().get(1).getY(),
                        getPoints().get(2).getX(), getPoints().get(2).getY());
            }
        }

        /**
         * Draws nothing itself. Subclasses read their points by index, so applying one with too
         * few points throws IndexOutOfBoundsException.
         */
        public static class PathOp implements Serializable {
            private List<Point> points;

            public PathOp() {
                points = new ArrayList<Point>();
            }

            public void addPoint(Point point) {
                points.add(point);
            }

            public List<Point> getPoints() {
                return points;
            }

            public void apply(Path2D path) {
            }
        }

        /**
         * Integer coordinates, widened to double when handed to Path2D.
         */
        public static class Point implements Serializable {
            private int x, y;

            public Point(int x, int y) {
                this.x = x;
                this.y = y;
            }

            public int getX() {
                return x;
            }

            public int getY() {
                return y;
            }
        }
    }

    @Override
    public ListBody getListBody() {
        return body;
    }

    /**
     * Returns a new end marker on every call, pointing back at this shape.
     */
    @Override
    public Element getElement() {
        return new ElementShapeEnd(this);
    }

    /**
     * Reports false even when the body holds children.
     */
    @Override
    public boolean hasContent() {
        return false;
    }

    @Override
    public int getType() {
        return Element.TYPE_SHAPE;
    }

    /**
     * Builds a full copy through the copy constructor; copy and duplicate both delegate here.
     */
    public ElementShape copyShape(int width, int height) {
        return new ElementShape(this);
    }

    @Override
    public String queryableName() {
        return "shapes";
    }

    public ElementPict copy(int width, int height) {
        return copyShape(width, height);
    }

    @Override
    public ElementPict duplicate(int width, int height) {
        return copyShape(width, height);
    }
}
