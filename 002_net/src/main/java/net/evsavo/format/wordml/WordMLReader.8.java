package net.evsavo.format.wordml;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.evsavo.document.DocumentInfo;
import net.evsavo.document.ElementBlock;
import net.evsavo.document.ElementChart;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementTextbox;
import net.evsavo.document.FontNames;
import net.evsavo.document.TableStyle;
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.Check;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.ChartXmlConverter;
import net.evsavo.format.OfficeDocument;
import net.evsavo.format.OpcPackage;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.PathUtil;

/**
 * This turns an XML document in docx format into the docx document map. This document map is what we use to do
 * our template merging.
 *
 */
public class WordMLReader implements OfficeDocument
{
    private static Map drawingControls;
    private static Map inlineControls;
    private static Map anchorControls;
    private static Map positionHControls;
    private static Map positionVControls;
    private static Map graphicControls;
    private static Map graphicDataControls;
    private static Map picControls;
    private static Map nvPicPrControls;
    private static Map blipFillControls;
    private static Map pictControls;
    private static Map startControls;
    private static Map dataControls;
    private Map propertyMap;
    private LinkedList controlStack = new LinkedList<>();
    private LinkedList blockStack = new LinkedList<>();
    private TableStyle tableStyle;
    private ElementSection section;
    private int nestingLevel;
    private int itemCount;
    public ArrayList elements;
    private FontNames fontNames;
    private DocumentInfo documentInfo;
    private int lastIndex = -1;
    private List pendingItems = new ArrayList<>();
    private List savedItems;
    protected ArrayList entries;
    private Map relationships;
    private LinkedList elementStack;
    private OpcPackage opcPackage;
    /**
     * Used to convert twips to pixels, and used when an image header gives no dpi.
     */
    private int dpi = 96;
    private String vmlPrefix = "v";

    /**
     * One control on this document.
     */
    private static class WordMLControl
    {
        /**
         * If this is a start element control, this is called when this element is first opened.
         *
         * @param elem the element that is starting.
         * @param atts the attributes
         */
        void apply(WordMLReader reader, String elem, XmlAttributes atts)
                throws WordMLException
        {
        }

        /**
         * If this is a start element control, this is called when the element is closed.
         * Only called if the element is not empty (otherwise both above and this are called).
         *
         * @param elem the element that is ending.
         */
        void apply(WordMLReader reader, String elem)
                throws TinyException, WordMLException
        {
        }

        /**
         * If this is a data control, this is called when this data is found.
         *
         * @param value data (contents between the start and end tag) from the element
         */
        void apply(WordMLReader reader, String elem, String value)
                throws WordMLException
        {
        }
    } // control

    /**
     * The ElementBlock that we have built up, but not yet added to the ElementBlock stack.
     */
    private static class BlockItem
    {
        /**
         * block is set to the same object as pict or chart when either is created, so code can use
         * block for layout whatever the kind.
         */
        public ElementBlock block;
        public ElementTextbox textbox;
        public ElementPict pict;
        public ElementChart chart;
    } // BlockItem

    private static class binDataControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
            throws WordMLException
        {
            setCurrentName(reader, atts.getValue(reader.vmlPrefix + ":name"));
            startBinaryData(reader);
            setBinaryBuffer(reader, new ByteArrayOutputStream());
        } // apply

        void apply(WordMLReader reader, String elem)
            throws WordMLException
        {
            try {
                // The base64 text gathered by the data handler is decoded only when the element
                // closes. The image index is then stored on the picture and recorded under the
                // name from the start tag.
                int index = getDocument(reader).getRepository().addImage(getCurrentBlock(reader).pict.getFullName(),
                    getCurrentBlock(reader).pict.getBitmapType(), Base64Encoder.decode(getBinaryBuffer(reader).toByteArray()));
                getCurrentBlock(reader).pict.setImageIndex(index);
                getBinaryBuffer(reader).close();
                // The buffer exists only between this element's start and end.
                setBinaryBuffer(reader, null);
                getImageIndexes(reader).put(getCurrentName(reader), index);
            } catch (IOException e) {
                throw new WordMLException(e, 2, reader.getFileName(), getPosition(reader));
            }
        } // apply

