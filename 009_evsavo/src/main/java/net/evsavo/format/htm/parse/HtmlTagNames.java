/*
 * Defines the tag names the HTML parser recognizes as lower-case string constants and, in a static
 * initializer, builds three lists from them. ALL_TAG_NAMES is filled first in a fixed order.
 * INLINE_TAG_NAMES is then assembled from single names plus index ranges read from that list
 * through tagRange, and BLOCK_TAG_NAMES from names alone. Because the ranges are positional, the
 * order of the additions to ALL_TAG_NAMES is part of the contract: inserting or moving an entry
 * shifts which tags every range picks up.
 */
package net.evsavo.format.htm.parse;

import java.util.ArrayList;

/**
 * Lists all HTML tag names recognized by the HTML parser.
 */
abstract class HtmlTagNames
{
   /**
    * Not added to ALL_TAG_NAMES, so it has no index there and appears in none of the three lists.
    */
   public static final String ROOT="root";

   public static final String ANCHOR="a";

   public static final String ABBR="abbr";

   public static final String ACRONYM="acronym";

   public static final String ADDRESS="address";

   public static final String APPLET="applet";

   public static final String AREA="area";

   public static final String BOLD="b";

   public static final String BASE="base";

   public static final String BASEFONT="basefont";

   public static final String BDO="bdo";

   public static final String BIG="big";

   public static final String BLOCKQUOTE="blockquote";

   public static final String BODY="body";

   public static final String BR="br";

   public static final String BUTTON="button";

   public static final String CAPTION="caption";

   public static final String CENTER="center";

   public static final String CITE="cite";

   public static final String CODE="code";

   public static final String COL="col";

   public static final String COLGROUP="colgroup";

   public static final String DD="dd";

   public static final String DEL="del";

   public static final String DFN="dfn";

   public static final String DIR="dir";

   public static final String DIV="div";

   public static final String DL="dl";

   public static final String DT="dt";

   public static final String EM="em";

   public static final String FIELDSET="fieldset";

   public static final String FONT="font";

   public static final String FORM="form";

   public static final String FRAME="frame";

   public static final String FRAMESET="frameset";

   public static final String H1="h1";

   public static final String H2="h2";

   public static final String H3="h3";

   public static final String H4="h4";

   public static final String H5="h5";

   public static final String H6="h6";

   public static final String HEAD="head";

   public static final String HR="hr";

   public static final String HTML="html";

   public static final String ITALIC="i";

   public static final String IFRAME="iframe";

   public static final String IMG="img";

   public static final String INPUT="input";

   public static final String INS="ins";

   public static final String ISINDEX="isindex";

   public static final String KBD="kbd";

   public static final String LABEL="label";

   public static final String LEGEND="legend";

   public static final String LI="li";

   public static final String LINK="link";

   public static final String MAP="map";

   public static final String MENU="menu";

   public static final String META="meta";

   public static final String NOFRAMES="noframes";

   public static final String NOSCRIPT="noscript";

   public static final String OBJECT="object";

   public static final String OL="ol";

   public static final String OPTGROUP="optgroup";

   public static final String OPTION="option";

   public static final String P="p";

   public static final String PARAM="param";

   public static final String PRE="pre";

   public static final String Q="q";

   public static final String S="s";

   public static final String SAMP="samp";

   public static final String SCRIPT="script";

   public static final String SELECT="select";

   public static final String SMALL="small";

   public static final String SPAN="span";

   public static final String STRIKE="strike";

   public static final String STRONG="strong";

   public static final String STYLE="style";

   public static final String SUB="sub";

   public static final String SUP="sup";

   public static final String TABLE="table";

   public static final String TBODY="tbody";

   public static final String TD="td";

   public static final String TEXTAREA="textarea";

   public static final String TFOOT="tfoot";

   public static final String TH="th";

   public static final String THEAD="thead";

   public static final String TITLE="title";

   public static final String TR="tr";

   public static final String TT="tt";

   public static final String UNDERLINE="u";

   public static final String UL="ul";

   public static final String VAR="var";

   /**
    * Holds 91 names at indexes 0 to 90, from a to var, in the order added below; it is created at
    * its declaration, so it is already non-null when the static block runs and the ranges read
    * from it.
    */
   public static final ArrayList ALL_TAG_NAMES=new ArrayList();

