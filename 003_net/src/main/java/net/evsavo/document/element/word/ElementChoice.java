/*
 * Represents one choice branch of an alternate-content block: it keeps the branch's requires
 * value, raw xml text, a nested element body and a map from ids to Relationship records.
 * isRecognizedChoice decides whether the requires value is one the code handles, and
 * createElementEnd produces the matching ElementChoiceEnd.
 */
package net.evsavo.document.element.word;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.ElementContainer;
import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;

/**
 * Element for choice blocks.
 */
public class ElementChoice extends Element implements ElementContainer {
    private String choiceRequires;
    private ElementList body;
    private String xml;
    /**
     * Maps id strings to Relationship values and is filled through addId.
     */
    private Map mapIds;

    public ElementChoice() {
        choiceRequires = "";
        body = new ElementList();
        xml = "";

        mapIds = new HashMap();
    }

    public ElementChoice(ElementChoice element, int level) {
        super(element);

        body = copyBody(element.body, level);
        choiceRequires = element.choiceRequires;
        xml = element.xml;
        // The id map is a new HashMap, so ids added to the copy leave the source's map alone,
        // though the Relationship values themselves are shared.
        mapIds = new HashMap(element.mapIds);
    }

    @Override
    public ElementChoice duplicate(int paragraph, int level) {
        return new ElementChoice(this, level);
    }

    @Override
    public Element createElementEnd() {
        return new ElementChoiceEnd(this);
    }


    public void addId(String id, Relationship target) {
        mapIds.put(id, target);
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map getAllIds() {
        return mapIds;
    }

    public String getChoiceRequires() {
        return choiceRequires;
    }

    public void setChoiceRequires(String choiceRequires) {
        this.choiceRequires = choiceRequires;
    }

    /**
     * The match is exact and case-sensitive, so the default empty value is not recognized.
     */
    public boolean isRecognizedChoice() {
        // only wpg is handled
        return choiceRequires.equals("wpg");
    }

    @Override
    public int getType() {
        return TYPE_CHOICE;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    @Override
    public ElementList getElementBody() {
        return body;
    }

    public boolean isDynamic() {
        return false;
    }

    /**
     * Read-only record of an id, a target string, a kind and an index, all set only by the
     * constructors.
     */
    public static class Relationship {
        private String id;
        private String target;
        private int kind;
        private int index;

        public String getId() {
            return id;
        }

        public String getTarget() {
            return target;
        }

        public int getKind() {
            return kind;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Sets kind 2 with index -1, whereas the indexed constructor below sets kind 1 and keeps
         * the given index.
         */
        public Relationship(String id, String target) {
            this.id = id;
            this.target = target;
            kind = 2;
            index = -1;
        }

        public Relationship(String id, String target, int index) {
            this.id = id;
            this.target = target;
            kind = 1;
            this.index = index;
        }
    }

}
