package net.evsavo.xmlreport;
import internal.DataSourceTree;
import internal.ElementBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.document.BodyIterator;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.ElementTable2;
import net.evsavo.document.TagHolder;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementCheckBox;
import net.evsavo.document.element.ElementImportStart;
import net.evsavo.document.element.ElementListBox;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSource;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ElementTextBox;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.env.Checks;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.BookmarkTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.DrillDownTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.GaugeTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.LinkTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.macro.IMacroState;

/**
 * Injects data from a data source into the specified elements.
 * 
 */
public class DataSourceApplier implements TagVisitor
{
  /** macro state handed to the data providers. **/
  public static class EvsavoMacroState implements IMacroState
  {
    private EvsavoEventHandler eventHandler;
    private int xmlType;
    private Map attributes;

    public EvsavoMacroState(BaseTag tag, EvsavoEventHandler eventHandler)
    {
      this.eventHandler = eventHandler;
      attributes = new HashMap<>();
      // With a null tag, xmlType stays 0 and the attributes are an empty map.
      if (tag != null)
      {
        xmlType = tag.getXmlType();
        attributes = tag.getAttributes();
      }
    }

    @Override
    public EvsavoEventHandler getEventHandler()
    {
      return eventHandler;
    }

    @Override
    public int getXmlType()
    {
      return xmlType;
    }

    @Override
    public Map getAttributes()
    {
      return attributes;
    }
  }

  /** per-table data attached to the iterator at a table start. **/
  private class TableData
  {
  }

  /** the data sources. **/
  private DataSourceTree dataSourceTree;

  private Map valueMap;

  /** the report being run. **/
  private ProcessReport report;

  /** the current locale. **/
  private Locale locale;

  /** our output document. **/
  private Document outputDocument;

  /** document header for the output tree. **/
  private DocHeader header;

  /** the element table where we are adding content. **/
  private ElementTable2 elementTable;

  /** any udts updates to add in. **/
  UdtUpdate[] udtUpdates;

  /** temp setting if we should remove a para or not. **/
  private enum RemoveParaSetting {
    REMOVE_NADA, REMOVE_NO, REMOVE_YES
  };

  /** whether we should remove an empty paragraph prior to the next one. **/
  private RemoveParaSetting paraRemoval;

  private int chartRelCount = 0;
  private int childCount = 0;

  private static boolean inForEach = false;

  /** default for use-parent-format when including content. **/
  private static boolean usePictureFormat = false;

  private ElementMarkEnd markEnd;

  /** the active form field element, if any. **/
  private ElementSource availableElement;

  private DocumentPosition rootPosition = new DocumentPosition();
  private DocumentPosition chartPosition = new DocumentPosition();

  /** the position currently being tracked (body or chart). **/
  private DocumentPosition currentPosition = rootPosition;

  /** if true - we have been closed. **/
  private boolean closed = false;

  /** the import elements we are about to add (in order). **/
  private List pendingImports;

  /** stack of import lists, one per file being processed. **/
  private List importStack = new ArrayList();

  /** a bookmark whose end mark is still to be added. **/
  private ElementMark udtMark = null;

  private LinkedList queue;

  private int mode = DataSourceApplier.defaultMode;

  /** the builder for creating our elements. **/
  private ElementBuilder elementBuilder = new ElementBuilder();

  private static String[] stringTable;

  /**
   * Runs the document through a new applier with the given UDT updates.
   * 
   * @param api the report being run.
   * @param document the source document.
   * @param updates the udt updates to apply.
   * @return Returns the output document.
   */
  public static Document applyUdtUpdates(ProcessReportAPI api, Document document, UdtUpdate[] updates) throws DataSourceException,
      IOException, TagException, TemplateParseException, OutputLimitationException
  {
    Document output = new Document(document.getHeader());
    DataSourceApplier applier = new DataSourceApplier(api, output, updates);
    // Each element's accept returns the iterator to continue from, so a tag can consume elements
    // up to its end.
    for (BodyIterator it = new BodyIterator(document); it.hasNext(); it = it.next().accept(applier, it, 0))
    {
    }
    applier.close();
    return output;
  }

