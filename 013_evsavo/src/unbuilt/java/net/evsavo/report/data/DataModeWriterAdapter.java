/*
 * Lets a DataModeWriter serve as a TagStateStore by forwarding lookup, store and discard calls to
 * the wrapped writer with their arguments unchanged.
 */
package net.evsavo.report.data;

import net.evsavo.document.DataModeWriter;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.element.TagElement;

/**
 * Adapter that wraps a DataModeWriter to act as a TagStateStore.
 */
class DataModeWriterAdapter implements TagStateStore {

    /**
     * Every call goes to this writer, and the adapter keeps no state of its own.
     */
    private final DataModeWriter writer;

    DataModeWriterAdapter(DataModeWriter writer) {
        this.writer = writer;
    }

    @Override
    public TagElement lookup(BaseTag tag, String value) {
        return writer.lookup(tag, value);
    }

    @Override
    public void store(TagElement element, BaseTag tag) {
        writer.store(element, tag);
    }

    @Override
    public void discard(BaseTag tag) {
        writer.discard(tag);
    }
}
