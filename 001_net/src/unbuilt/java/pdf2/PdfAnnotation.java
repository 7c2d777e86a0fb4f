/*
 * Builds interactive form field dictionaries as a tree of PdfAnnotation nodes linked through
 * parent and kids, and writes them into a PdfDocument. Writing runs in two passes, and set must
 * run before writeObject: set recurses down the tree, gives each dictionary an object number from
 * doc.nextObjectNumber and fills the field entries. writeObject then recurses again, emits the
 * action dictionaries and kids, adds Kids, Parent and Opt, and records each byte offset in
 * doc.objectOffsets. Both passes share the document's counters, so the order of calls fixes the
 * object numbers.
 */
package pdf2;

import font.truetype.SimpleFont;
import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class PdfAnnotation extends Annotation2{

  final static PdfName VALUE_KEY = new PdfName("V");
  final static PdfName DEFAULT_VALUE_KEY = new PdfName("DV");


  static {
    // Registers the field keys in the inherited keys map, each with a PdfNull placeholder.
    keys.put("Kids", PdfNull.NULL);
    keys.put("T", PdfNull.NULL);
    keys.put("TU", PdfNull.NULL);
    keys.put("TM", PdfNull.NULL);
    keys.put("Ff", PdfNull.NULL);
    keys.put("V", PdfNull.NULL);
    keys.put("DV", PdfNull.NULL);
  }


  PdfAnnotation parent;
  ArrayList kids;

  /**
   * A nodeType of 0 marks a terminal field; getLeafFields collects these and set writes T for them
   * only when partialName is set.
   */
  int nodeType = 1;

  /**
   * Codes mapped to /FT in set: 1, 3 and 4 give Btn, 2 gives Tx, 5 and 6 give Ch, 7 gives Sig; 0
   * takes the first kid's type.
   */
  int fieldType;
  /**
   * A value of -1 here, in fieldFlags and in maxLength means set leaves the entry out.
   */
  int alignment = -1;
  int fieldFlags = -1;

  String partialName;
  String alternateName;
  String mappingName;
  String tooltip;
  String defaultValue;
  SimpleFont font;

  int rotation;
  int maxLength = -1;

  Color borderColor;
  Color backgroundColor;

  ArrayList options;

  ArrayList entryFo;
  ArrayList entryBl;
  ArrayList entryK;
  ArrayList entryF;
  ArrayList entryV;
  ArrayList entryR;

  PdfAnnotation(){
    super();
    alignment = -1;
  }

  PdfAnnotation(int type){
    super();
    fieldType = type;
    alignment = -1;
  }


  /**
   * Gets all terminal fields for the root field.
   * @return the terminal fields
   */
  ArrayList getLeafFields(){
    // Walks the kids depth first; a kid that is not terminal, or a terminal kid already collected,
    // falls to the else branch and contributes its own leaves instead.
    ArrayList fields = new ArrayList();
    if(kids != null){
      int len = kids.size();
      for(int i = 0; i < len; i++){
        PdfAnnotation field = (PdfAnnotation) kids.get(i);
        if(field.nodeType == 0 && !fields.contains(field))
          fields.add(field);
        else{
          ArrayList items = field.getLeafFields();
          if(items != null){
            fields.addAll(items);
          }
        }
      }
    }
    return fields;
  }

  protected HashMap getFieldDict(){
    HashMap dict = new HashMap();
    dict.put(new PdfName("R"), new PdfNumber(rotation));
    dict.put(new PdfName("BC"), toColorArray(borderColor));
    dict.put(new PdfName("BG"), toColorArray(backgroundColor));
    return dict;
  }


  /**
   * Sets the specified annotation's partial name to the string s.
   * @param s
   */
  public synchronized void setPartialName(String s){
    partialName = s;
  }


  /**
   * Gets an annotation's full name which is used to distinguish the field from other fields in the document's interactive form.
   * @return the full name
   */
  public String getFullName(){
    // Joins the partial names from the root down with dots, a null name counting as empty: root
    // "form" with child "name" gives "form.name", and an unnamed root gives ".name".
    return parent == null ? partialName == null ? "" : partialName
      : parent.getFullName() + '.' + (partialName == null ? "" : partialName);
  }


  /**
   * Sets the specified annotation's mouse-hover tooltip text.
   * @param s the tooltip text
   */
  public synchronized void setTooltip(String s){
    tooltip = s;
  }


  void applyReader(PdfPage page){
    super.configure(page);
  }

  void applyDocument(PdfDocument doc) throws IOException{
    super.writeObject(doc);
  }


  private void writeFieldRefs(ArrayList fields, PdfDocument doc, PdfName key){
    PdfName next;
    PdfName nextField;

    ArrayList current;
    ArrayList fieldRefs;
    PdfReference nextRef;
    PdfDictionary field;
    PdfReference ref = null;
    if(fields != null){
      int len1 = fields.size();
      // Walks backwards so each dictionary's Next can point to the number given in the previous
      // pass. With three fields and nextObjectNumber 10: element 2 gets 10, element 1 gets 11 with
      // Next 10, element 0 gets 12 with Next 11.
      for(int i = len1 - 1; i >= 0; i--){
        field = (PdfDictionary) fields.get(i);
        nextField = new PdfName("Fields");
        if(field.entries.containsKey(nextField)){
          fieldRefs = new ArrayList();
          // Each Fields list holds PdfAnnotation objects; they are swapped for references to their
          // dictionaries' object numbers, so those must be numbered already.
          current = (ArrayList) field.entries.get(nextField);
          int len2 = current.size();
          for(int j = 0; j < len2; j++)
            fieldRefs.add(new PdfReference(((PdfAnnotation) current.get(j)).dict.objectNumber, 0));

          field.entries.put(new PdfName("Fields"), new PdfArray(fieldRefs));
        }
        next = new PdfName("Next");
        if(i != len1 - 1) {
          nextRef = new PdfReference(doc.nextObjectNumber - 1, 0);
          field.getEntries().put(next, nextRef);
        }

        field.setObjectNumber(doc.nextObjectNumber++);


      }

      // After the loop the last number given belongs to element 0, the head of the chain, which is
      // stored under the key in actions.
      ref = new PdfReference(doc.nextObjectNumber - 1, 0);
      actions.getEntries().put(key, ref);
    }
  }

  /**
   * Chains each action list and stores its head in actions; the order of these calls fixes which
   * object numbers each list receives.
   */
  void writeFieldFlags(PdfDocument doc){
    PdfName E = new PdfName("E");
    writeFieldRefs(entryE, doc, E);
    PdfName X = new PdfName("X");
    writeFieldRefs(entryX, doc, X);
    PdfName D = new PdfName("D");
    writeFieldRefs(entryD, doc, D);

    PdfName U = new PdfName("U");
    writeFieldRefs(entryU, doc, U);
    PdfName K = new PdfName("K");
    writeFieldRefs(entryK, doc, K);
    PdfName F = new PdfName("F");
    writeFieldRefs(entryF, doc, F);

    PdfName R = new PdfName("R");
    writeFieldRefs(entryR, doc, R);
    PdfName V = new PdfName("V");
    writeFieldRefs(entryV, doc, V);
    PdfName FO = new PdfName("Fo");
    writeFieldRefs(entryFo, doc, FO);

    PdfName Bl = new PdfName("Bl");
    writeFieldRefs(entryBl, doc, Bl);
    PdfName PO = new PdfName("PO");
    writeFieldRefs(entryPO, doc, PO);
    PdfName PC = new PdfName("PC");
    writeFieldRefs(entryPC, doc, PC);

    PdfName PV = new PdfName("PV");
    writeFieldRefs(entryPV, doc, PV);
    PdfName PI = new PdfName("PI");
    writeFieldRefs(entryPI, doc, PI);

  }


  protected void set(PdfPage page, PdfDocument doc) throws IOException{
    super.set(page.resources, doc);
    // The parent takes its number before the kids are set, so each kid's number is higher than its
    // parent's.
    dict.setObjectNumber(doc.nextObjectNumber++);
    String s= "";
    HashMap map = (HashMap) dict.getEntries();
    if(fieldType == 0 && kids != null){
      // Needs a non-empty kids list, because get(0) on an empty one throws.
      fieldType = ((PdfAnnotation) kids.get(0)).fieldType;
    }

    if(fieldType != 0){
      // map the field type code to its /FT name
      switch(fieldType){
        case 1:
        case 3:
        case 4:
          s = "Btn";
          break;
        case 2:
          s = "Tx";
          break;
        case 5:
        case 6:
          s = "Ch";
          break;
        case 7:
          s = "Sig";
          break;
      }

      map.put(new PdfName("FT"), new PdfName(s));
    }

    // A node that is not terminal always gets a T entry, empty when partialName is null.
    if(nodeType != 0){
      map.put(new PdfName("T"), new PdfTextString(partialName == null ? "" : partialName, true));
    }else if(partialName != null){
      map.put(new PdfName("T"), new PdfTextString(partialName, true));
    }

    if(alternateName != null)
      map.put(new PdfName("TU"), new PdfTextString(alternateName, true));
    if(mappingName != null)
      map.put(new PdfName("TM"), new PdfTextString(mappingName, true));

    if(fieldFlags != -1)
      map.put(new PdfName("Ff"), new PdfNumber(fieldFlags));

    if(maxLength != -1)
      map.put(new PdfName("MaxLen"), new PdfNumber(maxLength));


    if(alignment != -1)
      map.put(new PdfName("Q"), new PdfNumber(alignment));

    if(actions != null){
      // Runs before AA is stored so that actions already holds the references to the chain heads.
      writeFieldFlags(doc);
      map.put(new PdfName("AA"), actions);
    }

    // Kids are numbered here, and writeObject later builds Kids and Parent from these numbers.
    if(kids != null){
      int len = kids.size();
      for(int i = 0; i < len; i++){
        ((PdfAnnotation) kids.get(i)).set(page, doc);
      }
    }
  }


  /**
   * Writes each action dictionary, storing its start offset under its object number and advancing
   * doc.offset by the byte count the writer returns.
   */
  private void add(ArrayList arr, PdfDocument doc) throws IOException{
    PdfDictionary obj;
    if(arr != null){
      int len = arr.size();
      for(int i = 0; i < len; i++){
        obj = (PdfDictionary) arr.get(i);
        int num = obj.getObjectNumber();
        doc.objectOffsets[num] = doc.offset;
        doc.offset += doc.writer.writeObject(obj);
      }
    }
  }

  void addAll(PdfDocument doc) throws IOException{
    // Action lists are only chained in set when actions is present, so nothing is written without
    // it.
    if(actions == null)
      return;
    add(entryE, doc);
    add(entryX, doc);
    add(entryD, doc);
    add(entryU, doc);
    add(entryK, doc);
    add(entryF, doc);
    add(entryR, doc);
    add(entryV, doc);
    add(entryFo, doc);
    add(entryBl, doc);
    add(entryPO, doc);
    add(entryPC, doc);
    add(entryPV, doc);
    add(entryPI, doc);

  }


  @Override
  void writeObject(PdfDocument doc) throws IOException{
    // Action dictionaries and then every kid are written before this dictionary, so their offsets
    // come before this one.
    addAll(doc);
    PdfReference ref;
    PdfAnnotation kid;
    HashMap map = (HashMap) dict.getEntries();
    if(kids != null){
      ArrayList arr = new ArrayList();
      int len = kids.size();
      for(int i = 0; i < len; i++){
        kid = (PdfAnnotation) kids.get(i);
        ref = new PdfReference(kid.dict.objectNumber, 0);
        arr.add(ref);
        kid.writeObject(doc);
      }

      map.put(new PdfName("Kids"), new PdfArray(arr));
    }

    if(parent != null){
      ref = new PdfReference(parent.dict.objectNumber, 0);
      map.put(new PdfName("Parent"), ref);
    }

    if(options != null)
      dict.entries.put(new PdfName("Opt"), new PdfArray(options));

    int objectNumber = dict.getObjectNumber();

    // This dictionary's offset is taken only after all its kids and actions have advanced
    // doc.offset.
    doc.objectOffsets[objectNumber] = doc.offset;
    doc.offset += doc.writer.writeObject(dict);
  }

}
