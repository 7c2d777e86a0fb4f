package net.evsavo.format.pptx;

import java.util.HashMap;
import java.util.Map;
import net.evsavo.document.Property;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.TinyReadAttributes;
import net.evsavo.format.ColorRef;
import net.evsavo.format.wordml.WordMlException;

/**
 * Read a PPTX doc.
 */
public class PptxReader implements ColorRef {

    private static Map addHandlers = new HashMap();
    private static Map equalsHandlers;
    private static Map getVisPrHandlers, shapeHandlers;

    /**
     * Base handler with no-op callbacks, so each element's control overrides only the callbacks it
     * needs. Every handler below casts fg.getCurrent() to Property, so any other object there
     * throws ClassCastException.
     */
    private static class PptxControl {
        /**
         * controls the element.
         * @param fg reference to main program
         * @param element ex: w:table
         * @param a attributes to element
         */
        void startElement2(PptxReader fg, String element, TinyReadAttributes a) throws WordMlException {
        }

        /**
         * Called for the text between elements.
         * @param fg reference to main program
         * @param element ex: w:t
         * @param text value
         */
        void handleText(PptxReader fg, String element, String text) throws WordMlException {
        }

        /**
         * controls the element.
         * @param fg reference to main program
         * @param element ex: w:table
         */
        void endElement2(PptxReader fg, String element) throws TinyException, WordMlException {
        }
    }

