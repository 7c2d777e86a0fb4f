package net.evsavo.datasource.recorder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.DataSourceTags;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.datasource.NativeVariableResolver;
import net.evsavo.debug.DebugDatasourceState;
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.XmlWriterFactory;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.EndSwitchTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagAttributes;
import net.evsavo.tags.TagException;
import net.evsavo.util.FileUtil;
import net.evsavo.util.TextUtil;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.xml.XmlDocumentWriter;
import net.evsavo.util.xml.XmlElementWriter;
import net.evsavo.xmlreport.LoadStream;
import net.evsavo.xmlreport.ProcessReport;

/**
 * A data source that can record the output from another data source.
 */

public class RecorderDataSource extends NativeVariableResolver implements DataSourceProvider {
	/**
	 * Null means this instance plays back a recording. Every method branches on this or on the
	 * node's native node.
	 */
	private DataSourceProvider nativeProvider;
	private RecorderNode rootNode;
	/**
	 * Nesting depth of calls into the native side, shared by every node and iterator of this data
	 * source. A call is recorded only when it is the outermost one (depth 1), so calls the native
	 * provider makes back into recorder objects while answering are not recorded a second time.
	 */
	private int recordDepth;

	/**
	 * Creates an initialized data source.
	 *
	 * @param nativeProvider the actual dataSourceProvider to record from.
	 */
	public RecorderDataSource(final DataSourceProvider nativeProvider) {
		this.nativeProvider = nativeProvider;
		recordDepth = 0;
	}

	/**
	 * Creates an initialized data source from a recording.
	 *
	 * @param in the recorded saved data.
	 */
	public RecorderDataSource(final InputStream in) throws TinyException, DataSourceException {
		nativeProvider = null;
		// Takes every child element of the root "recorder" element as the top-level recording. The
		// "version" attribute written by save is not read back.
		final XmlNodeList root = XmlDocument.parse(in).selectNodes("/recorder/*");
		rootNode = new RecorderNode(root);
	}


	/**
	 * {@inheritDoc}
	 */
	protected Object getNativeVariable(final DataSourceNode[] path, final String varname) {
		return null;
	}

	/**
	 * Return the native provider. This will be null if playing back.
	 *
	 * @return the native provide; null if not recording.
	 */
	public DataSourceProvider getNativeProvider() {
		return nativeProvider;
	}

	/**
	 * True if recording. False if playing back.
	 *
	 * @return true if recording.
	 */
	public boolean isRecording() {
		return nativeProvider != null;
	}

	/**
	 * Getter for the way this datasource is handling parameters.
	 *
	 * @return the parameter mode.
	 */
	public int getParamMode() {
		//don't care
		return 1;
	}

	/**
	 * Setter for the way this datasource is handling parameters.
	 *
	 * @param paramMode the parameter mode.
	 */
	public void setParamMode(final int paramMode) {
		//don't care
	}

	/**
	 * Set the parameters to jsr provider use. The map is name/value.
	 *
	 * @param map the parameters to use.
	 */
	public void setMap(final Map map) {
		if (nativeProvider != null)
			nativeProvider.setMap(map);
	}

	/**
	 * Get the parameters this provider is using. The map is name/value.
	 *
	 * @return the parameters being used.
	 */
	public Map getMap() {
		if (nativeProvider != null)
			return nativeProvider.getMap();
		// Playback returns a new empty map on each call, so changes to it are not kept.
		return new HashMap();
	}

	/**
	 * Provide a collection of arbitrary objects to the provider. Not really supported in recorder.
	 *
	 * @param parameters objects being used.
	 */
	public void setDatasets(Object[] parameters) {
		throw new UnsupportedOperationException("recorder does not support datasets.");
	}

	/**
	 * Get the root node of the data source.
	 *
	 * @return the root node.
	 * @throws net.evsavo.env.DataSourceException
	 *          if there is an error with the data source or
	 *          fetching the data.
	 */
	public DataSourceNode getRootNode() throws DataSourceException {
		// Built lazily and kept, so every caller records into the same tree that save writes out.
		if (nativeProvider != null && rootNode == null)
			rootNode = new RecorderNode(nativeProvider.getRootNode());
		return rootNode;
	}

	/**
	 * Close this provider. Closes the native provider when recording.
	 *
	 * @throws net.evsavo.env.DataSourceException if the native provider fails to close.
	 */
	public void close() throws DataSourceException {
		if (nativeProvider != null)
			nativeProvider.close();
	}

	/**
	 * Return the handled attributes for each tag type.
	 *
	 * @return for each code, an array of the attributes supportted (null if none.)
	 * The array is always the same (not a copy) - do not modify the returned array.
	 */
	public TagAttributes[] getTagAttributes() {
		if (nativeProvider != null)
			return nativeProvider.getTagAttributes();
		return DataSourceTags.tagAttrs;
	}

