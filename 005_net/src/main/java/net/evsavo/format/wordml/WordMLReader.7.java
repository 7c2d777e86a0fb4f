package net.evsavo.format.wordml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.FootnoteProperty;
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.Checks;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.ImageInfo;

import org.apache.log4j.Logger;

/**
 * <p> WordML Reader. Reads a WordML document.
 *
 */
public class WordMLReader extends OfficeMLReader
{
	private static int lastId;

	private static Map documentControls;
	private static Map bodyControls;
	private static Map sectionControls;
	private static Map paragraphControls;
	private static Map runControls;
	private static Map textControls;
	private static Map tableControls;
	private static Map rowControls;
	private static Map cellControls;
	private static Map objectControls;
	private static Map pictControls;
	private static Map shapeControls;
	private static Map textboxControls;
	private static Map listControls;
	private static Map fontControls;
	private static Map styleControls;
	private static Map footnoteControls;
	private static Map headerControls;
	private static Map settingsControls;

	/** Evsavo doc we create from the input. */
	protected Document document;

	/** What kind of content we are reading. */
	private int contentKind;

	public ArrayList elements;

	private FootnoteProperty footnoteProperty;

	private int nestingLevel = 0;

	/** Indexes to the images in the doc, indexed by their name. */
	private Map imageIndexByName;

	/** Name of the image we are currently loading. */
	private String pendingName;

	/** Data stream when we are reading binary data. */
	private ByteArrayOutputStream dataStream;

	private Map mediaByName;

	/** If true we are skipping an element. */
	private boolean skipping;

	/** Current line number. */
	private int lineNumber;

	protected int flags;

	protected ArrayList items;

	private LinkedList nestedItems;

	private boolean hasPadding;

	private XmlSaxHandler xmlHandler;

	private int defaultDpi = 96;

	private Map horizontalRelativeMap = new HashMap<>();

	private Map verticalRelativeMap = new HashMap<>();

	private static Logger log = Logger.getLogger(WordMLReader.class);

	/** Style keys that are known but not handled. */
	private static String[] knownStyleKeys;

	/**
	 * Base for per-element handlers; every callback defaults to a no-op, so a subclass overrides
	 * only the events its element needs.
	 */
	private static abstract class WordMLControl
	{
		/**
		 * Apply all the control's attributes.
		 *
		 * @param tg        reader
		 */
		void applyAttributes(WordMLReader tg, String name, OfficeMLAttributes attrs) throws TinyException, WordMLException
		{
		}

		/**
		 * Apply all the control's text.
		 *
		 * @param tg        reader
		 */
		void applyText(WordMLReader tg, String name, String text) throws WordMLException
		{
		}

		/**
		 * Apply the end of any control specific items.
		 *
		 * @param tg        reader
		 */
		void handleEnd(WordMLReader tg, String name) throws TinyException, WordMLException
		{
		}
	}

	/**
	 * Element being built for the current pict or object block. Several fields can reference the
	 * same instance: for an object, pict, block and object are all one ElementObject, so picture
	 * handlers also fill in the object.
	 */
	private static class BlockItem
	{
		public ElementBlock block;
		public ElementTextbox textbox;
		public ElementPict pict;
		public ElementObject object;
		public ElementChart chart;
		public ElementChartNative chartNative;
		public ElementDrawing drawing;
	}

