/*
 * Manages a stack of ElementState levels, each holding its own stack of open tags. Tags begin and
 * end within the top level, and a level can be popped only after all its tags have ended.
 */
package app.tag;

import java.util.ArrayList;

import net.evsavo.env.Checks;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.LinkTag;
import net.evsavo.tags.TagException;

public class TagStack
{
	private ArrayList frames = new ArrayList();

	public void pushFrame(boolean inherit)
	{
		ElementState frame = new ElementState();
		// Inheriting copies only the parent's paragraph and character, not its text, markup, link
		// type or tags; with no level present this throws.
		if (inherit)
		{
			frame.setParagraph(currentFrame().getParagraph());
			frame.setCharacter(currentFrame().getCharacter());
		}
		frames.add(frame);
	}

	public void popFrame() throws TagException
	{
		// An unclosed tag raises a TagException whose id depends on its kind, e.g. 20 for an
		// IfTag, and the level stays on the stack.
		if (currentFrame().hasFrames())
		{
			Checks.bad();
			BaseTag tag = currentFrame().peek().getTag();
			// Error id for the missing end, chosen by the kind of the open tag.
			int errId = (tag instanceof IfTag) ? 20 :
						(tag instanceof LinkTag) ? 21 :
						(tag instanceof ForEachTag) ? 19 :
						25;
			throw new TagException(errId, "No matching end for tag", currentFrame().peek().getTag());
		}

		frames.remove(frames.size() - 1);
	}

	public ElementState currentFrame()
	{
		return (ElementState) frames.get(frames.size() - 1);
	}

	public void beginTag(BaseTag tag, boolean dupListIndex)
	{
		currentFrame().push(new TagFrame(tag, dupListIndex));
	}

	public void beginForEachTag(ForEachTag tag, boolean dupListIndex, boolean cacheListIndex)
	{
		currentFrame().push(new TagFrame(tag, dupListIndex, cacheListIndex));
	}

	public void endTag()
	{
		currentFrame().pop();
	}

	public TagFrame currentTag()
	{
		// Returns null rather than throwing when the top level has no open tags.
		if (!currentFrame().hasFrames())
			return null;
		return currentFrame().peek();
	}
}
