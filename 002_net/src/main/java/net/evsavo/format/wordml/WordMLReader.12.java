package net.evsavo.format.wordml;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.document.DifferentialStyleBuilder;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementSection;
import net.evsavo.document.FontNames;
import net.evsavo.document.ListDefinition;
import net.evsavo.document.ListLevel;
import net.evsavo.document.ParaSubCollection;
import net.evsavo.document.PptxAttrProperty;
import net.evsavo.document.SectionInfo;
import net.evsavo.env.Check;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeDocument;
import net.evsavo.util.AssertException;

public class WordMLReader implements OfficeDocument {

	static private int counter;
	static private Map documentMap;
	static private Map bodyMap;
	static private Map paraMap;
	static private Map runMap;
	static private Map rPrMap;
	static private Map pPrMap;
	static private Map tableMap;
	static private Map rowMap;
	static private Map cellMap;
	static private Map sectPrMap;
	static private Map stylesMap;
	static private Map defaultPropsMap;
	static private Map docDefaultsMap;
	static private Map numberingMap;
	static private Map lvlMap;
	static private Map lvlOverrideMap;
	static private Map listPrMap;
	static private Map numPrMap;
	static private Map fontsMap;
	static private Map settingsMap;

	private Map valueMap;
	private PptxAttrProperty attrProperty;
	private SectionInfo sectionInfo;
	private ElementSection section;
	private int level;
	public ArrayList children;
	private FontNames fontNames;
	private ListDefinition contentType;
	private ListLevel cellWidths;
	/**
	 * -1 means no level override is open, so new levels go to contentType rather than currentList.
	 */
	private int currentIndex = -1;
	private boolean flagged;
	private String officePrefix;
	private ByteArrayOutputStream buffer;
	private List pendingItems = new ArrayList();
	protected ArrayList items;
	private String defaultStyleId = "dt";
	
	/**
	 * Base for the element handlers. Every overload is a no-op so a handler overrides only the
	 * callbacks it needs. The single-string form runs when an element closes, and there handlers
	 * undo what their attribute form pushed on open.
	 */
	private static class WordMLControl {
		void apply(WordMLReader og, String s, XmlAttributes s1) throws WordMLException { }
		void apply(WordMLReader og, String s, String s1) throws WordMLException { }
		void apply(WordMLReader og, String s) throws TinyException, WordMLException { }
	}
	
