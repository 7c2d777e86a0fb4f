package net.evsavo.format;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.DocumentPart;
import net.evsavo.document.Element;
import net.evsavo.document.ElementAbsPosition;
import net.evsavo.document.SheetList;
import net.evsavo.env.Check;
import net.evsavo.env.ZipReader;
import net.evsavo.env.xml.PartParser;
import net.evsavo.env.xml.PartTarget;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.pptx.PptxDocument;
import net.evsavo.format.xlsx.WorkbookStylesReader;
import net.evsavo.util.AssertException;
import net.evsavo.util.PathUtil;

/**
 * OPC Package.
 */
public class OpcPackage {
	private int formatType;
	private XmlDocument contentTypes;
	private List entries;
	private Map parts;
	private String currentRelId;
	//keep a copy of the worksheet rels file, so when we encounter a table rel id, we can fetch the correct filename
	private Map sheetRelationships;
	//keep a copy of the drawings rels file, so when we encounter link info, e.g. a cell hyperlink,
	//we can convert the rel ids in to links.
	private Map drawingRelationships;


	//keep a copy here, so we can convert the rel ids in to names
	private Map relationships;

	public Object getPart(Object relId){
		return parts.get(relId);
	}

	public void addPart(DocumentPart pt){
		// The part is keyed by the rel id found in the most recent loadPart call, or "" when no
		// package relationship targeted it.
		parts.put(this.currentRelId, pt);
	}

	public Relationship getRelationship(Object id){
		return (Relationship)relationships.get(id);
	}


	public Map getRelationships(String filePath) {
		// Returns null both when the .rels entry does not exist and when it cannot be parsed.
		try {
			return loadRelationships(filePath);
		} catch (TinyException e) {
			System.out.println("Tiny Exception " + e.toString());
			return null;
		}
	}

	/**
	 * Only the relationships of the drawing loaded most recently are held.
	 */
	public Relationship getDrawingRelationship(Object id){
		return (Relationship)drawingRelationships.get(id);
	}

	public String getCurrentPartName(){
		return PathUtil.normalize(currentPartName);
	}

	/**
	 * Constructor.
	 * @param formatType file format type, 0 to detect it from the content types
	 * @param inputStream input stream to process
	 * @throws java.io.IOException
	 * @throws TinyException
	 */
	public OpcPackage(int formatType, InputStream inputStream) throws IOException, TinyException {
		this.formatType = formatType;
		this.entries = ZipReader.readEntries(inputStream);
		// The content types must be parsed here, because both format detection and every later
		// addParts call read them.
		this.contentTypes = XmlDocument.parse(getEntryStream("[Content_Types].xml"));
		// A format type of 0 means detect it: the main-part content type is tested as a Default or
		// an Override, and the first match wins in the order xlsx 9, xlsm 11, docx 8, docm 12,
		// pptx 10, pptm 13; no match fails the assertion.
		if (formatType == 0) {
			// see if it's a .xlsx
			if ((this.contentTypes.selectSingleNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Default[@ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"]") != null)
					|| (this.contentTypes.selectSingleNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Override[@ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"]") != null))
				formatType = 9;
			// see if it's a .xlsm
			else if ((this.contentTypes.selectSingleNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Default[@ContentType=\"application/vnd.ms-excel.sheet.macroEnabled.main+xml\"]") != null)
					|| (this.contentTypes.selectSingleNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Override[@ContentType=\"application/vnd.ms-excel.sheet.macroEnabled.main+xml\"]") != null))
				formatType = 11;
			// see if it's a .docx
			else if ((this.contentTypes.selectSingleNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Default[@ContentType=\"application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml\"]") != null)
					|| (this.contentTypes.selectSingleNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Override[@ContentType=\"application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml\"]") != null))
				formatType = 8;
			// see if it's a .docm
			else if ((this.contentTypes.selectSingleNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Default[@ContentType=\"application/vnd.ms-word.document.macroEnabled.main+xml\"]") != null)
					|| (this.contentTypes.selectSingleNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Override[@ContentType=\"application/vnd.ms-word.document.macroEnabled.main+xml\"]") != null))
				formatType = 12;
			// see if it's a .pptx
			else if ((this.contentTypes.selectSingleNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Default[@ContentType=\"application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml\"]") != null)
					|| (this.contentTypes.selectSingleNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Override[@ContentType=\"application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml\"]") != null))
				formatType = 10;
			// see if it's a .pptm
			else if ((this.contentTypes.selectSingleNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Default[@ContentType=\"application/vnd.ms-powerpoint.presentation.macroEnabled.main+xml\"]") != null)
					|| (this.contentTypes.selectSingleNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Override[@ContentType=\"application/vnd.ms-powerpoint.presentation.macroEnabled.main+xml\"]") != null))
				formatType = 13;
			else
				AssertException._assert(false);
		}
		// The field was set from the argument at the top; this stores the detected value when 0
		// was passed.
		this.formatType = formatType;
	}

