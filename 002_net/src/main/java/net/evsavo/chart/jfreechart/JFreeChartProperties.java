/*
 * Applies property settings from an XML schema document to a JFreeChart by reflection. Each leaf
 * element becomes a call to a setter named set plus the element name, and each element with
 * children becomes a getter call whose result is configured recursively. applySchema selects the
 * schema node, applies its common group to the chart, then applies a group named after the chart's
 * plot class, so plot-specific values are set later and can overwrite common ones. setProperties
 * chooses the setter and converts the element text to its argument type, using the private parse
 * helpers for strokes, paints, borders, insets and label positions. Parameter Class objects are
 * cached in static fields after first use.
 */
package net.evsavo.chart.jfreechart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.StringTokenizer;

import net.evsavo.env.DataSourceException;
import net.evsavo.env.EngineUtils;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.XmlNodeList;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.block.BlockBorder;
import org.jfree.ui.RectangleInsets;

/**
 * Apply JFreeChart property file to a JFreeChart.
 */
public class JFreeChartProperties {


    /**
     * Wraps a JFreeChartPropertyException from setProperties in a DataSourceException with code
     * 20. Other runtime exceptions, such as the one thrown for a null document or empty schema
     * name, pass through unwrapped.
     */
    public static void applySchema(JFreeChart chart, String schema, XmlDocument doc) throws DataSourceException {
        try {
            // A null doc fails here before schema is read. A non-null doc with a null schema fails
            // on schema.length() instead.
            if ((doc == null) || (schema.length() <= 0))
                throw new RuntimeException("Couldn't apply schema: " + schema);

            XmlNode nodeSchema = doc.getRoot().selectNode(schema);

            // A schema name that selects nothing is not an error, and the chart is left unchanged.
            if (nodeSchema == null)
                return;

            // apply properties
            XmlNode nodeCommon = nodeSchema.selectNode("common");
            // The common group is optional. When present it is applied first, directly to the
            // chart object.
            if (nodeCommon != null)
                setProperties(nodeCommon.getChildren(), chart);

            // get the plot name
            String plotName = chart.getPlot().getClass().getName();
            // Keeps the last dot-separated token, which is the simple class name. For
            // org.jfree.chart.plot.CategoryPlot this yields CategoryPlot.
            StringTokenizer t = new StringTokenizer(plotName, ".");
            while (t.hasMoreTokens())
                plotName = t.nextToken();
            plotName = plotName.trim().toLowerCase();
            // Lower-casing and dropping the four-character suffix turns CategoryPlot into category
            // and PiePlot into pie, so the XML group must use those names.
            if (plotName.endsWith("plot"))
                plotName = plotName.substring(0, plotName.length() - 4);

            // if there is a plot-specific group name, apply its properties
            XmlNode nodeType = nodeSchema.selectNode(plotName);
            if (nodeType != null)
                setProperties(nodeType.getChildren(), chart);
        } catch (JFreeChartPropertyException e) {
            throw new DataSourceException(e.getMessage(), e, 20);
        }
    }


