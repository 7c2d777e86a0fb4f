/*
 * Wraps a DataSourceProvider so that most value-returning calls made on its root node, on the
 * nodes it hands out and on their iterators go to the real provider and are logged with their
 * results, and can later be answered from that log with no real provider at all. While recording,
 * each RecorderNode appends NodeItem entries and RecorderIterator objects to its items list, each
 * iterator appends IteratorItem entries, and save turns that tree into a "recorder" XML document.
 * In playback the stream constructor parses that XML back into per-node queues of recorded text
 * and child nodes, and each call pops the next entry, so calls must come in the same order as when
 * recorded. The shared depth counter keeps calls made from inside another wrapped call out of the
 * log.
 */
package net.evsavo.datasource.recorder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.DataSourceTags;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.TraceException;
import net.evsavo.env.xml.TinyWriteDocument;
import net.evsavo.env.xml.TinyWriteElement;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.env.xml.TinyException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.EndSwitchTag;
import net.evsavo.tags.EscapeTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.FunctionTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagAttributes;
import net.evsavo.tags.TagException;
import net.evsavo.util.StreamReader;
import net.evsavo.xmlreport.LoadStream;
import net.evsavo.xmlreport.ProcessReport;

/**
 * Records a data source's sequence of calls so can "play" them back.
 */
public class RecorderDataSource implements DataSourceProvider {

    // the data source we are recording
    private DataSourceProvider nativeProvider;

    // how many nested calls into our wrappers we are; so only record top call
    private int depth;

    // the root node
    private RecorderNode rootNode;

    /**
     * Creates a new data source object which will record what the underlying data source is doing.
     *
     * @param provider the data source to call and record its results.
     */
    public RecorderDataSource(DataSourceProvider provider) {
        nativeProvider = provider;
        depth = 0;
    }

    /**
     * Creates a new data source object which will play back a previously recorded interaction with a data source.
     *
     * @param in the input stream to play back from.
     * @throws TinyException       if unable to parse the script from InputStream
     */
    public RecorderDataSource(InputStream in) throws TinyException, DataSourceException {
        // A null provider is what puts this object into playback mode; every method below tests it
        // or the node's nativeNode to choose between forwarding and replaying.
        nativeProvider = null;
        XmlDocument doc = XmlDocument.parse(in);
        // Each direct child of the recorder root is a top-level node or iterator record, read in
        // document order so the root node's queues replay in the order save wrote them.
        XmlNodeList nl = doc.selectNodes("/recorder/*");
        rootNode = new RecorderNode(nl);
    }

    /**
     * Returns the DataSource being recorded (NULL if we're playing back from a recording.
     *
     * @return the native DataSourceProvider; or NULL if playing back from recording.
     */
    public DataSourceProvider getNativeProvider() {
        return nativeProvider;
    }

    /**
     * Returns true if we are recording, and false if we are playing back.
     *
     * @return true if we are recording, and false if we are playing back.
     */
    public boolean isRecording() {
        // Mode is fixed at construction: the provider constructor records, the stream constructor
        // plays back.
        return nativeProvider != null;
    }

    /**
     * Returns 1 in both modes without asking the wrapped provider; setParamMode below ignores its
     * argument, so this value never changes.
     */
    public int getParamMode() {
        return 1;
    }

    // do nothing
    public void setParamMode(int paramMode) {
    }

    public void setMap(Map map) {
        if (nativeProvider != null)
            nativeProvider.setMap(map);
    }

    /**
     * In playback a new empty HashMap is returned on each call, so entries put into it are not
     * kept between calls.
     */
    public Map getMap() {
        if (nativeProvider != null)
            return nativeProvider.getMap();
        return new HashMap();
    }

    public void setDatasets(Object[] datasets) {
        // Thrown in both modes, before any forwarding.
        throw new UnsupportedOperationException("recorder does not support datasets.");
    }

    public DataSourceNode getRootNode() throws DataSourceException {
        // The native root is wrapped only on the first call and the same RecorderNode is returned
        // afterwards, so all top-level calls log into one items list; in playback rootNode was
        // already built by the stream constructor.
        if (nativeProvider != null && rootNode == null)
            rootNode = new RecorderNode(nativeProvider.getRootNode());
        return rootNode;
    }

    public void close() throws DataSourceException {
        if (nativeProvider != null)
            nativeProvider.close();
    }

    /**
     * In playback the tag attributes fall back to the shared DataSourceTags table.
     */
    public TagAttributes[] getTagAttributes() {
        if (nativeProvider != null)
            return nativeProvider.getTagAttributes();
        return DataSourceTags.tagAttrs;
    }

