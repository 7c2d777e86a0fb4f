/*
 * Builds a PDF document in memory and serializes it through a PdfWriter, or loads an existing one
 * through a PdfReader so its pages, outlines and catalog entries can be reused. On the write side,
 * addPage, getFont and addOutlineItem fill the page tree, the font table and the outline tree.
 * close() then runs writeDocument to hand out object numbers, writes every object while recording
 * its byte offset, and finishes with the xref table and trailer. The counter nextObjectNumber, the
 * running byte position offset and the objectOffsets array indexed by object number are shared by
 * all these steps, so all numbers must be handed out before objectOffsets is allocated. On the
 * read side, the reader constructor resolves the trailer, encryption dictionary and password, then
 * reads the catalog, info dictionary, page tree, outlines and viewer preferences.
 */
package pdf2;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import error.FilterException;
import error.StreamException;
import font.FontEntry;
import font.FontKey;
import deferred.DeferredObject;

/**
 * One instance serves either as a document being written (writer constructor, openMode left at 0)
 * or as a loaded document (reader constructor, openMode 2); the read methods return early unless
 * openMode is 2.
 */
public class PdfDocument implements PdfElement {

  /**
   * Target of every write call; close() hands it the same writtenObjects table this document uses
   * and reset() clears it again.
   */
  public PdfWriter writer = null;
  /**
   * Object numbering starts at 1 because index 0 of the offset table is reserved for the head
   * entry of the xref table; pageLayout 1 and pageMode 0 make writePageLayout and writePageMode
   * emit OneColumn and UseNone unless changed.
   */
  public PdfDocument(PdfWriter writeObj) {
    writer = writeObj;
    offset = 0;
    appendCounter = 1;
    renumberMap = new Hashtable();
    catalog = null;
    xrefTable = null;
    procSet = null;
    cache = null;
    pages = null;
    outlines = null;
    openOnClose = false;
    fileIdKnown = false;
    versionFlag = 1;
    headerVersion = "1.5";
    nextObjectNumber = 1;
    xrefTable = null;
    procSet = null;
    pageMode = 0;
    pageLayout = 1;
    openOnClose = false;
    fileIdKnown = false;
  }

  /**
   * Null pages are ignored, and the page tree is created lazily on the first real page.
   */
  public void addPage(ElementGroup page) {
    if (page == null) return;
    if (pages == null) pages = new PageTree(this);
    pages.insert(page);
  }

  public void setOpenOnClose(boolean val) {
    this.openOnClose = val;
  }

  /**
   * Returns the total number of bytes written; once closed, the closed flag makes any further call
   * return 0 without writing.
   */
  public long close()
      throws IOException {

    if (closed) return 0;

    // The table is shared with the writer before any object is written, so both sides see the same
    // record of written objects.
    writtenObjects = new Hashtable();
    writer.writtenObjects = writtenObjects;

    // A document without pages still gets one empty page, so the catalog can carry a Pages entry.
    if (pages == null || pages.getCount() == 0) addPage( new ElementGroup() );

    writeDocument();

    // The array is sized only after writeDocument has handed out all numbers: if numbers 1 to 7
    // were used, nextObjectNumber is 8 and the array has 8 slots, one per object plus slot 0.
    objectOffsets = new long[nextObjectNumber];
    objectOffsets[0] = 0; // first element
    indirectOffsets = new Hashtable();

    imageRefs = new Hashtable();

    writeObjects();
    // The catalog's object number becomes the Root of the trailer.
    writeXrefTable(catalog.getObjectNumber());

    // The finished file is opened through the Windows shell "start" command only for the listed
    // os.name values; on any other system nothing is launched.
    if (openOnClose) { // platform specific
      File actualFile = writer.getFile();
      if (actualFile != null) {
        String osvers = System.getProperty("os.name");
        if (osvers.equals("Windows NT") || osvers.equals("Windows 2000") ||
            osvers.equals("Windows 2003") || osvers.equals("Windows XP"))
          Runtime.getRuntime().exec(new String[] {
                                    "cmd.exe", "/c", "start " +
                                    actualFile.getAbsolutePath()});
        else if (osvers.equals("Windows 95") || osvers.equals("Windows 98"))
          Runtime.getRuntime().exec(new String[] {
                                    "command.com", "/c", "start " +
                                    actualFile.getAbsolutePath()});
      }
    }

    // The byte count is saved first because reset() sets offset back to zero.
    long tempOff = offset;

    reset();
    return tempOff;
  }

  /**
   * Marks the document closed and drops numbering and caching state, so a later close() returns 0
   * and nothing is written twice.
   */
  private void reset() {
      // reset members here
      nextObjectNumber = 1;
      offset = 0;
      closed = true;
      cache = null;
      renumberMap = new Hashtable();
      writtenObjects = null;
      if (writer != null) writer.writtenObjects = null;
  }

  /**
   * Builds the xref from objectOffsets, appending extraOffsets (PdfInteger byte positions) after
   * the existing entries; nextObjectNumber must be at least objectOffsets.length plus the number
   * of extras, e.g. 8 slots and 2 extras need a size of 10 or more.
   */
  protected void writeXrefTable(int rootObj)
      throws IOException {

    if (extraOffsets != null) {
      long[] tempOff = new long[nextObjectNumber];
      System.arraycopy(objectOffsets, 0, tempOff, 0, objectOffsets.length);
      int k = 0; int sz = objectOffsets.length; int l = extraOffsets.size();
      while (k < l)
        tempOff[sz++] = ((PdfInteger) extraOffsets.get(k++)).longValue();
      objectOffsets = tempOff;
    }
    xrefTable = new XrefTable(objectOffsets);
    setTrailer(rootObj);
    // The xref table is written at the current byte position and offset moves past it.
    offset += writer.writeTo(xrefTable, offset, false);
  }

  /**
   * Adds the trailer data to the xref table: size nextObjectNumber, the root number and a
   * two-element file ID array.
   */
  private void setTrailer(int catalogObjNum) {
    int encryptRef = -1; // this is a reference object number

    ArrayList temp = new ArrayList();
    // When the file ID came from a loaded encrypted file, fileIdKnown is set and the existing
    // array is kept; otherwise a new ID is generated and used for both elements.
    if (!fileIdKnown) {
      String tempS = PdfString2.toText(Rc4Encryption.generateFileId());
      temp.add(new PdfString2(tempS, true));
      temp.add(new PdfString2(tempS, true));
      fileIdArray = new PdfArray(temp);
    }
    if (catalogObjNum != -1) {
      xrefTable.addEntry(nextObjectNumber, catalog.getObjectNumber(),
                         -1, encryptRef, fileIdArray);
    }
    else
      xrefTable.addEntry(nextObjectNumber,
                         catalogObjNum, -1, encryptRef, fileIdArray);
  }

