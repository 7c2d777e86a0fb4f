/*
 * Models one footnote: an integer id, a footnote kind stored as an Integer holding one of the four
 * TYPE_ constants, and a list body holding its content. The kind is read and written either as a
 * number or by name. getTypeName and setTypeName map between the two forms and report unknown
 * values through Diagnostics. getType2 returns the footnote kind, while getType returns the
 * element code used by the element framework.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.model.RangeProps;
import net.evsavo.env.Diagnostics;

public class ElementFootnote extends Element implements IElementBody {
    public static final int TYPE_CONTINUATION_NOTICE = 1;
    public static final int TYPE_CONTINUATION_SEPARATOR = 2;
    public static final int TYPE_NORMAL = 3;
    public static final int TYPE_SEPARATOR = 4;
    private int id;
    /**
     * The int constructor sets TYPE_NORMAL; the props constructor leaves this null unless
     * props.end is set.
     */
    private Integer type;
    private ListBody body;

    public ElementFootnote(int id) {
        this.id = id;
        this.type = 3;
        this.body = new ListBody(this);
    }

    public ElementFootnote(ElementFootnote element, int offset) {
        super(element);
        this.id = element.id;
        this.type = element.type;
        this.body = copyBody(this, element.body, offset);
    }

    public ElementFootnote copyAt(int size, int offset) {
        return new ElementFootnote(this, offset);
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Integer getType2() {
        return this.type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getTypeName() {
        // A null or unlisted kind is reported and shown as "normal"; for example, kind 4 gives
        // "separator".
        if (this.type != null) {
            switch (this.type) {
                case TYPE_CONTINUATION_NOTICE:
                    return "continuationNotice";
                case TYPE_CONTINUATION_SEPARATOR:
                    return "continuationSeparator";
                case TYPE_NORMAL:
                    return "normal";
                case TYPE_SEPARATOR:
                    return "separator";
            }
        }
        Diagnostics.reportUnexpected();
        return "normal";
    }

    public void setTypeName(String value) {
        // Null or empty input leaves the kind as it was, without a report; an unknown name is
        // reported and also leaves it unchanged.
        if (value == null || value.length() == 0) {
            return;
        }
        if (value.equals("normal")) {
            this.type = 3;
        } else if (value.equals("continuationNotice")) {
            this.type = 1;
        } else if (value.equals("continuationSeparator")) {
            this.type = 2;
        } else if (value.equals("separator")) {
            this.type = 4;
        } else {
            Diagnostics.reportUnexpected();
        }
    }

    @Override
    public String queryableName() {
        return "footnote";
    }

    @Override
    public ListBody getListBody() {
        return this.body;
    }

    @Override
    public int getType() {
        return 48;
    }

    @Override
    public Element getPairedElement() {
        return new ElementFootnoteEnd(this);
    }

    @Override
    public boolean hasContent() {
        return false;
    }

    public ElementFootnote(RangeProps props) {
        super(props);
        if (props.start != null) {
            // props.start supplies the id and props.end the kind; id stays 0 when start is null.
            this.id = props.start;
        }
        if (props.end != null) {
            this.type = props.end;
        }
        this.body = new ListBody(this);
    }

    @Override
    public Element duplicate(int position, int offset) {
        return this.copyAt(position, offset);
    }
}
