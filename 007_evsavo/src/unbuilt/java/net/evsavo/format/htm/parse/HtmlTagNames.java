/*
 * Holds the lowercase HTML tag names as constants and builds three lists from them when the class
 * loads. ALL_TAGS keeps the names in alphabetical order and must be filled first. INLINE_TAGS is
 * partly built by tagRange, which copies slices of ALL_TAGS by position, while BLOCK_TAGS is
 * listed by name.
 */
package net.evsavo.format.htm.parse;

import java.util.ArrayList;

abstract class HtmlTagNames {

    /**
     * TAG_ROOT is declared here but is not added to any of the three lists.
     */
    public static final String
        TAG_ROOT="root",
        TAG_A="a",
        TAG_ABBR="abbr",
        TAG_ACRONYM="acronym",
        TAG_ADDRESS="address",
        TAG_APPLET="applet",
        TAG_AREA="area",
        TAG_B="b",
        TAG_BASE="base",
        TAG_BASEFONT="basefont",
        TAG_BDO="bdo",
        TAG_BIG="big",
        TAG_BLOCKQUOTE="blockquote",
        TAG_BODY="body",
        TAG_BR="br",
        TAG_BUTTON="button",
        TAG_CAPTION="caption",
        TAG_CENTER="center",
        TAG_CITE="cite",
        TAG_CODE="code",
        TAG_COL="col",
        TAG_COLGROUP="colgroup",
        TAG_DD="dd",
        TAG_DEL="del",
        TAG_DFN="dfn",
        TAG_DIR="dir",
        TAG_DIV="div",
        TAG_DL="dl",
        TAG_DT="dt",
        TAG_EM="em",
        TAG_FIELDSET="fieldset",
        TAG_FONT="font",
        TAG_FORM="form",
        TAG_FRAME="frame",
        TAG_FRAMESET="frameset",
        TAG_H1="h1",
        TAG_H2="h2",
        TAG_H3="h3",
        TAG_H4="h4",
        TAG_H5="h5",
        TAG_H6="h6",
        TAG_HEAD="head",
        TAG_HR="hr",
        TAG_HTML="html",
        TAG_I="i",
        TAG_IFRAME="iframe",
        TAG_IMG="img",
        TAG_INPUT="input",
        TAG_INS="ins",
        TAG_ISINDEX="isindex",
        TAG_KBD="kbd",
        TAG_LABEL="label",
        TAG_LEGEND="legend",
        TAG_LI="li",
        TAG_LINK="link",
        TAG_MAP="map",
        TAG_MENU="menu",
        TAG_META="meta",
        TAG_NOFRAMES="noframes",
        TAG_NOSCRIPT="noscript",
        TAG_OBJECT="object",
        TAG_OL="ol",
        TAG_OPTGROUP="optgroup",
        TAG_OPTION="option",
        TAG_P="p",
        TAG_PARAM="param",
        TAG_PRE="pre",
        TAG_Q="q",
        TAG_S="s",
        TAG_SAMP="samp",
        TAG_SCRIPT="script",
        TAG_SELECT="select",
        TAG_SMALL="small",
        TAG_SPAN="span",
        TAG_STRIKE="strike",
        TAG_STRONG="strong",
        TAG_STYLE="style",
        TAG_SUB="sub",
        TAG_SUP="sup",
        TAG_TABLE="table",
        TAG_TBODY="tbody",
        TAG_TD="td",
        TAG_TEXTAREA="textarea",
        TAG_TFOOT="tfoot",
        TAG_TH="th",
        TAG_THEAD="thead",
        TAG_TITLE="title",
        TAG_TR="tr",
        TAG_TT="tt",
        TAG_U="u",
        TAG_UL="ul",
        TAG_VAR="var";

    public static final ArrayList<String> ALL_TAGS;

    /**
     * OutputBuffer creates one character stack per entry of this list, so only these names work
     * with its pushChar, popChar and hasPendingChar.
     */
    public static final ArrayList<String> INLINE_TAGS;

