package net.evsavo.format;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.PageHeader;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.excel.PivotCache;
import net.evsavo.document.element.excel.PivotCacheRecords;
import net.evsavo.document.element.excel.PivotTable;
import net.evsavo.env.Checks;
import net.evsavo.env.ZipUtils;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.env.xml.XmlListener;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.pptx.PptxImporter;
import net.evsavo.format.xlsx.PivotCacheDefinitionHandler;
import net.evsavo.format.xlsx.WorksheetReader;
import net.evsavo.util.AssertException;
import net.evsavo.util.FileUtils;

/**
 * reads the parts in an OPC package (docx, xlsx and pptx files, with or without macros)
 *
 * Template formats: 8 docx, 9 xlsx, 10 pptx, 11 xlsm, 12 docm, 13 pptm.
 */
public class OpcPackageReader
{
   /**
    * Parsed once in the constructor. Format detection and lookups by content type query it.
    */
   private XmlDocument contentTypesXml;

   // Relationships for the main document part.
   private Map relationships;

   // Relationships of the part currently being loaded
   private Map currentRelationships;

   // Relationships of the drawing currently being read for a worksheet
   private Map drawingRelationships;

   // relationship id of the part currently being loaded (empty if the main part does not reference it)
   private String currentPartName;

   // path of the currently open file
   // this will be the same as the loaded part for most parts but not for drawings
   private String currentPartPath;

   /**
    * Format codes: 8 docx, 9 xlsx, 10 pptx, 11 xlsm, 12 docm, 13 pptm. Set once in the
    * constructor.
    */
   private int templateFormat;

   // Map of default extensions to their content types.
   private Map extensionContentTypes;

   /**
    * overridden part names to their content types
    */
   private Map overrideContentTypes;

   /**
    * One ZipUtils.ZipFileContents per package entry, in read order. Empty after reset.
    */
   private List zipEntries;

   /**
    * Page headers, keyed by the relationship id of the part they were read from.
    */
   private Map headers;

   public Object getHeader3(Object k)
   {
      return headers.get(k);
   }

   public void storeHeader(PageHeader f)
   {
      // Keyed by the relationship id of the part being loaded, so this is meaningful only during
      // loadPart. Headers from parts the main part does not reference all share the key "".
      headers.put(currentPartName, f);
   }

   public Relationship getRelationship(Object key)
   {
      // While a part is being loaded, its own relationships answer. Otherwise the main part's do.
      if (null != currentRelationships)
         return (Relationship)currentRelationships.get(key);
      return (Relationship)relationships.get(key);
   }

   /**
    * Reads the relationships of a part that is not the current one.
    *
    * @param relsFilename - name of the relationships part to read
    * @return the relationships by id, or null if they could not be read
    */
   public Map loadRelationships(String relsFilename)
   {
      // Returns null both when the part is missing and when it fails to parse. The parse error is
      // only printed.
      try
      {
         return loadRelationshipMap(relsFilename);
      }
      catch (TinyException e)
      {
         System.out.println("Tiny Exception " + e.toString());
      }

      return null;
   }

   /**
    * get a relationship of the drawing currently being read for a worksheet.
    *
    * @param key - the id of the relationship you want. Example: "rId5"
    * @return - Returns the requested relationship
    */

   public Relationship getDrawingRelationship(Object key)
   {
      // Throws NullPointerException until a worksheet drawing has been read.
      return (Relationship)drawingRelationships.get(key);
   }

   public String getPartPath()
   {
      // Gives the drawing's path while a drawing is parsed, otherwise the current part's path, in
      // backslash form.
      return FileUtils.toBackslashes(currentPartPath);
   }

   /** Creates a reader for the given input stream.
    *
    * @param fileType Type of file (0 means try and autodetect it).
    * @param i the package passed as an inputstream
    */
   public OpcPackageReader(int fileType, InputStream i) throws IOException, TinyException
   {
      // Every part is read into memory first, and all later lookups scan this list.
      zipEntries = ZipUtils.readEntries(i);

      // Just open this part and if we get it, then we have a docx/xlsx/pptx file
      contentTypesXml = XmlDocument.parse(openPart("[Content_Types].xml"));

      // Zero autodetects the format from [Content_Types].xml. Any other value is used as given.
      if (0 == fileType)
         detectTemplateFormat();
      else
         templateFormat = fileType;

      headers = new HashMap();
   }

