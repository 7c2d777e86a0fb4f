/*
 * Maps RTF control words to handler objects, and supplies the handlers for picture and shape
 * keywords. Each handler implements RtfControl: apply receives the parser and the current token,
 * reads token.param, and writes into state the parser exposes, mostly the picture reached through
 * getLang() or the shape returned by getLastRow(). A picture begins when pict or shppict pushes a
 * new PictureHandler through addCommand and sets codepage2 to 0. The size, scale, crop and
 * blip-type words that follow then write to the pict reached through getLang(), so getLang() must
 * already be non-null when they run. getCharProps fills one static table, shared by every parser
 * instance, a single time under a class-wide lock.
 */
package net.evsavo.format.rtf;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.evsavo.document.element.ElementPict;
import net.evsavo.format.FormatParser;

/**
 * The handlers declared here have no fields of their own. Each works only through the parser and
 * token passed to apply, so one instance per keyword can serve every parse.
 */
public class RtfParser implements FormatParser {

	// control word -> handler, built once on first use
	private static Map _properties = null;

	/**
	 * Handles picscaley by storing the vertical scale in the picture's yScale, never below 1:
	 * picscaley0 or a negative value becomes 1, and picscaley150 stays 150.
	 */
	private static class RtfPictScaleYControl implements RtfControl
	{
		@Override
		public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException
		{
			// getLang() is dereferenced without a check, so this keyword only works inside a
			// picture that pict or shppict has opened.
			parser.getLang().pict.getyScale().setValue(Math.max(token.param, 1));
		}
	}

	/**
	 * Handles picscalex with the same floor of 1 as the vertical scale: picscalex-5 stores 1, and
	 * picscalex80 stores 80.
	 */
	private static class RtfPictScaleXControl implements RtfControl
	{
		@Override
		public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException
		{
			parser.getLang().pict.getxScale().setValue(Math.max(token.param, 1));
		}
	}

	/**
	 * Handles picwgoal by writing the target width to the picture, clamped so the stored value is
	 * at least 1. For example, picwgoal0 stores 1 and picwgoal1440 stores 1440.
	 */
	private static class RtfPictGoalXControl implements RtfControl
	{
		@Override
		public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException
		{
			parser.getLang().pict.getWidth().setValue(Math.max(token.param, 1));
		}
	}

	/**
	 * Handles pichgoal with the same clamp as the goal width. Any parameter of 0 or below is
	 * stored as 1.
	 */
	private static class RtfPictGoalYControl implements RtfControl
	{
		@Override
		public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException
		{
			parser.getLang().pict.getHeight().setValue(Math.max(token.param, 1));
		}
	}

	/**
	 * Handles picw by storing the pixel width. The parameter is divided by 26.4375 in float, 0.5
	 * is added, and the cast truncates. For 2115 this gives 80.0 + 0.5 = 80.5, which becomes 80.
	 * For 0 it gives 0. For -100 it gives -3.78 + 0.5 = -3.28, and the cast truncates that toward
	 * zero to -3.
	 */
	private static class RtfPictExtXControl implements RtfControl
	{
		@Override
		public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException
		{
			// twips to pixels, rounded
			parser.getLang().pict.setPixelWidth((int) (((float) token.param / 26.4375f) + 0.5f));
		}
	}

	/**
	 * Handles pich with the same arithmetic as picw, so pich2115 gives a pixel height of 80.
	 * Unlike the goal and scale words, no floor is applied, so a zero parameter stores 0.
	 */
	private static class RtfPictExtYControl implements RtfControl
	{
		@Override
		public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException
		{
			// twips to pixels, rounded
			parser.getLang().pict.setPixelHeight((int) (((float) token.param / 26.4375f) + 0.5f));
		}
	}

	/**
	 * The four crop handlers copy the parameter unchanged into one side of the picture's crop: no
	 * clamping, so zero and negative values are kept. piccropt sets the top side.
	 */
	private static class RtfPictCropTopControl implements RtfControl
	{
		@Override
		public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException
		{
			parser.getLang().pict.getCrop().getTop().setValue(token.param);
		}
	}

	/**
	 * piccropr writes the right side of the crop, taking the raw parameter like the other sides.
	 */
	private static class RtfPictCropRightControl implements RtfControl
	{
		@Override
		public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException
		{
			parser.getLang().pict.getCrop().getRight().setValue(token.param);
		}
	}

	/**
	 * piccropl writes the left side of the crop.
	 */
	private static class RtfPictCropLeftControl implements RtfControl
	{
		@Override
		public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException
		{
			parser.getLang().pict.getCrop().getLeft().setValue(token.param);
		}
	}

