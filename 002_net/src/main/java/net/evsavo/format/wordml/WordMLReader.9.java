package net.evsavo.format.wordml;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.evsavo.document.CharProps;
import net.evsavo.document.ColorValue;
import net.evsavo.document.Element;
import net.evsavo.document.ElementBreak;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementContentControl;
import net.evsavo.document.ElementContentControlBase;
import net.evsavo.document.ElementContentControlTag;
import net.evsavo.document.ElementEoln;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementTab;
import net.evsavo.document.ElementText;
import net.evsavo.document.FontNames;
import net.evsavo.document.FormatInfo;
import net.evsavo.document.Measure;
import net.evsavo.document.TableStyle;
import net.evsavo.env.Check;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.env.xml.XmlBuffer;
import net.evsavo.format.OfficeDocument;
import net.evsavo.format.OpcPackage;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;

/**
 * Read a WordProcessingML document.
 */
public class WordMLReader implements OfficeDocument {
	/**
	 * The controls used for the children of each kind of element.
	 */
	private static Map documentControls;
	private static Map bodyControls;
	private static Map pControls;
	private static Map rControls;
	private static Map sdtControls;
	private static Map sdtPrControls;
	private static Map sdtContentControls;
	private static Map docPrControls;
	private static Map compatControls;
	private static Map docVarsControls;
	private static Map pPrControls;
	private static Map rPrControls;
	private static Map tblControls;
	private static Map trControls;
	private static Map tcControls;
	private static Map sectPrControls;
	private static Map settingsControls;
	private static Map stylesControls;

	private Map valueMap;
	private Measure measure;

	/**
	 * The id and end properties of each open content control.
	 */
	private LinkedList currentId = new LinkedList<>();
	private LinkedList currentStyle = new LinkedList<>();

	private TableStyle tableStyle;
	private ElementSection section;
	private int nestLevel;
	private int count;
	public ArrayList items;
	private FontNames fontNames;
	private CharProps charProps;
	private FormatInfo formatInfo;
	private int currentIndex = -1;
	private ByteArrayOutputStream outputBytes;

	/**
	 * The tag read for the current content control, or null.
	 */
	private BaseTag currentTag;

	private List entries = new ArrayList<>();
	private boolean inList;
	private int daughter;
	private int mode;

	/**
	 * Input flags.
	 */
	protected int flags;

	/**
	 * The data read from the WR_DATA document variables.
	 */
	protected ArrayList children;

	/**
	 * The tags read from the WR_TAGS document variables.
	 */
	protected ArrayList blocks;

	private boolean done;

	/**
	 * Captures the XML of the content control properties.
	 */
	private XmlBuffer buffer;

	private int dpi = 96;
	private String relationshipPrefix = "r";

	/**
	 * Tag text by the value of its content control tag.
	 */
	private Map tags = new HashMap<>();

	/**
	 * A callback for a particular tag.
	 */
	private static class WordMLControl {
		/**
		 * Start processing a tag.
		 *
		 * @exception WordMLException Thrown for any problem.
		 */
		void apply(final WordMLReader reader, final String name, final XmlAttributes attributes)
		throws WordMLException {}
		/**
		 * Process the text of a tag.
		 *
		 * @exception WordMLException Thrown for any problem.
		 */
		void apply(final WordMLReader reader, final String name, final String data)
		throws WordMLException {}
		/**
		 * Finish processing a tag.
		 *
		 * @exception TinyException Thrown for any problem.
		 * @exception WordMLException Thrown for any problem.
		 */
		void apply(final WordMLReader reader, final String name)
		throws TinyException, WordMLException {}
	}

	private static class symControl extends WordMLControl {
		void apply(final WordMLReader reader, final String name, XmlAttributes atts)
		throws WordMLException {
			// start a new style for this char, keeping the direction
			final boolean ltr = reader.current.currentStyle.getLtr().getValue();
			reader.current.currentStyle = new ElementChar(reader.current.currentStyle);
			reader.current.currentStyle.getLtr().setValue(ltr);
			reader.current.inTable = true;

			final String font = atts.getValue(reader.relPrefix + ":font");
			FontNames fn = reader.doc.getStyleSheet().findFont(font);
			if (fn == null)
				fn = addFont(reader, font);
			reader.current.currentStyle.getFont(4).setValue(fn.getName());

			reader.procPending();
			// the char attribute is a hex character code
			final String txt = String.valueOf((char)Integer.parseInt(atts.getValue(reader.relPrefix + ":char"), 16));
			reader.current.pendingRuns.add(new ElementText(txt));
			reader.current.currentStyle.getCharset().setValue(selectScriptFont(txt, reader.current.currentStyle));
		}
	}

