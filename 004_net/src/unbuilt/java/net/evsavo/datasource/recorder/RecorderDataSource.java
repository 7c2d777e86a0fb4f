/*
 * Wraps a DataSourceProvider so that the answers its nodes and iterators give during a report run
 * are captured, and can later be served again from saved XML without the original source. In
 * recording mode the outer object holds the live provider, and RecorderNode and its
 * RecorderIterator forward each call, buffer streams, and append a NodeItem or IteratorItem to an
 * ordered list. save walks those lists into recorder, node, iterator and it-node elements. The
 * stream constructor parses that XML back into FIFO queues that each playback call pops, so replay
 * must make the same calls in the same order. A recordDepth counter shared by all wrappers of one
 * recorder keeps nested calls out of the recording.
 */
package net.evsavo.datasource.recorder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.datasource.DataSourceException;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.DataSourceTags;
import net.evsavo.datasource.NamedStream;
import net.evsavo.datasource.MetaDataElement;
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.DebugTrap;
import net.evsavo.env.xml.TinyDocument;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.TinyList;
import net.evsavo.env.xml.TinyNode;
import net.evsavo.env.xml.TinyWriteDocument;
import net.evsavo.env.xml.TinyWriteElement;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.EscapeTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.FunctionTag;
import net.evsavo.tags.HtmlTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.LinkTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.TagAttributes;
import net.evsavo.tags.TagException;
import net.evsavo.util.FileUtil;
import net.evsavo.xmlreport.ProcessReport;

/**
 * Records the tag objects and the data returned from those tags and can recreate the export using the same tags and
 * data.
 */
public class RecorderDataSource implements DataSourceProvider {
    /**
     * Live provider whose calls are recorded; null in playback, and most methods test it to pick
     * their mode.
     */
    private DataSourceProvider provider;
    /** depth of recursion in recording. Just record top level (recordDepth == 1). */
    private int recordDepth;
    /** if recording, the node we are recording. */
    private RecorderNode rootNode;

    /**
     * Class constructor.
     *
     * @param dsProvider      The dataSource we are recording.
     */
    public RecorderDataSource(final DataSourceProvider dsProvider) {
        // Depth starts at zero, so the first wrapped call raises it to 1, the only level whose
        // results are stored.
        provider = dsProvider;
        recordDepth = 0;
    }

    /**
     * Restore from a serialized stream.
     *
     * @param stream The serialized stream.
     * @throws TinyException        if cannot parse the serialized XML.
     * @throws DataSourceException  on internal error.
     */
    public RecorderDataSource(final InputStream stream) throws TinyException, DataSourceException {
        // A null provider switches the whole recorder, and every node built from it, into
        // playback.
        provider = null;
        TinyDocument doc = TinyDocument.load(stream);
        // Each child element of the recorder root, in document order, becomes a node or iterator
        // record of the root node.
        TinyList nodes = doc.selectNodes("/recorder/*");
        rootNode = new RecorderNode(nodes);
    }

    /**
     * If we are actually recording this and not just recreating
     * it from a saved source, then returns the DataSourceProvider that this is recording from.
     */
    public DataSourceProvider getNativeProvider() {
        return provider;
    }

    /**
     * Return true if we are recording this DataSourceProvider.
     */
    public boolean isRecording() {
        return (provider != null);
    }

    /**
     * Passes a java.util.Map to the recorded DataSourceProvider, if recording.
     *
     * @param map The map contents.
     */
    public void setMap(Map map) {
        if (provider != null)
            provider.setMap(map);
    }

    /**
     * The root of the data source. When recording, it wraps the root node of the recorded provider.
     *
     * @return the root object.
     */
    public DataSourceNode getRootNode() throws DataSourceException {
        // The wrapper is created once and reused, so every caller appends to the same items list
        // that save later writes; in playback rootNode was already built by the stream
        // constructor.
        if ((provider != null) && (rootNode == null))
            rootNode = new RecorderNode(provider.getRootNode());

        return rootNode;
    }

    /**
     * Closes the recorded provider, if recording.
     */
    public void close() throws DataSourceException {
        if (provider != null)
            provider.close();
    }

    /** Logs the recorded provider, if recording. */
    public void log() {
        if (provider != null)
            provider.log();
    }

