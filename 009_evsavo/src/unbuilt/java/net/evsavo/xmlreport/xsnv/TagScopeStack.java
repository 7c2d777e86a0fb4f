package net.evsavo.xmlreport.xsnv;

import java.util.Stack;

import net.evsavo.env.Diagnostics;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.LinkTag;
import net.evsavo.tags.TagException;

/**
 * Maintains a stack of parsing scopes, and within each scope a stack of tag
 * processing frames.
 */
public class TagScopeStack {
	private Stack<ParseScope> scopes;

	/**
	 * Create an empty TagScopeStack.
	 */
	public TagScopeStack() {
		scopes = new Stack<ParseScope>();
	}

	/**
	 * Add a new parse scope to the stack.
	 * 
	 * @param clone If true, copy the paragraph and char element from the previous
	 *            scope into the new scope; if false, create a fresh new scope.
	 */
	public void pushScope(boolean clone) {
		ParseScope scope = new ParseScope();
		if (clone) {
			scope.setParagraph(currentScope().getParagraph());
			scope.setCharElement(currentScope().getCharElement());
		}
		scopes.push(scope);
	}

	/**
	 * Remove a parse scope from the stack. Throws if the scope still has open tag
	 * frames.
	 */
	public void popScope() throws TagException {
		// Checked before popping, so when this throws the unclosed scope stays on the stack.
		if (currentScope().hasFrames()) {
			Diagnostics.trap();
			BaseTag tag = currentScope().topFrame().getTag();
			// The message number depends on the type of the unclosed tag; any other tag type keeps
			// this default.
			int msgnum = 25;
			if (tag instanceof IfTag)
				msgnum = 20;
			else if (tag instanceof LinkTag)
				msgnum = 21;
			else if (tag instanceof ForEachTag)
				msgnum = 19;
			throw new TagException(msgnum, "No matching end for tag", currentScope().topFrame().getTag());
		}

		scopes.pop();
	}

	/**
	 * Get the current parse scope.
	 */
	public ParseScope currentScope() {
		return scopes.peek();
	}

	/**
	 * Add a new tag frame to the current scope. The new frame inherits the cached
	 * flag of the enclosing frame, if any.
	 * 
	 * @param tag The tag associated with the new frame.
	 * @param active The active state of the new frame.
	 */
	public void addTagFrame(BaseTag tag, boolean active) {
		TagFrame frame = new TagFrame(tag, active);
		TagFrame enclosingFrame = currentTagFrame();
		// A tag nested under a caching frame caches too; a tag with no enclosing frame stays
		// uncached.
		if (enclosingFrame != null)
			frame.setCached(enclosingFrame.isCached());
		currentScope().addFrame(frame);
	}

	/**
	 * Add a #foreach frame to the current scope.
	 */
	public void addForEachFrame(ForEachTag tag, boolean active, boolean cacheZoomed) {
		currentScope().addFrame(new TagFrame(tag, active, cacheZoomed));
	}

	/**
	 * Remove a tag frame from the current scope.
	 */
	public void popTagFrame() {
		currentScope().removeFrame();
	}

	/**
	 * Return the current tag frame, or null if none.
	 */
	public TagFrame currentTagFrame() {
		if (!currentScope().hasFrames())
			return null;
		return currentScope().topFrame();
	}

}