   /**
    * Mixes single names with index ranges of ALL_TAG_NAMES, so it must be built after that list is
    * complete; a tag can appear both here and in BLOCK_TAG_NAMES, for example div, p, pre and h1
    * to h6.
    */
   public static final ArrayList INLINE_TAG_NAMES;

   /**
    * Built from names only, so reordering ALL_TAG_NAMES does not change it.
    */
   public static final ArrayList<String> BLOCK_TAG_NAMES;

   static
   {
      //  The index ranges used below refer to the order of this list.
      ALL_TAG_NAMES.add(ANCHOR);
      ALL_TAG_NAMES.add(ABBR);
      ALL_TAG_NAMES.add(ACRONYM);
      ALL_TAG_NAMES.add(ADDRESS);
      ALL_TAG_NAMES.add(APPLET);
      ALL_TAG_NAMES.add(AREA);
      ALL_TAG_NAMES.add(BOLD);
      ALL_TAG_NAMES.add(BASE);
      ALL_TAG_NAMES.add(BASEFONT);
      ALL_TAG_NAMES.add(BDO);
      ALL_TAG_NAMES.add(BIG);
      ALL_TAG_NAMES.add(BLOCKQUOTE);
      ALL_TAG_NAMES.add(BODY);
      ALL_TAG_NAMES.add(BR);
      ALL_TAG_NAMES.add(BUTTON);
      ALL_TAG_NAMES.add(CAPTION);
      ALL_TAG_NAMES.add(CENTER);
      ALL_TAG_NAMES.add(CITE);
      ALL_TAG_NAMES.add(CODE);
      ALL_TAG_NAMES.add(COL);
      ALL_TAG_NAMES.add(COLGROUP);
      ALL_TAG_NAMES.add(DD);
      ALL_TAG_NAMES.add(DEL);
      ALL_TAG_NAMES.add(DFN);
      ALL_TAG_NAMES.add(DIR);
      ALL_TAG_NAMES.add(DIV);
      ALL_TAG_NAMES.add(DL);
      ALL_TAG_NAMES.add(DT);
      ALL_TAG_NAMES.add(EM);
      ALL_TAG_NAMES.add(FIELDSET);
      ALL_TAG_NAMES.add(FONT);
      ALL_TAG_NAMES.add(FORM);
      ALL_TAG_NAMES.add(FRAME);
      ALL_TAG_NAMES.add(FRAMESET);
      ALL_TAG_NAMES.add(H1);
      ALL_TAG_NAMES.add(H2);
      ALL_TAG_NAMES.add(H3);
      ALL_TAG_NAMES.add(H4);
      ALL_TAG_NAMES.add(H5);
      ALL_TAG_NAMES.add(H6);
      ALL_TAG_NAMES.add(HEAD);
      ALL_TAG_NAMES.add(HR);
      ALL_TAG_NAMES.add(HTML);
      ALL_TAG_NAMES.add(ITALIC);
      ALL_TAG_NAMES.add(IFRAME);
      ALL_TAG_NAMES.add(IMG);
      ALL_TAG_NAMES.add(INPUT);
      ALL_TAG_NAMES.add(INS);
      ALL_TAG_NAMES.add(ISINDEX);
      ALL_TAG_NAMES.add(KBD);
      ALL_TAG_NAMES.add(LABEL);
      ALL_TAG_NAMES.add(LEGEND);
      ALL_TAG_NAMES.add(LI);
      ALL_TAG_NAMES.add(LINK);
      ALL_TAG_NAMES.add(MAP);
      ALL_TAG_NAMES.add(MENU);
      ALL_TAG_NAMES.add(META);
      ALL_TAG_NAMES.add(NOFRAMES);
      ALL_TAG_NAMES.add(NOSCRIPT);
      ALL_TAG_NAMES.add(OBJECT);
      ALL_TAG_NAMES.add(OL);
      ALL_TAG_NAMES.add(OPTGROUP);
      ALL_TAG_NAMES.add(OPTION);
      ALL_TAG_NAMES.add(P);
      ALL_TAG_NAMES.add(PARAM);
      ALL_TAG_NAMES.add(PRE);
      ALL_TAG_NAMES.add(Q);
      ALL_TAG_NAMES.add(S);
      ALL_TAG_NAMES.add(SAMP);
      ALL_TAG_NAMES.add(SCRIPT);
      ALL_TAG_NAMES.add(SELECT);
      ALL_TAG_NAMES.add(SMALL);
      ALL_TAG_NAMES.add(SPAN);
      ALL_TAG_NAMES.add(STRIKE);
      ALL_TAG_NAMES.add(STRONG);
      ALL_TAG_NAMES.add(STYLE);
      ALL_TAG_NAMES.add(SUB);
      ALL_TAG_NAMES.add(SUP);
      ALL_TAG_NAMES.add(TABLE);
      ALL_TAG_NAMES.add(TBODY);
      ALL_TAG_NAMES.add(TD);
      ALL_TAG_NAMES.add(TEXTAREA);
      ALL_TAG_NAMES.add(TFOOT);
      ALL_TAG_NAMES.add(TH);
      ALL_TAG_NAMES.add(THEAD);
      ALL_TAG_NAMES.add(TITLE);
      ALL_TAG_NAMES.add(TR);
      ALL_TAG_NAMES.add(TT);
      ALL_TAG_NAMES.add(UNDERLINE);
      ALL_TAG_NAMES.add(UL);
      ALL_TAG_NAMES.add(VAR);

      INLINE_TAG_NAMES=new ArrayList();
      // Indexes 0 to 3 give a, abbr, acronym and address.
      INLINE_TAG_NAMES.addAll(tagRange(0,3));
      INLINE_TAG_NAMES.add(BOLD);
      INLINE_TAG_NAMES.add(BIG);
      // Indexes 15 to 18 give caption, center, cite and code.
      INLINE_TAG_NAMES.addAll(tagRange(15,18));
      INLINE_TAG_NAMES.add(DFN);
      INLINE_TAG_NAMES.add(DIV);
      INLINE_TAG_NAMES.add(FONT);
      // Indexes 34 to 39 give h1 through h6.
      INLINE_TAG_NAMES.addAll(tagRange(34,39));
      INLINE_TAG_NAMES.add(ITALIC);
      INLINE_TAG_NAMES.add(KBD);
      INLINE_TAG_NAMES.add(LI);
      INLINE_TAG_NAMES.add(P);
      // Indexes 65 to 68 give pre, q, s and samp.
      INLINE_TAG_NAMES.addAll(tagRange(65,68));
      // Indexes 71 to 74 give small, span, strike and strong.
      INLINE_TAG_NAMES.addAll(tagRange(71,74));
      // Indexes 76 and 77 give sub and sup.
      INLINE_TAG_NAMES.addAll(tagRange(76,77));
      // Indexes 87 to 89 give tt, u and ul; with the single additions above, the list ends with 36
      // entries and no repeats.
      INLINE_TAG_NAMES.addAll(tagRange(87,89));

      BLOCK_TAG_NAMES=new ArrayList<String>();
      BLOCK_TAG_NAMES.add(DIV);
      BLOCK_TAG_NAMES.add(H1);
      BLOCK_TAG_NAMES.add(H2);
      BLOCK_TAG_NAMES.add(H3);
      BLOCK_TAG_NAMES.add(H4);
      BLOCK_TAG_NAMES.add(H5);
      BLOCK_TAG_NAMES.add(H6);
      BLOCK_TAG_NAMES.add(P);
      BLOCK_TAG_NAMES.add(PRE);
      BLOCK_TAG_NAMES.add(TABLE);
      BLOCK_TAG_NAMES.add(TD);
      BLOCK_TAG_NAMES.add(TH);
   }

   /**
    *   Gets the tag names between two indexes of {@link #ALL_TAG_NAMES}, both inclusive.
    */
   public static ArrayList tagRange(int from, int to)
   {
      // Each call returns a new list, so adding to it leaves ALL_TAG_NAMES untouched; when from is
      // greater than to the list is empty, and an index outside 0 to 90 makes get throw
      // IndexOutOfBoundsException.
      ArrayList list=new ArrayList();
      // Comparing against to+1 makes the upper bound inclusive, so tagRange(76,77) visits both 76
      // and 77; if to is Integer.MAX_VALUE, to+1 overflows to a negative number and the loop does
      // not run.
      for (int index=from; index<to+1; index++)
         list.add(HtmlTagNames.ALL_TAG_NAMES.get(index));
      return list;
   }
}
