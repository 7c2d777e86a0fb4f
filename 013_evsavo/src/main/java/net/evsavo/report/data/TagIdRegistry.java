/*
 * Records tags by their id attribute so that two different tag objects sharing one id are
 * rejected; tags whose id is null or empty are skipped.
 */
package net.evsavo.report.data;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;

public class TagIdRegistry {

    private final Map<String, BaseTag> tagsById = new HashMap<>();

    public void register(BaseTag tag) throws TagException {
        final String tagId = tag.getAttribute("id");
        if (tagId == null || tagId.isEmpty()) {
            return;
        }
        // Identity comparison lets the same instance register twice without error.
        if (tagsById.containsKey(tagId) && tagsById.get(tagId) != tag) {
            throw new TagException(32, "Duplicate tag ID detected: " + tagId +
                    ". Run CleanTemplate to populate each tag with a unique ID.",
                    tag);
        }
        tagsById.put(tagId, tag);
    }

    public void clear() {
        tagsById.clear();
    }
}