	public int getFormatType(){
		return formatType;
	}

	/**
	 * Process this document.
	 * @param doc document being loaded
	 * @throws java.io.IOException
	 * @throws TinyException
	 */
	public void process(net.evsavo.format.OfficeDocument doc) throws IOException, TinyException {
		doc.getDocument().getProperties().setFormatType(this.formatType);
		// Any format type other than these six only records the type and loads no parts.
		switch (this.formatType) {
			case 8: case 12: // docx, docm
				processDocument(doc);
				break;
			case 9: case 11: // xlsx, xlsm
				processWorkbook(doc);
				break;
			case 10: case 13: // pptx, pptm
				processPresentation(doc);
				break;
		}
	}

	/**
	 * Process a presentation.
	 * @param doc document being loaded
	 * @throws TinyException
	 * @throws java.io.IOException
	 */
	private void processPresentation(net.evsavo.format.OfficeDocument doc) throws TinyException, IOException {
		this.relationships = loadRelationships("ppt/_rels/presentation.xml.rels");

		this.parts = new HashMap();
		if (this.formatType == 13)
			addParts(this.contentTypes, "application/vnd.ms-powerpoint.presentation.macroEnabled.main+xml", doc, null);
		else
			addParts(this.contentTypes, "application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml", doc, null);
		addParts(this.contentTypes, "application/vnd.openxmlformats-package.core-properties+xml", doc, null);
		addParts(this.contentTypes, "application/vnd.openxmlformats-officedocument.theme+xml", doc, null);
		addParts(this.contentTypes, "application/vnd.openxmlformats-officedocument.presentationml.tags+xml", doc, null);
		addParts(this.contentTypes, "application/vnd.openxmlformats-officedocument.presentationml.tableStyles+xml", doc, null);
		addParts(this.contentTypes, "application/vnd.openxmlformats-officedocument.presentationml.presProps+xml", doc, null);
		addParts(this.contentTypes, "application/vnd.openxmlformats-officedocument.presentationml.viewProps+xml", doc, null);
		addParts(this.contentTypes, "application/vnd.openxmlformats-officedocument.presentationml.slideMaster+xml", doc, null);
		addParts(this.contentTypes, "application/vnd.openxmlformats-officedocument.presentationml.slideLayout+xml", doc, null);
		addMacros(doc, "ppt\\");
		addSlides(this.contentTypes, "application/vnd.openxmlformats-officedocument.presentationml.slide+xml", doc);

		//save the viewProps so we can pass them along untouched
		for (Iterator it = this.relationships.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry me = (Map.Entry)it.next();
			Relationship rl = (Relationship)me.getValue();
			if (rl.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/viewProps")){
				String entryName = "ppt\\" + rl.getTarget();
				byte[] s = getEntryBytes(entryName);
				doc.getDocument().getProperties().addRawPart(entryName, s);
			}
		}

		// Only presentations mark loading as complete here.
		doc.getDocument().getProperties().setLoadComplete(true);
	}

