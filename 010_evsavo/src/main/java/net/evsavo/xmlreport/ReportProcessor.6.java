package net.evsavo.xmlreport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.drawing.ShapeBounds;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Assertions;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Logger;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.UrlCodec;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.BookmarkTag;
import net.evsavo.tags.DrillDownTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.TextUtils;
import net.evsavo.util.UrlUtil;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.xmldata.DataElement;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.errorhandling.Issue;
import net.evsavo.xmlreport.tagstate.DataSourceStack;
import net.evsavo.xmlreport.tagstate.TagStack;

import org.apache.commons.io.IOUtils;

public class ReportProcessor implements IReportProcessor {
	private final static Logger log = Logger.getLogger(ReportProcessor.class);

	/** default for the "inline" attribute of an import tag */
	private static boolean debugEnabled = false;
	private final ReportProperties properties;
	private ErrorHandler errorHandler = new ErrorHandler();
	private boolean classicMode;
	public DataSourceStack nodeStack;
	public int counter = 0;
	private ProcessReport processReport;
	private Locale locale;
	private DocHeader docHeader;
	private DocBody body;
	private DocumentPosition position = mainPosition;
	public List<ImportInfo> importInfos;
	private ElementMark pendingMark = null;
	private LinkedList<DataElement> dataElementStack;
	public TagStack linkTracker = new TagStack();

	private static class VertMergeState {
	  ElementCell cell;
	  int rowIndex;
	  public VertMergeState(ElementCell firstVertParent, int firstVertRowIndex) {
	      this.cell = firstVertParent;
	      this.rowIndex = firstVertRowIndex;
      }

	  public boolean hasCell() {
	    return cell != null;
	  }

	  /**
	   * A merge covering fewer than two rows is not a real vertical merge, so the cell's merge
	   * flag is cleared. The reference is dropped either way, so hasCell() is false afterwards.
	   */
	  public void release() {
	    if (cell != null && cell.getVertMergeCount() < 2)
	      cell.clearVertMerge();
	    this.cell = null;
	  }
  }

	public static class MacroState implements IMacroState {
		private EvsavoEventHandler eventHandler;
		private int xmlType;
		private Map attributes;

		/**
		 * With a null tag, xmlType stays 0 and attributes stays an empty map. Otherwise both come
		 * from the tag.
		 */
		public MacroState(BaseTag tag, EvsavoEventHandler eventHandler) {
			this.eventHandler = eventHandler;
			attributes = new HashMap<>();
			if (tag != null) {
				xmlType = tag.getXmlType();
				attributes = tag.getAttributes();
			}
		}

		@Override
		public EvsavoEventHandler getEventHandler() {
			return eventHandler;
		}

		@Override
		public int getXmlType() {
			return xmlType;
		}

		@Override
		public Map getAttributes() {
			return attributes;
		}
	}


	/**
	 * Both indices stay -1 when the body has no current table.
	 */
	private static class TableBounds {
		private int startIndex = -1;
		private int endIndex = -1;

		public TableBounds(DocBody body) {
			ElementTable table =  body.getCurrentTable(); //look back find the start/end of current table
			if(table != null){
				// find the position of our current table
				int level = table.getLevel();// level of the current
				startIndex = body.findTableStart(level);
				endIndex = body.findTableEnd(level);
			}
		}

		public int getStartIndex() {
			return startIndex;
		}

		public int getEndIndex() {
			return endIndex;
		}
		
	}

	public static enum LinkState {LINK_NONE, LINK_GOOD, LINK_EMPTY}