	private static class textboxControl extends WordMLControl
	{
		@Override
		public void applyAttributes(WordMLReader tg, String name, OfficeMLAttributes attrs) throws WordMLException
		{
			String id = attrs.getValue("id");
			if (id != null && id.length() > 0)
				tg.currentBlockItem().textbox.getId().setValue(id);

			String inset = attrs.getValue("inset");
			if (inset != null && inset.length() > 0)
			{
				StringTokenizer st = new StringTokenizer(inset);
				// Inset is left, top, right, bottom. The first nextToken(",") switches the
				// tokenizer to comma separators for the rest, and missing trailing values leave
				// those sides unchanged; e.g. "0.1in,0.05in" sets only left and top.
				if (st.hasMoreTokens()) tg.currentBlockItem().textbox.getInset().getLeft().setValue(parseLength(st.nextToken(",")));
				if (st.hasMoreTokens()) tg.currentBlockItem().textbox.getInset().getTop().setValue(parseLength(st.nextToken(",")));
				if (st.hasMoreTokens()) tg.currentBlockItem().textbox.getInset().getRight().setValue(parseLength(st.nextToken(",")));
				if (st.hasMoreTokens()) tg.currentBlockItem().textbox.getInset().getBottom().setValue(parseLength(st.nextToken(",")));
			}

			String insetmode = attrs.getValue("insetmode");
			if (insetmode != null && insetmode.length() > 0)
			{
				Checks.trap();
				if (insetmode.equals("auto"))
					tg.currentBlockItem().textbox.getInsetModeAuto().setValue(true);
				else if (insetmode.equals("custom"))
					tg.currentBlockItem().textbox.getInsetModeAuto().setValue(false);
				else
				{
					Checks.trap(); // unknown value -- ignore for now
				}
			}

			String style = attrs.getValue("style");
			if (style != null)
			{
				// The general style is applied first; the loop below then reads the textbox-only
				// keys from the same string.
				tg.applyStyle(tg.currentBlockItem().textbox, style);
				for (StringTokenizer st = new StringTokenizer(style); st.hasMoreTokens();)
				{
					// Each ';'-separated entry is split at its first colon into key and value.
					String pair = st.nextToken(";");
					int ix = pair.indexOf(':');
					String key = pair.substring(0, ix);
					String value = pair.substring(++ix);
					if (key.equals("mso-fit-shape-to-text"))
						tg.currentBlockItem().textbox.getFitShapeToText().setValue(parseFlag(value) || value.equals("t"));
					else if (key.equals("mso-next-textbox"))
						tg.currentBlockItem().textbox.getNextTextbox().setValue(value);
					else if (key.equals("v-text-anchor"))
						tg.currentBlockItem().textbox.getTextAnchor().setDocxAnchor(value);
					else if (key.equals("layout-flow"))
						tg.currentBlockItem().textbox.getLayoutFlow().setDocxLayoutFlow(value);
					else if (Checks.isDebug())
					{
						// Debug builds only: trap on a style key that is neither handled here nor
						// listed in knownStyleKeys.
						boolean found = false;
						for (String key2 : knownStyleKeys)
							if (key2.equals(key))
							{
								found = true;
								break;
							}
						Checks.trapIf(!found);
					}
				}
			}

			tg.applyMap(textboxControls);
		}

	}

	private static class strokeControl extends WordMLControl
	{
		@Override
		public void applyAttributes(WordMLReader tg, String name, OfficeMLAttributes attrs) throws WordMLException
		{
			String color = attrs.getValue("color");
			if (color != null && color.length() > 0)
			{
				Checks.trap();
				tg.currentBlockItem().block.getBorder().getColor().setValue(color);
			}

			String dash = attrs.getValue("dashstyle");
			if (dash != null && dash.length() > 0)
			{
				// Order matters: a value such as "dashdot" contains both words and is matched as
				// dash. Values matching none of these leave the border type unchanged.
				if (dash.equals("solid"))
					tg.currentBlockItem().block.getBorder().setType(1);
				else if (dash.contains("dash"))
					tg.currentBlockItem().block.getBorder().setType(11);
				else if (dash.contains("dot"))
					tg.currentBlockItem().block.getBorder().setType(9);
			}

		}
	}

	private static class imagedataControl extends WordMLControl
	{
		@Override
		public void applyAttributes(WordMLReader tg, String name, OfficeMLAttributes attrs) throws WordMLException
		{
			// For content kind 7 the image is looked up by its src name in imageIndexByName, which
			// binData fills when it ends. The binData element must therefore come first, or the
			// index is null.
			if (tg.contentKind == 7)
			{
				String rid = attrs.getValue("src");
				tg.pendingName = rid;
				Integer pi2 = (Integer) tg.imageIndexByName.get(rid);
				tg.currentBlockItem().pict.setImageIndex(pi2);
			}
			else
			{
				String rid = attrs.getValue("r:id");
				// Without r:id the picture is marked not legit and title and crop are skipped.
				if (rid == null || rid.length() == 0)
				{
					if (tg.currentBlockItem().pict != null)
						tg.currentBlockItem().pict.setLegit(false);
					return;
				}
				tg.loadImage(rid);
			}

			String val = attrs.getValue("o:title");
			if (val != null && val.length() > 0)
			{
				tg.currentBlockItem().pict.setName(val);
			}

			val = attrs.getValue("croptop");
			if (val != null)
				tg.currentBlockItem().pict.getCrop().getTop().setValue(parseLength(val));

			val = attrs.getValue("cropleft");
			if (val != null)
				tg.currentBlockItem().pict.getCrop().getLeft().setValue(parseLength(val));

			val = attrs.getValue("cropright");
			if (val != null)
				tg.currentBlockItem().pict.getCrop().getRight().setValue(parseLength(val));

			val = attrs.getValue("cropbottom");
			if (val != null)
				tg.currentBlockItem().pict.getCrop().getBottom().setValue(parseLength(val));
		}

	}