  /**
   * Only values 0 and 1 produce a PageMode entry in writePageMode; codes 2 to 5 read by
   * readViewerPrefs are kept but not written.
   */
  public void setPageMode(int flag) {
    pageMode = flag;
  }

  /**
   * The order matters: pages, proc set and renumbered keys receive their numbers first, then the
   * outline root, fonts and catalog, and the catalog must exist before the page mode and layout
   * entries are put into its dictionary.
   */
  protected void writeDocument()
      throws IOException {

    if (pages != null) { // Do we have any pages ?
      finishPages();
      initProcSet();
    }
    renumberAll();
    // An outline tree whose root has no children is dropped, so no Outlines entry and no outline
    // objects are produced.
    if (getOutlineRoot() != null &&
        getOutlineRoot().getChildren().size() == 0)
      outlines = null;
    if (outlines != null) initOutlines();

    // Each FontEntry writes itself using this document and the writer, in the order the fonts were
    // first requested through getFont.
    writeFonts();

    writeCatalog();

    writePageMode();
    writePageLayout();

    xrefParser = new XrefStreamParser();
  }

  /**
   * Passes each per-document renumbering table to assignNumbers so keys reserved with zero get
   * real numbers.
   */
  protected void renumberAll() {
    if (renumberMap.isEmpty()) return;

    Iterator it = renumberMap.keySet().iterator();
    while (it.hasNext())
      assignNumbers((Hashtable) renumberMap.get(it.next()));
  }

  /**
   * Keys mapped to PdfNumber zero by recordKey receive consecutive new numbers; with
   * nextObjectNumber 12 and two such keys they become 12 and 13 and the counter ends at 14, in
   * Hashtable iteration order rather than insertion order.
   */
  protected void assignNumbers(Hashtable numMap) {
    if (numMap == null) return;
    ArrayList al = new ArrayList();
    Iterator it = numMap.keySet().iterator();
    PdfNumber tempPn;

    while (it.hasNext()) {
      tempPn = (PdfNumber) it.next();
      if (((PdfNumber) numMap.get(tempPn)).getInt() == 0)
        al.add(tempPn);
    }

    for (int k = 0, sz = al.size(); k < sz; k++)
      numMap.put((PdfNumber) al.get(k),
                 new PdfNumber(nextObjectNumber++));
  }

  /**
   * Layout codes 2 to 5, which readViewerPrefs can set, fall through and leave no PageLayout
   * entry.
   */
  private void writePageLayout() {
    switch (pageLayout) {
      case 0:
        catalog.getDictionary().getEntries()
          .put( new PdfName("PageLayout"),
                new PdfName("SinglePage") );
        break;
      case 1:
        catalog.getDictionary().getEntries()
          .put( new PdfName("PageLayout"),
                new PdfName("OneColumn") );
        break;
    }
  }

  /**
   * Mode codes 2 to 5 fall through the switch and leave no PageMode entry.
   */
  protected void writePageMode() {
    switch (pageMode) {
      case 0:
        catalog.getDictionary().getEntries()
          .put( new PdfName("PageMode"),
                new PdfName("UseNone") );
        break;
      case 1:
        catalog.getDictionary().getEntries()
          .put( new PdfName("PageMode"),
                new PdfName("UseOutlines") );
        break;
    }
  }

  /**
   * Fills the catalog's Type, Pages and Outlines entries, then wraps the entries in a new
   * dictionary that receives the next object number, so the catalog is numbered after the page and
   * outline roots it points to.
   */
  protected void writeCatalog()
      throws IOException {

    if (catalog == null) catalog = new AcroFormRef( new PdfDictionary(new HashMap()) );
    Map catEntries = catalog.dictionary.getEntries();

    catEntries.put( new PdfName("Type"),
                    new PdfName("Catalog") );
    if (pages != null) {
      // The reference uses the page tree root's object number with generation 0, so finishPages
      // must have numbered that root.
      catEntries.put( new PdfName("Pages"),
                               new PdfReference(pages.getRoot()
                                .getDictionary().getObjectNumber(), 0) );
    }
    if (outlines != null) {
      catEntries.put( new PdfName("Outlines"),
                               new PdfReference(outlines.getRoot()
                                .getDictionary().getObjectNumber(), 0) );
    }
    catalog.setDocument(this);
    PdfDictionary catDict = new PdfDictionary(catEntries);
    catDict.setObjectNumber(nextObjectNumber++);
    catalog = new AcroFormRef(catDict);
  }

  HashMap getResources()
      throws IOException {
    return null;
  }

  protected void finishPages()
      throws IOException {
    pages.finish();
  }

  /**
   * The array of PDF, Text, ImageC, ImageI and ImageB names is built only once, but each call
   * gives it a fresh object number.
   */
  protected void initProcSet() {
    if (procSet == null) {
      ArrayList arr = new ArrayList();

      arr.add( new PdfName("PDF") );
      arr.add( new PdfName("Text") );
      arr.add( new PdfName("ImageC") );
      arr.add( new PdfName("ImageI") );
      arr.add( new PdfName("ImageB") );

      procSet = new PdfArray(arr);
    }
    procSet.setObjectNumber(nextObjectNumber++);
  }

  /**
   * Each object's offset is recorded in objectOffsets just before it is written, so the xref
   * points at its first byte; the catalog is written last.
   */
  protected void writeObjects()
      throws IOException {
    writeHeader();

    if (pages != null) {
      writePageTree();
      writeProcSet();
      // fontResources is created with the field, so pending objects are written whenever pages
      // exist.
      if (fontResources != null) writePendingObjects();
      if (deferredObjects != null) writeDeferredObjects();
    }
    if (outlines != null) writeOutlineTree();
    writeOutlineObjects();
    writeCatalogRef();
  }

  /**
   * Every pending object must already carry an object number below objectOffsets.length, or the
   * offset store fails.
   */
  protected void writePendingObjects()
      throws IOException {
    Iterator it = pendingObjects.iterator();
    PdfObject curObj;
    int objNum;

    while (it.hasNext()) {
      curObj = (PdfObject) it.next();
      objNum = curObj.objectNumber;
      objectOffsets[objNum] = offset;
      offset += writer.writeObject(curObj);
    }
  }