    /**
     * In playback no validation is done and every tag is accepted.
     */
    public void validateTag(BaseTag tag) throws TagException {
        if (nativeProvider != null)
            nativeProvider.validateTag(tag);
    }

    /**
     * Saves the script of actions against the data source, which can later be replayed.
     *
     * @param out the output stream to save the script to.
     * @throws IOException         if there is a problem reading/writing the data.
     * @throws DataSourceException if there is a data source problem.
     */
    public void save(OutputStream out) throws IOException, DataSourceException, TagException {
        // Writes a single "recorder" element holding a "version" attribute and the recorded tree;
        // if getRootNode was never called, rootNode is null and only the empty root element is
        // written.
        TinyWriteDocument writeDoc = TinyWriteDocument.create(out, false);
        TinyWriteElement rootEle = writeDoc.addElement("recorder");
        rootEle.addAttribute2("version", ProcessReport.getVersion());
        if (rootNode != null)
            writeRecords(rootEle, rootNode.items);
        writeDoc.write();
    }


    /**
     * Writes out the list of node calls to the specified XML element, and calls itself on any child nodes it has.
     *
     * @param rootEle the element to write the NodeItems and RecorderIterators to.
     * @param el      the list of node calls to write out.
     * @throws DataSourceException if there is a problem.
     * @throws TagException on tag write problem
     */
    private void writeRecords(TinyWriteElement rootEle, ArrayList el) throws DataSourceException, TagException {
        // Walks the log in call order, which is the order the playback constructors rebuild their
        // queues in; a NodeItem becomes a "node" element and a RecorderIterator becomes an
        // "iterator" element with one "it-node" child per iterator call.
        for (Iterator it = el.iterator(); it.hasNext();) {
            Object rec = it.next();
            if (rec instanceof NodeItem) {
                NodeItem item = (NodeItem) rec;
                TinyWriteElement ele = rootEle.addElement("node");
                ele.addAttribute2("function", item.function);
                // A null result is written as the marker text "{NULL}", which nextRecordedValue
                // turns back into null during playback.
                if (item.value != null)
                    ele.setText(item.value);
                else
                    ele.setText("{NULL}");
            } else if (rec instanceof RecorderNode.RecorderIterator) {
                TinyWriteElement ele = rootEle.addElement("iterator");
                RecorderNode.RecorderIterator ri = (RecorderNode.RecorderIterator) rec;
                // Only the function name and value of each IteratorItem are written; playback
                // tells nodes from plain values by that function name.
                for (Iterator it2 = ri.items.iterator(); it2.hasNext();) {
                    IteratorItem item = (IteratorItem) it2.next();
                    TinyWriteElement ele2 = ele.addElement("it-node");
                    ele2.addAttribute2("function", item.function);

                    // Scalar iterator results (hasNext, isFirst, isLast, getIndex, getCount) are
                    // stored as their toString text and parsed back by the matching playback
                    // method.
                    if (item.value instanceof String || item.value instanceof Integer || item.value instanceof Boolean)
                        ele2.setText(item.value.toString());
                    else if (item.value instanceof RecorderNode) {
                        // Nodes returned by next or getNode are written as nested node and
                        // iterator elements inside the it-node, so the recording is a tree that
                        // mirrors how the report walked the data.
                        writeRecords(ele2, ((RecorderNode) item.value).items);
                    } else if (item.value instanceof BaseTag) {
                        // A ForEachTag from getTag is written as its tag text, which getTag parses
                        // again with BaseTag.factory in playback.
                        ele2.setText(((BaseTag) item.value).toText());
                    } else throw new DataSourceException("unknown iterator recorded type", 0);
                }
            } else
                throw new DataSourceException("unknown node recorded type", 0);
        }
    }

    /**
     * Converts the string to the logical equivalent.
     *
     * @param str the string to convert.
     * @return true/false.
     */
    private static boolean parseBoolean(String str) {
        // Case and surrounding spaces are ignored, so " TRUE " gives true; any other text,
        // including an empty string, throws IllegalArgumentException rather than defaulting to
        // false.
        String strLower = str.toLowerCase().trim();
        if (strLower.equals("true"))
            return true;
        if (strLower.equals("false"))
            return false;
        throw new IllegalArgumentException("String " + strLower + " does not evaluate to a boolean");
    }

