package net.evsavo.format.wordml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import net.evsavo.document.ContentInfo;
import net.evsavo.document.ElementLink;
import net.evsavo.document.ElementLinkEnd;
import net.evsavo.document.ElementMark;
import net.evsavo.document.ElementMarkEnd;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementTextbox;
import net.evsavo.document.ReportDocument;
import net.evsavo.document.SizeInfo;
import net.evsavo.document.TableStyle;
import net.evsavo.document.pptTheme;
import net.evsavo.env.Check;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.format.OfficeDocument;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.ImageInfo;

public class WordMLReader implements OfficeDocument
{
    private static Map addControls;
    private static Map appendControls;
    private static Map equalsControls;
    private static Map factoryControls;
    private static Map getControls;
    private static Map bitmapTypeControls;
    private static Map lastControls;
    private static Map nameControls;
    private static Map indexOfControls;
    private static Map lengthControls;
    private static Map parseIntControls;
    private static Map removeControls;

    private static Map backColorControls;
    private static Map colorControls;
    private static Map imageIndexControls;

    private static int assertCount;
    private ReportDocument document;
    private pptTheme theme;
    private Map valueControls;

    private SizeInfo size;

    private LinkedList bodyStack = new LinkedList();
    private LinkedList sectionStack = new LinkedList();
    private TableStyle tableStyle;

    private ElementSection ti;

    private int depth2;

    /**
     * open bookmarks (MarkPair) waiting for their end.
     */
    public ArrayList items;
    private ContentInfo contentType;

    private int currentIndex = -1;

    private BaseTag currentTag;

    private List pendingItems = new ArrayList();

    private boolean done;

    private List ranges;

    protected ArrayList children;
    protected ArrayList blocks;

    private int defaultFontSize = 96;

    private static class MarkPair
    {
        public ElementMark mark;
        public int id;

        /**
         * id is the bookmark id from the XML, used to find this mark when its end arrives.
         */
        public MarkPair(ElementMark mark, int id)
        {
            this.mark = mark;
            this.id = id;
        }
    }

    /**
     * base class for handling the global controls.
     */
    private static class WordMLControl
    {
        /**
         * handle the startTag for this tag.
         *
         * @param ai    source of info on the tag.
         * @throws net.evsavo.format.wordml.WordMLException if a fatal bug in the processing
         */
        void apply(WordMLReader og, String level, XmlAttributes ai) throws WordMLException
        {
        }

        /**
         * handle the characters for this tag.
         *
         * @param chars the characters found inside the tag.
         * @throws net.evsavo.format.wordml.WordMLException if a fatal bug in the processing
         */
        void apply(WordMLReader og, String level, String chars) throws WordMLException
        {
        }

        /**
         * handle the endTag for this tag.
         *
         * @throws TinyException if a bug in the XML parsing
         * @throws WordMLException        if a fatal bug in the processing
         */
        void apply(WordMLReader og, String level) throws TinyException, WordMLException
        {
        }
    }



    /**
     * bookmarkStart.
     */
    private static class bookmarkStartControl extends WordMLControl
    {
        void apply(WordMLReader og, String level, XmlAttributes ai)
        {
            ElementMark mark = new ElementMark(ai.getValue(og.U_WORD + ":name"));
            // No ElementMark run or MarkPair is recorded for these.
            if (mark.getName().equals("_GoBack")) // skip these
                return;
            // A "_Toc" bookmark that directly follows another mark in the pending runs is dropped,
            // so only the first mark at that spot is kept.
            if (mark.getName().startsWith("_Toc") && //
                og.currentPos().pendingRuns.size() > 0 && //
                og.currentPos().pendingRuns.getLast() instanceof ElementMark) // skip these
                return;
            LinkedList pendingRuns = og.currentPos().pendingRuns;
            if (pendingRuns == null)
                return;

            // parseInt throws NumberFormatException if the id is absent or not numeric. The pair
            // goes into items so the matching end can find this mark by id.
            int id = Integer.parseInt(ai.getValue(og.U_WORD + ":id"));
            og.items.add(new MarkPair(mark, id));

            pendingRuns.add(mark);
        }
    }

