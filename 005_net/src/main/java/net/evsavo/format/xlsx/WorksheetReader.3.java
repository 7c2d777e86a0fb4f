package net.evsavo.format.xlsx;
import java.util.Map;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.Document;
import net.evsavo.document.ElementDeque;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.RgbColor;
import net.evsavo.document.TableStyle;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.excel.XlsFont;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseReader;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.format.OpcPackageReader;
import net.evsavo.format.wordml.WordMLException;

import org.apache.log4j.Logger;

/**
 * Reads spreadsheet style markup through handler classes. The handlers are static nested classes
 * with no fields of their own; everything they change lives on the reader passed in, or on the
 * document it reaches.
 */
public class WorksheetReader extends BaseReader {
	private static Map elementMap;
	private static Map dxfFontControls;
	private static Map fillsControls;
	private static Map fillControls;
	private static Map bordersControls;
	private static Map borderControls;
	private static Map patternFillControls;
	private static Map cellStyleXfsControls;
	private static Map handlerMap;
	private static Map lookupMap;
	private static Map nameMap;
	private static Map valueMap;
	private static Map indexMap;
	private static Map keyMap;
	private static Map entryMap;
	private static Map tableMap;
	private static Map codeMap;
	private static Map typeMap;
	private static Map propertyMap;
	/**
	 * When non-null, the border, fill and pattern handlers write into this style instead of the
	 * workbook's last border or fill. The dxf font end handler requires it to be set.
	 */
	public TableStyle tableStyle;
	private Document document;
	private boolean flag;
	private ElementDeque elementDeque = new ElementDeque();

	/**
	 * Logger for this class
	 */
	private static Logger log = Logger.getLogger(WorksheetReader.class);

	private int size;
	private int count = 0;
	private int index = -1;
	private FontAttributes fontAttributes;
	private Border currentBorder;
	private boolean inCellStyleXfs;
	private ElementBlock elementBlock;
	OpcPackageReader packageReader;
	private float factor = 111.5F;
	private static Map mappingTable;

	/**
	 * A class representing what to do on an element.
	 */
	private static class XlsxControl {
		/**
		 * What we do on a start tag.
		 */
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) throws WordMLException, TinyException {
		}

		/**
		 * What we do on characters.
		 */
		void handleText(WorksheetReader reader, String namespaceURI, String ch) throws WordMLException {
		}