    /**
     * Every block name except table, td and th is also in INLINE_TAGS: div, h1 to h6, p and pre
     * are in both lists.
     */
    public static final ArrayList<String> BLOCK_TAGS;

    static {
        // Positions matter here. tagRange reads this list by index, so inserting, removing or
        // reordering a name shifts every range below and changes INLINE_TAGS. With 91 names, valid
        // indices run from 0 (a) to 90 (var).
        ALL_TAGS=new ArrayList<String>();
        ALL_TAGS.add(TAG_A);
        ALL_TAGS.add(TAG_ABBR);
        ALL_TAGS.add(TAG_ACRONYM);
        ALL_TAGS.add(TAG_ADDRESS);
        ALL_TAGS.add(TAG_APPLET);
        ALL_TAGS.add(TAG_AREA);
        ALL_TAGS.add(TAG_B);
        ALL_TAGS.add(TAG_BASE);
        ALL_TAGS.add(TAG_BASEFONT);
        ALL_TAGS.add(TAG_BDO);
        ALL_TAGS.add(TAG_BIG);
        ALL_TAGS.add(TAG_BLOCKQUOTE);
        ALL_TAGS.add(TAG_BODY);
        ALL_TAGS.add(TAG_BR);
        ALL_TAGS.add(TAG_BUTTON);
        ALL_TAGS.add(TAG_CAPTION);
        ALL_TAGS.add(TAG_CENTER);
        ALL_TAGS.add(TAG_CITE);
        ALL_TAGS.add(TAG_CODE);
        ALL_TAGS.add(TAG_COL);
        ALL_TAGS.add(TAG_COLGROUP);
        ALL_TAGS.add(TAG_DD);
        ALL_TAGS.add(TAG_DEL);
        ALL_TAGS.add(TAG_DFN);
        ALL_TAGS.add(TAG_DIR);
        ALL_TAGS.add(TAG_DIV);
        ALL_TAGS.add(TAG_DL);
        ALL_TAGS.add(TAG_DT);
        ALL_TAGS.add(TAG_EM);
        ALL_TAGS.add(TAG_FIELDSET);
        ALL_TAGS.add(TAG_FONT);
        ALL_TAGS.add(TAG_FORM);
        ALL_TAGS.add(TAG_FRAME);
        ALL_TAGS.add(TAG_FRAMESET);
        ALL_TAGS.add(TAG_H1);
        ALL_TAGS.add(TAG_H2);
        ALL_TAGS.add(TAG_H3);
        ALL_TAGS.add(TAG_H4);
        ALL_TAGS.add(TAG_H5);
        ALL_TAGS.add(TAG_H6);
        ALL_TAGS.add(TAG_HEAD);
        ALL_TAGS.add(TAG_HR);
        ALL_TAGS.add(TAG_HTML);
        ALL_TAGS.add(TAG_I);
        ALL_TAGS.add(TAG_IFRAME);
        ALL_TAGS.add(TAG_IMG);
        ALL_TAGS.add(TAG_INPUT);
        ALL_TAGS.add(TAG_INS);
        ALL_TAGS.add(TAG_ISINDEX);
        ALL_TAGS.add(TAG_KBD);
        ALL_TAGS.add(TAG_LABEL);
        ALL_TAGS.add(TAG_LEGEND);
        ALL_TAGS.add(TAG_LI);
        ALL_TAGS.add(TAG_LINK);
        ALL_TAGS.add(TAG_MAP);
        ALL_TAGS.add(TAG_MENU);
        ALL_TAGS.add(TAG_META);
        ALL_TAGS.add(TAG_NOFRAMES);
        ALL_TAGS.add(TAG_NOSCRIPT);
        ALL_TAGS.add(TAG_OBJECT);
        ALL_TAGS.add(TAG_OL);
        ALL_TAGS.add(TAG_OPTGROUP);
        ALL_TAGS.add(TAG_OPTION);
        ALL_TAGS.add(TAG_P);
        ALL_TAGS.add(TAG_PARAM);
        ALL_TAGS.add(TAG_PRE);
        ALL_TAGS.add(TAG_Q);
        ALL_TAGS.add(TAG_S);
        ALL_TAGS.add(TAG_SAMP);
        ALL_TAGS.add(TAG_SCRIPT);
        ALL_TAGS.add(TAG_SELECT);
        ALL_TAGS.add(TAG_SMALL);
        ALL_TAGS.add(TAG_SPAN);
        ALL_TAGS.add(TAG_STRIKE);
        ALL_TAGS.add(TAG_STRONG);
        ALL_TAGS.add(TAG_STYLE);
        ALL_TAGS.add(TAG_SUB);
        ALL_TAGS.add(TAG_SUP);
        ALL_TAGS.add(TAG_TABLE);
        ALL_TAGS.add(TAG_TBODY);
        ALL_TAGS.add(TAG_TD);
        ALL_TAGS.add(TAG_TEXTAREA);
        ALL_TAGS.add(TAG_TFOOT);
        ALL_TAGS.add(TAG_TH);
        ALL_TAGS.add(TAG_THEAD);
        ALL_TAGS.add(TAG_TITLE);
        ALL_TAGS.add(TAG_TR);
        ALL_TAGS.add(TAG_TT);
        ALL_TAGS.add(TAG_U);
        ALL_TAGS.add(TAG_UL);
        ALL_TAGS.add(TAG_VAR);

        INLINE_TAGS=new ArrayList<String>();
        // Indices 0 to 3 are a, abbr, acronym and address.
        INLINE_TAGS.addAll(tagRange(0, 3));
        INLINE_TAGS.add(TAG_B);
        INLINE_TAGS.add(TAG_BIG);
        // Indices 15 to 18 are caption, center, cite and code.
        INLINE_TAGS.addAll(tagRange(15, 18));
        INLINE_TAGS.add(TAG_DFN);
        INLINE_TAGS.add(TAG_DIV);
        INLINE_TAGS.add(TAG_FONT);
        // Indices 34 to 39 are h1 through h6.
        INLINE_TAGS.addAll(tagRange(34, 39));
        INLINE_TAGS.add(TAG_I);
        INLINE_TAGS.add(TAG_KBD);
        INLINE_TAGS.add(TAG_LI);
        INLINE_TAGS.add(TAG_P);
        // Indices 65 to 68 are pre, q, s and samp.
        INLINE_TAGS.addAll(tagRange(65, 68));
        // Indices 71 to 74 are small, span, strike and strong.
        INLINE_TAGS.addAll(tagRange(71, 74));
        // Indices 76 and 77 are sub and sup.
        INLINE_TAGS.addAll(tagRange(76, 77));
        // Indices 87 to 89 are tt, u and ul.
        INLINE_TAGS.addAll(tagRange(87, 89));


        // Listed by name, so the order of ALL_TAGS does not affect it.
        BLOCK_TAGS=new ArrayList<String>();
        BLOCK_TAGS.add(TAG_DIV);
        BLOCK_TAGS.add(TAG_H1);
        BLOCK_TAGS.add(TAG_H2);
        BLOCK_TAGS.add(TAG_H3);
        BLOCK_TAGS.add(TAG_H4);
        BLOCK_TAGS.add(TAG_H5);
        BLOCK_TAGS.add(TAG_H6);
        BLOCK_TAGS.add(TAG_P);
        BLOCK_TAGS.add(TAG_PRE);
        BLOCK_TAGS.add(TAG_TABLE);
        BLOCK_TAGS.add(TAG_TD);
        BLOCK_TAGS.add(TAG_TH);
    }

    // end index is inclusive
    public static ArrayList<String> tagRange(int start, int end) {
        // Both bounds are indices into ALL_TAGS. A start greater than the end gives an empty list,
        // and an index past 90 throws IndexOutOfBoundsException from ArrayList.get. Example:
        // tagRange(76, 77) returns sub and sup.
        ArrayList<String> range=new ArrayList<String>();
        for (int i=start; i < end + 1; i++) {
            range.add(ALL_TAGS.get(i));
        }
        return range;
    }
}