    /**
     * annotation (bookmark start and end).
     */
    private static class annotationControl extends WordMLControl
    {
        void apply(WordMLReader og, String level, XmlAttributes ai)
        {
            String type = ai.getValue(og.U_WORD + ":type");

            if (type.equals("Word.Bookmark.Start"))
            {
                ElementMark mark = new ElementMark(ai.getValue(og.U_WORD + ":name"));
                int id = Integer.parseInt(ai.getValue(og.U_ID + ":id"));
                og.items.add(new MarkPair(mark, id));

                og.currentPos().pendingRuns.add(mark);
            }
            else if (type.equals("Word.Bookmark.End"))
            {
                int id = Integer.parseInt(ai.getValue(og.U_ID + ":id"));
                // An end is matched to the first open start with the same id, and that start is
                // removed. A reused id therefore pairs with the next start, and an end with no
                // open start adds nothing.
                for (int i = 0; i < og.items.size(); i++)
                {
                    MarkPair pair = (MarkPair) og.items.get(i);
                    if (pair.id == id)
                    {
                        og.currentPos().pendingRuns.add(new ElementMarkEnd(pair.mark));
                        og.items.remove(i);
                        return;
                    }
                }
            }
        }
    }

    /**
     * hyperlink.
     */
    private static class hyperlinkControl extends WordMLControl
    {
        public void apply(WordMLReader og, String level, XmlAttributes ai)
        {
            ElementLink eh;
            String anchor = ai.getValue(og.U_WORD + ":anchor");
            if (anchor != null)
            {
                // Link kind 1 is used for in-document anchors and bookmarks, and 0 for external
                // targets. hlinkControl uses the same codes.
                eh = new ElementLink(anchor, 1);
            }
            else
            {
                String rel_id = ai.getValue(og.U_REL + ":id");
                if (rel_id != null)
                {
                    String href = og.relRds.lookup((Object) rel_id).getTarget();
                    if (href != null)
                        eh = new ElementLink(href, 0);
                    else
                        eh = null;
                }
                else
                    eh = null;
                // When no target is found, a "#" link is still added. This way every
                // ElementLinkEnd added at the end tag follows a link.
                if (eh == null)
                {
                    Check.trap();
                    AssertException._assert(false);
                    eh = new ElementLink("#", 0);
                }
            }

            LinkedList pendingRuns = og.currentPos().pendingRuns;

            pendingRuns.add(eh);
            og.getContext().getResources().addLink(eh);
        }

        void apply(WordMLReader og, String level)
        {
            LinkedList pendingRuns = og.currentPos().pendingRuns;
            pendingRuns.add(new ElementLinkEnd());
        }
    }

    /**
     * hlink.
     */
    private static class hlinkControl extends WordMLControl
    {
        public void apply(WordMLReader og, String level, XmlAttributes ai)
        {
            ElementLink eh;
            String dest = ai.getValue(og.U_WORD + ":dest");
            String bookmark = ai.getValue(og.U_WORD + ":bookmark");
            if ((dest != null) && (dest.length() > 0))
                eh = new ElementLink(dest, 0);
            else if ((bookmark != null) && (bookmark.length() > 0))
                eh = new ElementLink(ai.getValue(og.U_WORD + ":bookmark"), 1);
            else
            {
                // With neither dest nor bookmark, a placeholder link is still added so the
                // ElementLinkEnd from the end tag follows a link.
                AssertException._assert(false);
                eh = new ElementLink("http://localhost", 0);
            }

            LinkedList pendingRuns = og.currentPos().pendingRuns;

            pendingRuns.add(eh);
            og.getContext().getResources().addLink(eh);
        }

        void apply(WordMLReader og, String level)
        {
            LinkedList pendingRuns = og.currentPos().pendingRuns;
            pendingRuns.add(new ElementLinkEnd());
        }
    }

    /**
     * instrText
     */
    private static class instrTextControl extends WordMLControl
    {
        void apply(WordMLReader og, String level, String chars)
        {
            // Instruction text accumulates in the buffer created when the field began, so text
            // arriving in several chunks is joined.
            og.currentPos().text.append(chars);
        }
    }