    /**
     * Attaches the dash property to a border line or to the open a:ln, depending on isDefName().
     * The lnProp branch needs lnProp to be set, which ppt_lnControl does only while an a:ln is
     * open.
     */
    private static class ppt_prstDashControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            fg.getCurrentElement(fg);
            if (fg.isDefName())
                fg.borderLineProp.add(prop);
            else
                fg.lnProp.add(prop);
        }
    }

    /**
     * Only a:ln under a:lnStyleLst or a:defRPr is attached to a container. Any other a:ln still
     * becomes lnProp, so its children are collected even when it is not attached.
     */
    private static class ppt_lnControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            String parentEl = fg.getCurrentElement(fg);
            if (parentEl.equals("a:lnStyleLst"))
                fg.styleLstProp.add(prop);
            else if (parentEl.equals("a:defRPr"))
                fg.defRPrProp.add(prop);
            // The container is picked from the older fields before lnProp is replaced, so the a:ln
            // children see this property and not a previous one.
            fg.setControls(lnControls);
            fg.lnProp = prop;
        }

        /**
         * Clearing lnProp means any later a:gradFill or a:prstDash that picks the lnProp branch
         * outside an a:ln throws NullPointerException.
         */
        void endElement2(PptxReader fg, String element) throws TinyException, WordMlException {
            fg.lnProp = null;
        }
    }

    /**
     * Line styles go into the theme's format scheme. Unlike the fill lists, styleLstProp is not
     * cleared when this element ends.
     */
    private static class ppt_lnStyleLstControl extends PptxControl {
          public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
              Property prop = (Property) fg.getCurrent();

              fg.theme.getFmtScheme().add(prop);
              fg.styleLstProp = prop;
              fg.setControls(lnStyleLstControls);
          }
   }

    /**
     * Points are attached only to the open path command. Which parent names count as commands is
     * decided by isPathCommand.
     */
    private static class ppt_ptControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {

            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (isPathCommand(cur))
                fg.pathCmdProp.add(prop);
        }
    }

    /**
     * This matches moveTo, lnTo, cubicBezTo and close: attach under a:path, then make this the
     * target for a:pt children.
     */
    private static class ppt_quadBezToControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {

            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:path")) {
                fg.pathProp.add(prop);
            }

            // pathCmdProp is set even when the parent is not a:path, so the points are still
            // gathered under this command.
            fg.pathCmdProp = prop;
            fg.setControls(pathCmdControls);
        }
    }

    private static class ppt_moveToControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {

            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:path")) {
                fg.pathProp.add(prop);
            }

            fg.pathCmdProp = prop;
            fg.setControls(pathCmdControls);
        }
    }

    private static class ppt_lnToControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {

            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:path")) {
                fg.pathProp.add(prop);
            }

            fg.pathCmdProp = prop;
            fg.setControls(pathCmdControls);
        }
    }

    private static class ppt_cubicBezToControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {

            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:path")) {
                fg.pathProp.add(prop);
            }

            fg.pathCmdProp = prop;
            fg.setControls(pathCmdControls);
        }
    }

    private static class ppt_closeControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {

            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:path")) {
                fg.pathProp.add(prop);
            }

            fg.pathCmdProp = prop;
            fg.setControls(pathCmdControls);
        }
    }

    /**
     * Unlike the other path commands, a:arcTo neither becomes pathCmdProp nor changes the control
     * set. Any a:pt after it goes to the previous command.
     */
    private static class ppt_arcToControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {

            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:path")) {
                fg.pathProp.add(prop);
            }
        }
    }

    private static class ppt_fillToRectControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {

            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:path")) {
                fg.pathProp.add(prop);
            }
        }
    }

    /**
     * Attached only when directly inside a:gradFill, which needs gradFillProp set by
     * ppt_gradFillControl.
     */
    private static class ppt_tileRectControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {

            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:gradFill")) {
                fg.gradFillProp.add(prop);
            }
        }
    }

    /**
     * A single handler serves both a:path in a geometry path list and a:path inside a gradient
     * fill. The parent name decides which container receives it.
     */
    private static class ppt_pathControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {

            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:pathLst"))
                fg.pathLstProp.add(prop);
            else if (cur.equals("a:gradFill"))
                fg.gradFillProp.add(prop);

            // pathProp is not cleared on end and keeps pointing at the last a:path until the next
            // one starts.
            fg.pathProp = prop;
            fg.setControls(pathControls);
        }
    }

    /**
     * Background fill styles share styleLstProp with a:fillStyleLst, so a nested a:gradFill
     * attaches the same way under either list. inBgFillStyleLst is the only thing that tells them
     * apart.
     */
    private static class ppt_bgFillStyleLstControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            fg.theme.getFmtScheme().add(prop);
            fg.styleLstProp = prop;
            fg.inBgFillStyleLst = true;
            fg.setControls(bgFillStyleLstControls);
        }

        void endElement2(PptxReader fg, String element) {
            fg.inBgFillStyleLst = false;
            fg.styleLstProp = null;
        }
    }

    /**
     * Adds unconditionally, so it depends on gradFillProp being set by an open a:gradFill.
     */
    private static class ppt_linControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            fg.gradFillProp.add(prop);
        }
    }

    /**
     * Each gradient stop goes into the current stop list and becomes the target for its own
     * children until it ends.
     */
    private static class ppt_gsControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            fg.gsProp = prop;
            fg.gsLstProp.add(prop);
            fg.setControls(gsControls);
        }

        void endElement2(PptxReader fg, String element) {
            fg.gsProp = null;
        }
    }

    /**
     * The stop list hangs off the open gradient fill, so gradFillProp must be non-null here.
     */
    private static class ppt_gsLstControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            fg.gradFillProp.add(prop);
            fg.gsLstProp = prop;
            fg.setControls(gsLstControls);
        }
    }

    /**
     * One gradient handler serves backgrounds, all six table border lines, both theme fill lists,
     * shape properties, outlines and fill overlays. A parent outside this list leaves the fill
     * unattached, but it still becomes gradFillProp.
     */
    private static class ppt_gradFillControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            String type = fg.getCurrentElement(fg);

            // Each branch relies on its container field being set. p:spPr also needs curShape to
            // be non-null.
            if (type.equals("p:bgPr"))
                fg.bgPrProp.add(prop);
               else if (type.equals("a:lnB"))
                fg.borderLineProp.add(prop);
               else if (type.equals("a:lnT"))
                fg.borderLineProp.add(prop);
               else if (type.equals("a:lnR"))
                fg.borderLineProp.add(prop);
                else if (type.equals("a:lnL"))
                fg.borderLineProp.add(prop);
                else if (type.equals("a:lnBlToTr"))
                fg.borderLineProp.add(prop);
                else if (type.equals("a:lnTlToBr"))
                fg.borderLineProp.add(prop);
             else if (type.equals("a:fillStyleLst"))
                fg.styleLstProp.add(prop);
             else if (type.equals("a:bgFillStyleLst"))
                fg.styleLstProp.add(prop);
              else if (type.equals("p:spPr"))
                fg.curShape.getVisPr().add(prop);
               else if (type.equals("a:ln"))
                fg.lnProp.add(prop);
               else if (type.equals("a:fillOverlay"))
                fg.fillOverlayProp.add(prop);

            // This is set after attaching, so the branches above still see any outer gradFillProp.
            // It is cleared on end so stray gradient children cannot attach to a closed fill.
            fg.gradFillProp = prop;
            fg.setControls(gradFillControls);
        }

        void endElement2(PptxReader fg, String element) {
            fg.gradFillProp = null;
        }
    }

    private static class ppt_fillStyleLstControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            fg.theme.getFmtScheme().add(prop);
            fg.styleLstProp = prop;
            fg.setControls(fillStyleLstControls);
        }

        void endElement2(PptxReader fg, String element) {
            fg.styleLstProp = null;
        }
    }

    /**
     * Extrusion and contour colors are attached only inside a:sp3d. They become the current target
     * regardless.
     */
    private static class ppt_extrusionClrControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            String type = fg.getCurrentElement(fg);

            if (type.equals("a:sp3d"))
                fg.sp3dProp.add(prop);

            fg.extrusionClrProp = prop;
            fg.setControls(extrusionClrControls);
        }
    }

    private static class ppt_contourClrControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            String type = fg.getCurrentElement(fg);

            if (type.equals("a:sp3d"))
                fg.sp3dProp.add(prop);

            fg.contourClrProp = prop;
            fg.setControls(contourClrControls);
        }
    }

    private static class ppt_bevelBControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:sp3d"))
                fg.sp3dProp.add(prop);
        }
    }

    private static class ppt_bevelTControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:sp3d"))
                fg.sp3dProp.add(prop);
        }
    }

    /**
     * a:rot appears under both a:camera and a:lightRig, so the parent name picks the owner. Under
     * any other parent it is dropped.
     */
    private static class ppt_rotControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            String type = fg.getCurrentElement(fg);

            if (type.equals("a:camera"))
                fg.cameraProp.add(prop);
            else if (type.equals("a:lightRig"))
                fg.lightRigProp.add(prop);
        }
    }

    /**
     * A 3D shape is kept for theme effect styles and for text body properties. It is still made
     * current, so bevels and colors nest under it.
     */
    private static class ppt_sp3dControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            String type = fg.getCurrentElement(fg);

            if (type.equals("a:effectStyle"))
                fg.effectStyleProp.add(prop);
            else if (type.equals("a:bodyPr"))
                fg.bodyPrProp.add(prop);

            fg.sp3dProp = prop;
            fg.setControls(sp3dControls);
        }
    }

    /**
     * Adjust-value lists are shared by text warps and by preset and custom geometry.
     */
    private static class ppt_avLstControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            String type = fg.getCurrentElement(fg);

             if (type.equals("a:prstTxWarp"))
                fg.prstTxWarpProp.add(prop);
               else if (type.equals("a:prstGeom"))
                fg.prstGeomProp.add(prop);
                else if (type.equals("a:custGeom"))
                fg.custGeomProp.add(prop);

            fg.avLstProp = prop;
            fg.setControls(avLstControls);
        }
    }

      /**
       * rectProp is recorded, but the control set stays the same.
       */
      private static class ppt_rectControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            String type = fg.getCurrentElement(fg);

            if (type.equals("a:custGeom"))
                fg.custGeomProp.add(prop);

            fg.rectProp = prop;
        }
    }

 private static class ppt_pathLstControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            String type = fg.getCurrentElement(fg);

            if (type.equals("a:custGeom"))
                fg.custGeomProp.add(prop);

            fg.pathLstProp = prop;
            fg.setControls(pathLstControls);
        }
    }

    /**
     * Guides appear both as adjust values and in the guide list. The parent decides which list
     * receives them, and anything else is dropped.
     */
    private static class ppt_gdControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            String type = fg.getCurrentElement(fg);

             if (type.equals("a:avLst"))
                fg.avLstProp.add(prop);
               else if (type.equals("a:gdLst"))
                fg.gdLstProp.add(prop);
        }
    }

        private static class ppt_gdLstControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            String type = fg.getCurrentElement(fg);

            if (type.equals("a:custGeom"))
                fg.custGeomProp.add(prop);

            fg.gdLstProp = prop;
            fg.setControls(gdLstControls);
        }
    }

    private static class ppt_cxnControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:cxnLst"))
                fg.cxnLstProp.add(prop);

            fg.cxnProp = prop;
            fg.setControls(cxnControls);
        }
    }

    private static class ppt_cxnLstControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:custGeom"))
                fg.custGeomProp.add(prop);

            fg.cxnLstProp = prop;
            fg.setControls(cxnLstControls);
        }
    }

       /**
        * a:pos is shared by both handle types and by connection sites. The matching field must
        * already be set by its own start handler.
        */
       private static class ppt_posControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

             if (cur.equals("a:ahPolar"))
                fg.ahPolarProp.add(prop);
               else if (cur.equals("a:ahXY"))
                fg.ahXYProp.add(prop);
                else if (cur.equals("a:cxn"))
                fg.cxnProp.add(prop);
        }
    }

     /**
      * Polar and XY handles both go into ahLstProp. Each then becomes the target for its own a:pos
      * child.
      */
     private static class ppt_ahXYControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:ahLst"))
                fg.ahLstProp.add(prop);

            fg.ahXYProp = prop;
            fg.setControls(ahXYControls);

        }
    }

        private static class ppt_ahPolarControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:ahLst"))
                fg.ahLstProp.add(prop);

            fg.ahPolarProp = prop;
            fg.setControls(ahPolarControls);
        }
    }

         private static class ppt_ahLstControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:custGeom"))
                fg.custGeomProp.add(prop);

            fg.ahLstProp = prop;
            fg.setControls(ahLstControls);
        }
    }

    private static class ppt_lightRigControl extends PptxControl  {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:scene3d"))
                fg.scene3dProp.add(prop);

            fg.lightRigProp = prop;
            fg.setControls(lightRigControls);
        }
    }

    private static class ppt_cameraControl extends PptxControl  {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:scene3d"))
                fg.scene3dProp.add(prop);

            fg.cameraProp = prop;
            fg.setControls(cameraControls);
        }
    }

    /**
     * This mirrors ppt_sp3dControl: it is attached under effect styles or text body properties,
     * then made current for camera and light rig children.
     */
    private static class ppt_scene3dControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            String type = fg.getCurrentElement(fg);

            if (type.equals("a:effectStyle"))
                fg.effectStyleProp.add(prop);
            else if (type.equals("a:bodyPr"))
                fg.bodyPrProp.add(prop);

            fg.scene3dProp = prop;
            fg.setControls(scene3dControls);
        }
    }

    /**
     * Auto-fit is kept only under a:bodyPr. It sets no current field because it has no children to
     * collect.
     */
    private static class ppt_spAutoFitControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            if (fg.getCurrentElement(fg).equals("a:bodyPr"))
                fg.bodyPrProp.add(prop);
        }

    }

}