  /**
   * Runs during writeDocument, before objectOffsets exists, so fonts write through the writer's
   * own handling rather than this document's offset table.
   */
  protected void writeFonts()
      throws IOException {
    Iterator it = fontResources.values().iterator();
    FontEntry curFontEntry;
    while (it.hasNext()) {
      curFontEntry = (FontEntry) it.next();
      curFontEntry.writeObject(this, writer);
    }
  }

  protected void writeProcSet()
      throws IOException {
    int objectNumber = procSet.getObjectNumber();
    objectOffsets[objectNumber] = offset;
    offset += writer.writeObject(procSet);
  }

  /**
   * The page tree writes its nodes starting from its root.
   */
  protected void writePageTree()
      throws IOException {
    pages.writeTree(pages.root);
  }

  protected void writeHeader()
      throws IOException {
    offset += writer.writeHeader(headerVersion);
  }

  protected void writeCatalogRef()
      throws IOException {
    int objectNumber = catalog.getObjectNumber();
    objectOffsets[objectNumber] = offset;
    offset += writer.writeObject(catalog);
  }

  /**
   * The outline root object is numbered in initOutlines; rootContext is written only when it has
   * been set.
   */
  protected void writeOutlineObjects()
      throws IOException {
    if (outlineRoot != null) {
      int objectNumber = outlineRoot.object.getObjectNumber();
      objectOffsets[objectNumber] = offset;
      offset += writer.writeObject(outlineRoot.object);
    }
    if (rootContext != null) {
      int objectNumber = rootContext.object.getObjectNumber();
      objectOffsets[objectNumber] = offset;
      offset += writer.writeObject(rootContext.object);
    }
  }

  protected void writeOutlineTree()
      throws IOException {
    outlines.writeOutlines(outlineRoot);
  }

  /**
   * The outline tree is prepared first, then its root context gets the next object number.
   */
  protected void initOutlines()
      throws IOException {
    outlines.initRoot(outlines.root);
    outlineRoot = new OutlineContext();
    outlineRoot.object.setObjectNumber(nextObjectNumber++);
  }

  /**
   * Only DeferredObject values are written; entries of other types in the map are skipped.
   */
  protected void writeDeferredObjects()
      throws IOException {
    // serialize and write deferred objects
    Iterator it = deferredObjects.keySet().iterator();
    Object o;
    DeferredObject tempObj; PdfObject val;
    int objNum;

    while (it.hasNext()) {
      o = it.next();
      val = (PdfObject)deferredObjects.get(o);

      if (val instanceof DeferredObject) {
        tempObj = (DeferredObject)val;
        PdfStream tempstr;

        PdfObject value = tempObj.value;
        List l;
        // When the deferred value is an array, its element at index 3 must be a PdfStream: the
        // stream is written as its own object and replaced in the list by a reference to it, so
        // the array later serializes with that reference.
        if (value instanceof PdfArray) {
          l = ((PdfArray) value).getAdd();
          tempstr = (PdfStream) l
              .get(3);
          objNum = tempstr.getObjectNumber();
          l.set(3,
            new PdfReference(objNum, 0)); // replace with Reference
          objectOffsets[objNum] = offset;
          offset += writer.writeObject(tempstr);
        }

        objNum = tempObj.getObjectNumber();
        objectOffsets[objNum] = offset;

        if (!(val instanceof DctFilter)) ;
        offset += writer.writeObject(val);
      }
    }
  }

  /**
   * The map is created on first use; a second object under the same number replaces the first.
   */
  protected void addDeferredObject(PdfNumber objNumber,
                                   DeferredObject defObj) {
    if (deferredObjects == null) deferredObjects = new HashMap();
    deferredObjects.put(objNumber, defObj);
  }

/* ********** Renumbering utilities ************** */

  protected void renumberRefs(PdfDocument old, PdfObject objs,
                              boolean isForDeletion)
      throws IOException {
    // Walks an object graph and rewrites every reference to its new number from renumber();
    // containers are walked recursively, scalars are left alone, and stream dictionaries lose
    // their Length entry before their entries are walked.
    PdfObject curObj;
    int size;
    if (objs instanceof PdfReference) {
      // For deletion the key is first reserved with zero; renumber then finds zero and assigns a
      // fresh number, e.g. old 5 with nextObjectNumber 20 becomes 20.
      if (isForDeletion)
        recordKey(old, objs.objectNumber);
      objs.objectNumber = renumber(old, objs.objectNumber);
    }
    else if (objs instanceof PdfStream) {
      PdfDictionary dict = ((PdfStream) objs)
          .dictionary;
      dict.entries.remove(new PdfName("Length"));
      renumberRefs(old, dict, isForDeletion);
    }
    else if (objs instanceof PdfDictionary) {
      Map entries = ((PdfDictionary) objs).getEntries();
      Iterator i = entries.keySet().iterator();
      while (i.hasNext()) {
        curObj = (PdfObject) entries.get(i.next());
        if (curObj instanceof PdfArray ||
            curObj instanceof PdfDictionary ||
            curObj instanceof PdfStream ||
            curObj instanceof PdfReference) {
          renumberRefs(old, curObj, isForDeletion);
        }
      }
    }
    else if (objs instanceof PdfArray) {
      List items = ((PdfArray) objs).getAdd();
      size = items.size();
      for (int k = 0; k < size; k++) {
        curObj = (PdfObject) items.get(k);
        if (curObj instanceof PdfArray ||
            curObj instanceof PdfDictionary ||
            curObj instanceof PdfStream ||
            curObj instanceof PdfReference) {
          renumberRefs(old, (PdfObject)items.get(k), isForDeletion);
        }
      }
    }
  }

  /**
   * A null source document means this document; mapping the number to ZERO marks it for a later
   * number from assignNumbers.
   */
  protected void recordKey(PdfDocument old, int objnum) {

    if (referenceKeys == null) referenceKeys = new Hashtable();
    if (old == null) old = this;
    if (renumberMap.get(old) == null)
      renumberMap.put(old, new Hashtable());

    ( (Hashtable) renumberMap.get(old))
        .put(new PdfNumber(objnum), PdfNumber.ZERO);
  }

  /**
   * Number 0 is never recorded; the mapping is kept per source document so equal numbers from
   * different documents stay apart.
   */
  protected void recordRenumber(PdfDocument old, int now, int next) {
    if (now == 0) return;
    if (old == null) old = this;
    if (renumberMap.get(old) == null)
      renumberMap.put(old, new Hashtable());

    ((Hashtable)renumberMap.get(old)).put( new PdfNumber(now), new PdfNumber(next));
  }

