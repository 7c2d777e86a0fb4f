/*
 * Collects one \pict group into an ElementPict. Hex text is decoded to bytes and registered as a
 * document image. At property end the bitmap header supplies the pixel size, and the display size
 * is scaled and cropped. The picture then goes to an enclosing shape handler or to the document,
 * and the codepage passed in is restored last.
 */
package net.evsavo.format.rtf;

import java.io.IOException;

import net.evsavo.document.ElementPict;
import net.evsavo.env.DebugTrap;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.util.ImageInfo;

/** 
 * Handler for picture (\pict).
 */
public class PictureHandler extends RtfHandler
{
  private int spDepth = -1;
  private int groupDepth;

  private ElementPict picture;

  // Codepage restored when this handler ends.
  private int codepage;
  public PictureHandler(RtfDocumentReader context, int codepage)
  { super(context);
    picture = new ElementPict();
    this.codepage = codepage;
    // Starts from the reader's current depth, or 0 without a reader, so later opens and closes
    // track depth from that point.
    groupDepth = context.getReader() == null ? 0 : context.getReader().getGroupDepth();
  }

  public ElementPict getPict()
  { return picture; }

  public boolean collectsText()
  { return true; }

  public void onGroupOpen() throws RtfException
  { groupDepth++; }
  
  public void onGroupClose() throws RtfException
  { groupDepth--;
    // Leaving the group in which sp was seen clears the flag, so hex text is again treated as
    // image data.
    if (groupDepth < spDepth)
      spDepth = -1;
  }
  
  public void onControl(RtfToken tk) throws RtfException
  { if (tk.text.equals("sp"))
      spDepth = groupDepth;
  }
  
  public void onValue(RtfToken tk)
  { if (spDepth != -1)
      return;

    // Each pair of hex digits makes one byte, so "4a0F" becomes 0x4a, 0x0F.
    int len = tk.text.length() / 2;
    byte[] buf = new byte[len];
    for (int i = 0, j = 0; i < len; i++, j += 2)
    { String byteStr = tk.text.substring(j, j + 2);
      byte value = (byte) Integer.parseInt(byteStr, 16);
      buf[i] = value;
    }
    int imgIndex = context.getDocumentContext().addImage(picture.getFullName(), picture.getBitmapType(), buf);
    picture.setImageIndex(imgIndex);
  }
  
  public void onPropertyEnd() throws RtfException
  { if (picture.isLegit())
    { try
      { ImageInfo header = ImageHandler.readBitmapHeader(context.getDocumentContext().getImage(picture.getImageIndex()).getStream(), 
                                                picture.getBitmapType(), context.dpi, context.dpi);
        if ((header.getSizeX() != -1) && (header.getSizeY() != -1))
        { picture.setPixelWidth(header.getSizeX());
          picture.setPixelHeight(header.getSizeY());
        }
      } 
      catch (IOException error)
      { DebugTrap.check();
      }
      // Scale is a percentage rounded to the nearest unit: width 200 at scale 75 gives (15000 +
      // 50) / 100 = 150.
      if (picture.getScaleX() != 100)
        picture.setDisplayWidth((picture.getDisplayWidth() * picture.getScaleX() + 50) / 100);
      if (picture.getScaleY() != 100)
        picture.setDisplayHeight((picture.getDisplayHeight() * picture.getScaleY() + 50) / 100);
      // Cropping is subtracted from the size after scaling.
      picture.setDisplayWidth(picture.getDisplayWidth() - (picture.getCropLeft() + picture.getCropRight()));
      picture.setDisplayHeight(picture.getDisplayHeight() - (picture.getCropTop() + picture.getCropBottom()));

      ShapeHandler handler = (ShapeHandler) context.findHandler(ShapeHandler.class);
      // Only a shape whose current block is still a picture takes over this picture.
      if ((handler != null) && (handler.getCurrentBlock() instanceof ElementPict))
        handler.setPict(picture);
      else
        context.addElement(picture);
    }
    context.setCodepage(codepage);
  }

}
