/*
 * Handles one \shp group. onControl runs each token through a small state machine that reads \sn
 * name and \sv value pairs and applies known properties to the current block. That block is a
 * picture at first and a textbox after startTextbox. Until a pib value holding \pict appears,
 * every token is also re-serialized into shapeRtf. finish adds the textbox, or else the picture
 * when picture data was seen, or else the raw RTF as an unknown element. While a textbox exists,
 * added elements and text go into its body.
 */
package net.evsavo.format.rtf;

import net.evsavo.document.ElementBlock;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementTextbox;
import net.evsavo.document.ElementUnknown;
import net.evsavo.env.DebugTrap;

/** 
 * Handles \shp groups.
 */
public class ShapeHandler extends RtfHandler
{
      /**
       * Set once a pib value starts with \pict. From then on shapeRtf is null and is no longer
       * written.
       */
      private boolean hasPictData = false;
      private StringBuffer shapeRtf = new StringBuffer("{\\shp");
      private ElementPict pict;
      private ElementTextbox textbox;
      /**
       * Text insets in twips, or -1 when the shape gave none. They are applied only when
       * startTextbox runs, so insets read after that call never reach the textbox.
       */
      int textInsetLeft;
      int textInsetTop;
      int textInsetRight;
      int textInsetBottom;
      ElementBlock currentBlock;

      public ShapeHandler(RtfDocumentReader context)
      { super(context);
        currentBlock = pict = new ElementPict();
        textbox = null;
        textInsetBottom = textInsetRight = textInsetTop = textInsetLeft = -1;
        lineSet = false;
      }

      /**
       * Lets a nested picture handler supply the picture: the incoming object receives the old one
       * through assign, then becomes the block that later properties apply to.
       */
      public void setPict(ElementPict pict)
      { pict.assign(this.pict);
        this.pict = pict;
        currentBlock = pict;
      }

      public ElementBlock getCurrentBlock()
      { return currentBlock;
      }

      /**
       * The order of preference is textbox, then picture, then raw RTF. A shape without picture
       * data is kept verbatim as an unknown element.
       */
      public void finish() throws RtfException
      { if (textbox != null)
          context.addElement(textbox);
        else if (hasPictData && (pict != null))
          context.addElement(pict);
        else if (!hasPictData)
        { ElementUnknown el = new ElementUnknown(shapeRtf.toString());
          context.addElement(el);
        }
      }

    public void startTextbox()
    { currentBlock = textbox = new ElementTextbox(pict);
      pict = null;
      // If the shape never set fLine and the border has no valid settings yet, the border gets a
      // default width of 15.
      if (!lineSet && !textbox.getBorder().isLegit())
      { textbox.getBorder().setWidth(15);
        textbox.getBorder().markLegit();
      }
      if (textInsetLeft != -1)
        textbox.getInsetLeft().setValue(textInsetLeft);
      if (textInsetTop != -1)
        textbox.getInsetTop().setValue(textInsetTop);
      if (textInsetRight != -1)
        textbox.getInsetRight().setValue(textInsetRight);
      if (textInsetBottom != -1)
        textbox.getInsetBottom().setValue(textInsetBottom);
    }

    // 0 = idle; 1 = after \sn; 2 = property name read; 3 = after \sv (value expected).
      private int propState = 0;
      private String propName = "";
      private boolean lineSet;

