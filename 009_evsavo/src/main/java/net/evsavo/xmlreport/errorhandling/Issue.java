package net.evsavo.xmlreport.errorhandling;

import java.util.Date;

import net.evsavo.tags.BaseTag;
import net.evsavo.xmlreport.Tag;

/** Represents an issue that occurred during report processing. */
public abstract class Issue {

	/** Issue classifications. */
	public enum Type {
		/** For suppressed type errors. */
		TYPE,
		/** For suppressed format errors. */
		FORMATTING,
		/** For suppressed select errors. */
		SELECT,
		/** When the datasource must return a value but doesn't. */
		NODE_DOES_NOT_EXIST,
		/** When the datasource must not return a NULL but does. */
		NODE_NULL,
        /** Used for design-time verification errors. */
        VERIFY,
        /** A template feature this engine does not support. */
        UNSUPPORTED_FEATURE
    }

	private Date created;
	private Type kind;
	private Tag tag;
	private String message;

    /**
     * The tag's reportError setting picks error or warning. tg must not be null here, unlike in
     * newError and newWarning.
     */
    public static Issue newInstance(Type t, BaseTag tg, String msg) {
		if (tg.getErrorHandling().reportError())
			return Issue.newError(t, tg, msg);
		else
			return Issue.newWarning(t, tg, msg);
	}

    public static Issue newError(Type t, BaseTag tg, String msg) {
		return new Error(t, tg, Issue.buildMessage("error", tg, msg));
	}

    public static Issue newWarning(Type t, BaseTag tg, String msg) {
		return new Warning(t, tg, Issue.buildMessage("warning", tg, msg));
	}

    public static Issue newUnsupportedFeature(String msg) {
        // The message is stored as given, with no severity or tag prefix.
        return new Warning(Type.UNSUPPORTED_FEATURE, null, msg);
    }

    /**
     * With nickname "price", severity "warning" and message "The tag is empty", this gives
     * "warning: price: The tag is empty: " followed by the tag text. With no tag it gives
     * "warning: " followed by the message.
     */
    private static String buildMessage(String severity, BaseTag tag, String message) {
        StringBuilder builder = new StringBuilder(severity);
        // Identify the tag, including a nickname, otherwise a name.
        if (tag != null) {
            if (builder.length() > 0)
                builder.append(": ");
            builder.append(tag.getNickname().length() > 0 ? tag.getNickname() : tag.getTagName());
        }
		// The actual message.
        if (builder.length() > 0)
            builder.append(": ");
        builder.append(message);
        if (tag != null) {
            if (builder.length() > 0)
                builder.append(": ");
            builder.append(tag.safeToText());
        }
        return builder.toString();
    }

    Issue(Type t, Tag tg) {
		// Records when the issue was created, not when the problem happened in the data.
		this.created = new Date();
		this.kind = t;
		this.tag = tg;
	}

	Issue(Type t, Tag tg, String msg) {
		this(t, tg);
		this.message = msg;
	}

	/** When the error occurred. */
	public Date getDate() {
	    return created;
    }

	/** What kind of error occurred. */
	public Type getType() {
		return kind;
	}

	/** The tag that the exception happened on. */
	public Tag getTag() {
	    return tag;
    }

	/** The error message. */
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
     * Type, tag and message decide equality; the creation date does not.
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
        return kind == other.kind && java.util.Objects.equals(tag, other.tag) &&
                java.util.Objects.equals(message, other.message);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(kind, tag, message);
    }
}
