/*
 * Handles a list index group. onStart registers a new ParaListIndexHolder with the parser as a
 * command, and onClose adds its result to the document header only if isLegit accepts it, then
 * drops the holder.
 */
package net.evsavo.format.rtf;

public class RtfListIndexDestination extends RtfDestination {
    ParaListIndexHolder listIndexHolder;

    public RtfListIndexDestination(RtfParser sink) {
        super(sink);
        this.listIndexHolder = null;
    }

    @Override // net.evsavo.format.rtf.RtfDestination
    public void onStart() throws RtfException {
        this.listIndexHolder = new ParaListIndexHolder(this.sink);
        this.sink.addCommand(this.listIndexHolder);
    }

    @Override // net.evsavo.format.rtf.RtfDestination
    public void onClose() {
        if (this.listIndexHolder.getParaListIndex().isLegit()) {
            this.sink.getDocument().getHeader().addListIndex(this.listIndexHolder.getParaListIndex());
        }
        this.listIndexHolder = null;
    }
}