    /**
     * Walks one XML level against target object cc, so XML nesting follows getter chains such as
     * getPlot then a getter on the plot. Text and other non-element nodes are skipped. Processing
     * stops at the first failing element, and setters already applied stay applied.
     */
    public static void setProperties(XmlNodeList children, Object cc) throws JFreeChartPropertyException {
        for (Iterator ip = children.iterator(); ip.hasNext();) {
            XmlNode nodeProp = (XmlNode) ip.next();
            if (!(nodeProp instanceof XmlElement))
                continue;

            XmlElement elePropLevel = (XmlElement) nodeProp;

            // An element with no children is a property to set; otherwise it names a sub-object to
            // descend into.
            if (elePropLevel.getChildren().size() == 0) {
                // found second level-- a property
                String name = "set" + nodeProp.getName();
                // When index is present it becomes the leading int argument. Integer.valueOf
                // throws NumberFormatException for non-numeric text, and that exception is not
                // caught here.
                String index = elePropLevel.getAttribute("index");
                String type = elePropLevel.getAttribute("type");

                try {
                    // if no type, figure out based off value
                    int num = 7;
                    // Without a type attribute the text is scanned. A dot sets num to 2 and every
                    // other character sets it to 3, so the last character decides: 1.5 and 12 both
                    // leave 3, and empty text leaves 6. An f anywhere but the last position forces
                    // type String, so text such as left skips the setter search below.
                    if (type == null) {
                        num = 6;
                        String txt = elePropLevel.getText();
                        for (int i = 0; i < txt.length(); i++) {
                            if (txt.charAt(i) == '.')
                                num = 2;                    // double
                            else {
                                if (!Character.isDigit(txt.charAt(i)) && (i != (txt.length() - 1)) && (txt.charAt(i) == 'f')) {
                                    type = "String";        // assume string
                                    break;
                                }
                                num = 3;
                            }
                        }
                    }

                    Method met;
                    // Takes the first public method with the setter name, the right arity, and a
                    // last parameter of a handled type, and that type overrides num. getMethods
                    // has no fixed order, so which overload wins among several candidates is not
                    // set by this code. Boolean and Paint parameters are never matched here and
                    // need an explicit type attribute.
                    if (type == null) {
                        // first run through and get enough info to call any existing setter // ignore type if no exact match
                        met = null;
                        Method[] mets = cc.getClass().getMethods();
                        for (int i = 0; i < mets.length; i++) {
                            Method m = mets[i];
                            if (!m.getName().equals(name))
                                continue;

                            Class[] params = m.getParameterTypes();
                            // With an index, the candidate needs exactly two parameters and the
                            // first must be primitive int.
                            if (((index == null) && (params.length != 1)) || ((index != null) && ((params.length != 2) || (params[0] != Integer.TYPE))))
                                continue;

                            Class cparam = params[params.length - 1];
                            // Int and long setters are passed over while num is 2. With num 3, an
                            // int setter still wins, and text such as 1.5 then fails in
                            // Integer.valueOf.
                            if ((num != 2) && (cparam == Integer.TYPE)) {
                                num = 5;                // int
                                met = m;
                                break;
                            } else if ((num != 2) && (cparam == Long.TYPE)) {
                                num = 6;                // long
                                met = m;
                                break;
                            } else if (cparam == Double.TYPE) {
                                num = 2;                // double
                                met = m;
                                break;
                            } else if (cparam == Float.TYPE) {
                                num = 3;                // float
                                met = m;
                                break;
                            } else if (cparam == (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass)) {
                                num = 7;                // String
                                met = m;
                                break;
                            } else if (cparam == (strokeClass == null ? (strokeClass = loadClass("java.awt.Stroke")) : strokeClass)) {
                                num = 8;                // Stroke
                                met = m;
                                break;
                            } else if (cparam == (fontClass == null ? (fontClass = loadClass("java.awt.Font")) : fontClass)) {
                                num = 4;                // font
                                met = m;
                                break;
                            } else if (cparam == (blockFrameClass == null ? (blockFrameClass = loadClass("org.jfree.chart.block.BlockFrame")) : blockFrameClass)) {
                                num = 9;                // BlockFrame
                                met = m;
                                break;
                            } else if (cparam == (rectangleInsetsClass == null ? (rectangleInsetsClass = loadClass("org.jfree.ui.RectangleInsets")) : rectangleInsetsClass)) {
                                num = 10;                // RectangleInsets
                                met = m;
                                break;
                            } else if (cparam == (categoryLabelPositionsClass == null ? (categoryLabelPositionsClass = loadClass("org.jfree.chart.axis.CategoryLabelPositions")) : categoryLabelPositionsClass)) {
                                num = 11;                // CategoryLabelPositions
                                met = m;
                                break;
                            }
                        }
                        // No setter has a supported parameter type. This unchecked exception has
                        // no message and is not turned into a JFreeChartPropertyException by the
                        // catch clauses below.
                        if (met == null) {
                            throw new RuntimeException();
                        }
                    } else {
                        // With a type attribute the setter is looked up by exact signature, (int,
                        // T) when indexed. Type names match case-insensitively. Color resolves to
                        // a Paint parameter and BlockBorder to a BlockFrame parameter, and an
                        // unrecognised name fails at once.
                        Class[] paramT = new Class[(index == null ? 1 : 2)];
                        if (index != null)
                            paramT[0] = Integer.TYPE;
                        if (type.equalsIgnoreCase("boolean")) {
                            num = 0;
                            paramT[paramT.length - 1] = Boolean.TYPE;
                        } else if (type.equalsIgnoreCase("Color")) {
                            num = 1;
                            paramT[paramT.length - 1] = (paintClass == null ? (paintClass = loadClass("java.awt.Paint")) : paintClass); //just use Paint here.
                        } else if (type.equalsIgnoreCase("double")) {
                            num = 2;
                            paramT[paramT.length - 1] = Double.TYPE;
                        } else if (type.equalsIgnoreCase("Font")) {
                            num = 4;
                            paramT[paramT.length - 1] = (fontClass == null ? (fontClass = loadClass("java.awt.Font")) : fontClass);
                        } else if (type.equalsIgnoreCase("int")) {
                            num = 5;
                            paramT[paramT.length - 1] = Integer.TYPE;
                        } else if (type.equalsIgnoreCase("float")) {
                            num = 3;
                            paramT[paramT.length - 1] = Float.TYPE;
                        } else if (type.equalsIgnoreCase("long")) {
                            num = 6;
                            paramT[paramT.length - 1] = Long.TYPE;
                        } else if (type.equalsIgnoreCase("String")) {
                            num = 7;
                            paramT[paramT.length - 1] = (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass);
                        } else if (type.equalsIgnoreCase("Stroke")) {
                            num = 8;
                            paramT[paramT.length - 1] = (strokeClass == null ? (strokeClass = loadClass("java.awt.Stroke")) : strokeClass);
                        } else if (type.equalsIgnoreCase("BlockBorder")) {
                            num = 9;
                            paramT[paramT.length - 1] = (blockFrameClass == null ? (blockFrameClass = loadClass("org.jfree.chart.block.BlockFrame")) : blockFrameClass);
                        } else if (type.equalsIgnoreCase("RectangleInsets")) {
                            num = 10;
                            paramT[paramT.length - 1] = (rectangleInsetsClass == null ? (rectangleInsetsClass = loadClass("org.jfree.ui.RectangleInsets")) : rectangleInsetsClass);
                        } else if (type.equalsIgnoreCase("CategoryLabelPositions")) {
                            num = 11;
                            paramT[paramT.length - 1] = (categoryLabelPositionsClass == null ? (categoryLabelPositionsClass = loadClass("org.jfree.chart.axis.CategoryLabelPositions")) : categoryLabelPositionsClass);
                        } else {
                            throw new JFreeChartPropertyException("unknown property type=" + type);
                        }
                        // getMethod sees public methods, inherited ones included. A missing exact
                        // signature raises NoSuchMethodException, which is reported below.
                        met = cc.getClass().getMethod(name, paramT);
                    }
                    // Mirrors the parameter layout: the index, when present, goes first and the
                    // converted value always goes last.
                    Object[] params = new Object[(index == null ? 1 : 2)];
                    if (index != null)
                        params[0] = Integer.valueOf(index);

                    // then set
                    switch (num) {
                        case 0:
                            // Only the exact lowercase text true gives TRUE; True, yes or 1 all
                            // give FALSE.
                            params[params.length - 1] = (elePropLevel.getText().equals("true") ? Boolean.TRUE : Boolean.FALSE);
                            break;
                        case 1:
                            params[params.length - 1] = parseColorOrPaint(elePropLevel.getText());
                            break;
                        case 2:
                            params[params.length - 1] = Double.valueOf(elePropLevel.getText());
                            break;
                        case 3:
                            params[params.length - 1] = Float.valueOf(elePropLevel.getText());
                            break;
                        case 4:
                            // Font.decode reads forms like SansSerif-BOLD-12 and falls back to a
                            // default font rather than throwing.
                            params[params.length - 1] = Font.decode(elePropLevel.getText());
                            break;
                        case 5:
                            params[params.length - 1] = Integer.valueOf(elePropLevel.getText());
                            break;
                        case 6:
                            params[params.length - 1] = Long.valueOf(elePropLevel.getText());
                            break;
                        case 7:
                            params[params.length - 1] = elePropLevel.getText();
                            break;
                        case 8:
                            params[params.length - 1] = parseStroke(elePropLevel.getText());
                            break;
                        case 9:
                            params[params.length - 1] = parseBlockBorder(elePropLevel.getText());
                            break;
                        case 10:
                            params[params.length - 1] = parseRectangleInsets(elePropLevel.getText());
                            break;
                        case 11:
                            params[params.length - 1] = parseCategoryLabelPositions(elePropLevel.getText());
                            break;
                    }
                    // invoke unboxes Integer, Double, Float, Long and Boolean arguments to the
                    // primitive parameter types.
                    met.invoke(cc, params);
                } catch (NoSuchMethodException e) {
                    throw new JFreeChartPropertyException("could not call setter method: " + name + "(" + (index == null ? "" : index + ",") + elePropLevel.getText() + ")");
                } catch (IllegalAccessException e) {
                    throw new JFreeChartPropertyException("could not call setter method: " + name + "(" + (index == null ? "" : index + ",") + elePropLevel.getText() + ")");
                } catch (InvocationTargetException e) {
                    // InvocationTargetException means the setter itself threw. All three failures
                    // report the call as written, for example setBackgroundAlpha(0.5), without the
                    // underlying cause.
                    throw new JFreeChartPropertyException("could not call setter method: " + name + "(" + (index == null ? "" : index + ",") + elePropLevel.getText() + ")");
                }
            } else {
                // found second tier -- another object to recurse
                String name = "get" + nodeProp.getName();
                if (name.equals("getPiePlot")) // the pie plot is reached through getPlot()
                    name = "getPlot";
                String index = elePropLevel.getAttribute("index");
                try {
                    Object o;
                    // Uses a no-argument getter, or one taking a single int when index is set. A
                    // null result silently skips that whole subtree.
                    if (index == null) {
                        Method met = cc.getClass().getMethod(name);
                        o = met.invoke(cc);
                        if (o != null)
                            setProperties(elePropLevel.getChildren(), o);
                    } else {
                        Method met = cc.getClass().getMethod(name, Integer.TYPE);
                        o = met.invoke(cc, new Object[]{Integer.valueOf(index)});
                        if (o != null)
                            setProperties(elePropLevel.getChildren(), o);
                    }
                } catch (NoSuchMethodException e) {
                    // Only this message names the class of cc, which shows the nesting level where
                    // the lookup failed.
                    throw new JFreeChartPropertyException("could not access getter method: " + name + "(" + (index == null ? "" : index) + ") ( in " + cc.getClass());
                } catch (IllegalAccessException e) {
                    throw new JFreeChartPropertyException("could not access getter method: " + name + "(" + (index == null ? "" : index) + ")");
                } catch (InvocationTargetException e) {
                    throw new JFreeChartPropertyException("could not access getter method: " + name + "(" + (index == null ? "" : index) + ")");
                }
            }
        }
    }