	/**
	 * Verify the native provider supports this tag in the designated way. Nothing is checked
	 * while playing back.
	 *
	 * @param baseTag the tag to verfy.
	 * @throws TagException      if the tag is invalid.
	 * @throws DataSourceException if the tag is valid, but does not match up to the data.
	 */
	public void validateTag(final BaseTag baseTag) throws TagException, DataSourceException {
		if (nativeProvider != null)
			nativeProvider.validateTag(baseTag);
	}

	/**
	 * Approve or deny modulations to the select. Passed on to the native provider when recording.
	 *
	 * @param baseTag the tag that causes a crosstab.
	 * @throws net.evsavo.env.DataSourceException if this modification of the select is <i>not</i> allowed.
	 */
	public void approveDenyModifySelect(final BaseTag baseTag) throws DataSourceException {
		if (nativeProvider != null)
			nativeProvider.approveDenyModifySelect(baseTag);
	}

	/**
	 * Save the data into an xml file.
	 *
	 * @param out the output stream to write xml to.
	 * @throws TagException if there is an error in the process.
	 */
	public void save(final OutputStream out) throws IOException, DataSourceException, TagException {
		try {
			final XmlDocumentWriter xmldoc = XmlWriterFactory.createWriter(out, false);
			final XmlElementWriter parent = xmldoc.addChild("recorder");
			parent.setAttribute("version", ProcessReport.getVersion());
			// If getRootNode was never called while recording, only an empty "recorder" element is
			// written.
			if (rootNode != null)
				writeNodes(parent, rootNode.items);
			xmldoc.close();
		} catch (TinyException ex) {
			throw new DataSourceException(ex.getMessage(), ex, 6);
		}
	}

	/**
	 * Write a list of nodes to the xml stream.
	 *
	 * @param parent the element to write this list of nodes under.
	 * @param items  the list of nodes.
	 * @throws net.evsavo.env.DataSourceException if an item of unknown type is in the list.
	 */
	private void writeNodes(final XmlElementWriter parent, final ArrayList items) throws DataSourceException, TagException {
		try {
			for (final Object obj : items) {
				if (obj instanceof NodeItem) {
					final NodeItem item = (NodeItem) obj;
					final XmlElementWriter recornode = parent.addChild("node");
					recornode.setAttribute("function", item.function);
					// A null value is stored as the text {NULL}, which readRecordedString turns
					// back into null on playback.
					if (item.value == null)
						recornode.setText2("{NULL}");
					else
						recornode.setText2(item.value);
					continue;
				}

				if (obj instanceof RecorderNode.RecorderIterator) {
					final RecorderNode.RecorderIterator iter = (RecorderNode.RecorderIterator) obj;
					final XmlElementWriter itNode = parent.addChild("iterator");
					// Each recorded iterator call becomes one "it-node". Playback relies on their
					// order, not on the "function" attribute, for everything except next and
					// getNode.
					for (final IteratorItem itItem : (ArrayList<IteratorItem>)iter.recordedItems) {
						final XmlElementWriter recornode = itNode.addChild("it-node");
						recornode.setAttribute("function", itItem.function);
						// Covers the hasNext, isFirst and isLast booleans and the getIndex and
						// getCount integers. All are written with toString, for example "true" or
						// "12".
						if (itItem.value instanceof String
								|| itItem.value instanceof Integer
								|| itItem.value instanceof Boolean) {
							recornode.setText2(itItem.value.toString());
							continue;
						}

						// Nodes returned by next and getNode are written as nested children, so
						// each row's own calls replay from its own queue.
						if (itItem.value instanceof RecorderNode) {
							writeNodes(recornode, ((RecorderNode) itItem.value).items);
							continue;
						}

						// Only getTag records a tag. It is saved as tag text and re-parsed by
						// BaseTag.factory on playback.
						if (itItem.value instanceof BaseTag) {
							recornode.setText2(((BaseTag)itItem.value).toText());
							continue;
						}

						throw new DataSourceException("unknown iterator recorded type", 0);
					}
					continue;
				}

				throw new DataSourceException("unknown node recorded type", 0);
			}
		} catch (TinyException ex) {
			throw new DataSourceException(ex.getMessage(), ex, 6);
		}
	}

	/**
	 * Accepts "true" or "false" ignoring case and surrounding spaces, so " TRUE " gives true. Any
	 * other text throws IllegalArgumentException, and a null string fails on toLowerCase.
	 */
	private static boolean parseBoolean(final String str) {
		final String lower = str.toLowerCase().trim();
		if (lower.equals("true"))
			return true;
		if (lower.equals("false"))
			return false;
		throw new IllegalArgumentException("String " + lower +" does not evaluate to a boolean");
	}

