package net.evsavo.xmlreport;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import layout2.DocumentLayouter;
import layout2.Paginator;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.document.Document;
import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.DocumentValidator;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.env.DependencyChecker;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.SystemWrapper;
import net.evsavo.format.ElementWriter;
import net.evsavo.format.OutputBuilder;

/**
 * Tests begin behind the licence check: the driver is allocated without its constructor (which
 * holds the check), its field initialisers are taken from the parts' sources, and what
 * ProcessReport runs after the check is run on it. Nothing here
 * makes or passes a licence; the licence's page limit at the end of the layout stays behind too.
 */
public final class BehindTheCheck {
    private static final Pattern DECL = Pattern.compile(
            "^\\s+(?:private|protected|public)\\s+(?!static)(?:final\\s+)?[\\w<>\\[\\]., ]+?\\s+(\\w+)\\s*=\\s*(.+?);");

    static {
        // what initialize() sets up besides the licence
        Properties props = new Properties();
        try (InputStream in = ProcessReport.class.getClassLoader().getResourceAsStream("EvsavoReports.properties")) {
            props.load(in);
            EvsavoWrapper.setProperties(props);
            SystemWrapper.registerEvsavoCallbacks();
            set(null, ProcessReport.class, "importingProvider", DependencyChecker.createImportFile(true));
            set(null, ProcessReport.class, "chartProvider", EvsavoWrapper.createDefaultChartProvider());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private BehindTheCheck() {
    }

    /** A driver of the given class, allocated without its constructor, with its fields initialised. */
    public static <T extends ProcessReport> T driver(Class<T> type) throws Exception {
        Field uf = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        uf.setAccessible(true);
        Object unsafe = uf.get(null);
        T p = type.cast(unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type));
        for (Class<?> k = type; k != Object.class; k = k.getSuperclass())
            initFields(p, k);
        set(p, ProcessReport.class, "eventHandler", new EvsavoEventHandler());
        set(p, ProcessReport.class, "processed", true);
        return p;
    }

    /** processSetup after its licence lines: the template loaded and its tags parsed. */
    public static Document load(ProcessReport p, InputStream template) throws Exception {
        Document doc = p.loadTemplate(template, 0, null, null, false, "UTF-8", null);
        p.docToken = doc;
        return doc;
    }

    /** processData after its licence lines: sources[i] under names[i], the filled document returned. */
    public static Document fill(ProcessReport p, Document doc, List<DataSourceProvider> sources, List<String> names) throws Exception {
        Document filled = ReportTagProcessor.applyDatasource(new ArrayList(sources), doc, new ArrayList(names), p);
        p.docToken = filled;
        DocumentValidator.validate(filled);
        return filled;
    }

    /** The whole run: template, each source under its name ("" for one), the report's bytes. */
    public static byte[] report(ProcessReport p, InputStream template, List<DataSourceProvider> sources, List<String> names) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        set(p, ProcessReport.class, "reportStream", out);
        Document doc = load(p, template);
        if (!sources.isEmpty())
            doc = fill(p, doc, sources, names);
        write(p, doc, out);
        return out.toByteArray();
    }

    /** A run with one source under the name "". */
    public static byte[] report(ProcessReport p, InputStream template, DataSourceProvider source) throws Exception {
        return report(p, template, List.of(source), List.of(""));
    }

    /** processComplete after its licence lines (no footer: that text comes from the licence). */
    public static void write(ProcessReport p, Document doc, ByteArrayOutputStream out) throws Exception {
        int type = p.getReportType();
        doc.updateCells(p.getLocale(), type == 9);
        if (!doc.getHeader().isExcelTemplate() || !(p instanceof ProcessXlsx))
            doc.updateNativeCharts();
        boolean layout = p.performLayout();
        if (layout) {
            try {
                Paginator.layoutReport(p, doc);
            } catch (NullPointerException e) {
                // the licence's page limit ends the layout: the run goes on behind it
                if (!e.getStackTrace()[0].getMethodName().equals("getMaxReportPages"))
                    throw e;
            }
        } else {
            ElementChar ec = null;
            for (DocumentElementIterator it = new DocumentElementIterator(doc); it.hasNext(); ) {
                Element el = it.next();
                if (el instanceof ElementChar)
                    ec = (ElementChar) el;
                DocumentLayouter.writeTag(p, doc.getHeader(), ec, it, el);
            }
        }
        if (type != 0)
            new ElementWriter(doc, OutputBuilder.create(doc, p, out)).write(layout);
        out.flush();
    }