	private static class shapeControl extends WordMLControl
	{
		@Override
		public void applyAttributes(WordMLReader tg, String name, OfficeMLAttributes attrs)
		{
			String val = attrs.getValue("alt");
			if (val != null && val.length() > 0)
				if (val.startsWith("<wr:") || val.startsWith("</wr:"))
				try
				{
					tg.currentBlockItem().pict.setTag(BaseTag.factory(val, 0, true));
				}
				catch (TagException e)
				{
					// ignore errors -- probably tried to parse a tag we did not know
				}

			val = attrs.getValue("type");
			if (val == null)
                return;

            // Only t75 (picture) and t202 (textbox) shapes get the attributes below; any other
            // type returns here.
            if (val.equals("#_x0000_t75"))
				tg.currentBlockItem().pict.setLegit(true);
			else if (val.equals("#_x0000_t202"))        // Standard shape type textbox
			{
				// The picture becomes a textbox, and pict is cleared so pictControl adds the
				// textbox through the block branch.
				tg.currentBlockItem().block = tg.currentBlockItem().textbox = new ElementTextbox(tg.currentBlockItem().pict);
				tg.currentBlockItem().pict = null;
				tg.currentBlockItem().block.getBorder().setWidthNoDirty(20);
			}
			else
                return;

			if (tg.currentBlockItem().textbox != null)
			{
				val = attrs.getValue("id");
				if (val != null)
					tg.currentBlockItem().textbox.getId().setValue(val);
			}

			val = attrs.getValue("stroked");
			if (val != null && val.equals("f"))
				tg.currentBlockItem().block.getBorder().setTypeNoDirty(12);

			val = attrs.getValue("filled");
			if (val != null && val.equals("f"))
				tg.currentBlockItem().block.getBackground().setBackPatternNoDirty(-1);

			val = attrs.getValue("strokecolor");
			if (val != null && val.length() > 0)
				tg.currentBlockItem().block.getBorder().getColor().setValue(val);

			val = attrs.getValue("strokeweight");
			if (val != null && val.length() > 0)
				tg.currentBlockItem().block.getBorder().setWidth(parseLength(val));
			// Recomputed after stroke color and weight are read so the theme is applied to the
			// final values.
			tg.currentBlockItem().block.getBorder().calculateColor(tg.getTheme3());

			val = attrs.getValue("fillcolor");
			if (val != null && val.length() > 0)
			{
				tg.currentBlockItem().block.getBackground().getColorBackground().setValue(val);
				tg.currentBlockItem().block.getBackground().setBackPattern(0);
			}
			// Same for the background, after fillcolor.
			tg.currentBlockItem().block.getBackground().calculateColor(tg.getTheme3());

			// Both relative positions are reset before applyStyle so that a position given in the
			// style overrides them.
			tg.currentBlockItem().block.getPositionHorizontalRelative().setValueNoDirty((byte) 0);
			tg.currentBlockItem().block.getPositionVerticalRelative().setValueNoDirty((byte) 0);

			tg.applyStyle(tg.currentBlockItem().block, attrs.getValue("style"));

			val = attrs.getValue("o:gfxdata");
			if (val != null && val.length() > 0)
				tg.currentBlockItem().block.getGfxdata().setValue(val);

			tg.applyMap(shapeControls);
		}

