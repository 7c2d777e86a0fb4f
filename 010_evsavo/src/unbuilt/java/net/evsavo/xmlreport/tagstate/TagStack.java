package net.evsavo.xmlreport.tagstate;

import java.util.Stack;

import net.evsavo.env.Assertions;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ElseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.LinkTag;
import net.evsavo.tags.TagException;

/**
 * The stack of parse states used while evaluating a template.
 */
public class TagStack {
    /**
     * The states - the last one pushed is the top.
     */
    private Stack<ParseState> states = new Stack<ParseState>();

    /**
     * Add another parse state.
     * @param copyPrev TRUE to copy the last Char and last Para from the previous state.
     */
    public void push(final boolean copyPrev) {
        // Needs at least one state already pushed when copyPrev is TRUE, because top() on an empty
        // java.util.Stack throws EmptyStackException.
        ParseState state = new ParseState();
        if (copyPrev) {
            // The new state carries the previous state's last paragraph and character, so output
            // added in it continues from the same place.
            state.setLastPara(top().getLastPara());
            state.setLastChar(top().getLastChar());
        }
        states.push(state);
    }

    /**
     * Remove a parse state.
     * @throws net.evsavo.tags.TagException No matching end for tag
     */
    public void pop() throws TagException {
        // A state may only be popped once every tag opened in it has been closed; otherwise this
        // throws and the state stays on the stack.
        if (top().hasTagStates()) {
            Assertions.unexpected(); // shouldn't have unfinished tags when popping a state.
            BaseTag tag = top().currentTagState().getTag();
            int id;
            // The error id depends on the kind of the innermost open tag. If and Else share one
            // id, and any tag not listed gets the last one.
            if (tag instanceof IfTag || tag instanceof ElseTag)
                id = 20;
            else if (tag instanceof LinkTag)
                id = 21;
            else if (tag instanceof ForEachTag)
                id = 19;
            else
                id = 25;
            throw new TagException(id, "No matching end for tag", top().currentTagState().getTag());
        }
        states.pop();
    }

    /**
     * The top parse state.
     * @return The top state
     */
    public ParseState top() {
        // Throws EmptyStackException when nothing has been pushed, so every method here assumes at
        // least one state.
        return states.peek();
    }

    /**
     * Add another currently open tag state.
     * @param tag    The tag opening this state.
     * @param noData TRUE if the document contents are not displayed - skipping actual writing but still
     *               process tags.
     */
    public void pushTag(final BaseTag tag, final boolean noData) {
        // The tag is added to the top parse state only. Tags open in lower states are not seen
        // here.
        TagState newTagState = new TagState(tag, noData);
        TagState topTagState = currentTag();
        // A nested tag inherits list resetting from the tag enclosing it in this state.
        // setResetLists then gives it its own index map.
        if (topTagState != null) {
            newTagState.setResetLists(topTagState.getResetLists());
        }
        top().addTagState(newTagState);
    }

    /**
     * Add another currently open forEach tag state.
     *
     * @param tag        The tag opening this state.
     * @param noData     TRUE if the document contents are not displayed - skipping actual writing but still
     *                   process tags.
     * @param resetLists TRUE if list indexes need to be reset for every iteration
     */
    public void pushForEach(final ForEachTag tag, final boolean noData, final boolean resetLists) {
        // Unlike pushTag, a forEach does not inherit resetLists from its parent. It uses only the
        // flag passed in.
        top().addTagState(new TagState(tag, noData, resetLists));
    }

    /**
     * Remove a tag state.
     */
    public void popTag() {
        top().removeTagState();
    }

    /**
     * Return current tag state.
     *
     * @return The current (i.e. the top tag state in the stack). null if there are no tag states.
     */
    public TagState currentTag() {
        // Returns null when no tag is open, but top() still throws when there is no parse state.
        if (!top().hasTagStates())
            return null;

        return top().currentTagState();
    }
}