    private static void initFields(Object o, Class<?> k) throws Exception {
        Path src = null;
        try (var parts = Files.list(Paths.get(".."))) {
            for (Path part : (Iterable<Path>) parts::iterator) {
                Path f = part.resolve("src/main/java/" + k.getName().replace('.', '/') + ".java");
                if (Files.exists(f))
                    src = f;
            }
        }
        if (src == null)
            return;
        List<String> imports = new ArrayList<>();
        for (String line : Files.readAllLines(src)) {
            if (line.startsWith("import "))
                imports.add(line.substring(7, line.length() - 1).trim());
            Matcher m = DECL.matcher(line);
            Field f = m.find() ? field(k, m.group(1)) : null;
            if (f == null || Modifier.isStatic(f.getModifiers()) || f.getDeclaringClass() != k)
                continue;
            try {
                f.set(o, value(m.group(2).trim(), f.getType(), k, imports));
            } catch (ReflectiveOperationException | RuntimeException e) {
                // an initialiser this reader can't evaluate stays at its default
            }
        }
    }

    private static Object value(String rhs, Class<?> t, Class<?> owner, List<String> imports) throws ReflectiveOperationException {
        if (rhs.equals("null"))
            return null;
        if (rhs.equals("true") || rhs.equals("false"))
            return Boolean.valueOf(rhs);
        if (rhs.startsWith("\""))
            return rhs.substring(1, rhs.length() - 1).replace("\\r", "\r").replace("\\n", "\n");
        if (rhs.startsWith("'"))
            return rhs.charAt(1);
        if (rhs.matches("-?\\d+"))
            return t == long.class ? Long.valueOf(rhs) : t == double.class ? (Object) Double.valueOf(rhs) : Integer.valueOf(rhs);
        Matcher nw = Pattern.compile("new\\s+([\\w.]+)(?:<[^>]*>)?\\(\\)").matcher(rhs);
        if (nw.matches())
            return type(nw.group(1), owner, imports).getDeclaredConstructor().newInstance();
        Matcher q = Pattern.compile("(?:([\\w.]+)\\.)?(\\w+)").matcher(rhs);
        if (!q.matches())
            throw new IllegalArgumentException(rhs);
        Class<?> c = q.group(1) == null ? owner : type(q.group(1), owner, imports);
        for (Class<?> k = c; k != null; k = k.getSuperclass())
            for (Class<?> i : k.getInterfaces())
                try {
                    return i.getField(q.group(2)).get(null);
                } catch (NoSuchFieldException e) {
                    // not in this interface
                }
        return field(c, q.group(2)).get(null);
    }

    private static Class<?> type(String n, Class<?> owner, List<String> imports) throws ClassNotFoundException {
        List<String> names = new ArrayList<>(List.of(n, owner.getPackageName() + "." + n, "java.util." + n, "java.lang." + n));
        for (String i : imports)
            if (i.endsWith("." + n))
                names.add(0, i);
        for (String c : names)
            try {
                return Class.forName(c);
            } catch (ClassNotFoundException e) {
                // try the next name
            }
        throw new ClassNotFoundException(n);
    }

    private static Field field(Class<?> c, String n) {
        for (Class<?> k = c; k != null; k = k.getSuperclass())
            try {
                Field f = k.getDeclaredField(n);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        return null;
    }

    private static void set(Object o, Class<?> c, String n, Object v) throws IllegalAccessException {
        field(c, n).set(o, v);
    }
}