  /**
   * Returns the stored new number for an old one, or takes the next free number and records it, so
   * repeated calls agree: renumber(doc, 7) with nextObjectNumber 15 returns 15 and any later call
   * for 7 also returns 15.
   */
  protected int renumber(PdfDocument old, int now)
      throws IOException {
    // For a null source document a table is created for this document; a non-null source needs its
    // table already in renumberMap before this lookup.
    if (old == null) {
      old = this;
      if (renumberMap != null && renumberMap.get(old) == null) renumberMap.put(old, new Hashtable());
    }
    if (renumberMap.get(old) == null) ;

    int store = 0;
    PdfNumber tempObj = new PdfNumber(now);
    Hashtable table = (Hashtable) renumberMap.get(old);
    if (table.get(tempObj) != null)
      store = ( (PdfNumber) table.get(tempObj)).getInt();

    if (store == 0) {
      store = nextObjectNumber++;
      recordRenumber(old, now, store);
      if (checkKeySet)
        if (!writtenObjects.containsKey(new PdfNumber(renumber(old, now)))) ;
    }
    return store;
  }

  /**
   * Requires a page tree; with pages null this call fails.
   */
  public int getPageCount() {
    return (pages.getCount());
  }

  public ElementGroup getPage(int page) {
    return (pages.getMarkAt(page));
  }

  /**
   * One FontEntry per key: the first request creates it with resource name F1, F2 and so on and
   * reserves the next object number for its reference; later requests return the same entry.
   */
  public FontEntry getFont(FontKey key) {
    FontEntry font = (FontEntry)fontResources.get(key);
    if (font == null) {
        font = new FontEntry( new PdfName("F" + fontCounter++),
                              new PdfReference( nextObjectNumber++, 0 ),
                              key );
        fontResources.put(key, font);
    }
    return font;
  }

  /**
   * Reading constructor: a null reader is rejected, openMode 2 enables the read methods, defaults
   * are set, and openReader then loads the file.
   */
  public PdfDocument(PdfReader doc)
      throws IOException, FilterException {

    if (doc == null)
      throw new FilterException("Illegal " +
          "argument to Document constructor [reader == null]");
    if (openMode == 1)
      throw new FilterException("Document " +
          "already opened in writing mode");

    reader = (doc);
    openMode = 2;
    renumberMap = new Hashtable();
    offset = 0;
    nextObjectNumber = 1;
    catalog = null;
    xrefTable = null;
    procSet = null;
    cache = null;
    deferredObjects = null;
    pages = null;
    outlines = null;
    attachments = null;
    layers = null;
    namedDestinations = null;
    outlineRoot = null;
    rootContext = null;
    pageMode = 0;
    pageLayout = 1; // one column;
    random = new Random();
    openOnClose = false;
    fileIdKnown = false;
    versionFlag = 1;
    decimalPrecision = 9;
    pdfVersion = "1.5";
    compressStreams = true;
    appendCounter = 1;
    ownerPasswordOnly = true;
    openReader();
  }

// **********Loading************************

  protected void openReader()
      throws IOException, FilterException {

    // Trailer and objects are read before the encryption dictionary, which must exist before
    // checkPassword reads its O, U, P, R and Length entries.
    if (openMode != 2) return;

    reader.resolve(reader.readTrailer());
    reader.readObjects();
    readEncryptDict();

    // the reader's parse method fills the buffer with the password to check
    if (reader.parseMethod != null && reader.encryptRef != null) {
        try {
            fileIdBuffer = new StringBuffer();
            idGenerated = new boolean[1];
            reader.parseMethod.invoke(null, this, fileIdBuffer, idGenerated);
            checkPassword(fileIdBuffer.toString());
            fileIdKnown = true;
        } catch (IllegalAccessException e) {
            throw new FilterException("method not accessible");
        } catch (IllegalArgumentException e) {
            throw new FilterException("invalid method signature");
        } catch (NullPointerException e) {
            throw new FilterException("method not static");
        } catch (InvocationTargetException e) {
            throw new FilterException(e.getMessage());
        }
    } else if (reader.encryptRef != null) {
      checkPassword("");
      fileIdKnown = true;
    }
    readCatalog();
    readInfo();
    readPageTree();
    // Outlines are read only when the lowest bit of the reader's openFlags is set.
    if ( (reader.openFlags & 1) == 1)
      readOutlines();
    readViewerPrefs();

    if (infoDict == null) infoDict = new PdfDictionary(new HashMap());
  }

  /**
   * An info entry that is not a dictionary is ignored, leaving infoDict null until openReader
   * replaces it with an empty dictionary.
   */
  protected void readInfo()
      throws IOException, FilterException {
    try {
      infoDict = (PdfDictionary)reader.resolve(reader.infoRef);
    }
    catch (ClassCastException e) {
    }
  }

  /**
   * An indirect catalog is resolved by its object number and stored back in the reader; a missing
   * or non-dictionary catalog raises StreamException.
   */
  protected void readCatalog()
      throws IOException, FilterException {

    int position;

    if (reader.catalogRef == null)
      throw new StreamException("Catalog not present in document.");

    if (reader.catalogRef instanceof PdfReference) {
        position = ((PdfReference)reader.catalogRef).objectNumber;
        reader.catalogRef = reader.resolve(position);
    }

    if (reader.catalogRef instanceof PdfDictionary)
      catalog = new AcroFormRef( (PdfDictionary) reader.catalogRef);
    else
      throw new StreamException("Catalog is not a dictionary object.");
  }

  /**
   * A catalog without a Pages entry leaves pages null; otherwise the resolved root dictionary
   * becomes the root node of a new tree, which is filled recursively and then recounted.
   */
  protected void readPageTree()
      throws IOException, FilterException {

    PdfObject rootRef = (PdfObject)catalog
        .getDictionary().getValue(new PdfName("Pages"));
    if (rootRef == null) return;
    PdfObject root = reader.resolve(rootRef);

    if (!(root instanceof PdfDictionary))
      throw new StreamException("PageTree root is not a dictionary object.");

    synchronized (this) {
      if (pages == null) {
        pages = new PageTree(this);
        pages.root = new PdfPages();
        pages.root.dictionary = (PdfDictionary) root;
      }
    }
    readPages(pages.root);
    pages.recount();
  }

