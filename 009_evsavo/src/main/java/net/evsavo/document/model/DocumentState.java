/*
 * Single mutable record of whole-document state: statistics counts, header and page layout
 * switches, registries for lists, styles and colours, embedded binary parts, pictures and charts,
 * metadata strings, theme, and format roots such as a workbook and a presentation. Every field is
 * public and there are no accessors or methods, so any holder of a reference can read or replace
 * any part. No field is initialised here, so each stays null until assigned. Most collections are
 * raw Map or List types, so their keys and elements are unchecked Object values.
 */
package net.evsavo.document.model;

import java.util.List;
import java.util.Map;

import net.evsavo.document.Background;
import net.evsavo.document.BoolProperty;
import net.evsavo.document.IntProperty;
import net.evsavo.document.ListBody;
import net.evsavo.document.ListWrapper;
import net.evsavo.document.StringProperty;
import net.evsavo.document.Theme;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.excel.ElementWorkbook;

public class DocumentState {
  /**
   * The six counts are boxed Integers, and unboxing an unset one in int arithmetic throws
   * NullPointerException.
   */
  public Integer pageCount;
  public Integer wordCount;
  public Integer lineCount;
  public Integer charCount;
  public Integer paraCount;
  public Integer tableCount;
  public Boolean hasHeader;
  public Boolean hasFooter;
  public Boolean titlePage;
  public Boolean diffOddEven;
  public Boolean diffEvenOdd;
  public Boolean landscape;
  public BoolProperty bidi;
  public BoolProperty kerning;
  public IntProperty spacing;
  public Map listIndexes;
  public Map lists;
  public Map styles;
  public List formatParts;
  public ElementSection section;
  public ElementWorkbook workbook;
  public BoolProperty autoHyphenate;
  public BoolProperty snapToGrid;
  public IntProperty pageOffset;
  public IntProperty gutter;
  public List ids;
  public Map colors;
  public List fonts;
  public List binaryParts;
  public List pictures;
  public List charts;
  public String author;
  public String title;
  public String subject;
  public String keywords;
  public String comments;
  /**
   * titleProp is a StringProperty kept alongside the plain title String. The two are separate
   * fields, and nothing here keeps them in step.
   */
  public StringProperty titleProp;
  public String basePath;
  public StringProperty description;
  public ElementChar elementChar;
  public ElementParaProps paraProps;
  public Background background;
  public BoolProperty flag;
  public Boolean rtl;
  public List list;
  public Integer defaultTabStop;
  public Theme theme;
  public ListWrapper listWrapper;
  public net.evsavo.format.pptx.Presentation presentation;
  public net.evsavo.document.element.word.FootnoteProperty footnoteProps;
  public List listValues;
  public List listIndexValues;
  public Integer formatVersion;
  public Integer fileRevision;
  public Map picturesMap;
  public ListBody listBody;
}