    /**
     * fldChar
     */
    private static class fldCharControl extends WordMLControl
    {
        public void apply(WordMLReader og, String level, XmlAttributes ai)
        {
            String type = ai.getValue(og.U_WORD + ":fldCharType");
            if (type.equals("begin"))
            {
                // The position is pushed before its text and runs are replaced. Depth 2 means
                // inside the instruction, 3 after the separator, and 1 a simple field.
                og.pushNode(og.currentPos());
                og.currentPos().text = new StringBuffer();
                og.currentPos().pendingRuns = new LinkedList();

                og.currentPos().depth = 2;
            }
            else if (type.equals("separate"))
            {
                AssertException._assert(og.currentPos().depth == 2);
                // A new list is started so runs after the separator are kept apart from the
                // instruction runs.
                og.currentPos().pendingRuns = new LinkedList();
                og.currentPos().depth = 3;
            }
            else if (type.equals("end"))
            {
                // An end is accepted both with and without a separator.
                AssertException._assert(og.currentPos().depth == 2 || og.currentPos().depth == 3);

                og.fldEnd();
            }
            else
                AssertException._assert(false);
        }
    }

    /**
     * fldSimple
     */
    private static class fldSimpleControl extends WordMLControl
    {
        public void apply(WordMLReader og, String level, XmlAttributes ai)
        {
            og.pushNode(og.currentPos());
            // A simple field carries its instruction in an attribute, so the buffer starts with
            // it. Children use fldControls until the end tag calls fldEnd.
            og.currentPos().text = new StringBuffer(ai.getValue(og.U_WORD + ":instr"));
            og.currentPos().pendingRuns = new LinkedList();

            og.currentPos().depth = 1;
            og.moveControls(WordMLReader.fldControls);
        }

        void apply(WordMLReader og, String level)
        {
            og.fldEnd();
        }
    }

    /**
     * wrap="square" etc. options for textboxes and images.
     */
    private static class wrapControl extends WordMLControl
    {
        public void apply(WordMLReader og, String level, XmlAttributes ai)
        {
            String type = ai.getValue("type");
            // An absent type leaves the wrap unchanged. The codes are square or tight 2,
            // topAndBottom 1, none 0 and through 3.
            if (type == null) // type="square" etc.
                return;

            if (type.equals("square") || type.equals("tight"))
                og.currentBlock().block.setWrap(2);
            else if (type.equals("topAndBottom"))
                og.currentBlock().block.setWrap(1);
            else if (type.equals("none"))
                og.currentBlock().block.setWrap(0);
            else if (type.equals("through"))
                og.currentBlock().block.setWrap(3);
            else
                AssertException._assert(false);
        }
    }

    /**
     * txbxContent.
     */
    private static class txbxContentControl extends WordMLControl
    {
        public void apply(WordMLReader og, String level, XmlAttributes ai) throws WordMLException
        {
            og.pushNode(og.currentPos());
            // Runs parsed inside the textbox go straight into the textbox body. popNode at the end
            // tag returns to the enclosing position.
            og.currentPos().pendingRuns = og.currentBlock().textbox.getElementBody();
            og.moveControls(WordMLReader.textboxControls);
        }

        void apply(WordMLReader og, String level) throws TinyException, WordMLException
        {
            og.popNode();
        }
    }

    /**
     * VML - textbox
     */
    private static class textboxControl extends WordMLControl
    {
        public void apply(WordMLReader og, String level, XmlAttributes ai) throws WordMLException
        {
            String inset = ai.getValue("inset");
            if ((inset != null) && (inset.length() > 0))
            {
                // nextToken(",") switches the delimiter to commas. Values map in order to left,
                // top, right and bottom, and missing trailing values leave those insets unchanged.
                StringTokenizer st = new StringTokenizer(inset);
                if (st.hasMoreTokens())
                    og.currentBlock().textbox.getInsetLeft().setValue(WordMLReader.parseVmlSize(st.nextToken(",")));
                if (st.hasMoreTokens())
                    og.currentBlock().textbox.getInsetTop().setValue(WordMLReader.parseVmlSize(st.nextToken(",")));
                if (st.hasMoreTokens())
                    og.currentBlock().textbox.getInsetRight().setValue(WordMLReader.parseVmlSize(st.nextToken(",")));
                if (st.hasMoreTokens())
                    og.currentBlock().textbox.getInsetBottom().setValue(WordMLReader.parseVmlSize(st.nextToken(",")));
            }

            String style = ai.getValue("style");
            if ((style != null) && (style.indexOf("mso-fit-shape-to-text:t") != -1))
                og.currentBlock().textbox.getFitBoxToText().setValue(true);

            // Children of the textbox are read with pictControls.
            og.moveControls(WordMLReader.pictControls);
        }
    }