  /**
   * Each kid's Type selects a PdfPages node for Pages or an ElementGroup for Page, the kid is
   * attached to its parent, and its own kids are read recursively, so the depth follows the file's
   * tree.
   */
  protected void readPages(PdfPageNode parent)
      throws IOException, FilterException {
    // fills the page tree below the given node
    Object page = null;
    Iterator iterator;
    PdfPageNode tempKid = null;

    PdfObject kidsRef = parent.dictionary
        .getValue(new PdfName("Kids"));

    try {
      if (kidsRef != null) {
        ArrayList kids = (ArrayList) ((PdfArray)reader
              .resolve(kidsRef)).getAdd();
        iterator = kids.iterator();
        while (iterator.hasNext()) {
          PdfObject curObj = reader.resolve((PdfObject)iterator.next()),
                 typeObj = ((PdfDictionary) curObj)
              .getValue( OutlineItem.TYPE_KEY );
          typeObj = reader.resolve(typeObj);

          if ( ( (PdfName) typeObj).getValue().equalsIgnoreCase("Pages"))
            tempKid = new PdfPages();
          else if ( ( (PdfName) typeObj).getValue().equalsIgnoreCase("Page"))
            tempKid = new ElementGroup();

          tempKid.dictionary = (PdfDictionary) curObj;
          parent.addChild(tempKid);
          // attach this document to the page
          if (tempKid instanceof PdfPage) {
            ((PdfPage) tempKid).attachDocument(this);
            if (reader.pageSizeMethod != null) computePageBox((PdfPage) tempKid);
          }
          readPages(tempKid);
        }
      }
    }
    catch (ClassCastException e) {
      throw new
          StreamException("Improper object found in Page tree.");
    }
  }

  /**
   * The page size method is invoked statically with this document, a six-slot result array, a unit
   * holder starting at 1, the incremented objectCounter and the page's width and height; the six
   * results are converted to points with the returned unit into left, bottom, right, top, rotation
   * and scale.
   */
  private void computePageBox(PdfPage page) throws FilterException {
    // the reader's page size method fills the six box values and their unit
    // from the next object number and the page's declared width and height

    try {
      double [] temp = new double[6];
      int[] tempInt = {1};
      reader.pageSizeMethod.invoke(null, this, temp, tempInt, new int[]{++objectCounter}, new double[]{page.width, page.height});

      page.left = UnitConverter.toPoints(tempInt[0], temp[0]);
      page.bottom = UnitConverter.toPoints(tempInt[0], temp[1]);
      page.right = UnitConverter.toPoints(tempInt[0], temp[2]);
      page.top = UnitConverter.toPoints(tempInt[0], temp[3]);
      page.rotation = UnitConverter.toPoints(tempInt[0], temp[4]);
      page.scale = UnitConverter.toPoints(tempInt[0], temp[5]);

    } catch (IllegalAccessException e) {
        throw new FilterException("method not accessible");
    } catch (IllegalArgumentException e) {
        throw new FilterException("invalid method signature");
    } catch (NullPointerException e) {
        throw new FilterException("method not static");
    } catch (InvocationTargetException e) {
        throw new FilterException(e.getMessage());
    }


  }

  /**
   * The resolved encryption dictionary is stored back into reader.encryptRef, replacing the
   * reference.
   */
  protected void readEncryptDict()
      throws IOException, FilterException {

    if (openMode != 2) return;

    if (reader.encryptRef == null) return;

    encryptDict = (PdfDictionary) reader.resolve(reader.encryptRef);

    if (! (encryptDict instanceof PdfDictionary))
      throw new StreamException("encryptDict is not a dictionary object.");

    reader.encryptRef = encryptDict;
  }

  /**
   * A null password returns without setting a decryptor; otherwise the file ID is required, Length
   * defaults to 40 and P may be a PdfNumber or PdfInteger.
   */
  protected void checkPassword(String password)
      throws IOException, FilterException {

    if (password == null) return;

    if (reader.fileId == null)
        throw new StreamException("File ID not present in the Document.");

    try {
        PdfString2 str = (PdfString2) reader.resolve(
  encryptDict.getValue(new PdfName("O")));
        byte[] oStr = PdfString2.toBytes(str.getValue());

        PdfString2 str2 = (PdfString2) reader.resolve(encryptDict.getValue( new PdfName("U")));
        byte[] uStr = PdfString2.toBytes(str2.getValue());

        PdfObject pFlag = reader.resolve(encryptDict.getValue(new PdfName("P")));
        PdfNumber revision = (PdfNumber)
  reader.resolve(encryptDict.getValue( new PdfName("R")));

        PdfObject length = reader.resolve(encryptDict.getValue(new PdfName("Length")));
        if (length == null)
          length = new PdfNumber(40);

        byte[] id = PdfString2.toBytes(reader.fileId);
        byte[] password2 = PdfString2.toBytes(password);

        Rc4Encryption encryption = new Rc4Encryption();

        if ( pFlag instanceof PdfNumber)
            encryption.initKey(id, password2, oStr,
          ((PdfNumber) pFlag).getInt(), revision.getInt() == 3);
        else if (pFlag instanceof PdfInteger)
            encryption.initKey(id, password2, oStr,
          ((PdfInteger) pFlag).intValue(), revision.getInt() == 3);

        // The first comparison covers 16 bytes of U when R is 3 and 32 bytes otherwise; a match
        // clears ownerPasswordOnly, while a mismatch retries with initKeyWithUser and requires the
        // whole U array to equal the key.
        if (!sameBytes(uStr, encryption.key, (revision.getInt() == 3 ? 16 : 32))) {

            if (pFlag instanceof PdfNumber)
                encryption.initKeyWithUser(id, password2, uStr, oStr,
          ((PdfNumber) pFlag).getInt(), revision.getInt() == 3);
            else if (pFlag instanceof PdfInteger)
                encryption.initKeyWithUser(id, password2, uStr, oStr,
            ((PdfInteger) pFlag).intValue(), revision.getInt() == 3);

            if (!Arrays.equals(uStr, encryption.key))
                throw new FilterException("Password is incorrect");
        }
        else {
            ownerPasswordOnly = false;
        }


        uStr = PdfString2.toBytes(str2.getValue());
        oStr = PdfString2.toBytes(str.getValue());

        // Permissions level 1 is set for key lengths above 40 bits and 0 otherwise, and the
        // encryption object becomes the reader's decryptor.
        encryption.setPermissions( ((PdfNumber) length).getInt() > 40 ? 1 : 0);
        reader.decryptor = encryption;
    }
    catch (ClassCastException e) {
      throw new StreamException("Invalid object present in the file.");
    }
  }