    /**
     * Tests to see if this is a data set value vs a record's field value.
     * <p/>
     * <p>Some data sources have a special meaning to leading characters;
     * ie, escape to disable matching on "=xx", or disable parsing by starting a query with
     * apostrophe. This allows you to check for those opt-in/opt-out methods.
     *
     * @param strExpr the query we are testing.
     * @param tag     the tag to continue processing with if we cannot tell if it is a query, or the row has not been checked.
     * @return the type of DataSet query.
     */
    public int getQueryMode(String strExpr, BaseTag tag) throws DataSourceException {
        // While recording, the wrapped provider decides; the prefix rules below apply only in
        // playback.
        if (nativeProvider != null)
            return nativeProvider.getQueryMode(strExpr, tag);

        // Only the first character is checked, in this order: a leading apostrophe gives 1, "="
        // gives 2, "!" gives 0 and anything else gives 1; for example "=total" gives 2 and "name"
        // gives 1.
        if (strExpr != null) {
            if (strExpr.startsWith("'"))
                return 1;
            if (strExpr.startsWith("="))
                return 2;
            if (strExpr.startsWith("!"))
                return 0;
            return 1;
        }
        // A null expression gives -1 in playback.
        return -1;
    }

    /**
     * One recorded node call: the method name and its result as text (Base64 for binary results, a
     * typed record string for getOut, "true"/"false" for booleans), plus the tag it was called
     * with.
     */
    private static class NodeItem {
        private String function;
        private String value;
        private BaseTag tag;

        private NodeItem(String function, String value, BaseTag tag) {
            this.function = function;
            this.value = value;
            this.tag = tag;
        }
    }

    /**
     * One recorded iterator call; value holds a Boolean, Integer, RecorderNode or BaseTag
     * depending on the call, and writeRecords picks the XML form by that type.
     */
    private static class IteratorItem {
        private String function;
        private Object value;

        private IteratorItem(String function, Object value) {
            this.function = function;
            this.value = value;
        }
    }

    /**
     * An inner, non-static class, so all nodes and their iterators share the outer depth counter
     * and answer getQueryMode through the outer object.
     */
    public class RecorderNode implements DataSourceNode {

        /**
         * Null in playback; each method tests it to choose between forwarding and replaying.
         */
        private DataSourceNode nativeNode;

        /**
         * Recording log for this node in call order, holding NodeItem entries and RecorderIterator
         * objects; only top-level calls are added.
         */
        ArrayList items;
        private RecorderNode.RecorderIterator lastIterator; // the last iterator called on this node
        LinkedList recordedValues; //the values of the recorded data
        LinkedList recordedIterators; // the list of recorder iterators used

        /**
         * Recording constructor: the playback queues stay null and only items is used.
         */
        RecorderNode(DataSourceNode nativeNode) {
            this.nativeNode = nativeNode;
            items = new ArrayList();
        }

        /**
         * Playback constructor: "node" elements feed recordedValues and "iterator" elements feed
         * recordedIterators, so the two kinds are replayed from separate queues, each in its own
         * recorded order; any other element name throws.
         */
        public RecorderNode(XmlNodeList nl) throws DataSourceException {
            recordedValues = new LinkedList();
            recordedIterators = new LinkedList();
            for (Iterator it1 = nl.iterator(); it1.hasNext();) {
                XmlNode node = (XmlNode) it1.next();
                if (node.getName().equals("node"))
                    recordedValues.add(node.getText());
                else if (node.getName().equals("iterator")) {
                    // The iterator's it-node children are read by the RecorderIterator playback
                    // constructor, which may build further nested RecorderNodes.
                    XmlNodeList nl2 = node.selectNodes("./*");
                    recordedIterators.add(new RecorderIterator(nl2));
                } else throw new DataSourceException("unknown node recorded type", 0);
            }
        }

        public DataSourceNode getDataSourceNode() {
            return nativeNode;
        }

        /**
         * Imported data is read fully, logged as Base64 and handed back as a new in-memory stream,
         * because reading it for the log consumes the original stream.
         */
        public LoadStream readImportedData(LoadStream in) throws IOException {
            if (nativeNode != null) {
                // A nested call passes the input through untouched and is not logged.
                if (depth > 0) {
                    TraceException.trace();
                    return in;
                }
                try {
                    depth++;
                    byte[] buf = StreamReader.readFully(in.getStream());
                    // The original stream is closed here once its bytes are copied, so callers
                    // must use the returned LoadStream instead.
                    in.getStream().close();
                    items.add(new NodeItem("readImportedData", new String(Base64Encoder.encode(buf, false)), null));
                    return new LoadStream(new ByteArrayInputStream(buf), null);
                } finally {
                    depth--;
                }
            }
            // In playback a recorded "{NULL}" gives a null LoadStream; otherwise the Base64 text
            // is decoded back to the original bytes.
            String recorded = nextRecordedValue();
            if (recorded == null)
                return null;
            return new LoadStream(new ByteArrayInputStream(Base64Encoder.decode(recorded.getBytes())), null);
        }

