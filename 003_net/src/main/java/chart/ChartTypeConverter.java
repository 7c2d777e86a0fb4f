/*
 * Maps a DrawingML chart-type element to a pair of strings, a main type and a sub type. It also
 * builds a new chart-type element from such a pair. resolveType picks a Resolver by the element's
 * name from a static registry. That resolver reads child elements such as c:grouping, c:barDir,
 * c:marker, c:explosion or c:scatterStyle and maps their val attributes through its own static
 * tables. getTypeName joins the pair as "main:sub", the same form that keys the templates table,
 * and createChart parses one of those templates on every call. Every table is a private static
 * HashMap filled only in static initializers, so after class loading the maps are only read.
 */
package chart;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.ChartTagXmlConverter;

/**
 * Converts chartML chart types into a document server type.
 */
public class ChartTypeConverter {

    /**
     * Checked exception thrown by resolveType, and so by getTypeName, when the element's name has
     * no registered resolver. createChart never throws it and reports its own failures as
     * RuntimeException instead.
     */
    public static class ChartTypeConversionException extends Exception {
        public ChartTypeConversionException() {
        }

        public ChartTypeConversionException(String message) {
            super(message);
        }
    }

    /**
     * Keyed by the name XmlElement2.getName returns for the chart type element. Of the 3-D chart
     * elements only pie3DChart is registered, so an element such as bar3DChart has no resolver and
     * resolveType throws.
     */
    private static HashMap resolvers = new HashMap();

    static {
        // Bar and column charts share the single barChart entry, and BarResolver tells them apart
        // by c:barDir. Each resolver is one shared instance, which works because no resolver keeps
        // per-call state.
        resolvers.put("areaChart", new AreaResolver());
        resolvers.put("barChart", new BarResolver());
        resolvers.put("bubbleChart", new BubbleResolver());
        resolvers.put("doughnutChart", new DoughnutResolver());
        resolvers.put("lineChart", new LineResolver());
        resolvers.put("pieChart", new PieResolver());
        resolvers.put("pie3DChart", new Pie3DResolver());
        resolvers.put("scatterChart", new ScatterResolver());
    }

    /**
     * Translate a chartML chart type into a document server type.
     *
     * @param chartel XML element of the chart type, such as c:barChart.
     * @return array of the main and sub types for a chart.
     * @throws ChartTypeConversionException if there is no resolver for the element's name.
     */
    public static String[] resolveType(XmlElement2 chartel) throws ChartTypeConversionException {
        // The lookup compares the whole returned name against keys such as "barChart", so the
        // string must match a key exactly for a resolver to be found.
        String tag = chartel.getName();
        Resolver res = (Resolver) resolvers.get(tag);
        if (res == null)
            throw new ChartTypeConversionException("No chart type conversion resolver for " + tag);
        // The result always has two entries, {main, sub}. The sub entry is null when the val a
        // resolver reads is not a key of its table, such as a c:grouping val the table lacks.
        return res.resolve(chartel);
    }

    /**
     * Returns the document server type name for this chart.
     *
     * @param chartel XML element of the chart type, such as c:barChart.
     * @return document server type string
     * @throws ChartTypeConversionException if there is no resolver for the element's name.
     */
    public static String getTypeName(XmlElement2 chartel) throws ChartTypeConversionException {
        // A c:barChart with c:barDir val="col" and c:grouping val="stacked" resolves to {"column",
        // "stacked"}. This then returns "column:stacked", which is also a key of templates.
        String[] parts = resolveType(chartel);
        // String concatenation turns a null sub into the text "null", so an unmapped sub still
        // yields a string, such as "line:null".
        return parts[0] + ":" + parts[1];
    }