		@Override
		void handleEnd(WordMLReader tg, String name) throws WordMLException
		{
			// Size and scale are only computed for real pictures; a shape converted to a textbox
			// stops here.
			if (!(tg.currentBlockItem().block instanceof ElementPict))
				return;
			if (!tg.currentBlockItem().pict.isLegit())
				return;

			if (tg.currentBlockItem().block.getWrap().getValue() == 110)
			{
				tg.currentBlockItem().block.getPadding().getLeft().setValueNoDirty(0);
				tg.currentBlockItem().block.getPadding().getRight().setValueNoDirty(0);
			}

			try
			{
				DocHeader.PictData pd = tg.document.getHeader().getPicture(tg.currentBlockItem().pict.getImageIndex());
				if (pd.getBitmapType() == 9 || pd.getBitmapType() == 7)
				{
					// For bitmap types 9 and 7 the pixel size comes from the block size at 1440
					// units per inch, rounded by adding 720. E.g. width 2880 at 96 dpi gives
					// (2880*96+720)/1440 = 192 px.
					tg.currentBlockItem().pict.setPixelWidth((tg.currentBlockItem().block.getWidth().getValue() * tg.defaultDpi + 720) / 1440);
					tg.currentBlockItem().pict.setPixelHeight((tg.currentBlockItem().block.getHeight().getValue() * tg.defaultDpi + 720) / 1440);
				}
				else
				{
					ImageInfo bmp = ImageHandler.readBitmapHeader(pd.getData(), pd.getBitmapType(), tg.defaultDpi, tg.defaultDpi);
					tg.currentBlockItem().pict.setPixelWidth(bmp.getSizeX());
					tg.currentBlockItem().pict.setPixelHeight(bmp.getSizeY());

					// Scale percentage = uncropped size (block plus crops) times 100 times image
					// dpi over pixel size times 1440 (72*20). E.g. 1440 wide, no crop, 96 dpi, 96
					// px gives 100. A dpi of -1 falls back to defaultDpi, and the result is kept
					// at least 1.
					int scale = ((tg.currentBlockItem().block.getWidth().getValue() + tg.currentBlockItem().pict.getCrop().getLeft().getValue() + tg.currentBlockItem().pict.getCrop().getRight().getValue()) * 100 * (bmp.getDpiX() == -1 ? tg.defaultDpi : bmp.getDpiX())) / (bmp.getSizeX() * 72 * 20);
					tg.currentBlockItem().pict.getxScale().setValueNoDirty(Math.max(scale, 1));
					scale = ((tg.currentBlockItem().block.getHeight().getValue() + tg.currentBlockItem().pict.getCrop().getTop().getValue() + tg.currentBlockItem().pict.getCrop().getBottom().getValue()) * 100 * (bmp.getDpiY() == -1 ? tg.defaultDpi : bmp.getDpiY())) / (bmp.getSizeY() * 72 * 20);
					tg.currentBlockItem().pict.getyScale().setValueNoDirty(Math.max(scale, 1));
				}
			}
			catch (IOException e)
			{
				throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
			}
		}
	}

	/** This Element handler handles binData. */
	private static class binDataControl extends WordMLControl
	{
		@Override
		public void applyAttributes(WordMLReader tg, String name, OfficeMLAttributes attrs) throws WordMLException
		{
			tg.pendingName = attrs.getValue("w:name");

			// Base64 text arrives in one or more chunks through applyText and is decoded only in
			// handleEnd.
			tg.dataStream = new ByteArrayOutputStream();
		}

		@Override
		void handleEnd(WordMLReader tg, String name) throws WordMLException
		{
			try
			{
				// The image type is derived from the name; the name maps to the new index so a
				// later imagedata src can find it.
				int pi = tg.document.getHeader().addPicture(tg.pendingName, HtmlImage.stringToTypeNoError(tg.pendingName), Base64Encoder.decode(tg.dataStream.toByteArray()));

				tg.currentBlockItem().pict.setImageIndex(pi);

				tg.dataStream.close();
				tg.dataStream = null;
				tg.imageIndexByName.put(tg.pendingName, pi);
			}
			catch (IOException e)
			{
				throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
			}
		}

		@Override
		void applyText(WordMLReader tg, String name, String text) throws WordMLException
		{
			try
			{
				tg.dataStream.write(text.getBytes());
			}
			catch (IOException e)
			{
				throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
			}
		}
	}

	/** This handler handles pict. */
	private static class pictControl extends WordMLControl
	{
		@Override
		public void applyAttributes(WordMLReader tg, String name, OfficeMLAttributes attrs) throws WordMLException
		{
			BlockItem bi = tg.newBlockItem();
			bi.block = bi.pict = new ElementPict();
			tg.applyMap(pictControls);
			try
			{
				tg.xmlHandler.startCapture();
			}
			catch (IOException e)
			{
				throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
			}
		}