    /**
     * imagedata.
     */
    private static class imagedataControl extends WordMLControl
    {
        public void apply(WordMLReader og, String level, XmlAttributes ai) throws WordMLException
        {
            // For story type 7 the image is found by its src in files. Otherwise it is found by
            // relationship id.
            if (og.getStoryType() == 7)
            {
                String src = ai.getValue("src");
                og.rId = src;

                og.pict_MarkLegit();
                Integer imageIndex = (Integer) og.files.get(src);
                og.currentBlock().pict.setImageIndex(imageIndex);
            }
            else
            {
                og.pict_SetImageIndex(ai.getValue(og.U_REL + ":id"));
            }

            String alt = ai.getValue("o:title");
            // The image resource takes the picture's full name only when a title is given.
            if (alt != null)
            {
                og.currentBlock().pict.setName(alt);
                og.document.getResources().getImage(og.currentBlock().pict.getImageIndex())//
                        .setName(og.currentBlock().pict.getFullName());
            }

            String pt = ai.getValue("croptop");
            if (pt != null)
                og.currentBlock().block.setCropTop(WordMLReader.parseVmlSize(pt));

            pt = ai.getValue("cropleft");
            if (pt != null)
                og.currentBlock().block.setCropLeft(WordMLReader.parseVmlSize(pt));

            pt = ai.getValue("cropright");
            if (pt != null)
                og.currentBlock().block.setCropRight(WordMLReader.parseVmlSize(pt));

            pt = ai.getValue("cropbottom");
            if (pt != null)
                og.currentBlock().block.setCropBottom(WordMLReader.parseVmlSize(pt));
        }
    }

