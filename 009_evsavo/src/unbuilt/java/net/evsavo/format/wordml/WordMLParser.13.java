/*
 * Builds a Document model from WordprocessingML by sending each XML element to a Handler that
 * reacts to its start, its text or its end. The handlers are static classes that keep no state of
 * their own; they read and write the parser's fields: the current list, sub list, list index, font
 * attributes and the per-level ParseState. A handler can register a further tag table through
 * registerImageIds, so which child elements are recognised depends on the element that encloses
 * them. Abstract list handlers record each file id in widthMap, and the instance handlers read
 * widthMap, so abstract definitions must be parsed before the instances that refer to them.
 */
package net.evsavo.format.wordml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.FontProperty;
import net.evsavo.document.LangProperty;
import net.evsavo.document.ListBody;
import net.evsavo.document.ListWrapper;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.drawing.ElementGroupShape;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowProps;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.document.element.word.ElementPerm;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.NumberingFormat;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OpenXmlFormat;
import net.evsavo.util.AssertException;

/**
 * The nested handlers get the parser as an argument and change its fields directly, so all parse
 * state for a document lives on this instance.
 */
public class WordMLParser extends OpenXmlFormat
{
  /**
   * start tag to main handler lookup table.
   */
  private static Map<String, Handler> startHandlers;
  /**
   * Further tag-to-handler tables, passed to registerImageIds by the handlers below.
   */
  private static Map<String, Handler> fieldHandlers;
  /**
   * Registered by FontTableHandler, so a font entry's children are dispatched only while
   * fontAttributes is set.
   */
  private static Map<String, Handler> fontFaceTags;
  /**
   * Registered by ListItemHandler for the children of one list level, while paraSubList points at
   * that level.
   */
  private static Map<String, Handler> levelTags;
  private static Map<String, Handler> extraTags;