		@Override
		void handleEnd(WordMLReader tg, String name) throws WordMLException
		{
			// Cleared only when endCapture consumes the capture below; otherwise finally cancels
			// it, including on the skipping return.
			boolean disableCapture = true;
			try
			{
				if (tg.skipping)
				{
					tg.endBlock();
					return;
				}

				// Precedence: a legit picture, then a non-picture block such as a converted
				// textbox, then for content kind 8 the captured XML as a drawing. Otherwise
				// nothing is added.
				if (tg.currentBlockItem().pict != null && tg.currentBlockItem().pict.isLegit())
					tg.currentParaStatus().container.addElement(tg.currentBlockItem().pict);
				else if (tg.currentBlockItem().block != null && !(tg.currentBlockItem().block instanceof ElementPict))
					tg.currentParaStatus().container.addElement(tg.currentBlockItem().block);
				else if (tg.contentKind == 8)
				{
					try
					{
						disableCapture = false;
						String sxml = tg.xmlHandler.endCapture();
						List media = tg.readMedia(sxml);
						ElementDrawing ed = new ElementDrawing();
						ed.setXmlDrawing(sxml);
						ed.addAllMedia(media);
						tg.currentParaStatus().container.addElement(ed);
					}
					catch (IOException e)
					{
						throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
					}
					catch (TinyException e)
					{
						throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
					}
				}

				tg.endBlock();

				tg.pendingName = null;
			}
			finally
			{
				try
				{
					if (disableCapture)
						tg.xmlHandler.cancelCapture();
				}
				catch (IOException e)
				{
					throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
				}
			}
		}
	}

	/** This Element handler handles OLE Object. */
	private static class OLEObjectControl extends WordMLControl
	{
		@Override
		void applyAttributes(WordMLReader tg, String name, OfficeMLAttributes attrs) throws TinyException, WordMLException
		{
			String id = attrs.getValue("r:id");
			if (id != null && id.length() > 0)
			{
				tg.currentBlockItem().object.set_rIdObject(id);
				tg.loadObjectProps(id);
			}
			String val = attrs.getValue("ProgID");
			// ProgID is set even when absent, so the name may be null.
			tg.currentBlockItem().object.setName(val);
		}
	}

	/** This handler handles objects embedded in the doc. */
	private static class objectControl extends WordMLControl
	{
		@Override
		public void applyAttributes(WordMLReader tg, String name, OfficeMLAttributes attrs) throws WordMLException
		{
			BlockItem bi = tg.newBlockItem();
			ElementObject obj = new ElementObject(tg.contentKind);
			bi.pict = bi.block = bi.object = obj;
			tg.applyMap(objectControls);
			try
			{
				tg.xmlHandler.startCapture();
			}
			catch (IOException e)
			{
				throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
			}
		}

		@Override
		void handleEnd(WordMLReader tg, String name) throws TinyException, WordMLException
		{
			try
			{
				ElementObject obj = tg.currentBlockItem().object;
				try
				{
					// No r:id was found by the OLEObject child, so the captured XML is dropped and
					// a picture built from the object is added instead.
					if (obj.get_rIdObject() == null)
					{
						tg.xmlHandler.cancelCapture();
						log.warn("Embedded OLE Object " + obj.getName() + " has no embedded file. Replacing with picture of last rendering.");
						ElementPict pict = new ElementPict(obj);
						tg.currentParaStatus().container.addElement(pict);
						return;
					}

					obj.setXmlObject(tg.xmlHandler.endCapture());
				}
				catch (IOException e)
				{
					throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
				}
				tg.currentParaStatus().container.addElement(obj);
			}
			finally
			{
				// Runs even on an exception so the block item is always ended.
				tg.endBlock();
				tg.pendingName = null;
			}
		}
	}

