package net.evsavo.format.pptx;

import java.util.HashMap;
import java.util.Map;
import net.evsavo.document.DocumentBody;
import net.evsavo.document.ElementShapeTree;
import net.evsavo.document.ElementTextbox;
import net.evsavo.document.Property;
import net.evsavo.document.pptTheme;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.TinyReadAttributes;
import net.evsavo.format.ColorRef;
import net.evsavo.format.wordml.WordMlException;

public class PptxReader implements ColorRef
{
    /**
     * Only addMap is created here. The other static maps start as null and must be assigned before
     * anything reads them.
     */
    private static Map addMap = new HashMap();
    private static Map forNameMap;
    private static Map attrListMap;
    private static Map bitmapTypeMap;
    private static Map charsetMap;
    private static Map childrenMap;
    private static Map defTextStyleHelperMap;
    private static Map defaultTextStyleMap;
    private static Map firstIndentMap;
    private static Map fontHintMap;
    private static Map fontSizeMap;
    private static Map foreColorMap;
    private static Map idMap;
    private static Map idLookupMap;
    private static Map landscapeMap;
    private static Map layoutFilenameMap;
    private static Map leftIndentMap;
    private static Map lengthMap;
    private static Map listIndexMap;
    private static Map localNameMap;
    private static Map ltrMap;
    private static Map masterNameMap;
    private static Map mastersMap;
    private static Map phIdxMap;
    private static Map phTypeMap;
    private static Map phIdxLowerMap;
    private static Map shapeTreeInstanceMap;
    private static Map shapesMap;
    private static Map sldSzMap;
    private static Map tagNameMap;
    private static Map textMap;
    private static Map txStylesMap;
    private static Map typeMap;
    private static Map valueMap;
    private static Map verticalTextAlignMap;
    private static Map visPrMap;
    private static Map xfrmMap;
    private static Map hasNextMap;
    private static Map hasPreviousMap;
    private static Map indexOfMap;
    private static Map initCauseMap;
    private static Map isSetMap;
    private static Map iteratorMap;
    private static Map lengthNameMap;
    private static Map listIteratorMap;
    private static Map newSlideMap;
    private static Map newSlideLayoutMap;
    private static Map newSlideMasterMap;
    private static Map newThemeMap;
    private static Map nextMap;
    private static Map parseFloatMap;
    private static Map parseIntMap;
    private static Map previousMap;
    private static Map putMap;
    private static Map removeMap;
    private static Map setBitmapTypeMap;
    private static Map setBulletMap;
    private static Map setDisplayHeightMap;
    private static Map setDisplayWidthMap;
    private static Map setImageIndexMap;
    private static Map setIndMap;
    private static Map setLeftMap;
    private static Map setLegitMap;
    private static Map setMasterNameMap;
    private static Map setPadBottomMap;
    private static Map setPadLeftMap;
    private static Map setPadRightMap;
    private static Map setPadTopMap;
    private static Map setPageBreakMap;
    private static Map setPosFromXMap;
    private static Map setPosFromYMap;
    private static Map setPresPropsMap;
    private static Map setRPrMap;
    private static Map setRelsMap;
    private static Map setRotationMap;
    private static Map setSldLayoutMap;
    private static Map setTblStyleLstMap;
    private static Map setTopMap;
    private static Map setValueNoDirtyMap;
    private static Map setViewPrMap;
    private static Map shapeHandlers;
    private static Map pathStyles;
    private static Map styleRefs;
    private DocumentBody document;
    private boolean bodyFlag;
    private Property currentProperty;
    private Property extentProp;
    private Property gridProp;
    private boolean contentFlag;
    private boolean defaultText;
    private Property masterProp;
    private Property nameProp;
    private Property previousProp;
    private Property qualifierProp;
    private Property titleProp;
    private Property uriProp;
    private boolean dirtyFlag;
    private boolean dirtyStyle;
    private Property shapeProp;
    private Property attrProp;
    private Property effectProp;
    private boolean inPicture;
    private boolean inShape;
    private boolean hiddenFlag;
    private Property textProp;
    private Property layoutProp;
    private Property imageProp;
    private boolean fillFlag;
    private Property styleProp;
    private Property anchorProp;
    private pptTheme theme;
    private Property bulletProp;
    private Property lastProperty;
    private Property marginProp;
    private String rawText;
    private boolean tagFlag;
    private Property underlineProp;
    private Property verticalProp;
    private Property wrapProp;
    private Property xfrmProp;
    private Property yOffsetProp;
    private Property indentProp;
    private Property zoneProp;
    private Property colorProp;
    private Property bodyProp;
    private Property dataProp;
    private Property frameProp;
    private Property jointProp;
    private Property sizeProp;
    private Property alignProp;
    private Property extendProp;
    private Property gapProp;
    private Property headerProp;
    private Property keyProp;
    private Property listProp;
    private Property mediaProp;
    private Property notesProp;
    private Property outlineProp;
    private Property posProp;
    private Property quoteProp;
    private boolean usedFlag;
    private Property valueProp;
    private Property widthProp;
    private Property xmlProp;
    private Property cellProp;
    private Property borderProp;
    private boolean defaultUnderline;
    private Property fontProp;
    private Property clrMruList;
    private Property clrMruProperty;
    private Property numberingProp;
    private Property offsetProp;
    private Property paragraphProp;
    private Property quickStyleProp;
    private Property runProp;
    private Property tableProp;
    private Property urlProp;
    private Property visualProp;
    private boolean inClrMru;
    private boolean isLayout;
    private boolean highlightFlag;
    private boolean groupFlag;
    private boolean usesTheme;
    private ElementShapeTree shapeTree;
    private Property accentProp;
    private Property endParaProp;
    private Property geometryProperty;
    private boolean attributesRead;
    private int count;
    private ElementTextbox textbox;

