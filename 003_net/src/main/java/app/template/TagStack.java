package app.template;

import java.util.Stack;

import net.evsavo.env.DebugTrace;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.LinkTag;
import net.evsavo.tags.TagException;

/**
 * A stack of scopes (TagFrame), each holding the tags currently open in it.
 *
 */
public class TagStack {

    /**
     * The scopes, the current one on top.
     */
    private Stack frames = new Stack();

    /**
     * Start a new scope.
     * @param inherit true to copy the paragraph and character element of the current scope.
     */
    public void pushFrame(boolean inherit) {
        // Inheriting reads the current scope, so a scope must already exist. Peeking an empty
        // Stack throws EmptyStackException.
        TagFrame frame = new TagFrame();
        if (inherit) {
            frame.setParagraph(currentScope().getParagraph());
            frame.setElementChar(currentScope().getElementChar());
        }
        this.frames.push(frame);
    }

    /**
     * End the current scope.
     * @throws TagException if a tag in the scope has no matching end.
     */
    public void popFrame() throws TagException {
        TagFrame scope = currentScope();
        // A scope can end only after all its tags are removed. The top open tag is the one
        // reported.
        if (scope.hasFrames()) {
            DebugTrace.trace();
            BaseTag t = scope.peekFrame().getTag();
            int code;
            // The error code depends on the tag type: 20 for if, 21 for link, 19 for foreach and
            // 25 for any other tag.
            if (t instanceof IfTag)
                code=20;
            else if (t instanceof LinkTag)
                code=21;
            else if (t instanceof ForEachTag)
                code=19;
            else
                code=25;
            TagException x = new TagException(code, "No matching end for tag", scope.peekFrame().getTag()); 
            throw x;
        }
        // The scope is popped only when it is empty. After the exception it stays on the stack.
        this.frames.pop();
    }

    public TagFrame currentScope() {
        // The most recently pushed scope is current. An empty stack throws EmptyStackException.
        return (TagFrame) this.frames.peek();
    }

    /**
     * Add a basic tag to the current scope.
     * @param tag the tag we are going to process.
     */
    public void addTag(BaseTag tag, boolean dupListIndex) {
        currentScope().pushFrame(new TagState(tag, dupListIndex));
    }

    /**
     * Add a foreach tag to the current scope.
     * @param tag the tag we are going to process.
     */
    public void addForEachTag(ForEachTag tag, boolean dupListIndex, boolean mapListIndexes) {
        currentScope().pushFrame(new TagState(tag, dupListIndex, mapListIndexes));
    }

    /**
     * This is called after a tag has been processed, to remove it from the stack.
     */
    public void removeLastTag() {
        // The current scope must hold a tag, or the removal throws IndexOutOfBoundsException.
        currentScope().popFrame();
    }

    /**
     * @return the top tag of the current scope, or null if the scope has no tags.
     */
    public TagState currentTagState()
    {
        // Returns null instead of throwing when the scope has no tags.
        if (!currentScope().hasFrames())
            return null;
        return currentScope().peekFrame();
    }

}