  /**
   * Compares only the first length bytes, e.g. indices 0 to 15 for length 16; both arrays must
   * hold at least that many bytes.
   */
  private static boolean sameBytes(byte[] a1, byte[] a2, int length) {
    for (int k = 0; k < length; k++) if (a1[k] != a2[k]) return false;
    return true;
  }

  /**
   * Walks every catalog entry, resolving its value and skipping PdfNull; all keys must be PdfName.
   */
  protected void readViewerPrefs()
      throws IOException, FilterException {

    if (openMode != 2) return;

    if (catalog == null) return;

    Map entries = catalog.getDictionary().getEntries();
    Iterator iterator = entries.keySet().iterator();
    Object curNum;
    PdfObject object2, object1;

    while (iterator.hasNext()) {
      curNum = iterator.next();
      object1 = (PdfObject)entries.get(curNum);

      object2 = reader.resolve(object1);

      if (object2 instanceof PdfNull) continue;
        String word = ((PdfName) curNum).getValue();
        // The UseThumbs value is read as a version name: 1.1 to 1.4 become "1.4", 1.5 and 1.6 are
        // kept, anything else becomes "1.5".
        if (word.equals("UseThumbs")) {
          String tertiary = ((PdfName)reader.resolve(object2)).getValue();
          if (tertiary.equals("1.1") || tertiary.equals("1.2") ||
              tertiary.equals("1.3") || tertiary.equals("1.4")) {
            pdfVersion = "1.4";
          }
          else if (tertiary.equals("1.5"))
              pdfVersion = "1.5";
          else if (tertiary.equals("1.6"))
              pdfVersion = "1.6";
          else pdfVersion = "1.5";
        }
        else if (word.equals("PageMode")) {
          String tertiary = ( (PdfName) reader.resolve(object2)).getValue();
          // Unknown mode names map to 0, which writePageMode emits as UseNone.
          pageMode = tertiary.equals("UseOutlines") ? 1 :
              tertiary.equals("UseThumbs") ? 2 :
              tertiary.equals("FullScreen") ? 3 :
              tertiary.equals("UseOC") ? 4 : tertiary.equals("UseAttachments") ? 5 : 0;
        }
        else if (word.equals("PageLayout")) {
          String tertiary = ( (PdfName) reader.resolve(object2)).getValue();
          // Unknown layout names map to 1, which writePageLayout emits as OneColumn.
          pageLayout = tertiary.equals("SinglePage") ? 0 :
              tertiary.equals("TwoPageRight") ? 5 :
              tertiary.equals("TwoColumnLeft") ? 2 :
              tertiary.equals("TwoColumnRight") ? 3 : tertiary.equals("TwoPageLeft") ? 4 : 1;
        }
        else if (word.equals("AcroForm")) {
          catalog.extraDictionary = (PdfDictionary) object2;
        }
        else if (! AcroFormRef.registry.containsKey(word))
          catalog.entries.put( curNum,
            object2.objectNumber == 0 ? object2 : object1);
    }
  }

  /**
   * The names tree is read first so named destinations exist when outline destinations are
   * resolved; a null Outlines value is stored as PdfNull in the catalog, and a wrong object type
   * ends reading silently with what was already read.
   */
  protected void readOutlines()
      throws IOException, FilterException {

    readNamesTree();

    PdfName outlinesName = new PdfName("Outlines");

    PdfObject outlinesRef = catalog.getDictionary().getValue(outlinesName);

    if (outlinesRef == null) return;

    PdfObject outlinesObj;
    try {
      outlinesObj = reader.resolve(outlinesRef);
      if (outlinesObj instanceof PdfNull) {
        catalog.getDictionary().entries.put(outlinesName, outlinesObj);
        return;
      }

      PdfObject firstObj = ((PdfDictionary) outlinesObj)
          .getValue( new PdfName("First") );

      if (firstObj == null) return;

      firstObj = reader.resolve(firstObj);
      readOutline( (PdfDictionary) firstObj, null);
    }
    catch (ClassCastException e) {
      // ignore
    }

  }

  // outline item obj is root if null
  protected void readOutline(PdfDictionary outlineDict,
                             OutlineItem outlineItem)
      throws IOException, FilterException {

    // Builds an outline item from Title, attaches it, then reads its Next sibling under the same
    // parent and its First child under the item, so recursion depth grows with both nesting and
    // sibling count.
    if (openMode != 2) return;

    PdfString2 outlineTitle;
    PdfObject nextObj, dObj, aObj, firstObj;

    try {
      outlineTitle = (PdfString2) reader.resolve(
          outlineDict.getValue( OutlineItem.TITLE_KEY ));

      aObj = outlineDict.getValue( OutlineItem.A_KEY );

      dObj = outlineDict.getValue( OutlineItem.DEST_KEY );

      nextObj = outlineDict.getValue( OutlineItem.NEXT_KEY );

      firstObj = outlineDict.getValue( OutlineTree.FIRST_KEY );

      OutlineItem item = new OutlineItem(outlineTitle);
      item.document = this;

      // Without an A entry, the Dest value is resolved to an array and wrapped in a GoTo or GoToR
      // action; a null result adds no action.
      if (aObj == null) {
        // this denotes a dest in the dest tree
        PdfArray destArray = resolveDestination((PdfObject)reader.resolve(dObj));

        if (destArray != null)
            item.addAction(buildGoToAction(destArray));

      }
      else { // this should be an indirect reference to dict object
        // dict object = a go to action dict
        // scan action items
        PdfObject aObj2, dObj2;
        PdfArray curArr;
        // Follows the chain of action dictionaries through their Next entries, replacing each D
        // with its resolved array before adding the action.
        do {
          aObj2 = reader.resolve(aObj);
          dObj2 = ((PdfDictionary)aObj2).getValue(new PdfName("D"));
          curArr = resolveDestination((PdfObject)reader.resolve(dObj2));
          if (curArr != null)
              ((PdfDictionary)aObj2).put(new PdfName("D"), curArr);
          item.addAction((PdfDictionary)aObj2);
          aObj = ((PdfDictionary)aObj2).getValue(
              OutlineItem.NEXT_KEY);
        }
          while (aObj != null);
      }
      attachOutline(item, outlineItem == null ? (OutlineItem)getOutlineRoot() : outlineItem);
      if (nextObj != null)
        readOutline((PdfDictionary)reader.resolve(nextObj),
                       outlineItem);
      if (firstObj != null)
        readOutline((PdfDictionary)reader.resolve(firstObj),
          item);
      PdfObject num;
      num = outlineDict.getValue(OutlineTree.FILE_KEY);

      // Level and color are applied after the item's siblings and children have been read.
      if (num != null)
        item.setLevel( ((PdfNumber)reader.resolve(num)).getInt() );

      num = outlineDict.getValue(OutlineTree.COLOR_KEY);

      if (num != null) {
        List l = ((PdfArray)reader.resolve(num)).getAdd();
        double tempR = 0, tempB = 0, tempG = 0;

        // Each of the three color components that is not a ValueSource stays 0.
        PdfObject curNum = (PdfObject) l.get(0);
        if (curNum instanceof ValueSource)
          tempR = ((ValueSource)curNum).getVal();
        curNum = (PdfObject) l.get(1);
        if (curNum instanceof ValueSource)
          tempG = ((ValueSource)curNum).getVal();
        curNum = (PdfObject) l.get(2);
        if (curNum instanceof ValueSource)
          tempB = ((ValueSource)curNum).getVal();

        item.setColor(new Color((float)tempR, (float)tempG, (float)tempB));
      }
    }
    catch (ClassCastException e) {
      throw new
          StreamException("Improper object type present in outline dictionary.");
    }
  }

