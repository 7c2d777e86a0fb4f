/*
 * Applies chart settings, read from an XML-like tree, onto a JFreeChart object graph by
 * reflection. applySchema finds the named schema under the document root. It applies the schema's
 * common entries to the chart, then the entries under the child named after the plot's class.
 * setProperties walks element nodes: an element with children is a getter call whose result is
 * recursed into, and a leaf element is a setter call whose argument is converted from the element
 * text by a declared or guessed type. Paint and Stroke values come from small semicolon-separated
 * formats, and property errors surface as JFreeChartPropertyException.
 */
package net.evsavo.chart.jfreechart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.util.Iterator;
import java.util.StringTokenizer;

import net.evsavo.datasource.DataSourceException;
import net.evsavo.env.EnvUtil;
import net.evsavo.env.xml.TinyDocument;
import net.evsavo.env.xml.TinyElement;
import net.evsavo.env.xml.TinyList;
import net.evsavo.env.xml.TinyNode;

import org.jfree.chart.JFreeChart;

/**
 * Helps set the properties on a JFreeChart chart, plot, axis, etc.
 */

public class JFreeChartProperties {
    /**
     * Class objects that setProperties looks up through classForName the first time it needs them;
     * null means not yet loaded.
     */
    private static Class cachedFontClass;
    private static Class cachedIntegerClass;
    private static Class cachedLongClass;
    private static Class cachedPaintClass;
    private static Class cachedStrokeClass;
    private static Class cachedStringClass;

    public
    JFreeChartProperties() {
    }

    /**
     * Requires a non-null document and a non-empty schema name, otherwise a RuntimeException is
     * thrown; a missing schema node or plot section is skipped without error. Common entries are
     * applied first, so a plot-specific entry that sets the same property overrides them.
     */
    public static void
    applySchema(JFreeChart chart, String schemaName, TinyDocument sdoc) throws DataSourceException {
        try {
            if ((sdoc == null) || (schemaName.length() <= 0)) {
                throw new RuntimeException("Couldn't apply schema: " + schemaName);
            }

            TinyNode ttmp = sdoc.getRootElement().selectSingleNode(schemaName);
            if (ttmp != null) {

                // Entry paths are relative to the chart itself, so an entry named Plot with
                // children reaches the plot through getPlot.
                if (ttmp.selectSingleNode("common") != null)
                    setProperties(ttmp.selectSingleNode("common").children(), chart);
                // Derives the plot section name from the plot's runtime class:
                // org.jfree.chart.plot.PiePlot keeps the last dot-separated token PiePlot,
                // lower-cases it to pieplot and drops the trailing plot, giving pie.
                String csname = chart.getPlot().getClass().getName();
                StringTokenizer stok = new StringTokenizer(csname, ".");
                while (stok.hasMoreTokens()) {
                    csname = stok.nextToken();
                }
                csname = csname.trim().toLowerCase();
                if (csname.endsWith("plot")) {
                    csname = csname.substring(0, csname.length() - 4);
                }

                ttmp = ttmp.selectSingleNode(csname);
                if (ttmp != null) {
                    setProperties(ttmp.children(), chart);
                }
            }
        } catch (JFreeChartPropertyException e) {
            // Only property errors are converted here; RuntimeExceptions from this method and from
            // setProperties pass through unwrapped.
            throw new DataSourceException(e.getMessage(), e, 20);
        }
    }