    /**
     * Parse a stroke into one of its types.
     *
     * @param txt string skeleton describing paramaters.
     * @return resulting stroke
     */
    private static Object parseStroke(String txt) throws JFreeChartPropertyException {
        StringTokenizer t = new StringTokenizer(txt, ";");
        float width = 1F;
        int cap = BasicStroke.CAP_ROUND;
        int join = BasicStroke.JOIN_BEVEL;
        float miterlimit = 2F;
        // BasicStroke alternates drawn and gap lengths, and an odd-length array keeps alternating
        // as it repeats. This pattern therefore works out to about 5.5 units drawn, then 5.5 units
        // blank.
        float[] dash = {0.5F, 0F, 5F};
        float dashphase = 1F;

        // The first token selects the form. true;phase;width gives a dashed stroke, such as
        // true;0;2 at width 2. Any other first token is ignored and the second token, if present,
        // is the width, so solid;3 gives width 3 while a lone 3 keeps width 1. Empty text makes
        // nextToken throw NoSuchElementException, which is not caught.
        String name = t.nextToken();
        try {
            if (name.equalsIgnoreCase("true")) {
                if (t.hasMoreTokens()) {
                    String strVal = t.nextToken();
                    // Phase comes before width, so true;2 sets the dash phase to 2 and leaves the
                    // width at 1.
                    dashphase = Float.valueOf(strVal.trim());
                    if (t.hasMoreTokens()) {
                        strVal = t.nextToken();
                        width = Float.valueOf(strVal.trim());
                    }
                }
                return new BasicStroke(width, cap, join, miterlimit, dash, dashphase);
            } else {
                if (t.hasMoreTokens()) {
                    String strVal = t.nextToken();
                    width = Float.valueOf(strVal.trim());
                }
                // A null dash array gives a solid line; the cap, join and miter defaults above
                // still apply.
                return new BasicStroke(width, cap, join, miterlimit, null, 0F);
            }
        } catch (NumberFormatException e) {
            throw new JFreeChartPropertyException("Invalid Stroke argument");
        }
    }

