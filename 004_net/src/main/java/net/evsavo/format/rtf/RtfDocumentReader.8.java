package net.evsavo.format.rtf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import net.evsavo.document.Border;
import net.evsavo.document.Element;
import net.evsavo.document.ElementBreak;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementEoln;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementSection;
import net.evsavo.document.HeaderInfo;
import net.evsavo.document.ListCounter;
import net.evsavo.document.ListLevel;
import net.evsavo.document.Style;
import net.evsavo.env.DebugTrap;
import net.evsavo.format.TemplateLoader;

/**
 * This turns a RTF document into a document model.
 */
public class RtfDocumentReader implements TemplateLoader
{
	private LinkedList tabStops;
	private ElementChar appendChar;
	private ElementChar assignChar;
	private ElementSection section;
	private int listIndex = -1;
	private Border border;
	private int cellIndex;
	public int dpi = 96;
	ArrayList entries = new ArrayList<>();
	// alignment of the next tab stop.
	private char tabAlign = 'l';

	/**
	 * This handles one RTF control word by changing the reader's state. tok.param holds the
	 * numeric argument and tok.text the word itself.
	 */
	private interface RtfControl {
		void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException;
	}

	private static class RtfTableLevelControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			// A level of 0 or below is ignored. The open row is closed only when changing from a
			// level other than 0.
			if (tok.param <= 0)
				return;
			reader.tokens.setKeepEscapes(false);
			if (reader.getCurrentTable().getLevel() != tok.param) {
				// wrap up the last row before changing the nesting level.
				if (reader.getCurrentTable().getLevel() != 0)
					reader.closeRow();
				reader.getCurrentTable().setLevel(tok.param);
			}
		}
	};

	private static class RtfIsTableControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			reader.tokens.setKeepEscapes(false);
			if (!reader.justGotTable) {
				// The previous row is fetched before closeRow runs. Each of its cells then hands
				// its properties to the cell at the same index in the current row, and cells are
				// added when the current row is shorter. Extra cells in the current row keep their
				// own properties.
				ElementRow rowInfo = reader.getPreviousRow();
				reader.closeRow();
	 			if (rowInfo != null) {
					RowInfoCopy:
					{
						ElementRow rowInfoFirst = reader.getCurrentRow();
						if (rowInfoFirst != null) {
							// for RTF we need to copy the cell properties as they rarely (never?) restate it.
							for (int it = 0; it < rowInfo.getNumCells(); it++) {
								ElementCell itTemp;
								if (rowInfoFirst.getNumCells() > it)
									itTemp = rowInfoFirst.getCell(it);
								else {
									itTemp = new ElementCell();
									rowInfoFirst.addCell(itTemp);
								}
								itTemp.getProps().assign(rowInfo.getCell(it).getProps());
							}
						}
					}
				}
			}
		}
	};

	private static class RtfCellBreakControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			// Only the word "cell" resets the nesting level to 1. Other words that share this
			// handler keep the current level.
			if (tok.text.equals("cell"))
				reader.getCurrentTable().setLevel(1);

			// A cell that continues a vertical merge keeps none of its own content.
			if (reader.getCurrentCell().isLastVertMerged())
				reader.getCurrentCell().getBody().clear();
			else {
				// drop trailing elements that follow the cell's last paragraph.
				if ((reader.getElements().size() > 2) && (reader.getLastElement().getTypeCode() == 3)) {
					reader.removeLastElement();
					// Type 6 is cast to ElementPara below. A paragraph is removed here only when
					// it directly precedes the removed type 3 element.
					if (reader.getLastElement().getTypeCode() == 6)
						reader.removeLastElement();
				}
				DebugTrap.checkIf(reader.getCurrentCell().getBody().size() == 0);

				LinkedList arr = reader.getCurrentCell().getBody();
				// A body of at most two elements gets zero leading on its first paragraph, and
				// that paragraph is no longer collapsed. An empty body first gets
				// finishPara(false).
				if (arr.size() <= 2) {
					if (arr.size() == 0)
						reader.finishPara(false);
					Element pItem = (Element) arr.getFirst();
					if (pItem.getTypeCode() == 6) {
						((ElementPara) pItem).setLeading(0);
						((ElementPara) pItem).setCollapsed(false);
					}
				}
			}

			reader.finishCell();
			// This checks the cell that getCurrentCell returns after finishCell. A new paragraph
			// is started only when that cell has no vertical merge parent.
			if (reader.getCurrentCell().getVertMergeParent() == null)
				reader.finishPara(true);
		}
	};

	private static class RtfRowNumberControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			reader.getCurrentRow().setRowBand(tok.param);
		}
	};

	private static class RtfEndRowControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			// finish(true) runs before finishRow, so open content is wrapped up before the row is
			// closed.
			reader.finish(true);
	 		reader.finishRow();
		}
	};

	private static class RtfNewParaControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			reader.tokens.setKeepEscapes(false);
			reader.finishPara(false);
		}
	};

	private static class RtfNewLineControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			reader.addElement(new ElementEoln(1));
		}
	};
  
	/**
	 * Like the other paragraph controls, this does nothing when there is no last paragraph.
	 */
	private static class RtfLtrParaControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			ElementPara pw = reader.getLastPara();
			if (pw != null)
				pw.getLtr().setValue(true);
		}
	};
  
	private static class RtfRtlParaControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			ElementPara pw = reader.getLastPara();
			if (pw != null)
				pw.getLtr().setValue(false);
		}
	};

	/**
	 * An alignment or leader set before this control applies to one tab stop only. Both are reset
	 * after a paragraph tab even when there is no paragraph. The list level branch returns early
	 * and leaves them pending.
	 */
	private static class RtfTabSetControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			// try as next Tab, else paragraph.
			ListLevel ji = reader.getCurrentListLevel();
			if (ji != null) {
				ji.getTab().setValue(tok.param);
				return;
			}

			ElementPara pi = reader.getLastPara();
			if (pi != null)
				pi.getProps().addTab(tok.param, reader.tabAlign, reader.tabLeader);
			reader.tabAlign = 'l';
			reader.tabLeader = ' ';
		}
	};
  
	/**
	 * This only records a leader; the next tab position control consumes it.
	 */
	private static class RtfTabUnderLeaderControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			reader.tabLeader = '_';
		}
	};
  
	private static class RtfTabHyphenLeaderControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			reader.tabLeader = '-';
		}
	};
  
	private static class RtfTabDotLeaderControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			reader.tabLeader = '.';
		}
	};
  
	private static class RtfTabRightAlignControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			reader.tabAlign = 'r';
		}
	};
  
	private static class RtfTabCenterAlignControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			reader.tabAlign = 'c';
		}
	};
  
	private static class RtfPageBreakBeforeControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			ElementPara pw = reader.getLastPara();
			if (pw != null)
				pw.getProps().getPageBreakBefore().setValue(true);
		}
	};
  
	private static class RtfKeepNextControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			ElementPara pw = reader.getLastPara();
			if (pw != null)
				pw.getProps().getKeepWithNext().setValue(true);
		}
	};
  
	private static class RtfKeepControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			ElementPara pw = reader.getLastPara();
			if (pw != null)
				pw.getProps().getKeepTogether().setValue(true);
		}
	};
  
	private static class RtfWidowsOffControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			ElementPara pw = reader.getLastPara();
			if (pw != null)
				pw.getProps().getWidows().setValue(false);
		}
	};
  
	private static class RtfWidowsParaControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			ElementPara pw = reader.getLastPara();
			if (pw != null)
				pw.getProps().getWidows().setValue(true);
		}
	};
  
	private static class RtfSpaceMultControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			ElementPara pw = reader.getLastPara();
			if (pw != null) {
				// A parameter of 1 sets rule 0 and fills in 240 only if no spacing was given,
				// without marking it dirty. Any other parameter changes only a rule of 0, to 1.
				if (tok.param == 1) {
					pw.getProps().getSpaceRule().setValue(0);
					if (!pw.getProps().getSpaceBetween().isSet())
						pw.getProps().getSpaceBetween().setValueNoDirty(240);
				}
				else if (pw.getProps().getSpaceRule().getValue() == 0) {
					DebugTrap.check();
					pw.getProps().getSpaceRule().setValue(1);
				}
			}
		}
	};
  
	private static class RtfSpaceBetweenControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			ElementPara pw = reader.getLastPara();
			if (pw != null) {
				// A negative value is stored as its magnitude with rule -1. For example, -360
				// gives a spacing of 360 with rule -1, while 240 or 0 gives rule 1.
				pw.getProps().getSpaceBetween().setValue(Math.abs(tok.param));
				pw.getProps().getSpaceRule().setValue(tok.param < 0 ? -1 : 1);
			}
		}
	};
  
	private static class RtfSpaceBeforeControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			ElementPara pw = reader.getLastPara();
			if (pw != null)
				pw.getProps().getSpaceBefore().setValue(tok.param);
		}
	};
  
	private static class RtfSpaceAfterControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			ElementPara pw = reader.getLastPara();
			if (pw != null)
				pw.getProps().getSpaceAfter().setValue(tok.param);
		}
	};
  
	/**
	 * A style being defined takes the number first. Inside a list level the control is ignored.
	 * Otherwise the name is applied and formatting propagated, but only when both the paragraph
	 * and the style exist.
	 */
	private static class RtfParaStyleControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			// try as style definition, list level, then plain paragraph.
			Style fi = reader.infoCursor;
			if (fi != null) {
				fi.setNum(tok.param);
				return;
			}

			if (reader.getCurrentListLevel() != null)
				return;

			ElementPara pi = reader.getLastPara();
			fi = reader.getDocument().getStyle2(tok.param);
			if ((pi != null) && (fi != null)){
				pi.getProps().getStyle().setValue(fi.getName());
				reader.propagateFormatting(pi, fi);
			}
		}
	};
  
	private static class RtfParaTableStyleControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			// Outside a style definition this control does nothing.
			Style fi = reader.infoCursor;
			if (fi != null) {
				fi.setStyleType(3); 
				fi.setNum(tok.param);
			}
		}
	};
  
	private static class RtfParaCharStyleControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			Style fi = reader.infoCursor;
			if (fi != null) {
				fi.setStyleType(2);
				fi.setNum(tok.param);
				return;
			}

			fi = reader.getDocument().getStyle2(tok.param);
			// The control is skipped when the style is unknown or already current. Otherwise both
			// charInfo and the element from getCharInfo get the new name.
			if ((fi == null) || (fi.getName().equals(reader.charInfo.getStyle())))
				return;
			reader.charInfo.setStyle(fi.getName());

			ElementChar pItem = reader.getCharInfo();
			if (pItem != null)
				pItem.setStyle(fi.getName());
		}
	};
  
	private static class RtfStyleLinkControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			Style fi = reader.infoCursor;
			if (fi != null)
				fi.setLinkStyle(""+(tok.param));
		}
	};
  
	private static class RtfDefParaControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			reader.finish(true);
			reader.tokens.setKeepEscapes(false);

			ElementPara pw = reader.getLastPara();
			if (pw != null) {
				// The collapsed flag is saved across reset; every other paragraph property goes
				// back to its default.
				boolean collapsed = pw.isCollapsed();
				pw.reset();
				pw.setCollapsed(collapsed);
			}
		}
	};
  
	private static class RtfColumnBreakControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			// Breaks are dropped right after a table start or a list paragraph. Here both cases
			// hit DebugTrap, while the page break skips it for tables.
			if (reader.justGotTable){
				DebugTrap.check();
				return;
			}
			if (reader.justGotListPara){
				DebugTrap.check();
				return;
			}
			reader.addElement(new ElementBreak(6));
		}
	};
  
	private static class RtfPageBreakControl implements RtfControl {
		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			if (reader.justGotTable)
				return;
			if (reader.justGotListPara){
				DebugTrap.check();
				return;
			}
			reader.addElement(new ElementBreak(1));
		}
	};
  
  	private static class RtfParaOutlineLevelControl implements RtfControl {
  		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
  			Style fi = reader.infoCursor;
			if (fi != null){
				fi.getPara().getOutlineLevel().setValue(tok.param);
				return;
			}
			ElementPara pw = reader.getLastPara();
			if (pw != null)
				pw.getOutlineLevel().setValue(tok.param);
		}
	};
  
  	private static class RtfParaLevelControl implements RtfControl {
  		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
  			ElementPara pw = reader.getLastPara();
			if (pw != null)
				pw.getListLevel().setValue(tok.param);
		}
	};
  
  	private static class RtfListIndexControl implements RtfControl {
  		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			// try as style definition, list counter, then plain paragraph.
			Style fi = reader.infoCursor;
			// Giving a list index also sets level 0 when the level is still -1. A level that was
			// already set is kept.
			if (fi != null) {
				fi.getPara().getListIndex().setValue(tok.param);
				if (fi.getPara().getListLevel().getValue() == -1)
					fi.getPara().getListLevel().setValue(0);
				return;
			}

			// A list counter being read takes the index before any paragraph does.
			ListCounter di = reader.getListCount();
			if (di != null) {
				di.setListIndex(tok.param);
				return;
			}

			ElementPara pw = reader.getLastPara();
			if (pw != null){
				pw.getListIndex().setValue(tok.param);
				if (pw.getListLevel().getValue() == -1)
					pw.getListLevel().setValue(0);
			}
		}
	};
  
  	/**
  	 * For a paragraph that is not left to right, the right indent is also added to the first
  	 * indent. The direction is read as it stands when this control arrives, so a later direction
  	 * control does not redo this.
  	 */
  	private static class RtfRightIndentControl implements RtfControl {
  		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
  			ElementPara pw = reader.getLastPara();
			if (pw != null) {
				if (!pw.getLtr().getValue())
					pw.getProps().getFirstIndent().setValue(pw.getProps().getFirstIndent().getValue() + tok.param);
				pw.getProps().getRightIndent().setValue(tok.param);
			}
		}
	};
  
  	private static class RtfLeftIndentControl implements RtfControl {
  		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
  			// add to both first and next line.
			ListLevel ji = reader.getCurrentListLevel();
			if (ji != null) {
				ji.getFirstIndent().setValue(ji.getFirstIndent().getValue() + tok.param);
				ji.getLeftIndent().setValue(tok.param);
				return;
			}

			ElementPara pw = reader.getLastPara();
			if (pw != null) {
				// This mirrors the right indent control. Only left-to-right paragraphs add the
				// left indent to the first indent.
				if (pw.getLtr().getValue())
					pw.getProps().getFirstIndent().setValue(pw.getProps().getFirstIndent().getValue() + tok.param);
				pw.getProps().getLeftIndent().setValue(tok.param);
			}
 		}
 	};
  
  	/**
  	 * The value is added to the first indent, not assigned. In a left-to-right paragraph the left
  	 * indent control adds to the first indent too, so the order of the two does not matter: first
  	 * -360 with left 720 gives a first indent of 360 either way.
  	 */
  	private static class RtfFirstIndentControl implements RtfControl {
  		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			ListLevel ji = reader.getCurrentListLevel();
			if (ji != null) {
				ji.getFirstIndent().setValue(ji.getFirstIndent().getValue() + tok.param);
				return;
			}

			ElementPara pw = reader.getLastPara();
			if (pw != null)
				pw.getProps().getFirstIndent().setValue(pw.getProps().getFirstIndent().getValue() + tok.param);
		}
	};
  
  	private static class RtfFlushRightControl implements RtfControl {
  		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
  			ElementPara pw = reader.getLastPara();
			if (pw != null)
				pw.getProps().getAlignment().setValue('r');  // right
		}
	};
  
  	private static class RtfFlushLeftControl implements RtfControl {
  		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
  			ElementPara pw = reader.getLastPara();
			if (pw != null)
				pw.getProps().getAlignment().setValue('l');	// left
		}
	};
  
  	private static class RtfFlushJustifyControl implements RtfControl {
  		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
  			ElementPara pw = reader.getLastPara();
			if (pw != null)
				pw.getProps().getAlignment().setValue('j');  // justify
		}
	};
  
  	private static class RtfFlushCenterControl implements RtfControl {
  		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
  			ElementPara pw = reader.getLastPara();
			if (pw != null)
				pw.getProps().getAlignment().setValue('c');  // center
		}
	};
  
  	private static class RtfFooterPosControl implements RtfControl {
  		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
			reader.section.getMarginFooter().setValue(tok.param);
		}
	};
  
  	private static class RtfFooterFControl implements RtfControl {
  		public void apply(RtfDocumentReader reader, RtfToken tok) throws IOException, RtfException {
  			HeaderInfo footer = reader.section.getHeader(5);
			// a footer with content already exists, so skip this one.
			if ((footer != null) && (footer.hasElements())) {
				reader.tokens.skipGroup();
				return;
			}
  			// Open content is finished before the new handler is pushed. The handler's store is
  			// registered as the footer before it receives elements.
  			reader.finish(true);
			ElementStackHandler selements = new ElementStackHandler(reader);
			reader.section.setHeader(5, selements.getElementStore());
			reader.pushHandler(selements);
		}
	};
  
}