    /** Dumps the recorded datasource.
     * @return    the dump of the datasource as a string, or "Not supported" in playback
     * @exception net.evsavo.datasource.DataSourceException
     * on internal error.
     */
    public String dump() throws DataSourceException {
        return (provider != null) ? provider.dump() : "Not supported";
    }

    /**
     * Returns the TagAttributes of the recorded provider, or the default data source tag attributes in playback.
     *
     * @return the array of support TagAttributes.
     */
    public TagAttributes[] getTagAttributes() {
        // In playback there is no provider to ask, so the generic data source tag set is returned.
        TagAttributes[] ta = (provider != null) ? provider.getTagAttributes() : DataSourceTags.tagAttrs;

        return ta;
    }

    /**
     * Passes the tag to the recorded provider for validation, if recording.
     *
     * @param tag the tag to validate.
     */
    public void validateTag(BaseTag tag) throws TagException {
        if (provider != null)
            provider.validateTag(tag);
    }

    /**
     * This writes out the contents of the recorder for replay later.
     *
     * @param stream    The stream to save the data in.
     */
    public void save(final OutputStream stream) throws IOException, DataSourceException, TagException {
        TinyWriteDocument doc = TinyWriteDocument.createDocument(stream, false);
        TinyWriteElement root = doc.addElement("recorder");
        // Stamps the report engine version on the root element; the loading constructor does not
        // read it back.
        root.addAttribute("version", ProcessReport.getVersion());
        // If getRootNode was never called nothing was recorded, and the document holds only the
        // empty recorder element.
        if (rootNode != null)
            writeItems(root, rootNode.items);
        doc.complete();
    }

