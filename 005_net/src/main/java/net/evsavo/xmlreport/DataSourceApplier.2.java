package net.evsavo.xmlreport;

import app.tag.DataSourceStack;
import app.tag.TagStack;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.datasource.recorder.RecorderDataSource;
import net.evsavo.debug.DebugCommand;
import net.evsavo.debug.EvsavoDocument;
import net.evsavo.document.DocHeader;
import net.evsavo.document.ElementCursor;
import net.evsavo.document.ElementStack;
import net.evsavo.document.Tagged;
import net.evsavo.document.element.CheckableElement;
import net.evsavo.document.element.ChoiceFormField;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementImportStart;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.NamedElement;
import net.evsavo.document.element.TextFormField;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.env.Checks;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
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

/**
 * Walks template elements, applying data sources to tags and writing the result to the element
 * stack. It also tracks the position in the main document or in the current header.
 */
public class DataSourceApplier implements TagVisitor {

    /** datasources to be applied to the template. */
    private DataSourceStack dataSources;
    private ElementStack elementStack;
    private Locale locale;
    private EvsavoDocument document;
    private DocHeader header;

    private NamedElement currentNamed;

    private List formulaList;

    ArrayList pending = new ArrayList<>();

    private DebugCommand debugCommand;

    private ElementMark selectMark = null;

    private DocumentPosition mainPosition = new DocumentPosition();
    private DocumentPosition clearPosition = new DocumentPosition();

    /** Where we are currently in the template. */
    private DocumentPosition activePosition = mainPosition;

    private ElementMarkEnd lastMarkEnd;

    private Map metaMap;

    /** UDT template updates. null if there are none. */
    UdtUpdate[] udtUpdates;

    private ArrayList absList = new ArrayList<>();


    private static boolean adjustForImport;

    /**
     * Empty marker pushed on the cursor top at each table begin.
     */
    private class TableData {}

