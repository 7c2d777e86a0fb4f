/*
 * Text tag with value equality: two tags are equal when their texts are equal or both null, and
 * the hash comes from the same text.
 */
package net.evsavo.document.element.drawing;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class Tag2 implements Serializable
{
	private String text;

	public Tag2() {}

	Tag2(Tag2 obj) {
		text = obj.text;
	}

	public String getText() { return this.text; }

	public void setText(String text) { this.text = text; }

	@Override
	public boolean equals(Object obj)
	{
		// The instanceof test rejects null and accepts subclasses, so it must come before the
		// cast.
		if(!(obj instanceof Tag2))
			return false;

		if(obj == this)
			return true;
		Tag2 other = (Tag2)obj;
		return new EqualsBuilder()
				.append(this.text, other.text)
				.isEquals();
	}

	/**
	 * @return a hash code for this object.
	 */
	@Override
	public int hashCode() {
		// Hashes only the text, matching equals, so equal tags share a hash.
		return new HashCodeBuilder(7, 11).append(this.text).toHashCode();
	}
}