   /**
    * Detects the template format from the content type of the main document part.
    */
   private void detectTemplateFormat()
   {
      // The first match wins, in the order xlsx, xlsm, docx, docm, pptx, pptm. The content type
      // may be on either a Default or an Override entry.
      if (null != contentTypesXml.selectSingleNs("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Default[@ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"]")
              || null != contentTypesXml.selectSingleNs("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Override[@ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"]"))
         templateFormat = 9; // xlsx
      else if (null != contentTypesXml.selectSingleNs("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Default[@ContentType=\"application/vnd.ms-excel.sheet.macroEnabled.main+xml\"]")
              || null != contentTypesXml.selectSingleNs("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Override[@ContentType=\"application/vnd.ms-excel.sheet.macroEnabled.main+xml\"]"))
         templateFormat = 11; // xlsm
      else if (null != contentTypesXml.selectSingleNs("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Default[@ContentType=\"application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml\"]")
              || null != contentTypesXml.selectSingleNs("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Override[@ContentType=\"application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml\"]"))
         templateFormat = 8; // docx
      else if (null != contentTypesXml.selectSingleNs("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Default[@ContentType=\"application/vnd.ms-word.document.macroEnabled.main+xml\"]")
              || null != contentTypesXml.selectSingleNs("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Override[@ContentType=\"application/vnd.ms-word.document.macroEnabled.main+xml\"]"))
         templateFormat = 12; // docm
      else if (null != contentTypesXml.selectSingleNs("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Default[@ContentType=\"application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml\"]")
              || null != contentTypesXml.selectSingleNs("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Override[@ContentType=\"application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml\"]"))
         templateFormat = 10; // pptx
      else if (null != contentTypesXml.selectSingleNs("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Default[@ContentType=\"application/vnd.ms-powerpoint.presentation.macroEnabled.main+xml\"]")
              || null != contentTypesXml.selectSingleNs("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Override[@ContentType=\"application/vnd.ms-powerpoint.presentation.macroEnabled.main+xml\"]"))
         templateFormat = 13; // pptm
      else
         AssertException._assert(false);
   }

   public int getTemplateFormat()
   {
      return templateFormat;
   }

   /** Converts this template into the given XML document.
    *
    * @param doc Document to save the OpcPackage into.
    */
   public void convert(DocumentImporter doc) throws IOException, TinyException
   {
      // The format is recorded even when no case matches. The default branch converts nothing, but
      // the document is still normalized.
      doc.getDocument().getHeader().setTemplateFormat(templateFormat);
      switch (templateFormat)
      {
         case 10: // pptx
         case 13: // pptm
            convertPptx(doc);
            break;

         case 9: // xlsx
         case 11: // xlsm
            convertXlsx(doc);
            break;

         case 8: // docx
         case 12: // docm
            convertDocx(doc);
            break;

         default:
            break;
      }

      doc.getDocument().normalize();
   }

   private void convertPptx(DocumentImporter f) throws TinyException, IOException
   {
      loadContentTypes();
      // The main relationships must exist before any loadPart call, because it iterates them to
      // set currentPartName.
      relationships = loadRelationshipMap("ppt/_rels/presentation.xml.rels");

      if (templateFormat == 13)
         copyParts("application/vnd.ms-powerpoint.presentation.macroEnabled.main+xml", f, null);
      else
         copyParts("application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml", f, null);

      copyParts("application/vnd.openxmlformats-package.core-properties+xml", f, null);

      copyParts("application/vnd.openxmlformats-officedocument.theme+xml", f, null);

      copyParts("application/vnd.openxmlformats-officedocument.presentationml.tags+xml", f, null);

      copyParts("application/vnd.openxmlformats-officedocument.presentationml.tableStyles+xml", f, null);

      // presProps is loaded and also kept to be copied as-is to the output
      copyHeaderParts("application/vnd.openxmlformats-officedocument.presentationml.presProps+xml", f, null);

      copyParts("application/vnd.openxmlformats-officedocument.presentationml.viewProps+xml", f, null);

      copyParts("application/vnd.openxmlformats-officedocument.presentationml.slideMaster+xml", f, null);

      copyParts("application/vnd.openxmlformats-officedocument.presentationml.slideLayout+xml", f, null);

      addMacros(f, "ppt\\");

      // Load the slides last, in slide number order.
      loadSlides("application/vnd.openxmlformats-officedocument.presentationml.slide+xml", f);

      // Copy the viewProps files the presentation references as-is to the output.
      for (Object relationshipObj : relationships.entrySet())
      {
         Relationship viewProps = (Relationship)((Map.Entry)relationshipObj).getValue();
         if (viewProps.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/viewProps"))
         {
            // Targets are relative to ppt/. The viewProps part was also parsed above, and here it
            // is kept as a blind copy.
            String fn = "ppt\\" + viewProps.getTarget();
            byte[] bytes = getPartContents(fn);
            f.getDocument().getHeader().addBlindCopyFile(fn, bytes);
         }
      }

      f.getDocument().getHeader().headerComplete(true);

      f.getDocument().convertToParaBodies();
   }

   private void convertXlsx(DocumentImporter f) throws TinyException, IOException
   {
      loadContentTypes();
      relationships = loadRelationshipMap("xl/_rels/workbook.xml.rels");

      copyParts("application/vnd.openxmlformats-package.core-properties+xml", f, null);
      copyParts("application/vnd.openxmlformats-officedocument.theme+xml", new ThemeHandler(this, f.getOutputDocument()), null);
      copyParts("application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml", f, null);
      copyParts("application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml", f, null);
      if (templateFormat == 11)
         copyParts("application/vnd.ms-excel.sheet.macroEnabled.main+xml", f, null);
      else
         copyParts("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml", f, null);

      // Load all stuff up to the workbook first - then the pivot caches and all the worksheets
      ElementWorkbook wb = f.getDocument().getHeader().getWorkbook();
      // Pivot caches are found on the workbook element by relationship id, so the workbook part is
      // loaded before any cache definition.
      addMacros(f, "xl\\");
      for (Object o : relationships.values())
         loadPivotCacheDefinition((Relationship)o, wb);

      // Convert each worksheet
      for (int i = 0; i < wb.getNumSheets(); i++)
      {
         // f must be both a SpreadsheetImporter and a WorksheetReader. The sheet id is a workbook
         // relationship id, and a sheet whose id is not in the map throws NullPointerException on
         // the lookup below.
         ElementWorksheet el = wb.getSheet(i);
         // Get the path to the sheet
         String fn = ((Relationship)relationships.get(el.getId())).getTarget();

         // And initialize the reader for this worksheet.
         ((SpreadsheetImporter)f).setSheetIndex(i);

         // Work out where the worksheet doc is stored, and load that in
         ((SpreadsheetImporter)f).startSheet();
         loadPart("/xl/" + fn, f);

         // After done, get the handle to the newly defined elements
         el = ((WorksheetReader)f).getWorksheet();

         // Only the file name is kept, so "worksheets/sheet1.xml" gives "sheet1.xml" and the rels
         // part "xl/worksheets/_rels/sheet1.xml.rels".
         fn = fn.substring(fn.lastIndexOf('/') + 1, fn.length());
         // Load in the relationships of the worksheet
         Map worksheetRelationshipMap = loadRelationshipMap("xl/worksheets/_rels/" + fn + ".rels");
         // And then load any tables
         for (int table = 0; ((WorksheetReader)f).getWorksheet().getTbPart(table) != null; table++)
         {
            String tableName = el.getTbPart(table);
            // fn is replaced only when both the table id and the worksheet relationships exist.
            // Otherwise the name from the previous step is used.
            if (tableName != null && worksheetRelationshipMap != null)
               fn = ((Relationship)worksheetRelationshipMap.get(tableName)).getTarget();
            // tables are in their own file
            fn = "/xl/tables/" + fn.substring(fn.lastIndexOf('/') + 1, fn.length());
            // Only the target's file name is kept, so "../tables/table1.xml" is loaded as
            // "/xl/tables/table1.xml".
            loadPart(fn, f);
         }

         if (worksheetRelationshipMap != null)
            for (Object o : worksheetRelationshipMap.values())
               loadPivotTable((Relationship)o, wb, el);
      }
   }

   private void loadPivotCacheDefinition(Relationship rel, ElementWorkbook wb) throws TinyException, IOException
   {
      String pcdFn;

      if (rel.getType().endsWith("relationships/pivotCacheDefinition"))
      {
         // Workbook relationship targets are relative to xl/, so
         // "pivotCache/pivotCacheDefinition1.xml" becomes
         // "xl/pivotCache/pivotCacheDefinition1.xml".
         pcdFn = "xl/" + rel.getTarget();
         loadPivotCacheDefinitionPart(rel.getId(), pcdFn, wb);
      }
   }

   private void loadPivotTable(Relationship rel, ElementWorkbook wb, ElementWorksheet sheet) throws TinyException
   {
      String pvtFn;

      if (rel.getType().endsWith("relationships/pivotTable"))
      {
         // The target is relative to the worksheet folder. Dropping its first two characters turns
         // "../pivotTables/pivotTable1.xml" into "xl/pivotTables/pivotTable1.xml".
         pvtFn = "xl" + rel.getTarget().substring(2);
         loadPivotTablePart(rel.getId(), pvtFn, sheet, wb);
      }
   }

   private void loadPivotTablePart(String rId, String fileName, ElementWorksheet sheet, ElementWorkbook wb) throws TinyException
   {
      PivotTable pvt = new PivotTable(rId, getPartContents(fileName));
      sheet.addPivotTable(pvt);

      loadPivotTableRelationships(fileName, pvt, wb);
   }

   private void loadPivotTableRelationships(String pvtFn, PivotTable pvt, ElementWorkbook wb) throws TinyException
   {
      String pFn = pvtFn.substring(pvtFn.lastIndexOf("/") + 1);

      Map pvtRelationshipMap = loadRelationshipMap("xl/pivotTables/_rels/" + pFn + ".rels");

      if (pvtRelationshipMap != null)
         for (Object o : pvtRelationshipMap.values())
            setPivotCacheTarget((Relationship)o, pvt, wb);
   }

   private void setPivotCacheTarget(Relationship rel, PivotTable pvt, ElementWorkbook wb)
   {
      if (rel.getType().endsWith("relationships/pivotCacheDefinition"))
         pvt.setCacheTarget(rel.getTarget());
   }

   private void loadPivotCacheDefinitionPart(String rId, String pcdFn, ElementWorkbook wb) throws TinyException, IOException
   {
      PivotCache pc = wb.getPivotCacheByRId(rId);
      loadPart(pcdFn, new PivotCacheDefinitionHandler(pc));

      loadPivotCacheRelationships(pcdFn, pc);
   }

   private void loadPivotCacheRelationships(String pcdFn, PivotCache pc) throws TinyException
   {
      String pFn = pcdFn.substring(pcdFn.lastIndexOf("/") + 1);

      Map pcRelationshipMap = loadRelationshipMap("xl/pivotCache/_rels/" + pFn + ".rels");

      if (pcRelationshipMap != null)
         for (Object o : pcRelationshipMap.values())
            loadPivotCacheRecords((Relationship)o, pc);

   }

   private void loadPivotCacheRecords(Relationship rel, PivotCache pc)
   {
      // Records targets are taken relative to xl/pivotCache/, for example
      // "pivotCacheRecords1.xml".
      if (rel.getType().endsWith("relationships/pivotCacheRecords"))
         addPivotCacheRecords(rel.getId(), "xl/pivotCache/" + rel.getTarget(), pc);
   }

   private void addPivotCacheRecords(String rId, String fileName, PivotCache pc)
   {
      pc.addRecords(new PivotCacheRecords(rId, getPartContents(fileName)));
   }

   private void addMacros(DocumentImporter doc, String folderName) throws TinyException
   {
      for (Object o : relationships.entrySet())
      {
         Relationship r = (Relationship)((Map.Entry)o).getValue();
         if (r.getType().equals("http://schemas.microsoft.com/office/2006/relationships/vbaProject"))
         {
            // Store the vba data as a serie of bytes.
            byte[] macroContents = getPartContents(folderName + r.getTarget());
            OfficeMLMacro macro = new OfficeMLMacro(r.getTarget(), macroContents);

            doc.getDocument().getHeader().addMacro(macro);

            // Here is the code to load the related relations file.
            String relsFile = folderName + "_rels\\" + r.getTarget() + ".rels";
            // The rels part sits in _rels beside the project, for example
            // "word\_rels\vbaProject.bin.rels". The macro is already in the header when this part
            // is missing.
            Map macroRelationships = loadRelationshipMap(relsFile);
            if (macroRelationships == null)
               continue;

            macro.setRelsFileContents(getPartContents(relsFile));
            for (Object obj : macroRelationships.entrySet())
            {
               r = (Relationship)((Map.Entry)obj).getValue();
               if (r.getType().equals("http://schemas.microsoft.com/office/2006/relationships/wordVbaData"))
               {
                  // Keep the vba data file with its content type
                  String fn = folderName + r.getTarget();
                  byte[] bs = getPartContents(fn);
                  // An Override PartName uses forward slashes and a leading '/', so
                  // "word\vbaData.xml" is looked up as "/word/vbaData.xml".
                  String partName = "/" + fn.replace('\\', '/');
                  macro.addFile(new OfficeMLMacro.MacroFile(fn, bs, getPartContentType(partName)));
               }
            }
         }
      }
   }

   private void convertDocx(DocumentImporter f) throws TinyException, IOException
   {
      // Word documents use the indent as the numbering tab stop.
      f.getDocument().getHeader().getUseIndentAsNumberingTabStop().setValueNoDirty(true);

      loadContentTypes();
      relationships = loadRelationshipMap("word/_rels/document.xml.rels");

      copyParts("application/vnd.openxmlformats-officedocument.extended-properties+xml", f, null);
      copyParts("application/vnd.openxmlformats-package.core-properties+xml", f, null);
      copyParts("application/vnd.openxmlformats-officedocument.wordprocessingml.settings+xml", f, null);
      copyParts("application/vnd.openxmlformats-officedocument.wordprocessingml.fontTable+xml", f, null);
      copyParts("application/vnd.openxmlformats-officedocument.theme+xml", new ThemeHandler(this, f.getOutputDocument()), null);
      copyParts("application/vnd.openxmlformats-officedocument.wordprocessingml.numbering+xml", f, null);
      copyParts("application/vnd.openxmlformats-officedocument.wordprocessingml.styles+xml", f, null);

      copyParts("application/vnd.openxmlformats-officedocument.wordprocessingml.footnotes+xml", f, null);

      copyParts("application/vnd.openxmlformats-officedocument.wordprocessingml.header+xml", f, null);
      copyParts("application/vnd.openxmlformats-officedocument.wordprocessingml.footer+xml", f, null);
      addMacros(f, "word\\");

      // the main document part is loaded last
      if (templateFormat == 12)
         copyParts("application/vnd.ms-word.document.macroEnabled.main+xml", f, "word/document.xml");
      else
         copyParts("application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml", f, "word/document.xml");
   }

   private void loadContentTypes() throws TinyException
   {
      XmlDocument doc = XmlDocument.parse(openPart("[Content_Types].xml"));

      // Get the default extension types
      extensionContentTypes = new HashMap();
      XmlNodeList nl = doc.selectNodesNs("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Default");
      if (null != nl)
         for (Iterator it = nl.iterator(); it.hasNext(); )
         {
            XmlElement2 e = (XmlElement2)it.next();
            String ext = e.getAttributeByName("Extension");
            String contentType = e.getAttributeByName("ContentType");
            // A repeated Extension keeps the last ContentType.
            extensionContentTypes.put(ext, contentType);
         }
      overrideContentTypes = new HashMap();
      nl = doc.selectNodesNs("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Override");
      if (null != nl)
         for (Iterator it = nl.iterator(); it.hasNext(); )
         {
            XmlElement2 e = (XmlElement2)it.next();
            String ext = e.getAttributeByName("PartName");
            String contentType = e.getAttributeByName("ContentType");
            overrideContentTypes.put(ext, contentType);
         }

   }

   private Map loadRelationshipMap(String fileName) throws TinyException
   {
      InputStream is = openPart(fileName);
      // A missing relationships part gives null rather than an empty map, and callers test for
      // null.
      if (null == is)
         return null;

      XmlDocument doc = XmlDocument.parse(is);

      Map relationshipMap = new HashMap();

      XmlNodeList nl = doc.selectNodesNs("rel", "http://schemas.openxmlformats.org/package/2006/relationships", "/rel:Relationships/rel:Relationship");
      Checks.check(null == nl);
      if (null != nl)
         for (Iterator it = nl.iterator(); it.hasNext(); )
         {
            XmlElement2 e = (XmlElement2)it.next();
            Relationship relationship = new Relationship(e.getAttributeByName("Id"), e.getAttributeByName("Type"), e.getAttributeByName("Target"),
                                                         Relationship.parseMode(e.getAttributeByName("TargetMode")));
            // Keyed by Id, so a repeated Id keeps the last relationship. A part with no
            // Relationship elements gives an empty map.
            relationshipMap.put(e.getAttributeByName("Id"), relationship);
         }

      return relationshipMap;
   }

   private void copyParts(String contentType, XmlListener f, String defaultPartName) throws TinyException, IOException
   {
      XmlNodeList list = findContentTypeOverrides(contentType);

      if (null == list || list.size() == 0)
         return;

      for (Iterator it = list.iterator(); it.hasNext(); )
      {
         XmlElement2 e = (XmlElement2)it.next();
         String partName = e.getAttributeByName("PartName");
         // Default entries carry Extension, not PartName, so they are skipped unless a
         // defaultPartName is given. convertDocx passes "word/document.xml" for the main part.
         if (null == partName || 0 == partName.length())
         {
            if (null == defaultPartName)
               continue;
            partName = defaultPartName;
         }

         // Glossary parts are skipped, matched case-insensitively anywhere in the name.
         if (partName.toLowerCase().indexOf("word/glossary/") != -1)
            continue;

         loadPart(partName, f);
      }
   }

   /**
    * Loads the parts of the given content type and also keeps them to be copied as-is to the output.
    * @param contentType
    * @param f
    * @param defaultPartName
    * @throws TinyException
    * @throws IOException
    */
   private void copyHeaderParts(String contentType, XmlListener f, String defaultPartName) throws TinyException, IOException
   {
      XmlNodeList list = findContentTypeOverrides(contentType);

      if (null == list || list.size() == 0)
         return;
      // f must be a PptxImporter, or the cast throws ClassCastException.
      PptxImporter file = (PptxImporter)f;

      for (Iterator it = list.iterator(); it.hasNext(); )
      {
         XmlElement2 e = (XmlElement2)it.next();
         String partName = e.getAttributeByName("PartName");
         if (null == partName || 0 == partName.length())
         {
            if (null == defaultPartName)
               continue;
            partName = defaultPartName;
         }

         if (partName.toLowerCase().indexOf("word/glossary/") != -1)
            continue;

         loadPart(partName, f);
         // Each part is both parsed and kept byte for byte as a blind-copy file, under its name as
         // written in the content types.
         file.getDocument().getHeader().addBlindCopyFile(partName, getPartContents(partName.startsWith("/") ? partName.substring(1) : partName));
      }
   }

   public String getOverrideContentType(String partName)
   {
      // Keys are PartName values exactly as written in [Content_Types].xml. Null when the part has
      // no override. Needs loadContentTypes to have run.
      return (String)overrideContentTypes.get(partName);
   }

   /**
    * Finds the first overridden part with the given content type.
    *
    * @param contentType - Example: application/vnd.openxmlformats-officedocument.extended-properties+xml
    */
   public String getPartNameByContentType(String contentType)
   {
      String partName = null;
      // HashMap order is unspecified, so with several matching parts any one may be returned. The
      // result is null when none matches. overrideContentTypes exists only after loadContentTypes
      // has run during convert.
      for (Object o : overrideContentTypes.entrySet())
      {
         Map.Entry me = (Map.Entry)o;
         if (((String)me.getValue()).equals(contentType))
         {
            partName = (String)me.getKey();
            break;
         }
      }

      return partName;
   }

   /**
    * Returns the matching overrides or default for the given content type.
    * Override takes precedence over default.
    * @param contentType
    * @return
    */
   private XmlNodeList findContentTypeOverrides(String contentType)
   {
      // The content type goes inside a double-quoted XPath literal, so it must not contain '"'.
      // Default entries are returned only when no Override matches.
      XmlNodeList list = contentTypesXml.selectNodesNs("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Override[@ContentType=\"" + contentType + "\"]");
      if (null != list && list.size() > 0)
         return list;

      return contentTypesXml.selectNodesNs("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Default[@ContentType=\"" + contentType + "\"]");
   }

   private String getPartContentType(String partName)
   {
      XmlElement2 e = (XmlElement2)contentTypesXml.selectSingleNs("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Override[@PartName=\"" + partName + "\"]");
      if (null == e)
         return null;
      return e.getAttributeByName("ContentType");
   }

   private int getSlideNumber(String partName)
   {
      // The number sits between the last "slide" and ".xml", so "/ppt/slides/slide12.xml" gives
      // 12. A name without digits there, or without ".xml", throws.
      return Integer.parseInt(partName.substring(partName.lastIndexOf("slide") + 5, partName.lastIndexOf(".xml")));
   }

   private void loadSlides(String contentType, XmlListener f) throws TinyException, IOException
   {
      XmlNodeList list = findContentTypeOverrides(contentType);

      if (null == list || list.size() == 0)
         return;

      // There is one slot per slide part, so slide numbers must run from 1 to n. A number outside
      // that range is skipped and leaves a null slot. Two parts with the same number keep only the
      // later one.
      String[] partNames = new String[list.size()];
      for (Iterator it = list.iterator(); it.hasNext(); )
      {
         XmlElement2 e = (XmlElement2)it.next();
         String partName = e.getAttributeByName("PartName");
         int i = getSlideNumber(partName);
         if (i < 1 || i > partNames.length)
            continue;
         partNames[i - 1] = partName;
      }

      // Notice we run over the slide numbers, not the list. A gap in the numbering leaves a null in the array.
      for (int i = 0; i < partNames.length; i++)
      {
         String partName = partNames[i];
         Checks.check(null == partName);
         if (null == partName)
            continue;

         // where the elements of this slide start in the body.
         int startPos = ((PptxImporter)f).getDocument().getBody().size();

         // Only the elements this part appends after startPos are regrouped below.
         loadPart(partName, f);

         // gather the absolutely positioned objects of this slide together,
         // at the position of the first one.
         ArrayList al = new ArrayList();
         int offset = -1;

         // Elements this slide added start at startPos. Each absolutely positioned one is removed,
         // and only the first one's index is kept. Example: [A, P1, B, P2] becomes [A, B] with
         // offset 1, then addAll gives [A, P1, P2, B]. Positioned objects keep their order, and so
         // do the other elements.
         ListIterator iter = ((PptxImporter)f).getDocument().getBody().listIterator(startPos);
         while (iter.hasNext())
         {
            Element el = (Element)iter.next();
            if (el instanceof ElementAbsPosition)
            {
               if (offset == -1)
                  offset = iter.previousIndex();
               al.add(el);
               iter.remove();
            }
         }

         if (al.size() > 0)
         {
            ((PptxImporter)f).getDocument().getBody().addAll(offset, al);
         }
      }
   }

   /** Load a single part into the document.
    *
    * @param partName Name of the part to read.
    * @param f XML parser to use to read the file.
    */
   private void loadPart(String partName, XmlListener f) throws TinyException, IOException
   {
      // The leading '/' of an Override PartName is removed to match the relationship paths built
      // below. "/word/document.xml" becomes "word/document.xml".
      partName = partName.trim();
      if (partName.startsWith("/"))
         partName = partName.substring(1).trim();

      currentPartName = "";
      // Each main relationship target is prefixed with the format's folder and compared to the
      // part name, so "word/header1.xml" matches target "header1.xml". Parts the main part does
      // not reference get "".
      for (Object o : relationships.entrySet())
      {
         String fn;
         if (templateFormat == 9 || templateFormat == 11)
            fn = "xl/" + ((Relationship)((Map.Entry)o).getValue()).getTarget();
         else if (templateFormat == 8 || templateFormat == 12)
            fn = "word/" + ((Relationship)((Map.Entry)o).getValue()).getTarget();
         else
            fn = "ppt/" + ((Relationship)((Map.Entry)o).getValue()).getTarget();
         if (partName.equals(fn))
         {
            currentPartName = (String)((Map.Entry)o).getKey();
            break;
         }
      }

      // Grab last directory separator
      int nPos = partName.lastIndexOf('/');
      Checks.check(-1 == nPos);
      // A part's relationships sit beside it in _rels, so "word/document.xml" reads
      // "word/_rels/document.xml.rels". With no '/', nPos is -1 and the path becomes
      // "_rels/<name>.rels". While the part is parsed, getRelationship resolves ids against this
      // map.
      currentRelationships = loadRelationshipMap(partName.substring(0, nPos + 1) + "_rels/" + partName.substring(nPos + 1) + ".rels");
      if (null != currentRelationships)
      {
         // check for drawings linked from this part.
         for (Object o : currentRelationships.entrySet())
         {
            Relationship r = (Relationship)((Map.Entry)o).getValue();
            String relationshipType = r.getType();

            // Drawings are parsed before the part itself, with targets joined to xl/worksheets
            // whatever the format. The listener must then be a WorksheetReader.
            if (relationshipType.equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing"))
            {
               // From the graph, get the object referred to
               String relationshipFolder = "xl/worksheets";
               String graphPartName = FileUtils.joinPath(relationshipFolder, r.getTarget());

               // Each drawing we find we have to load the relationship of their own in the
               // drawingRelationships map.
               nPos = graphPartName.lastIndexOf('/');
               Checks.check(-1 == nPos);
               String graphRelsFileName = graphPartName.substring(0, nPos + 1) + "_rels/" + graphPartName.substring(nPos + 1) + ".rels";

               // This is replaced for each drawing and is not cleared afterwards, so
               // getDrawingRelationship reflects the last drawing read.
               drawingRelationships = loadRelationshipMap(graphRelsFileName);

               // and track then name of the part itself, in case there are relativly based url's in it
               currentPartPath = graphPartName;

               // Parse the drawing with its relationship set on the reader
               ((WorksheetReader)f).drawingRelationship = r;
               // During this parse getPartPath reports the drawing, and drawingRelationship is set
               // only for the parse's duration.
               XmlSaxHandler.parse2(openPart(graphPartName), f);
               ((WorksheetReader)f).drawingRelationship = null;
            }
         }
      }

      // Set after any drawings so that the part's own parse reports its own path.
      currentPartPath = partName;

      // Parse the part itself
      XmlSaxHandler.parse2(openPart(partName), f);
      // Cleared so that getRelationship falls back to the main part's relationships once this part
      // is parsed.
      currentRelationships = null;
   }

   private InputStream openPart(String name)
   {
      byte[] b = getPartContents(name);
      if (b != null)
         return new ByteArrayInputStream(b);
      return null;
   }

   public byte[] getPartContents(String name)
   {
      // Names are compared after conversion to backslash form, exactly and case-sensitively, and
      // the first matching entry wins. The result is null when nothing matches, and openPart
      // passes that on as null.
      name = FileUtils.toBackslashes(name);
      for (int i = 0; i < zipEntries.size(); i++)
      {
         ZipUtils.ZipFileContents z = (ZipUtils.ZipFileContents)zipEntries.get(i);
         if (z.getName().equals(name))
            return z.getContents();
      }
      return null;
   }

   /** Frees up as much memory as possible.  It is valid to call this routine after all the parts have been copied (or converted) to the document.
    *
    */
   public void reset()
   {
      // After this, getPartContents returns null for every name, so no part can be loaded again.
      // The main relationships and content types are kept.
      zipEntries.clear();
      if (null != currentRelationships)
         currentRelationships.clear();
      if (null != headers)
         headers.clear();
      if (null != drawingRelationships)
         drawingRelationships.clear();
   }

   private class PptxPosComparator implements Comparator
   {
      public PptxPosComparator()
      {
      }

      @Override
      public int compare(Object o1, Object o2)
      {
         ElementAbsPosition e1 = (ElementAbsPosition)o1;
         ElementAbsPosition e2 = (ElementAbsPosition)o2;

         // Orders top to bottom, then left to right. Equal positions on both axes give 0.
         int yDiff = e1.getYPos() - e2.getYPos();
         if (0 != yDiff)
            return yDiff;

         return e1.getXPos() - e2.getXPos();
      }
   }
}