	private static class r_tabControl extends WordMLControl {
		public void apply (final WordMLReader r, final String tag, final XmlAttributes atts) {
		   r.current.pendingRuns.add(new ElementTab());
	   }
   }

	private static class tControl extends WordMLControl {
		 /**
		 * Process the text of a tag.
		 */
		void apply(final WordMLReader reader, final String tag, final String name) {
			// read the next text
			if (!reader.current.inTable && !reader.current.currentStyle.equals(reader.current.startChar)) {
				reader.current.currentStyle = new ElementChar(reader.current.startChar);
				reader.current.currentStyle.getLtr().setValue(true);
				Element node = reader.getLastNode();
				if (node == null || node.getType() != 3)
					reader.current.pendingRuns.add(reader.current.currentStyle);
				else {
					((ElementChar)node).assign(reader.current.currentStyle, 47);
					reader.current.currentStyle = reader.current.endChar = (ElementChar)node;
				}
				reader.current.endChar = reader.current.currentStyle;
			}
			final Element node = reader.getLastNode();
			final ElementChar charStyle = reader.current.currentStyle;
			if (node != null && node.getType() == 9) {
				((ElementText)node).append(name);
				charStyle.getCharset().setValue(selectScriptFont(((ElementText)node).getText(), charStyle));
			} else {
				ElementText rc = new ElementText(name);
				reader.current.pendingRuns.add(rc);
				charStyle.getCharset().setValue(selectScriptFont(name, charStyle));
			}
		}
	}

	/**
	 * Read a line break, page break or column break.
	 */
	private static class brControl extends WordMLControl {
		public void apply (final WordMLReader reader, final String tag, final XmlAttributes atts) {
			final String typ = atts.getValue(reader.relPrefix + ":type");
			if (typ == null || typ.equals("textWrapping") || typ.equals("text-wrapping")) {
				final ElementEoln rc = new ElementEoln(1);
				final String clear = atts.getValue(reader.relPrefix + ":clear");
				if (clear != null) {
					if (clear.equals("all"))
						rc.setClear(1);
					else if (clear.equals("none"))
						rc.setClear(0);
					else if (clear.equals("left"))
						rc.setClear(2);
					else if (clear.equals("right"))
						rc.setClear(3);
				}
				reader.current.pendingRuns.add(rc);
			} else if (typ.equals("page")) {
				if (reader.daughter <= 0 && reader.diver() == null)
					reader.current.pendingRuns.add(new ElementBreak(1));
				else
					Check.trap(reader.daughter == 0);
			} else if (typ.equals("column")) {
				reader.current.pendingRuns.add(new ElementBreak(6));
            } else
                Check.trap();
		}

	}

	private static class rControl extends WordMLControl {
		public void apply (final WordMLReader reader, String tag, XmlAttributes atts) {
			if (!reader.current.para.isStyleApplied()) {
				reader.beginDown();
			}

			reader.push(rControls);
			reader.current.inTable = false;
		}
	}

	private static class sdtContentControl extends WordMLControl {
		public void apply (final WordMLReader reader, String tag, XmlAttributes atts) {
			reader.push(sdtContentControls);
		}
	}

	private static class tagControl extends WordMLControl {
		public void apply (final WordMLReader reader, String name, XmlAttributes atts)
		throws WordMLException {
			String val = atts.getValue(reader.relPrefix + ":val");
			            if (val == null)
                return; // valid - just no tag set
			val = val.trim();
			final String tag = (String)reader.tags.get(val);
			if (tag != null && (tag.startsWith("<wr:")
				|| tag.startsWith("</wr:")) && tag.endsWith(">")) {
				try {
					reader.currentTag = BaseTag.factory(tag, 0, false);
				} catch (TagException e) {
					throw new WordMLException(e, 2, reader.getFileName(), reader.loc());
				}
			}
        }
	}