	/**
	 * Process a workbook.
	 * @param doc document being loaded
	 * @throws TinyException
	 * @throws java.io.IOException
	 */
	private void processWorkbook(net.evsavo.format.OfficeDocument doc) throws TinyException, IOException {
		this.relationships = loadRelationships("xl/_rels/workbook.xml.rels");

		this.parts = new HashMap();
		addParts(this.contentTypes, "application/vnd.openxmlformats-package.core-properties+xml", doc, null);
		addParts(this.contentTypes, "application/vnd.openxmlformats-officedocument.theme+xml", doc, null);
		addParts(this.contentTypes, "application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml", doc, null);
		addParts(this.contentTypes, "application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml", doc, null);
		if (this.formatType == 11)
			addParts(this.contentTypes, "application/vnd.ms-excel.sheet.macroEnabled.main+xml", doc, null);
		else
			addParts(this.contentTypes, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml", doc, null);
		addMacros(doc, "xl\\");

		//we process the rIds different to allow us to process the sheets in order
		SheetList plist = doc.getDocument().getProperties().getSheets();
		// Sheets are walked in the order of the document's sheet list rather than the order of the
		// relationships, so the index given to setSheetIndex matches the list position.
		for (int i = 0; i < plist.size(); i++){
			String rId = plist.get(i).getId();
			String path = ((Relationship)this.relationships.get(rId)).getTarget();

			((AbstractFormatReader)doc).setSheetIndex(i);
			((AbstractFormatReader)doc).beginSheet();
			//add sheet
			loadPart("/xl/" + path, doc);

			// now load the tables this sheet refers to; a table rel id
			// (e.g. <x:tablePart r:id="rId1"/>) is resolved through the sheet's .rels file
			String sheetRelPath = path.substring(path.lastIndexOf('/') + 1, path.length());
			this.sheetRelationships = loadRelationships("xl/worksheets/_rels/" + sheetRelPath + ".rels");
			String tablePath = sheetRelPath;
			// Rel ids are read by index until the first null, after the sheet itself has been
			// loaded; each id is resolved through the sheet's rels and only its file name is kept.
			for (int iRefVal = 0; ((WorkbookStylesReader)doc).getFont2().getRelId(iRefVal) != null; iRefVal++) {
				String refVal = ((WorkbookStylesReader)doc).getFont2().getRelId(iRefVal);
				if ((refVal != null) && (this.sheetRelationships != null))
					tablePath = ((Relationship)this.sheetRelationships.get(refVal)).getTarget();
				tablePath = tablePath.substring(tablePath.lastIndexOf('/') + 1, tablePath.length());
				// E.g. a target of "../tables/table1.xml" is reduced to "table1.xml" and loaded as
				// "/xl/tables/table1.xml".
				tablePath = "/xl/tables/" + tablePath;
				loadPart(tablePath, doc);
			}
		}
	}

	private void addMacros(net.evsavo.format.OfficeDocument doc, String relativeRootPath) {
		//get the VBA project contents to pass along
		for (Iterator it = this.relationships.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry me = (Map.Entry)it.next();
			Relationship rl = (Relationship)me.getValue();
			// Each vbaProject part is stored as raw bytes under its relationship target, e.g.
			// "vbaProject.bin", while its bytes are read with the format's root folder prepended.
			if (rl.getType().equals("http://schemas.microsoft.com/office/2006/relationships/vbaProject")) {
				byte[] s = getEntryBytes(relativeRootPath + rl.getTarget());
				doc.getDocument().getProperties().addMacro(new OfficeMLMacro(rl.getTarget(), s));
			}
		}
	}

	private void processDocument(net.evsavo.format.OfficeDocument doc) throws TinyException, IOException {
		doc.getDocument().getProperties().getDocxOption().setValueNoDirty(true);
		this.relationships = loadRelationships("word/_rels/document.xml.rels");

		this.parts = new HashMap();
		addParts(this.contentTypes, "application/vnd.openxmlformats-officedocument.extended-properties+xml", doc, null);
		addParts(this.contentTypes, "application/vnd.openxmlformats-package.core-properties+xml", doc, null);
		addParts(this.contentTypes, "application/vnd.openxmlformats-officedocument.wordprocessingml.settings+xml", doc, null);
		addParts(this.contentTypes, "application/vnd.openxmlformats-officedocument.wordprocessingml.fontTable+xml", doc, null);
		addParts(this.contentTypes, "application/vnd.openxmlformats-officedocument.theme+xml", doc, null);
		addParts(this.contentTypes, "application/vnd.openxmlformats-officedocument.wordprocessingml.numbering+xml", doc, null);
		addParts(this.contentTypes, "application/vnd.openxmlformats-officedocument.wordprocessingml.styles+xml", doc, null);
		addParts(this.contentTypes, "application/vnd.openxmlformats-officedocument.wordprocessingml.header+xml", doc, null);
		addParts(this.contentTypes, "application/vnd.openxmlformats-officedocument.wordprocessingml.footer+xml", doc, null);
		addMacros(doc, "word\\");

		//if the main document's content-type entry has no part name, assume it is "word/document.xml"
		if (this.formatType == 12)
			addParts(this.contentTypes, "application/vnd.ms-word.document.macroEnabled.main+xml", doc, "word/document.xml");
		else
			addParts(this.contentTypes, "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml", doc, "word/document.xml");
	}

	/**
	 * Load the .rels relationships file.
	 * @param relationshipsPartName .rels relationships file part name
	 * @return the relationship entries, or null if the file does not exist
	 * @throws TinyException
	 */
	private Map loadRelationships(String relationshipsPartName) throws TinyException {
		InputStream stream = getEntryStream(relationshipsPartName);
		if (stream == null) return null; //TODO: log warning
		// Returns null when the .rels entry is absent, but an empty map when it exists and holds
		// no Relationship nodes; with a duplicate Id the later entry wins.
		XmlDocument doc = XmlDocument.parse(stream);
		Map rels = new HashMap();
		XmlNodeList relationships = doc.selectNodes("rel","http://schemas.openxmlformats.org/package/2006/relationships","/rel:Relationships/rel:Relationship");
		Check.trap(relationships == null);
		if (relationships != null)
			for (Iterator it = relationships.iterator(); it.hasNext(); ) {
				XmlElement relationship = (XmlElement)it.next();
				rels.put(relationship.getAttribute("Id"),
						new Relationship(relationship.getAttribute("Type"),
								relationship.getAttribute("Target"),
								relationship.getAttribute("TargetMode")));
			}
		return rels;
	}

	/** Add all entries in the document having the specified content type.
	 * @param contentTypes document part containing entry to part name mapping
	 * @param contentType the Content-Type of the entry to load
	 * @param target XML entry files are added to this object
	 * @param defaultPartName if the entry has no part name, use this as its name
	 * @throws TinyException
	 * @throws java.io.IOException
	 */
	private void addParts(XmlDocument contentTypes, String contentType, PartTarget target, String defaultPartName) throws TinyException, IOException {
		// Find nodes that are either override or default nodes matching the content type we want. Use
		// override nodes in preference to default nodes if both are found.
		XmlNodeList nodes = findContentTypeNodes(contentTypes, contentType);

		// No matching node is not an error; the content type is simply skipped.
		if ((nodes == null) || (nodes.size() == 0))
			return; //TODO: log warning

		for (Iterator it = nodes.iterator(); it.hasNext(); ) {
			XmlElement c = (XmlElement)it.next();
			String partname = c.getAttribute("PartName");
			// Default nodes carry an Extension rather than a PartName, so they load only when a
			// default part name is supplied and are skipped otherwise.
			if ((partname == null) || (partname.length() == 0))
				if (defaultPartName != null)
					partname = defaultPartName;
				else
					continue;
			// The test is case-insensitive, so any part under "word/glossary/" in any letter case
			// is skipped.
			if (partname.toLowerCase().indexOf("word/glossary/") != -1)
				continue; // skip glossary document parts
			loadPart(partname, target);
		}
	}

	private XmlNodeList findContentTypeNodes(XmlDocument contentTypes, String contentType) {
		// Find Override nodes matching the content type we want
		String xpathExpr = "/ct:Types/ct:Override[@ContentType=\"" + contentType + "\"]";
		XmlNodeList nodes = contentTypes.selectNodes("ct", "http://schemas.openxmlformats.org/package/2006/content-types", xpathExpr);
		// Default nodes are consulted only when no Override matches, so an Override always takes
		// precedence.
		if (nodes == null || nodes.size() == 0) {
			// Also look for Default nodes matching the content type we want
			xpathExpr = "/ct:Types/ct:Default[@ContentType=\"" + contentType + "\"]";
			nodes = contentTypes.selectNodes("ct", "http://schemas.openxmlformats.org/package/2006/content-types", xpathExpr);
		}
		return nodes;
	}

	private int parseSlideNumber(String slidePath) {
		// lastIndexOf skips the "slides" folder name, e.g. "/ppt/slides/slide12.xml" gives start
		// at "12" and end at ".xml", returning 12; a non-numeric remainder throws
		// NumberFormatException.
		int start = slidePath.lastIndexOf("slide") + 5; //take off slide
		int end = slidePath.lastIndexOf(".xml");
		String s = slidePath.substring(start,end);
		return Integer.parseInt(s);
	}

	/** Add all slides in the document having the specified content type.
	 * @param contentTypes document part containing entry to part name mapping
	 * @param contentType the Content-Type of the entry to load
	 * @param target XML entry files are added to this object
	 * @throws TinyException
	 * @throws java.io.IOException
	 */
	private void addSlides(XmlDocument contentTypes, String contentType, PartTarget target) throws TinyException, IOException {
		XmlNodeList nodes = findContentTypeNodes(contentTypes, contentType);

		if ((nodes == null) || (nodes.size() == 0))
			return; //TODO: log warning

		//run through nodes and place in proper order in paths array
		String[] paths = new String[nodes.size()];
		for (Iterator it = nodes.iterator(); it.hasNext(); ) {
			XmlElement c = (XmlElement)it.next();
			String partname = c.getAttribute("PartName");
			int slideNumber = parseSlideNumber(partname);
			// Slide file numbers are used as 1-based array slots, so the numbers must run from 1
			// to the number of slide nodes; a number above that count or a 0 throws, and a
			// repeated number overwrites an earlier path and leaves a null slot.
			paths[slideNumber - 1] = partname;
		}

		for (int i = 0; i < paths.length; i++){
			String partname = paths[i];
			Check.trap(partname == null);
			if (partname == null)
				continue;

			//load the slide into target, then gather its abs-position elements together in position order
			PptxDocument presDoc = (PptxDocument)target;
			// Only elements appended by this slide's loadPart, from this index on, are regrouped;
			// earlier slides are left untouched.
			int initialListSize = presDoc.getDocument().getElements().size();
			loadPart(partname, target);

			ArrayList absPositionElements = new ArrayList();
			int firstAbsPositionIndex = -1;
			ListIterator itxx = presDoc.getDocument().getElements().listIterator(initialListSize);
			while(itxx.hasNext()) {
				Element sheet = (Element)itxx.next();
				if (sheet instanceof ElementAbsPosition) {
					if (firstAbsPositionIndex == -1)
						firstAbsPositionIndex = itxx.previousIndex();
					absPositionElements.add(sheet);
					itxx.remove();
				}
			}
			if (absPositionElements.size() > 0) {
				//sort by position and reinsert where the first one was
				Collections.sort(absPositionElements, new PptxPosComparator());
				// The sorted group goes back where the first one was, and the non-positioned
				// elements that followed it now come after the whole group.
				presDoc.getDocument().getElements().addAll(firstAbsPositionIndex, absPositionElements);
			}
		}
	}

	//name of the part currently being parsed
	private String currentPartName;

	/** Load the specified XML part.
	 * @param partName the entry name of the part to load
	 * @param target the parsed part is added to this target
	 * @throws TinyException
	 * @throws java.io.IOException
	 */
	private void loadPart(String partName, PartTarget target) throws TinyException, IOException {
		partName = partName.trim();
		if (partName.startsWith("/"))
			partName = partName.substring(1).trim();

		//find rId which points to this target (for part lookup)
		this.currentRelId = "";
		// The owning rel id is looked up before the part's own .rels is merged, so only
		// package-level targets can match; if none does, currentRelId stays "" and addPart files
		// the part under "".
		for (Iterator it = this.relationships.entrySet().iterator(); it.hasNext(); ) {
			String realName;
			Map.Entry me = (Map.Entry)it.next();
			if ((this.formatType == 9) || (this.formatType == 11))
				realName = "xl/" + ((Relationship)me.getValue()).getTarget();
			else if ((this.formatType == 8) || (this.formatType == 12))
				realName = "word/" + ((Relationship)me.getValue()).getTarget();
			else
				realName = "ppt/" + ((Relationship)me.getValue()).getTarget();
			if (partName.equals(realName)) {
				this.currentRelId = (String)me.getKey();
				break;
			}
		}

		// Copy the package-level map before this part's own .rels entries are merged in, so that
		// the rel ids of one part are visible only while that part is parsed and never leak into
		// the next loadPart call.
		Map saveRels = new HashMap(this.relationships);
		int index = partName.lastIndexOf('/');
		Check.trap(index == -1);
		String dir = partName.substring(0, index + 1);
		String file = partName.substring(index + 1);
		String relPartName = dir + "_rels/" + file + ".rels";
		Map additionalRelationships = loadRelationships(relPartName);
		if (additionalRelationships!= null){
			this.relationships.putAll(additionalRelationships);
			// if have drawing part, get drawing target, strip dir path out, load drawing
			for (Iterator it = additionalRelationships.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry me = (Map.Entry)it.next();
				Relationship r = (Relationship)me.getValue();
				if (r.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing") ) {
					// The drawing target is always resolved against "xl/worksheets", whatever
					// directory the current part is in, so a target such as
					// "../drawings/drawing1.xml" becomes a path under "xl/drawings".
					String path = PathUtil.resolve("xl/worksheets", r.getTarget());

					int i = path.lastIndexOf('/');
					Check.trap(i == -1);
					String _dir = path.substring(0, i + 1);
					String _file = path.substring(i + 1);
					String _relPartName = _dir + "_rels/" + _file + ".rels";
					// This is replaced for each drawing found, so after the loop it holds the
					// .rels of the last drawing only.
					this.drawingRelationships = loadRelationships(_relPartName);

					// remember which part is being parsed
					this.currentPartName = path;
					PartParser.parse(getEntryStream(path), target);

				}
			}
		}
		this.currentPartName = partName;
		PartParser.parse(getEntryStream(partName), target);
		//reset to prevent collisions from loadPart calls after this call
		this.relationships = saveRels;
	}

	/** Returns an InputStream for the specified entry name.
	 * @param name the name of the entry to return
	 * @return the stream for the specified entry, or null if not found
	 */
	private InputStream getEntryStream(String name) {
		// Linear scan; the first entry with the same normalized name wins, and each call returns a
		// new stream positioned at the start.
		name = PathUtil.normalize(name);
		//TODO: if entries changes type from List to Map, use entries.get(name) instead
		for (int i = 0; i < this.entries.size(); i++) {
			ZipReader.ZipFileContents zfc = (ZipReader.ZipFileContents)this.entries.get(i);
			if (zfc.getName().equals(name))
				return new ByteArrayInputStream(zfc.getData());
		}
		return null;
	}
	/** Returns a byte[] for the specified entry name.
	 * @param name the name of the entry to return
	 * @return the binary data for the specified entry, or null if not found
	 */
	public byte[] getEntryBytes(String name) {
		name = PathUtil.normalize(name);
		//TODO: if entries changes type from List to Map, use entries.get(name) instead
		for (int i = 0; i < this.entries.size(); i++) {
			ZipReader.ZipFileContents zfc = (ZipReader.ZipFileContents)this.entries.get(i);
			if (zfc.getName().equals(name))
				return zfc.getData();
		}
		return null;
	}

	/**
	 * Release all memory and resources being held.
	 */
	public void reset(){
		// Entries are cleared, so no part can be read after this call.
		this.entries.clear();
		if (this.relationships != null)
			this.relationships.clear();
		if (this.parts != null)
			this.parts.clear();
		if (this.drawingRelationships != null)
			this.drawingRelationships.clear();
	}

	/**
	 * Class to hold a relationship.
	 */
	public static class Relationship implements Serializable {
		private static final long serialVersionUID = 1L;
		private String type;
		private String target;
		private String mode;

		public Relationship(String type, String target, String mode){
			this.type = type;
			this.target = target;
			this.mode = mode;
		}

		public String getType(){
			return this.type;
		}

		public String getTarget(){
			return this.target;
		}

		public String getMode(){
			return this.mode;
		}
	}


	/**
	 * Sort pptx abs position elements in y, then x order
	 */
	private class PptxPosComparator implements Comparator {
		/**
		 * Orders top to bottom, then left to right, e.g. (y=50,x=300) before (y=100,x=200) before
		 * (y=100,x=50)? No: (y=100,x=50) comes before (y=100,x=200).
		 */
		public int compare(Object o1, Object o2) {
			ElementAbsPosition ds1 = (ElementAbsPosition) o1;
			ElementAbsPosition ds2 = (ElementAbsPosition) o2;

			int retval = ds1.getYPos() - ds2.getYPos();
			if (retval != 0)
				return retval;
			return ds1.getXPos() - ds2.getXPos();
		}
	}

}