        /**
         * Always false in both modes, whatever the arguments; nothing is forwarded or recorded.
         */
        public boolean isSelect(String placeholder, boolean dflt) {
            return false;
        }

        public boolean addQuery(QueryTag tag, DataSourceNode[] dataSources)
                throws DataSourceException {
            try {
                depth++;
                // Playback compares the recorded text with "true" exactly, so only the text save
                // wrote for a true result gives true.
                if (nativeNode == null)
                    return nextRecordedValue().equals("true");

                boolean ret = nativeNode.addQuery(tag, dataSources);
                // depth is already 1 here for a top-level call because of the increment above; a
                // call reached from another wrapped call sees 2 or more and is not logged.
                if (depth == 1) {
                    items.add(new NodeItem("addQuery", (ret ? "true" : "false"), tag));
                }
                return ret;
            } finally {
                depth--;
            }
        }

        /**
         * Forwarded while recording but never logged, so playback does nothing and reads no queue
         * entry.
         */
        public void addSet(SetTag tag, DataSourceNode[] dataSources)
                throws DataSourceException {
            try {
                depth++;
                if (nativeNode == null)
                    return;
                nativeNode.addSet(tag, dataSources);
            } finally {
                depth--;
            }
        }

        /**
         * Bitmaps are logged as Base64 of the full byte content; a null result is logged as an
         * empty string so playback still consumes one entry for it.
         */
        public InputStream getBitmap(OutTag tag, DataSourceNode[] dataSources) throws DataSourceException {
            if (nativeNode != null) {
                try {
                    depth++;
                    InputStream ret = nativeNode.getBitmap(tag, dataSources);
                    if (ret == null) {
                        if (depth == 1)
                            items.add(new NodeItem("getBitmap", "", tag));
                        return null;
                    }
                    try {
                        // The native stream is consumed here, so the caller receives a new
                        // in-memory stream over the same bytes; a read failure becomes a
                        // DataSourceException with code 6.
                        byte[] buf = StreamReader.readFully(ret);
                        if (depth == 1)
                            items.add(new NodeItem("getBitmap", new String(Base64Encoder.encode(buf, false)), tag));
                        return new ByteArrayInputStream(buf);
                    } catch (IOException e) {
                        throw new DataSourceException(e.getMessage(), 6);
                    }
                } finally {
                    depth--;
                }
            }

            String recorded = nextRecordedValue();
            // Both the "{NULL}" marker and the empty string logged for a null bitmap play back as
            // null.
            if (recorded == null || recorded.length() == 0)
                return null;
            return new ByteArrayInputStream(Base64Encoder.decode(recorded.getBytes()));
        }


        public String getEscape(EscapeTag tag, DataSourceNode[] dataSources) throws DataSourceException {
            if (nativeNode != null) {
                try {
                    TraceException.trace();
                    depth++;
                    String value = nativeNode.getEscape(tag, dataSources);
                    if (depth == 1)
                        items.add(new NodeItem("getEscape", value, tag));
                    return value;
                } finally {
                    depth--;
                }
            }

            TraceException.trace();
            return nextRecordedValue();
        }

        /**
         * The result array is flattened to one string, each element encoded by toRecordString and
         * followed by ';'; for example an Integer 3 and the string "abc" give "L:3;abc;".
         */
        public Object[] getFunction(FunctionTag tag, DataSourceNode[] dataSources) throws DataSourceException {
            if (nativeNode != null) {

                try {
                    depth++;
                    Object[] value = nativeNode.getFunction(tag, dataSources);

                    // The joined string is built even for nested calls, but only a top-level call
                    // logs it.
                    StringBuffer sb = new StringBuffer();
                    for (int ii = 0; ii < value.length; ii++)
                        sb.append(toRecordString(value[ii])).append(';');
                    if (depth == 1)
                        items.add(new NodeItem("getFunction", sb.toString(), tag));
                    return value;
                } finally {
                    depth--;
                }
            }

            String value = nextRecordedValue();
            if (value == null)
                return null;
            ArrayList al = new ArrayList();
            // Splitting on ';' and skipping empty tokens turns "L:3;abc;" back into a Long 3 and
            // the string "abc"; an element type changes from Integer to Long on the way.
            StringTokenizer tokenizer = new StringTokenizer(value, ";");
            while (tokenizer.hasMoreTokens()) {
                String s = tokenizer.nextToken();
                if (s.length() > 0)
                    al.add(fromRecordString(s));
            }

            return al.toArray(new Object[al.size()]);
        }

