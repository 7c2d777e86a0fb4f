/*
 * Stores, looks up and discards a state entry per tag; lookups also take a task id.
 */
package net.evsavo.report.data;

import net.evsavo.tags.BaseTag;
import net.evsavo.util.state.StateEntry;

interface TagStateStore {
    StateEntry lookup(BaseTag tag, String taskId);

    void store( StateEntry od, BaseTag tag);

    void discard(BaseTag tag);
}