    /**
     * Classify the string value of an attribute. When recording this is passed on to the
     * native provider; when playing back it is decided by the first character of the value.
     *
     * @param value   the string to test.
     * @param baseTag the tag this value is coming from.
     * @return the query mode of the value; -1 if the value is null.
     * @throws DataSourceException if the native provider rejects the value.
     */
    public int getQueryMode(String value, BaseTag baseTag) throws DataSourceException {
		if (nativeProvider != null)
			return nativeProvider.getQueryMode(value, baseTag);
		// Playback classifies by the first character only: a leading ' gives 1, = gives 2, ! gives
		// 0, and anything else, including the empty string, gives 1.
		if (value == null)
			return -1;
		if (value.startsWith("'"))
			return 1;
		if (value.startsWith("="))
			return 2;
		if (value.startsWith("!"))
			return 0;

		return 1;
    }

	/**
	 * One recorded call on a node, with its result encoded as text. The function name is written
	 * out, but playback matches values by position only.
	 */
	private static class NodeItem {
		private String function;
		private String value;
		private BaseTag tag;

		private NodeItem(final String function, final String value, final BaseTag tag) {
			this.function = function;
			this.value = value;
			this.tag = tag;
		}
	}

	/**
	 * One recorded iterator call. The value is a Boolean, Integer, String, BaseTag or
	 * RecorderNode, which are the types writeNodes can save.
	 */
	private static class IteratorItem {
		private String function;
        private Object value;

		private IteratorItem(final String function, final Object value) {
			this.function = function;
			this.value = value;
		}
	}

	/**
	 * Records the requests to a native datasource node.
	 */
	public class RecorderNode implements DataSourceNode {
		private DataSourceNode nativeNode;
		ArrayList items;
		LinkedList recordedValues;
		LinkedList recordedIterators;
		private RecorderIterator currentIterator;

		/**
		 * Recording form: results are appended to items and written by save.
		 */
		RecorderNode(final DataSourceNode nativeNode) {
			this.nativeNode = nativeNode;
			items = new ArrayList();
		}

		/**
		 * Playback form: plain values and iterators go into two separate queues, so each kind is
		 * consumed in its own recorded order.
		 */
		public RecorderNode(final XmlNodeList list) throws DataSourceException {
			recordedValues = new LinkedList();
			recordedIterators = new LinkedList();
			for (final Iterator iter = list.iterator(); iter.hasNext();) {
				final XmlNode node = (XmlNode) iter.next();
				if (node.getName().equals("node")) {
					recordedValues.add(node.getText());
					continue;
				}
				if (node.getName().equals("iterator")) {
					final RecorderIterator iter2 = new RecorderIterator(node.selectNodes("./*"));
					recordedIterators.add(iter2);
					continue;
				}
				throw new DataSourceException("unknown node recorded type", 0);
			}
		}

		public DataSourceNode getDataSourceNode() {
			return nativeNode;
		}

		/**
		 * Return a stream that can read the imported data. What type of data is in the stream is up to
		 * each data source.
		 *
		 * @return a stream to the imported data.
		 */
		public LoadStream readImportedData(final LoadStream ls) throws IOException {
			if (nativeNode != null) {
				// A nested call returns the stream unchanged, without reading or recording it.
				if (recordDepth > 0) {
					DebugTrace.trace();
					return ls;
				}
				try {
					recordDepth++;
					// The whole stream is read into memory and closed. The caller gets a new
					// stream over the same bytes, because the original has been consumed by then.
					final byte[] data = FileUtil.readAllBytes(ls.getStream());
					ls.getStream().close();
					items.add(new NodeItem("readImportedData", new String(Base64Encoder.encode(data, false)), null));
					return new LoadStream(new ByteArrayInputStream(data), null);
				} finally {
					recordDepth--;
				}
			}

			// Playback throws NoSuchElementException once the recorded values run out.
			final String value = readRecordedString();
            if (value == null)
			    return null;
			return new LoadStream(new ByteArrayInputStream(Base64Encoder.decode(value.getBytes())), null);
		}

		public boolean isSelect(final String function, final boolean inRoot) {
			return false;
		}

		public boolean addQuery(final QueryTag tag, final DataSourceNode[] path) throws DataSourceException {
			try {
				recordDepth++;
				if (nativeNode == null) {
					final String value = readRecordedString();
					// The recorded text is "true" or "false". The comparison is exact, unlike
					// parseBoolean.
					return value.equals("true");
				} else {
					final boolean res = nativeNode.addQuery(tag, path);
					if (recordDepth == 1)
						items.add(new NodeItem("addQuery", res ? "true" : "false", tag));
					return res;
				}
			} finally {
				recordDepth--;
			}
		}

