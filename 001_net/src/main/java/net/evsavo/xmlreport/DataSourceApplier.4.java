package net.evsavo.xmlreport;

import engine.DataSourceTree;
import engine.ElementBuilder;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.evsavo.debug.DebugCommand;
import net.evsavo.document.BodyIterator;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.TableBuilder;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.env.Checks;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.QueryModes;
import net.evsavo.util.NumberFormatter;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.macro.MacroEvaluator;

import org.apache.log4j.Logger;

public class DataSourceApplier implements TagVisitor
{

  private int conversion = defaultConversion;

  private ElementBuilder elementBuilder = new ElementBuilder();
  private net.evsavo.document.element.ElementSource source;
  private ProcessReport processReport;
  private DataSourceTree dataSourceTree;
  private Locale locale;
  private Document document;
  private TableBuilder table;
  private LinkedList writers;


  /**
   * Adds an element for the tag to the data XML being built, if a data mode is set.
   * @param tag Output field.
   * @param value Some kind of value, or null if not available.
   * @return the new element, or null if no data mode is set.
   * @throws TinyException If there is an error processing the DOM.
   */
  private net.evsavo.util.xml.XmlElementWriter add(BaseTag tag, String value)
    throws DataSourceException, TinyException
  {
    if (processReport.getDataMode() == 0)
      return null;

    String str = tag.getAttribute("nickname");
    // Surrounding square brackets are stripped, so "[Total]" becomes "Total". The length must
    // exceed 1, so a lone "[" is kept.
    if ((str.length() > 1) && (str.charAt(0) == '[') && (str.charAt(str.length() - 1) == ']'))
      str = str.substring(1, str.length() - 1);
    str = QueryModes.friendlyName(str);   // get friendly name
    // Falls back to the tag's node name, so the element always gets a name.
    if ((str == null) || (str.length() == 0))
      str = tag.tagNodeName();
    // The new element goes under the last writer in writers, which must not be empty.
    net.evsavo.util.xml.XmlElementWriter newElement = ((net.evsavo.util.xml.XmlElementWriter)writers.getLast()).addElement(str);
    // Bit 4 copies every tag attribute and takes precedence over bit 2, which records only the
    // node as "select".
    if ((processReport.getDataMode() & 4) != 0) {
      for (Map.Entry entry : (Set<Map.Entry>)tag.getAttributes().entrySet())
        newElement.addAttribute((String)entry.getKey(), (String)entry.getValue());
    }
    else if ((processReport.getDataMode() & 2) != 0) {
      Checks.verify();
      newElement.addAttribute("select", tag.getNode());
    }

    // Bit 1 adds the value as text. A null value leaves the element empty, but it is still
    // returned.
    if (((processReport.getDataMode() & 1) != 0) && (value != null))
      newElement.setText(value);
    return newElement;
  }

  private ElementMarkEnd assignMark;

  private static Logger logger;
  private DebugCommand debugCommand;
    private DocHeader header;

  /**
   * State passed from processing an Out! tag to the macro evaluator.
   */
  public static class EvsavoMacroState implements IMacroState
  {
    private EvsavoEventHandler eventHandler;
    private int xmlType;
    private Map attributes;

    public EvsavoMacroState(BaseTag tag, EvsavoEventHandler eventHandler)
    {
      this.eventHandler = eventHandler;
      // With a null tag the attributes stay an empty map and the xml type stays 0.
      this.attributes = new HashMap();
      if (tag != null) {
        xmlType = tag.getXmlType();
        attributes = tag.getAttributes();
      }
    }

    /**
     * Return the Evsavo event handler.
     * @return the Evsavo event handler.
     */
    @Override
    public EvsavoEventHandler getEventHandler()
    {
      return eventHandler;
    }

    /**
     * Return the xml type of the tag the event was executed on.
     * @return the xml type the event was executed on.
     */
    @Override
    public int getXmlType()
    {
      return xmlType;
    }

    /**
     * Get the attributes of the tag. If none, an empty map.
     * @return the attributes for this node
     */
    @Override
    public Map getAttributes()
    {
      return attributes;
    }

  }