  /**
   * Arrays are returned as they are and strings are looked up in namedDestinations; a PdfNull
   * entry gives null, any other object type gives null, and a missing table or name throws
   * StreamException.
   */
  protected PdfArray resolveDestination(PdfObject destObj) throws
      FilterException {
    PdfArray destArray = null;
    if (destObj instanceof PdfArray) destArray = (PdfArray)destObj;
    else if (destObj instanceof PdfString2) {
      if (namedDestinations == null)
        throw new StreamException("Names tree not present in the document.");
      if (!namedDestinations.containsKey(destObj))
        throw new StreamException("Destination name not present in Names Tree.");
      destObj = (PdfObject) namedDestinations.get(destObj);
      if (destObj instanceof PdfNull) destArray = null;
      else if (destObj instanceof PdfArray) destArray = (PdfArray)destObj;
      else throw new StreamException("Improper destination object.");

    }
    return destArray;
  }

  /**
   * Only the Dests subtree of the catalog's Names dictionary is read.
   */
  protected void readNamesTree()
      throws IOException, FilterException {

    if (openMode != 2) return;

    PdfName namesName = new PdfName("Names");

    PdfObject namesRef = catalog.getDictionary().getValue(namesName);
    if (namesRef == null) return;
    PdfObject namesObj = reader.resolve(namesRef);
    if (! (namesObj instanceof PdfDictionary))
      throw new StreamException("Names tree root is not a dictionary.");

    PdfObject desttreeName = ((PdfDictionary) namesObj)
        .getValue( new PdfName("Dests"));
    if (desttreeName == null) return;
    readNamedDests( desttreeName );
  }

  /**
   * Both Kids and Names of the root are read, so a root holding both contributes all entries.
   */
  protected void readNamedDests(PdfObject desttreeName)
      throws IOException, FilterException {

    if (desttreeName == null) return;
    desttreeName = reader.resolve(desttreeName);
    if (! (desttreeName instanceof PdfDictionary))
      throw new StreamException("Named destinations tree root is not a dictionary.");

    if (namedDestinations == null) namedDestinations = new Hashtable();

    PdfObject kidsRef = ((PdfDictionary) desttreeName)
        .getValue( new PdfName("Kids") );
    if (kidsRef != null)
      readDestTree( (PdfObject) reader.resolve(kidsRef), true);
    PdfObject namesRef = ((PdfDictionary) desttreeName)
        .getValue( new PdfName("Names"));
    if (namesRef != null)
      readDestTree( (PdfObject) reader.resolve(namesRef), false);
  }

  // fills the named destinations table
  protected void readDestTree(PdfObject curObj, boolean isKid)
      throws IOException, FilterException {

      // A Kids array is walked recursively; a Names array is read as key/value pairs, e.g. [(ch1)
      // [3 0 R /Fit]] maps (ch1) to that array, and an odd element count makes the second next()
      // fail.
      if (! (curObj instanceof PdfArray))
        throw new StreamException("/Names or /Kids entry is not an array.");
      ArrayList objList = (ArrayList)((PdfArray)curObj).getAdd();
      Iterator iterator;

      try {
        if (isKid) {
          iterator = objList.iterator();
          while (iterator.hasNext()) {
            curObj = reader.resolve( (PdfObject) iterator.next());
            PdfObject kidsRef = ( (PdfDictionary) curObj)
                .getValue( new PdfName("Kids") );
            if (kidsRef != null)
              readDestTree(reader.resolve(kidsRef), true);
            PdfObject namesRef = ( (PdfDictionary) curObj)
                .getValue( new PdfName("Names"));
            if (namesRef != null)
              readDestTree(reader.resolve(namesRef), false);
          }
        }
        else {
          iterator = objList.iterator();
          while (iterator.hasNext()) {
            PdfObject obj1 = (PdfObject) iterator.next();
            PdfObject obj2 = (PdfObject) iterator.next();
            obj1 = reader.resolve(obj1);
            obj2 = reader.resolve(obj2);
            // A dictionary value is replaced by its D entry, or by Dest when D is absent.
            if (obj2 instanceof PdfDictionary) {
                PdfObject tempObj = ( (PdfDictionary) obj2).getValue( new PdfName("D"));
                PdfObject tempObj2 = ( (PdfDictionary) obj2).getValue( new PdfName("Dest"));
                obj2 = tempObj == null ? (PdfObject)reader.resolve(tempObj2) : (PdfObject)reader.resolve(tempObj);
            }
            namedDestinations.put(obj1, obj2);
          }
        }
      }
      catch(ClassCastException e) {
        throw new StreamException( "Improper object found in dest NamesTree." );
      }
  }

  // builds a go to action dictionary based on the destination array supplied.
  protected PdfDictionary buildGoToAction(PdfArray destArray) {
    // The first destination element decides S: a number gives GoToR, a reference gives GoTo, and
    // any other type leaves S unset; an empty array makes next() fail.
    HashMap map = new HashMap();
    map.put( new PdfName("Type"), new PdfName("Action") );
    map.put( new PdfName("D"), destArray );
    PdfObject num = (PdfObject) ( (ArrayList)destArray.getAdd() ).iterator().next();
    if (num instanceof PdfNumber)
      map.put( new PdfName("S"), new PdfName("GoToR") );
    else if (num instanceof PdfReference)
      map.put( new PdfName("S"), new PdfName("GoTo") );
    return new PdfDictionary(map);
  }