        public void addSet(final SetTag setTag, DataSourceNode[] nodeArray, Locale locale, IMacroState parentMacro) throws DataSourceException {
			try {
				recordDepth++;
				// Nothing is recorded for a set. On playback this call does nothing.
				if (nativeNode != null)
					nativeNode.addSet(setTag, nodeArray, locale, parentMacro);
			} finally {
				recordDepth--;
			}
		}

        /**
         * Return an image.
         *
         * @param tag the tag that the request comes from.
         * @param path    the current (parent) data nodes.
         * @param macroCb    the macro control block; null implies normal (not "macro-type") call.
         */
        public InputStream getBitmap(final OutTag tag, final DataSourceNode[] path, final IMacroState macroCb) throws DataSourceException {
			if (nativeNode == null) {
				final String text = readRecordedString();
				// A null native stream is recorded as "", so on playback both a null stream and an
				// empty image come back as null.
				if (text == null || text.length() == 0)
					return null;
				return new ByteArrayInputStream(Base64Encoder.decode(text.getBytes()));
			} else {
			    try {
			        recordDepth++;
			        final InputStream in = nativeNode.getBitmap(tag, path, macroCb);
			        if (in == null) {
			            if (recordDepth == 1)
			                items.add(new NodeItem("getBitmap", "", tag));
			            return null;
			        }
			        // The native stream is fully buffered so the same bytes can be both recorded
			        // and returned.
			        final byte[] inArray = FileUtil.readAllBytes(in);
			        if (recordDepth == 1)
			            items.add(new NodeItem("getBitmap", new String(Base64Encoder.encode(inArray, false)), tag));
			        return new ByteArrayInputStream(inArray);
				} catch (IOException e) {
					throw new DataSourceException(e.getMessage(), 6);
				} finally {
			        recordDepth--;
				}
			}
		}

		/**
		 * Tags numbers and dates so decodeValue can restore a typed value. For example, Integer 42
		 * gives "L:42", BigInteger 2 gives "I:2", BigDecimal 12.40 gives "B:12.40", 1.5f gives
		 * "R:1.5", and a Date gives "D:" followed by its epoch milliseconds; a java.sql.Date, Time
		 * or Timestamp gives "S:", "T:" or "P:" followed by its text, e.g. "S:2024-02-29". Any other
		 * object is saved as its toString.
		 */
		private String encodeValue(final Object value) {
			if (value == null)
				return null;
			if (value instanceof Number) {
				if (value instanceof Long || value instanceof Integer)
					return "L:" + ((Number) value).longValue();
				if (value instanceof BigInteger || value instanceof BigDecimal)
					return (value instanceof BigInteger ? "I:" : "B:") + value;
				return "R:" + ((Number) value).doubleValue();
			}
			if (value instanceof java.util.Date) {
				DebugTrace.trace();
				if (value instanceof java.sql.Date)
					return "S:" + value;
				if (value instanceof Time)
					return "T:" + value;
				if (value instanceof Timestamp)
					return "P:" + value;
				return "D:" + ((java.util.Date) value).getTime();
			}
			return value.toString();
		}

		private Object decodeValue(final String value) {
			// Text shorter than two characters, or without ':' as its second character, is
			// returned as the plain string.
			if (value == null || value.length() < 2 || value.charAt(1) != ':')
				return value;
			if (value.startsWith("L:"))
				return Long.valueOf(value.substring(2));
			if (value.startsWith("I:"))
				return new BigInteger(value.substring(2));
			if (value.startsWith("B:"))
				return new BigDecimal(value.substring(2));
			if (value.startsWith("R:"))
				return Double.valueOf(value.substring(2));
			if (value.startsWith("S:"))
				return java.sql.Date.valueOf(value.substring(2));
			if (value.startsWith("T:"))
				return Time.valueOf(value.substring(2));
			if (value.startsWith("P:"))
				return Timestamp.valueOf(value.substring(2));
			if (value.startsWith("D:")){
				return new Date(Long.parseLong(value.substring(2)));
			}
			DebugTrace.trace();		//is this correct to get here?
			return value;
		}

		/**
		 * The locale and macro state play no part in the import: same text as getImport(tag, path).
		 */
		public String getImport(ImportTag tag, DataSourceNode[] path, Locale locale, IMacroState state) throws DataSourceException {
		    return getImport(tag, path);
		}

		/**
		 * Return the value of a imported external file.
		 *
		 * @param tag the tag that the request comes from.
		 * @param path    the current (parent) data nodes.
		 */
		public String getImport(final ImportTag tag, final DataSourceNode[] path) throws DataSourceException {
			if (nativeNode == null) {
				return readRecordedString();
			} else {
			    try {
			        recordDepth++;
			        final String res = nativeNode.getImport(tag, path);
			        if (recordDepth == 1)
				        items.add(new NodeItem("getImport", res, tag));
			        return res;
				} finally {
			        recordDepth--;
				}
			}
		}