        /**
         * Encodes an object to a string so its type is retained. This is used by the recorder, which is recording and playing
         * back text, so the true type is lost.
         *
         * @param o the value to convert.
         * @return an encoded string representing the passed in value.
         */
        private String toRecordString(Object o) {
            // Integer and Long both become "L:" plus the long value, other numbers become "R:"
            // plus the double value, and a Date becomes "D:" plus its milliseconds; for example a
            // Float 1.5 gives "R:1.5", which plays back as a Double.
            if (o == null)
                return null;

            if (o instanceof Number) {
                if (o instanceof Long || o instanceof Integer)
                    return "L:" + ((Number) o).longValue();

                TraceException.trace();
                return "R:" + ((Number) o).doubleValue();
            }

            if (o instanceof Date) {
                TraceException.trace();
                return "D:" + ((Date) o).getTime();
            }

            // Any other type keeps only its toString text and plays back as a String.
            return o.toString();
        }

        /**
         * Decodes a RecordString (see above) back to the logical Object.
         *
         * @param inp the string to convert.
         * @return the value represented by the string; objects are cast to their logical value (Double, Long, or Date).
         */
        private Object fromRecordString(String inp) {
            // Anything without a colon as its second character is returned unchanged, so short or
            // plain strings such as "abc" or "x" pass straight through.
            if (inp == null || inp.length() < 2 || inp.charAt(1) != ':')
                return inp;

            if (inp.startsWith("L:")) {
                // Long.valueOf throws NumberFormatException if the text after the prefix is not a
                // whole number.
                return Long.valueOf(inp.substring(2));
            }

            if (inp.startsWith("R:")) {
                return Double.valueOf(inp.substring(2));
            }

            if (inp.startsWith("D:")) {
                return new Date(Long.parseLong(inp.substring(2)));
            }

            // A two-character prefix other than L, R or D, such as "X:1", is returned as the plain
            // string.
            TraceException.trace();
            return inp;
        }

        /**
         * Recorded and replayed as plain text, with null stored as "{NULL}".
         */
        public String getImport(ImportTag tag, DataSourceNode[] dataSources) throws DataSourceException {
            if (nativeNode != null) {
                try {
                    depth++;
                    String value = nativeNode.getImport(tag, dataSources);
                    if (depth == 1)
                        items.add(new NodeItem("getImport", value, tag));
                    return value;
                } finally {
                    depth--;
                }
            }
            return nextRecordedValue();
        }

        public String getLink(BaseTag tag, DataSourceNode[] dataSources) throws DataSourceException {
            if (nativeNode != null) {
                TraceException.trace();
                try {
                    depth++;
                    String value = nativeNode.getLink(tag, dataSources);
                    if (depth == 1)
                        items.add(new NodeItem("getLink", value, tag));
                    return value;
                } finally {
                    depth--;
                }
            }
            TraceException.trace();
            return nextRecordedValue();
        }

        /**
         * The result goes through toRecordString so numbers and dates keep their kind; playback
         * decodes it with fromRecordString, giving a Long, Double, Date or String.
         */
        public Object getOut(OutTag tag, DataSourceNode[] dataSources, Locale locale) throws DataSourceException {
            if (nativeNode != null) {
                try {
                    depth++;
                    Object value = nativeNode.getOut(tag, dataSources, locale);
                    if (depth == 1)
                        items.add(new NodeItem("getOut", toRecordString(value), tag));
                    return value;
                } finally {
                    depth--;
                }
            }

            return fromRecordString(nextRecordedValue());
        }

        /**
         * The native stream is read fully and logged as Base64; both the recording and playback
         * paths wrap the bytes with the JVM's file.encoding property as the container's encoding.
         */
        public InputDataContainer getOutStream(OutTag tag, DataSourceNode[] dataSources) throws DataSourceException {
            if (nativeNode != null) {
                TraceException.trace();
                try {
                    depth++;
                    InputDataContainer is = nativeNode.getOutStream(tag, dataSources);
                    // IOException while reading is turned into a DataSourceException with code 6;
                    // depth is still restored by the finally block.
                    byte[] buf = StreamReader.readFully(is.getInputStream());
                    if (depth == 1)
                        items.add(new NodeItem("getOutStream", new String(Base64Encoder.encode(buf, false)), tag));
                    return new InputDataContainer(new ByteArrayInputStream(buf), System.getProperty("file.encoding"));
                } catch (IOException e) {
                    throw new DataSourceException(e.getMessage(), 6);
                } finally {
                    depth--;
                }
            }

            TraceException.trace();
            String recorded = nextRecordedValue();
            if (recorded == null)
                return null;
            return new InputDataContainer(new ByteArrayInputStream(Base64Encoder.decode(recorded.getBytes())), System.getProperty("file.encoding"));
        }