  /**
   * Write the selected output of an Out! tag.
   * @param body Body we are working on.
   * @param tag OutTag.
   * @return The new body.
   * @throws DataSourceException If there is a problem with getting the result or a specific
   * data source is required but cannot be found.
   * @throws TagException If there is a problem with the query or a tag related problem.
   */
  private BodyIterator processOut(BodyIterator body, OutTag tag)
    throws DataSourceException, TagException, TinyException
  {
    Object obj = null;
    NumberFormatter.Display display = null;

    boolean makeStatic = true;
    boolean excelTemplate = header.isExcelTemplate();
    int cellPos = table.getCellPos();

    String pattern = "";
    if (tag.containsAttribute("format"))
      pattern = tag.getAttribute("format");
    if ((pattern == null) || (pattern.length() == 0))
      pattern = tag.containsAttribute("pattern") ? tag.getAttribute("pattern") : "";

    // This applies only in an Excel template inside a cell with no pattern given. The pattern
    // comes from the cell's number format; if that has no format string, a TIME tag gets "hh:mm:ss
    // a" and everything else "General".
    if (((pattern == null) || (pattern.length() == 0)) && (excelTemplate) && (cellPos != -1)) {
      pattern = header.getWorkbook().findNumberFormat(table.getCell(cellPos).getProps().getNumFormat().getValue());
      if (pattern.length() > 0)
        ;
      else if ((tag.containsAttribute("type")) && (tag.getAttribute("type").equals("TIME")))
        pattern = "hh:mm:ss a";
      else
        pattern = "General";
    }

    // Process the tag. If we catch a DataSourceException, we rethrow it but set the tag first (if not set).
    try {
      // An empty node selects nothing. obj and display stay null, and only the paragraph handling
      // and meta, condition or debug output below run.
      if (tag.getNode().length() > 0) {
        EvsavoMacroState state = acquireMacroState();
        if ((tag.getAttribute("equation") != null) && (tag.getAttribute("equation").length() > 0)) {
          // If the equation fails, the warning is logged and the value is read from the data
          // source as if no equation were given.
          try {
            obj = MacroEvaluator.evaluate(state, tag.getAttribute("equation"), null,
              dataSourceTree.getDataSource(tag.getDatasource()), dataSourceTree.getParameters(), locale);
          }
          catch (Exception ex) {
            logger.warn("processOut", ex);
            Checks.verify();
            obj = dataSourceTree.getDataSource(tag.getDatasource()).getOut(tag, dataSourceTree.getParameters(), locale, state);
          }
        }
        else
          obj = dataSourceTree.getDataSource(tag.getDatasource()).getOut(tag, dataSourceTree.getParameters(), locale, state);
        releaseMacroState(state);

        // The data XML gets the raw value formatted with no pattern, before unboxing or number
        // conversion.
        if (processReport.getDataMode() != 0)
          add(tag, tag.formatText(obj, null, locale, false, false).getText());

        if (obj != null) {
          obj = EvsavoWrapper.unbox(obj);
          String pattern2 = pattern;
          // When the tag has a pattern attribute and the pattern is SHORT, MEDIUM, LONG or FULL,
          // formatText gets null. The pattern itself keeps that name for the cell number format
          // below.
          if ((tag.containsAttribute("pattern")) && ((pattern.equals("SHORT")) || (pattern.equals("MEDIUM")) ||
            (pattern.equals("LONG")) || (pattern.equals("FULL"))))
            pattern2 = null;
          display = tag.formatText(obj, pattern2, locale, false, false);
          if (logger.isDebugEnabled())
            logger.debug("formatText(" + obj + ", " + pattern2 + ", " + locale + ")");

          // The conversion runs after display is built. The shown text uses the tag's own pattern,
          // and the cell's number format uses the converted one.
          if (pattern.length() > 0)
            pattern = OutTag.convertFormat(pattern);

          if (cellPos != -1) {
            ElementCell cell = table.getCell(cellPos);
            // A cell that already has content gets no typed value: it is cleared and set to type
            // 0. makeStatic stays true, so the output is inserted as text.
            if (!cell.isEmpty()) {
              cell.setValue(null);
              cell.setCellType(0);
            }
            else {
              int fmt = cell.getProps().getNumFormat().getValue();
              if (excelTemplate) {
                // A new number format is added only when the workbook has no format string for the
                // cell's current format and the pattern is not empty or "General".
                if ((header.getWorkbook().findNumberFormat(cell.getProps().getNumFormat().getValue()).length() == 0) &&
                  (pattern.length() > 0) && (!pattern.equals("General")))
                  fmt = header.getWorkbook().addNumberFormat(pattern);
                // A pattern containing '@' is a text format, so the cell type becomes 0. Otherwise
                // a String value is parsed as a number in the locale and reformatted with the
                // pattern, so the cell can hold a number.
                boolean numpattern = pattern != null && pattern.indexOf('@') == -1;
                if (!numpattern)           // text format
                  cell.setCellType(0);
                else if (!(obj instanceof String))  // nothing to convert
                  ;
                else {  // see if we can convert to number
                  Number num = QueryModes.parseNumber((String)obj, locale);
                  if (num != null) {
                    obj = num;
                    display = tag.formatText(obj, pattern, locale, false, false);
                  }
                }
              }
              else {
                if (pattern.length() > 0)
                  fmt = header.getWorkbook().addNumberFormat(pattern);
              }

              boolean typed = (tag.getAttribute("type") != null) && (tag.getAttribute("type").length() > 0);
              // With no pattern, the type attribute picks the format, and CURRENCY adds a dollar
              // pattern to the workbook. Untyped Dates and Numbers get default formats, and
              // anything else keeps the cell's current format.
              if (pattern.length() == 0) {
                if (typed) {
                  if (tag.getAttribute("type").equals("NUMBER"))
                    fmt = 3;
                  else if (tag.getAttribute("type").equals("CURRENCY"))
                    fmt = header.getWorkbook().addNumberFormat("\"$\"#,##0.00");
                  else if (tag.getAttribute("type").equals("PERCENT"))
                    fmt = 10;
                  else if (tag.getAttribute("type").equals("BOTH"))
                    fmt = 22;
                  else if (tag.getAttribute("type").equals("DATE"))
                    fmt = 14;
                  else if (tag.getAttribute("type").equals("TIME"))
                    fmt = 21;
                }
                else {
                  if (obj instanceof Date)
                    fmt = 14;
                  else if (obj instanceof Number)
                    fmt = 2;
                }
              }

              // The props are replaced with a copy before the format changes, so the previous
              // props object is not modified. Nothing is copied when the format is unchanged.
              if (fmt != cell.getProps().getNumFormat().getValue()) {
                cell.setProps(new ElementCellProps(cell.getProps()));
                cell.getProps().getNumFormat().setValue(fmt);
              }

              // Only Numbers and Dates are stored as cell values. Anything else leaves the value
              // null and the cell type 0.
              cell.setValue(null);
              if ((obj instanceof Number) || (obj instanceof Date)) {
                cell.setValue(obj);
                // A cell already of type 2 keeps its type.
                if (cell.getCellType() != 2) {
                  if (obj instanceof Number)
                    cell.setCellType(1);
                  else
                    cell.setCellType(6);
                }
                // In an Excel template a Number or Date stays only in the cell unless the cell
                // type is 0. A typed tag still writes text when the pattern attribute is set, or
                // the pattern is empty or contains '@'. Outside templates makeStatic stays true,
                // so the text is always written.
                makeStatic = (!excelTemplate) || (cell.getCellType() == 0);
                if ((!makeStatic) && (typed)) {
                    if (tag.getAttribute("pattern") != null && tag.getAttribute("pattern").length() > 0)
                        makeStatic = true;
                    else
                        makeStatic = pattern == null || pattern.length() == 0 || pattern.indexOf('@') != -1;
                }
              }
              else
                cell.setCellType(0);
              // When the value lives only in the cell, the builder state text is set instead of
              // inserting body text. Condition tags skip this because applyConditionalFormatting
              // writes their text.
              if ((!makeStatic) && (!tag.containsAttribute("condition")))
                elementBuilder.getState().setText(display.getText());
            }
          }
        }
      }
    }
    catch (DataSourceException ex) {
      // The tag is set on the exception only when none is set yet, so one recorded earlier is
      // kept.
      if (ex.getTag() == null)
        ex.setProperties(tag);
      logger.warn("processOut", ex);
      throw ex;
    }

    ElementPara para = elementBuilder.getState().getPara();
    ElementChar elchar = elementBuilder.getState().getChar();

    ElementPara para2 = null;
    ElementChar elchar2 = null;
    // When the table has no current paragraph, copies of the current paragraph and character
    // format are added and made current. A matching paragraph end is added after the output.
    if (table.getPara() == null) {
      para2 = para.duplicate(0, 0);
      elchar2 = elchar.duplicate(3, 0);
      table.add(para2);
      table.add(elchar2);
      elementBuilder.getState().set(para2);
      elementBuilder.getState().set(elchar2);
    }

    // See if this is a meta data tag.
    BodyIterator temp = processMetaTag(tag.getAttribute("display"), (display == null) ? null : display.getText(), body, tag.getDatasource());
    // Meta tags take precedence over condition formatting, which takes precedence over the debug
    // message and plain text.
    if (temp != null)
      body = temp;
    else if (tag.containsAttribute("condition"))
      body = applyConditionalFormatting(body, tag, ((display == null) ? "" : display.getText()), obj);
    else if ((display == null) && (processReport.isDebugMode()))
      body = insertElement(body, new ElementText("Nonexistent node: " + tag.toText()), true);
    else {
      // Text is written only when static and not empty. A color from the formatter first inserts a
      // copy of the current character format with that fore color.
      if ((makeStatic) && (display != null) && (display.getText().length() > 0)) {
        if (display.getColor() != null) {
          ElementChar elchar3 = elementBuilder.getState().getChar();
          if (elchar3 != null)
            elchar3 = new ElementChar(elchar3);
          else
            elchar3 = new ElementChar(elementBuilder.getState().getPara());
          elchar3.getForeColor().setValue(display.getColor());
          insertElement(body, elchar3, false);
        }
        body = insertText(body, display.getText());
      }
    }
    // The copies are made current again before the paragraph is closed.
    if (para2 != null) {
      elementBuilder.getState().set(para2);
      elementBuilder.getState().set(elchar2);
      table.insert(new ElementParaEnd(para2));
    }

    return body;
  }