	/**
	 * process a DrillDownTag - generates a drill-down hyperlink.
	 * 
	 * @param li   iterator pointing at nextElement (null if done with iteration)
	 */
	private DocIterator processDrillDown(DocIterator li, DrillDownTag tag) throws TagException, DataSourceException, OutputLimitationException, IOException, TemplateParseException {
		String val;
		try {
			val = nodeStack.findByName(tag.getDatasource()).getLink(tag, nodeStack.toArray());
		} catch (DataSourceException dse) {
			if (!errorHandler.ignore(tag, dse)) {
				log.error("processLink", dse);
				throw dse;
			}
			return li;
		}
		if (val == null) {
			if (!processReport.isDebugMode())
				throw new DataSourceException("Nonexistent node: " + tag.safeToText(), 1);
			processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
			val = tag.getNode();
		}

		ProcessReport.DrillDownTemplate ddInfo = processReport.getDrillDownInfo();
		if (ddInfo == null)
			throw new DataSourceException("DrillDownTemplate not set, cannot populate drill-down", 0);

		// A value without ':' is a name relative to the drill-down template directory. A value
		// with ':' is expected to be an http URL.
		if (val.indexOf(':') == -1) {
			val = net.evsavo.env.SystemWrapper.resourceName(ddInfo.getTemplateDir(), val, 24);
		} else {
			Assertions.check(val.contains("http"));
		}
		// The link has the form wddp:/<encoded target>?<pipe>=<encoded
		// guid>[&props=name:value;...].
		StringBuffer buf = new StringBuffer("wddp:/");
		if (val.length() > 0 && (val.charAt(0) == '/' || val.charAt(0) == '\\'))
			val = "file://" + val; 
		buf.append(UrlCodec.encode(val)).append('?');
		buf.append(ddInfo.getPipeName()).append('=').append(UrlCodec.encode(ddInfo.getGuid()));
		String variables = tag.getAttribute("variables");
		if (variables != null && variables.length() > 0) {
			buf.append("&props=");
			TextUtils.Tokenizer tok = new TextUtils.Tokenizer(variables, ";");
			while (tok.hasMore()) {
				String pair = tok.next();
				int pos = pair.indexOf(':');
				// A pair without ':' has no value and is skipped.
				if (pos == -1) {
					Assertions.fail();
					continue;
				}
				buf.append(UrlCodec.encode(pair.substring(0, pos))).append(':');
				try {
					String propVal = formatOutput(pair.substring(pos + 1), tag.getDatasource(), false);
					// '=', ':' and ';' are the separators of the props list, so they are escaped
					// in the value before URL encoding. Without this a value could split into
					// extra pairs.
					propVal = TextUtils.escapeChars(propVal, "=:;");
					buf.append(UrlCodec.encode(propVal));
				} catch (Exception ex) {
					// If the value cannot be formatted, the raw text after ':' is appended as
					// written.
					buf.append(pair.substring(pos + 1));
				}
				buf.append(';');
			}
		}
		ElementLink link = new ElementLink(buf.toString(), 2);
		li = processElement(li, link, true);
		// top() must be read before pushTag. The enclosing entry is the one marked as having a
		// good link, and this tag is then pushed above it.
		linkTracker.top().setLinkState(LinkState.LINK_GOOD);
		linkTracker.pushTag(tag, false);
		return li;
	}

	/**
	 * process a BookmarkTag - generates a bookmark.
	 * 
	 * @param li   iterator pointing at nextElement (null if done with iteration)
	 */
	private DocIterator processBookmark(DocIterator li, BookmarkTag tag) throws DataSourceException, TagException, OutputLimitationException, IOException, TemplateParseException {
		String val;
		try {
			val = nodeStack.findByName(tag.getDatasource()).getLink(tag, nodeStack.toArray());
		} catch (DataSourceException dse) {
			if (!errorHandler.ignore(tag, dse)) {
				log.error("processBookmark", dse);
				throw dse;
			}
			return li;
		}
		errorHandler.check(tag, val, nodeStack.findByName(tag.getDatasource()), nodeStack.toArray());
		if (val == null) {
			if (processReport.isDebugMode())
				return processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
		} else {
			val = toBookmarkName(val);
			if (val.length() > 0) {
				// The mark is also kept in pendingMark as well as being emitted.
				pendingMark = new ElementMark(val);
				return processElement(li, pendingMark, true);
			}
		}
		return li;
	}