	/**
	 * piccropb writes the bottom side of the crop.
	 */
	private static class RtfPictCropBotControl implements RtfControl
	{
		@Override
		public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException
		{
			parser.getLang().pict.getCrop().getBottom().setValue(token.param);
		}
	}

	/**
	 * Handles wmetafile. Only the parameter 8 is accepted; any other value fails the parse before
	 * the picture state is touched.
	 */
	private static class RtfMetaFileControl implements RtfControl
	{
		@Override
		public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException
		{
			// The exception carries error code 9 and the line and column read from parser.addFont,
			// so the reported position is whatever that object holds at this moment.
			if (token.param != 8)
				throw new RtfException(9, parser.addFont.getLine(), parser.addFont.getColumn());

			// Format code 6 is written before the picture is flagged legit, and only once the
			// parameter check has passed.
			parser.getLang().format = 6;
			parser.getLang().pict.setLegit(true);
		}
	}

	/**
	 * Handles emfblip by setting format code 8 and flagging the picture legit. token.param is not
	 * read, so any parameter is accepted.
	 */
	private static class RtfEmfControl implements RtfControl
	{
		@Override
		public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException
		{
			parser.getLang().format = 8;
			parser.getLang().pict.setLegit(true);
		}
	}

	/**
	 * Handles pngblip by setting format code 1 and flagging the picture legit. As with the other
	 * blip words, a later blip word in the same picture overwrites the code set by an earlier one.
	 */
	private static class RtfPngControl implements RtfControl
	{
		@Override
		public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException
		{
			parser.getLang().format = 1;
			parser.getLang().pict.setLegit(true);
		}
	}

	/**
	 * Handles jpegblip by setting format code 2 and flagging the picture legit. The parameter is
	 * ignored.
	 */
	private static class RtfJpegControl implements RtfControl
	{
		@Override
		public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException
		{
			parser.getLang().format = 2;
			parser.getLang().pict.setLegit(true);
		}
	}

	/**
	 * Handles pict by opening a picture, unless one is already open. If a shape is current, the
	 * new picture element is also attached to that shape.
	 */
	private static class RtfPictControl implements RtfControl
	{
		@Override
		public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException
		{
			// A non-null getLang() means a picture is already open, so no second handler is pushed
			// and nothing is attached to a shape.
			if (parser.getLang() != null)
				return;	// already doing a picture - let that handle it
			// lastRow is the last shape we had.
			ShapeHandler shape = parser.getLastRow();
			// we need this so we can read the contents and gather the info.
			PictureHandler language = new PictureHandler(parser, parser.fontCollection());
			// The handler is created before the shape is touched, because its getPictInfo().pict
			// is the element handed to shape.addElement below.
			parser.addCommand(language);
			// The codepage is reset to 0 right after the handler is pushed, so that setting is in
			// place before any picture data is read.
			parser.setCodepage2(0);
			// if there is a current shape, the picture is added to it.
			if (shape != null)
				shape.addElement(language.getPictInfo().pict);
		}
	}

	/**
	 * Handles shppict by pushing a fresh PictureHandler and resetting the codepage to 0. Unlike
	 * the pict handler, it does not check for an open picture and does not attach anything to a
	 * shape.
	 */
	private static class RtfPictureControl implements RtfControl
	{
		@Override
		public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException
		{
			// Each shppict pushes its own handler, so two shppict words in a row push two
			// handlers.
			parser.addCommand(new PictureHandler(parser, parser.fontCollection()));
			parser.setCodepage2(0);
		}
	}

	/**
	 * Handles shptxt by asking the current shape to create a textbox.
	 */
	private static class RtfShapeTextboxControl implements RtfControl
	{
		@Override
		public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException
		{
			// getLastRow() is used without a null check, so a shape must be current when shptxt
			// arrives.
			parser.getLastRow().createTextbox();
		}
	}

	/**
	 * Handles shpz by storing the parameter, unclamped, as the z-index of the current shape's
	 * current block.
	 */
	private static class RtfShapeZOrderControl implements RtfControl
	{
		@Override
		public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException
		{
			ShapeHandler shape = parser.getLastRow();
			// With no current shape the keyword is ignored.
			if (shape != null)
				shape.getCurrentBlock().getzIndex().setValue(token.param);
		}
	}