		/**
		 * What we do on an end tag.
		 */
		void endElement(WorksheetReader reader, String namespaceURI) throws TinyException, WordMLException {
		}
	}

	/**
	 * While inside cellStyleXfs, the flag is set and the child handlers for that element are
	 * pushed.
	 */
	private static class excel_cellStyleXfsControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			reader.inCellStyleXfs = true;
			reader.pushControls(cellStyleXfsControls);
		}
		@Override
		void endElement(WorksheetReader reader, String namespaceURI) throws TinyException, WordMLException {
			// The flag is cleared when the element closes.
			reader.inCellStyleXfs = false;
		}
	}

	private static class excel_border_colorControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			String val = atts.getValue("theme");
			// A theme index takes precedence over rgb. calculateColor runs only after the theme
			// index and tint are set on the color.
			if ((val != null) && (val.length() > 0)) {
				int idx = Integer.parseInt(val);
				RgbColor rgb = reader.getDocument().getHeader().getTheme().getIndexedThemeColor(idx);
				reader.currentBorder.getColor().setValue(rgb);
				reader.currentBorder.getColor().getThemeColor().setValue(val);
				val = atts.getValue("tint");
				if (val != null) {
					reader.currentBorder.getColor().setXlsxThemeTint(val);
				}
				reader.currentBorder.getColor().calculateColor(reader.document.getHeader().getTheme());
			} else {
				val = atts.getValue("rgb");
				// A missing or empty rgb leaves the border color unchanged.
				if ((val == null) || (val.length() == 0))
					return;

				// Only the last six hex digits are kept, so an eight-digit "AARRGGBB" value keeps
				// "RRGGBB" and drops the leading byte. Shorter values pass through as they are.
				if (val.length() > 6)
					val = val.substring(val.length() - 6);
				RgbColor color = new RgbColor("0x" + val);
				reader.currentBorder.getColor().setValue(color);
			}
		}
	}

	private static class excel_diagonalControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			// Diagonals always go to the workbook's last border, even while a table style is
			// active.
			reader.readBorder(atts, reader.getDocument().getHeader().getWorkbook().getLastBorder().getDiagonal());
		}
	}

	private static class excel_horizontalControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			// Horizontal borders apply only inside a table style and are ignored otherwise.
			if (reader.tableStyle != null)
				reader.readBorder(atts, reader.tableStyle.getBorder().getHorizontal());
		}
	}

	private static class excel_verticalControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			// Vertical borders apply only inside a table style and are ignored otherwise.
			if (reader.tableStyle != null)
				reader.readBorder(atts, reader.tableStyle.getBorder().getVertical());
		}
	}

	private static class excel_bottomControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			// Inside a table style, the edge is written to the style's border. Otherwise it goes
			// to the border most recently added by excel_borderControl.
			if (reader.tableStyle != null)
				reader.readBorder(atts, reader.tableStyle.getBorder().getBottom());
			else
				reader.readBorder(atts, reader.getDocument().getHeader().getWorkbook().getLastBorder().getBottom());
		}
	}

	private static class excel_rightControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			if (reader.tableStyle != null)
				reader.readBorder(atts, reader.tableStyle.getBorder().getRight());
			else
				reader.readBorder(atts, reader.getDocument().getHeader().getWorkbook().getLastBorder().getRight());
		}
	}

	private static class excel_topControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			if (reader.tableStyle != null)
				reader.readBorder(atts, reader.tableStyle.getBorder().getTop());
			else
				reader.readBorder(atts, reader.getDocument().getHeader().getWorkbook().getLastBorder().getTop());
		}
	}

	private static class excel_leftControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			if (reader.tableStyle != null)
				reader.readBorder(atts, reader.tableStyle.getBorder().getLeft());
			else
				reader.readBorder(atts, reader.getDocument().getHeader().getWorkbook().getLastBorder().getLeft());
		}
	}

	private static class excel_borderControl extends XlsxControl {
		/**
		 * When we start a new border, add a new border to the workbook to set items on.
		 *
		 * @param atts Attributes associated with an element.
		 */
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			// The border is added before its children are read, because the edge handlers write
			// into getLastBorder.
			reader.getDocument().getHeader().getWorkbook().addBorder();
			reader.pushControls(borderControls);
		}
	}

	/**
	 * Pushes the handlers for the children of borders.
	 */
	private static class excel_bordersControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			reader.pushControls(bordersControls);
		}
	}

	private static class excel_bgColorControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			// Checked in order: rgb, then indexed, then theme. The first one that applies returns.
			// Only the rgb and theme branches also copy the color into the table style.
			String sVal = atts.getValue("rgb");
			if ((sVal != null) && (sVal.length() > 0)) {
				if (sVal.length() > 6)
					sVal = sVal.substring(sVal.length() - 6);
				RgbColor color = new RgbColor("0x" + sVal);
				reader.getDocument().getHeader().getWorkbook().getLastFill().getColorBackground().setValue(color);
				if (reader.tableStyle != null)
					reader.tableStyle.getBackground().getColorBackground().setValue(color);
				reader.getDocument().getHeader().getWorkbook().getLastFill().calculateColor(reader.document.getHeader().getTheme());
				return;
			}

			sVal = atts.getValue("indexed");
			if (sVal != null) {
				int idx = Integer.parseInt(sVal);
				// A palette index with no entry does not return here. Control falls through to the
				// theme attribute.
				RgbColor rgb = reader.getDocument().getHeader().getWorkbook().getPalette(idx);
				if (rgb != null) {
					reader.getDocument().getHeader().getWorkbook().getLastFill().getColorBackground().setIndex(idx);
					reader.getDocument().getHeader().getWorkbook().getLastFill().getColorBackground().setValue(rgb);
					reader.getDocument().getHeader().getWorkbook().getLastFill().calculateColor(reader.document.getHeader().getTheme());
					return;
				}
				// unknown palette index, fall through to the theme attribute
				Checks.trap();
			}

			sVal = atts.getValue("theme");
			if ((sVal != null) && (sVal.length() > 0)) {
				int idx = Integer.parseInt(sVal);
				RgbColor rgb = reader.getDocument().getHeader().getTheme().getIndexedThemeColor(idx);
				reader.getDocument().getHeader().getWorkbook().getLastFill().getColorBackground().setValue(rgb);
				reader.getDocument().getHeader().getWorkbook().getLastFill().getColorBackground().getThemeColor().setValue(sVal);
				if (reader.tableStyle != null) {
					Checks.trap();
					reader.tableStyle.getBackground().getColorBackground().setValue(rgb);
					reader.tableStyle.getBackground().getColorBackground().getThemeColor().setValue(sVal);
				}
				sVal = atts.getValue("tint");
				if (sVal != null) {
					reader.getDocument().getHeader().getWorkbook().getLastFill().getColorBackground().setXlsxThemeTint(sVal);
					if (reader.tableStyle != null) {
						reader.tableStyle.getBackground().getColorBackground().setXlsxThemeTint(sVal);
					}
				}
				reader.getDocument().getHeader().getWorkbook().getLastFill().calculateColor(reader.document.getHeader().getTheme());
				if (reader.tableStyle != null) {
					reader.tableStyle.getBackground().getColorBackground().calculateColor(reader.document.getHeader().getTheme());
				}
				return;
			}

			// Reached only when no rgb, known palette index or theme supplied the color.
			Checks.check(atts.getValue("auto") == null);
		}
	}

	private static class excel_fgColorControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			RgbColor rgb;
			String sIndexed = atts.getValue("indexed");
			String sRgb = atts.getValue("rgb");
			String sTint = atts.getValue("tint");
			String sTheme = atts.getValue("theme");
			// The order here is theme, then rgb, then indexed, which is not the order used for
			// bgColor. The theme branch writes to the table style's fill if there is one, else to
			// the workbook's last fill.
			if ((sTheme != null) && (sTheme.length() > 0)) {
				Checks.check(reader.tableStyle != null);
				Background fill = (reader.tableStyle != null) ? reader.tableStyle.getBackground() : reader.getDocument().getHeader().getWorkbook().getLastFill();
				int idx = Integer.parseInt(sTheme);
				rgb = reader.getDocument().getHeader().getTheme().getIndexedThemeColor(idx);
				fill.getColorPattern().setValue(rgb);
				fill.getColorPattern().getThemeColor().setValue(sTheme);
				if (sTint != null) {
					fill.getColorPattern().setXlsxThemeTint(sTint);
				}
				fill.calculateColor(reader.document.getHeader().getTheme());
				return;
			} else if ((sRgb != null) && (sRgb.length() > 0)) {
				if (sRgb.length() > 6)
					sRgb = sRgb.substring(sRgb.length() - 6);
				rgb = new RgbColor("0x" + sRgb);
				// In this branch, calculateColor runs only for the workbook fill, not for the
				// table style.
				if (reader.tableStyle != null) {
					reader.tableStyle.getBackground().getColorPattern().setValue(rgb);
				} else {
					reader.getDocument().getHeader().getWorkbook().getLastFill().getColorPattern().setValue(rgb);
					reader.getDocument().getHeader().getWorkbook().getLastFill().calculateColor(reader.document.getHeader().getTheme());
				}
				return;
			} else if (sIndexed != null) {
				int idx = Integer.parseInt(sIndexed);
				rgb = reader.getDocument().getHeader().getWorkbook().getPalette(idx);
				// The index and value travel together in one ColorProperty, so assign copies both
				// at once.
				ColorProperty color = new ColorProperty();
				color.setIndex(idx);
				color.setValue(rgb);
				// A palette index with no entry falls to the final check without setting anything.
				if (rgb != null) {
					if (reader.tableStyle != null) {
						reader.tableStyle.getBackground().getColorPattern().assign(color, 47);
					} else {
						Checks.trap();
						reader.getDocument().getHeader().getWorkbook().getLastFill().getColorPattern().assign(color, 47);
						Checks.trap();
						reader.getDocument().getHeader().getWorkbook().getLastFill().calculateColor(reader.document.getHeader().getTheme());
					}
					return;
				}
			}
			Checks.check(atts.getValue("auto") == null);
		}
	}

	private static class excel_patternFillStyleControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			reader.pushControls(patternFillControls);
			Background patternFill = reader.tableStyle.getBackground();
			String sVal = atts.getValue("patternType");
			// A missing, empty or "none" patternType gives pattern -1.
			if ((sVal == null) || (sVal.length() == 0) || sVal.equals("none")) {
				patternFill.setBackPattern(-1);
				return;
			}
			if (reader.tableStyle == null)
				return;
			// This uses the same mapping as excel_patternFillControl. The gray types set only a
			// shading percent on a scale where solid is 10000, so gray125 maps to 1250 and
			// gray0625 maps to 625. Unknown types change nothing.
			if (sVal.equals("solid")) {
				patternFill.setBackPattern(0);
				patternFill.setShadingPercent(10000);
			} else if (sVal.equals("darkDown"))
				patternFill.setBackPattern(9);
			else if (sVal.equals("darkGray"))
				patternFill.setShadingPercent(7500);
			else if (sVal.equals("darkGrid"))
				patternFill.setBackPattern(11);
			else if (sVal.equals("darkHorizontal"))
				patternFill.setBackPattern(7);
			else if (sVal.equals("darkTrellis"))
				patternFill.setBackPattern(13);
			else if (sVal.equals("darkUp"))
				patternFill.setBackPattern(10);
			else if (sVal.equals("darkVertical"))
				patternFill.setBackPattern(8);
			else if (sVal.equals("gray0625"))
				patternFill.setShadingPercent(625);
			else if (sVal.equals("gray125"))
				patternFill.setShadingPercent(1250);
			else if (sVal.equals("lightDown"))
				patternFill.setBackPattern(3);
			else if (sVal.equals("lightGray"))
				patternFill.setShadingPercent(2500);
			else if (sVal.equals("lightGrid"))
				patternFill.setBackPattern(5);
			else if (sVal.equals("lightHorizontal"))
				patternFill.setBackPattern(1);
			else if (sVal.equals("lightTrellis"))
				patternFill.setBackPattern(14);
			else if (sVal.equals("lightUp"))
				patternFill.setBackPattern(4);
			else if (sVal.equals("lightVertical"))
				patternFill.setBackPattern(2);
			else if (sVal.equals("mediumGray"))
				patternFill.setShadingPercent(5000);
		}
	}

	private static class excel_patternFillControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			reader.pushControls(patternFillControls);
			// Patterns go to the table style's background when one is active, else to the
			// workbook's last fill.
			Background patternFill = reader.getDocument().getHeader().getWorkbook().getLastFill();
			if (reader.tableStyle != null)
				patternFill = reader.tableStyle.getBackground();
			String sVal = atts.getValue("patternType");
			if ((sVal == null) || (sVal.length() == 0) || sVal.equals("none")) {
				patternFill.setBackPattern(-1);
				return;
			}
			if (sVal.equals("solid")) {
				patternFill.setBackPattern(0);
				patternFill.setShadingPercent(10000);
			} else if (sVal.equals("darkDown"))
				patternFill.setBackPattern(9);
			else if (sVal.equals("darkGray"))
				patternFill.setShadingPercent(7500);
			else if (sVal.equals("darkGrid"))
				patternFill.setBackPattern(11);
			else if (sVal.equals("darkHorizontal"))
				patternFill.setBackPattern(7);
			else if (sVal.equals("darkTrellis"))
				patternFill.setBackPattern(13);
			else if (sVal.equals("darkUp"))
				patternFill.setBackPattern(10);
			else if (sVal.equals("darkVertical"))
				patternFill.setBackPattern(8);
			else if (sVal.equals("gray0625"))
				patternFill.setShadingPercent(625);
			else if (sVal.equals("gray125"))
				patternFill.setShadingPercent(1250);
			else if (sVal.equals("lightDown"))
				patternFill.setBackPattern(3);
			else if (sVal.equals("lightGray"))
				patternFill.setShadingPercent(2500);
			else if (sVal.equals("lightGrid"))
				patternFill.setBackPattern(5);
			else if (sVal.equals("lightHorizontal"))
				patternFill.setBackPattern(1);
			else if (sVal.equals("lightTrellis"))
				patternFill.setBackPattern(14);
			else if (sVal.equals("lightUp"))
				patternFill.setBackPattern(4);
			else if (sVal.equals("lightVertical"))
				patternFill.setBackPattern(2);
			else if (sVal.equals("mediumGray"))
				patternFill.setShadingPercent(5000);
		}
	}

	private static class excel_fillControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			// A new workbook fill is created only outside a table style. Its shading starts at 0,
			// so a fill without a shading pattern adds none.
			if (reader.tableStyle == null) {
				reader.getDocument().getHeader().getWorkbook().addFill();
				reader.getDocument().getHeader().getWorkbook().getLastFill().setShadingPercent(0);
			}
			reader.pushControls(fillControls);
		}
	}

	/**
	 * Pushes the handlers for the children of fills.
	 */
	private static class excel_fillsControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			reader.pushControls(fillsControls);
		}
	}

	private static class excel_styleSheet_charsetControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			String sVal = atts.getValue("val");
			// val must be present and numeric, or parseInt throws.
			reader.getDocument().getHeader().getWorkbook().getLastFont().getFont().setCharset(Integer.parseInt(sVal));
		}
	}

	private static class excel_schemeControl extends XlsxControl {
		@Override
		public void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			String sVal = atts.getValue("val");
			reader.getDocument().getHeader().getWorkbook().getLastFont().getScheme().setValue(sVal);
		}
	}

	private static class excel_uControl extends XlsxControl {
		@Override
		public void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			String sVal = atts.getValue("val");
			assignBool(sVal, reader.getDocument().getHeader().getWorkbook().getLastFont().getUnderline());
		}
	}

	private static class excel_strikeControl extends XlsxControl {
		@Override
		public void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			String sVal = atts.getValue("val");
			assignBool(sVal, reader.getDocument().getHeader().getWorkbook().getLastFont().getStrike());
		}
	}

	private static class excel_iControl extends XlsxControl {
		@Override
		public void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			String sVal = atts.getValue("val");
			assignBool(sVal, reader.getDocument().getHeader().getWorkbook().getLastFont().getItalic());
		}
	}

	private static class excel_bControl extends XlsxControl {
		@Override
		public void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			String sVal = atts.getValue("val");
			assignBool(sVal, reader.getDocument().getHeader().getWorkbook().getLastFont().getBold());
		}
	}

	/**
	 * Maps the font family number of the style sheet to the document's family value.
	 */
	private static class excel_styleSheet_familyControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			FontAttributes font = reader.getDocument().getHeader().getWorkbook().getLastFont().getFont();
			// val must be present and numeric, or parseInt throws. Values outside 1 to 5 leave the
			// family unchanged.
			switch (Integer.parseInt(atts.getValue("val"))) {
				case 1:
					font.setFamily(6);
					break;
				case 2:
					font.setFamily(4);
					break;
				case 3:
					font.setFamily(3);
					break;
				case 4:
					font.setFamily(5);
					break;
				case 5:
					font.setFamily(2);
					break;
			}
		}
	}

	private static class excel_nameControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			reader.getDocument().getHeader().getWorkbook().getLastFont().getFont().setName(atts.getValue("val"));
		}
	}

	private static class excel_colorControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			// set up the color properties
			String sVal = atts.getValue("rgb");
			// rgb wins over indexed and theme. Any value of six characters or fewer is stored
			// unchanged.
			if (sVal != null) {
				if (sVal.length() > 6)
					sVal = sVal.substring(sVal.length() - 6);
				reader.getDocument().getHeader().getWorkbook().getLastFont().getColor().setValue(sVal);
				return;
			}
			sVal = atts.getValue("indexed");
			// A palette index with no entry falls through to the theme attribute instead of
			// returning.
			if (sVal != null) {
				int idx = Integer.parseInt(sVal);
				RgbColor rgb = reader.getDocument().getHeader().getWorkbook().getPalette(idx);
				if (rgb != null) {
					reader.getDocument().getHeader().getWorkbook().getLastFont().getColor().setIndexedValue(idx, rgb.getJavaColor());
					return;
				}
				// unknown palette index, fall through to the theme attribute
				Checks.trap();
			}
			sVal = atts.getValue("theme");
			if ((sVal != null) && (sVal.length() > 0)) {
				int idx = Integer.parseInt(sVal);
				XlsFont xlsFont = reader.getDocument().getHeader().getWorkbook().getLastFont();
				RgbColor rgb = reader.getDocument().getHeader().getTheme().getIndexedThemeColor(idx);
				xlsFont.getColor().setValue(rgb);

				xlsFont.getColor().getThemeColor().setValue(sVal);
				// A tint is read only together with a theme index, and it is set before
				// calculateColor runs.
				if ((sVal = atts.getValue("tint")) != null) {
					xlsFont.getColor().setXlsxThemeTint(sVal);
				}
				xlsFont.getColor().calculateColor(reader.document.getHeader().getTheme());
			}
		}
	}

	private static class excel_szControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			float height = Float.parseFloat(atts.getValue("val"));
			// The size is stored as twice the value, rounded half up. val "11" gives 22, "10.5"
			// gives 21, and "10.3" gives 21 (20.6 + 0.5, truncated). A missing val makes
			// parseFloat throw.
			reader.getDocument().getHeader().getWorkbook().getLastFont().getSize().setValue((int) (height * 2 + .5F));
		}
	}

	private static class excel_dxffontControl extends XlsxControl {
		@Override
		void onStart(WorksheetReader reader, String namespaceURI, OfficeMLReader.OfficeMLAttributes atts) {
			reader.getDocument().getHeader().getWorkbook().addFont();
			// addFont must run first. The number given is the new font's own position: with three
			// fonts after the add, it gets 2.
			reader.getDocument().getHeader().getWorkbook().getLastFont().getFont().setNum(reader.getDocument().getHeader().getWorkbook().getNumFonts() - 1);
			reader.pushControls(dxfFontControls);
		}

		@Override
		void endElement(WorksheetReader reader, String namespaceURI) throws TinyException, WordMLException {
			// setFont must come before removeLastFont, because afterwards getLastFont would return
			// the previous font. The dxf font ends up only on the table style and never stays in
			// the workbook's font list.
			reader.tableStyle.setFont(reader.getDocument().getHeader().getWorkbook().getLastFont());
			reader.getDocument().getHeader().getWorkbook().removeLastFont();
		}
	}
}