	/**
	 * convert a value to a legal bookmark for Word.
	 * 
	 * @param val value or link to a file
	 * @return bookmark name (will be empty string if invalid)
	 */
	private String toBookmarkName(String val) {
		// Example: " 12 Sales Total! " trims to "12 Sales Total!". Keeping letters and digits and
		// turning spaces into '_' gives "12_Sales_Total". Leading digits are then dropped, giving
		// "_Sales_Total". The result is cut to 40 characters.
		val = val.trim();
		StringBuffer buf = new StringBuffer();
		for (int ind = 0; ind < val.length(); ind++) {
			char ch = val.charAt(ind);
			if (Character.isLetterOrDigit(ch))
				buf.append(ch);
			else if (ch == ' ')
				buf.append('_');
		}
		while (buf.length() > 0 && Character.isDigit(buf.charAt(0)))
			buf.deleteCharAt(0);
		String rtn = buf.length() > 40 ? buf.substring(0, 40) : buf.toString();
		// Any change from the trimmed input, including the trim itself, is logged as a rename.
		if (!rtn.equals(val))
			log.warn("The bookmark '" + val + "' was renamed '" + rtn + "' due to Word naming requirements");
		return rtn;
	}

	/**
	 * process an ImportTag - this could mean reading in a Text or Binary file and
	 * inserting its contents. A binary file may be another template file to be
	 * processed in its own right.
	 * 
	 * @param li   iterator pointing at nextElement (null if done with iteration)
	 */
	private DocIterator processImport(DocIterator li, ImportTag tag) throws TagException, DataSourceException, TemplateParseException, OutputLimitationException, TinyException, IOException {
		String filename;
		DataSourceNode datasourceNode;

		try {
			MacroState macroState = acquireMacroState();
			datasourceNode = nodeStack.findByName(tag.getDatasource());
			filename = datasourceNode.getImport(tag, nodeStack.toArray(), locale, macroState);
			releaseMacroState(macroState);
		} catch (DataSourceException dse) {
			if (!errorHandler.ignore(tag, dse)) {
				log.error("processImport", dse);
				throw dse;
			}
			return li;
		}
		errorHandler.check(tag, filename, nodeStack.findByName(tag.getDatasource()), nodeStack.toArray());
		position.setImportFilename(filename);

		// A non-null iterator from evaluateDisplay ends the import here. It is recorded with the
		// unresolved filename.
		DocIterator rtn = evaluateDisplay(tag.getAttribute("display"), filename, li, tag.getDatasource());
		if (rtn != null) {
			Assertions.check(importInfos != null);
			if (importInfos != null)
				importInfos.add(new ImportInfo(0, tag.toText(), filename));
			return rtn;
		}

		// The "default" attribute is used only when the data source gave a null or empty name.
		if (tag.containsAttribute("default") && (filename == null || filename.length() == 0)) {
			filename = tag.getAttribute("default");
			if(filename != null && filename.length() > 0)
				position.setImportFilename(filename);
		}

		// ImportInfo codes used here: 0 for unresolved or rejected imports, 1 template, 2 image, 3
		// pdf, 4 text.
		if (filename == null || filename.length() == 0) {
			Assertions.check(importInfos != null);
			if (importInfos != null)
				importInfos.add(new ImportInfo(0, tag.toText(), null));
			if (processReport.isDebugMode())
				return processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
			return li;
		} else {
			filename = UrlUtil.normalize(filename.trim());
		}

		try {
			if(tag.containsAttribute("connection-string")){
				String val = tag.getAttribute("connection-string").trim();
				// A value of the form "${name}" is replaced by the report parameter called name.
				// For example, "${db}" looks up "db". A missing parameter fails with code 12.
				if(val.startsWith("${") && val.endsWith("}")){
					Object connStr = processReport.getParameters().get(val.substring(2, val.length() - 1));
					if(connStr != null)
						tag.getAttributes().put("connection-string", connStr.toString());
					else
						throw new DataSourceException("Import tag has undefined connection string " + val, 12);
				}
			}
			LoadStream data = null;
			String url = filename;
			try {
				String baseDirectory = processReport.getProperties().getString("base.directory");
				try {
					url = resolveUrl(tag, filename, baseDirectory);
					if (log.isDebugEnabled())
						log.debug("read import tag file. connection string = " + TextUtils.maskPassword(url));
					BaseAccessProvider provider = findAccessProvider(url, baseDirectory);
					if (provider == null)
						throw new DataSourceException("Import tag uses unsupported connection string " + TextUtils.maskPassword(url), 12);
					else
						data = provider.readImport(url, baseDirectory);
				} catch(Exception ex) {
					try {
						//	See if we can use the default filename if we have one
						if (tag.containsAttribute("default")) {
							filename = tag.getAttribute("default");
							if (filename != null && filename.length() > 0) {
								Assertions.check(filename.contains(";"));
								Assertions.check(tag.containsAttribute("connection-string"));
								position.setImportFilename(filename);
								
								url = resolveUrl(tag, filename, baseDirectory);
								if (log.isDebugEnabled())
									log.debug("read import tag default file. connection string = " + TextUtils.maskPassword(url));
								BaseAccessProvider provider = findAccessProvider(url, baseDirectory);
								if (provider == null) {
									Assertions.fail();
									throw new DataSourceException("Import tag uses unsupported connection string " + TextUtils.maskPassword(url), 12);
								} else
									data = provider.readImport(url, baseDirectory);
							}
						}
						if (data == null)
							throw ex;
					} catch(Exception e) {
						// Anything other than a DataSourceException is wrapped with code 27. The
						// URL is masked so passwords do not reach the message.
						DataSourceException dse;
						if (e instanceof DataSourceException)
							dse = (DataSourceException) e;
						else
							dse = new DataSourceException("Could not load file: " + TextUtils.maskPassword(url), e, 27);
						throw dse;
					}
				}
			} catch (DataSourceException e) {
				// The exception is filled in with provider and tag details before it is logged and
				// rethrown.
				DataSourceProvider provider = datasourceNode.getDataSourceProvider();
				provider.populateDatasourceException(e, tag, nodeStack.toArray());
				e.setFullTag(tag.safeToText());
				e.setProperties(tag);
				log.error(e.getMessage(), e);
				throw e;
			}

			if (data == null) {
				filename = UrlUtil.resolve(processReport.getBaseDirectory(), filename);
				Assertions.check(importInfos != null);
				if (importInfos != null)
					importInfos.add(new ImportInfo(0, tag.toText(), filename));
				throw new TagException(6, filename, tag);
			}
			DataElement elemDataXml = createDataElement((BaseTag)tag, (String) null);
			if (elemDataXml != null) {
				Assertions.fail();
				elemDataXml.setAttribute("value", filename);
			}

			// The name reported by the loaded stream wins over the requested one. The extension is
			// then taken from what was actually read.
			if (data != null && data.getFilename() != null && data.getFilename().length() > 0) {
				filename = data.getFilename();
				position.setImportFilename(filename);
			}

			// An explicit "type" overrides the file name. For example, "logo.PNG" gives "png", and
			// a name without '.' gives "".
			String ext;
			if (tag.containsAttribute("type"))
				ext = tag.getAttribute("type").toLowerCase();
			else {
				int ind = filename.lastIndexOf('.');
				if (ind == -1)
					ext = "";
				else
					ext = filename.substring(ind + 1).toLowerCase();
			}
			ext = ext.toLowerCase();

			if (isTemplateType(ext) || ext.equals("template")) {

				if (elemDataXml != null) {
					Assertions.fail();
					dataElementStack.add(elemDataXml);
				}

				if (importInfos != null)
					importInfos.add(new ImportInfo(1, tag.toText(), data.getFilename()));
				// "use-parent-format" and "inline" override classicMode and debugEnabled only when
				// they are present on the tag.
				li = importTemplate(li, filename, data.getStream(), tag.getInlineMode(), tag.getAttribute("break"), null, getImportOptions(tag), tag
						.containsAttribute("use-parent-format") ? tag.getAttribute("use-parent-format").equals("true") : classicMode, false, tag.containsAttribute("inline") ? tag.getAttribute(
						"inline").equals("true") : debugEnabled);
				data.close();

				if (elemDataXml != null) {
					Assertions.fail();
					dataElementStack.removeLast();
				}

				return li;
			} else if (ext.equals("pdf")) {
				Assertions.check(importInfos != null);
				if (importInfos != null)
					importInfos.add(new ImportInfo(3, tag.toText(), data.getFilename()));
				body.addElement(new ElementPdf(tag, data.getStream()));
				data.close();
				return li;
			} else if (ext.equals("txt")) {
				Assertions.check(importInfos != null);
				if (importInfos != null)
					importInfos.add(new ImportInfo(4, tag.toText(), data.getFilename()));
				byte[] buf = IOUtils.toByteArray(data.getStream());
				data.close();
				// new String(byte[]) decodes with the platform default charset.
				return addText(li, new String(buf));
			} else if (!ImageHandler.CanHandle(ext) && !ext.equals("bitmap")) {
				Assertions.check(importInfos != null);
				if (importInfos != null)
					importInfos.add(new ImportInfo(0, tag.toText(), data.getFilename()));
				if (filename.length() == 0)
					throw new TagException(16, "", tag);
				throw new TagException(4, filename, tag);
			}

			boolean isLinked = false;
			// Only an image-source of "linked" with type BITMAP or no type counts as linked. The
			// picture data in the header then keeps the source filename.
			if( tag.containsAttribute("image-source") && "linked".equals(tag.getAttribute("image-source")) &&
					( "BITMAP".equals(tag.getAttribute("type")) || !tag.containsAttribute("type") ))
				isLinked = true;

			try {
				if (importInfos != null)
					importInfos.add(new ImportInfo(2, tag.toText(), data.getFilename()));
				ElementPict block = createPict(tag, data.getStream(), ext);
				if(isLinked){
					DocHeader.PictData pd = docHeader.getPictData(block.getImageKey());
					pd.setFilename(filename);
				}
				li = processElement(li, block, true);
				data.close();
				return li;
			} catch (DataSourceException e) {
				// When the tag's error handling ignores type errors, the bad image is recorded as
				// an issue. Control then falls through to return li.
				if (!tag.getErrorHandling().ignoreType()) {
					log.error("processBitmap", e);
					throw e;
				}
				String msg = "invalid bitmap";
				errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
			}
		} catch (FileNotFoundException fnfe) {
			log.error("processImport", fnfe);

			if (filename.indexOf(':') < 2) {
				File file = new File(filename);
				if (!file.isAbsolute()) {
					if (processReport.getBaseDirectory() != null && processReport.getBaseDirectory().length() > 0) {
						file = new File(processReport.getBaseDirectory(), filename);
					}
					filename = file.getAbsolutePath();
				}
			}

			// In debug mode the error is written into the document instead of being thrown.
			if (!processReport.isDebugMode())
				throw new TagException(5, filename, tag);
			return processElement(li, new ElementText("File not found: " + filename), true);

		} catch (IOException ioe) {
			log.error("processImport", ioe);
			// Names containing ';' are connection strings, so no file path is appended to them.
			if (filename != null && filename.indexOf(';') == -1) {
				try {
					File fullFilename = new File(filename);
					if (!fullFilename.isAbsolute() && processReport.getBaseDirectory() != null && processReport.getBaseDirectory().length() != 0) {
						fullFilename = new File(processReport.getBaseDirectory(), filename);
					}
					filename = filename + " (" + fullFilename.getAbsolutePath() + ')';
				} catch (Exception ex) {
					Assertions.fail();
				}
			}

			String msg = ioe.getMessage() == null ? filename : filename + ", " + ioe.getMessage();
			if (processReport != null && processReport.isDebugMode()) {
				return processElement(li, new ElementText("File IO error: " + msg), true);
			}
			throw new TagException(6, msg, tag, ioe);
		}
		return li;
	}

	private ElementPict createPict(BaseTag tag, InputStream stream, String ext) throws DataSourceException, IOException {
		ElementPict pict;
		// When the tag carries an ElementPict, that picture is used as the template for the new
		// one. Otherwise the picture gets an empty stretch box and, unless the tag already sets
		// one, image-size "bitmap".
		if (tag.getData() instanceof ElementPict) {
			pict = new ElementPict(docHeader, stream, (ElementPict) tag.getData(), HtmlImage.stringToTypeNoError(ext));
		} else {
			log.warn("The tag " + tag.safeToText() + " should have type='BITMAP' set");
			pict = new ElementPict(docHeader, stream, tag, HtmlImage.stringToTypeNoError(ext));
			pict.setStretch(new ElementPict.ElementStretch(new ShapeBounds()));
			if (!tag.containsAttribute("image-size"))
				tag.setAttribute("image-size", "bitmap");
		}
		pict.setImported(true);
		return pict;
	}

	private boolean isUseParentFormat() {
		return properties.getBoolean("use.parent.format");
	}

}