  //returns the list of content references for the given page
  protected ArrayList getPageContents(PdfPage page)
      throws IOException, FilterException {
    // Returns null unless this is a loaded document with pages, and null when the page has no
    // Contents.
    if (pages == null || openMode != 2)
      return null;
    ArrayList contents2 = null;
      PdfObject contentsRef = page.dictionary
          .getValue( new PdfName("Contents"));
      PdfObject contents = reader.resolve(contentsRef);
      try {
        if (contents != null) {
          contents2 = new ArrayList();
          if (contents instanceof PdfArray) {
              // array of content refs
              ArrayList al = (ArrayList) ( (PdfArray) contents).
                getAdd();
              PdfObject tempRef;
              Iterator iterator = al.iterator();
              // Each array element is resolved and rewrapped as a generation-0 reference to the
              // resolved object's number.
              while (iterator.hasNext()) {
                tempRef = reader.resolve((PdfObject) iterator.next());
              contents2.add(new PdfReference(tempRef.objectNumber, 0));
              }
          }
          else if (contents instanceof PdfStream)
              // single content ref
              contents2.add(new PdfReference(contents.objectNumber, 0));
          else throw new FilterException("Improper '/Contents' entry in page.");
        }
      }
      catch (ClassCastException e) {
        throw new FilterException("Improper object found in file.");
      }
    return contents2;
  }

  public OutlineItem addOutlineItem(String entry,
                               OutlineItem item,
                               ElementGroup pageMark,
                               int pageNum,
                               double x, double y, double zoom) {
    // Returns null without pages, for a page number beyond the count, or for a number of 0 or less
    // with no page mark; && binds tighter, so a page mark allows pageNum 0.
    if (pages == null || pageNum > pages.getCount() || pageNum <= 0 && pageMark == null) return null;
    if (outlines == null) outlines = new OutlineTree(this);
    if (item == null) item = (OutlineItem)outlines.root;
    OutlineItem item2 = new OutlineItem(entry, pageNum);
    item2.parent = pageMark;
    ArrayList al = new ArrayList();
    al.add( new PdfName("XYZ") );
    al.add( new PdfReal( (float)x ) );
    al.add( new PdfReal( (float)y ) );
    // Zoom is taken in percent and stored as a factor, e.g. 150 becomes 1.5; zero or less stores
    // null, which in an XYZ destination leaves the zoom unchanged.
    if (zoom <= 0) al.add( new PdfNull() );
    else al.add( new PdfReal( (float)(zoom / 100.0) ) );
    HashMap map = new HashMap();
    map.put( new PdfName("Type"), new PdfName("Action") );
    map.put( new PdfName("S"), new PdfName("GoTo") );
    map.put( new PdfName("D"), new PdfArray(al) );
    item2.addAction( new PdfDictionary(map));
    item.addChild( item2 );
    return item2;
  }

  /**
   * The tree is created on demand and a null parent means the root.
   */
  OutlineItem attachOutline(OutlineItem child, OutlineItem parent)
      throws FilterException {
    if (outlines == null) outlines = new OutlineTree(this);
    if (parent == null) parent = (OutlineItem)outlines.root;
    parent.addChild(child);
    return child;
  }

  // gets root chapters (root added in case of freshly created document)

  public OutlineItem getOutlineRoot() {

    // Null when no outline tree has been created or read.
    if (outlines == null) return null;
    return (OutlineItem)outlines.getRoot();
  }


  protected PdfArray procSet; //pdf resources object
  /**
   * renumberMap is keyed by source document; each value maps old PdfNumber to new PdfNumber, where
   * zero marks a key reserved but not yet numbered.
   */
  protected Hashtable renumberMap, referenceKeys;
  /**
   * Running byte position of the output; every write adds the length the writer returns.
   */
  public long offset;
  protected HashMap cache;
  protected PageTree pages;
  private boolean openOnClose;
  protected boolean closed;
  private AcroFormRef catalog;
  private XrefStreamParser xrefParser;
  private XrefTable xrefTable;
  private PdfArray fileIdArray;
  private boolean fileIdKnown;
  /**
   * Byte offset of each object, indexed by object number; allocated in close() once numbering is
   * done.
   */
  public long[] objectOffsets;
  public Hashtable indirectOffsets;
  public Hashtable imageRefs;
  protected OutlineContext outlineRoot, rootContext;
  /**
   * Next unused object number; after writing it is also the size recorded in the xref trailer.
   */
  public int nextObjectNumber;
  /**
   * pageMode and pageLayout hold the codes mapped in writePageMode, writePageLayout and
   * readViewerPrefs; fontCounter supplies the suffix of font resource names.
   */
  protected int versionFlag, pageMode, pageLayout, appendCounter, fontCounter = 1;
  protected String headerVersion;
  protected OutlineTree outlines;
  protected HashMap deferredObjects;
  protected boolean checkKeySet;

  // objects written after the page tree
  public ArrayList pendingObjects = new ArrayList();
  /**
   * Insertion order keeps fonts written in the order getFont first created them.
   */
  protected LinkedHashMap fontResources = new LinkedHashMap();

  protected Hashtable writtenObjects;
  /**
   * PdfInteger byte offsets appended to the xref after objectOffsets.
   */
  protected ArrayList extraOffsets;

  // document info dictionary
  protected PdfDictionary infoDict;

  protected List attachments;

  protected List layers;
    protected PdfDictionary trailerDict = new PdfDictionary(new HashMap());

  protected PdfReader reader = null;

  /**
   * Maps destination names to arrays or PdfNull, filled by readDestTree.
   */
  protected Hashtable namedDestinations; //Result of a "Dests" NameTree

  protected int decimalPrecision;
  protected String pdfVersion;

  public boolean compressStreams;

  protected PdfDictionary encryptDict;

  /**
   * Set to 2 by the reader constructor; the writer constructor leaves it 0.
   */
  protected int openMode = 0;

  /**
   * Starts true in the reader constructor and is cleared when the first check in checkPassword
   * matches.
   */
  protected boolean ownerPasswordOnly;

  private StringBuffer fileIdBuffer;

  private boolean [] idGenerated;

  /**
   * Pre-incremented for each page box computation, so the first call passes 1.
   */
  private int objectCounter;

  private Random random;

  boolean autoFlush = true;

}
