/*
 * Makes a flat, serializable copy of a BaseTag. The static Create reads each tag property once and
 * turns the raw attribute map into an array of Entry pairs. MetricsV1 calls Create for each tag
 * when it builds its Tags array.
 */
package SelreVan;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.tags.BaseTag;

/**
 * Most fields are primitives, so NON_NULL can drop only null strings and a null Attributes array.
 * XmlType, HasNode, Level, Type and Guid are always written.
 */
@XmlRootElement(name = "TagV1")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(PropertyNamingStrategy.UpperCamelCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TagV1 implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "XmlType")
    private int XmlType;

    @XmlElement(name = "Text")
    private String Text;

    @XmlElement(name = "NodeName")
    private String NodeName;

    @XmlElement(name = "HasNode")
    private boolean HasNode;

    @XmlElement(name = "Node")
    private String Node;

    @XmlElement(name = "Datasource")
    private String Datasource;

    @XmlElementWrapper(name = "Attributes")
    @XmlElement(name = "Entry")
    private Entry[] Attributes;

    @XmlElement(name = "Level")
    private int Level;

    @XmlElement(name = "Type")
    private int Type;

    /**
     * Create never assigns this field, so it stays 0 unless setGuid is called or a deserializer
     * fills it in.
     */
    @XmlElement(name = "Guid")
    private long Guid;

    /**
     * baseTag must be non-null, and so must its attribute map. The result holds the values baseTag
     * returned at the time of the call. Text comes from safeToText, not from a plain getter.
     */
    public static TagV1 Create(BaseTag baseTag) {
        TagV1 tag = new TagV1();

        tag.XmlType = baseTag.getXmlType();
        tag.Text = baseTag.safeToText();
        tag.NodeName = baseTag.tagNodeName();
        tag.HasNode = baseTag.hasNode();
        tag.Node = baseTag.getNode();
        tag.Datasource = baseTag.getDatasource();
        tag.Attributes = MakeAttributesArray(baseTag.getAttributes());
        tag.Level = baseTag.getLevel();
        tag.Type = baseTag.getType();

        return tag;
    }

    /**
     * The map is raw, so each key and value is cast to String, and a non-String key or value
     * throws ClassCastException. Entries keep the map's iteration order, and an empty map gives a
     * zero-length array.
     */
    private static Entry[] MakeAttributesArray(Map attrs) {
        List<Entry> allAttrs = new ArrayList<>();
        Iterator it = attrs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();

            allAttrs.add(new Entry((String) entry.getKey(), (String) entry.getValue()));
        }
        return allAttrs.toArray(new Entry[0]);

    }

    public int getXmlType() {
        return XmlType;
    }

    public void setXmlType(int xmlType) {
        XmlType = xmlType;
    }

    public String getText() {
        return Text;
    }

    public void setText(String text) {
        Text = text;
    }

    public String getNodeName() {
        return NodeName;
    }

    public void setNodeName(String nodeName) {
        NodeName = nodeName;
    }

    /**
     * Jackson strips the "is" prefix from this getter and applies upper camel case, so the
     * property is written as "HasNode".
     */
    public boolean isHasNode() {
        return HasNode;
    }

    public void setHasNode(boolean hasNode) {
        HasNode = hasNode;
    }

    public String getNode() {
        return Node;
    }

    public void setNode(String node) {
        Node = node;
    }

    public String getDatasource() {
        return Datasource;
    }

    public void setDatasource(String datasource) {
        Datasource = datasource;
    }

    public Entry[] getAttributes() {
        return Attributes;
    }

    public void setAttributes(Entry[] attributes) {
        Attributes = attributes;
    }

    public int getLevel() {
        return Level;
    }

    public void setLevel(int level) {
        Level = level;
    }

    public int getType() {
        return Type;
    }

    public void setType(int type) {
        Type = type;
    }

    public long getGuid() {
        return Guid;
    }

    public void setGuid(long guid) {
        Guid = guid;
    }
}
