/*
 * A recorded report problem with its type, tag, message and creation time, built as either an
 * Error or a Warning. The factories pick the kind and build the message text. Equality uses type,
 * tag and message, so lists can detect repeats.
 */
package net.evsavo.xmlreport.errorhandling;

import java.util.Date;
import java.util.Objects;

import net.evsavo.tags.BaseTag;
import net.evsavo.xmlreport.Tag;

public abstract class Issue {
    /**
     * Issue types.
     */
    public enum Type {TYPE, FORMATTING, SELECT, NODE_DOES_NOT_EXIST, NODE_NULL, VERIFY, UNSUPPORTED_FEATURE}

    /**
     * Set when the issue is built; not part of equals or hashCode.
     */
    private Date createdDate = new Date();
    private Type type;
    private Tag tag;
    private String message;

    /**
     * Creates an Error or Warning instance depending on the tag's error handling attributes.
     */
    public static Issue newInstance(Type type, BaseTag tag, String msg) {
        if (tag.getErrorHandling().reportError()) {
            return createError(type, tag, msg);
        }
        return newWarning(type, tag, msg);
    }

    /**
     * Creates an Error instance.
     */
    private static Issue createError(Type type, BaseTag tag, String msg) {
        return new Error(type, tag, buildMessage("error", tag, msg));
    }

    /**
     * Creates a Warning instance.
     */
    public static Issue newWarning(Type type, BaseTag tag, String msg) {
        return new Warning(type, tag, buildMessage("warning", tag, msg));
    }

    /**
     * The message is stored as given, without the prefix that buildMessage adds.
     */
    public static Issue newUnsupportedFeature(String msg) {
        return new Warning(Type.UNSUPPORTED_FEATURE, null, msg);
    }

    /**
     * Nickname "total" and msg "The tag is empty" give "warning: total: The tag is empty: "
     * followed by the tag's text; an empty nickname uses the tag name, and with no tag the result
     * is "warning: " plus the message.
     */
    private static String buildMessage(String type, BaseTag tag, String msg) {
        StringBuilder sb = new StringBuilder(type);
        if (tag != null) {
            if (sb.length() > 0) {
                sb.append(": ");
            }
            sb.append((tag.getNickname().length() > 0) ? tag.getNickname() : tag.getTagName());
        }
        if (sb.length() > 0) {
            sb.append(": ");
        }
        sb.append(msg);
        if (tag != null) {
            if (sb.length() > 0) {
                sb.append(": ");
            }
            sb.append(tag.safeToText());
        }

        return sb.toString();
    }

    Issue(Type type, Tag tag) {
        this.type = type;
        this.tag = tag;
    }

    Issue(Type type, Tag tag, String message) {
        this(type, tag);
        this.message = message;
    }

    public Date getDate() {
        return createdDate;
    }

    public Type getType() {
        return type;
    }

    public Tag getTag() {
        return tag;
    }

    public String getMessage() {
        return message;
    }

    public boolean isError() {
        return this instanceof Error;
    }

    public boolean isWarning() {
        return this instanceof Warning;
    }

    /**
     * Kind and date are ignored, so an Error and a Warning with equal type, tag and message
     * compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Issue)) {
            return false;
        }

        Issue other = (Issue) obj;
        return type == other.type && Objects.equals(tag, other.tag) &&
                Objects.equals(message, other.message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, tag, message);
    }
}
