package net.evsavo.env.xml;

import java.util.ArrayList;
import java.util.Iterator;

/**Quick way to add attributes to an element that are configured as a list. */
public class XmlEventList {
    /**
     * XmlAttribute2 entries, returned by iterator() in the order added.
     */
    ArrayList events = new ArrayList();
    public XmlEventList() {
    }

    public void addEvent(String uri, String qName, String laName, String attr) {
        events.add(new XmlAttribute2(uri, qName, laName, attr));
    }

    public Iterator iterator() {
        return events.iterator();
    }
}