	private static class sdtEndPrControl extends WordMLControl {
		/**
		 * Start processing a tag.
		 *
		 * @exception WordMLException Thrown for any problem.
		 */
		public void apply (final WordMLReader reader, String name, XmlAttributes atts)
		throws WordMLException {
			try {
				reader.buffer.start();
			} catch (IOException e) {
				throw new WordMLException(e, 2, reader.getFileName(), reader.loc());
			}
		}

		/**
		 * Finish processing a tag.
		 *
		 * @exception WordMLException Thrown for any problem.
		 */
		void apply(final WordMLReader reader, final String name)
		throws TinyException, WordMLException {
			try {
				reader.currentStyle.set(reader.currentStyle.size() - 1, reader.buffer.finish());
			} catch (IOException e) {
				throw new WordMLException(e, 2, reader.getFileName(), reader.loc());
			}
		}
	}

	private static class sdtPrControl extends WordMLControl {
		/**
		 * Start processing a tag.
		 *
		 * @exception WordMLException Thrown for any problem.
		 */
		public void apply (final WordMLReader reader, String name, XmlAttributes atts)
		throws WordMLException {
			try {
				reader.buffer.start();
				reader.push(sdtPrControls);
			} catch (IOException e) {
				throw new WordMLException(e, 2, reader.getFileName(), reader.loc());
			}
		}

		/**
		 * Finish processing a tag.
		 *
		 * @exception WordMLException Thrown for any problem.
		 */
		void apply(final WordMLReader reader, final String name)
		throws TinyException, WordMLException {
			try {
				reader.currentId.set(reader.currentId.size() - 1, reader.buffer.finish());
			} catch (IOException e) {
				throw new WordMLException(e, 2, reader.getFileName(), reader.loc());
			}
		}
	}

	private static class sdtControl extends WordMLControl {
		/**
		 * Start processing a tag.
		 *
		 * @exception WordMLException Thrown for any problem.
		 */
		public void apply (final WordMLReader reader, String name, XmlAttributes atts)
		throws WordMLException {
			reader.push(sdtControls);
			reader.currentId.add(null);
			reader.currentStyle.add(null);
			reader.saveCurrent(reader.current);
			reader.current.pendingRuns = new LinkedList<>();
			reader.current.depth = reader.current.para == null ? 7 : 6;
		}

		/**
		 * Finish processing a tag.
		 *
		 * @exception TinyException Thrown for any problem.
		 * @exception WordMLException Thrown for any problem.
		 */
		void apply(final WordMLReader reader, final String name)
		throws TinyException, WordMLException {
			final int type = reader.current.table != null ? 1
				: (reader.current.para != null ? 2
				: 3);
			final LinkedList inline = new LinkedList<>();
			final ElementContentControlBase cc;
			if (reader.currentTag != null) {
				cc = new ElementContentControlTag(type, (String)reader.currentId.remove(reader.currentId.size() - 1), (String)reader.currentStyle.remove(reader.currentStyle.size() - 1));
				((ElementContentControlTag)cc).setTag(reader.currentTag);
				if (reader.current.pendingRuns.size() >= 2) {
					inline.add(reader.current.pendingRuns.get(0));
					inline.add(reader.current.pendingRuns.get(1));
				}
			} else
				cc = new ElementContentControl(type, (String)reader.currentId.remove(reader.currentId.size() - 1), (String)reader.currentStyle.remove(reader.currentStyle.size() - 1), reader.current.pendingRuns);
			switch (reader.current.depth) {
			case 7:
				reader.restoreCurrent();
				reader.current.pendingRuns.addAll(inline);
				reader.current.pendingRuns.add(cc);
				break;
			case 8:
				reader.restoreCurrent();
				if (reader.current.row.getLastCell().getBody().size() == 0 && inline != null)
					reader.current.row.getLastCell().getBody().addAll(inline);
                else
                    Check.trap();
                reader.current.row.getLastCell().addBody(cc);
				break;
			default:
				reader.restoreCurrent();
				reader.current.pendingRuns.add(cc);
				break;
			}
			reader.currentTag = null;
			reader.tosh();
		}
	}

	private static class pControl extends WordMLControl {
		public void apply (final WordMLReader reader, String name, XmlAttributes atts) {
			reader.procPara();
			reader.push(pControls);

			reader.current.markStack.addFirst(reader.current.para.getProps());
		}