		/**
		 * Return the target URL for a "blink" command.
		 *
		 * @param tag the tag that the request comes from.
		 * @param path     the current (parent) data nodes.
		 */
		public String getLink(final BaseTag tag, final DataSourceNode[] path) throws DataSourceException {
		 	if (nativeNode == null) {
				DebugTrace.trace();
				return readRecordedString();
			} else {
				DebugTrace.trace();
			    try {
			        recordDepth++;
			        final String res = nativeNode.getLink(tag, path);
			        if (recordDepth == 1)
				        items.add(new NodeItem("getLink", res, tag));
			        return res;
				} finally {
			        recordDepth--;
				}
			}
		}

		/**
		 * Given a tag, return the value from the native processor. When playing back, the recorded
		 * value is decoded back to a number, date or string.
		 *
		 * @param tag   the tag to get the data for.
		 * @param path       the current (parent) data nodes.
		 * @param locale the locale (country) to use.
		 * @return the result.
		 * @throws net.evsavo.env.DataSourceException if the data is bad or cannot be fetched.
		 */
		public Object getOut(final OutTag tag, final DataSourceNode[] path, final Locale locale, final IMacroState macroCb)
						throws DataSourceException {
			if (nativeNode == null) {
				final String value = readRecordedString();
				return decodeValue(value);
			} else {
				try {
					recordDepth++;
					final Object res = nativeNode.getOut(tag, path, locale, macroCb);
					if (recordDepth == 1)
						items.add(new NodeItem("getOut", encodeValue(res), tag));
					return res;
				} finally {
					recordDepth--;
				}
			}
		}

		/**
		 * Given a tag, return the value from the native processor as a stream.
		 *
		 * @param tag   the tag to get the data for.
		 */
		public InputDataContainer getOutStream(final OutTag tag, final DataSourceNode[] path, final IMacroState macroCb) throws DataSourceException {
			if (nativeNode == null) {
				DebugTrace.trace();
				final String text = readRecordedString();
				if (text == null)
					return null;
				// The recorded bytes are wrapped with the platform's file.encoding, not with the
				// native container's encoding.
				return new InputDataContainer(new ByteArrayInputStream(Base64Encoder.decode(text.getBytes())), System.getProperty("file.encoding"));
			} else {
				DebugTrace.trace();
			    try {
			        recordDepth++;
			        final InputDataContainer in = nativeNode.getOutStream(tag, path, macroCb);
			        // The native stream is read to the end, so a new container over the buffered
			        // bytes is returned in its place.
			        final byte[] inArray = FileUtil.readAllBytes(in.getInputStream());
			        if (recordDepth == 1)
				        items.add(new NodeItem("getOutStream", new String(Base64Encoder.encode(inArray, false)), tag));
			        return new InputDataContainer(new ByteArrayInputStream(inArray), System.getProperty("file.encoding"));
				} catch (IOException e) {
					throw new DataSourceException(e.getMessage(), 6);
				} finally {
			        recordDepth--;
				}
			}
		}

		/**
		 * Determine if node referenced exists in data.
		 *
		 * @param tag the tag that contains the path to test.
		 * @param path    the current (parent) data nodes.
		 * @return true for exist; false for not (default).
		 */
		public boolean isExistingNode(final BaseTag tag, final DataSourceNode[] path) throws DataSourceException {
			if (nativeNode == null) {
				DebugTrace.trace();	//does this occur?
				return parseBoolean(readRecordedString());
			} else {
				DebugTrace.trace();
			    try {
			        recordDepth++;
			        final boolean res = nativeNode.isExistingNode(tag, path);
			        if (recordDepth == 1)
				        items.add(new NodeItem("isExistingNode", res + "", tag));
			        return res;
				} finally {
			        recordDepth--;
				}
			}
		}

		/**
		 * Return result of evaluating this string.
		 *
		 * @param value the string to evaluate.
		 * @throws net.evsavo.env.DataSourceException if the value is of the wrong type
		 */
		public boolean evaluate(final String value, final DataSourceNode[] path, final IMacroState parentMacro) throws DataSourceException {
			if (nativeNode == null) {
				DebugTrace.trace();	//does this ever occur?
				return parseBoolean(readRecordedString());
			} else {
				DebugTrace.trace();
			    try {
			        recordDepth++;
			        final boolean res = nativeNode.evaluate(value, path, parentMacro);
			        if (recordDepth == 1)
				        items.add(new NodeItem("evaluate", res + "", null));
			        return res;
				} finally {
			        recordDepth--;
				}
			}
		}

