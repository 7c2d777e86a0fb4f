package net.evsavo.format.rtf;

/**
 * Handler for a group of objects.  Each sub group gets its own handler; complete ones are added to
 * the document header.
 * <p/>
 */

public class ObjectGroupHandler extends RtfHandler {
    DocInfoHolder pendingObject;

    public ObjectGroupHandler(RtfDocumentReader context) {
        super(context);

        pendingObject = null;
    }

    public void onGroupOpen() throws RtfException {
        // Each sub group gets a new holder pushed as the current handler.
        pendingObject = new DocInfoHolder(context);
        context.pushHandler(pendingObject);
    }

    public void onGroupClose() {
        // This needs a matching onGroupOpen. pendingObject is null before the first one and after
        // each close.
        if (pendingObject.getDocInfo().isComplete())
            context.getDocument().getHeader().addDocInfo(pendingObject.getDocInfo());
        pendingObject = null;
    }
}