        /**
         * The boolean result is logged as "true" or "false" and read back with parseBoolean.
         */
        public boolean isExistingNode(BaseTag tag, DataSourceNode[] dataSources) throws DataSourceException {
            if (nativeNode != null) {
                TraceException.trace();
                try {
                    depth++;
                    boolean value = nativeNode.isExistingNode(tag, dataSources);
                    if (depth == 1)
                        items.add(new NodeItem("isExistingNode", value + "", tag));
                    return value;
                } finally {
                    depth--;
                }
            }
            TraceException.trace();
            return parseBoolean(nextRecordedValue());
        }

        /**
         * No tag is kept with this entry; only the test result is logged.
         */
        public boolean evaluate(String test, DataSourceNode[] dataSources) throws DataSourceException {
            if (nativeNode != null) {
                TraceException.trace();
                try {
                    depth++;
                    boolean ret = nativeNode.evaluate(test, dataSources);
                    if (depth == 1)
                        items.add(new NodeItem("evaluate", ret + "", null));
                    return ret;
                } finally {
                    depth--;
                }
            }
            TraceException.trace();
            return parseBoolean(nextRecordedValue());
        }

        public boolean isIf(IfTag tag, DataSourceNode[] dataSources) throws DataSourceException {
            if (nativeNode != null) {
                try {
                    depth++;
                    boolean ret = nativeNode.isIf(tag, dataSources);
                    if (depth == 1)
                        items.add(new NodeItem("isIf", ret + "", tag));
                    return ret;
                } finally {
                    depth--;
                }
            }
            return parseBoolean(nextRecordedValue());
        }

        /**
         * Unlike the other methods, one code path serves both modes, choosing the value source
         * with a conditional and skipping the log in playback.
         */
        public boolean addSwitch(SwitchTag tag, DataSourceNode[] dataSources) throws DataSourceException {
            TraceException.traceIf(nativeNode == null);
            TraceException.traceIf(nativeNode != null);
            try {
                depth++;
                // In playback the recorded value is read back as the result. When
                // recording, the result is stored under the function name "addQuery".
                boolean ret = (nativeNode == null) ? parseBoolean(nextRecordedValue()) : nativeNode.addSwitch(tag, dataSources);
                if (depth == 1 && nativeNode != null)
                    items.add(new NodeItem("addQuery", (ret ? "true" : "false"), tag));
                return ret;
            } finally {
                depth--;
            }
        }

        /**
         * Recorded and replayed like isIf, under the function name "isCase".
         */
        public boolean isCase(CaseTag tag, DataSourceNode[] dataSources) throws DataSourceException {
            TraceException.traceIf(nativeNode == null);
            TraceException.traceIf(nativeNode != null);
            if (nativeNode != null) {

                try {
                    depth++;
                    boolean ret = nativeNode.isCase(tag, dataSources);
                    if (depth == 1)
                        items.add(new NodeItem("isCase", ret + "", tag));
                    return ret;
                } finally {
                    depth--;
                }
            }
            return parseBoolean(nextRecordedValue());
        }

        /**
         * Only forwarded while recording; nothing is logged, so playback reads no queue entry.
         */
        public void endSwitch(EndSwitchTag tag, DataSourceNode[] dataSources) throws DataSourceException {
            TraceException.traceIf(nativeNode == null);
            TraceException.traceIf(nativeNode != null);
            try {
                depth++;
                if (nativeNode != null)
                    nativeNode.endSwitch(tag, dataSources);
            } finally {
                depth--;
            }
        }

        /**
         * The new RecorderIterator is logged into items as an object so its own calls end up
         * nested under this node when saved; lastIterator is also kept so getIterator can return
         * it.
         */
        public DataSourceIterator iterator(ForEachTag tag, DataSourceNode[] dataSources) throws DataSourceException {
            if (nativeNode != null) {
                try {
                    depth++;
                    lastIterator = new RecorderDataSource.RecorderNode.RecorderIterator(nativeNode.iterator(tag, dataSources));
                    if (depth == 1)
                        items.add(lastIterator);
                    return lastIterator;
                } finally {
                    depth--;
                }
            }

            // Playback hands out the next recorded iterator in order; removeFirst throws
            // NoSuchElementException when more iterators are asked for than were recorded.
            lastIterator = (RecorderDataSource.RecorderNode.RecorderIterator) recordedIterators.removeFirst();
            return lastIterator;
        }

        /**
         * Returns the iterator from the last iterator call when there is one; otherwise the native
         * node's current iterator is wrapped and cached, which needs a native node.
         */
        public DataSourceIterator getIterator() throws DataSourceException {
            if (lastIterator == null)
                lastIterator = new RecorderDataSource.RecorderNode.RecorderIterator(nativeNode.getIterator());
            return lastIterator;
        }