      public void onControl(RtfToken tk) throws RtfException
      { if (propState == 3 && tk.type == RtfToken.tokenToken && propName.equals("pib") && tk.text.equals("pict"))
        { // this contains all the pict info
          hasPictData = true;
          shapeRtf = null;
          return;
        }
        else if (propState == 3 && tk.type == RtfToken.tokenText)
        { if (propName.equals("fLine"))
          { lineSet = true;
            // Any value other than "0" makes the border visible, and only a visible border is
            // marked valid.
            currentBlock.getBorder().setVisible(tk.text.equals("0") ? 0 : 1);
            if (currentBlock.getBorder().getVisible() != 0)
              currentBlock.getBorder().markLegit();
          }
          else if (propName.equals("lineWidth"))
          { currentBlock.getBorder().setWidth(Integer.parseInt(tk.text) / (914400 / 72 / 20));
            currentBlock.getBorder().markLegit();
          }
          else if (propName.equals("lineColor"))
          { int color = Integer.parseInt(tk.text);
            // The value packs red in the low byte, then green, then blue: 255 gives pure red, and
            // 0xFF0000 gives pure blue.
            currentBlock.getBorder().setColor(new net.evsavo.document.RgbColor(color & 0xff, (color >> 8) & 0xff, (color >> 16) & 0xff));
          }
          else if (propName.equals("dxWrapDistLeft"))
            currentBlock.setPadLeft(Integer.parseInt(tk.text) / (914400 / 72 / 20));
          else if (propName.equals("dyWrapDistTop"))
            currentBlock.setPadTop(Integer.parseInt(tk.text) / (914400 / 72 / 20));
          else if (propName.equals("dxWrapDistRight"))
            currentBlock.setPadRight(Integer.parseInt(tk.text) / (914400 / 72 / 20));
          else if (propName.equals("dyWrapDistBottom"))
            currentBlock.setPadBottom(Integer.parseInt(tk.text) / (914400 / 72 / 20));
          else if (propName.equals("posrelh"))
            currentBlock.setPosFromX(Integer.parseInt(tk.text));
          else if (propName.equals("posrelv"))
            currentBlock.setPosFromY(Integer.parseInt(tk.text));
          else if (propName.equals("fBehindDocument") && (pict != null))
            pict.getBehindDoc().setValue(tk.text.equals("1"));
          else if (propName.equals("posh"))
          { if (tk.text.equals("1"))
              currentBlock.setAlignHorizontal('l');
            else if (tk.text.equals("2"))
              currentBlock.setAlignHorizontal('c');
            else if (tk.text.equals("3"))
              currentBlock.setAlignHorizontal('r');
          }
          else if (propName.equals("posv"))
          { if (tk.text.equals("1"))
              currentBlock.setAlignVertical('t');
            else if (tk.text.equals("2"))
              currentBlock.setAlignVertical('c');
            else if (tk.text.equals("3"))
              currentBlock.setAlignVertical('b');
          }
          else if (propName.equals("dxTextLeft"))
            textInsetLeft = parseTwips(tk.text);
          else if (propName.equals("dyTextTop"))
            textInsetTop = parseTwips(tk.text);
          else if (propName.equals("dxTextRight"))
            textInsetRight = parseTwips(tk.text);
          else if (propName.equals("dyTextBottom"))
            textInsetBottom = parseTwips(tk.text);
          else if (propName.equals("fillColor"))
          { int color = Integer.parseInt(tk.text);
            currentBlock.getBackground().setColor(new net.evsavo.document.RgbColor(color & 0xff, (color >> 8) & 0xff, (color >> 16) & 0xff));
          }
          else if (propName.equals("lineColor"))
          { int color = Integer.parseInt(tk.text);
            currentBlock.getBorder().setColor(new net.evsavo.document.RgbColor(color & 0xff, (color >> 8) & 0xff, (color >> 16) & 0xff));
            currentBlock.getBorder().markLegit();
          }
          else if (propName.equals("lineWidth"))
          { currentBlock.getBorder().setWidth(parseTwips(tk.text));
            currentBlock.getBorder().markLegit();
          }
        }
        // The first control word, numbered control word or text after \sv ends the value, so only
        // that one token can act as the value.
        if (propState == 3 && (tk.type == RtfToken.tokenToken || tk.type == RtfToken.tokenTokenNum || tk.type == RtfToken.tokenText))
          propState = 0;
        // The sequence \sn, name text, \sv moves the state through 1, 2 and 3. Any other plain
        // control word resets it to 0.
        if (tk.type == RtfToken.tokenToken)
        { if (tk.text.equals("sn"))
            propState = 1;
          else if (propState == 2 && tk.text.equals("sv"))
            propState = 3;
          else
            propState = 0;
        }
        else if (propState == 1 && tk.type == RtfToken.tokenText)
        { propState = 2;
          propName = tk.text;
        }
        // Once picture data is seen, tokens still drive property parsing but are no longer
        // recorded.
        if (hasPictData)
          return;

        switch (tk.type)
        { case RtfToken.tokenText:
            shapeRtf.append(escapeRtf(tk.text));
            break;
          case RtfToken.tokenGrpOpen:
            shapeRtf.append('{');
            break;
          case RtfToken.tokenGrpClose:
            shapeRtf.append('}');
            break;
          case RtfToken.tokenToken:
            // Commands flagged as spaced get their \* prefix back. Each command is followed by a
            // space to end it, so shpleft with parameter 120 becomes "\shpleft120 ".
            if (tk.spaced)
              shapeRtf.append("\\*\\").append(tk.text).append(" ");
            else
              shapeRtf.append("\\").append(tk.text).append(" ");
            break;
          case RtfToken.tokenTokenNum:
            if (tk.spaced)
              shapeRtf.append("\\*\\").append(tk.text).append(tk.param).append(" ");
            else
              shapeRtf.append("\\").append(tk.text).append(tk.param).append(" ");
            break;
          default:
            DebugTrap.check();
        }
      }

