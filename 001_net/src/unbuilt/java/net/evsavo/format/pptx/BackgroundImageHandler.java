package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeML.OfficeMLAttributes;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler for image fills. When the current shape is a picture, the image is loaded for the picture itself;
 * otherwise it becomes a background image.
 */
class BackgroundImageHandler extends ElementHandler {
    @Override
    public void handleStart(ParseContext context, String qName, OfficeMLAttributes atts) {
        // The fill node is attached to the container before the image is loaded, whichever branch
        // follows.
        context.setState(ParseContext.STATE_BG_PICTURE);
        context.bgPicNode = (XmlElement) context.elementStack.getLast();
        context.containerNode.addChild(context.bgPicNode);

        // if it is within a picture, it is content of the picture itself.
        if (context.currentShape instanceof Picture) {
            // For a picture, the returned index is ignored and the shape is added to the shape
            // tree here.
            context.loadImage(atts.getAttribute("r:embed"), true);
            context.shapeTree.addShape(context.currentShape);
        } else {
            // On a slide the index is stored on the slide, and for a normal slide also on its
            // background. In a theme it goes to the last background fill style. Anywhere else it
            // is not recorded.
            int bgPicInd = context.loadImage(atts.getAttribute("r:embed"), false);
            // set the reference to the background image on the appropriate slide type.
            if (context.slide != null) {
                context.slide.setBgPicInd(bgPicInd);
                if (context.slide instanceof SlideNormal)
                    context.normalSlide.getBackground().setPicInd(bgPicInd);
            } else if (context.elementStack.isInside("a:theme")) {
                context.theme.getBgFillStyleLast().picInd = bgPicInd;
            }
        }
    }

    @Override
    void handleEnd(ParseContext context, String tagName) throws TinyException, WordMLException {
        // Cleared so that later elements cannot refer to this fill.
        context.bgPicNode = null;
    }
}