		/**
		 * Finish processing a tag.
		 *
		 * @param name Ignore.
		 */
		void apply(final WordMLReader reader, final String name) {
			if (!reader.current.para.isStyleApplied()) {
                reader.beginDown();
            }

			if (reader.inList && reader.current.para != null)
				reader.current.para.setCollapsed(true);
			reader.current.para = null;
			reader.current.startChar = reader.current.endChar = reader.current.currentStyle = null;
			reader.tosh();
			reader.current.markStack.removeFirst();
		}

	}

	private static class bodyControl extends WordMLControl {
		public void apply (final WordMLReader reader, final String tag, final XmlAttributes atts) {
			if (reader.mode == 7)
				reader.closeBlock();
			reader.push(bodyControls);
		}

		/**
		 * Finish processing a tag.
		 */
		void apply(final WordMLReader reader, final String name) {
			reader.endPrefixMapping(reader.doc.getStyleSheet().getSource());
		}

	}


	private static class backgroundControl extends WordMLControl {
		public void apply (final WordMLReader reader, final String tag, XmlAttributes atts) {
			final String schemeName = atts.getValue("w:themeColor");
			if (schemeName != null) {
				final ColorValue colorVal = new ColorValue(reader.theme.getColorFromClrMap("a:" + schemeName));
				colorVal.setThemeColor(schemeName);
				String tmpStr = atts.getValue("w:themeShade");
				if (tmpStr != null) {
					colorVal.setThemeShade(tmpStr);
					colorVal.setShade(tmpStr);
				}
				tmpStr = atts.getValue("w:themeTint");
				if (tmpStr != null) {
					colorVal.setThemeTint(tmpStr);
					colorVal.setTint(tmpStr);
				}
				reader.getContext().getStyleSheet().getPage().setBackColor(colorVal);
			} else {
				final String color = atts.getValue(reader.relPrefix + ":color");
				if (color != null && color.length() > 0)
					reader.getContext().getStyleSheet().getPage().setBackColor(parseHexColor("#" + color.toLowerCase()));
                else
                    Check.trap();
            }
		}
	}

	private static class noColumnBalanceControl extends WordMLControl {
		public void apply (final WordMLReader reader, final String tag, final XmlAttributes atts) {
			final String val = atts.getValue(reader.relPrefix + ":val");
			if (val == null) {  // if no value, assume property exists
				reader.doc.getStyleSheet().getNoColumnBalance().setValue(true);
				return;
			}
			reader.doc.getStyleSheet().getNoColumnBalance().setValue(!val.equals("off"));
		}
	}

	private static class doNotUseIndentAsNumberingTabStopControl extends WordMLControl {
		public void apply (final WordMLReader reader, final String tag, final XmlAttributes atts) {
			final String val = atts.getValue(reader.relPrefix + ":val");
			if (val == null) {  // if no value, assume property exists
				reader.doc.getStyleSheet().getUseIndentAsNumberingTabStop().setValue(false);
				return;
			}
			reader.doc.getStyleSheet().getUseIndentAsNumberingTabStop().setValue(val.equals("off"));
		}
	}

	/**
	 * Read a Wr document specific variable and turn it into a special meaning.
	 */
	private static class docVarControl extends WordMLControl {
		/**
		 * Start processing a tag.
		 *
		 * @param tag Ignore.
		 */
		public void apply (final WordMLReader reader, final String tag, final XmlAttributes atts) {
			final String name = atts.getValue(reader.relPrefix + ":name");
			if (name.startsWith("WR_TAGS")) {
				final String value = atts.getValue(reader.relPrefix + ":val");
				final int i = Integer.parseInt(name.substring(7));
				while (i >= reader.blocks.size())
					reader.blocks.add("");
				reader.blocks.set(i, value);
				return;
			} else if (!name.startsWith("WR_DATA"))
				return;
			if ((reader.flags & 1) == 0)
				return;
			final String value = atts.getValue(reader.relPrefix + ":val");
			if (value.length() == 0)
				return;
			if (name.equals("WR_DATA"))
				reader.children.add(value);
			else {
				final int i = Integer.parseInt(name.substring(7));
				while (i >= reader.children.size())
					reader.children.add("");
				reader.children.set(i, value);
			}
		}
	}