        /**
		 * Is this if "true"?
		 *
		 * @param ifTag the tag that generated this call.
		 * @param path      the current (parent) data nodes.
		 * @return true if it is, false if it isn't.
		 */
		public boolean isIf(final IfTag ifTag, final DataSourceNode[] path, final IMacroState parentMacro) throws DataSourceException {
			if (nativeNode == null) {
				return parseBoolean(readRecordedString());
			} else {
				try {
					recordDepth++;
					final boolean res = nativeNode.isIf(ifTag, path, parentMacro);
					if (recordDepth == 1)
						items.add(new NodeItem("isIf", res + "", ifTag));
					return res;
				} finally {
					recordDepth--;
				}
			}
		}

		/**
		 * This is called when a <c:switch> tag is seen.
		 * @param selectTag the tag of the switch.
		 * @param path      the current (parent) data nodes.
		 * @return true if it switches on this element, false if it shouldn't.
		 * @throws net.evsavo.env.DataSourceException
		 *          if this node cannot be selected on.
		 */
		public boolean addSwitch(SwitchTag selectTag, DataSourceNode[] path) throws DataSourceException {
            DebugTrace.traceIf(nativeNode == null);
            DebugTrace.traceIf(nativeNode != null);
			try {
				recordDepth++;
				// In playback the recorded value is read back as the result.
				boolean res = (nativeNode == null) ? parseBoolean(readRecordedString()) : nativeNode.addSwitch(selectTag, path);
				if (recordDepth == 1 && nativeNode != null)
					items.add(new NodeItem("addQuery", res ? "true" : "false", selectTag));
				return res;
			} finally {
				recordDepth--;
			}
		}

		/**
		 * Is this an active "case"?
		 * @param srcTag the tag that generated this call.
		 * @param path      the current (parent) data nodes.
		 * @return true if it is, false if it isn't.
		 */
		public boolean isCase(CaseTag srcTag, DataSourceNode[] path, IMacroState macroState) throws DataSourceException {
			DebugTrace.traceIf(nativeNode == null);
			DebugTrace.traceIf(nativeNode != null);
			if (nativeNode == null) {
				return parseBoolean(readRecordedString());
			} else {
				try {
					recordDepth++;
					final boolean res = nativeNode.isCase(srcTag, path, macroState);
					if (recordDepth == 1)
						items.add(new NodeItem("isCase", res + "", srcTag));
					return res;
				} finally {
					recordDepth--;
				}
			}
		}

		/**
		 * This is called when an </c:switch> tag is seen.
		 * @param path      the current (parent) data nodes.
		 * @param endSwitch the close tag.
		 * @throws net.evsavo.env.DataSourceException
		 *          if this node cannot be selected on.
		 */
		public void endSwitch(EndSwitchTag endSwitch, DataSourceNode[] path) throws DataSourceException {
			DebugTrace.traceIf(nativeNode == null);
			DebugTrace.traceIf(nativeNode != null);
			try {
				recordDepth++;
				// Nothing is recorded. On playback this call does nothing.
				if (nativeNode != null)
					nativeNode.endSwitch(endSwitch, path);
			} finally {
				recordDepth--;
			}
		}

        /**
		 * Return iterator for this select. When playing back, the next recorded iterator is returned.
		 *
		 * @param tag  the ForEach tag necessitating an iterator.
		 * @param path     the current (parent) data nodes.
		 */
		public DataSourceIterator iterator(final ForEachTag tag, final DataSourceNode[] path) throws DataSourceException {
			if (nativeNode == null) {
				// Playback hands out recorded iterators strictly in order. An extra call throws
				// NoSuchElementException.
				currentIterator = (RecorderIterator) recordedIterators.removeFirst();
			} else {
			    try {
			        recordDepth++;
			        // The native iterator is wrapped so that its calls, and the rows it returns,
			        // are recorded too.
			        currentIterator = new RecorderIterator(nativeNode.iterator(tag, path));
			        if (recordDepth == 1)
				        items.add(currentIterator);
			        return currentIterator;
				} finally {
			        recordDepth--;
				}
			}
			return currentIterator;
		}

		/**
		 * Return the current iterator.
		 */
		public DataSourceIterator getIterator() throws DataSourceException {
			// Wraps the native iterator on first use. This dereferences the native node, so it
			// needs recording mode unless iterator() already set currentIterator. A node that no
			// forEach made has no native iterator, and then none is returned.
			if (currentIterator == null && nativeNode.getIterator() != null)
				currentIterator = new RecorderIterator(nativeNode.getIterator());
			return currentIterator;
		}

        public void close() throws DataSourceException {
            if (nativeNode != null)
                nativeNode.close();
        }