    /**
     * Each element named Foo maps to getFoo or setFoo on the current object, and an index
     * attribute becomes a leading int argument, so Foo with index 2 calls getFoo(2). Non-element
     * nodes such as text are skipped.
     */
    public static void
    setProperties(TinyList props, Object o) throws JFreeChartPropertyException {
        for (Iterator iter = props.iterator(); iter.hasNext();) {
            TinyNode prop = (TinyNode) iter.next();
            if (!(prop instanceof TinyElement)) {
                continue;
            }
            TinyElement e = (TinyElement) prop;
            TinyList kids = e.children();
            if (kids.size() != 0) {
                // a sub-object, recurse
                String name = prop.getName();
                // A PiePlot section is routed to getPlot, so it reaches the chart's plot.
                if (name.equals("PiePlot")) {
                    name = "Plot";
                }
                String m = "get" + name;
                String i = e.attributeValue("index");
                try {
                    java.lang.reflect.Method meth;
                    if (i == null) {
                        meth = o.getClass().getMethod(m, new Class[] {});
                        Object oa = meth.invoke(o, new Object[] {});
                        // A getter that returns null leaves its whole subtree unapplied without
                        // error.
                        if (oa != null) {
                            setProperties(e.children(), oa);
                        }
                    } else {
                        Class[] ia = {Integer.TYPE};
                        meth = o.getClass().getMethod(m, ia);
                        // A non-numeric index makes Integer.valueOf throw NumberFormatException,
                        // which none of the catches below handle, so it propagates unchecked.
                        Integer[] ip = {Integer.valueOf(i)};
                        Object oa = meth.invoke(o, ip);
                        if (oa != null) {
                            setProperties(e.children(), oa);
                        }
                    }
                } catch (NoSuchMethodException e2) {
                    // Reflection failures become property exceptions naming the getter and index;
                    // only this one also names the target class.
                    throw new JFreeChartPropertyException("could not access getter method: " + m +
                                                          "(" + (i == null ? "" : i) + ") ( in " + o.getClass());
                } catch (IllegalAccessException e2) {
                    throw new JFreeChartPropertyException("could not access getter method: " + m +
                                                          "(" + (i == null ? "" : i) + ")");
                } catch (java.lang.reflect.InvocationTargetException e2) {
                    throw new JFreeChartPropertyException("could not access getter method: " + m +
                                                          "(" + (i == null ? "" : i) + ")");
                }
            } else {
                // an atom, set it
                String m = "set" + prop.getName();
                String i = e.attributeValue("index");
                String tt = e.attributeValue("type");
                // 0=boolean, 1=Color, 2=double, 3=float, 4=Font, 5=int, 6=long, 7=String, 8=Stroke
                int type_code = 7;
                try {
                    java.lang.reflect.Method meth;
                    if (tt == null) {
                        // doesn't have a type - guess at what it should be
                        type_code = 6;
                        String text = e.getText();
                        for (int j = 0; j < text.length(); j++) {
                            if (text.charAt(j) == '.') {
                                type_code = 2;
                            } else {
                                if (!Character.isDigit(text.charAt(j)) && (j != (text.length() - 1)) && text.charAt(j) == 'f') {
                                    tt = "String";
                                    break;
                                }
                                type_code = 3;
                            }
                        }
                    }

                    // Takes the first public method, in getMethods order (which the JDK does not
                    // fix), whose name and arity fit and whose last parameter is a supported type.
                    // The matched parameter type replaces the guess, except that a guessed double,
                    // meaning text ending in a dot, skips int and long setters. Boolean and Paint
                    // setters are never matched here and need an explicit type attribute.
                    if (tt == null) {
                        // getting it from the actual method signature
                        meth = null;
                        java.lang.reflect.Method[] ma = o.getClass().getMethods();
                        for (int j = 0; j < ma.length; j++) {
                            if (ma[j].getName().equals(m)) {
                                Class[] ca = ma[j].getParameterTypes();
                                if (((i == null) && (ca.length == 1)) ||
                                    ((i != null) && (ca.length == 2) &&
                                     (ca[0] == Integer.TYPE))) {
                                    Class cx = ca[ca.length - 1];
                                    if ((type_code != 2) && (cx == Integer.TYPE)) {
                                        type_code = 5;
                                        meth = ma[j];
                                        break;
                                    } else if ((type_code != 2) && (cx == Long.TYPE)) {
                                        type_code = 6;
                                        meth = ma[j];
                                        break;
                                    } else if ((cx == Double.TYPE)) {
                                        type_code = 2;
                                        meth = ma[j];
                                        break;
                                    } else if ((cx == Float.TYPE)) {
                                        type_code = 3;
                                        meth = ma[j];
                                        break;
                                    } else if ((cx == (cachedStringClass == null ? (cachedStringClass = classForName("java.lang.String")) : cachedStringClass))) {
                                        type_code = 7;
                                        meth = ma[j];
                                        break;
                                    } else if ((cx == (cachedStrokeClass == null ? (cachedStrokeClass = classForName("java.awt.Stroke")) : cachedStrokeClass))) {
                                        type_code = 8;
                                        meth = ma[j];
                                        break;
                                    } else if ((cx == (cachedFontClass == null ? (cachedFontClass = classForName("java.awt.Font")) : cachedFontClass))) {
                                        type_code = 4;
                                        meth = ma[j];
                                        break;
                                    }
                                }
                            }
                        }
                        // With no match, an unchecked RuntimeException with no message is thrown;
                        // the catch blocks below do not convert it.
                        if (meth == null) {
                            throw new RuntimeException();
                        }
                    } else {
                        // Builds the exact parameter list for getMethod: one slot for the value,
                        // or an int index followed by the value.
                        Class[] ca = {null};
                        if (i != null) {
                            Class[] ca2 = {Integer.TYPE, null};
                            ca = ca2;
                        }
                        if (tt.equalsIgnoreCase("boolean")) {
                            type_code = 0;
                            ca[ca.length - 1] = Boolean.TYPE;
                        } else if (tt.equalsIgnoreCase("Color")) {
                            type_code = 1;
                            // Color maps to a Paint parameter, so the setter must be declared with
                            // Paint to be found, and parsePaint may pass either a Color or a
                            // GradientPaint.
                            ca[ca.length - 1] = (cachedPaintClass == null ? (cachedPaintClass = classForName("java.awt.Paint")) : cachedPaintClass);
                        } else if (tt.equalsIgnoreCase("double")) {
                            type_code = 2;
                            ca[ca.length - 1] = Double.TYPE;
                        } else if (tt.equalsIgnoreCase("Font")) {
                            type_code = 4;
                            ca[ca.length - 1] = (cachedFontClass == null ? (cachedFontClass = classForName("java.awt.Font")) : cachedFontClass);
                        } else if (tt.equalsIgnoreCase("int")) {
                            type_code = 5;
                            ca[ca.length - 1] = Integer.TYPE;
                        } else if (tt.equalsIgnoreCase("float")) {
                            type_code = 3;
                            ca[ca.length - 1] = Float.TYPE;
                        } else if (tt.equalsIgnoreCase("long")) {
                            type_code = 6;
                            ca[ca.length - 1] = Long.TYPE;
                        } else if (tt.equalsIgnoreCase("String")) {
                            type_code = 7;
                            ca[ca.length - 1] = (cachedStringClass == null ? (cachedStringClass = classForName("java.lang.String")) : cachedStringClass);
                        } else if (tt.equalsIgnoreCase("Stroke")) {
                            type_code = 8;
                            ca[ca.length - 1] = (cachedStrokeClass == null ? (cachedStrokeClass = classForName("java.awt.Stroke")) : cachedStrokeClass);
                        } else {
                            // Type names are compared case-insensitively; any other name is
                            // rejected before a method lookup.
                            throw new JFreeChartPropertyException("unknown property type=" + tt);
                        }
                        meth = o.getClass().getMethod(m, ca);
                    }

                    // The argument array mirrors the parameter layout, with the index first when
                    // present.
                    Object[] oa = {null};
                    if (i != null) {
                        Object[] oa2 = {Integer.valueOf(i), null};
                        oa = oa2;
                    }
                    switch (type_code) {
                        case 0:
                            // Only the exact text true gives TRUE; anything else, including TRUE
                            // or surrounding spaces, gives FALSE.
                            oa[oa.length - 1] = e.getText().equals("true") ? Boolean.TRUE : Boolean.FALSE;
                            break;
                        case 1:
                            oa[oa.length - 1] = parsePaint(e.getText());
                            break;
                        case 2:
                            // Bad numeric text throws NumberFormatException, which is not among
                            // the caught types and propagates unchecked.
                            oa[oa.length - 1] = Double.valueOf(e.getText());
                            break;
                        case 3:
                            oa[oa.length - 1] = Float.valueOf(e.getText());
                            break;
                        case 4:
                            // Font.decode reads forms such as Serif-BOLD-12.
                            oa[oa.length - 1] = Font.decode(e.getText());
                            break;
                        case 5:
                            oa[oa.length - 1] = Integer.valueOf(e.getText());
                            break;
                        case 6:
                            oa[oa.length - 1] = Long.valueOf(e.getText());
                            break;
                        case 7:
                            oa[oa.length - 1] = e.getText();
                            break;
                        case 8:
                            oa[oa.length - 1] = parseStroke(e.getText());
                            break;
                    }
                    // A setter that throws arrives as InvocationTargetException and is reported
                    // with the setter name, index and text.
                    meth.invoke(o, oa);
                } catch (NoSuchMethodException e2) {
                    throw new JFreeChartPropertyException("could not call setter method: " + m +
                                                          "(" + (i == null ? "" : (i + ",")) + e.getText() + ")");
                } catch (IllegalAccessException e2) {
                    throw new JFreeChartPropertyException("could not call setter method: " + m +
                                                          "(" + (i == null ? "" : (i + ",")) + e.getText() + ")");
                } catch (java.lang.reflect.InvocationTargetException e2) {
                    throw new JFreeChartPropertyException("could not call setter method: " + m +
                                                          "(" + (i == null ? "" : (i + ",")) + e.getText() + ")");
                }
            }
        }
    }