	/** This Element handler handles srcRect. */
	private static class srcRectControl extends WordMLControl
	{
		@Override
		public void applyAttributes(WordMLReader tg, String name, OfficeMLAttributes attrs)
		{
			/** Rectangle describing the source rect. The values are specified as percentage fixed-point values with a 1000 factor. For example, a value of 10,000 is a source rectangle that starts at 1% of the nominal shape's total height or width, and a value of 25,000 is a source rectangle that starts at 2.5%. */
			int l = 0;
			int r = 0;
			int t = 0;
			int b = 0;
			String val = attrs.getValue("l");
			if (val != null)
				l = Integer.parseInt(val);
			val = attrs.getValue("r");
			if (val != null)
				r = Integer.parseInt(val);
			val = attrs.getValue("t");
			if (val != null)
				t = Integer.parseInt(val);
			val = attrs.getValue("b");
			if (val != null)
				b = Integer.parseInt(val);
			if (l == 0 && t == 0 && r == 0 && b == 0)
                return;

			// Scales the cropped block size back to the full image size. E.g. width 7200 with l =
			// r = 25000 keeps half the width, so xfactor is 14400 and each side's crop is
			// 25000*14400/100000 = 3600.
			float xfactor = tg.currentBlockItem().block.getWidth().getValue() / (1f - l / 100000f - r / 100000f);
			// Truncated to a whole unit before computing the crops.
			xfactor = (int) xfactor;
			float yfactor = tg.currentBlockItem().block.getHeight().getValue() / (1f - t / 100000f - b / 100000f);
			yfactor = (int) yfactor;

			if (l != 0)
				tg.currentBlockItem().pict.getCrop().getLeft().setValue((int) (l * xfactor / 100000f + 0.5f));
			if (r != 0)
				tg.currentBlockItem().pict.getCrop().getRight().setValue((int) (r * xfactor / 100000f + 0.5f));
			if (t != 0)
				tg.currentBlockItem().pict.getCrop().getTop().setValue((int) (t * yfactor / 100000f + 0.5f));
			if (b != 0)
				tg.currentBlockItem().pict.getCrop().getBottom().setValue((int) (b * yfactor / 100000f + 0.5f));
		}

	}

	/** This Element handler handles a:blip. */
	private static class blipControl extends WordMLControl
	{
		@Override
		public void applyAttributes(WordMLReader tg, String name, OfficeMLAttributes attrs)
		{
			String val = attrs.getValue("r:embed");
			if (val != null)
				tg.loadImage(val);
		}

		@Override
		void handleEnd(WordMLReader tg, String name) throws TinyException, WordMLException
		{
			// Same sizing as the shape handler's handleEnd, except the scales here are set with
			// setValue rather than setValueNoDirty.
			if (!tg.currentBlockItem().pict.isLegit())
				return;

			try
			{
				DocHeader.PictData pd = tg.document.getHeader().getPicture(tg.currentBlockItem().pict.getImageIndex());
				if (pd.getBitmapType() == 9 || pd.getBitmapType() == 7)
				{
					tg.currentBlockItem().pict.setPixelWidth((tg.currentBlockItem().block.getWidth().getValue() * tg.defaultDpi + 720) / 1440);
					tg.currentBlockItem().pict.setPixelHeight((tg.currentBlockItem().block.getHeight().getValue() * tg.defaultDpi + 720) / 1440);
				}
				else
				{
					ImageInfo bmp = ImageHandler.readBitmapHeader(tg.document.getHeader().getPicture(tg.currentBlockItem().pict.getImageIndex()).getData(), pd.getBitmapType(), tg.defaultDpi, tg.defaultDpi);
					tg.currentBlockItem().pict.setPixelWidth(bmp.getSizeX());
					tg.currentBlockItem().pict.setPixelHeight(bmp.getSizeY());

					int scale = ((tg.currentBlockItem().block.getWidth().getValue() + tg.currentBlockItem().pict.getCrop().getLeft().getValue() + tg.currentBlockItem().pict.getCrop().getRight().getValue()) * 100 * (bmp.getDpiX() == -1 ? tg.defaultDpi : bmp.getDpiX())) / (bmp.getSizeX() * 72 * 20);
					tg.currentBlockItem().pict.getxScale().setValue(Math.max(scale, 1));
					scale = ((tg.currentBlockItem().block.getHeight().getValue() + tg.currentBlockItem().pict.getCrop().getTop().getValue() + tg.currentBlockItem().pict.getCrop().getBottom().getValue()) * 100 * (bmp.getDpiY() == -1 ? tg.defaultDpi : bmp.getDpiY())) / (bmp.getSizeY() * 72 * 20);
					tg.currentBlockItem().pict.getyScale().setValue(Math.max(scale, 1));
				}
			}
			catch (IOException e)
			{
				throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
			}
		}
	}
}