  /**
   * return just the filenames for the imports.
   * 
   * @param prev if true, the pending imports; otherwise the imports of the current file.
   * @return Returns a list of the file names to import.
   */
  private String[] importFilenames(boolean prev)
  {
    Checks.assertTrue(!prev);
    // The current file's imports are the top of importStack. An empty stack makes get throw.
    List it = prev ? pendingImports : (List) importStack.get(importStack.size() - 1);
    String[] files = new String[it.size()];
    for (int ix = 0; ix < it.size(); ix++)
      files[ix] = ((ImportInfo) it.get(ix)).getFilename();

    return files;
  }

  /**
   * Moves an inline value, evaluate/test or select/url attribute of the tag into its node.
   * 
   * @param tag the tag to clean up
   * @return Returns the cleaned tag.
   */
  private BaseTag normalizeTag(BaseTag tag) throws DataSourceException
  {
    // Precedence is value, then evaluate/test, then select/url. Only one of them is moved into the
    // node.
    switch (tag.getXmlType())
    {
      case 8:
      case 9:
      case 10:
      case 12:
      case 14:
        if (tag.containsAttribute("value") && !inForEach)
        {
          String node = tag.getAttribute("value");
          // A value node always starts with a quote. The quote is added only when missing.
          if (!node.startsWith("'"))
            node = "'" + node;
          tag.getAttributes().remove("value");
          tag.setNode(node);
          break;
        }
        if ((tag.containsAttribute("evaluate") || tag.containsAttribute("test")) && !inForEach)
        {
          String key = (tag.containsAttribute("evaluate") ? "evaluate" : "test");
          String node = tag.getAttribute(key);
          // An evaluate/test node always starts with "=". A leading "=" already present is left as
          // it is.
          if (node.startsWith("="))
            Checks.trap();
          else
            node = "=" + node;
          tag.getAttributes().remove(key);
          tag.setNode(node);
          break;
        }
        if (!tag.containsAttribute("select") && !tag.containsAttribute("url"))
          break;

        String key = (tag.containsAttribute("select") ? "select" : "url");
        String node = tag.getAttribute(key);
        // Nodes already starting with a quote or "=" are left as they are.
        if (node.startsWith("'") || node.startsWith("="))
          break;

        // Outside a for-each a select/url attribute stays an attribute.
        if (inForEach)
        {
          // A non-zero query mode marks the node with a leading "!".
          if (provider(tag.getDatasource()).getQueryMode(node, tag) != 0)
            node = "!" + node;
          tag.getAttributes().remove("select");
          tag.setNode(node);
        }
        break;
    }

    return tag;
  }