  UdtUpdate[] udtUpdates;

  /**
   * Write the text using the formatting of the matching entries of the tag's "condition" attribute.
   * Entries are separated by ";;" and each is "condition::actions::stop", with actions separated by "//".
   * @param body Body we are working on.
   * @param tag OutTag.
   * @param text Formatted output.
   * @param value Value the text was formatted from.
   * @return The new body.
   */
  private BodyIterator applyConditionalFormatting(BodyIterator body, OutTag tag, String text, Object value)
  {
    // Any exception is logged and the plain text is written with no formatting. This covers a
    // fontsize that is not a number and an empty alignment argument.
    try {
      if (!tag.containsAttribute("condition"))
        return body;
      String[] conditions = StringSplitter.split(tag.getAttribute("condition").trim(), ";;");
      if (conditions.length == 0)
        return body;

      // format starts from the current character state. Inside a cell, format and original are
      // taken from the first character element in the cell body, if there is one.
      ElementChar format = new ElementChar(elementBuilder.getState().getChar());
      ElementChar original = null;
      ElementCell cell = null;
      boolean propsCopied = false;
      if (table.isInCell())
        cell = table.getCell(table.getCellPos());
      if (cell != null) {
        cell.dupProps();
        // use the first character format in the cell
        BodyIterator it = new BodyIterator(cell.getBody());
        while (it.hasNext()) {
          Element element = it.next();
          if (element instanceof ElementChar) {
            format = (ElementChar)element.duplicate(3, 0);
            original = (ElementChar)element.duplicate(3, 0);
            break;
          }
        }
      }
      else
        original = new ElementChar(elementBuilder.getState().getChar());

      for (int cnt = 0; cnt < conditions.length; cnt++) {
        String[] parts = StringSplitter.split(conditions[cnt].trim(), "::");
        // An entry that does not split into exactly three parts ends processing and returns the
        // body as it was. A well-formed entry looks like
        // "value>100::bold!!yes//forecolor!!red::true".
        if (parts.length != 3)
          return body;
        String test = parts[0].trim();
        String actions = parts[1].trim();
        String stop = parts[2].trim();
        EvsavoMacroState state = acquireMacroState();
        boolean matched = MacroEvaluator.evaluateBoolean(test, null, dataSourceTree.getDataSource(tag.getDatasource()),
          dataSourceTree.getParameters(), locale, state);
        releaseMacroState(state);
        // The actions of every matching entry apply in order, so later ones override earlier ones.
        // This goes on until a matching entry has a stop part of "true", in any case.
        if (matched) {
          String[] actionList = StringSplitter.split(actions.trim(), "//");
          for (int cnt2 = 0; cnt2 < actionList.length; cnt2++) {
            String action = actionList[cnt2].trim();
            // Each action is name!!argument, and the argument is everything after the "!!", so
            // "format!!0.00" gives "0.00". A format action changes only the text, not the
            // character format.
            if (action.startsWith("format!!")) {
              text = tag.formatText(value, action.substring("format".length() + "!!".length()), locale, false,
                false).getText();
            }
            else if (action.startsWith("italic!!")) {
              String arg = action.substring("italic".length() + "!!".length());
              if (arg.equalsIgnoreCase("yes"))
                format.getItalicByRegion(0).setValue(true);
              else if (arg.equalsIgnoreCase("no"))
                format.getItalicByRegion(0).setValue(false);
            }
            else if (action.startsWith("bold!!")) {
              String arg = action.substring("bold".length() + "!!".length());
              if (arg.equalsIgnoreCase("yes"))
                format.getBoldByRegion(0).setValue(true);
              else if (arg.equalsIgnoreCase("no"))
                format.getBoldByRegion(0).setValue(false);
            }
            else if (action.startsWith("underline!!")) {
              String arg = action.substring("underline".length() + "!!".length());
              if (arg.equalsIgnoreCase("yes"))
                format.getUnderline().getType().setValue(1);
              else if (arg.equalsIgnoreCase("no"))
                format.getUnderline().getType().setValue(0);
              else if (arg.equalsIgnoreCase("double"))
                format.getUnderline().getType().setValue(2);
              // This runs even when the argument is not yes, no or double.
              format.getUnderline().setValFromType();
            }
            else if (action.startsWith("forecolor!!")) {
              String arg = action.substring("forecolor".length() + "!!".length());
              format.getForeColor().setValue(arg);
            }
            else if (action.startsWith("backcolor!!")) {
              String arg = action.substring("backcolor".length() + "!!".length());
              format.getBackColor().setValue(arg);
            }
            else if (action.startsWith("strikethrough!!")) {
              String arg = action.substring("strikethrough".length() + "!!".length());
              if (arg.equalsIgnoreCase("yes"))
                format.getStrikeThrough().setValue(1);
              else if (arg.equalsIgnoreCase("no"))
                format.getStrikeThrough().setValue(0);
              else if (arg.equalsIgnoreCase("double"))
                format.getStrikeThrough().setValue(2);
            }
            else if (action.startsWith("fontsize!!")) {
              // For example "10.5" gives 21, and "10.7" also gives 21 because the cast truncates.
              double size = Double.parseDouble(action.substring("fontsize".length() + "!!".length()));
              // font size is stored in half points
              format.getFontSize().setValue((int)(2.0 * size));
            }
            else if (action.startsWith("fontname!!")) {
              String arg = action.substring("fontname".length() + "!!".length());
              format.getFont().setAllFonts(arg);
              header.addFont(new FontAttributes(arg));
            }
            else if (action.startsWith("cellcolor!!")) {
              // Cell actions are ignored outside a cell. The props are copied at most once per
              // call, and all later cell actions write into that same copy.
              if (cell != null) {
                if (!propsCopied) {
                  cell.setProps(new ElementCellProps(cell.getProps()));
                  propsCopied = true;
                }
                String arg = action.substring("cellcolor".length() + "!!".length());
                // An argument starting with "=" is evaluated as a macro, and the string form of
                // its result is used as the color.
                if (arg.startsWith("=")) {
                  EvsavoMacroState state2 = acquireMacroState();
                  arg = MacroEvaluator.evaluate(state2, arg, null, dataSourceTree.getDataSource(tag.getDatasource()),
                    dataSourceTree.getParameters(), locale).toString();
                  releaseMacroState(state2);
                }
                cell.getProps().getBackground().getColorPattern().setValue(arg);
                cell.getProps().getBackground().getColorBackground().setValue(arg);
                cell.getProps().getBackground().setBackPattern(0);
                cell.getProps().getBackground().setShadingPercent(10000);
                cell.getProps().getBackground().setValFromType();
              }
            }
            else if (action.toLowerCase().startsWith("border!!")) {
              if (cell != null) {
                if (!propsCopied) {
                  cell.setProps(new ElementCellProps(cell.getProps()));
                  propsCopied = true;
                }
                int border = parseBorderStyle(action.substring("border".length() + "!!".length()));
                cell.getProps().getBorder().getTop().setConditional(border);
                cell.getProps().getBorder().getBottom().setConditional(border);
                cell.getProps().getBorder().getLeft().setConditional(border);
                cell.getProps().getBorder().getRight().setConditional(border);
              }
            }
            else if (action.toLowerCase().startsWith("topborder!!")) {
              if (cell != null) {
                if (!propsCopied) {
                  cell.setProps(new ElementCellProps(cell.getProps()));
                  propsCopied = true;
                }
                int border = parseBorderStyle(action.substring("topborder".length() + "!!".length()));
                cell.getProps().getBorder().getTop().setConditional(border);
              }
            }
            else if (action.toLowerCase().startsWith("bottomborder!!")) {
              if (cell != null) {
                if (!propsCopied) {
                  cell.setProps(new ElementCellProps(cell.getProps()));
                  propsCopied = true;
                }
                int border = parseBorderStyle(action.substring("bottomborder".length() + "!!".length()));
                cell.getProps().getBorder().getBottom().setConditional(border);
              }
            }
            else if (action.toLowerCase().startsWith("leftborder!!")) {
              if (cell != null) {
                if (!propsCopied) {
                  cell.setProps(new ElementCellProps(cell.getProps()));
                  propsCopied = true;
                }
                int border = parseBorderStyle(action.substring("leftborder".length() + "!!".length()));
                cell.getProps().getBorder().getLeft().setConditional(border);
              }
            }
            else if (action.toLowerCase().startsWith("rightborder!!")) {
              if (cell != null) {
                if (!propsCopied) {
                  cell.setProps(new ElementCellProps(cell.getProps()));
                  propsCopied = true;
                }
                int border = parseBorderStyle(action.substring("rightborder".length() + "!!".length()));
                cell.getProps().getBorder().getRight().setConditional(border);
              }
            }
            else if (action.toLowerCase().startsWith("bordercolor!!")) {
              if (cell != null) {
                if (!propsCopied) {
                  cell.setProps(new ElementCellProps(cell.getProps()));
                  propsCopied = true;
                }
                String arg = action.substring("bordercolor".length() + "!!".length());
                cell.getProps().getBorder().getTop().getColor().setValue(arg);
                cell.getProps().getBorder().getBottom().getColor().setValue(arg);
                cell.getProps().getBorder().getLeft().getColor().setValue(arg);
                cell.getProps().getBorder().getRight().getColor().setValue(arg);
              }
            }
            else if (action.toLowerCase().startsWith("topbordercolor!!")) {
              if (cell != null) {
                if (!propsCopied) {
                  cell.setProps(new ElementCellProps(cell.getProps()));
                  propsCopied = true;
                }
                String arg = action.substring("topbordercolor".length() + "!!".length());
                cell.getProps().getBorder().getTop().getColor().setValue(arg);
              }
            }
            else if (action.toLowerCase().startsWith("bottombordercolor!!")) {
              if (cell != null) {
                if (!propsCopied) {
                  cell.setProps(new ElementCellProps(cell.getProps()));
                  propsCopied = true;
                }
                String arg = action.substring("bottombordercolor".length() + "!!".length());
                cell.getProps().getBorder().getBottom().getColor().setValue(arg);
              }
            }
            else if (action.toLowerCase().startsWith("leftbordercolor!!")) {
              if (cell != null) {
                if (!propsCopied) {
                  cell.setProps(new ElementCellProps(cell.getProps()));
                  propsCopied = true;
                }
                String arg = action.substring("leftbordercolor".length() + "!!".length());
                cell.getProps().getBorder().getLeft().getColor().setValue(arg);
              }
            }
            else if (action.toLowerCase().startsWith("rightbordercolor!!")) {
              if (cell != null) {
                if (!propsCopied) {
                  cell.setProps(new ElementCellProps(cell.getProps()));
                  propsCopied = true;
                }
                String arg = action.substring("rightbordercolor".length() + "!!".length());
                cell.getProps().getBorder().getRight().getColor().setValue(arg);
              }
            }
            else if (action.toLowerCase().startsWith("alignment!!")) {
              if (cell != null) {
                if (!propsCopied) {
                  cell.setProps(new ElementCellProps(cell.getProps()));
                  propsCopied = true;
                }
                String arg = action.substring("alignment".length() + "!!".length());
                // Only the first character of the argument is used. An empty argument throws and
                // falls through to the catch below.
                cell.getProps().getAlignment().setValue(arg.toCharArray()[0]);
              }
            }
            else if (action.toLowerCase().startsWith("vertalignment!!") && cell != null) {
              if (!propsCopied) {
                cell.setProps(new ElementCellProps(cell.getProps()));
                propsCopied = true;
              }
              String arg = action.substring("vertalignment".length() + "!!".length());
              cell.getProps().getVerticalAlignment().setValue(arg.toCharArray()[0]);
            }
          }
          if (stop.equalsIgnoreCase("true"))
            break;
        }
      }

      // The changed format goes in before the text only if it differs from the original. The
      // original follows the text to restore it, unless no character element was found in the
      // cell.
      if (!format.equals(original))
        body = insertElement(body, format, true);
      body = insertText(body, text);
      if (original != null)
        body = insertElement(body, original, true);
      return body;
    }
    catch (Exception ex) {
      logger.warn("applyConditionalFormatting", ex);
      return insertText(body, text);
    }
  }

  /**
   * Convert a border style name to its border type.
   * @param style border style name.
   * @return the border type, or -1 if the name is not known.
   */
  private int parseBorderStyle(String style)
  {
    // Names are compared ignoring case. "nil" and "none" both return 12, and any name not listed
    // returns -1.
    if (!style.equalsIgnoreCase("nil") && !style.equalsIgnoreCase("none")) {
      if (style.equalsIgnoreCase("none"))
        return 0;
      if (style.equalsIgnoreCase("single"))
        return 1;
      if (style.equalsIgnoreCase("thick"))
        return 2;
      if (style.equalsIgnoreCase("double"))
        return 4;
      if (style.equalsIgnoreCase("thin"))
        return 5;
      if (style.equalsIgnoreCase("inset"))
        return 6;
      if (style.equalsIgnoreCase("outset"))
        return 7;
      if (style.equalsIgnoreCase("triple"))
        return 8;
      if (style.equalsIgnoreCase("dot"))
        return 9;
      if (style.equalsIgnoreCase("small_dash"))
        return 10;
      if (style.equalsIgnoreCase("dash"))
        return 11;
      return -1;
    }
    return 12;
  }

}