    private static int parseTwips(String val)
    { return toTwips(Float.parseFloat(val));
    }

    /**
     * Converts EMU to twips, rounding half up: 9525 EMU gives 9525 * 1440 / 914400 = 15 twips.
     */
    private static int toTwips(float emu)
    { float t = (emu * 1440 / 914400);
      return (int) (t + 0.5f);
    }
    private String escapeRtf(String text)
    { StringBuffer sb = new StringBuffer();
      for (int i = 0; i < text.length(); i++)
      { char c = text.charAt(i);
        if (c < 128)
	 { sb.append(c);
	   if (c == '\\')
	     sb.append('\\');
	 }
        else if (c < 256)
	 sb.append("\\'").append(Integer.toHexString(c));
        else
	 sb.append("\\u").append(Integer.toString((short)c)).append(' ');
      }
      return sb.toString();
    }

    /**
     * Always true while a textbox exists. Otherwise it is false only during the hand-off of a type
     * code 7 element in addElement.
     */
    public boolean isFieldCollector()
    { if(textbox != null)
        return true;
      return collectFields;
    }

    private boolean collectFields = true;

    // Include all content in Textbox (if we are in one).
    public void addElement(net.evsavo.document.Element el)
    { if(textbox != null)
        textbox.getElementBody().add(el);
      else if(el.getTypeCode() == 7)
      { // pass it on to the context with field collection paused
        // Field collection is switched off around the call, so this handler reports false from
        // isFieldCollector while the context handles the element.
        collectFields = false;
        context.addElement(el);
        collectFields = true;
      }
    }

    public boolean collectsText()
    { return true;
    }

    public void onValue(RtfToken tk)
    { if (textbox != null)
      { net.evsavo.document.ElementText txt = new net.evsavo.document.ElementText(tk.text);
        textbox.getElementBody().add(txt);
      }
    }

      /**
       * A single empty list shared by all instances, returned when there is no textbox.
       */
      private static java.util.LinkedList defaultElements = new java.util.LinkedList();
    public java.util.LinkedList getElements()
    { if (textbox != null)
        return textbox.getElementBody();
      return defaultElements;
    }

    private static ElementUnknown defaultElement = new ElementUnknown();
    public net.evsavo.document.Element getLastElement()
    { if (textbox != null)
        return (net.evsavo.document.Element) textbox.getElementBody().getLast();
      return defaultElement;
    }
}