  /** handle a non-tag element: apply UDT updates, track the position and add it to the output. */
  private BodyIterator processElement(Element element, BodyIterator it) throws TagException, DataSourceException, IOException,
      TemplateParseException, OutputLimitationException
  {
    if (udtUpdates != null)
    {
      byte[] file = null;
      ElementMark eleMark = null;
      ElementContentControl eleCC = null;
      boolean mustReplace = true;
      if (element instanceof ElementMark && ((ElementMark) element).getName().startsWith("_UDT"))
      {
        // the last 32 characters of the bookmark name are the GUID without dashes
        String udt = ((ElementMark) element).getName();
        // The name must hold at least 32 characters, or substring throws. A name that is exactly
        // "_UDT" plus 28 characters is too short.
        StringBuffer guid = new StringBuffer(udt.substring(udt.length() - 32, udt.length()));
        // Dashes go in from the highest index down, so each insert leaves the earlier positions
        // unchanged. 32 hex digits become the 8-4-4-4-12 form of 36 characters.
        guid.insert(20, '-');
        guid.insert(16, '-');
        guid.insert(12, '-');
        guid.insert(8, '-');
        String guidString = guid.toString();
        for (UdtUpdate udtUpdate : udtUpdates)
        {
          if (udtUpdate.getGuid().compareToIgnoreCase(guidString) == 0)
          {
            eleMark = (ElementMark) element;
            file = ((UdtUpdate.Doclet) udtUpdate).getFile();
            break;
          }
        }
      }
      else if (element instanceof ElementContentControl && ((ElementContentControl) element).isUdtFrame())
      {
        String udt = ((ElementContentControl) element).getUdtGuid();
        for (UdtUpdate udtUpdate : udtUpdates)
        {
          if (udtUpdate.getGuid().compareToIgnoreCase(udt) == 0)
          {
            eleCC = (ElementContentControl) element;
            file = ((UdtUpdate.Doclet) udtUpdate).getFile();
            mustReplace = (eleCC.getMode() == 2);
            break;
          }
        }
      }

      if (file != null)
      {
        // Updates are switched off while the doclet is processed so its elements are not matched
        // against the updates again. They are put back at the end of this block.
        UdtUpdate[] father = udtUpdates;
        udtUpdates = null;
        addElement(it, element, true);
        ByteArrayInputStream doclet = new ByteArrayInputStream(file);
        // Bookmark UDTs always pass 1 here. Content-control UDTs pass 1 only when their mode is 2.
        processRtfInclude(it, null, doclet, mustReplace ? 1 : 0, null, null, usePictureFormat, "");
        doclet.close();

        // make sure we get to the end of the UDT
        if (eleMark != null)
        {
          // Skips the original UDT content up to its matching end mark, so only the doclet's
          // content reaches the output. Without a match the iterator runs to the end of the body.
          while (it.hasNext())
          {
            element = it.next();
            if (element instanceof ElementMarkEnd && ((ElementMarkEnd) element).isMatch(eleMark))
              break;
          }
        }
        else if (eleCC != null)
        {
          while (it.hasNext())
          {
            element = it.next();
            if (element instanceof ElementContentControlEnd && ((ElementContentControlEnd) element).isMatch(eleCC))
              break;
          }
        }

        // skip what is left until we are back at the element table's level
        while (it.getNestingLevel() > elementTable.getNestingLevel() && it.hasNext())
          it.next();

        udtUpdates = father;
      }
    }

    // close a pending bookmark before the next element that is not of type 3 or 9
    if (udtMark != null && element.getType() != 3 && element.getType() != 9)
    {
      it = addElement(it, new ElementMarkEnd(udtMark), true);
      udtMark = null;
    }

    switch (element.getType())
    {
      case 20:
        currentPosition.incrementSectionNumber();
        availableElement = null;
        break;

      case 1:
        if (((ElementBreak) element).getBreak() == 1)
          currentPosition.incrementParaNumber();
        break;

      case 6:
        currentPosition.incrementParaNumber();
        break;

      case 2:
        // A stack entry is pushed only when the iterator is deeper than the tracked position.
        // Further rows at the same depth reuse the top entry.
        if (currentPosition.getTableDepth() < it.getTableDepth())
          currentPosition.pushTableStack();
        currentPosition.getTableOn().startRow();
        break;

      case 16:
        if (currentPosition.getTableDepth() < it.getTableDepth())
          currentPosition.pushTableStack();
        currentPosition.getTableOn().endRow();
        break;

      case 15:
        // Only outermost tables (depth 1) advance the table number.
        if (it.getTableDepth() == 1)
          currentPosition.incrementTableNumber();
        if (currentPosition.getTableDepth() < it.getTableDepth())
          currentPosition.pushTableStack();

        // Each table start gets a new TableData, so no data carries over between tables.
        it.setTableData(new TableData());

        break;

      case 17:
        // Pops once the tracked depth is no longer below the iterator's depth.
        if (currentPosition.getTableDepth() >= it.getTableDepth())
          currentPosition.popTableStack();
        break;

      case 36:
        currentPosition.pushImportStack((ElementImportStart) element);
        break;

      case 37:
        currentPosition.popImportStack();
        break;

      case 21:
        // restart paragraphs for chart
        chartPosition.restartHeader();
        // Positions are tracked on chartPosition until type 22 switches back to rootPosition.
        currentPosition = chartPosition;

        elementBuilder.startChart(false);

        availableElement = null;
        break;
      case 22:
        currentPosition = rootPosition;

        elementBuilder.endChart();

        availableElement = null;
        break;
    }

    // if requested, drop an empty trailing paragraph before a new one.
    if (element instanceof ElementPara)
    {
      // A REMOVE_YES request drops the last element only when it is an empty paragraph. The
      // setting is reset after every paragraph, so a request applies to one paragraph only.
      if ((paraRemoval == RemoveParaSetting.REMOVE_YES) && (!elementTable.getCurrentList().isEmpty())
          && (elementTable.getCurrentList().getLast() instanceof ElementPara)
          && ((ElementPara) elementTable.getCurrentList().getLast()).isEmpty())
      {
        elementTable.getCurrentList().removeLast();
        elementBuilder.getCurrent().setLastPara((ElementPara) null);
      }

      paraRemoval = RemoveParaSetting.REMOVE_NADA;
    }

    return addElement(it, element, true);
  }