    /**
     * Writes one node's records in the order they were made: a NodeItem becomes a node element
     * carrying its function name and text, and a RecorderIterator becomes an iterator element
     * whose it-node children hold that iterator's calls. Recorded child nodes are written
     * recursively inside their it-node, so the XML nests as deep as the loops did. Any other item
     * type raises DataSourceException with code 0.
     */
    private void writeItems(TinyWriteElement node, ArrayList items) throws DataSourceException, TagException {
        Iterator iter = items.iterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (obj instanceof NodeItem) {
                NodeItem ni = (NodeItem) obj;
                TinyWriteElement child = node.addElement("node");
                child.addAttribute("function", ni.function);
                // Playback's nextText turns this marker back into null.
                if (ni.text == null) {
                    // null is written as the {NULL} marker
                    child.setText("{NULL}");
                } else
                    child.setText(ni.text);
            } else if (obj instanceof RecorderNode.RecorderIterator) {
                TinyWriteElement child = node.addElement("iterator");
                RecorderNode.RecorderIterator ri = (RecorderNode.RecorderIterator) obj;
                Iterator iter2 = ri.items.iterator();
                while (iter2.hasNext()) {
                    IteratorItem ii = (IteratorItem) iter2.next();
                    TinyWriteElement child2 = child.addElement("it-node");
                    child2.addAttribute("function", ii.function);
                    // Results of hasNext, isFirst and isLast (Boolean) and of getIndex and
                    // getCount (Integer) are stored as text, for example Boolean.TRUE as true and
                    // 3 as 3, which the playback iterator parses back. A null value matches none
                    // of the branches and reaches the exception.
                    if (ii.value instanceof String || ii.value instanceof Integer || ii.value instanceof Boolean) {
                        child2.setText(ii.value.toString());
                    } else if (ii.value instanceof RecorderNode) {
                        writeItems(child2, ((RecorderNode) ii.value).items);
                    } else if (ii.value instanceof BaseTag) {
                        String txt = ((BaseTag) ii.value).toText();
                        child2.setText(txt);
                    } else
                        throw new DataSourceException("unknown iterator recorded type", 0);
                }
            } else
                throw new DataSourceException("unknown node recorded type", 0);
        }
    }

    /**
     * Node wrapper with two modes set by the constructor that built it: wrapping a live node sets
     * source and items, and loading from XML sets texts and iterators. In recording, results of
     * calls made at depth 1 are appended to items. In playback, node-level results are popped from
     * texts and iterators from iterators, each queue in recorded order.
     */
    public class RecorderNode implements DataSourceNode {
        /**
         * Recorded NodeItem and RecorderIterator entries in call order, written by save; left null
         * by the playback constructor.
         */
        ArrayList items;
        /**
         * Playback queue of node element texts, consumed front first by nextText.
         */
        LinkedList texts;
        /**
         * Playback queue of RecorderIterator objects, one per recorded iterator call, consumed by
         * iterator.
         */
        LinkedList iterators;
        /**
         * Live node being recorded; null in playback.
         */
        private DataSourceNode source;
        /**
         * Iterator last returned by iterator, which getIterator hands back again.
         */
        private RecorderIterator iterator;

        RecorderNode(final DataSourceNode provider) {
            source = provider;
            items = new ArrayList();
        }

        /**
         * The element name picks the queue: node text goes to texts, and iterator children become
         * a nested RecorderIterator; any other name raises DataSourceException code 0. The
         * function attribute is not read here, so values are matched by order alone.
         */
        public RecorderNode(TinyList items) throws DataSourceException {
            texts = new LinkedList();
            iterators = new LinkedList();
            Iterator iter = items.iterator();
            while (iter.hasNext()) {
                TinyNode nd = (TinyNode) iter.next();
                if (nd.getName().equals("node"))
                    texts.add(nd.getText());
                else if (nd.getName().equals("iterator")) {
                    TinyList l = nd.selectNodes("./*");
                    iterators.add(new RecorderIterator(l));
                } else
                    throw new DataSourceException("unknown node recorded type", 0);
            }
        }

        /**
         * If the data source is being recorded, this returns the source being recorded.
         */
        public DataSourceNode getDataSourceNode() {
            return source;
        }

        /**
         * In recording, the whole incoming stream is read into memory, closed, and stored as
         * Base64 text under readImportedData, and a new in-memory stream over the same bytes is
         * returned because the original has been consumed. At nested depth the stream is passed
         * back unread. In playback the next text is Base64 decoded, and a recorded {NULL} gives
         * null.
         */
        public InputStream readImportedData(InputStream istr) throws IOException {
            if (source != null) {
                try {
                    recordDepth++;
                    // Checked after the increment, so a value above 1 means an enclosing recorded
                    // call is still running.
                    if (recordDepth > 1) {
                        DebugTrap.check();
                        return istr;
                    }
                    byte[] ret = FileUtil.readAll(istr);
                    istr.close();
                    items.add(new NodeItem("readImportedData", new String(Base64Encoder.encode(ret, false)), null));
                    return new ByteArrayInputStream(ret);
                } finally {
                    // Runs on every path, the early return included, so the shared counter is
                    // restored.
                    recordDepth--;
                }
            }

            String tmp = nextText();
            if (tmp == null)
                return null;
            return new ByteArrayInputStream(Base64Encoder.decode(tmp.getBytes()));
        }

        /**
         * Returns an empty array in both modes and records nothing.
         */
        public MetaDataElement[] getMetaData(BaseTag tag, int maxpass, DataSourceNode[] nodes) throws DataSourceException {
            return new MetaDataElement[0];
        }

        public Object getForEach(final ForEachTag node, final DataSourceNode[] curr) throws DataSourceException {
          return            null;
        }

        public String adjustSelect(String select, DataSourceNode[] curr) throws DataSourceException {
          return            null;
        }

        public boolean isSelect(String nodeName) {
          return            false;
        }

        public Object getQuery(final QueryTag node, final DataSourceNode[] curr) throws DataSourceException {
          return            null;
        }

        public String getSet(final SetTag node, final DataSourceNode[] curr) throws DataSourceException {
          return            null;
        }

        /**
         * Forwards to the live node while the depth is raised, so calls the source makes back into
         * recorder wrappers are not stored; nothing is recorded here, and playback does nothing.
         */
        public void addQuery(final QueryTag node, final DataSourceNode[] curr) throws DataSourceException {
            try {
                recordDepth++;
                if (source != null)
                    source.addQuery(node, curr);
            } finally {
                recordDepth--;
            }
        }

        /**
         * Same depth handling as addQuery, for set tags.
         */
        public void addSet(final SetTag node, final DataSourceNode[] curr) throws DataSourceException {
            try {
                recordDepth++;
                if (source != null)
                    source.addSet(node, curr);
            } finally {
                recordDepth--;
            }
        }

        /**
         * The bitmap is read fully and a buffered copy returned at every depth, but only a depth-1
         * call stores it, Base64 encoded. An IOException becomes DataSourceException code 6.
         * Playback decodes the next text, or returns null for a recorded null.
         */
        public InputStream getBitmap(final OutTag node, final DataSourceNode[] curr) throws DataSourceException {
            if (source != null) {
                try {
                    recordDepth++;
                    InputStream istr = source.getBitmap(node, curr);
                    byte[] ret = FileUtil.readAll(istr);
                    if (recordDepth == 1)
                        items.add(new NodeItem("getBitmap", new String(Base64Encoder.encode(ret, false)), node));
                    return new ByteArrayInputStream(ret);
                } catch (IOException e) {
                    throw new DataSourceException(e.getMessage(), 6);
                } finally {
                    recordDepth--;
                }
            }

            String tmp = nextText();
            if (tmp == null)
                return null;
            return new ByteArrayInputStream(Base64Encoder.decode(tmp.getBytes()));
        }

        /**
         * The escaped string is stored as returned; a null result is saved as the {NULL} marker,
         * so playback returns the next text unchanged, null included.
         */
        public String getEscape(final EscapeTag node, final DataSourceNode[] curr) throws DataSourceException {
            if (source != null) {
                try {
                    DebugTrap.check();
                    recordDepth++;
                    String ret = source.getEscape(node, curr);
                    if (recordDepth == 1)
                        items.add(new NodeItem("getEscape", ret, node));
                    return ret;
                } finally {
                    recordDepth--;
                }
            }

            DebugTrap.check();
            String tmp = nextText();
            return tmp;
        }

        /**
         * Each returned value is encoded by encodeValue and followed by a semicolon, so Long 5 and
         * the string abc are stored as L:5;abc;. Playback splits on semicolons, drops empty tokens
         * and decodes each, giving back Long 5 and abc. Integer values also get the L: tag, so
         * they come back as Long.
         */
        public Object[] getFunction(final FunctionTag node, final DataSourceNode[] curr) throws DataSourceException {
            Object[] ret;
            if (source != null) {
                try {
                    recordDepth++;
                    ret = source.getFunction(node, curr);

                    StringBuffer buf = new StringBuffer();
                    for (int ii = 0; ii < ret.length; ii++)
                        buf.append(encodeValue(ret[ii])).append(';');
                    // The encoding is built at every depth but stored only for a depth-1 call.
                    if (recordDepth == 1)
                        items.add(new NodeItem("getFunction", buf.toString(), node));
                } finally {
                    recordDepth--;
                }

                return ret;
            }

            String str = nextText();
            if (str == null)
                return null;
            ArrayList temp = new ArrayList();
            Object ary[];
            StringTokenizer st = new StringTokenizer(str, ";");
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                if (s.length() > 0)
                    temp.add(decodeValue(s));
            }
            ary = temp.toArray(new Object[temp.size()]);
            return ary;
        }

        /**
         * Tags numbers and dates so decodeValue can restore their type: Long and Integer as L:
         * plus the long value, other Numbers as R: plus the double (2.5 as R:2.5), and Date as D:
         * plus epoch milliseconds. Anything else is its toString text, untagged.
         */
        private String encodeValue(Object val) {
            if (val instanceof Number) {
                if (val instanceof Long || val instanceof Integer)
                    return "L:" + ((Number) val).longValue();
                else
                    DebugTrap.check();
                return "R:" + ((Number) val).doubleValue();
            } else if (val instanceof Date) {
                DebugTrap.check();
                return "D:" + ((Date) val).getTime();
            } else
                return val.toString();
        }

        /**
         * Reverses encodeValue by the two-character prefix: L:12 gives Long 12, R:2.5 gives Double
         * 2.5, D:0 gives a Date at epoch zero. Text that is null, shorter than two characters, or
         * lacks a colon at index 1 comes back unchanged, as does a colon text with any other
         * letter, such as x:y. A bad number such as L:abc raises NumberFormatException.
         */
        private Object decodeValue(String val) {
            if (val == null || val.length() < 2 || val.charAt(1) != ':')
                return val;

            if (val.startsWith("L:"))
                return new Long(val.substring(2));

            if (val.startsWith("R:")) {
                DebugTrap.check();
                return new Double(val.substring(2));
            }

            if (val.startsWith("D:")) {
                DebugTrap.check();
                return new Date(Long.parseLong(val.substring(2)));
            }

            DebugTrap.check();
            return val;
        }

        /**
         * Same record-and-replay pattern as getEscape: the returned HTML is stored verbatim and
         * replayed from the next text.
         */
        public String getHtml(final HtmlTag node, final DataSourceNode[] curr) throws DataSourceException {
            if (source != null) {
                DebugTrap.check();
                try {
                    recordDepth++;
                    String ret = source.getHtml(node, curr);
                    if (recordDepth == 1)
                        items.add(new NodeItem("getHtml", ret, node));
                    return ret;
                } finally {
                    recordDepth--;
                }
            }

            DebugTrap.check();
            String tmp = nextText();
            return tmp;
        }

        /**
         * The imported content is stored as plain text, not Base64 as in readImportedData, and
         * replayed from the next text.
         */
        public String getImport(final ImportTag node, final DataSourceNode[] curr) throws DataSourceException {
            if (source != null) {
                try {
                    recordDepth++;
                    String ret = source.getImport(node, curr);
                    if (recordDepth == 1)
                        items.add(new NodeItem("getImport", ret, node));
                    return ret;
                } finally {
                    recordDepth--;
                }
            }

            String tmp = nextText();
            return tmp;
        }

        /**
         * Same pattern as getHtml, for the link text.
         */
        public String getLink(final LinkTag node, final DataSourceNode[] curr) throws DataSourceException {
            if (source != null) {
                DebugTrap.check();
                try {
                    recordDepth++;
                    String ret = source.getLink(node, curr);
                    if (recordDepth == 1)
                        items.add(new NodeItem("getLink", ret, node));
                    return ret;
                } finally {
                    recordDepth--;
                }
            }

            DebugTrap.check();
            String tmp = nextText();
            return tmp;
        }

        /**
         * The object the source returns is stored as its toString text, so playback returns a
         * String, except that text shaped like L:7 comes back as a Long through decodeValue. A
         * null result is stored as {NULL} and replays as null.
         */
        public Object getOut(final OutTag node, final DataSourceNode[] curr, final Locale locale) throws DataSourceException {
            Object result;

            if (source != null) {
                try {
                    recordDepth++;
                    result = source.getOut(node, curr, locale);
                    if (recordDepth == 1)
                        items.add(new NodeItem("getOut", result == null ? null : encodeValue(result.toString()), node));
                } finally {
                    recordDepth--;
                }

                return result;
            }

            String str = nextText();
            return decodeValue(str); // could be null
        }

        /**
         * Reads the source stream fully, stores it Base64 encoded, and returns a new NamedStream
         * over the buffered bytes paired with the file.encoding system property rather than a
         * value taken from the source NamedStream; playback builds the same kind of stream from
         * the decoded next text.
         */
        public NamedStream getOutStream(final OutTag node, final DataSourceNode[] curr) throws DataSourceException {
            NamedStream ns;
            if (source != null) {
                DebugTrap.check();
                try {
                    recordDepth++;
                    ns = source.getOutStream(node, curr);
                    InputStream istr = ns.getStream();
                    byte[] ret = FileUtil.readAll(istr);
                    if (recordDepth == 1)
                        items.add(new NodeItem("getOutStream", new String(Base64Encoder.encode(ret, false)), node));
                    return new NamedStream(new ByteArrayInputStream(ret), System.getProperty("file.encoding"));
                } catch (IOException e) {
                    throw new DataSourceException(e.getMessage(), 6);
                } finally {
                    recordDepth--;
                }
            }

            DebugTrap.check();
            String tmp = nextText();
            if (tmp == null)
                return null;
            return new NamedStream(new ByteArrayInputStream(Base64Encoder.decode(tmp.getBytes())), System.getProperty("file.encoding"));
        }

        /**
         * The boolean is stored as true or false text and parsed back by parseBoolean; any other
         * text there raises IllegalArgumentException.
         */
        public boolean isExistingNode(final BaseTag tag, final DataSourceNode[] curr) throws DataSourceException {
            boolean val;

            if (source != null) {
                DebugTrap.check();
                try {
                    recordDepth++;
                    val = source.isExistingNode(tag, curr);
                    if (recordDepth == 1)
                        items.add(new NodeItem("isExistingNode", "" + val, tag));
                } finally {
                    recordDepth--;
                }
                return val;
            }

            DebugTrap.check();
            String tmp = nextText();
            return parseBoolean(tmp);
        }

        /**
         * Only the result is stored, not the expression, so playback returns the next recorded
         * boolean whatever expression is passed.
         */
        public boolean evaluate(final String expr, final DataSourceNode[] curr) throws DataSourceException {
            boolean val;

            if (source != null) {
                DebugTrap.check();
                try {
                    recordDepth++;
                    val = source.evaluate(expr, curr);
                    if (recordDepth == 1)
                        items.add(new NodeItem("evaluate", "" + val, null));
                } finally {
                    recordDepth--;
                }
                return val;
            }

            DebugTrap.check();
            String tmp = nextText();
            return parseBoolean(tmp);
        }

        /**
         * Same boolean pattern; the tag is held in the NodeItem, but only the result is saved.
         */
        public boolean isIf(final IfTag tag, final DataSourceNode[] curr) throws DataSourceException {
            boolean val;

            if (source != null) {
                try {
                    recordDepth++;
                    val = source.isIf(tag, curr);
                    if (recordDepth == 1)
                        items.add(new NodeItem("isIf", "" + val, tag));
                } finally {
                    recordDepth--;
                }

                return val;
            }

            String tmp = nextText();
            return parseBoolean(tmp);
        }

        /**
         * In recording, wraps the live iterator and, at depth 1, adds the wrapper itself to items,
         * so its own calls, made later, are saved inside one iterator element. Playback pops the
         * next iterator rebuilt from XML; that queue is separate from the text queue, so each
         * keeps its own order. An empty queue raises NoSuchElementException.
         */
        public DataSourceIterator iterator(final ForEachTag node, final DataSourceNode[] curr) throws DataSourceException {
            if (source != null) {
                try {
                    recordDepth++;
                    DataSourceIterator iter = source.iterator(node, curr);
                    iterator = new RecorderIterator(iter);
                    if (recordDepth == 1)
                        items.add(iterator);
                } finally {
                    recordDepth--;
                }

                return iterator;
            }

            iterator = (RecorderIterator) iterators.removeFirst();
            return iterator;
        }

        /**
         * Returns the iterator from the last iterator call, or else wraps the source node's own
         * iterator once; that wrapper is not added to items, so save does not write it.
         */
        public DataSourceIterator getIterator() throws DataSourceException {
            if (iterator == null)
                iterator = new RecorderIterator(source.getIterator());
            return iterator;
        }

        public void close() throws DataSourceException {
            if (source != null)
                source.close();
        }

        /**
         * Chart data is passed through unrecorded; playback raises DataSourceException code 22.
         */
        public ChartDataSet getData(final ChartTag node, final DataSourceNode[] curr, final Locale locale) throws DataSourceException {
            if (source != null)
                return source.getData(node, curr, locale);

            throw new DataSourceException("Chart data not supported", 22);
        }

        /**
         * Delegates straight to the live node, with no recording.
         */
        public Object getCursor() throws DataSourceException {
            return source.getCursor();
        }

        /**
         * Pops the oldest recorded text, and the {NULL} marker written by save comes back as null.
         * An empty queue raises NoSuchElementException, so replay cannot make more text-returning
         * calls than were recorded.
         */
        private String nextText() {
            String tmp = texts.removeFirst().toString();
            if (tmp.equals("{NULL}"))
                return null;
            return tmp;
        }

        /**
         * Iterator wrapper with the same two modes as RecorderNode: recording appends IteratorItem
         * entries to items, and playback pops from texts or nodes. Its items, texts and source
         * shadow the enclosing node's fields, while recordDepth is the single counter of the outer
         * recorder.
         */
        class RecorderIterator implements DataSourceIterator {
            ArrayList items;
            /**
             * Playback queue shared by hasNext, getTag, getIndex, getCount, isFirst and isLast,
             * consumed in recorded order.
             */
            LinkedList texts;
            /**
             * Playback queue of nested RecorderNode objects, popped by both next and getNode.
             */
            LinkedList nodes;
            private DataSourceIterator source;

            public RecorderIterator(DataSourceIterator iter) {
                source = iter;
                items = new ArrayList();
            }

            /**
             * it-node elements whose function is next or getNode become nested RecorderNode
             * objects built from their children, and every other function's text goes to texts.
             * Any other element name raises DataSourceException code 0.
             */
            public RecorderIterator(TinyList items) throws DataSourceException {
                texts = new LinkedList();
                nodes = new LinkedList();
                Iterator iter = items.iterator();
                while (iter.hasNext()) {
                    TinyNode nd = (TinyNode) iter.next();
                    if (!nd.getName().equals("it-node"))
                        throw new DataSourceException("unknown iterator recorded type", 0);

                    if (nd.getAttribute("function").equals("next") || nd.getAttribute("function").equals("getNode")) {
                        TinyList l = nd.selectNodes("./*");
                        nodes.add(new RecorderNode(l));
                    } else
                        texts.add(nd.getText());
                }
            }

            public DataSourceIterator getNativeIterator() {
                return source;
            }

            /**
             * Returns <tt>true</tt> if this iterator has more elements.
             *
             * @return <tt>true</tt> if the iterator has more elements.
             */
            public boolean hasNext() {
                // Stored as a Boolean and saved as true or false; playback parses the next text.
                // Because this method and the other scalar methods share one queue, replay must
                // call them in the recorded order, or a number such as 3 reaches parseBoolean and
                // raises IllegalArgumentException.
                boolean val;
                if (source != null) {
                    try {
                        recordDepth++;
                        val = source.hasNext();
                        if (recordDepth == 1)
                            items.add(new IteratorItem("hasNext", val ? Boolean.TRUE : Boolean.FALSE));
                    } finally {
                        recordDepth--;
                    }

                    return val;
                }

                val = parseBoolean((String) texts.removeFirst());
                return val;
            }

            /**
             * Returns the next node of this iterator.
             *
             * @return the next node.
             */
            public Object next() {
                // Each live element is cast to DataSourceNode and wrapped in a new RecorderNode,
                // so depth-1 calls on it record into that node's own items, which save nests
                // inside this it-node.
                RecorderNode node;

                if (source != null) {
                    try {
                        recordDepth++;
                        node = new RecorderNode((DataSourceNode) source.next());
                        if (recordDepth == 1)
                            items.add(new IteratorItem("next", node));
                    } finally {
                        recordDepth--;
                    }

                    return node;
                }

                node = (RecorderNode) nodes.removeFirst();
                return node;
            }

            /**
             * Records the wrapped node as next does; since both pop the same nodes queue in
             * playback, a replay mixing getNode and next must keep the recorded order.
             */
            public DataSourceNode getNode(int index) throws NoSuchElementException {
                DataSourceNode node;
                if (source != null) {
                    try {
                        recordDepth++;
                        node = new RecorderNode(source.getNode(index));
                        if (recordDepth == 1)
                            items.add(new IteratorItem("getNode", node));
                    } finally {
                        recordDepth--;
                    }
                    return node;
                }

                DebugTrap.check();
                node = (DataSourceNode) nodes.removeFirst();
                return node;

            }

            /**
             * Forwarded without recording; in playback it does nothing.
             */
            public void remove() throws UnsupportedOperationException {

                if (source != null)
                    source.remove();
            }

            /**
             * Return the tag that defines the loop of this iterator.
             *
             * @return this tag.
             */
            public ForEachTag getTag() throws DataSourceException {
                ForEachTag ret;

                if (source != null) {
                    try {
                        recordDepth++;
                        ret = source.getTag();
                        if (recordDepth == 1)
                            items.add(new IteratorItem("getTag", ret));
                    } finally {
                        recordDepth--;
                    }

                    return ret;
                }

                DebugTrap.check();
                // Playback rebuilds the tag from the text that save wrote with toText; text that
                // BaseTag.factory rejects becomes DataSourceException code 0.
                String tmp = (String) texts.removeFirst();
                try {
                    ret = (ForEachTag) BaseTag.factory(tmp, 0, true);
                } catch (TagException e) {
                    throw new DataSourceException("Could not parse tag " + tmp, 0);
                }
                return ret;
            }

            /**
             * Return the index (zero based) of the current record of the iterator.
             *
             * @return this value.
             */
            public int getIndex() throws DataSourceException {
                int ret;

                if (source != null) {
                    try {
                        recordDepth++;
                        ret = source.getIndex();
                        if (recordDepth == 1)
                            items.add(new IteratorItem("getIndex", new Integer(ret)));
                    } finally {
                        recordDepth--;
                    }

                    return ret;
                }

                DebugTrap.check();
                // Saved as decimal text, so Integer.parseInt restores it; text recorded by a
                // boolean method here raises NumberFormatException.
                String tmp = (String) texts.removeFirst();
                int val = Integer.parseInt(tmp);
                return val;
            }

            /**
             * Return the number of records in this iterator.
             *
             * @return this value.
             */
            public int getCount() throws DataSourceException {
                int ret;

                if (source != null) {
                    try {
                        recordDepth++;
                        ret = source.getCount();
                        if (recordDepth == 1)
                            items.add(new IteratorItem("getCount", new Integer(ret)));
                    } finally {
                        recordDepth--;
                    }

                    return ret;
                }

                DebugTrap.check();
                String tmp = (String) texts.removeFirst();
                int val = Integer.parseInt(tmp);
                return val;
            }

            /**
             * Returns true if the current record is the first record.
             *
             * @return this value.
             */
            public boolean isFirst() throws DataSourceException {
                boolean val;

                if (source != null) {
                    try {
                        recordDepth++;
                        val = source.isFirst();
                        if (recordDepth == 1)
                            items.add(new IteratorItem("isFirst", val ? Boolean.TRUE : Boolean.FALSE));
                    } finally {
                        recordDepth--;
                    }

                    return val;
                }

                DebugTrap.check();
                String tmp = (String) texts.removeFirst();
                val = parseBoolean(tmp);
                return val;
            }

            /**
             * Returns true if the current record is the last record.
             *
             * @return this value.
             */
            public boolean isLast() throws DataSourceException {
                boolean val;

                if (source != null) {
                    try {
                        recordDepth++;
                        val = source.isLast();
                        if (recordDepth == 1)
                            items.add(new IteratorItem("isLast", val ? Boolean.TRUE : Boolean.FALSE));
                    } finally {
                        recordDepth--;
                    }

                    return val;
                }

                DebugTrap.check();
                String tmp = (String) texts.removeFirst();
                val = parseBoolean(tmp);
                return val;
            }

            /**
             * Close the iterator.
             */
            public void close() throws DataSourceException {
                if (source != null)
                    source.close();
            }

            /**
             * Result sets are only passed through; playback raises DataSourceException code 0.
             */
            public Object getResultSet() throws DataSourceException {
                if (source != null)
                    return source.getResultSet();
                throw new DataSourceException("Do not support getResultSet in playback", 0);

            }
        }
    }

    /**
     * Trims and ignores case, so " TRUE " gives true; any other text raises
     * IllegalArgumentException, and a null string raises NullPointerException.
     */
    private static boolean parseBoolean(final String str) {
        String value = str.toLowerCase().trim();
        if (value.equals("true"))
            return true;
        if (value.equals("false"))
            return false;

        throw new IllegalArgumentException("String " + value + " does not evaluate to a boolean");
    }


    /**
     * One recorded node call: the function name and the result text, null for a null result. The
     * tag is held, but save writes only the function and the text.
     */
    private static class NodeItem {
        private String function;
        private String text;
        private BaseTag tag;

        private NodeItem(final String function, final String text, final BaseTag tag) {
            this.function = function;
            this.text = text;
            this.tag = tag;
        }
    }


    /**
     * One recorded iterator call: its function name and the raw result object, which save converts
     * by type: Boolean or Integer to text, RecorderNode to nested elements, BaseTag to tag text.
     */
    private static class IteratorItem {
        private String function;
        private Object value;

        private IteratorItem(final String function, final Object value) {
            this.function = function;
            this.value = value;
        }
    }
}
