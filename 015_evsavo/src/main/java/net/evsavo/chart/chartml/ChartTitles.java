package net.evsavo.chart.chartml;

import net.evsavo.env.xml.XmlElement;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.format.drawingml.text.RichTextBody;

/**
 * The title elements (c:title) of a ChartML chart part.
 */
public class ChartTitles {

    /**
     * A c:title element: its rich text body (c:tx/c:rich).
     */
    public static class TitleProps {

        private RichTextBody body;

        /**
         * @param ndTitle the c:title element. A title with no c:tx/c:rich (an automatic title)
         *        has a null body.
         */
        public TitleProps(XmlElement ndTitle) {
            XmlNode ndRich = ndTitle.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tx/c:rich");
            if (ndRich != null)
                body = RichTextBody.createFromXml(ndRich.getXml(), RichTextBody.class);
        }

        /** Returns the title's rich text body, or null if the title has none. */
        public RichTextBody getBody() {
            return body;
        }
    }
}