  /**
   * process a command.
   * 
   * @param element the current element to add.
   * @param c_ the current place in the element array
   * @param rowLevel the level of the row the tag is in or 0
   * @param tag the command
   * @return Returns the new position in the element array.
   * @throws DataSourceException on data source related problems.
   */
  private BodyIterator processTag(Element element, BodyIterator c_, int rowLevel, BaseTag tag) throws TagException, DataSourceException,
      IOException, TemplateParseException, OutputLimitationException, TinyException
  {
    switch (tag.getXmlType())
    {
      case 1:
        return processChartTag(c_, tag);

      case 2:
      case 3:
      case 4:
      case 22:
      case 25:
        return processChartPart(c_, tag, rowLevel);

      case 20:
        return processGauge(c_, (GaugeTag) tag);

      case 6:
        {
          ForEachTag feTag = (ForEachTag) tag;
          // filling a form list box: collect the entries instead of running the for-each
          if ((availableElement instanceof ElementListBox)
              && (((ElementListBox) availableElement).getName().equals(tag.getAttribute("nickname"))))
          {
            ElementListBox frxList = (ElementListBox) availableElement;
            // This break marks where the loop's output starts in the element table.
            elementTable.add(new ElementBreak(1));
            List<String> listEntries = new ArrayList<String>();
            DataSourceIterator loop = dataSourceTree.getProvider(tag.getDatasource()).iterator(feTag, dataSourceTree.getNodeStack());
            elementBuilder.startForEach(feTag, false, false);
            int level = feTag.getLevel();
            while (loop.hasNext())
            {
              DataSourceNode sourceCurrent = (DataSourceNode) loop.next();
              dataSourceTree.pushNode(sourceCurrent, tag.getDatasource());
              BodyIterator it1 = c_.childIterator();
              while (it1 != null && it1.hasNext())
              {
                Element element1 = it1.next();
                if (element1 instanceof BaseTag)
                {
                  // Only tags in the loop body are visited. Other elements are not added.
                  it1 = element1.accept(this, it1, level);
                }
              }

              dataSourceTree.popNode();
              sourceCurrent.close();

              // now pull off the element table and get the value
              StringBuffer result = new StringBuffer();
              Checks.trap();
              // Walks back to the break added before the loop and gathers this row's text.
              // insert(0) keeps the original order, e.g. "A" then "B" read backwards still gives
              // "AB".
              while (elementTable.getCurrentList().size() > 0)
              {
                Element ele2 = elementTable.getLastElement();
                if (ele2 instanceof ElementBreak)
                  break;
                if (ele2 instanceof ElementText)
                  result.insert(0, ((ElementText) ele2).getText());
                elementTable.removeLastElement();
              }
              // Rows that produced no text add no list entry.
              if (result.length() > 0)
                listEntries.add(result.toString());
            }
            elementBuilder.endForEach();
            loop.close();
            // Removes the break marker added before the loop.
            elementTable.removeLastElement();
            // now send back the entries
            frxList.setListEntries((String[]) listEntries.toArray(new String[listEntries.size()]));

            // search for end of 'for each'
            while (c_.hasNext())
            {
              Element element1 = c_.next();
              BaseTag tag1 = (element1 instanceof BaseTag ? (BaseTag) element1 : null);
              if (element1 instanceof TagHolder)
                tag1 = ((TagHolder) element1).getTag();
              // The loop ends at a tag of xmlType 2 at the same level as the for-each. Nested
              // loops at other levels are passed over.
              if ((tag1 != null) && (tag1.getXmlType() == 2) && (tag1.getLevel() == level))
              {
                skipPastTag(c_);
                loop.close();
                return c_;
              }
            }
            Checks.trap();
            return c_;
          }
          return processForEach(c_, feTag);
        }

      case 8:
        // filling a form check box: set it from the condition
        if ((availableElement instanceof ElementCheckBox)
            && (((ElementCheckBox) availableElement).getName().equals(tag.getAttribute("nickname"))))
        {
          ElementCheckBox frxCC = (ElementCheckBox) availableElement;
          Checks.trap();

          // The macro state is acquired only for the provider call and released right after it.
          EvsavoMacroState state = acquireMacroState();
          boolean res = dataSourceTree.getProvider(tag.getDatasource()).isIf((IfTag) tag, dataSourceTree.getNodeStack(), state);
          releaseMacroState(state);

          BodyIterator it1 = skipToEnd(tag, c_, false);
          // now add the Element
          frxCC.setChecked(res);
          return it1;
        }
        return processIf(c_, (IfTag) tag);

      case 21:
        return processSwitch(c_, (SwitchTag) tag);

      case 23:
        return processCase(c_, (CaseTag) tag);

      case 12:
        // filling a form text box: the output becomes its default text
        if ((availableElement instanceof ElementTextBox)
            && (((ElementTextBox) availableElement).getName().equals(tag.getAttribute("nickname"))))
        {
          ElementTextBox frxText = (ElementTextBox) availableElement;
          Checks.trap();

          // first, mark current place in text
          String origText = "";
          // Records the text already there so the text added by processOut can be split off from
          // it.
          Element eleText = elementTable.getCurrentList().getLast();
          if (eleText instanceof ElementText)
            origText = ((ElementText) eleText).getText();

          BodyIterator it1 = processOut(c_, (OutTag) tag);

          // now extract the new text
          eleText = elementTable.getCurrentList().getLast();
          if (eleText instanceof ElementText)
          {
            ElementText ele = (ElementText) eleText;
            // text that was there before stays; what was added becomes the default text.
            if ((origText.length() > 0) && (ele.getText().startsWith(origText)))
            {
              frxText.setDefaultText(ele.getText().substring(origText.length()));
              ele.setText(ele.getText().substring(0, origText.length()));
            }
            else
            {
              frxText.setDefaultText(ele.getText());
              elementTable.getCurrentList().removeLast();
            }
          }
          else
            Checks.trap();

          return it1;
        }

        if (tag.getAttribute("type").equals("BITMAP"))
          return processBitmap(c_, (OutTag) tag);

        if (!tag.getAttribute("type").equals("TEMPLATE") && !isIncludeType(tag.getAttribute("type")))
          // let standard code handle it
          return processOut(c_, (OutTag) tag);

        Checks.assertTrue(!tag.getAttribute("type").equals("TEMPLATE"));

        EvsavoMacroState state = acquireMacroState();
        InputDataContainer nextFile = dataSourceTree.getProvider(tag.getDatasource()).getOutStream((OutTag) tag, dataSourceTree.getNodeStack(), state);
        releaseMacroState(state);
        InputStream rtfStream = nextFile.getInputStream();
        String fileEncoding = nextFile.getEncoding();
        // a non-empty stream is flagged for the display test
        String fakeStream = null;
        // fakeStream is non-null only for a non-null stream with bytes available. Without a
        // display attribute, an empty stream is tested with "notEmpty" and a non-empty one with
        // "".
        if ((rtfStream != null) && (rtfStream.available() != 0))
          fakeStream = "fake";
        String display = (tag.containsAttribute("display") ? tag.getAttribute("display") : (fakeStream == null ? "notEmpty" : ""));
        // A non-null result from checkDisplay returns without including the stream.
        if (checkDisplay(display, fakeStream, c_, tag.getDatasource()) != null)
          return c_;

        addTagInfo(tag, null);
        // process the file
        return processRtfInclude(c_, null, rtfStream, 2, null, fileEncoding, tag.containsAttribute("use-parent-format") ? tag
            .getAttribute("use-parent-format").equals("true") : usePictureFormat, tag.getDatasource());

      case 11:
        return processQuery(c_, (QueryTag) tag);

      case 14:
        return processSet(c_, (SetTag) tag);

      case 15:
        return processChart(c_, (ChartTag) tag, element instanceof ElementChart ? (ElementChart) element : null);

      case 9:
        return processImport(c_, (ImportTag) tag);

      case 10:
        return processLink(c_, (LinkTag) tag);

      case 24:
        return processDrillDown(c_, (DrillDownTag) tag);

      case 26:
        return processBookmark(c_, (BookmarkTag) tag);

      default:
        // Any xmlType not handled above is rejected.
        throw new TagException(13, "tag type: " + tag.getXmlType(), tag);
    }
  }
}