        public void close() throws DataSourceException {
            if (nativeNode != null)
                nativeNode.close();
        }

        /**
         * Chart data, variable values and equation data are forwarded while recording but never
         * logged, so in playback these three methods throw instead.
         */
        public ChartDataSet getData(ChartTag tag, DataSourceNode[] dataSources, Locale locale) throws DataSourceException {
            if (nativeNode != null)
                return nativeNode.getData(tag, dataSources, locale);
            else
                throw new DataSourceException("Chart data not supported", 22);
        }

        /**
         * Forwarded directly with no recording.
         */
        public Object getCursor() throws DataSourceException {
            return nativeNode.getCursor();
        }

        /**
         * Removes the next recorded "node" text for this node; the list is consumed front to back
         * and removeFirst throws NoSuchElementException once it is empty.
         */
        private String nextRecordedValue() {
            String val = recordedValues.removeFirst().toString();
            if (val.equals("{NULL}"))
                return null;
            return val;
        }

        public Object[] getVariableValue(String field, DataSourceNode[] dataSources, Locale locale) throws DataSourceException {
            if (nativeNode != null)
                return nativeNode.getVariableValue(field, dataSources, locale);
            else
                throw new DataSourceException("Variables in macro language not supported", 1);
        }

        public Object[] getEquationData(String expr, DataSourceNode[] dataSources, Locale locale) throws DataSourceException {
            if (nativeNode != null)
                return nativeNode.getEquationData(expr, dataSources, locale);
            else
                throw new DataSourceException("Data queries in macro language not supported", 1);
        }

        /**
         * Delegates to the outer object so nodes follow the same mode and prefix rules as the
         * provider.
         */
        public int getQueryMode(String strExpr, BaseTag tag) throws DataSourceException {
            return RecorderDataSource.this.getQueryMode(strExpr, tag);
        }

        /**
         * Inner class of RecorderNode that records or replays one iterator and, like it, shares
         * the outer depth counter.
         */
        class RecorderIterator implements DataSourceIterator {
            private DataSourceIterator nativeIterator;

            /**
             * Recording log of IteratorItem entries in call order.
             */
            ArrayList items;

            LinkedList recordedValues; //the values of the recorded data
            LinkedList recordedNodes; // the list of recorder nodes used

            public RecorderIterator(DataSourceIterator iterator) {
                nativeIterator = iterator;
                items = new ArrayList();
            }

            /**
             * Every child must be an "it-node"; entries for next and getNode become nested
             * RecorderNodes in recordedNodes, and all other functions keep their text in
             * recordedValues.
             */
            public RecorderIterator(XmlNodeList nl) throws DataSourceException {
                recordedValues = new LinkedList();
                recordedNodes = new LinkedList();
                for (Iterator it = nl.iterator(); it.hasNext();) {
                    XmlElement ele = (XmlElement) it.next();
                    if (!ele.getName().equals("it-node"))
                        throw new DataSourceException("unknown iterator recorded type", 0);
                    // Only the function name decides whether an entry is a node or a value, so
                    // this list must match the names used by next and getNode when recording.
                    if (!ele.getAttributeValue("function").equals("next") && !ele.getAttributeValue("function").equals("getNode")) {
                        recordedValues.add(ele.getText());
                        continue;
                    }
                    XmlNodeList nl2 = ele.selectNodes("./*");
                    recordedNodes.add(new RecorderNode(nl2));
                }
            }

            public DataSourceIterator getNativeIterator() {
                return nativeIterator;
            }

            /**
             * hasNext, isFirst, isLast, getIndex, getCount and getTag all share the one
             * recordedValues queue in playback, so the report must call them in exactly the
             * recorded mix and order.
             */
            public boolean hasNext() {
                if (nativeIterator != null) {
                    try {
                        depth++;
                        boolean ret = nativeIterator.hasNext();
                        if (depth == 1)
                            items.add(new IteratorItem("hasNext", ret ? Boolean.TRUE : Boolean.FALSE));
                        return ret;
                    } finally {
                        depth--;
                    }
                }
                return parseBoolean((String) recordedValues.removeFirst());
            }

            public Object next() {
                if (nativeIterator != null) {
                    try {
                        depth++;
                        // Each native row node is wrapped in a new RecorderNode, so calls made on
                        // the row are logged in that node's own items and saved nested under this
                        // iterator entry.
                        RecorderDataSource.RecorderNode node = new RecorderDataSource.RecorderNode((DataSourceNode) nativeIterator.next());
                        if (depth == 1)
                            items.add(new IteratorItem("next", node));
                        return node;
                    } finally {
                        depth--;
                    }
                }
                // not recording - we are playing back
                return (DataSourceNode) recordedNodes.removeFirst();
            }