    /**
     * Resolves a type and style into a template and returns its chart type element.
     *
     * @param type  the base type (i.e. "bar")
     * @param style the style (i.e. "clustered")
     * @return chart type element for a new, blank chart.
     *         Each call parses a new element so it can be modified without harming the base template.
     */
    public static XmlElement2 createChart(String type, String style) {
        // The key takes the same "main:sub" form that getTypeName produces, e.g. "bar" and
        // "clustered" give "bar:clustered". The key must be one of the entries in templates,
        // because data is used below with no null check.
        String key = type + ":" + style;
        String data = (String) templates.get(key);
        Object model = null;

        XmlDocument doc;
        try {
            // The fixed template text is turned into UTF-8 bytes and parsed from an in-memory
            // stream. The charset name and the parse both raise checked exceptions, which must be
            // caught here.
            doc = XmlDocument.parse(new ByteArrayInputStream(data.getBytes("UTF8")));
        } catch (UnsupportedEncodingException iex) {
            // Both checked failures are rethrown as unchecked RuntimeExceptions, so callers need
            // no throws clause. A failure here could only come from the class's own template
            // strings, not from caller data.
            throw new RuntimeException("Internal error in ChartTypeConverter loading default chartml; encoding error.");
        } catch (TinyException iex) {
            throw new RuntimeException("Internal error in ChartTypeConverter loading default chartml; xml parse error.");
        }

        // The root is the chart-type element itself, such as c:barChart, and it carries the c
        // namespace declaration written into the template.
        return doc.getRoot();
    }

    /**
     * The main type is always "line". The sub type is read from one of two grouping tables, chosen
     * by whether the chart shows markers.
     */
    private static class LineResolver implements Resolver {
        /**
         * Maps a grouping val to a sub type when markers are off, so "percentStacked" becomes
         * "100-stacked". Each value matches a "line:" template key whose c:marker val is "0".
         */
        private static HashMap plainGroupings = new HashMap();

        static {
            plainGroupings.put("standard", "standard");
            plainGroupings.put("stacked", "stacked");
            plainGroupings.put("percentStacked", "100-stacked");
        }

        /**
         * Has the same three keys as plainGroupings and is used when markers are on. Each value
         * matches a "line:" template key whose c:marker val is "1".
         */
        private static HashMap markerGroupings = new HashMap();

        static {
            markerGroupings.put("standard", "line-markers");
            markerGroupings.put("stacked", "stacked-markers");
            markerGroupings.put("percentStacked", "100-stacked-markers");
        }

        @Override
        public String[] resolve(XmlElement2 chartel) {
            String main = "line";
            boolean marker = false;
            // The path matches only a direct c:marker child whose val is '1'. A val of "0", or no
            // c:marker at all, leaves marker false and skips the symbol check below.
            XmlElement2 tmpel = (XmlElement2) chartel.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                    "./c:marker[@val = '1']");
            if (tmpel != null) {
                marker = true;

                // there is at least one hidden marker tag that sets marker=1 but suppresses the display of markers
                XmlElement2 ser = (XmlElement2) chartel.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                        "./c:ser/c:marker/c:symbol");
                // A series symbol with val "none" turns marker back off. Any other val, or a
                // symbol with no val attribute, keeps it on. With no c:ser/c:marker/c:symbol
                // found, the chart-level c:marker val='1' alone decides.
                if (ser != null) {
                    String tmp = ser.readAttribute("val");
                    marker = (tmp != null && tmp.equals("none")) ? false : true;
                }
            }