  /**
   * Moves a field through begin, separate and end using the field state from currentField and the
   * list body of the current container.
   */
  private static class FieldCharHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes) throws WordMLException, TinyException
    {
      // w:fldCharType must be present, because equals is called on the value directly and a null
      // value would throw.
      String type = attributes.get("w:fldCharType");
      // Field characters drive a small state machine: "begin" sets state 2, "separate" requires 2
      // and moves to 3, "end" accepts 2 or 3, so a field with no separate part still finishes. Any
      // other type trips the assertion.
      if (type.equals("begin"))
      {
        // Shape and table state are applied before the container takes this field as its field
        // state. A fresh list body and character element are then started for the field.
        parser.applyShape(parser.currentField());
        parser.applyTableState(parser.getContainer());
        parser.getContainer().fieldState = parser.currentField();
        // Each begin gets a fresh instruction buffer, so instruction text from an earlier field
        // does not carry into this one.
        parser.currentField().instrBuffer = new StringBuffer();
        parser.getContainer().listBody = new ListBody();
        parser.currentField().state = 2;
        // This character element is the one that finishField receives when the matching end
        // arrives.
        parser.currentField().element = new ElementChar();
      }
      else if (type.equals("separate"))
      {
        AssertException._assert(parser.currentField().state == 2);
        // Content collected between begin and separate is dropped here, so only what follows the
        // separator stays in the list body.
        parser.getContainer().listBody.clear();
        parser.currentField().state = 3;
      }
      else if (type.equals("end"))
      {
        AssertException._assert(parser.currentField().state == 2 || parser.currentField().state == 3);
        // Passes in the element created at begin, along with the language and instruction recorded
        // on the field state since then.
        parser.finishField(false, parser.currentField().element, parser.currentField().langProperty, parser.currentField().instruction);
      }
      else
      {
        AssertException._assert(false);
      }
      // Runs after every accepted type, so the drawing tags are registered whether the field
      // began, separated or ended.
      parser.registerImageIds(drawingHandlers3);
    }
  }


  /**
   * Handles the relationship id and ProgID of an embedded object.
   */
  private static class OleObjectHandler extends Handler
  {
    @Override
    void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes) throws TinyException, WordMLException
    {
      // Writes into getShapeState().object, so an object element must already be set on the shape
      // state before this element starts.
      String id = attributes.get("r:id");
      // The relationship is recorded and its part loaded only for a non-empty id. ProgID is set
      // even when absent, in which case it is null.
      if ((id != null) && (id.length() > 0))
      {
        // The relationship id is stored through setProgId, and loadPart then follows the same id.
        parser.getShapeState().object.setProgId(id);
        parser.loadPart(id);
      }
      String prog = attributes.get("ProgID");
      parser.getShapeState().object.setProgIdName(prog);
    }
  }


  /**
   * Does no work of its own except registering graphicContentTags, so graphic children inside the
   * paragraph are recognised.
   */
  private static class ParaStartHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      parser.registerImageIds(graphicContentTags);
    }
  }


  /**
   * Sets a toggle property on the last character element from w:val.
   */
  private static class ImprintHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      // Writes to the container's lastChar, which must be non-null; inside a list level
      // ListItemHandler points it at the bullet character.
      String newSet = attributes.get("w:val");
      if (newSet != null)
      {
        // Only "off", "false" and "0" turn the property off. Any other value turns it on, and a
        // missing w:val toggles it.
        parser.getContainer().lastChar.setImprint(new ToggleProp(!newSet.equals("off") && !newSet.equals("false") && !newSet.equals("0")));
      }
      else
      {
        parser.getContainer().lastChar.setImprint(ToggleProp.TOGGLE);
      }
    }
  }


  /**
   * Used with bullets in a list. Shows the string of text information that is
   * the list.
   */
  private static class LevelTextHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      String text = attributes.get("w:val");
      // A missing w:val is treated as empty text, which gives empty bullet text and an empty
      // positions array.
      if (text == null) text = "";
      StringBuilder buf = new StringBuilder();
      ArrayList<Integer> positions = new ArrayList<Integer>();
      // Builds the bullet text with each "%n" placeholder replaced by its digit, and records where
      // each digit landed. For "%1.%2)" the text becomes "1.2)" and the positions are [0, 2].
      // Skipped levels are filled with -1, so "%3" alone gives [-1, -1, 0]. A repeated level keeps
      // its last position.
      for (int i = 0; i < text.length(); i++)
      {
        // A '%' in the last position has no following character, so it is copied as a literal.
        if ((text.charAt(i) == '%') && (i != text.length() - 1))
        {
          i++;
          char chr = text.charAt(i);
          if (!Character.isDigit(chr))
          {
            // A non-digit after '%' keeps both characters, so "%%" stays "%%" and "%a" stays "%a".
            buf.append('%').append(chr);
            continue;
          }
          // Digits map to zero-based levels, so '%1' fills slot 0 and '%9' fills slot 8.
          int index = chr - '1';
          while (positions.size() <= index)
          {
            positions.add(-1);
          }
          // The recorded position is an offset into the output text, taken before the digit is
          // appended, so "a%1" records position 1.
          positions.set(index, buf.length());
          buf.append(chr);
        }
        else
        {
          buf.append(text.charAt(i));
        }
      }
      // The boxed list is copied into an int array because setPositions takes int[]; -1 entries
      // for skipped levels are kept as they are.
      int[] pos = new int[positions.size()];
      for (int i = 0; i < pos.length; i++)
      {
        pos[i] = ((Integer) positions.get(i));
      }
      // Both values go to the sub list chosen by ListItemHandler, so this element is only handled
      // inside a list level.
      parser.paraSubList.setBulletText(buf.toString());
      parser.paraSubList.setPositions(pos);
    }
  }


  /**
   * Sets the increment of the current sub list from w:val.
   */
  private static class IntValueHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      // A missing or non-numeric w:val makes parseInt throw NumberFormatException, which this
      // handler does not catch.
      parser.paraSubList.getIncrement().setValue(Integer.parseInt(attributes.get("w:val")));
    }
  }


  private static class StyleIdHandler2 extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      // A missing w:val gives a null key, which HashMap accepts like any other key.
      String id = attributes.get("w:val");
      // The current sub list is registered under this id, and a later sub list with the same id
      // replaces it.
      parser.paraSubListsById.put(id, parser.paraSubList);
    }
  }


  /**
   * Reads a numeric format code, while StyleNameHandler2 reads a format name; both write the same
   * field.
   */
  private static class StyleTypeHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      // The numeric code is converted through NumberingFormat.fromWordCode. Whichever format
      // element comes last wins.
      parser.paraSubList.number = new NumberingFormat(NumberingFormat.fromWordCode(Integer.parseInt(attributes.get("w:val"))));
    }
  }


  private static class SpacingHandler2 extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      // The value is stored as the sub list's start value and is parsed as strictly as the
      // increment.
      parser.paraSubList.getStartValue().setValue(Integer.parseInt(attributes.get("w:val")));
    }
  }


  private static class TabLeaderHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      // w:val must be present, because equals is called on it directly; the number chosen is
      // stored in the sub list's line spacing setting.
      String text = attributes.get("w:val");
      // "tab" gives 0, "space" gives 1 and "nothing" gives 2. Any other value leaves the setting
      // unchanged.
      if (text.equals("tab"))
        parser.paraSubList.getLineSpacing().setValue(0);
      else if (text.equals("nothing"))
        parser.paraSubList.getLineSpacing().setValue(2);
      else if (text.equals("space"))
        parser.paraSubList.getLineSpacing().setValue(1);
    }
  }


  private static class EnableFlagHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      // The element's presence alone sets the flag, and its attributes are ignored.
      parser.paraSubList.getContinued().setValue(true);
    }
  }


  private static class StyleNameHandler2 extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      // Builds the format from the string value through the String constructor, unlike
      // StyleTypeHandler, which converts a numeric code.
      parser.paraSubList.number = new NumberingFormat(attributes.get("w:val"));
    }
  }


  /**
   * Handles a list level: selects the sub list for w:ilvl and collects its paragraph properties.
   */
  private static class ListItemHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      // The lines below write to paraSubList, so this selection must leave it non-null for the
      // level given by w:ilvl.
      parser.selectSubList(Integer.parseInt(attributes.get("w:ilvl")));
      // Registered before the defaults below are set; child elements still see those defaults,
      // because they start only after this handler returns.
      parser.registerImageIds(levelTags);
      // This is a default format. A later numbering-format child element replaces it, because
      // child elements arrive after this start.
      parser.paraSubList.number = new NumberingFormat(2);
      // Points lastChar at the bullet character, so character-property handlers such as
      // ImprintHandler change the bullet while inside this level.
      parser.getContainer().lastChar = parser.paraSubList.getBulletChar();
      // A fresh paragraph only collects the level's paragraph properties, and addLevel exposes
      // those properties to the list wrapper while the level is open.
      parser.getContainer().paragraph = new ElementPara();
      parser.getContainer().listWrapper.addLevel(parser.getContainer().paragraph.getProps());
    }

    @Override
    void handleEnd(WordMLParser parser, String name)
    {
      // The properties must be copied before the paragraph is cleared below. dropLevel pairs with
      // the addLevel in handleStart.
      parser.paraSubList.getParaProps().copyFrom(parser.getContainer().paragraph.getProps());
      // Clearing these makes the paragraph and sub list belong to one level only; a sub list
      // handler that runs outside a level finds null.
      parser.paraSubList = null;
      parser.getContainer().paragraph = null;
      parser.getContainer().listWrapper.dropLevel();
    }
  }


  private static class ListLabelHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      // Stores w:val as the current list's prefix; paraList must have been set by an enclosing
      // abstract list element.
      parser.paraList.setPrefix(attributes.get("w:val"));
    }
  }


  private static class ListTemplateNameHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      // Stores w:val as the current list's suffix, under the same need for paraList as the prefix
      // handler.
      parser.paraList.setSuffix(attributes.get("w:val"));
    }
  }


  private static class ListStyleHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      // Stores w:val as the current list's name; a missing value is passed on as null.
      parser.paraList.setName(attributes.get("w:val"));
    }
  }


  private static class ListCodeHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      // The value is parsed as a long and then cast, so eight-digit hex values above the int range
      // still parse. For example, "FFFFFFFF" becomes -1, where Integer.parseInt with radix 16
      // would throw.
      parser.paraList.setTempId((int) Long.parseLong(attributes.get("w:val"), 16));
    }
  }


  private static class ListTypeHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      // w:val must be present, because equals is called on it directly.
      String text = attributes.get("w:val");
      // Both capitalisations are accepted. SingleLevel gives 0, Multilevel gives 1 and
      // HybridMultilevel gives 2. Other values leave the level unchanged.
      if ((!text.equals("SingleLevel")) && (!text.equals("singleLevel")))
      {
        if ((text.equals("Multilevel")) || (text.equals("multilevel")))
          parser.paraList.setLevel(1);
        else if ((text.equals("HybridMultilevel")) || (text.equals("hybridMultilevel")))
          parser.paraList.setLevel(2);
      }
      else
      {
        parser.paraList.setLevel(0);
      }
    }
  }


  private static class ListLevelIdHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      // listIndex must be set by an enclosing instance element, since setValueAt is called on it
      // directly.
      int list = Integer.parseInt(attributes.get("w:val"));
      // listIndex2 is the w:ilvl of the enclosing level element. It is -1 outside one.
      parser.listIndex.setValueAt(parser.listIndex2, list);
    }

    @Override
    void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException
    {
      parser.paraSubList = null;
    }
  }


  private static class ListLevelHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      // Registers borderHandlers for the level's children before the level number is recorded.
      parser.registerImageIds(borderHandlers);
      // This value stays valid only until the matching end, which resets it to -1.
      parser.listIndex2 = Integer.parseInt(attributes.get("w:ilvl"));
    }

    @Override
    void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException
    {
      parser.listIndex2 = -1;
    }
  }


  private static class ListOverrideIdHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      int width = Integer.parseInt(attributes.get("w:val"));
      // Requires that an abstract list with this id was already read, since widthMap is filled
      // only by the abstract list handlers. Otherwise the lookup yields null.
      Integer id = (Integer) parser.widthMap.get(width);
      // listIndex must have been created by ListInstanceHandler or ListNumIdHandler, since
      // setListId is called on it directly.
      parser.listIndex.setListId(id.intValue());
    }
  }


  private static class ListInstanceHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      // Both the tag table and the new list index are in place before any child starts, so
      // override children find a non-null listIndex.
      parser.registerImageIds(listOverrideTags);
      parser.listIndex = new ParaListIndex();
      int width = Integer.parseInt(attributes.get("w:ilfo"));
      parser.listIndex.setPosition(width);
      // The header returns the index at which it stored the new list index, and that index may
      // differ from the file's w:ilfo.
      int height = parser.document.getHeader().addListIndex(parser.listIndex, false);
      // Maps the file's w:ilfo to the index the header assigned to the new list index.
      parser.heightMap.put(width, height);
    }

    @Override
    void handleEnd(WordMLParser parser, String name)
    {
      // Clearing listIndex on end means id elements outside an instance do not reach the finished
      // one.
      parser.listIndex = null;
    }
  }


  private static class AbstractListHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      // Children are dispatched through numberingStyleTags while paraList is set, and handleEnd
      // clears paraList when the element closes.
      parser.registerImageIds(numberingStyleTags);
      parser.paraList = new ParaList(parser.document.getHeader());
      int width = Integer.parseInt(attributes.get("w:listDefId"));
      parser.paraList.setId(width);
      // As an example, if the header stores the list at index 4 for w:listDefId 7, widthMap holds
      // 7 -> 4, and a later reference with w:val 7 resolves to 4.
      int height = parser.document.getHeader().addParaList(parser.paraList, false);
      // Maps the file's definition id to the header's index. The override and numId handlers look
      // it up here.
      parser.widthMap.put(width, height);
      // The parser re-reads the list by the index the header returned, so later handlers edit the
      // instance stored at that index.
      parser.paraList = parser.document.getHeader().getParaList(height);
    }

    @Override
    void handleEnd(WordMLParser parser, String name)
    {
      parser.paraList = null;
    }
  }


  private static class ListStateHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      parser.registerImageIds(pictTags);
    }
  }


  /**
   * Sets the footnote flag while inside this element.
   */
  private static class ComplexFieldFlagHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      // The flag is true only between this element's start and end.
      parser.hasFootnote = true;
      // endHandlers is registered together with the flag, so the children of this element are
      // parsed while hasFootnote is true.
      parser.registerImageIds(endHandlers);
    }

    @Override
    void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException
    {
      parser.hasFootnote = false;
    }
  }


  private static class NumIdHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      int width = Integer.parseInt(attributes.get("w:val"));
      // Requires that an abstract list with this id was already read, since widthMap is filled
      // only by the abstract list handlers. Otherwise the lookup yields null.
      Integer id = (Integer) parser.widthMap.get(width);
      // listIndex must have been set by an enclosing instance element, since setListId is called
      // on it directly.
      parser.listIndex.setListId(id.intValue());
    }
  }


  /**
   * Handles a numbering instance identified by w:numId.<br>
   * Used in a list.
   */
  private static class ListNumIdHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      // Registers listOverrideTags here, and abstractNumTags below once the new list index is
      // stored.
      parser.registerImageIds(listOverrideTags);
      parser.listIndex = new ParaListIndex();
      int width = Integer.parseInt(attributes.get("w:numId"));
      parser.listIndex.setPosition(width);
      int height = parser.document.getHeader().addListIndex(parser.listIndex, false);
      // Maps the file's w:numId to the index the header assigned to the new list index.
      parser.heightMap.put(width, height);
      parser.registerImageIds(abstractNumTags);
    }

    @Override
    void handleEnd(WordMLParser parser, String name)
    {
      parser.listIndex = null;
    }
  }


  /**
   * Handles an abstract numbering definition identified by w:abstractNumId.<br>
   * Used in a list.
   */
  private static class ListDefHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      parser.registerImageIds(numberingStyleTags);
      parser.paraList = new ParaList(parser.document.getHeader());
      // Abstract ids share widthMap with w:listDefId values, so a later definition with the same
      // number replaces the earlier mapping.
      int width = Integer.parseInt(attributes.get("w:abstractNumId"));
      parser.paraList.setId(width);
      int height = parser.document.getHeader().addParaList(parser.paraList, false);
      parser.widthMap.put(width, height);
      // The parser re-reads the list by the index the header returned, so later handlers edit the
      // instance stored at that index. This handler has no end handler, so paraList keeps this
      // value after the element closes.
      parser.paraList = parser.document.getHeader().getParaList(height);
    }
  }


  private static class FontPitchHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      // Writes to fontAttributes, which FontTableHandler sets; w:val must be present, because
      // equals is called on it.
      String text = attributes.get("w:val");
      // "default" gives 0, "fixed" gives 1 and "variable" gives 2. Any other value trips the
      // assertion.
      if (text.equals("fixed"))
        parser.fontAttributes.setPitch(1);
      else if (text.equals("variable"))
        parser.fontAttributes.setPitch(2);
      else if (text.equals("default"))
        parser.fontAttributes.setPitch(0);
      else
        AssertException._assert(false);
    }
  }


  private static class FontFamilyHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      // The value is lowercased, so matching ignores case. "decor" and "tech" are accepted as
      // aliases. Unknown values trip the assertion.
      String text = attributes.get("w:val").toLowerCase();
      // As an example, "Roman" is lowercased to "roman" and gives family 6, and "Decor" gives 2.
      if ((text.equals("decorative")) || (text.equals("decor")))
        parser.fontAttributes.setFamily(2);
      else if (text.equals("modern"))
        parser.fontAttributes.setFamily(3);
      else if (text.equals("roman"))
        parser.fontAttributes.setFamily(6);
      else if (text.equals("script"))
        parser.fontAttributes.setFamily(5);
      else if (text.equals("swiss"))
        parser.fontAttributes.setFamily(4);
      else if ((text.equals("nil")) || (text.equals("tech")))
        parser.fontAttributes.setFamily(7);
      else if (text.equals("auto"))
        parser.fontAttributes.setFamily(8);
      else
        AssertException._assert(false);
    }
  }


  private static class FontCharsetHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      // The charset is given in hex, so "80" is stored as 128.
      parser.fontAttributes.setCharset(Integer.parseInt(attributes.get("w:val"), 16));
    }
  }


  private static class FontAltNameHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      // Stores w:val as the alternative name of the font being read, which is valid only inside a
      // font entry.
      parser.fontAttributes.setAltName(attributes.get("w:val"));
    }
  }


  private static class FontPanoseHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      // Stores w:val through setFamilyName on the font being read.
      parser.fontAttributes.setFamilyName(attributes.get("w:val"));
    }
  }


  private static class FontTableHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      // The w:name attribute names the font, and the header returns the font it keeps, which is
      // what the child handlers then edit.
      FontAttributes info = new FontAttributes();
      info.setName(attributes.get("w:name"));
      // fontAttributes holds the font added to the header, and the font child handlers write to
      // it. It is valid only until the matching end.
      parser.fontAttributes = parser.document.getHeader().addFontAttributes(info);
      // Registered after fontAttributes is set, so every font child handler finds a non-null
      // target.
      parser.registerImageIds(fontFaceTags);
    }

    @Override
    void handleEnd(WordMLParser parser, String name)
    {
      parser.fontAttributes = null;
    }
  }


  private static class FontFaceHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      // A script with no attribute stays null, and that null is passed to FontProperty for it.
      String ascii = null;
      String two_ansi = null;
      String cs = null;
      String east_asian = null;
      Integer hint = null;
      // Both older and newer attribute names are accepted for each script. Each named font is
      // added to the header once, and an unknown attribute trips the assertion.
      for (int i = 0; i < attributes.size(); i++)
      {
        String key = attributes.getKeyAt(i);
        String value = attributes.getValueAt(i);
        if (key.equals("w:ascii"))
        {
          // Each named font is added to the header before the FontProperty is built, so every name
          // the property uses exists in the header.
          applyFontName(parser, value);
          ascii = value;
        }
        else if ((key.equals("w:h-ansi")) || (key.equals("w:hAnsi")))
        {
          applyFontName(parser, value);
          two_ansi = value;
        }
        else if ((key.equals("w:fareast")) || (key.equals("w:eastAsia")))
        {
          applyFontName(parser, value);
          east_asian = value;
        }
        else if (key.equals("w:cs"))
        {
          applyFontName(parser, value);
          cs = value;
        }
        else if (key.equals("w:hint"))
        {
          Diagnostics.log();
          String text = attributes.getValueAt(i);
          // "ansi" gives 0, "cs" gives 2 and "eastAsia" gives 3. Any other hint trips the
          // assertion.
          if (text.equals("ansi"))
            hint = Integer.valueOf(0);
          else if (text.equals("eastAsia"))
            hint = Integer.valueOf(3);
          else if (text.equals("cs"))
            hint = Integer.valueOf(2);
          else
            AssertException._assert(false);
        }
        else
        {
          AssertException._assert(false);
        }
      }
      Diagnostics.log();
      // As an example, w:ascii="Arial" w:hAnsi="Arial" creates one font and a property whose first
      // two names are "Arial", with cs, east_asian and hint left null; the four middle slots are
      // always null here.
      FontProperty list = new FontProperty(ascii, two_ansi, cs, east_asian, null, null, null, null, hint);
      // Every face element adds one property, even one with no attributes, in which case all names
      // are null.
      parser.document.getHeader().getFontProperties().addFontProperty(list);
    }

    private void applyFontName(WordMLParser parser, String name)
    {
      // Empty names and fonts already in the header are skipped, so a name repeated across
      // attributes or faces creates one font.
      if ((name == null) || (name.length() == 0)) return;
      if (parser.document.getHeader().findFont(name) != null) return;
      // Reached only for a new non-empty name, so createFont runs once for each distinct font
      // name.
      createFont(parser, name);
    }
  }


  private static class SectionHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      // Does no work of its own except registering fontTableTags, so font table children are
      // recognised inside this element.
      parser.registerImageIds(fontTableTags);
    }
  }


  private static class TitleHandler extends Handler
  {
    @Override
    public void handleText(WordMLParser parser, String name, String text)
    {
      // Text is appended rather than assigned, so text delivered in several calls is joined.
      parser.document.getHeader().setTitle(parser.document.getHeader().getTitle() + text);
    }
  }


  private static class AppendPrefixHandler2 extends Handler
  {
    @Override
    public void handleText(WordMLParser parser, String name, String text)
    {
      // Text is appended rather than assigned, so text delivered in several calls is joined.
      parser.document.getHeader().setSubject(parser.document.getHeader().getSubject() + text);
    }
  }


  private static class AppendPrefixHandler extends Handler
  {
    @Override
    public void handleText(WordMLParser parser, String name, String text)
    {
      // Text is appended rather than assigned, so text delivered in several calls is joined.
      parser.document.getHeader().setCreator(parser.document.getHeader().getCreator() + text);
    }
  }


  private static class KeywordsHandler extends Handler
  {
    @Override
    public void handleText(WordMLParser parser, String name, String text)
    {
      // Text is appended rather than assigned, so text delivered in several calls is joined.
      parser.document.getHeader().setKeywords(parser.document.getHeader().getKeywords() + text);
    }
  }


  private static class AppendSuffixHandler extends Handler
  {
    @Override
    public void handleText(WordMLParser parser, String name, String text)
    {
      // Text is appended rather than assigned, so text delivered in several calls is joined.
      parser.document.getHeader().setDescription(parser.document.getHeader().getDescription() + text);
    }
  }


  private static class BodyStartHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      // Does no work of its own except registering officePropsTags, so the property text handlers
      // such as TitleHandler are reached.
      parser.registerImageIds(officePropsTags);
    }
  }


  private static class FontSizeHandler extends Handler
  {
    @Override
    public void handleText(WordMLParser parser, String name, String text)
    {
      try
      {
        // The size is parsed as a float and truncated, so "10.5" gives 10. Unparseable text is
        // only logged and leaves the size unchanged.
        float size = Float.parseFloat(text);
        // The truncated value becomes the header's default font size, replacing any earlier value.
        parser.document.getHeader().setDefaultFontSize((int) size);
      }
      catch (NumberFormatException e)
      {
        Diagnostics.log();
      }
    }
  }


  /**
   * The parse state for one level of nesting in the document.
   */
  private static class ParseState
  {
    /**
     * Starts with no paragraph, table or list, listLevel -1, an empty list wrapper and an empty
     * permissions list.
     */
    private ParseState()
    {
      paragraph = null;
      paragraphOpen = false;
      lastChar = null;
      breakChar = null;
      textChar = null;
      table = null;
      row = null;
      cell = null;
      tableProps = null;
      rowProps = null;
      cellProps = null;
      inTable = false;
      listBody = null;
      listLevel = -1;
      pageHeader = null;
      listWrapper = new ListWrapper();
      kind = KIND_NONE;
      fieldState = null;
      // This list is the only one created for a whole chain of states, since clones share it
      // rather than copying it.
      permissions = new ArrayList<ElementPerm>();
    }

    /**
     * Clone constructor.
     */
    private ParseState(ParseState from)
    {
      // The clone shares every element reference and the permissions list, so permissions added at
      // a nested level are visible to the outer one. listWrapper alone is copied, so nested levels
      // can add and drop levels without changing the outer list. fieldState and attributes are not
      // copied and start null.
      paragraph = from.paragraph;
      paragraphOpen = from.paragraphOpen;
      textChar = from.textChar;
      breakChar = from.breakChar;
      lastChar = from.lastChar;
      listBody = from.listBody;
      table = from.table;
      row = from.row;
      cell = from.cell;
      tableProps = from.tableProps;
      rowProps = from.rowProps;
      cellProps = from.cellProps;
      inTable = from.inTable;
      listLevel = from.listLevel;
      pageHeader = from.pageHeader;
      listWrapper = new ListWrapper();
      // addAll copies the entries of the outer wrapper into this one, so the nested level starts
      // with the same levels as the outer one.
      listWrapper.addAll(from.listWrapper);
      kind = from.kind;
      permissions = from.permissions;
    }

    private ElementPara paragraph;
    private boolean paragraphOpen;
    /**
     * Set by neither constructor, so it starts null and is not carried into a clone.
     */
    private ElementChar tailChar;
    private ElementChar textChar;
    private ElementChar breakChar;
    private ElementChar lastChar;
    /**
     * Set by neither constructor, so it starts false and is not carried into a clone.
     */
    private boolean pendingBreak;
    private ListBody listBody;
    private ElementTable table;
    private ElementRow row;
    private ElementCell cell;
    private ElementTableProps tableProps;
    private ElementRowProps rowProps;
    private ElementCellProps cellProps;
    private boolean inTable;
    /**
     * The level of the list; -1 when not set.
     */
    private int listLevel;
    private PageHeader pageHeader;

    private ListWrapper listWrapper;

    /**
     * Holds one of the KIND_ values below, starting at KIND_NONE and copied as it is by the clone
     * constructor.
     */
    private int kind;
    private static final int KIND_NONE = 0;
    private static final int KIND_TEXT = 1;
    private static final int KIND_FIELD = 2;
    private static final int KIND_TABLE = 3;
    private static final int KIND_OBJECT = 4;

    /**
     * FieldCharHandler points this at the current field when a field begins.
     */
    private FieldState fieldState;

    private ArrayList<ElementPerm> permissions;

    /**
     * Set by neither constructor, so it starts null in both new and cloned states.
     */
    private XmlAttributeMap attributes;
  }


  /**
   * Holds an int state and an active flag; the clone constructor copies both, so a copy starts
   * where its source was.
   */
  private static class ParseState2
  {
    private static final int STATE_IDLE = 0;
    private static final int STATE_TEXT = 1;
    private static final int KIND_SEPARATE = 2;
    private static final int STATE_END = 3;

    /**
     * Starts idle and inactive.
     */
    private ParseState2()
    {
      state = STATE_IDLE;
      active = false;
    }

    /**
     * Clone constructor.
     */
    private ParseState2(ParseState2 from)
    {
      state = from.state;
      active = from.active;
    }

    private int state;
    private boolean active;
  }


  /**
   * Tracks a field while it is parsed.
   */
  private static class FieldState
  {
    /**
     * Starts at STATE_NONE, 0; FieldCharHandler later sets 2 at begin and 3 at separate.
     */
    private FieldState()
    {
      state = STATE_NONE;
    }

    /**
     * Clone constructor.
     */
    private FieldState(FieldState from)
    {
      // The instruction buffer and element are shared with the source. langProperty is not copied
      // and starts null.
      state = from.state;
      instrBuffer = from.instrBuffer;
      element = from.element;
      instruction = from.instruction;
    }

    private int state;
    private static final int STATE_NONE = 0;
    private static final int STATE_BEGIN = 1;
    private static final int STATE_SEPARATE = 2;
    private static final int STATE_END = 3;
    /**
     * Replaced with a new buffer at every begin and shared by clones made from this state.
     */
    private StringBuffer instrBuffer;
    /**
     * Created at begin and handed to finishField at end; clones share the same element.
     */
    private ElementChar element;
    private String instruction;
    private LangProperty langProperty;
  }


  /**
   * Pairs an element name with an attributes map that stays null until it is assigned.
   */
  private static class PendingElement
  {
    public String name;
    public Map attributes;

    public PendingElement(final String p_name)
    {
      name = p_name;
      attributes = null;
    }
  }


  /**
   * Every callback defaults to doing nothing, so a handler overrides only the events it needs.
   */
  private abstract static class Handler
  {
    /**
     * Receives the element's attributes; handlers that register tag tables do it here, before any
     * child of the element arrives.
     */
    void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes) throws TinyException, WordMLException
    {
    }

    /**
     * Receives the element's character content; the header text handlers may get it in several
     * calls and append each one.
     */
    void handleText(WordMLParser parser, String name, String content) throws WordMLException
    {
    }

    /**
     * Runs when the element closes; handlers use it to reset the parser fields their start set,
     * such as paraList or listIndex.
     */
    void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException
    {
    }

    /**
     * Advances the reader past the current node. An IOException is rethrown with the part name and
     * line number.
     */
    void flush(WordMLParser parser) throws WordMLException
    {
      try
      {
        // An IOException from the reader is wrapped below, so callers handle only WordMLException.
        parser.xmlReader.next();
      }
      catch (IOException e)
      {
        throw new WordMLException(e, 2, parser.getPartName(), parser.getLineNumber());
      }
    }

    /**
     * Reads the current node's text from the reader, and an IOException is wrapped the same way as
     * in flush, with the part name and line number.
     */
    String readText(WordMLParser parser) throws WordMLException
    {
      try
      {
        return parser.xmlReader.text();
      }
      catch (IOException e)
      {
        throw new WordMLException(e, 2, parser.getPartName(), parser.getLineNumber());
      }
    }
  }


  /**
   * Pairs a mark element with the point it is attached at, stored as given with no checks.
   */
  private static class BookmarkRef
  {
    public ElementMark element;
    public int attachPoint;

    /**
     * Constructor.
     */
    public BookmarkRef(ElementMark ae, int ap)
    {
      element = ae;
      attachPoint = ap;
    }
  }


  /**
   * Gathers the elements that belong to one shape; each has method below only checks its field for
   * null.
   */
  private static class ElementHolder
  {
    public ElementBlock block;

    public ElementTextbox textbox;

    public ElementPict pict;

    public ElementObject object;

    public ElementChart chart;

    public ElementChartNative nativeChart;

    public boolean hasChart()
    {
      return (chart != null);
    }

    public boolean hasNativeChart()
    {
      return (nativeChart != null);
    }

    public ElementDrawing drawing;

    public boolean hasDrawing()
    {
      return (drawing != null);
    }

    /**
     * Unlike the fields above, the shape and group shape have package access, not public.
     */
    ElementShape shape;

    ElementGroupShape groupShape;
  }


  /**
   * The model being built; the handlers write lists, fonts, properties and header text through
   * document.getHeader().
   */
  protected Document document;
  /**
   * Sub lists keyed by the w:val of the style id element. A later entry with the same id replaces
   * an earlier one.
   */
  private Map<String,ParaSubList> paraSubListsById = new HashMap<String,ParaSubList>();
  protected int depth2;
  /**
   * The list we are currently working on while header information is loaded.
   */
  private ParaList paraList;
  /**
   * The paraSubList I am working on while header information is loaded.
   */
  private ParaSubList paraSubList;
  /**
   * A stack of ParseState2 entries; the clone constructor lets a new entry start from a copy of an
   * existing one.
   */
  private LinkedList<ParseState2> nodeStack2;
}