    /**
     * VML - shape.
     */
    private static class shapeControl extends WordMLControl
    {
        public void apply(WordMLReader og, String level, XmlAttributes ai)
        {
            String tag = ai.getValue("alt");
            // An alt text starting with "<wr:" or "</wr:" is read as a tag. A TagException leaves
            // the picture without one.
            if (tag != null && tag.length() > 0 && (tag.startsWith("<wr:") || tag.startsWith("</wr:")))
            {
                try
                {
                    og.currentBlock().pict.setTag(BaseTag.factory(tag, 0, true));
                }
                catch (TagException e)
                {
                }
            }

            String type = ai.getValue("type");
            if (type == null)
                return;
            // Only pictures (t75) and textboxes (t202) go on to border, fill and style parsing and
            // switch controls. Other types return here.
            if (type.equals("#_x0000_t75")) // picture
            {
                og.currentBlock().pict.setLegit();
            }
            else if (type.equals("#_x0000_t202")) // textbox
            {
                // The textbox is built from the picture and becomes both block and textbox.
                // Clearing pict makes the end tag return early, since block is no longer an
                // ElementPict. It also makes the z-index step skip the behind-text flag.
                og.currentBlock().block = og.currentBlock().textbox = new ElementTextbox(og.currentBlock().pict);
                og.currentBlock().pict = null;
                // Width 20 is 1pt, the default. A strokeweight below replaces it.
                og.currentBlock().block.getBorder().setRtfWidth(20); // default border width is 1pt
            }
            else
                return;

            String stroked = ai.getValue("stroked");
            // A border applies unless stroked is exactly "f", so an absent attribute counts as
            // stroked.
            if ((stroked == null) || (!stroked.equals("f"))) // border
            {
                og.currentBlock().block.getBorder().setLegit();

                String outline = ai.getValue("strokecolor");
                if ((outline != null) && (outline.length() > 0))
                    og.currentBlock().block.getBorder().setColor(WordMLReader.parseVmlColor(outline.toLowerCase()));

                String width = ai.getValue("strokeweight");
                if ((width != null) && (width.length() > 0))
                    og.currentBlock().block.getBorder().setRtfWidth(WordMLReader.parseVmlSize(width));
            }

            String filled = ai.getValue("filled");
            // A fill color applies unless filled is exactly "f".
            if ((filled == null) || (!filled.equals("f"))) // fill
            {
                String fillcolor = ai.getValue("fillcolor");
                if ((fillcolor != null) && (fillcolor.length() > 0))
                    og.currentBlock().block.getBackground().setBackColor(WordMLReader.parseVmlColor(fillcolor.toLowerCase()));
            }

            // -1 marks both anchors as not set by the style.
            og.currentBlock().block.setPosFromX(-1);
            og.currentBlock().block.setPosFromY(-1);
            boolean horizontalPosSet = false;
            boolean verticalPosSet = false;

            String style = ai.getValue("style");
            // The first hasMoreTokens uses the default whitespace delimiters. nextToken(";") then
            // switches the tokenizer to semicolons for the rest of the loop.
            StringTokenizer st = new StringTokenizer(style);
            while (st.hasMoreTokens())
            {
                String s = st.nextToken(";");
                if (s.startsWith("width:"))
                    og.currentBlock().block.setDisplayWidth(WordMLReader.parseVmlSize(s.substring(6)));
                else if (s.startsWith("height:"))
                    og.currentBlock().block.setDisplayHeight(WordMLReader.parseVmlSize(s.substring(7)));
                else if (s.startsWith("mso-position-horizontal-relative:"))
                {
                    horizontalPosSet = true;
                    // 12 + 21 is the length of "mso-position-horizontal-relative:", so s keeps
                    // only the value. The codes are char 3, text 2, page 1 and margin 0.
                    s = s.substring(12 + 21);
                    if (s.equals("char")) // character
                        og.currentBlock().block.setPosFromX(3);
                    else if (s.equals("text")) // column
                        og.currentBlock().block.setPosFromX(2);
                    else if (s.equals("page")) // page
                        og.currentBlock().block.setPosFromX(1);
                    else if (s.equals("margin")) // margin
                        og.currentBlock().block.setPosFromX(0);
                    else
                        AssertException._assert(false);
                }
                else if (s.startsWith("mso-position-vertical-relative:"))
                {
                    verticalPosSet = true;
                    s = s.substring(12 + 19);
                    if (s.equals("line")) // linebelow
                        og.currentBlock().block.setPosFromY(5);
                    else if (s.equals("text")) // text
                        og.currentBlock().block.setPosFromY(4);
                    else if (s.equals("page")) // page
                        og.currentBlock().block.setPosFromY(1);
                    else if (s.equals("margin")) // margin
                        og.currentBlock().block.setPosFromY(0);
                    else
                        Check.trap();
                }
                else if (s.startsWith("position:"))
                {
                    s = s.substring(9);
                    // Absolute positioning sets wrap to 3, anchors to column (2) and text (4), and
                    // zeroes left and top. Margin or relative tokens earlier in the style are
                    // overwritten, while later ones still apply.
                    if (s.equals("absolute"))
                    {
                        og.currentBlock().block.setWrap(3);
                        og.currentBlock().block.setPosFromX(2);
                        og.currentBlock().block.setPosFromY(4);
                        og.currentBlock().block.setLeft(0);
                        og.currentBlock().block.setTop(0);
                    }
                    else
                        Check.trap();
                }
                else if (s.startsWith("mso-position-horizontal:"))
                {
                    // If no horizontal-relative token came earlier in the style, the alignment is
                    // taken from the page (1). Tokens are handled in order, so a relative token
                    // that follows overwrites this.
                    Check.trap(horizontalPosSet);
                    if (!horizontalPosSet)
                        og.currentBlock().block.setPosFromX(1);
                    // 12 + 12 is the length of "mso-position-horizontal:".
                    s = s.substring(12 + 12);
                    if (s.equals("left")) // posLeft
                        og.currentBlock().block.setAlignHorizontal('l');
                    else if (s.equals("center")) // posCenter
                        og.currentBlock().block.setAlignHorizontal('c');
                    else if (s.equals("right")) // posRight
                        og.currentBlock().block.setAlignHorizontal('r');
                }
                else if (s.startsWith("mso-position-vertical:"))
                {
                    // If no vertical-relative token came earlier in the style, the alignment is
                    // taken from the page (1). A later relative token overwrites this.
                    Check.trap(verticalPosSet);
                    if (!verticalPosSet)
                        og.currentBlock().block.setPosFromY(1);
                    // 12 + 10 is the length of "mso-position-vertical:".
                    s = s.substring(12 + 10);
                    if (s.equals("top")) // posTop
                        og.currentBlock().block.setAlignVertical('t');
                    else if (s.equals("center")) // posCenter
                        og.currentBlock().block.setAlignVertical('c');
                    else if (s.equals("bottom")) // posBottom
                        og.currentBlock().block.setAlignVertical('b');
                }
                else if (s.startsWith("mso-wrap-distance-left:"))
                    og.currentBlock().block.setPadLeft(WordMLReader.parseVmlSize(s.substring(23)));
                else if (s.startsWith("mso-wrap-distance-top:"))
                    og.currentBlock().block.setPadTop(WordMLReader.parseVmlSize(s.substring(22)));
                else if (s.startsWith("mso-wrap-distance-right:"))
                    og.currentBlock().block.setPadRight(WordMLReader.parseVmlSize(s.substring(24)));
                else if (s.startsWith("mso-wrap-distance-bottom:"))
                    og.currentBlock().block.setPadBottom(WordMLReader.parseVmlSize(s.substring(25)));

                else if (s.startsWith("margin-left:"))
                    og.currentBlock().block.setLeft(WordMLReader.parseVmlSize(s.substring(12)));
                else if (s.startsWith("margin-top:"))
                    og.currentBlock().block.setTop(WordMLReader.parseVmlSize(s.substring(11)));

                else if (s.startsWith("z-index:"))
                {
                    int i = Integer.parseInt(s.substring(8));
                    // A negative z-index puts a picture behind the text. A textbox keeps only its
                    // z level.
                    if ((i < 0) && (og.currentBlock().pict != null))
                        og.currentBlock().pict.getBehindDoc().setValue(true);
                    og.currentBlock().block.setZlevel(i);
                }
            }

            // Children of a picture or textbox shape are read with sharedControls.
            og.moveControls(WordMLReader.sharedControls);
        }