    /**
     * parse either a Paint type and a color
     *
     * @param txt string skeleton describing paramaters.
     * @return resulting paint or color
     */
    private static Object parseColorOrPaint(String txt) {
        // The first token goes through EngineUtils.parseColor. A second token, read with
        // Color.decode, produces a vertical GradientPaint from the first colour at y 0 to the
        // second at y 100.
        StringTokenizer t = new StringTokenizer(txt, ";");
        String name = t.nextToken();
        // The themeColor form reads and discards one more token, throwing NoSuchElementException
        // if there is none, and returns white.
        if ("themeColor".equals(name)) {
            t.nextToken();
            return Color.white;  //need to use themeColor
        }
        Color c = EngineUtils.parseColor(name);
        if (t.hasMoreTokens()) {
            name = t.nextToken().trim();
            // The second colour is trimmed, but the first is passed untrimmed. A bad second value
            // raises NumberFormatException from Color.decode, which propagates to the caller.
            Color c1 = Color.decode(name);
            return new GradientPaint(0, 0, c, 0, 100, c1);
        } else
            return c;
    }

    /**
     * parse a BlockBorder type from the paramaters
     *
     * @param txt string skeleton describing paramaters.
     * @return resulting BlockBorder
     */
    private static Object parseBlockBorder(String txt) throws JFreeChartPropertyException {
        // Expects five tokens: top;left;bottom;right;colour. For example, 1;0;1;0 plus a colour
        // gives a border only above and below. Fewer tokens raise NoSuchElementException, and only
        // NumberFormatException is converted.
        StringTokenizer t = new StringTokenizer(txt, ";");
        try {
            String strThick = t.nextToken();
            double top = Double.valueOf(strThick.trim());
            strThick = t.nextToken();
            double left = Double.valueOf(strThick.trim());
            strThick = t.nextToken();
            double bottom = Double.valueOf(strThick.trim());
            strThick = t.nextToken();
            double right = Double.valueOf(strThick.trim());
            strThick = t.nextToken();
            // The colour token is not trimmed, unlike the four numbers before it.
            Color tp = EngineUtils.parseColor(strThick);
            return new BlockBorder(top, left, bottom, right, tp);
        } catch (NumberFormatException e) {
            throw new JFreeChartPropertyException("Invalid BlockBorder argument");
        }
    }

