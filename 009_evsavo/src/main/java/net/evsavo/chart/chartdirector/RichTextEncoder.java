package net.evsavo.chart.chartdirector;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.format.drawingml.color.FillBrushFactory;
import net.evsavo.format.drawingml.shape.TextRunProperties;
import net.evsavo.format.drawingml.text.RichTextBody;

import net.evsavo.chart.ModifiedColorProperty;

/**
 * Converts DrawingML rich text into ChartDirector markup, with one block per body, paragraph and
 * run.
 */
public class RichTextEncoder {

    private FillBrushFactory<Integer> fillFactory;
    private double scale;

    public RichTextEncoder(FillBrushFactory<Integer> fillFactory, double scale) {
        this.fillFactory=fillFactory;
        this.scale=scale;
    }

    public String encode(RichTextBody body, boolean shouldAutoFit){
        // A default size of 0 writes no size attribute when the properties set none.
        return encodeBody(body,shouldAutoFit,0);
    }

    public String encodeBody(RichTextBody body,boolean shouldAutoFit,double defaultFontSize){
        // A null body yields null, not markup.
        if(body==null) return null;

        StringBuffer marked = new StringBuffer();

        marked.append("<*block,");
        // The rotation goes on the outer block, so it applies to the whole body.
        double rotation = ChartUtil.parseTimeZoneOffset(body.getBodyProperties().getRotation(),shouldAutoFit);
        marked.append("angle=").append(String.valueOf(rotation));
        marked.append("*>");
        for (RichTextBody.RichParagraph paragraph : body.getParagraphs()) {
            marked.append("<*block*>"); //Paragraphs are encoded as blocks in chartdirector
            // Paragraph defaults are written before the runs, inside the paragraph block.
            marked.append(encodeRunProperties(paragraph.paragraphProperties.defaultProperties,defaultFontSize)); //paragraph default run properties
            for (RichTextBody.RichRun run : paragraph.getRuns()) {
                marked.append(encodeRun(run));
            }
            marked.append("<*/*>"); //close out the paragraph
        }
        marked.append("<*/*>"); //close out the body

        return marked.toString();
    }

    /**
     * Encodes a run as a ChartDirector markup block holding its properties and text.
     * @param run to be encoded
     * @return the run text wrapped in ChartDirector markup
     */
    private StringBuffer encodeRun(RichTextBody.RichRun run){
        StringBuffer runMarked = new StringBuffer();
        runMarked.append("<*block*>"); //Runs are also encoded as blocks in chartdirector
        if(run.charProperties!=null){
            // Runs pass 0 as the default size, so a run without a size writes no size attribute.
            runMarked.append(
            encodeRunProperties(run.charProperties,0)
            ); 
        }

        String t = run.getText();
        runMarked.append(t); 
        runMarked.append("<*/*>"); //close out the run
        return runMarked;
    }

    /**
     * Collects tag attributes and builds a ChartDirector markup tag from them; empty values are skipped.
     */
    private static class TagAttributes2{
        private HashMap<String,String> attributes = new HashMap<String,String>();

        public TagAttributes2(){
            
        }

        public void put(String attribute, String value){
            attributes.put(attribute,value);
        }

        public StringBuffer build(){
            StringBuffer str = new StringBuffer();
            str.append("<*");
            boolean fst = true;
            for(Map.Entry<String,String> pair:attributes.entrySet()){
                // Empty values are skipped. Because entries come from a HashMap, the attribute
                // order in the tag is not fixed.
                if(pair.getValue()!=null && pair.getValue().isEmpty()) continue;
                if(!fst) str.append(",");
                str.append(pair.getKey()).append("=").append(pair.getValue());
                fst=false;
            }
            str.append("*>");
            return str;
        }
    }


    /**
     * Encodes run properties as a ChartDirector markup tag of the form <*att0=val0,att1=val1,...*>.
     * @param properties properties to be applied to the text
     * @param defaultFontSize font size used when the properties set none; 0 sets no size
     * @return StringBuffer holding the encoded tag
     */
    public StringBuffer encodeRunProperties(TextRunProperties properties,double defaultFontSize){
        TagAttributes2 attTag = new TagAttributes2();

        //Style/typeface encoding. ChartDirector supports it all in font tag attribute.
        if(properties.getTypeface().isSet() || properties.isBold().isSet() || properties.isItalic().isSet()){
            StringBuilder style = new StringBuilder();
            // Bold and Italic are appended to the typeface name, for example "Arial Bold Italic".
            style.append(properties.getTypeface().getValue());
            if(properties.isBold().getValue()) style.append(" Bold");
            if(properties.isItalic().getValue()) style.append(" Italic");
            attTag.put("font",style.toString());
        }

        if(properties.isSubScript()) attTag.put("sub","1");
        if(properties.isSuperScript()) attTag.put("super","1");

        double fontSize;
        if(properties.getFontSize()!=null){
            fontSize = properties.getFontSizePts();
        }else{
            fontSize = defaultFontSize;
        }
        // A size of 0 means unset. Sizes are scaled, so 12 pt at scale 3.125 gives 37.5.
        if(fontSize != 0){
            attTag.put("size",String.valueOf(fontSize*scale));
        }

        //color encoding
        if(properties.getFill()!=null){
            // The color is converted to hex for the markup tag.
            int color = fillFactory.createFill(properties.getFill());
            attTag.put("color", ModifiedColorProperty.toHex(color));
        }

        return attTag.build();
    }

}