            String mygrouping;
            // With no c:grouping child the grouping counts as "standard", the same val the line
            // templates write for plain lines.
            tmpel = (XmlElement2) chartel.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                    "c:grouping");
            if (tmpel == null)
                mygrouping = "standard";
            else
                mygrouping = tmpel.readAttribute("val");
            // With markers on and grouping "percentStacked", the markers table gives
            // "100-stacked-markers", which matches the template key "line:100-stacked-markers".
            HashMap groupmap = (marker) ? markerGroupings : plainGroupings;
            // A grouping val outside "standard", "stacked" and "percentStacked", or a c:grouping
            // with no val, gives a null sub.
            String sub = (String) groupmap.get(mygrouping);
            return new String[]{main, sub};
        }
    }

    /**
     * The main type is always "pie". The sub type depends only on the explosion found under a
     * series.
     */
    private static class PieResolver implements Resolver {
        @Override
        public String[] resolve(XmlElement2 chartel) {
            String main = "pie";
            // The explosion val is parsed as a decimal integer. A val that is not an integer, or a
            // c:explosion with no val, makes Integer.parseInt throw NumberFormatException, which
            // escapes resolve unchecked.
            XmlElement2 expel = (XmlElement2) chartel.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                    "c:ser/c:explosion");
            int expn;
            if (expel == null)
                expn = 0;
            else
                expn = Integer.parseInt(expel.readAttribute("val"));
            // An explosion of 25 gives 25, so the sub type is "exploded". A val of "0", or no
            // c:explosion, gives "standard".
            String sub = (expn == 0) ? "standard" : "exploded";
            return new String[]{main, sub};
        }
    }

    /**
     * A 3-D pie resolves as a pie, its sub type the "3d-" kind of the pie's ("pie:3d-standard" or
     * "pie:3d-exploded", as the templates key c:pie3DChart).
     */
    private static class Pie3DResolver extends PieResolver {
        @Override
        public String[] resolve(XmlElement2 chartel) {
            // types[0] is always "pie" here, so only the sub type gets the prefix, turning
            // "standard" into "3d-standard".
            String[] types = super.resolve(chartel);
            return new String[]{types[0], "3d-" + types[1]};
        }
    }

    /**
     * Works like the plain branch of LineResolver with no marker check. The main type is always
     * "area".
     */
    private static class AreaResolver implements Resolver {
        private static HashMap areaGroupings = new HashMap();

        static {
            areaGroupings.put("standard", "standard");
            areaGroupings.put("stacked", "stacked");
            areaGroupings.put("percentStacked", "100-stacked");
        }

        @Override
        public String[] resolve(XmlElement2 chartel) {
            String main = "area";
            String mygrouping;
            XmlElement2 tmpel = (XmlElement2) chartel.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                    "c:grouping");
            if (tmpel == null)
                mygrouping = "standard";
            else
                mygrouping = tmpel.readAttribute("val");
            // With no c:grouping child the result is {"area", "standard"}, whose key
            // "area:standard" is in templates. A val missing from areaGroupings gives a null sub.
            String sub = (String) areaGroupings.get(mygrouping);
            return new String[]{main, sub};
        }
    }

    /**
     * Returns the same pair for every element, without reading any child. Its "bubble:standard"
     * key is in templates.
     */
    private static class BubbleResolver implements Resolver {
        @Override
        public String[] resolve(XmlElement2 chartel) {
            String main = "bubble";
            String sub = "standard";
            return new String[]{main, sub};
        }
    }

    private static class ScatterResolver implements Resolver {
        /**
         * Maps a c:scatterStyle val to a sub type. Both "marker" and "none" map to "markers", so
         * the six keys give five distinct sub types.
         */
        private static HashMap scatterStyles = new HashMap();

        static {
            scatterStyles.put("line", "straight");
            scatterStyles.put("lineMarker", "markers-straight");
            scatterStyles.put("marker", "markers");
            scatterStyles.put("none", "markers");
            scatterStyles.put("smooth", "smooth");
            scatterStyles.put("smoothMarker", "markers-smooth");
        }

        /**
         * The main style for a scatter chart is "markers, line" or such.
         * The subtype is an aggregate of all of the styles.
         */

        @Override
        public String[] resolve(XmlElement2 chartel) {
            // "xy" is the main type for every scatter chart and the prefix of every scatter
            // template key.
            String codeonly = "xy";

            // Checks the series shape properties for a:ln/a:noFill, which sits in the DrawingML
            // main namespace and so needs the "a" prefix binding. When it is found the result is
            // "markers" whatever c:scatterStyle says, which is why this check runs before the
            // style lookup.
            XmlElement2 spel = (XmlElement2) chartel.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                    "./c:ser/c:spPr");
            if (spel != null) {
                XmlElement2 tmpel = (XmlElement2) spel.selectNodeWithNamespaces("a",
                        "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:ln/a:noFill");
                if (tmpel != null)
                    return new String[]{"xy", "markers"};
            }

            // Reads the val attribute of the c:scatterStyle child; "smoothMarker" then maps to
            // "markers-smooth", the sub type of the template key "xy:markers-smooth". A val that
            // is not among the six table keys gives a null sub.
            String scatterStyle = ChartTagXmlConverter.getChildAttribute(chartel, "./c:scatterStyle", "val");
            String tmp = (String) scatterStyles.get(scatterStyle);
            return new String[]{codeonly, tmp};
        }
    }

    /**
     * The main type is "bar" or "column", taken from c:barDir. The sub type comes from a grouping
     * table chosen by that direction.
     */
    private static class BarResolver implements Resolver {
        private static HashMap barGroupings = new HashMap();

        static {
            // "standard" and "clustered" both map to "clustered", so a bar chart with no
            // c:grouping also resolves as clustered.
            barGroupings.put("standard", "clustered");
            barGroupings.put("clustered", "clustered");
            barGroupings.put("stacked", "stacked");
            barGroupings.put("percentStacked", "100-stacked");
        }

        private static HashMap columnGroupings = new HashMap();

        static {
            columnGroupings.put("standard", "clustered");
            columnGroupings.put("clustered", "clustered");
            columnGroupings.put("stacked", "stacked");
            columnGroupings.put("percentStacked", "100-stacked");
        }

        /**
         * Keyed by the resolved main type, "bar" or "column", not by the raw c:barDir val. The two
         * tables hold the same pairs.
         */
        private static HashMap directionGroupings = new HashMap();

        static {
            directionGroupings.put("bar", barGroupings);
            directionGroupings.put("column", columnGroupings);
        }

        @Override
        public String[] resolve(XmlElement2 chartel) {
            String mainType;
            // The c:barDir child must be present, because its result is used without a null check.
            XmlElement2 tmpel = (XmlElement2) chartel.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:barDir");
            String bd = tmpel.readAttribute("val");
            // Only the exact val "bar" gives a bar chart. Any other val, including the "col" that
            // the column templates write, or a missing val, gives "column".
            if ("bar".equals(bd))
                mainType = "bar";
            else
                mainType = "column";

            String mygrouping;
            // groupmap is never null here, because mainType is always one of the two keys of
            // directionGroupings.
            HashMap groupmap = (HashMap) directionGroupings.get(mainType);
            tmpel = (XmlElement2) chartel.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:grouping");
            if (tmpel == null)
                mygrouping = "standard";
            else
                mygrouping = tmpel.readAttribute("val");
            // c:barDir "col" with c:grouping "percentStacked" gives {"column", "100-stacked"}. A
            // grouping val missing from the table gives a null sub.
            String subType = (String) groupmap.get(mygrouping);
            return new String[]{mainType, subType};
        }
    }

    /**
     * Uses the same explosion test as PieResolver, with "doughnut" as the main type. It is not
     * registered for any 3-D element, so it has no "3d-" form.
     */
    private static class DoughnutResolver implements Resolver {
        @Override
        public String[] resolve(XmlElement2 chartel) {
            String main = "doughnut";
            XmlElement2 expel = (XmlElement2) chartel.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                    "c:ser/c:explosion");
            int expn;
            if (expel == null)
                expn = 0;
            else
                expn = Integer.parseInt(expel.readAttribute("val"));
            // Any nonzero explosion gives "exploded", so val "10" yields "doughnut:exploded", a
            // key that is in templates.
            String sub = (expn == 0) ? "standard" : "exploded";
            return new String[]{main, sub};
        }
    }

    /**
     * One implementation per chart family, each receiving the chart-type element that resolveType
     * looked up by name. No implementation keeps instance fields, so one instance of each is
     * shared by every call.
     */
    private static interface Resolver {
        String[] resolve(XmlElement2 chartel);
    }

    /**
     * Keyed "main:sub", and each value is a single chart-type element that declares the c
     * namespace. Several keys hold identical markup, so parsing a template back through
     * resolveType does not always give its own key.
     */
    private static final HashMap templates = new HashMap();

    static {
        // The three 2-D area templates differ only in their grouping val, which AreaResolver maps
        // back to "standard", "stacked" and "100-stacked".
        templates.put("area:standard", "<c:areaChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:grouping val=\"standard\"/>" +
                "</c:areaChart>");
        templates.put("area:stacked", "<c:areaChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:grouping val=\"stacked\"/>" +
                "</c:areaChart>");
        templates.put("area:100-stacked", "<c:areaChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:grouping val=\"percentStacked\"/>" +
                "</c:areaChart>");
        // The 3-D area templates use the area3DChart element, which has no entry in resolvers.
        templates.put("area:3d-standard", "<c:area3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:grouping val=\"standard\"/>" +
                "</c:area3DChart>");
        templates.put("area:3d-stacked", "<c:area3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:grouping val=\"stacked\"/>" +
                "</c:area3DChart>");
        templates.put("area:3d-100-stacked", "<c:area3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:grouping val=\"percentStacked\"/>" +
                "</c:area3DChart>");
        // The bar templates write c:barDir val="bar", so BarResolver resolves them as "bar". The
        // grouping val then picks the sub type.
        templates.put("bar:clustered", "<c:barChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:barDir val=\"bar\"/>" +
                "<c:grouping val=\"clustered\"/>" +
                "</c:barChart>");
        // The stacked and 100-stacked bar and column templates add c:overlap val="100", while the
        // clustered ones have no overlap element.
        templates.put("bar:stacked", "<c:barChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:barDir val=\"bar\"/>" +
                "<c:grouping val=\"stacked\"/>" +
                "<c:overlap val=\"100\"/>" +
                "</c:barChart>");
        templates.put("bar:100-stacked", "<c:barChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:barDir val=\"bar\"/>" +
                "<c:grouping val=\"percentStacked\"/>" +
                "<c:overlap val=\"100\"/>" +
                "</c:barChart>");
        // The 3-D bar forms use the bar3DChart element. The cylinder, cone and pyramid keys below
        // carry the same markup as the "3d-" key with the same grouping, so the key alone tells
        // them apart.
        templates.put("bar:3d-clustered", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:barDir val=\"bar\"/>" +
                "<c:grouping val=\"clustered\"/>" +
                "</c:bar3DChart>");
        templates.put("bar:3d-stacked", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:barDir val=\"bar\"/>" +
                "<c:grouping val=\"stacked\"/>" +
                "</c:bar3DChart>");
        templates.put("bar:3d-100-stacked", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:barDir val=\"bar\"/>" +
                "<c:grouping val=\"percentStacked\"/>" +
                "</c:bar3DChart>");
        // Same markup as "bar:3d-clustered". The cone and pyramid bar keys below follow the same
        // pattern for each grouping.
        templates.put("bar:cylinder-clustered", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:barDir val=\"bar\"/>" +
                "<c:grouping val=\"clustered\"/>" +
                "</c:bar3DChart>");
        templates.put("bar:cylinder-stacked", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:barDir val=\"bar\"/>" +
                "<c:grouping val=\"stacked\"/>" +
                "</c:bar3DChart>");
        templates.put("bar:cylinder-100-stacked", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:barDir val=\"bar\"/>" +
                "<c:grouping val=\"percentStacked\"/>" +
                "</c:bar3DChart>");
        templates.put("bar:cone-clustered", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:barDir val=\"bar\"/>" +
                "<c:grouping val=\"clustered\"/>" +
                "</c:bar3DChart>");
        templates.put("bar:cone-stacked", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:barDir val=\"bar\"/>" +
                "<c:grouping val=\"stacked\"/>" +
                "</c:bar3DChart>");
        templates.put("bar:cone-100-stacked", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:barDir val=\"bar\"/>" +
                "<c:grouping val=\"percentStacked\"/>" +
                "</c:bar3DChart>");
        templates.put("bar:pyramid-clustered", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:barDir val=\"bar\"/>" +
                "<c:grouping val=\"clustered\"/>" +
                "</c:bar3DChart>");
        templates.put("bar:pyramid-stacked", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:barDir val=\"bar\"/>" +
                "<c:grouping val=\"stacked\"/>" +
                "</c:bar3DChart>");
        templates.put("bar:pyramid-100-stacked", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:barDir val=\"bar\"/>" +
                "<c:grouping val=\"percentStacked\"/>" +
                "</c:bar3DChart>");
        // The 2-D bubble template sets only varyColors to 0. BubbleResolver ignores the contents
        // and resolves it as "bubble:standard".
        templates.put("bubble:standard", "<c:bubbleChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:varyColors val=\"0\"/>" +
                "</c:bubbleChart>");
        // An empty bubble3DChart element, a name with no entry in resolvers.
        templates.put("bubble:3d-standard", "<c:bubble3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "</c:bubble3DChart>");
        // The column templates reuse the barChart element with c:barDir val="col". Because that
        // val is not "bar", BarResolver resolves them back as "column" with their grouping.
        templates.put("column:clustered", "<c:barChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:barDir val=\"col\"/>" +
                "<c:grouping val=\"clustered\"/>" +
                "</c:barChart>");
        templates.put("column:stacked", "<c:barChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:barDir val=\"col\"/>" +
                "<c:grouping val=\"stacked\"/>" +
                "<c:overlap val=\"100\"/>" +
                "</c:barChart>");
        templates.put("column:100-stacked", "<c:barChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:barDir val=\"col\"/>" +
                "<c:grouping val=\"percentStacked\"/>" +
                "<c:overlap val=\"100\"/>" +
                "</c:barChart>");
        // The 3-D column forms, like the 3-D bar forms, share one bar3DChart markup per grouping
        // across the 3d, cylinder, cone and pyramid keys.
        templates.put("column:3d-clustered", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:barDir val=\"col\"/>" +
                "<c:grouping val=\"clustered\"/>" +
                "</c:bar3DChart>");
        templates.put("column:3d-stacked", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:barDir val=\"col\"/>" +
                "<c:grouping val=\"stacked\"/>" +
                "</c:bar3DChart>");
        templates.put("column:3d-100-stacked", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:barDir val=\"col\"/>" +
                "<c:grouping val=\"percentStacked\"/>" +
                "</c:bar3DChart>");
        templates.put("column:cylinder-clustered", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:barDir val=\"col\"/>" +
                "<c:grouping val=\"clustered\"/>" +
                "</c:bar3DChart>");
        templates.put("column:cylinder-stacked", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:barDir val=\"col\"/>" +
                "<c:grouping val=\"stacked\"/>" +
                "</c:bar3DChart>");
        templates.put("column:cylinder-100-stacked", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:barDir val=\"col\"/>" +
                "<c:grouping val=\"percentStacked\"/>" +
                "</c:bar3DChart>");
        templates.put("column:cone-clustered", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:barDir val=\"col\"/>" +
                "<c:grouping val=\"clustered\"/>" +
                "</c:bar3DChart>");
        templates.put("column:cone-stacked", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:barDir val=\"col\"/>" +
                "<c:grouping val=\"stacked\"/>" +
                "</c:bar3DChart>");
        templates.put("column:cone-100-stacked", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:barDir val=\"col\"/>" +
                "<c:grouping val=\"percentStacked\"/>" +
                "</c:bar3DChart>");
        templates.put("column:pyramid-clustered", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:barDir val=\"col\"/>" +
                "<c:grouping val=\"clustered\"/>" +
                "</c:bar3DChart>");
        templates.put("column:pyramid-stacked", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:barDir val=\"col\"/>" +
                "<c:grouping val=\"stacked\"/>" +
                "</c:bar3DChart>");
        templates.put("column:pyramid-100-stacked", "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:barDir val=\"col\"/>" +
                "<c:grouping val=\"percentStacked\"/>" +
                "</c:bar3DChart>");
        // Both doughnut templates set varyColors to 1 and holeSize to 50 and hold no c:explosion.
        // So DoughnutResolver gives "standard" for either one.
        templates.put("doughnut:standard", "<c:doughnutChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:varyColors val=\"1\"/>" +
                "<c:holeSize val=\"50\"/>" +
                "</c:doughnutChart>");
        // Same markup as "doughnut:standard". The exploded look is not written into the template.
        templates.put("doughnut:exploded", "<c:doughnutChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:varyColors val=\"1\"/>" +
                "<c:holeSize val=\"50\"/>" +
                "</c:doughnutChart>");
        // The line templates without markers write c:marker val="0", so LineResolver uses
        // plainGroupings and maps the grouping val back to this key.
        templates.put("line:standard", "<c:lineChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:grouping val=\"standard\"/>" +
                "<c:varyColors val=\"0\"/>" +
                "<c:marker val=\"0\"/>" +
                "<c:smooth val=\"0\"/>" +
                "</c:lineChart>");
        templates.put("line:stacked", "<c:lineChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:grouping val=\"stacked\"/>" +
                "<c:varyColors val=\"0\"/>" +
                "<c:marker val=\"0\"/>" +
                "<c:smooth val=\"0\"/>" +
                "</c:lineChart>");
        templates.put("line:100-stacked", "<c:lineChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:grouping val=\"percentStacked\"/>" +
                "<c:varyColors val=\"0\"/>" +
                "<c:marker val=\"0\"/>" +
                "<c:smooth val=\"0\"/>" +
                "</c:lineChart>");
        // The marker variants write c:marker val="1" and no series, so no symbol check can switch
        // markers off. They resolve back to their own keys.
        templates.put("line:line-markers", "<c:lineChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:grouping val=\"standard\"/>" +
                "<c:varyColors val=\"0\"/>" +
                "<c:marker val=\"1\"/>" +
                "<c:smooth val=\"0\"/>" +
                "</c:lineChart>");
        templates.put("line:stacked-markers", "<c:lineChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:grouping val=\"stacked\"/>" +
                "<c:varyColors val=\"0\"/>" +
                "<c:marker val=\"1\"/>" +
                "<c:smooth val=\"0\"/>" +
                "</c:lineChart>");
        templates.put("line:100-stacked-markers", "<c:lineChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:grouping val=\"percentStacked\"/>" +
                "<c:varyColors val=\"0\"/>" +
                "<c:marker val=\"1\"/>" +
                "<c:smooth val=\"0\"/>" +
                "</c:lineChart>");
        // An empty line3DChart element, a name with no entry in resolvers.
        templates.put("line:3d-standard", "<c:line3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "</c:line3DChart>");
        // Both 2-D pie templates hold only varyColors val="1" and no c:explosion, so PieResolver
        // gives "standard" for either one.
        templates.put("pie:standard", "<c:pieChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:varyColors val=\"1\"/>" +
                "</c:pieChart>");
        templates.put("pie:exploded", "<c:pieChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:varyColors val=\"1\"/>" +
                "</c:pieChart>");
        // The pie3DChart templates match the "3d-" sub types that Pie3DResolver produces, the one
        // 3-D element registered in resolvers.
        templates.put("pie:3d-standard", "<c:pie3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:varyColors val=\"1\"/>" +
                "</c:pie3DChart>");
        templates.put("pie:3d-exploded", "<c:pie3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:varyColors val=\"1\"/>" +
                "</c:pie3DChart>");
        // The scatter templates write only "lineMarker" or "smoothMarker". Through
        // ScatterResolver, "markers", "markers-straight" and "straight" all resolve to
        // "markers-straight", and "markers-smooth" and "smooth" resolve to "markers-smooth".
        templates.put("xy:markers", "<c:scatterChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:scatterStyle val=\"lineMarker\"/>" +
                "<c:varyColors val=\"0\"/>" +
                "</c:scatterChart>");
        templates.put("xy:markers-smooth", "<c:scatterChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:scatterStyle val=\"smoothMarker\"/>" +
                "<c:varyColors val=\"0\"/>" +
                "</c:scatterChart>");
        // Same markup as "xy:markers-smooth", so it resolves to that key, not to "smooth".
        templates.put("xy:smooth", "<c:scatterChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:scatterStyle val=\"smoothMarker\"/>" +
                "<c:varyColors val=\"0\"/>" +
                "</c:scatterChart>");
        templates.put("xy:markers-straight", "<c:scatterChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:scatterStyle val=\"lineMarker\"/>" +
                "<c:varyColors val=\"0\"/>" +
                "</c:scatterChart>");
        // Same markup as "xy:markers" and "xy:markers-straight", so all three resolve to
        // "xy:markers-straight".
        templates.put("xy:straight", "<c:scatterChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:scatterStyle val=\"lineMarker\"/>" +
                "<c:varyColors val=\"0\"/>" +
                "</c:scatterChart>");
    }
}