        void apply(WordMLReader og, String level) throws WordMLException
        {
            if (!(og.currentBlock().block instanceof ElementPict))
                return;

            // A picture never marked legit is left unsized.
            if (!og.currentBlock().pict.isLegit())
                return; // do nothing if it is unknown type

            // Through-wrapped (3) blocks drop their left and right padding.
            if (og.currentBlock().block.getWrap() == 3)
            {
                og.currentBlock().block.setPadLeft(0);
                og.currentBlock().block.setPadRight(0);
            }

            try
            {
                if ((og.currentBlock().pict.getBitmapType() == 9) || (og.currentBlock().pict.getBitmapType() == 7))
                {
                    // Bitmap types 9 and 7 get no header read. Their pixel size comes from the
                    // display size over 1440 per inch, and adding 720 rounds to the nearest pixel.
                    // At 96 DPI, 1440 gives (138240+720)/1440 = 96, and 2160 gives 144.
                    og.currentBlock().pict.setPixelWidth(//
                            (og.currentBlock().block.getDisplayWidth() * og.getSourceWordDPI() + 720) / 1440);
                    og.currentBlock().pict.setPixelHeight(//
                            (og.currentBlock().block.getDisplayHeight() * og.getSourceWordDPI() + 720) / 1440);
                    return;
                }

                ImageInfo info = ImageHandler.readBitmapHeader(og.document.getResources().getImage(//
                        og.currentBlock().pict.getImageIndex()).getData(), og.currentBlock().pict.getBitmapType(), //
                        og.getSourceWordDPI(), og.getSourceWordDPI());

                og.currentBlock().pict.setPixelWidth(info.getSizeX());
                og.currentBlock().pict.setPixelHeight(info.getSizeY());

                // The scale is a percentage of the image's natural size: (display + left crop +
                // right crop) times 100 times DPI, divided by pixels times 1440. For example, a
                // 1440-wide box with no crop, at 96 DPI, holding a 96-pixel image gives
                // 1440*100*96/(96*1440) = 100. A header DPI of -1 falls back to the source Word
                // DPI.
                int pctWidth = //
                        ((og.currentBlock().block.getDisplayWidth() + og.currentBlock().block.getCropLeft() + og.currentBlock().block.getCropRight()) * //
                                100 * (info.getDpiX() == -1 ? og.getSourceWordDPI() : info.getDpiX())) / //
                                (info.getSizeX() * 72 * 20);
                og.currentBlock().block.setScaleX(pctWidth);
                int pctHeight = //
                        ((og.currentBlock().block.getDisplayHeight() + og.currentBlock().block.getCropTop() + og.currentBlock().block.getCropBottom()) * //
                                100 * (info.getDpiY() == -1 ? og.getSourceWordDPI() : info.getDpiY())) / //
                                (info.getSizeY() * 72 * 20);
                og.currentBlock().block.setScaleY(pctHeight);
            }
            catch (IOException ie)
            {
                // An IOException while reading the image header becomes a WordMLException carrying
                // the file name and page number.
                throw new WordMLException(ie, 2, og.getFileName(), og.getPageNumber());
            }
        }
    }

}