      private ElementCursor handleElement(Element element, ElementCursor c_) throws
              TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {

          // a bookmark or content control with a matching UDT update is replaced by the update's file
          if(udtUpdates != null){
              byte[] file = null;
              int parentElementMode = 1;

              ElementMark em = null;
              ElementContentControl ecc = null;

              if(element instanceof ElementMark && ((ElementMark)element).getName().startsWith("_UDT")) {
                  String udtGuid = ((ElementMark) element).getName();
                  // The last 32 characters of the bookmark name become a dashed GUID so they can
                  // be matched against the update GUIDs. Dashes go in from the highest index down
                  // so each earlier index still points into the undashed text, giving the
                  // 8-4-4-4-12 layout of 36 characters. Names shorter than 32 characters make
                  // substring throw.
                  StringBuffer guid = new StringBuffer(udtGuid.substring(udtGuid.length() - 32, udtGuid.length()));
                  guid.insert(20, '-');
                  guid.insert(16, '-');
                  guid.insert(12, '-');
                  guid.insert(8, '-');
                  String swapGuid = guid.toString();

                  // if udt update list has bookmark update it
                  for(int i = 0; i < udtUpdates.length; i++)
                      if(udtUpdates[i].getGuid().compareToIgnoreCase(swapGuid) == 0){
                          em = (ElementMark) element;
                          file = ((UdtUpdate.Doclet)udtUpdates[i]).getFile();
                          break;
                      }
              } else if(element instanceof ElementContentControl && ((ElementContentControl)element).isUdtFrame()){
                  String udtGuid = ((ElementContentControl)element).getUdtGuid();

                  // if udt update list has content control update it
                  for(int i = 0; i < udtUpdates.length; i++)
                      if(udtUpdates[i].getGuid().compareToIgnoreCase(udtGuid) == 0){
                          ecc = (ElementContentControl)element;
                          file = ((UdtUpdate.Doclet)udtUpdates[i]).getFile();
                          // A content control of mode 2 is included with parent mode 1 and any
                          // other mode with 0. Bookmarks keep the default of 1.
                          parentElementMode = ecc.getMode() == 2 ? 1 : 0;
                          break;
                      }
              }

              if(file != null) {
                  UdtUpdate[] saveUdtUpdates = udtUpdates;
                  // Cleared while the replacement file is included, so any handleElement call made
                  // meanwhile skips UDT matching and cannot replace content inside the inserted
                  // file. The saved array is put back once the include has finished.
                  udtUpdates = null;
                  // The opening bookmark or content control is written before the included file,
                  // so the inserted content sits inside it.
                  outputElement(c_, element, true);
                  {
                      InputStream is = new ByteArrayInputStream(file);
                      processRtfInclude(c_, null, is, parentElementMode, null, null, adjustForImport, "");
                      is.close();

                      // skip the bookmark or content control and its content
                      if(em != null)
                          do{
                              if(!c_.hasNext())
                                  break;
                              element = c_.next();
                          } while (!(element instanceof ElementMarkEnd) || !((ElementMarkEnd)element).isMatch(em));
                      else if(ecc != null)
                          do{
                              if(!c_.hasNext())
                                  break;
                              element = c_.next();
                          } while (!(element instanceof ElementContentControlEnd) || !((ElementContentControlEnd)element).isMatch(ecc));

                      // skip all the actual data we replaced
                      while(c_.visibleDepth() > elementStack.depth()) {
                          if(!c_.hasNext())
                              break;
                          c_.next();
                      }
                  }
                  udtUpdates = saveUdtUpdates;
              }
          }

          // close the pending select mark
          if(selectMark != null && element.getType() != 3 && element.getType() != 9) {
              c_ = outputElement(c_, new ElementMarkEnd(selectMark), true);

              selectMark = null;
          }


          switch (element.getType()) {
              case 1: // break
                  if(((ElementBreak) element).getBreak() == 1)
                      activePosition.incrementParaNumber();
                  break;
              case 2:
                  // Pushes a table entry when the cursor reports more nested tables than the
                  // position tracks, so nextCell lands on the innermost table.
                  if(activePosition.getTableDepth() < c_.countTables())
                      activePosition.pushTableStack();
                  activePosition.getTableOn().nextCell();
                  break;
              case 6: // paragraph
                  activePosition.incrementParaNumber();
                  break;
              case 9: // text
                  activePosition.addParaTextOn(((ElementText) element).getText());
                  break;
              case 15: // table begin
                  // on the main document, new tables increment position
                  if(c_.countTables() == 1)
                      activePosition.incrementTableNumber();
                  if(activePosition.getTableDepth() < c_.countTables())
                      activePosition.pushTableStack();
                  // One marker per table begin, pushed on the cursor's top entry.
                  c_.addToTop(new TableData());
                  break;
              case 16:
                  if(activePosition.getTableDepth() < c_.countTables())
                      activePosition.pushTableStack();
                  activePosition.getTableOn().nextRow();
                  break;
              case 17: // table end
                  // Pops only while the position tracks at least as many tables as the cursor
                  // reports.
                  if(activePosition.getTableDepth() >= c_.countTables())
                      activePosition.popTableStack();
                  break;
              case 20: // section
                  activePosition.incrementSectionNumber();
                  currentNamed = null;
                  break;
              case 21: // header begin
                  // Headers use a separate position restarted at each header, so they never
                  // advance the main document's counters. Each header also gets its own tag frame,
                  // popped at header end.
                  clearPosition.restartHeader();
                  activePosition = clearPosition;
                  tagStack.pushFrame(false);
                  currentNamed = null;
                  break;
              case 22: // header end
                  // Header end returns to the main position, so body counters resume where they
                  // left off.
                  activePosition = mainPosition;
                  tagStack.popFrame();
                  currentNamed = null;
                  break;
              case 36: // import start
                  activePosition.pushImportStack((ElementImportStart) element);
                  break;
              case 37: // import end
                  activePosition.popImportStack();
                  break;
              default:
                  break;
          }

          if(element instanceof ElementPara){
              // drop a trailing paragraph followed by a single character
              if(removeParaSetting == RemoveParaSetting.REMOVE_YES && elementStack.currentList().size() >= 2 && elementStack.currentList().peekLast() instanceof ElementChar &&
                      elementStack.currentList().get(elementStack.currentList().size() - 2) instanceof ElementPara) {
                  elementStack.currentList().popLast();
                  elementStack.currentList().popLast();
                  tagStack.currentFrame().setPara((ElementPara)null);
              }
              removeParaSetting = RemoveParaSetting.REMOVE_NADA;
          }

        return outputElement(c_, element, true);
    }