    /**
     * parse a RectangleInsets type from the paramaters
     *
     * @param txt string skeleton describing paramaters.
     * @return resulting RectangleInsets
     */
    private static Object parseRectangleInsets(String txt) throws JFreeChartPropertyException {
        // Expects four tokens in top;left;bottom;right order, and any extra tokens are ignored.
        // For example, 5;10;5;10 pads 5 above and below and 10 at each side.
        StringTokenizer t = new StringTokenizer(txt, ";");
        try {
            String strVal = t.nextToken();
            double top = Double.valueOf(strVal.trim());
            strVal = t.nextToken();
            double left = Double.valueOf(strVal.trim());
            strVal = t.nextToken();
            double bottom = Double.valueOf(strVal.trim());
            strVal = t.nextToken();
            double right = Double.valueOf(strVal.trim());
            return new RectangleInsets(top, left, bottom, right);
        } catch (NumberFormatException e) {
            throw new JFreeChartPropertyException("Invalid RectangleInsets argument");
        }
    }

    /**
     * parse a CategoryLabelPositions type from the paramaters
     *
     * @param txt string skeleton describing paramaters.
     * @return resulting CategoryLabelPositions
     */
    private static Object parseCategoryLabelPositions(String txt) throws JFreeChartPropertyException {
        // Reads only the first token, an angle in radians for JFreeChart's up-rotation positions.
        // For example, 0.785 tilts category labels about 45 degrees.
        StringTokenizer t = new StringTokenizer(txt, ";");
        try {
            String strVal = t.nextToken();
            double angle = Double.valueOf(strVal.trim());
            return CategoryLabelPositions.createUpRotationLabelPositions(angle);
        } catch (NumberFormatException e) {
            throw new JFreeChartPropertyException("Invalid RectangleInsets argument");
        }
    }



    /**
     * Loads the class with the given fully qualified name.
     *
     * @param className class name as a String
     * @return the resulting class
     */
    static Class loadClass(final String className) {

        try {
            // Turns the checked ClassNotFoundException into a NoClassDefFoundError that keeps the
            // original cause, so callers need not declare it.
            return Class.forName(className);
        } catch (final ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }

    }


    // property types to save lookup on loading
    static Class integerClass;
    /**
     * Each field is null until setProperties first needs that type. It then holds the Class from
     * loadClass for later lookups and identity comparisons against parameter types.
     */
    static Class stringClass;
    static Class strokeClass;
    static Class fontClass;
    static Class blockFrameClass;
    static Class rectangleInsetsClass;
    static Class categoryLabelPositionsClass;
    static Class paintClass;
    static Class longClass;


}