		public ChartDataSet getData(final ChartTag chartTag, final DataSourceNode[] path, final Locale parentLocale) throws DataSourceException {
			if (nativeNode != null)
				return nativeNode.getData(chartTag, path, parentLocale);
			else
				throw new DataSourceException("Chart data not supported", 22);
		}

		public Object getCursor() throws DataSourceException {
			return nativeNode.getCursor();
		}

		/**
		 * Take the next recorded value.
		 *
		 * @return the recorded value; null if it was recorded as {NULL}.
		 */
		private String readRecordedString() {
			// Playback takes the next value in recorded order. The text {NULL} stands for a
			// recorded null.
			final String value = recordedValues.removeFirst().toString();
			if (value.equals("{NULL}"))
				return null;
			return value;
		}

		/**
		 * Records, or replays, the calls on one native iterator. Recorded calls are kept in
		 * recordedItems. On playback, rows come from recordedNodes and every other answer comes
		 * from recordedValues.
		 */
		class RecorderIterator implements DataSourceIterator {
			private DataSourceIterator nativeIterator;
			ArrayList recordedItems;
			LinkedList recordedValues;
			LinkedList recordedNodes;

			public RecorderIterator(final DataSourceIterator nativeIterator) {
				this.nativeIterator = nativeIterator;
				recordedItems = new ArrayList();
			}

			/**
			 * "next" and "getNode" entries hold nested node recordings. All other functions share
			 * one value queue in recorded order, so for example hasNext, isFirst and getIndex must
			 * be called in the same sequence as when recording.
			 */
			public RecorderIterator(final XmlNodeList list) throws DataSourceException {
				recordedValues = new LinkedList();
				recordedNodes = new LinkedList();
				for (final Iterator iter = list.iterator(); iter.hasNext();) {
					final XmlElement2 elem = (XmlElement2) iter.next();
					if (!elem.getName().equals("it-node")) {
						throw new DataSourceException("unknown iterator recorded type", 0);
					}
					if (elem.readAttribute("function").equals("next") || elem.readAttribute("function").equals("getNode")) {
						final XmlNodeList nodes = elem.selectNodes("./*");
						final DataSourceNode node = new RecorderNode(nodes);
						recordedNodes.add(node);
						continue;
					}
					final String text = elem.getText();
					recordedValues.add(text);
				}
			}

			public DataSourceIterator getNativeIterator() {
				return nativeIterator;
			}

			public boolean hasNext() {
				if (nativeIterator != null) {
					try {
						recordDepth++;
						final boolean res = nativeIterator.hasNext();
						if (recordDepth == 1)
							recordedItems.add(new IteratorItem("hasNext", res ? Boolean.TRUE : Boolean.FALSE));
						return res;
					} finally {
						recordDepth--;
					}
				}
				final String value = (String) recordedValues.removeFirst();
				return parseBoolean(value);
			}

			/**
			 * Return the next node/cursor. When recording, the native node is wrapped in a
			 * RecorderNode; when playing back, the next recorded node is returned.
			 */
			public Object next() {
				if (nativeIterator != null) {
					try {
						recordDepth++;
						// Each row is wrapped in a RecorderNode, so that calls on the row are
						// recorded under this iterator entry.
						RecorderNode recnode = new RecorderNode((DataSourceNode) nativeIterator.next());
						if (recordDepth == 1)
							recordedItems.add(new IteratorItem("next", recnode));
						return recnode;
					} finally {
						recordDepth--;
					}
				}
				// Playback throws NoSuchElementException when more rows are asked for than were
				// recorded.
				return (DataSourceNode) recordedNodes.removeFirst();
			}

			/**
			 * Return a specific data element/node.
			 * @throws java.util.NoSuchElementException if the native iterator has no such node.
			 */
			public DataSourceNode getNode(int index) throws NoSuchElementException {
				if (nativeIterator != null) {
					try {
						recordDepth++;
						// The index argument is not saved. Playback returns the next recorded node
						// whatever index is asked for.
						DataSourceNode recnode = new RecorderNode(nativeIterator.getNode(index));
						if (recordDepth == 1)
							recordedItems.add(new IteratorItem("getNode", recnode));
						return recnode;
					} finally {
						recordDepth--;
					}
				}
				DebugTrace.trace();	//how/when does this happen?
				return (DataSourceNode) recordedNodes.removeFirst();
			}

			public void remove() throws UnsupportedOperationException {
				// Nothing is recorded. On playback this does nothing.
				if (nativeIterator != null)
					nativeIterator.remove();
			}

			public ForEachTag getTag() throws DataSourceException {
				if (nativeIterator != null) {
					try {
						recordDepth++;
						ForEachTag tag = nativeIterator.getTag();
						if (recordDepth == 1)
							recordedItems.add(new IteratorItem("getTag", tag));
						return tag;
					} finally {
						recordDepth--;
					}
				}
				DebugTrace.trace();	//does this occur?
				final String raw = (String) recordedValues.removeFirst();
				try {
					// Re-parses the tag text that writeNodes saved with toText.
					return (ForEachTag) BaseTag.factory(raw, 0, true);
				} catch (TagException e) {
					throw new DataSourceException("Could not parse tag " + raw, 0);
				}
			}