	private static class clrSchemeMappingControl extends WordMLControl {
		public void apply (final WordMLReader reader, final String tag, final XmlAttributes atts) {
			for (int i = 0; i < atts.getLength(); i++) {
				final String name = toSchemeName(atts.getQName(i));
				final String ever = toSchemeName(atts.getValue(i));
				if (!name.equals(ever))
					reader.doc.getStyleSheet().addColorMapping(name, ever);
			}
		}

		/**
		 * Replace any namespace prefix with "a:".
		 */
		private static String toSchemeName(String name) {
			final int colon = name.indexOf(':');
			if (colon != -1)
				name = name.substring(colon + 1);
			return "a:" + name;
		}
	}

	private static class docVarsControl extends WordMLControl {
		public void apply (final WordMLReader reader, String tag, XmlAttributes atts) {
			reader.push(docVarsControls);
		}
	}

	private static class compatControl extends WordMLControl {
		public void apply (final WordMLReader reader, String tag, XmlAttributes atts) {
			reader.push(compatControls);
		}
	}

	private static class evenAndOddHeadersControl extends WordMLControl {
		public void apply (final WordMLReader reader, final String tag, final XmlAttributes atts) {
			final String val = atts.getValue(reader.relPrefix + ":val");
			if (val == null) { // if no value, assume property exists
				reader.doc.getStyleSheet().setEvenAndOddHeaders(true);
				return;
			}
			reader.doc.getStyleSheet().setEvenAndOddHeaders(val.equals("on"));
		}
	}

	private static class defaultTabStopControl extends WordMLControl {
		public void apply (final WordMLReader reader, final String tag, final XmlAttributes atts) {
			final int width = Integer.parseInt(atts.getValue(reader.relPrefix + ":val"));
			reader.doc.getStyleSheet().setDefaultTabStop(width);
		}
	}

	private static class trackRevisionsControl extends WordMLControl {
		public void apply (final WordMLReader reader, final String tag, final XmlAttributes atts) {
			reader.doc.getStyleSheet().setTrackRevisions(true);
		}
	}

	private static class mirrorMarginsControl extends WordMLControl {
		public void apply (final WordMLReader reader, final String tag, final XmlAttributes atts) {
			final String val = atts.getValue(reader.relPrefix + ":val");
			if (val != null)
				reader.doc.getStyleSheet().setMirrorMargins(val.equals("on"));
			else
				reader.doc.getStyleSheet().setMirrorMargins(true);
		}
	}

	private static class displayBackgroundShapeControl extends WordMLControl {
		public void apply (final WordMLReader reader, final String tag, final XmlAttributes atts) {
			final String val = atts.getValue(reader.relPrefix + ":val");
			if (val != null)
				reader.doc.getStyleSheet().getDisplayBackgroundShape().setValue(val.equals("on") || val.equals("true") || val.equals("1"));
			else
				reader.doc.getStyleSheet().getDisplayBackgroundShape().setValue(true);
		}
	}

	private static class attachedTemplateControl extends WordMLControl {
		public void apply (final WordMLReader reader, final String tag, XmlAttributes atts) {
			final String val = atts.getValue(reader.relPrefix + ":val");
			if (val != null && val.length() > 0)
				reader.doc.getStyleSheet().getAttachedTemplate().setValue(val);
                else {
                    // otherwise the template is given by an external relationship
                    final String id = atts.getValue(reader.relationshipPrefix + ":id");
                    if (id == null || id.length() == 0)
                        return;
                    final String ourUrl = getRelsName(reader.opcPackage.getPartName());
                    final Map rels = reader.opcPackage.getRelationships(ourUrl);
                    final OpcPackage.Relationship rel = (OpcPackage.Relationship)rels.get(id);
                    if (rel != null && rel.getTargetMode().equals("External"))
                        reader.doc.getStyleSheet().getAttachedTemplate().setValue(rel.getTarget());
                }
            }
	}

	private static class docPrControl extends WordMLControl {
		public void apply (final WordMLReader reader, final String tag, final XmlAttributes atts) {
			reader.push(docPrControls);
		}

		void apply(final WordMLReader reader, final String name)
		throws TinyException, WordMLException {
			try {
				reader.tIni();
			} catch (UnsupportedEncodingException e) {
				throw new TinyException(e);
			}
		}
	}
}
