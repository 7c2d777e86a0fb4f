/*
 * Handles a list definition group. onStart creates a ParaListHolder and registers it with the
 * parser as a command, and onClose adds the resulting list to the document header only if isLegit
 * accepts it. Semicolon tokens stay on in the parser's font tokenizer from construction until
 * onEnd.
 */
package net.evsavo.format.rtf;

public class RtfListDestination extends RtfDestination {
    ParaListHolder listHolder;

    public RtfListDestination(RtfParser sink) {
        super(sink);
        sink.getFontTokenizer().setKeepSemicolons(true);
        this.listHolder = null;
    }

    @Override // net.evsavo.format.rtf.RtfDestination
    public void onStart() throws RtfException {
        this.listHolder = new ParaListHolder(this.sink);
        this.sink.addCommand(this.listHolder);
    }

    @Override // net.evsavo.format.rtf.RtfDestination
    public void onClose() {
        // onStart must have run first, or listHolder is still null here.
        if (this.listHolder.getParaList().isLegit()) {
            this.sink.getDocument().getHeader().addList(this.listHolder.getParaList());
        }
        this.listHolder = null;
    }

    @Override // net.evsavo.format.rtf.RtfDestination
    public void onEnd() {
        this.sink.getFontTokenizer().setKeepSemicolons(false);
    }
}