  private ElementCursor processTag(Element element, ElementCursor c_, int frameDepth, BaseTag op) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
      switch(op.getXmlType()) {
          case 1:
              return processBaseTag(c_, op);
          case 2:
          case 3:
          case 4:
          case 22:
          case 25:
              return processEndTag(c_, op, frameDepth);

          case 6: {
              ForEachTag fet = (ForEachTag) op;
              // if we are processing a choice form field, the loop fills its list entries
              if(currentNamed instanceof ChoiceFormField) {
                  ChoiceFormField field = (ChoiceFormField) currentNamed;
                  // make sure this 'for' tag matches current form field
                  if(field.getName().equals(op.getAttribute("nickname"))) {
                      // add a break that marks where the loop output starts
                      elementStack.addElement(new ElementBreak(1));
                      String[] list;
                      {
                          List list1 = new ArrayList<>();
                          DataSourceIterator anIter = dataSources.findNode(op.getDatasource()).iterator(fet, dataSources.toArray());
                          tagStack.beginForEachTag(fet, false, false);
                          int fno = fet.getLevel();
                          while(anIter.hasNext()) {
                              // get record in iterator, push to dataset
                              DataSourceNode dataSource2 = (DataSourceNode) anIter.next();
                              dataSources.pushNode(dataSource2, op.getDatasource());
                              // recurse...
                              {
                                  ElementCursor dIter = c_.copy();
                                  // Only tag elements are visited for each row, on a fresh copy of
                                  // the cursor. A visit that returns null ends the pass.
                                  while((dIter != null) && dIter.hasNext()) {
                                      Element el2 = (Element) dIter.next();
                                      if(el2 instanceof BaseTag)
                                          dIter = el2.accept(this, dIter, fno);
                                  }
                              }
                              // pop context
                              dataSources.popNode();
                              dataSource2.close();
                              // concatenate the text written for this row, back to the break, into one list entry
                              StringBuffer dataString = new StringBuffer();
                              // Walks back to the break, removing each element and prepending its
                              // text. For example, row output "A" then "B" becomes the entry "AB".
                              // A row with no text adds no entry.
                              while(elementStack.currentList().size() > 0) {
                                  Element mote = (Element) elementStack.currentElement();
                                  if(mote instanceof ElementBreak) {
                                      break;
                                  } else if(mote instanceof ElementText) {
                                      dataString.insert(0,((ElementText)mote).getText());
                                  }
                                  elementStack.currentParent();
                              }
                              if(dataString.length() > 0)
                                  list1.add(dataString.toString());
                          }
                          tagStack.endTag();
                          anIter.close();
                          // remove the break
                          elementStack.currentParent();
                          list = (String[]) list1.toArray(new String[list1.size()]);

                          // transfer list to ChoiceFormField
                          field.setListEntries(list);
                          // skip to the tag that ends the loop
                          while(c_.hasNext()) {
                              Element ce = (Element) c_.next();
                              BaseTag ct = ce instanceof BaseTag ? (BaseTag) ce : null;
                              if(ce instanceof Tagged)
                                  ct = ((Tagged) ce).getTag();
                              if((ct != null) && (ct.getXmlType() == 2) && (ct.getLevel() == fno)) {
                                  consumeEndTag(c_);
                                  anIter.close();
                                  return c_;
                              }
                          }
                      }
                      Checks.fail();
                      return c_;
                  }
              }
              return processForEach(c_, fet);
          }
          case 8: {
              // if we are processing a form, only add them if this group TAG matches this form tag
              if(currentNamed instanceof CheckableElement) {
                  CheckableElement field = (CheckableElement) currentNamed;
                  // make sure this 'if' tag matches current form field
                  if(field.getName().equals(op.getAttribute("nickname"))) {
                      // The condition is evaluated once, only to set the checkbox. The tag's
                      // content is skipped, not output.
                      boolean ret = dataSources.findNode(op.getDatasource()).isIf((IfTag) op, dataSources.toArray(), getMacroState());
                      ElementCursor c_2 = skipTagContent(op, c_, false);
                      field.setChecked(ret);
                      return c_2;
                  }
              }
              return processIf(c_, (IfTag) op);  // process normally
          }

          case 9:
              return processImport(c_, (ImportTag) op);

          case 10:
              return processLink(c_, (LinkTag) op);

          case 11:
              return processQuery(c_, (QueryTag) op);

          case 12:{
              TextFormField textFormField = null;
              if(currentNamed instanceof TextFormField) {
                      textFormField = (TextFormField) currentNamed;
              }
              // if we are processing a form, only set this field if this out tag matches this form tag
              if(textFormField != null && textFormField.getName().equals(op.getAttribute("nickname"))) {
                  // save template setting for default text entry
                  String defaultText = "";
                  // The template text just before the tag is kept so it can be told apart from the
                  // value the out tag appends.
                  Object templateEntry = elementStack.currentList().peekLast();
                  if(templateEntry instanceof ElementText)
                      defaultText = ((ElementText)templateEntry).getText();
                  // process field normally
                  ElementCursor saveDP = processOut(c_, (OutTag) op);
                  Element elementText = elementStack.currentList().peekLast();
                  if(elementText instanceof ElementText) {
                      ElementText out = (ElementText) elementText;
                      // if was a template option text show just the change here
                      if(defaultText.length() > 0 && out.getText().startsWith(defaultText)) {
                          textFormField.setDefaultText(out.getText().substring(defaultText.length()));
                          out.setText(out.getText().substring(0, defaultText.length()));
                      } else {
                          textFormField.setDefaultText(out.getText());
                          elementStack.currentList().popLast();
                      }
                  } else
                      Checks.fail();
                  return saveDP;
              } else {
                  if(op.getAttribute("type").equals("BITMAP")) {
                      return processBitmap(c_, (OutTag) op);
                  } else if(op.getAttribute("type").equals("TEMPLATE") || isIncludeType(op.getAttribute("type"))) {
                      Checks.verify(!op.getAttribute("type").equals("TEMPLATE"));
                      InputDataContainer rdata = dataSources.findNode(op.getDatasource()).getOutStream((OutTag) op, dataSources.toArray(), getMacroState());
                      InputStream stm = rdata.getInputStream();
                      String dirName = rdata.getEncoding();

                      String temp = null;
                      // Any non-null value here marks a stream that reports available bytes. With
                      // no display attribute, an empty or null stream is passed as "notEmpty" and
                      // a non-empty one as "".
                      if(stm != null && stm.available() != 0)
                          temp = "fake";

                      // The include is output only when applyDisplay returns null. Otherwise the
                      // cursor is returned unchanged.
                      if(applyDisplay(op.containsAttribute("display") ? op.getAttribute("display") : temp == null ? "notEmpty" : "", temp, c_, op.getDatasource()) == null) {
                          addTagOutput(op, null);
                          return processRtfInclude(c_, null, stm, 2, null, dirName,
                                  op.getAttribute("use-parent-format").equals("true") || adjustForImport, op.getDatasource());
                      }
                      return c_;
                  }
                  return processOut(c_, (OutTag) op);
              }
          }

          case 14:
              return processSet(c_, (SetTag) op);

          case 15: {
              return processChart(c_, (ChartTag) op, element instanceof ElementChart ? (ElementChart) element : null);
          }

          case 20:
              return processGauge(c_, (GaugeTag) op);

          case 21:
              return processSwitch(c_, (SwitchTag) op);

          case 23:
              return processCase(c_, (CaseTag) op);

          case 24:
              return processDrillDown(c_, (DrillDownTag) op);

          case 26:
              return processBookmark(c_, (BookmarkTag) op);

          default:
              // Any tag type not listed above is rejected with error 13.
              throw new TagException(13, "tag type: " + op.getXmlType(), op);
      }
  }

    private enum RemoveParaSetting {
        REMOVE_NADA,

        REMOVE_NO,

        REMOVE_YES
    }

    /**
     * Starts as null, which the paragraph check treats the same as REMOVE_NADA.
     */
    private RemoveParaSetting removeParaSetting;

    private BaseTag childTag;

    private int bodyDepth = 0;

    private RecorderDataSource recorder;
    private int importInfoDepth = 0;

    private TagStack tagStack = new TagStack();
}