	/**
	 * Handles shpfblwtxt by setting the behind-document flag, but only when the shape's current
	 * block is an ElementPict.
	 */
	private static class RtfShapeBelowTextControl implements RtfControl
	{
		@Override
		public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException
		{
			ShapeHandler shape = parser.getLastRow();
			// Only a parameter of exactly 1 sets the flag to true. shpfblwtxt0 and shpfblwtxt2
			// both store false, and a block that is not an ElementPict is left untouched.
			if ((shape != null) && (shape.getCurrentBlock() instanceof ElementPict))
				((ElementPict) shape.getCurrentBlock()).getBehindDoc().setValue(token.param == 1);
		}
	}

	/**
	 * Builds the shared keyword table on the first call; every later call returns at once. Lookups
	 * are by exact, case-sensitive control word, and each put creates its own handler instance,
	 * even where two words share a handler class.
	 */
	private void getCharProps()
	{
		// Locking on the class, rather than on this instance, makes every parser instance in the
		// process use one lock for the one static table.
		synchronized(RtfParser.class)
		{
			// Because the null check sits inside the lock, a thread that waited while another
			// thread built the table sees it and returns instead of building it a second time.
			if (_properties != null)
				return;
			// The raw HashMap is keyed by control-word strings and holds RtfControl objects. If
			// the same key were put twice, the later handler would replace the earlier one.
			_properties = new HashMap();
			_properties.put("ab", new RtfBidiBoldControl());		// bidirectional control word
			_properties.put("adeflang", new RtfBidiDefLangControl());		// bidirectional control word
			_properties.put("af", new RtfBidiFontControl());		// bidirectional control word
			_properties.put("afs", new RtfBidiFontSizeControl());		// bidirectional control word
			_properties.put("ai", new RtfBidiItalicControl());		// bidirectional control word
			_properties.put("alang", new RtfBidiLangControl());		// bidirectional control word
			// ansi and ansicpg are separate keys with separate handler classes: one for the
			// charset word, one for the numbered codepage word.
			_properties.put("ansi", new RtfCharsetControl());
			_properties.put("ansicpg", new RtfCodepageControl());
			_properties.put("b", new RtfBoldControl());
			_properties.put("bgbdiag", new RtfParaPatBackDiagControl());
			_properties.put("bgcross", new RtfParaPatCrossControl());
			_properties.put("bgdcross", new RtfParaPatDiagCrossControl());
			_properties.put("bgdkbdiag", new RtfParaPatDarkBackDiagControl());
			_properties.put("bgdkcross", new RtfParaPatDarkCrossControl());
			_properties.put("bgdkdcross", new RtfParaPatDarkDiagCrossControl());
			_properties.put("bgdkfdiag", new RtfParaPatDarkFwdDiagControl());
			_properties.put("bgdkhoriz", new RtfParaPatDarkHorizControl());
			_properties.put("bgdkvert", new RtfParaPatDarkVertControl());
			_properties.put("bgfdiag", new RtfParaPatFwdDiagControl());
			_properties.put("bghoriz", new RtfParaPatHorizControl());
			_properties.put("bgvert", new RtfParaPatVertControl());
			// bin is registered like every other word here, and what it reads from the stream is
			// decided by its own handler class.
			_properties.put("bin", new RtfBinControl());
			_properties.put("binfsxn", new RtfPrinterBinFirstControl());
			_properties.put("binsxn", new RtfPrinterBinControl());
			_properties.put("bkmkend", new RtfBookmarkEndControl());
			_properties.put("bkmkstart", new RtfBookmarkStartControl());
			_properties.put("brdrb", new RtfBorderParaBottomControl());
			_properties.put("brdrcf", new RtfBorderColorControl());
			_properties.put("brdrdash", new RtfBorderDashControl());
			_properties.put("brdrdashsm", new RtfBorderDashSmControl());
			_properties.put("brdrdb", new RtfBorderDoubleControl());
			_properties.put("brdrdot", new RtfBorderDotControl());
			_properties.put("brdrhair", new RtfBorderHairthinControl());
			_properties.put("brdrinset", new RtfBorderInsetControl());
			_properties.put("brdrl", new RtfBorderParaLeftControl());
			_properties.put("brdrnone", new RtfBorderNoneControl());
			_properties.put("brdroutset", new RtfBorderOutsetControl());
			_properties.put("brdrr", new RtfBorderParaRightControl());
			_properties.put("brdrs", new RtfBorderSingleControl());
			_properties.put("brdrsh", new RtfBorderShadowedControl());
			_properties.put("brdrt", new RtfBorderParaTopControl());
			_properties.put("brdrth", new RtfBorderDoubleThickControl());
			_properties.put("brdrtriple", new RtfBorderTripleControl());
			_properties.put("brdrw", new RtfBorderWidthControl());
			_properties.put("brsp", new RtfBorderSpacingControl());
			_properties.put("bxe", new RtfBoldXeControl());
			_properties.put("caps", new RtfAllCapsControl());
			_properties.put("cb", new RtfCharBackColorControl());
			_properties.put("cbpat", new RtfParaBackColorControl());
			_properties.put("cell", new RtfCellBreakControl());
			_properties.put("cellx", new RtfTableCellEndDefControl());
			_properties.put("cf", new RtfCharForeColorControl());
			_properties.put("cfpat", new RtfParaFillColorControl());
			_properties.put("charscalex", new RtfCharScaleControl());
			_properties.put("clbgbdiag", new RtfCellPatBackDiagControl());
			_properties.put("clbgcross", new RtfCellPatCrossControl());
			_properties.put("clbgdcross", new RtfCellPatDiagCrossControl());
			_properties.put("clbgdkbdiag", new RtfCellPatDarkBackDiagControl());
			_properties.put("clbgdkcross", new RtfCellPatDarkCrossControl());
			_properties.put("clbgdkdcross", new RtfCellPatDarkDiagCrossControl());
			_properties.put("clbgdkfdiag", new RtfCellPatDarkFwdDiagControl());
			_properties.put("clbgdkhoriz", new RtfCellPatDarkHorizControl());
			_properties.put("clbgdkvert", new RtfCellPatDarkVertControl());
			_properties.put("clbgfdiag", new RtfCellPatFwdDiagControl());
			_properties.put("clbghoriz", new RtfCellPatHorizControl());
			_properties.put("clbgvert", new RtfCellPatVertControl());
			_properties.put("clbrdrb", new RtfTableCellBorderBottomControl());
			_properties.put("clbrdrl", new RtfTableCellBorderLeftControl());
			_properties.put("clbrdrr", new RtfTableCellBorderRightControl());
			_properties.put("clbrdrt", new RtfTableCellBorderTopControl());
			_properties.put("clcbpat", new RtfCellBackColorControl());
			_properties.put("clcfpat", new RtfCellFillColorControl());
			_properties.put("clftswidth", new RtfTableCellWidthUnitsControl());
			_properties.put("clpadb", new RtfCellPaddingBottomControl());
			_properties.put("clpadl", new RtfCellPaddingTopControl());
			_properties.put("clpadr", new RtfCellPaddingRightControl());
			_properties.put("clpadt", new RtfCellPaddingLeftControl());
			_properties.put("clshdng", new RtfCellShadingControl());
			_properties.put("cltxbtlr", new RtfCellFlowBtLrControl());
			_properties.put("cltxlrtb", new RtfCellFlowLrTbControl());
			_properties.put("cltxlrtbv", new RtfCellFlowLrTbVControl());
			_properties.put("cltxtbrl", new RtfCellFlowTbLrControl());
			_properties.put("cltxtbrlv", new RtfCellFlowTbLrVControl());
			_properties.put("clvertalb", new RtfTableCellAlignBottomControl());
			_properties.put("clvertalc", new RtfTableCellAlignCenterControl());
			_properties.put("clvertalt", new RtfTableCellAlignTopControl());
			// clvmgf and clvmrg map to two different merge handler classes, so the first cell of a
			// vertical merge and the cells that continue it are handled separately.
			_properties.put("clvmgf", new RtfCellMergeVertFirst());
			_properties.put("clvmrg", new RtfCellMergeVert());
			_properties.put("clwwidth", new RtfTableCellWidthControl());
			_properties.put("colno", new RtfSectColOnControl()); // columns
			_properties.put("colortbl", new RtfColorTableControl());
			_properties.put("cols", new RtfSectColNumControl());
			// colsr and colsx share the column-spacing handler class, each through its own
			// instance.
			_properties.put("colsr", new RtfSectColSpaceControl());
			_properties.put("colsx", new RtfSectColSpaceControl());
			_properties.put("column", new RtfColumnBreakControl()); // columns
			_properties.put("colw", new RtfSectColWidthControl()); // columns
			_properties.put("cs", new RtfParaCharStyleControl());	// character style
			_properties.put("dbch", new RtfCharsDbcsControl());
			_properties.put("deff", new RtfDefFontControl());
			_properties.put("deflang", new RtfDefLangControl());
			_properties.put("deflangfe", new RtfDefLangFeControl());
			_properties.put("deftab", new RtfDefTabControl());
			_properties.put("dn", new RtfSubscriptPosControl());
			_properties.put("docvar", new RtfDocVarControl()); // doc variable
			_properties.put("embo", new RtfEmbossControl());
			_properties.put("emfblip", new RtfEmfControl());
			_properties.put("f", new RtfFontControl());
			_properties.put("falt", new RtfFontAltControl());
			_properties.put("facingp", new RtfFacingPagesControl());
			_properties.put("fbidi", new RtfFontBidiControl());	// bidirectional control word
			_properties.put("fcharset", new RtfFontCharsetControl());
			_properties.put("fdecor", new RtfFontDecorControl());
			_properties.put("fi", new RtfFirstIndentControl());
			_properties.put("field", new RtfFieldControl());
			_properties.put("fldinst", new RtfFieldInstControl());
			_properties.put("fldrslt", new RtfFieldRsltControl());
			_properties.put("fmodern", new RtfFontModernControl());
			_properties.put("fnil", new RtfFontNilControl());
			_properties.put("fonttbl", new RtfFontTableControl());
			_properties.put("footer", new RtfFooterControl());
			_properties.put("footerf", new RtfFooterFControl());
			_properties.put("footerl", new RtfFooterLControl());
			_properties.put("footerr", new RtfFooterRControl());
			_properties.put("footery", new RtfFooterPosControl());
			_properties.put("footnote", new RtfFootnoteControl());
			_properties.put("formprot", new RtfFormProtectedControl()); // form protection
			_properties.put("formshade", new RtfFormShadedControl());
			_properties.put("fprq", new RtfFontPitchControl());
			_properties.put("froman", new RtfFontRomanControl());
			_properties.put("fs", new RtfFontSizeControl());
			_properties.put("fscript", new RtfFontScriptControl());
			_properties.put("fscriptn", new RtfFontScriptnControl());
			_properties.put("fswiss", new RtfFontSwissControl());
			_properties.put("ftech", new RtfFontTechControl());
			_properties.put("gutter", new RtfGutterControl());
			// gutter and guttersxn map to the same handler class; likewise the margin words and
			// their sxn forms, and landscape and lndscpsxn, each pair sharing a class.
			_properties.put("guttersxn", new RtfGutterControl());
			_properties.put("gutterprl", new RtfParallelGutterControl());
			_properties.put("header", new RtfHeaderControl());
			_properties.put("headerf", new RtfHeaderFControl());
			_properties.put("headerl", new RtfHeaderLControl());
			_properties.put("headerr", new RtfHeaderRControl());
			_properties.put("headery", new RtfHeaderPosControl());
			_properties.put("hich", new RtfCharsSbcsControl());
			// highlight is routed to the same character background colour handler class as cb.
			_properties.put("highlight", new RtfCharBackColorControl());
			_properties.put("i", new RtfItalicControl());
			_properties.put("ilvl", new RtfParaLevelControl());
			_properties.put("impr", new RtfEngraveControl());
			_properties.put("info", new RtfInfoControl());
			_properties.put("intbl", new RtfIsTableControl());
			_properties.put("itap", new RtfTableLevelControl());
			_properties.put("irow", new RtfRowNumberControl());
			_properties.put("ixe", new RtfItalicXeControl());
			_properties.put("jpegblip", new RtfJpegControl());
			_properties.put("keep", new RtfKeepControl());
			_properties.put("keepn", new RtfKeepNextControl());
			_properties.put("landscape", new RtfLandscapeControl());
			_properties.put("lang", new RtfLangControl());
			_properties.put("langfe", new RtfLangfeControl());	// East-Asian language
			_properties.put("levelfollow", new RtfLevelFollowControl());
			_properties.put("leveljc", new RtfLevelJustifyControl());
			_properties.put("leveljcn", new RtfLevelJustifyControl());
			_properties.put("levelnfc", new RtfLevelNumTypeControl());
			_properties.put("levelnfcn", new RtfLevelNumTypeControl());
			_properties.put("levelnumbers", new RtfLevelNumbersControl());
			_properties.put("levelstartat", new RtfLevelStartAtControl());
			_properties.put("leveltext", new RtfLevelTextControl());
			// Several group keywords map to RtfSkipGroupControl: lfolevel here, and later
			// listtext, nonesttables, nonshppict, pntext and shprslt.
			_properties.put("lfolevel", new RtfSkipGroupControl());
			_properties.put("li", new RtfLeftIndentControl());
			_properties.put("line", new RtfNewLineControl());
			_properties.put("list", new RtfListControl());
			_properties.put("listhybrid", new RtfListHybridControl());
			_properties.put("listid", new RtfListIdControl());
			_properties.put("listlevel", new RtfListLevelControl());
			_properties.put("listname", new RtfListNameControl());
			_properties.put("listoverride", new RtfListOverControl());
			_properties.put("listoverridecount", new RtfListOverCountControl());
			_properties.put("listoverridetable", new RtfListOverrideTableControl());
			_properties.put("listsimple", new RtfListSimpleControl());
			_properties.put("listtable", new RtfListTableControl());
			_properties.put("listtemplateid", new RtfListTemplateIdControl());
			_properties.put("listtext", new RtfSkipGroupControl());
			_properties.put("lndscpsxn", new RtfLandscapeControl());
			_properties.put("loch", new RtfCharsSbcsControl());
			_properties.put("ls", new RtfListIndexControl());
			_properties.put("ltrch", new RtfLtrCharControl());
			_properties.put("ltrdoc", new RtfLtrDocControl());
			_properties.put("ltrpar", new RtfLtrParaControl());
			_properties.put("ltrrow", new RtfLtrRowControl());
			_properties.put("margb", new RtfMarginBottomControl()); // margins
			_properties.put("margbsxn", new RtfMarginBottomControl()); // margins
			_properties.put("margl", new RtfMarginLeftControl()); // margins
			_properties.put("marglsxn", new RtfMarginLeftControl()); // margins
			_properties.put("margmirror", new RtfMirrorMarginsControl()); // margins
			_properties.put("margr", new RtfMarginRightControl()); // margins
			_properties.put("margrsxn", new RtfMarginRightControl()); // margins
			_properties.put("margt", new RtfMarginTopControl()); // margins
			_properties.put("margtsxn", new RtfMarginTopControl()); // margins
			// nestcell and nestrow reuse the cell-break and end-row handler classes registered for
			// cell and row.
			_properties.put("nestcell", new RtfCellBreakControl());
			_properties.put("nestrow", new RtfEndRowControl());
			// nesttableprops and shpinst map to RtfIgnoreControl, a different class from the group
			// skipper used for the other unwanted groups.
			_properties.put("nesttableprops", new RtfIgnoreControl());
			_properties.put("nobrkwrptbl", new RtfDocTableKeepFollowControl());
			_properties.put("nonesttables", new RtfSkipGroupControl());
			_properties.put("nonshppict", new RtfSkipGroupControl());
			_properties.put("nosupersub", new RtfSuperSubOffControl());
			_properties.put("nowidctlpar", new RtfWidowsOffControl());
			_properties.put("outl", new RtfOutlineControl());
			_properties.put("outlinelevel", new RtfParaOutlineLevelControl());
			_properties.put("page", new RtfPageBreakControl());
			_properties.put("pagebb", new RtfPageBreakBeforeControl());
			_properties.put("panose", new RtfFontPanoseControl());
			_properties.put("paperh", new RtfPaperHeightControl());
			_properties.put("paperw", new RtfPaperWidthControl());
			_properties.put("par", new RtfNewParaControl());
			_properties.put("pard", new RtfDefParaControl());
			_properties.put("pgbrdrb", new RtfBorderPageBottomControl());
			_properties.put("pgbrdrl", new RtfBorderPageLeftControl());
			_properties.put("pgbrdrr", new RtfBorderPageRightControl());
			_properties.put("pgbrdrt", new RtfBorderPageTopControl());
			_properties.put("pghsxn", new RtfPaperHeightControl());
			_properties.put("pgncont", new RtfPageRestartOffControl());
			_properties.put("pgnrestart", new RtfPageRestartOnControl());
			_properties.put("pgnstart", new RtfPageStartNumControl());
			_properties.put("pgnstarts", new RtfPageStartNumControl());
			_properties.put("pgwsxn", new RtfPaperWidthControl());
			// The crop, size, goal and scale words from piccropb to picwgoal all go to the nested
			// picture handlers above, and all of them expect getLang() to be non-null.
			_properties.put("piccropb", new RtfPictCropBotControl());
			_properties.put("piccropl", new RtfPictCropLeftControl());
			_properties.put("piccropr", new RtfPictCropRightControl());
			_properties.put("piccropt", new RtfPictCropTopControl());
			_properties.put("pich", new RtfPictExtYControl());
			_properties.put("pichgoal", new RtfPictGoalYControl());
			_properties.put("picscalex", new RtfPictScaleXControl());
			_properties.put("picscaley", new RtfPictScaleYControl());
			// pict goes through the handler that checks for an open picture and may attach to a
			// shape, while shppict goes through the one that always pushes a handler.
			_properties.put("pict", new RtfPictControl());
			_properties.put("picw", new RtfPictExtXControl());
			_properties.put("picwgoal", new RtfPictGoalXControl());
			_properties.put("plain", new RtfPlainControl());
			_properties.put("pntext", new RtfSkipGroupControl());
			_properties.put("qc", new RtfFlushCenterControl());
			// pngblip is placed after qc here, but the map is keyed by string, so insertion order
			// has no effect on lookups.
			_properties.put("pngblip", new RtfPngControl());
			_properties.put("qj", new RtfFlushJustifyControl());
			_properties.put("ql", new RtfFlushLeftControl());
			_properties.put("qr", new RtfFlushRightControl());
			_properties.put("revisions", new RtfRevisionsControl()); // tracked changes
			_properties.put("ri", new RtfRightIndentControl());
			_properties.put("row", new RtfEndRowControl());
			_properties.put("rtlch", new RtfRtlCharControl());
			_properties.put("rtldoc", new RtfRtlDocControl());
			_properties.put("rtlpar", new RtfRtlParaControl());
			_properties.put("rtlrow", new RtfRtlRowControl());
			_properties.put("rtf", new RtfRtfControl());
			_properties.put("rtlgutter", new RtfRightGutterControl());
			_properties.put("s", new RtfParaStyleControl());
			_properties.put("sa", new RtfSpaceAfterControl());
			_properties.put("sb", new RtfSpaceBeforeControl());
			_properties.put("sbasedon", new RtfParaStyleBasedOnControl());
			_properties.put("sbkeven", new RtfSectionBreakEvenControl()); // section breaks
			_properties.put("sbknone", new RtfSectionBreakNoneControl()); // section breaks
			_properties.put("sbkpage", new RtfSectionBreakPageControl()); // section breaks
			_properties.put("sbkodd", new RtfSectionBreakOddControl()); // section breaks
			_properties.put("scaps", new RtfSmallCapsControl());
			_properties.put("sect", new RtfSectionControl());
			_properties.put("sectd", new RtfSectionDefaultControl());
			_properties.put("shad", new RtfCharShadowControl());
			_properties.put("shading", new RtfParaShadingControl());
			_properties.put("shp", new RtfShapeControl());
			_properties.put("shpbottom", new RtfShapeBottomControl());
			_properties.put("shpbxcolumn", new RtfShapeBxColControl());
			_properties.put("shpbxmargin", new RtfShapeBxMarControl());
			_properties.put("shpbxpage", new RtfShapeBxPgControl());
			_properties.put("shpbymargin", new RtfShapeByMarControl());
			_properties.put("shpbypage", new RtfShapeByPgControl());
			_properties.put("shpbypara", new RtfShapeByParControl());
			// shpfblwtxt only has an effect while the current shape's current block is a picture
			// element, as its handler checks.
			_properties.put("shpfblwtxt", new RtfShapeBelowTextControl());
			_properties.put("shpgrp", new RtfShpGrpControl());
			_properties.put("shpinst", new RtfIgnoreControl());
			_properties.put("shpleft", new RtfShapeLeftControl());
			_properties.put("shppict", new RtfPictureControl());
			_properties.put("shpright", new RtfShapeRightControl());
			_properties.put("shprslt", new RtfSkipGroupControl());
			_properties.put("shptop", new RtfShapeTopControl());
			_properties.put("shptxt", new RtfShapeTextboxControl());
			_properties.put("shpwr", new RtfShapeWrapControl());
			_properties.put("shpwrk", new RtfShapeWrapSideControl());
			_properties.put("shpz", new RtfShapeZOrderControl());
			_properties.put("sl", new RtfSpaceBetweenControl());
			_properties.put("slink", new RtfStyleLinkControl());
			_properties.put("slmult", new RtfSpaceMultControl());
			_properties.put("strike", new RtfStrikethroughControl());
			_properties.put("striked", new RtfDoubleStrikethroughControl());
			_properties.put("stylesheet", new RtfStyleTableControl());
			_properties.put("sub", new RtfSubscriptControl());
			_properties.put("super", new RtfSuperscriptControl());
			_properties.put("tab", new RtfTabControl());
			// The tdfrmtxt keys contain capital letters, and lookups are case-sensitive, so a
			// control word only matches if its case is exactly the same.
			_properties.put("tdfrmtxtBottom", new RtfTablePadBottomControl());
			_properties.put("tdfrmtxtLeft", new RtfTablePadLeftControl());
			_properties.put("tdfrmtxtRight", new RtfTablePadRightControl());
			_properties.put("tdfrmtxtTop", new RtfTablePadTopControl());
			_properties.put("titlepg", new RtfTitlePageControl());
			_properties.put("tldot", new RtfTabDotLeaderControl());
			_properties.put("tlhyph", new RtfTabHyphenLeaderControl());
			_properties.put("tlul", new RtfTabUnderLeaderControl());
			_properties.put("tphcol", new RtfTablePosHorizColControl());
			_properties.put("tphmrg", new RtfTablePosHorizMarginControl());
			_properties.put("tphpg", new RtfTablePosHorizPageControl());
			// Many tpos words share RtfPosTableControl, each through its own instance, while tposx
			// and tposy have their own handler classes.
			_properties.put("tposnegx", new RtfPosTableControl());
			_properties.put("tposnegy", new RtfPosTableControl());
			_properties.put("tposx", new RtfTablePosXControl());
			_properties.put("tposxc", new RtfPosTableControl());
			_properties.put("tposxi", new RtfPosTableControl());
			_properties.put("tposxl", new RtfPosTableControl());
			_properties.put("tposxo", new RtfPosTableControl());
			_properties.put("tposxr", new RtfPosTableControl());
			_properties.put("tposy", new RtfTablePosYControl());
			_properties.put("tposyb", new RtfPosTableControl());
			_properties.put("tposyc", new RtfPosTableControl());
			_properties.put("tposyil", new RtfPosTableControl());
			_properties.put("tposyin", new RtfPosTableControl());
			_properties.put("tposyout", new RtfPosTableControl());
			_properties.put("tposyt", new RtfPosTableControl());
			_properties.put("tpvmrg", new RtfTablePosVertMarginControl());
			_properties.put("tpvpara", new RtfTablePosVertParaControl());
			_properties.put("tpvpg", new RtfTablePosVertPageControl());
			_properties.put("tqc", new RtfTabCenterAlignControl()); // center tab
			_properties.put("tqr", new RtfTabRightAlignControl()); // right align tab
			_properties.put("trautofit", new RtfTableRowAutoFitControl());
			_properties.put("trbrdrb", new RtfTableRowBorderBottomControl());
			_properties.put("trbrdrh", new RtfTableRowBorderHorzControl());
			_properties.put("trbrdrl", new RtfTableRowBorderLeftControl());
			_properties.put("trbrdrr", new RtfTableRowBorderRightControl());
			_properties.put("trbrdrt", new RtfTableRowBorderTopControl());
			_properties.put("trbrdrv", new RtfTableRowBorderVertControl());
			_properties.put("trftswidth", new RtfTableRowWidthUnitsControl());
			_properties.put("trhdr", new RtfTableHeaderControl());
			_properties.put("trkeep", new RtfTableKeepControl());
			_properties.put("trkeepfollow", new RtfTableKeepFollowControl());
			_properties.put("trleft", new RtfTableLeftMarginControl());
			_properties.put("trowd", new RtfTableDataControl());
			_properties.put("trpaddb", new RtfTableRowPadBottomControl());
			_properties.put("trpaddl", new RtfTableRowPadLeftControl());
			_properties.put("trpaddr", new RtfTableRowPadRightControl());
			_properties.put("trpaddt", new RtfTableRowPadTopControl());
			_properties.put("trqc", new RtfTableCenterAlignControl());
			_properties.put("trql", new RtfTableLeftAlignControl());
			_properties.put("trqr", new RtfTableRightAlignControl());
			_properties.put("trrh", new RtfTableHeightControl());
			// The four trspd words all map to one cell-spacing handler class, so which side a word
			// names is not encoded in the handler chosen.
			_properties.put("trspdb", new RtfTableCellSpacingControl());
			_properties.put("trspdl", new RtfTableCellSpacingControl());
			_properties.put("trspdr", new RtfTableCellSpacingControl());
			_properties.put("trspdt", new RtfTableCellSpacingControl());
			_properties.put("trwwidth", new RtfTableRowWidthControl());
			_properties.put("trwwidtha", new RtfTableRowWidthAControl());
			_properties.put("trwwidthb", new RtfTableRowWidthBControl());
			_properties.put("ts", new RtfParaTableStyleControl());
			_properties.put("tx", new RtfTabSetControl());
			_properties.put("txe", new RtfXrefXeControl());
			_properties.put("uc", new RtfUnicodeLengthControl());
			_properties.put("ul", new RtfUnderlineControl());
			_properties.put("ulnone", new RtfUnderlineNoneControl());
			_properties.put("ulc", new RtfUnderlineColorControl());
			_properties.put("uldb", new RtfDoubleUnderlineControl());
			_properties.put("ulth", new RtfThickUnderlineControl());
			_properties.put("ulw", new RtfUnderlineWordControl());
			_properties.put("up", new RtfSuperscriptPosControl());
			_properties.put("v", new RtfHiddenControl());
			_properties.put("widctlpar", new RtfWidowsParaControl());
			_properties.put("widowctrl", new RtfWidowsDocControl());
			// wmetafile reaches the handler that rejects any parameter other than 8, so a metafile
			// of another type ends the parse with an RtfException.
			_properties.put("wmetafile", new RtfMetaFileControl());
			// xe maps to its own handler class, separate from the txe handler above.
			_properties.put("xe", new RtfXeControl());
		}
	}
}