    /**
     * Base handler for one element type. Every callback does nothing, so a subclass overrides only
     * the events it needs and inherits no-op handling for the rest. The private constructor means
     * only classes nested in PptxReader can extend it.
     */
    private static class PptxControl {
        private PptxControl() {
        }

        void startElement2(PptxReader pptxReader, String str, TinyReadAttributes tinyReadAttributes) throws WordMlException {
        }

        void handleText(PptxReader pptxReader, String str, String str2) throws WordMlException {
        }

        /**
         * By default nothing happens at an end tag. Subclasses that set state in startElement2
         * override this to reset it.
         */
        void endElement2(PptxReader pptxReader, String str) throws TinyException, WordMlException {
        }
    }

    // Collects the entries of the most-recently-used colour list.
    private static class clrMruControl extends PptxControl {
        /**
         * The call to super reaches PptxControl's private constructor, which is allowed because
         * both classes are nested in PptxReader.
         */
        private clrMruControl() {
            super();
        }

        @Override
        public void startElement2(PptxReader pptxReader, String str, TinyReadAttributes tinyReadAttributes) {
            // This assumes the reader's current object is a Property when this element opens. Any
            // other type makes the cast throw ClassCastException.
            Property mruProperty = (Property) pptxReader.currentObject;
            // The entry is recorded twice: appended to clrMruList and kept as clrMruProperty, the
            // entry opened most recently.
            pptxReader.clrMruList.add(mruProperty);
            pptxReader.clrMruProperty = mruProperty;
            // inClrMru is true between this start and the matching endElement2. It is a single
            // boolean rather than a depth count, so it only tells whether such an element is open.
            pptxReader.inClrMru = true;
            // The flag is set first, so inClrMru is already true when setClrMru runs.
            pptxReader.setClrMru(PptxReader.setViewPrMap);
        }

        @Override
        void endElement2(PptxReader pptxReader, String str) throws TinyException, WordMlException {
            // Only the flag is reset here. clrMruProperty keeps pointing at the last entry after
            // the element closes, and clrMruList keeps every entry added.
            pptxReader.inClrMru = false;
        }
    }
}