            /**
             * Recorded like next, with the same RecorderNode wrapping; in playback the idx
             * argument is not checked and the next recorded node is returned.
             */
            public DataSourceNode getNode(int idx) throws NoSuchElementException {
                if (nativeIterator != null) {
                    try {
                        depth++;
                        RecorderDataSource.RecorderNode node = new RecorderDataSource.RecorderNode(nativeIterator.getNode(idx));
                        if (depth == 1)
                            items.add(new IteratorItem("getNode", node));
                        return node;
                    } finally {
                        depth--;
                    }
                }

                // not recording - we are playing back
                TraceException.trace();
                return (DataSourceNode) recordedNodes.removeFirst();
            }

            /**
             * Forwarded while recording; in playback nothing happens and nothing is read.
             */
            public void remove() throws UnsupportedOperationException {
                if (nativeIterator != null)
                    nativeIterator.remove();
            }

            /**
             * The tag is logged as an object and saved as its tag text; playback rebuilds it from
             * that text.
             */
            public ForEachTag getTag() throws DataSourceException {
                if (nativeIterator != null) {
                    try {
                        depth++;
                        ForEachTag tag = nativeIterator.getTag();
                        if (depth == 1)
                            items.add(new IteratorItem("getTag", tag));
                        return tag;
                    } finally {
                        depth--;
                    }
                }

                // not recording - we are playing back
                TraceException.trace();
                String txt = (String) recordedValues.removeFirst();
                try {
                    // A parse failure becomes a DataSourceException with code 0 naming the text; a
                    // text that parses to another tag kind fails the ForEachTag cast.
                    return (ForEachTag) BaseTag.factory(txt, 0, true);
                } catch (TagException e) {
                    throw new DataSourceException("Could not parse tag " + txt, 0);
                }
            }

            /**
             * Recorded as an Integer and saved as its decimal text, which Integer.parseInt reads
             * back in playback.
             */
            public int getIndex() throws DataSourceException {
                if (nativeIterator != null) {
                    try {
                        depth++;
                        int ret = nativeIterator.getIndex();
                        if (depth == 1)
                            items.add(new IteratorItem("getIndex", new Integer((ret))));
                        return ret;
                    } finally {
                        depth--;
                    }
                }
                // not recording - we are playing back
                TraceException.trace();
                return Integer.parseInt((String) recordedValues.removeFirst());
            }

            /**
             * Recorded and replayed the same way as getIndex, from the same shared queue.
             */
            public int getCount() throws DataSourceException {
                if (nativeIterator != null) {
                    try {
                        depth++;
                        int ret = nativeIterator.getCount();
                        if (depth == 1)
                            items.add(new IteratorItem("getCount", new Integer((ret))));
                        return ret;
                    } finally {
                        depth--;
                    }
                }
                // not recording - we are playing back
                TraceException.trace();
                return Integer.parseInt((String) recordedValues.removeFirst());
            }

            /**
             * Recorded as a Boolean, saved as "true" or "false" and read back with parseBoolean;
             * isLast below works the same way.
             */
            public boolean isFirst() throws DataSourceException {
                if (nativeIterator != null) {
                    try {
                        depth++;
                        boolean ret = nativeIterator.isFirst();
                        if (depth == 1)
                            items.add(new IteratorItem("isFirst", ret ? Boolean.TRUE : Boolean.FALSE));
                        return ret;
                    } finally {
                        depth--;
                    }
                }
                // not recording - we are playing back
                TraceException.trace();
                return parseBoolean((String) recordedValues.removeFirst());
            }

            public boolean isLast() throws DataSourceException {
                if (nativeIterator != null) {
                    try {
                        depth++;
                        boolean ret = nativeIterator.isLast();
                        if (depth == 1)
                            items.add(new IteratorItem("isLast", ret ? Boolean.TRUE : Boolean.FALSE));
                        return ret;
                    } finally {
                        depth--;
                    }
                }
                // not recording - we are playing back
                TraceException.trace();
                return parseBoolean((String) recordedValues.removeFirst());
            }

            public void close() throws DataSourceException {
                if (nativeIterator != null)
                    nativeIterator.close();
            }

            /**
             * The native result set is passed through while recording and not logged, so playback
             * cannot supply one and throws.
             */
            public Object getResultSet() throws DataSourceException {
                if (nativeIterator != null)
                    return nativeIterator.getResultSet();

                throw new DataSourceException("Do not support getResultSet in playback", 0);
            }
        }

    }

}
