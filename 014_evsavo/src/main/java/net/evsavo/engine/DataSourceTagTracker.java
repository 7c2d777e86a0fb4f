/*
 * Decides, tag by tag, whether a tag belongs to a block whose data source has no provider in the
 * supplied map. A tag whose own data source is missing is reported true, except a CASE directly
 * inside a SWITCH scope. The opening ones among these tags are pushed onto a stack. Later tags
 * whose source is known, or which use no source, are reported true only when they close or branch
 * at the level of the innermost pushed tag, and closers pop it. The stack is the only state kept
 * between calls, so tags must arrive in document order.
 */
package net.evsavo.engine;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.DataSourceTags;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagAttributes;

class DataSourceTagTracker {
    /**
     * Opening tags with a missing data source, innermost at the head.
     */
    private final Deque<BaseTag> openTags;
    /**
     * Data source names mapped to providers; only the keys are consulted.
     */
    private final Map<String, DataSourceProvider> providers;

    DataSourceTagTracker(Map<String, DataSourceProvider> dataProviders) {
        this.providers = dataProviders;
        this.openTags = new ArrayDeque<>();
    }

    boolean track(BaseTag tag, LoopState scope) {
        if (isMissingProvider(tag)) {
            if (isOpeningTag(tag)) {
                // Only opening tags are pushed; other tags with a missing source are still
                // reported true below.
                openTags.push(tag);
            }
            // The scope's tag may be null, which the CASE test guards against.
            BaseTag startTag = scope.tag;
            // Type CASE inside a scope started by type SWITCH takes the data source attribute from the
            // scope's tag and is not tracked.
            if (tag.getXmlType() == BaseTag.CASE && startTag != null
                    && startTag.getXmlType() == BaseTag.SWITCH) {
                // This changes the CASE tag's own attribute map, so it carries the SWITCH's data
                // source name from here on.
                tag.getAttributes().put("datasource", startTag.getAttribute("datasource"));
                return false;
            }
            return true;
        }

        if (openTags.isEmpty()) {
            return false;
        }

        // Example: an opening tag with a missing source was pushed at level 2. An ELSE at level 2
        // returns true and keeps it, an END_IF at level 2 returns true and pops it, and an END_IF
        // at level 3 returns false.
        if ((isClosingTag(tag) || isSourceTag(tag))
                && tag.getLevel() == openTags.peek().getLevel()) {
            if (isClosingTag(tag)) {
                openTags.pop();
            }
            return true;
        }
        return false;
    }

    private boolean isSourceTag(BaseTag tag) {
        switch (tag.getXmlType()) {
            case BaseTag.ELSE:
            case BaseTag.CASE:
                return true;
            default:
                return false;
        }
    }

    private boolean isClosingTag(BaseTag tag) {
        switch (tag.getXmlType()) {
            case BaseTag.END_FOREACH:
            case BaseTag.END_IF:
            case BaseTag.END_LINK:
            case BaseTag.END_SWITCH:
                return true;
            default:
                return false;
        }
    }

    private boolean isOpeningTag(BaseTag tag) {
        switch (tag.getXmlType()) {
            // These type codes are the only ones pushed as block openers.
            case 6:
            case 8:
            case 10:
            case 21:
                return true;
            default:
                return false;
        }
    }

    private boolean isMissingProvider(BaseTag tag) {
        // A tag whose type uses no data source is never missing, whatever its name.
        return usesDatasource(tag) && !providers.containsKey(tag.getDataSourceName());
    }

    private boolean usesDatasource(BaseTag tag) {
        return getTagAttributes(tag).isUseDatasource();
    }

    private TagAttributes getTagAttributes(BaseTag tag) {
        return DataSourceTags.getTagAttr(DataSourceTags.tagAttrs, tag.getXmlType());
    }
}
