package net.evsavo.document;

import net.evsavo.tags.BaseTag;

/**
 * This is implemented by elements that may have a tag.
 */
public interface TaggedElement
{
	/**
	 * Returns the tag (if any) - may be null.
	 * 
	 * @return tag
	 * 
	 * 
	 */
	public BaseTag getTag();


	/**
	 * Returns whether this element is populated.
	 * 
	 * @return true if this element is populated.
	 * 
	 * 
	 */
	public boolean isPopulated();
}