			public int getIndex() throws DataSourceException {
				if (nativeIterator != null) {
					try {
						recordDepth++;
						int index = nativeIterator.getIndex();
						if (recordDepth == 1)
							recordedItems.add(new IteratorItem("getIndex", new Integer(index)));
						return index;
					} finally {
						recordDepth--;
					}
				}
				DebugTrace.trace();		//does this occur?
				final String value = (String) recordedValues.removeFirst();
				return Integer.parseInt(value);
			}

			public int getCount() throws DataSourceException {
				if (nativeIterator != null) {
					try {
						recordDepth++;
						final int count = nativeIterator.getCount();
						if (recordDepth == 1)
							recordedItems.add(new IteratorItem("getCount", new Integer(count)));
						return count;
					} finally {
						recordDepth--;
					}
				}
				DebugTrace.trace();	//does this occur?
				final String value = (String) recordedValues.removeFirst();
				return Integer.parseInt(value);
			}

			public boolean isFirst() throws DataSourceException {
				if (nativeIterator != null) {
					try {
						recordDepth++;
						final boolean first = nativeIterator.isFirst();
						if (recordDepth == 1)
							recordedItems.add(new IteratorItem("isFirst", first ? Boolean.TRUE : Boolean.FALSE));
						return first;
					} finally {
						recordDepth--;
					}
				}
				DebugTrace.trace();	//does this occur?
				final String value = (String) recordedValues.removeFirst();
				return parseBoolean(value);
			}

			public boolean isLast() throws DataSourceException {
				if (nativeIterator != null) {
					try {
						recordDepth++;
						final boolean last = nativeIterator.isLast();
						if (recordDepth == 1)
							recordedItems.add(new IteratorItem("isLast", last ? Boolean.TRUE : Boolean.FALSE));
						return last;
					} finally {
						recordDepth--;
					}
				}
				DebugTrace.trace();	//does this occur?
				final String value = (String) recordedValues.removeFirst();
				return parseBoolean(value);
			}

			public void close() throws DataSourceException {
				if (nativeIterator != null)
					nativeIterator.close();
			}

            public Object getResultSet() throws DataSourceException {
			    if (nativeIterator != null)
				    return nativeIterator.getResultSet();
			    throw new DataSourceException("Do not support getResultSet in playback", 0);
            }
        }

		/**
		 * Return the value of a given variable. Only supported while recording.
		 *
		 * @param varname the variable to resolve.
		 * @param path        the current (parent) data nodes.
		 * @param locale  the locale of the variable.
		 * @return the results from the native node.
		 * @throws net.evsavo.env.DataSourceException
		 *          if playing back or the native node cannot resolve the variable.
		 */
		public Object[] getVariableValue(String varname, DataSourceNode[] path, final Locale locale) throws DataSourceException {
			if (nativeNode != null)
				return nativeNode.getVariableValue(varname, path, locale);
			throw new DataSourceException("Variables in macro language not supported", 1);
		}

		/**
		 * Return the value of a given equation. Only supported while recording.
		 *
		 * @param value the equation to resolve.
		 * @param path      the current (parent) data nodes.
		 * @param locale the locale of the variable.
		 * @return the results from the native node.
		 * @throws net.evsavo.env.DataSourceException
		 *          if playing back or the native node cannot resolve the equation.
		 */
		public Object[] getEquationData(final String value, final DataSourceNode[] path, final Locale locale) throws DataSourceException {
			if (nativeNode != null)
				return nativeNode.getEquationData(value, path, locale);
			throw new DataSourceException("Data queries in macro language not supported", 1);
		}

		public int getQueryMode(final String query, final BaseTag tag) throws DataSourceException {
			// Unlike the provider's getQueryMode, this always uses TextUtil.classifyValue, whether
			// recording or playing back.
			return TextUtil.classifyValue(2, query, tag);
		}

        /**
         * The recorder keeps no datasource state.
         * @param path the current (parent) data nodes.
         * @return always null.
         */
        public DebugDatasourceState getDatasourceState(DataSourceNode[] path) {
            return null;
        }

        /**
		 * Return the datasourceProvider this node is using.
		 *
		 * @return the datasource provider supporting this node.
		 */
		public DataSourceProvider getDataSourceProvider() {
			// While recording, callers see the wrapped native provider. On playback they see this
			// recorder.
			if (isRecording())
				return getNativeProvider();
			return RecorderDataSource.this;
		}
	}
}