    // Parse the String as true[;<dashPhase>[;<width>]] for a dashed stroke,
    // or as <flag>[;<width>] for a solid stroke.
    private static Object parseStroke(String s) throws JFreeChartPropertyException {
        // Empty input makes the first nextToken throw NoSuchElementException, which is not caught.
        // The flag token is compared untrimmed, so " true" gives a solid stroke. For example,
        // true;2;3 gives a dashed stroke of width 3 with dash phase 2, false;1.5 gives a solid
        // stroke of width 1.5, and any missing number defaults to 1.
        StringTokenizer st = new StringTokenizer(s, ";");
        float stroke = 1f;
        float compositeWidth = 1f;
        float cWidth = 0.5f;
        float gap = 5f;
        // The dash pattern is fixed; the text supplies only the phase and the width.
        float[] dash = {cWidth, 0f, gap};
        boolean axis = st.nextToken().equalsIgnoreCase("true");
        try {
            if (axis) {
                if (st.hasMoreTokens()) {
                    compositeWidth = Float.valueOf(st.nextToken().trim());
                    if (st.hasMoreTokens()) {
                        stroke = Float.valueOf(st.nextToken().trim());
                    }
                }
                // Both branches use round caps, bevel joins and a miter limit of 2.0.
                return new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL, 2.0f, dash, compositeWidth);
            } else {
                if (st.hasMoreTokens()) {
                    stroke = Float.valueOf(st.nextToken().trim());
                }
                return new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL, 2.0f, null, 0);
            }
        } catch (NumberFormatException e) {
            // Only number parse failures are converted, and the message omits the offending text.
            throw new JFreeChartPropertyException("Invalid Stroke argument");
        }
    }

    // Parse the String as colour[;colour]. If two colours are specified, a GradientPaint
    // is returned.
    private static Object parsePaint(String s) {
        // The first colour is passed untrimmed to EnvUtil.parseColor, while the second is trimmed
        // and read by Color.decode. Empty input makes nextToken throw NoSuchElementException.
        StringTokenizer st = new StringTokenizer(s, ";");
        Color col1 = EnvUtil.parseColor(st.nextToken());
        if (st.hasMoreTokens()) {
            Color col2 = Color.decode(st.nextToken().trim());
            // The gradient runs vertically from y 0 to y 100 in user space, with col1 at the top
            // and col2 beyond y 100.
            return new GradientPaint(0, 0, col1, 0, 100, col2);
        } else {
            return col1;
        }
    }

    /**
     * Turns a missing class into NoClassDefFoundError, with the lookup failure as its cause, so
     * callers need not handle the checked exception.
     */
    static Class
    classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            NoClassDefFoundError error = new NoClassDefFoundError();
            error.initCause(e);
            throw error;
        }
    }
}