	private static class listPrControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			og.pushControls(listPrMap);
		}

		void apply(WordMLReader og, String s) throws TinyException, WordMLException {
			og.endProps();
		}
	}
	
	private static class numPrControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			og.pushControls(numPrMap);
		}

		void apply(WordMLReader og, String s) throws TinyException, WordMLException {
			og.endProps();
		}
	}
	
	private static class widowControlControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			// The same on/off rule is used by the next three handlers. A missing val means true,
			// "off" or "0" means false, and any other value, such as "on" or "1", means true.
			String prop = s1.getValue(og.officePrefix + ":val");
			if (prop == null) {
				og.currentPos().para.getProps().getWidows().setValue(true);
			} else {
				og.currentPos().para.getProps().getWidows().setValue(
					!prop.equals("off") && !prop.equals("0"));
			}
		}
	}
	
	private static class pageBreakBeforeControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			String prop = s1.getValue(og.officePrefix + ":val");
			if (prop == null) {
				og.currentPos().para.getProps().getPageBreakBefore().setValue(true);
			} else {
				og.currentPos().para.getProps().getPageBreakBefore().setValue(
					!prop.equals("off") && !prop.equals("0"));
			}
		}
	}
	
	private static class keepLinesControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			String prop = s1.getValue(og.officePrefix + ":val");
			if (prop == null) {
				og.currentPos().para.getProps().getKeepTogether().setValue(true);
			} else {
				og.currentPos().para.getProps().getKeepTogether().setValue(
					!prop.equals("off") && !prop.equals("0"));
			}
		}
	}
	
	private static class keepNextControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			String prop = s1.getValue(og.officePrefix + ":val");
			if (prop == null) {
				og.currentPos().para.getProps().getKeepWithNext().setValue(true);
			} else {
				og.currentPos().para.getProps().getKeepWithNext().setValue(
					!prop.equals("off") && !prop.equals("0"));
			}
		}
	}
	
	private static class pStyleControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			//
			// paragraph style.
			//
			DifferentialStyleBuilder dsb = og.context.getStyleSheet().findStyle(s1.getValue(og.officePrefix + ":val"));
			if (og.currentStyle != null) {
				og.currentPos().para.assign(dsb.getPara());
				og.currentPos().para.getProps().getStyle().setValue(dsb.getStyleId());
				if (og.currentPos().lastChar != null)
					og.currentPos().lastChar.assign(dsb.getChar(), (1 + 2 + 4 + 8 + 32));
				if (og.currentStyle == null) {
					og.currentPos().startChar.assign(dsb.getChar(), (1 + 2 + 4 + 8 + 32));
					og.currentPos().endChar.assign(dsb.getChar(), (1 + 2 + 4 + 8 + 32));
				}
				return;
			}
			og.currentPos().para.getProps().getStyle().setValue(dsb.getStyleId());
			og.resetStyle();
		}
	}
	
	private static class pPrControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			// Inside a style the properties go to that style's paragraph. Inside docDefaults
			// (flagged) they go to the stylesheet's default paragraph. Otherwise they go to the
			// current paragraph.
			if (og.currentStyle != null) {
				// inside a style definition the properties go to the style's paragraph
				og.currentPos().para = og.currentStyle.getPara();
			} else if (og.flagged) {
				og.currentPos().para = og.context.getStyleSheet().getDefaultPara();
			}
			og.pushControls(pPrMap);
			
			// Pushed here and removed on close, so the markStack stays balanced with nested pPr
			// elements.
			og.currentPos().markStack.addFirst(og.currentPos().para.getProps());
		}
		void apply(WordMLReader og, String s) {
			// Only a style's paragraph is dropped. A body paragraph stays current after its
			// properties close.
			if (og.currentStyle != null)
				og.currentPos().para = null;
			og.currentPos().markStack.removeFirst();
		}
	}
	
	private static class style_nameControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			String name = s1.getValue(og.officePrefix + ":val");
			og.currentStyle.setName(name);
		}
	}
	
	private static class linkControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			og.currentStyle.setLink(s1.getValue(og.officePrefix + ":val"));
		}
	}
	
	private static class basedOnControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			og.currentStyle.setBasedOn(s1.getValue(og.officePrefix + ":val"));
		}
	}
	
	private static class styleControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			og.currentText = null;
			String name = og.context.getStyleSheet().addStyle(new DifferentialStyleBuilder(og.context));
			og.currentStyle = og.context.getStyleSheet().findStyle(name);
			String type = s1.getValue(og.officePrefix + ":type");
			// Type is mapped as paragraph 1, character 2, table 3, list or numbering 4. An unknown
			// type leaves the type unset, and the default flag is read only when a type is
			// present.
			if (type != null) {
				if (type.equals("paragraph")) {
					og.currentStyle.setType(1);
				} else if (type.equals("character")) {
					og.currentStyle.setType(2);
				} else if (type.equals("table")) {
					og.currentStyle.setType(3);
				} else if (type.equals("list") || type.equals("numbering")) {
					og.currentStyle.setType(4);
				} else {
					Check.unexpected();
				}
				String special = s1.getValue(og.officePrefix + ":default");
				if (special != null && (special.equals("on") || special.equals("1"))) {
					og.currentStyle.setDefault(true);
				}
				
			}
			og.currentStyle.setStyleId(s1.getValue(og.officePrefix + ":styleId"));
			og.currentStyle.getPara().getProps().getStyle().setValue(og.currentStyle.getStyleId());
			
			og.pushControls(defaultPropsMap);
	
			// Balanced by the removeFirst when the style element closes.
			og.currentPos().markStack.addFirst(og.currentStyle.getPara().getProps());

		}
		void apply(WordMLReader og, String s) {
			// Only a root paragraph style, one with no basedOn, is filled from the stylesheet
			// defaults.
			if (og.currentStyle.getBasedOn() == null && og.currentStyle.getType() == 1) {
				// base style - set any unset character properties to defaults (base stylesheet)

				og.currentStyle.getChar().assign(og.context.getStyleSheet().getDefaultChar(),
					(0 + 2 + 4 + 16));
				og.currentStyle.getPara().assign(og.context.getStyleSheet().getDefaultPara(),
					(0 + 2 + 4 + 16));
				
				// Each of the three font sizes is handled on its own. An unset one takes the
				// default character size when that is set, else 20.
				for (int i = 0; i < 3; i++) {
					if (og.currentStyle.getChar().getFontSize(i).isSet())
						continue;
					if (og.context.getStyleSheet().getDefaultChar().getFontSize(i).isSet())
						og.currentStyle.getChar().getFontSize(i).setValue(og.context.getStyleSheet().getDefaultChar().getFontSize(i).getValue());
					else
						og.currentStyle.getChar().getFontSize(i).setValue(20);
				}
			}
			if (og.currentStyle.getLinkedPara() != null) {
				if (og.currentStyle.getPara().getLtr().getValue() == false) {
					// a right-to-left style makes its linked paragraph right-to-left as well
					og.currentStyle.getLinkedPara().getLtr().setValue(false);
				}
			}
			// Clearing currentStyle, para and lastChar here keeps the next style or body content
			// from writing into this style.
			og.currentStyle = null;
			og.currentPos().para = null;
			og.currentPos().lastChar = null;
			og.currentPos().markStack.removeFirst();
		}
	}
	
	private static class pPrDefaultControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			og.pushControls(defaultPropsMap);
		}
	}
	
	private static class rPrDefaultControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			og.pushControls(defaultPropsMap);
		}
	}
	
	private static class docDefaultsControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			// Stays true until docDefaults closes, so pPr handlers can route properties to the
			// default paragraph.
			og.flagged = true;
			og.pushControls(docDefaultsMap);
		}
		void apply(WordMLReader og, String s) throws TinyException, WordMLException {
			og.flagged = false;
			og.currentPos().lastChar = null;
			og.currentPos().para = null;
		}
	}
	
	private static class stylesControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			og.pushControls(stylesMap);
		}
		void apply(WordMLReader og, String s) {
			// Fixup list levels
			for (Iterator entries = og.lvlStyleMap.entrySet().iterator(); entries.hasNext(); ) {
				Map.Entry entry = (Map.Entry)entries.next();
				DifferentialStyleBuilder dsb = og.context.getStyleSheet().findStyle((String)entry.getKey());
				((ListLevel)entry.getValue()).setStyle(dsb.getStyleId());
				if (dsb.getPara().getListIndex().isSet())
					og.context.getStyleSheet().getList(dsb.getPara().getListIndex().getValue()).setReferenced(true);
			}

			// walk up the basedOn chain looking for a list index
			for (Iterator ss = og.context.getStyleSheet().getAllStyles().iterator(); ss.hasNext(); ) {
				DifferentialStyleBuilder dsb = (DifferentialStyleBuilder)ss.next();
				DifferentialStyleBuilder original = dsb;
				// The chain is walked toward the root until it reaches a style with a list index
				// or one with no basedOn. The first index found is copied onto the starting style
				// only, and a style already holding an index is left unchanged.
				while (!dsb.getPara().getListIndex().isSet() && dsb.getBasedOn() != null) {
					dsb = og.context.getStyleSheet().findStyle(dsb.getBasedOn());
					if (dsb.getPara().getListIndex().isSet()) {
						original.getPara().getListIndex().setValue(dsb.getPara().getListIndex().getValue());
						break;
					}
				}
			}
			
			// Linking runs after list indexes have been copied down the chains.
			for (Iterator ss = og.context.getStyleSheet().getAllStyles().iterator(); ss.hasNext(); ) {
				DifferentialStyleBuilder dsb = (DifferentialStyleBuilder)ss.next();
				og.linkStyle(dsb, dsb.getBasedOn());
			}
		}
	}
	
	private static class lvlJcControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			og.cellWidths.setJustify(parseJcChar(s1.getValue(og.officePrefix + ":val")));
		}
	}
	
	private static class lvlTextControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			String src = s1.getValue(og.officePrefix + ":val");
			if (src == null) {
				Check.unexpected();
				src = "";
			}
			// "%n" placeholders become the digit n; indices holds the position of each level's digit
			StringBuffer newSrc = new StringBuffer();
			List indices = new ArrayList();
			for (int i = 0; i < src.length(); i++) {
				// A trailing '%' has no following character and is copied as is.
				if (src.charAt(i) == '%' && i != src.length() - 1) {
					i++;
					char c = src.charAt(i);
					if (!Character.isDigit(c)) {
						// a '%' followed by a non-digit is copied as that character
						newSrc.append(c);
					} else {
						// '1' maps to level 0, '2' to level 1, and so on.
						int index = c - '1';
						while (indices.size() <= index)
							indices.add(new Integer(-1));
						indices.set(index, new Integer(newSrc.length()));
						newSrc.append(c);
					}
				} else {
					newSrc.append(src.charAt(i));
				}
			}
			int[] indices2 = new int[indices.size()];
			for (int i = 0; i < indices2.length; i++) {
				indices2[i] = ((Integer)indices.get(i)).intValue();
			}
			og.cellWidths.setText(newSrc.toString());
			og.cellWidths.setPlaceholders(indices2);
		}
	}
	
	private static class lvlRestartControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			og.cellWidths.getRestart().setValue(Integer.parseInt(s1.getValue(og.officePrefix + ":val")));
		}
	}
	
	private static class lvlpStyleControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			String name = s1.getValue(og.officePrefix + ":val");
			// Only the name is stored here. It is resolved to a style id when the styles element
			// closes.
			og.lvlStyleMap.put(name, og.cellWidths);
		}
	}
	
	private static class nfcControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			og.cellWidths.setFormatCode(Integer.parseInt(s1.getValue(og.officePrefix + ":val")));
		}
	}
	
	private static class startControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			og.cellWidths.getStart().setValue(Integer.parseInt(s1.getValue(og.officePrefix + ":val")));
		}
	}
	
	private static class suffControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			String val = s1.getValue(og.officePrefix + ":val");
			// Mapped as tab 0, space 1, nothing 2. Any other value leaves the suffix unset, and
			// the val attribute must be present.
			if (val.equals("tab"))
				og.cellWidths.getSuffix().setValue(0);
			else if (val.equals("nothing"))
				og.cellWidths.getSuffix().setValue(2);
			else if (val.equals("space"))
				og.cellWidths.getSuffix().setValue(1);
			else
				Check.unexpected();
		}
	}
	
	private static class numFmtControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			og.cellWidths.setFormatName(s1.getValue(og.officePrefix + ":val"));
		}
	}
	
	private static class lvlControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			// Levels must arrive in order, since ilvl has to equal the number of levels already on
			// the list. Inside an override it must also match the override's ilvl.
			int ilvl = Integer.parseInt(s1.getValue(og.officePrefix + ":ilvl"));
			// Levels inside an override go to currentList, all others to contentType.
			ParaSubCollection lst = (og.currentIndex == -1 ? og.contentType : og.currentList);
			AssertException._assert(ilvl == lst.sublistValues().size());
			AssertException._assert(og.currentIndex == -1 || og.currentIndex == ilvl);
			og.pushControls(lvlMap);
			og.cellWidths = new ListLevel(og.context.getStyleSheet(), lst.sublistValues().size());
			og.cellWidths.setFormatCode(0);
			// Starts at the default paragraph's first tab stop. When the level's own paragraph
			// properties set tabs, this is replaced on close by the last of them.
			og.cellWidths.getTabStop().setValueNoDirty(og.context.getStyleSheet().getDefaultPara().getProps().getNextTab(0).getPosition());
			lst.addSublist(og.cellWidths);
			og.currentPos().lastChar = og.cellWidths.getChar();
			// A scratch paragraph collects the level's pPr. Its indents and tabs are copied into
			// the level on close and it is then dropped.
			og.currentPos().para = new ElementPara(og.context.getStyleSheet());

			og.currentPos().markStack.addFirst(og.currentPos().para.getProps());
		}
		void apply(WordMLReader og, String s) {
			og.cellWidths.getFirstIndent().assign(og.currentPos().para.getProps().getFirstIndent(), (1 + 2 + 4 + 8 + 32));
			og.cellWidths.getLeftIndent().assign(og.currentPos().para.getProps().getLeftIndent(), (1 + 2 + 4 + 8 + 32));
			if (og.currentPos().para.getProps().hasSetTabs())
				og.cellWidths.getTabStop().setValue(og.currentPos().para.getProps().getTab(og.currentPos().para.getProps().getNumAllTabs() - 1).getPosition());
			og.cellWidths = null;
			og.currentPos().para = null;

			og.currentPos().markStack.removeFirst();
		}
	}
	
	private static class listStyleLinkControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			og.contentType.getListStyleLink().setValue(s1.getValue(og.officePrefix + ":val"));
		}
	}
	
	private static class styleLinkControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			og.contentType.getStyleLink().setValue(s1.getValue(og.officePrefix + ":val"));
		}
	}
	
	private static class list_nameControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			og.contentType.setName(s1.getValue(og.officePrefix + ":val"));
		}
	}
	
	private static class tmplControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			// Parsed as a long and narrowed, so all eight-digit hex values fit. For example
			// "FFFFFFFF" becomes -1, where Integer.parseInt would reject it.
			og.contentType.setTemplate((int)Long.parseLong(s1.getValue(og.officePrefix + ":val"), 16));
		}
	}
	
	private static class pltControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			String val = s1.getValue(og.officePrefix + ":val");
			// Both the capitalised and the lower-case spellings are accepted. Any other value
			// leaves the level type unset.
			if (val.equals("SingleLevel") || val.equals("singleLevel"))
				og.contentType.setLevelType(0);
			else if (val.equals("Multilevel") || val.equals("multilevel"))
				og.contentType.setLevelType(1);
			else if (val.equals("HybridMultilevel") || val.equals("hybridMultilevel"))
				og.contentType.setLevelType(2);
			else
				Check.unexpected();
		}
	}
	
	private static class lvlOverrideControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			og.pushControls(lvlOverrideMap);
			// Set after the controls are pushed and reset to -1 on close, so nested lvl elements
			// see which level is being overridden.
			og.currentIndex = Integer.parseInt(s1.getValue(og.officePrefix + ":ilvl"));
		}
		void apply(WordMLReader og, String s) throws TinyException, WordMLException {
			og.currentIndex = -1;
		}
	}
	
	private static class ilstControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			int val = Integer.parseInt(s1.getValue(og.officePrefix + ":val"));
			// The val must be a key already in numIdMap. It is mapped to the list index used by
			// the stylesheet.
			Integer i = ((Integer)og.numIdMap.get(new Integer(val)));
			og.currentList.setListIndex(i.intValue());
			og.currentList.update();
		}
	}
	
}