        void apply(WordMLReader reader, String elem, String value)
            throws WordMLException
        {
            try {
                // Each data callback appends to the buffer opened at the start tag.
                getBinaryBuffer(reader).write(value.getBytes());
            } catch (IOException e) {
                throw new WordMLException(e, 2, reader.getFileName(), getPosition(reader));
            }
        } // apply
    } // binDataControl

    private static class pictControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            // block and pict are the same new object. Later controls set position and size through
            // block and picture data through pict.
            final BlockItem blockItem = getNewBlock(reader);
            blockItem.block = blockItem.pict = new ElementPict();
            pushControls(reader, getPictControls());
        } // apply

        void apply(WordMLReader reader, String elem)
            throws WordMLException
        {
            // A skipped pict still pops its controls, so the stack stays matched with the push on
            // open.
            if (isPictSkipped(reader)) {
                popControls(reader);
                return;
            }

            // we are coming out of a pict (which looks like drawing without an inline or anchor).
            DocPos docPos = getDocPos(reader);
            // A legitimate picture is queued. Otherwise the block is queued only if nested
            // controls replaced it with something other than a picture. If neither holds, nothing
            // is added.
            if ((getCurrentBlock(reader).pict != null) && getCurrentBlock(reader).pict.isLegit())
                docPos.pendingRuns.add(getCurrentBlock(reader).pict);
            else if ((getCurrentBlock(reader).block != null) && !(getCurrentBlock(reader).block instanceof ElementPict))
                docPos.pendingRuns.add(getCurrentBlock(reader).block);
            popControls(reader);
            // Cleared so the name does not carry over to the next picture.
            setCurrentName(reader, null);
        } // apply
    } // pictControl

    private static class srcRectControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            int left = 0;
            int top = 0;
            int right = 0;
            int bottom = 0;
            String str = atts.getValue("l");
            if (str != null)
                left = Integer.parseInt(str);
            str = atts.getValue("r");
            if (str != null)
                right = Integer.parseInt(str);
            str = atts.getValue("t");
            if (str != null)
                top = Integer.parseInt(str);
            str = atts.getValue("b");
            if (str != null)
                bottom = Integer.parseInt(str);

            // Absent or all-zero offsets mean no crop, and the block's crop values are left as
            // they are.
            if ((left == 0) && (top == 0) && (right == 0) && (bottom == 0))
                return;

            // srcRect offsets are in thousandths of a percent, so 100000 is the whole image. The
            // displayed size is what remains after cropping, and dividing by the fraction kept
            // gives the full size. Example: display width 1000 with l=10000 and r=10000 keeps 80%,
            // so w is 1250. The cast truncates before the value is stored in the float.
            float w = (int) (getCurrentBlock(reader).block.getDisplayWidth() / (1 - (float) left / 100000 - (float) right / 100000));
            float h = (int) (getCurrentBlock(reader).block.getDisplayHeight() / (1 - (float) top / 100000 - (float) bottom / 100000));

            // Each crop is its share of the full size, rounded to the nearest unit. In the example
            // above the left crop is 10000 * 1250 / 100000 = 125, and so is the right.
            if (left != 0)
                getCurrentBlock(reader).block.setCropLeft((int) ((float) left * w / 100000 + .5F));
            if (right != 0)
                getCurrentBlock(reader).block.setCropRight((int) ((float) right * w / 100000 + .5F));
            if (top != 0)
                getCurrentBlock(reader).block.setCropTop((int) ((float) top * h / 100000 + .5F));
            if (bottom != 0)
                getCurrentBlock(reader).block.setCropBottom((int) ((float) bottom * h / 100000 + .5F));
        } // apply
    } // srcRectControl

    private static class blipControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            String s = atts.getValue(reader.relPrefix + ":embed");
            if (s != null)
                setEmbedId(reader, s);
        } // apply

        void apply(WordMLReader reader, String elem)
            throws TinyException, WordMLException
        {
            // A picture that is not legitimate gets no pixel size or scale.
            if (!getCurrentBlock(reader).pict.isLegit())
                return;

            try {
                ImageHandler.determineFileType(getCurrentBlock(reader).pict, getCurrentBlock(reader).pict.getFullName(),
                    getDocument(reader).getRepository().getImage(getCurrentBlock(reader).pict.getImageIndex()).getData());
                // For bitmap types 9 and 7 the header is not read. Pixel size comes from the
                // display size in twips at the reader's dpi, rounded half up, and no scale is set.
                // Example: 1440 twips at 96 dpi gives (1440 * 96 + 720) / 1440 = 96 pixels.
                if ((getCurrentBlock(reader).pict.getBitmapType() == 9)
                        || (getCurrentBlock(reader).pict.getBitmapType() == 7)) {
                    getCurrentBlock(reader).pict.setPixelWidth((getCurrentBlock(reader).block.getDisplayWidth() * getDpi(reader) + 1440 / 2) / 1440);
                    getCurrentBlock(reader).pict.setPixelHeight((getCurrentBlock(reader).block.getDisplayHeight() * getDpi(reader) + 1440 / 2) / 1440);
                    return;
                }

                ImageInfo imageInfo = ImageHandler.readBitmapHeader(
                    getDocument(reader).getRepository().getImage(getCurrentBlock(reader).pict.getImageIndex()).getData(),
                    getCurrentBlock(reader).pict.getBitmapType(), getDpi(reader), getDpi(reader));
                getCurrentBlock(reader).pict.setPixelWidth(imageInfo.getSizeX());
                getCurrentBlock(reader).pict.setPixelHeight(imageInfo.getSizeY());
                // scale in percent: displayed size (twips, crop included) against the image's size at its dpi
                int scaleX = (getCurrentBlock(reader).block.getDisplayWidth() + getCurrentBlock(reader).block.getCropLeft() + getCurrentBlock(reader).block.getCropRight()) * 100 * (imageInfo.getDpiX() == -1 ? getDpi(reader) : imageInfo.getDpiX()) / (imageInfo.getSizeX() * 72 * 20);
                getCurrentBlock(reader).block.setScaleX(scaleX);
                int scaleY = (getCurrentBlock(reader).block.getDisplayHeight() + getCurrentBlock(reader).block.getCropTop() + getCurrentBlock(reader).block.getCropBottom()) * 100 * (imageInfo.getDpiY() == -1 ? getDpi(reader) : imageInfo.getDpiY()) / (imageInfo.getSizeY() * 72 * 20);
                getCurrentBlock(reader).block.setScaleY(scaleY);
            } catch (IOException e) {
                throw new WordMLException(e, 2, reader.getFileName(), getPosition(reader));
            }
        } // apply
    } // blipControl

    private static class blipFillControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            pushControls(reader, getBlipFillControls());
        } // apply
    } // blipFillControl

    private static class cNvPrControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            setCurrentName(reader, atts.getValue("name"));
            getCurrentBlock(reader).pict.setName(getCurrentName(reader));
        } // apply
    } // cNvPrControl

    private static class nvPicPrControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            pushControls(reader, getNvPicPrControls());
        } // apply
    } // nvPicPrControl

    private static class picControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            pushControls(reader, getPicControls());
        } // apply
    } // picControl

    private static class chartControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
            throws WordMLException
        {
            // This was inside a drawing. We used the picture items, but
            // as it turns out, this should have been a chart. Convert it!
            getCurrentBlock(reader).block = getCurrentBlock(reader).chart = new ElementChart(getCurrentBlock(reader).pict);

            String id = atts.getValue("r:id");
            String link = getPackage(reader).getRelationship((Object) id).getTarget();

            // Relationship targets are relative to the word folder. Example: "charts/chart1.xml"
            // becomes "word/charts/chart1.xml".
            String relFilePath = "word/" + link;
            try {
                byte[] bytes = getPackage(reader).getPart(relFilePath);
                // A missing or empty part leaves the chart without XML, and its rels file is not
                // looked up.
                if ((bytes == null) || (bytes.length == 0))
                    getCurrentBlock(reader).chart.setChart(null);
                else {
                    getCurrentBlock(reader).chart.setChart(new String(bytes, "UTF8"));

                    // Some graphs have a chartN.xml.rels.
                    String dir = PathUtil.toWindowsPath(relFilePath);
                    int pos = dir.lastIndexOf('\\');
                    // Example: "word\charts\chart1.xml" gives "word\charts\_rels\chart1.xml.rels".
                    // relFilePath always starts with "word/", so it contains a separator.
                    String relsFile = dir.substring(0, pos) + "\\_rels" + dir.substring(pos) + ".rels";
                    bytes = getPackage(reader).getPart(relsFile);
                    if (bytes != null)
                        getDocument(reader).getRepository().addFile(relsFile, bytes);
                }
            } catch (UnsupportedEncodingException e) {
                throw new WordMLException(e, 2, reader.getFileName(),
                    getPosition(reader));
            }
        } // apply
    } // chartControl

    private static class graphicDataControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            pushControls(reader, getGraphicDataControls());
        } // apply
    } // graphicDataControl

    private static class graphicControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            pushControls(reader, getGraphicControls());
        } // apply
    } // graphicControl

    private static class bitmap_docPrControl extends WordMLControl
    {
        /**
         * If this is a start element control, this is called when this element is first opened.
         *
         * @param elem  the element that is starting.
         * @param atts  the attributes
         */
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
            throws WordMLException
        {
            // The name is taken from descr first, then from name. Failing both, it is "Image" plus
            // one more than the current image count, so with 3 images it is "Image4".
            String name = atts.getValue("descr");
            if (name == null) {
                name = atts.getValue("name");
                if (name == null)
                    name = "Image" + (reader.getContext().getRepository().getImageCount() + 1);
            }
            setCurrentName(reader, name);
            getCurrentBlock(reader).pict.setName(getCurrentName(reader));

            startBinaryData(reader);

            // A description holding template tag text becomes the picture's tag. A tag that fails
            // to parse is reported as a WordMLException.
            if (name.startsWith("<wr:") || name.startsWith("</wr:")) {
                BaseTag tag = null;
                try {
                    tag = BaseTag.factory(name, 0, true);
                } catch (TagException e) {
                    throw new WordMLException(e, 2, reader.getFileName(), getPosition(reader));
                }
                getCurrentBlock(reader).pict.setTag(tag);
            } // if
        } // apply
    } // bitmap_docPrControl

    private static class wrapTopAndBottomControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            getCurrentBlock(reader).block.setWrap(1);
        } // apply
    } // wrapTopAndBottomControl

    private static class wrapTightControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            getCurrentBlock(reader).block.setWrap(2);
        } // apply
    } // wrapTightControl

    private static class wrapThroughControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            getCurrentBlock(reader).block.setWrap(3);
        } // apply
    } // wrapThroughControl

    private static class wrapSquareControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            // Square uses the same wrap value as tight.
            getCurrentBlock(reader).block.setWrap(2);
        } // apply
    } // wrapSquareControl

    private static class wrapNoneControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            // None uses the same wrap value as through.
            getCurrentBlock(reader).block.setWrap(3);
        } // apply
    } // wrapNoneControl

    private static class extentControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            // srcRect and the blip end handler both read this displayed size. They depend on
            // extent coming before the graphic in the drawing markup.
            getCurrentBlock(reader).block.setDisplayWidth(parseEmu(atts.getValue("cx")));
            getCurrentBlock(reader).block.setDisplayHeight(parseEmu(atts.getValue("cy")));
        } // apply
    } // extentControl

    private static class positionV_posOffsetControl extends WordMLControl
    {
        void apply(WordMLReader reader, String elem, String val)
            throws WordMLException
        {
            getCurrentBlock(reader).block.setTop(parseEmu(val));
        } // apply
    } // positionV_posOffsetControl

    private static class positionV_alignControl extends WordMLControl
    {
        void apply(WordMLReader reader, String elem, String val)
            throws WordMLException
        {
            // Any other value goes to Check.trap and leaves the alignment unset.
            if (val.equals("top"))
                getCurrentBlock(reader).block.setAlignVertical('t');
            else if (val.equals("center"))
                getCurrentBlock(reader).block.setAlignVertical('c');
            else if (val.equals("bottom"))
                getCurrentBlock(reader).block.setAlignVertical('b');
            else
                Check.trap();
        } // apply
    } // positionV_alignControl

    private static class positionVControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            getCurrentBlock(reader).block.setPosFromY(parsePosition(atts.getValue("relativeFrom"), false, -1));
            pushControls(reader, getPositionVControls());
        } // apply
    } // positionVControl

    private static class positionH_alignControl extends WordMLControl
    {
        void apply(WordMLReader reader, String elem, String val)
            throws WordMLException
        {
            // Any other value goes to Check.trap and leaves the alignment unset.
            if (val.equals("left"))
                getCurrentBlock(reader).block.setAlignHorizontal('l');
            else if (val.equals("center"))
                getCurrentBlock(reader).block.setAlignHorizontal('c');
            else if (val.equals("right"))
                getCurrentBlock(reader).block.setAlignHorizontal('r');
            else
                Check.trap();
        } // apply
    } // positionH_alignControl

    private static class positionH_posOffsetControl extends WordMLControl
    {
        void apply(WordMLReader reader, String elem, String val)
            throws WordMLException
        {
            getCurrentBlock(reader).block.setLeft(parseEmu(val));
        } // apply
    } // positionH_posOffsetControl

    private static class positionHControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            getCurrentBlock(reader).block.setPosFromX(parsePosition(atts.getValue("relativeFrom"), true, -1));
            pushControls(reader, getPositionHControls());
        } // apply
    } // positionHControl

    private static class anchorControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            String s = atts.getValue("behindDoc");
            if (s != null) {
                // behindDoc is true only for "1" or "true", ignoring case and surrounding spaces.
                // Any other value sets false.
                s = s.toLowerCase().trim();
                ((ElementPict) getCurrentBlock(reader).block).getBehindDoc().setValue(s.equals("1") || s.equals("true"));
            }

            s = atts.getValue("relativeHeight");
            if (s != null)
                getCurrentBlock(reader).block.setZlevel(Integer.parseInt(s));

            s = atts.getValue("distL");
            if (s != null)
                getCurrentBlock(reader).block.setPadLeft(parseEmu(s));

            s = atts.getValue("distR");
            if (s != null)
                getCurrentBlock(reader).block.setPadRight(parseEmu(s));

            s = atts.getValue("distT");
            if (s != null)
                getCurrentBlock(reader).block.setPadTop(parseEmu(s));

            s = atts.getValue("distB");
            if (s != null)
                getCurrentBlock(reader).block.setPadBottom(parseEmu(s));

            pushControls(reader, getAnchorControls());
        } // apply
    } // anchorControl

    private static class inlineControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            pushControls(reader, getInlineControls());
        } // apply
    } // inlineControl

    private static class drawingControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
            throws WordMLException
        {
            try {
                // Captures the raw drawing XML. Every path through the end handler must either end
                // the capture (chart) or cancel it (picture).
                getXmlReader(reader).beginCapture();
                final BlockItem blockItem = getNewBlock(reader);
                blockItem.block = blockItem.pict = new ElementPict();
                pushControls(reader, getDrawingControls());
            } catch (IOException e) {
                throw new WordMLException(e, 2, reader.getFileName(), getPosition(reader));
            }
        } // apply

        void apply(WordMLReader reader, String elem)
            throws WordMLException, TinyException
        {
            try {
                if (getCurrentBlock(reader).chart != null)
                {
                    // If this is a graph, then we convert pict item into a chart item.
                    String doc = getXmlReader(reader).endCapture();
                    // The chart tag comes from the name set by docPr. If no tag is built, the
                    // capture is still ended, but the chart is not added to the pending runs.
                    BaseTag tag = BaseTag.factory(getCurrentName(reader), 0, true);
                    if (tag != null) {
                        // need to fix the graph
                        // <mc:AlternateContent><mc:Choice xmlns:w14="http://schemas.microsoft.com/office/word/2010/wordml" Requires="w14">
                        XmlDocument root = XmlDocument.parse(new ByteArrayInputStream(doc.getBytes("UTF8")));
                        // The captured drawing is parsed again so that w14 and wp14 prefixes
                        // declared on the root w:drawing can be listed in mc:Ignorable. Example:
                        // if both are declared, the value is "w14 wp14". If neither is declared,
                        // the document text is kept unchanged.
                        XmlElement elem0 = (XmlElement) root.selectNode("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:drawing");
                        if (elem0 != null) {
                            String newPrefix = "";
                            if (elem0.hasAttribute("xmlns:w14"))
                                newPrefix += "w14 ";
                            if (elem0.hasAttribute("xmlns:wp14"))
                                newPrefix += "wp14 ";
                            newPrefix = newPrefix.trim();
                            if (newPrefix.length() > 0) {
                                elem0.setAttribute("mc:Ignorable", "http://schemas.openxmlformats.org/markup-compatibility/2006", newPrefix);
                                doc = root.toXml();
                            }
                        }

                        getCurrentBlock(reader).chart.setDocument(doc);

                        // The chart tag gets its width and height from the display size gathered
                        // while the element was still a picture.
                        BaseTag parseTag = ChartXmlConverter.buildChartTag(getDocument(reader).getRepository(), (ChartTag) tag, getCurrentBlock(reader).chart.getChart());
                        parseTag.getAttributes().put("width", Integer.toString(getCurrentBlock(reader).chart.getDisplayWidth()));
                        parseTag.getAttributes().put("height", Integer.toString(getCurrentBlock(reader).chart.getDisplayHeight()));
                        getCurrentBlock(reader).chart.setTag(parseTag);
                        DocPos docPos = getDocPos(reader);
                        docPos.pendingRuns.add(getCurrentBlock(reader).chart);
                    }
                } else {
                    // This is not a chart, so the captured XML is discarded. Only a legitimate
                    // picture becomes a pending run.
                    getXmlReader(reader).cancelCapture();

                    if (getCurrentBlock(reader).pict.isLegit())
                    {
                        DocPos docPos = getDocPos(reader);
                        docPos.pendingRuns.add(getCurrentBlock(reader).block);
                    }
                }

                // Matches the push made when the drawing opened, so the control stack stays
                // balanced.
                popControls(reader);
            } catch (IOException e) {
                throw new WordMLException(e, 2, reader.getFileName(), getPosition(reader));
            } catch (TagException e) {
                throw new WordMLException(e, 2, reader.getFileName(), getPosition(reader));
            }
        } // apply
    } // drawingControl
}
